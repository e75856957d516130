package com.selverix.blur;

import static com.selverix.blur.EditorEffectsTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.provider.FirebaseInitProvider;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.segmentation.subject.SubjectSegmentationResult;
import com.google.mlkit.vision.segmentation.subject.SubjectSegmenter;
import com.selverix.blur.application.AdsManager;
import com.selverix.blur.view.BrushView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.segmentation.ImageEngine;
import server.ImageServer;

/** Issue 9: the editor's jobs as a user runs them after the home screen's "choose photo". */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class SmartProcessingActivityTest {

    /**
     * Named colours let assertions compare result pixels against exactly what photo() drew.
     */
    private static final int STRIPE_A = 0xFFE0E0E0;
    private static final int STRIPE_B = 0xFFD0D0D0;
    private static final int SUBJECT = 0xFFCC2020;

    private Application app;
    /**
     * Set by open and cleared by a test that destroys the activity itself, so tearDown only
     * destroys an activity still alive.
     */
    private ActivityController<SmartProcessingActivity> controller;
    private SmartProcessingActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Runs Firebase's init provider so Firebase is initialised before the activity or
        // FirebaseCrashlytics.getInstance is used.
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        // Clears the ads singleton so no instance from an earlier test carries over into this one.
        AdsManager.instance = null;
        // Glide is a process-wide singleton: one left by an earlier test class keeps that test's display
        // density and stamps it on the photos it decodes
        com.bumptech.glide.Glide.tearDown();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // The written map already exists here, because field initialisers run when the test
        // instance is built, before any @Before method.
        captureMediaStoreWrites();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Pause, stop, destroy in lifecycle order, so the activity passes through its normal
            // teardown callbacks.
            controller.pause().stop().destroy();
        }
    }

    /** A red square (the subject) on a background of fine grey stripes: the blur evens the stripes out. */
    static Bitmap photo() {
        // 240 by 180 is a 4:3 landscape photo; the subject spans x 80 to 159 and y 50 to 129, an
        // 80-pixel square centred in the frame.
        Bitmap bitmap = Bitmap.createBitmap(240, 180, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 180; y++) {
            for (int x = 0; x < 240; x++) {
                boolean subject = x >= 80 && x < 160 && y >= 50 && y < 130;
                // (x / 2) % 2 flips every two columns: x 0 and 1 get STRIPE_A, 2 and 3 get
                // STRIPE_B, so the background is 2-pixel stripes that any blur wider than a pixel
                // mixes.
                bitmap.setPixel(x, y, subject ? SUBJECT : (x / 2) % 2 == 0 ? STRIPE_A : STRIPE_B);
            }
        }
        return bitmap;
    }

    /** Another photo: a dark blue disc on plain light yellow, upright. */
    static Bitmap otherPhoto() {
        // 160 by 220 is portrait, so its aspect differs from photo()'s 4:3 and shows which file
        // was loaded.
        Bitmap bitmap = Bitmap.createBitmap(160, 220, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFF4F0C0);
        for (int y = 0; y < 220; y++) {
            for (int x = 0; x < 160; x++) {
                // Squared distance from the centre (80, 110) under 50 squared fills a disc of
                // radius 50.
                if ((x - 80) * (x - 80) + (y - 110) * (y - 110) < 50 * 50) {
                    bitmap.setPixel(x, y, 0xFF203080);
                }
            }
        }
        return bitmap;
    }

    private File write(Bitmap bitmap, String name) throws IOException {
        // The file goes in the app's cache directory; a second write with the same name replaces
        // it.
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless and ignores the quality argument, so pixel colours read back
            // exactly.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** A picker's content:// uri for the file, as the system photo picker hands it to the home screen. */
    private Uri contentUri(File file, int id) {
        // Only the trailing id tells photos apart; tests register different ids (11, 12, 13).
        Uri uri = Uri.parse("content://media/external/images/media/" + id);
        // Each open of the uri gets a fresh FileInputStream, so the editor can read it more than
        // once; the checked exception cannot leave the lambda, hence the unchecked wrapper.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new UncheckedIOException(e);
            }
        });
        return uri;
    }

    /** Starts the editor with the extras SelectActivity.openProcessingActivity puts, and waits for the photo. */
    private SmartProcessingActivity open(Uri imageUri, Uri failoverUri, String imagePath) throws Exception {
        Intent intent = new Intent(app, SmartProcessingActivity.class);
        intent.putExtra("imageUri", imageUri);
        intent.putExtra("backgroundFailoverUri", failoverUri);
        intent.putExtra("imagePath", imagePath);
        intent.putExtra("mShowedAtThisSession", false);
        return open(intent);
    }

    private SmartProcessingActivity open(Intent intent) throws Exception {
        // setup() runs create, start, resume and makes the activity visible, so the editor begins
        // loading its photo.
        controller = Robolectric.buildActivity(SmartProcessingActivity.class, intent).setup();
        activity = controller.get();
        // Returns once the photo is decoded or the editor gave up and is finishing; callers assert
        // which one happened.
        waitUntil(() -> activity.sourceBitmap != null || activity.isFinishing());
        return activity;
    }

    private SmartProcessingActivity openPhoto() throws Exception {
        return open(contentUri(write(photo(), "photo.png"), 11), null, null);
    }

    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 400 rounds of 25 ms, about ten seconds, each draining queued main-thread work so
        // results posted from background threads get delivered.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One more drain after the condition holds runs any follow-up the result posted, such as
        // view updates, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Clicks the button whose label is the string, as the layout's android:onClick wires it. */
    private void clickTool(int label) {
        // Lookup is by visible text, not id, so a changed label string changes which button is
        // found.
        View button = find(activity.getWindow().getDecorView(), activity.getString(label));
        assertNotNull(activity.getString(label), button);
        button.performClick();
        // Idling after the click lets main-thread work the handler queued run before the caller
        // continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String text) {
        // contentEquals compares a String with any CharSequence, including styled text; only views
        // with a click listener qualify, so a plain label with the same text is passed over.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.hasOnClickListeners()) {
            return view;
        }
        // Depth-first in child order: the first clickable match wins, and null means none was
        // found.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Blur tool clicked and its result waited for. */
    private Bitmap blur() throws Exception {
        // Keeping the earlier result lets the wait tell a fresh result from the one already shown;
        // the hidden processing overlay marks that the run ended.
        Bitmap before = activity.resultBitmap;
        clickTool(R.string.tool_blur);
        waitUntil(() -> activity.resultBitmap != null && activity.resultBitmap != before
                && activity.processingLayout.getVisibility() == View.GONE);
        return activity.resultBitmap;
    }

    private static void release(SeekBar seekBar, int progress) {
        // setProgress alone does not call onStopTrackingTouch, so the stop callback is invoked by
        // hand, as when a finger lifts off the bar.
        seekBar.setProgress(progress);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
    }

    private static boolean near(int expected, int actual, int tolerance) {
        // Compares red, green and blue separately within the tolerance and ignores alpha; for
        // example 0xFFD8D8D8 against 0xFFDCD5D8 differs by 4, 3 and 0, so it passes at 4.
        return Math.abs(Color.red(expected) - Color.red(actual)) <= tolerance
                && Math.abs(Color.green(expected) - Color.green(actual)) <= tolerance
                && Math.abs(Color.blue(expected) - Color.blue(actual)) <= tolerance;
    }

    /** The blurred stripes are close to their mean, neither stripe colour. */
    private static boolean blurredBackground(int pixel) {
        // 0xD8 (216) is the mean of 0xE0 (224) and 0xD0 (208); a tolerance of 4 excludes both
        // stripe colours, each 8 away.
        return near(0xFFD8D8D8, pixel, 4);
    }

    // ---- job 1: open a photo ----------------------------------------------------------------

    @Test
    public void opensPhotoFromContentUriFileAndHttpFailover() throws Exception {
        openPhoto();
        Bitmap shown = ((BitmapDrawable) activity.imageView.getDrawable()).getBitmap();
        assertSame(activity.sourceBitmap, shown);
        // 240 by 180 is 4:3; the tolerance covers rounding if the editor scales the photo.
        assertEquals(4f / 3f, (float) shown.getWidth() / shown.getHeight(), 0.01f);
        // The test expects the shorter side to equal photoSizeToCreate.
        assertEquals(activity.photoSizeToCreate, Math.min(shown.getWidth(), shown.getHeight()));
        // The centre pixel lands in the red square at any scale, because the square is centred.
        assertTrue(near(SUBJECT, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2), 2));
        // Destroyed here because the next open replaces controller, and tearDown only reaches the
        // last one.
        controller.pause().stop().destroy();

        File file = write(otherPhoto(), "other.png");
        // No uri, only a file path, so the photo has to come from imagePath.
        open(null, null, file.getAbsolutePath());
        // An aspect of 160/220, about 0.727, proves the second photo was loaded and not the first.
        assertEquals(160f / 220f, (float) activity.sourceBitmap.getWidth() / activity.sourceBitmap.getHeight(), 0.01f);
        controller.pause().stop().destroy();

        // a web image that is gone: the editor loads its failover address instead
        ImageServer server = new ImageServer(new File("stubs/server/index"), "u", "p");
        // The returned port is the one the request urls below use.
        int port = server.start(0);
        try {
            // missing.jpg is expected to fail, so sourceBitmap can only appear through
            // backgroundFailoverUri.
            open(Uri.parse("http://127.0.0.1:" + port + "/images/missing.jpg"),
                    Uri.parse("http://127.0.0.1:" + port + "/images/02.jpg"), null);
            assertFalse(activity.isFinishing());
            assertNotNull(activity.sourceBitmap);
            assertSame(activity.sourceBitmap, ((BitmapDrawable) activity.imageView.getDrawable()).getBitmap());
        } finally {
            // Stopped in finally so a failed assertion does not leave the server running into
            // later tests.
            server.stop();
        }
    }

    // ---- job 2: auto-blur and its strength --------------------------------------------------

    @Test
    public void blurKeepsSubjectAndBlursBackgroundAtTheChosenStrength() throws Exception {
        openPhoto();
        Bitmap source = activity.sourceBitmap;
        // The centre is inside the subject; w/12 at mid height is on the stripes left of it, for
        // example (20, 90) in a 240 by 180 source.
        int cx = source.getWidth() / 2, cy = source.getHeight() / 2;
        int bx = source.getWidth() / 12, by = source.getHeight() / 2;

        Bitmap result = blur();
        // Same width: the blur keeps the source resolution.
        assertEquals(source.getWidth(), result.getWidth());
        // The subject pixel is unchanged within 2, while the background pixel must be near the
        // stripe mean.
        assertTrue(near(source.getPixel(cx, cy), result.getPixel(cx, cy), 2));
        assertTrue(blurredBackground(result.getPixel(bx, by)));
        // The result is the very bitmap the image view shows.
        assertSame(result, ((BitmapDrawable) activity.imageView.getDrawable()).getBitmap());

        // strength 0 on the seek bar: the background is the sharp stripes again
        Bitmap first = activity.resultBitmap;
        // Progress 5 is expected to give a result whose background matches the source within 2,
        // meaning the sharp stripes.
        release(activity.seekBar, 5);
        waitUntil(() -> activity.resultBitmap != first && activity.resultBitmap != null);
        Bitmap sharp = activity.resultBitmap;
        assertTrue(near(source.getPixel(bx, by), sharp.getPixel(bx, by), 2));
        assertTrue(near(source.getPixel(cx, cy), sharp.getPixel(cx, cy), 2));
    }

    @Test
    public void quickSliderReleasesEndWithTheLastStrength() throws Exception {
        openPhoto();
        Bitmap source = activity.sourceBitmap;
        int bx = source.getWidth() / 12, by = source.getHeight() / 2;
        blur();
        // two releases in a row: the run for the first is dropped, the second one's result stays
        release(activity.seekBar, 90);
        // currentTask is read right after each release to capture the task that release started.
        AsyncTask<Bitmap, Integer, Bitmap> older = activity.currentTask;
        release(activity.seekBar, 5);
        AsyncTask<Bitmap, Integer, Bitmap> newer = activity.currentTask;
        // A cancelled AsyncTask still reaches FINISHED, so waiting on both covers the dropped run
        // as well.
        waitUntil(() -> older.getStatus() == AsyncTask.Status.FINISHED && newer.getStatus() == AsyncTask.Status.FINISHED);
        assertTrue(older.isCancelled());
        // The final background matches the sharp source, the outcome of the second, low release,
        // so the higher-strength run did not overwrite it.
        assertTrue(near(source.getPixel(bx, by), activity.resultBitmap.getPixel(bx, by), 2));
    }

    /** Holds the editor's segmentation until the test lets it go, then fails as a missing model does. */
    @Implements(SubjectSegmenter.class)
    public static class HeldSegmenter {
        /**
         * One-shot latches: entered opens when process starts, release lets it return; each counts
         * down once.
         */
        static final CountDownLatch entered = new CountDownLatch(1);
        static final CountDownLatch release = new CountDownLatch(1);

        @Implementation
        protected Task<SubjectSegmentationResult> process(InputImage image) {
            // Tells the test that segmentation has begun before this thread blocks.
            entered.countDown();
            // Looping on the count instead of a single await keeps waiting through interrupts, so
            // only the test's release ends it.
            while (release.getCount() > 0) {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    // the editor cancels its task on leaving: the segmentation goes on regardless
                }
            }
            // An already failed Task, so the editor takes its failure path once released.
            return Tasks.forException(new IllegalStateException("model missing"));
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi", instrumentedPackages = "com.google.mlkit", shadows = HeldSegmenter.class)
    public void leavingWhileTheEngineWorksCleansItUpOnlyAfterTheTaskLeavesIt() throws Exception {
        openPhoto();
        clickTool(R.string.tool_blur);
        // Waits up to ten seconds until the background run is inside the segmenter.
        assertTrue(HeldSegmenter.entered.await(10, TimeUnit.SECONDS));
        // Kept in a local because the activity is destroyed next.
        ImageEngine engine = activity.blurEngine;
        try {
            controller.pause().stop().destroy();
            // Cleared so tearDown does not destroy the same activity a second time.
            controller = null;
            // The engine's executor must still be running while a task is inside it.
            assertFalse("cleaned up while the task is inside the engine", engine.executor.isShutdown());
        } finally {
            // Released in finally so the segmenter thread never stays blocked, even if the
            // assertion fails.
            HeldSegmenter.release.countDown();
        }
        // Once the held task fails and leaves the engine, the executor is expected to be shut
        // down.
        waitUntil(() -> engine.executor.isShutdown());
    }

    // ---- jobs 3 and 4: brush and undo ----------------------------------------------------------

    /** Lays the window out as a frame would. */
    private void layout() {
        View root = activity.getWindow().getDecorView();
        // 1080 by 1920 pixels is the configured 360dp by 640dp at xxhdpi's factor of 3; EXACTLY
        // forces that size so views get real sizes and image matrices before touches are mapped.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /** A finger stroke on the brush view between two picture pixels, drawn frame by frame. */
    private void stroke(BrushView view, float x0, float y0, float x1, float y1) {
        float[] from = {x0, y0}, to = {x1, y1};
        // Points come in picture pixels and are mapped through the view's image matrix into view
        // coordinates, where touch events arrive.
        view.getImageMatrix().mapPoints(from);
        view.getImageMatrix().mapPoints(to);
        // Off-screen canvas the size of the view, used only to run the view's drawing after each
        // event.
        Canvas frame = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 10; i++) {
            // Eleven events: DOWN at i 0, MOVE for 1 to 9, UP at 10.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // min(i, 9) / 9 walks from start to end over nine steps and holds the end for UP; i 3
            // is a third of the way, i 10 stays on the end point.
            float x = from[0] + (to[0] - from[0]) * Math.min(i, 9) / 9f;
            float y = from[1] + (to[1] - from[1]) * Math.min(i, 9) / 9f;
            // Event times step 16 ms, about one frame at 60 Hz, from a shared down time t.
            MotionEvent event = MotionEvent.obtain(t, t + i * 16, action, x, y, 0);
            view.dispatchTouchEvent(event);
            // Recycled after dispatch because obtain takes events from a shared pool.
            event.recycle();
            // Drawing after each event lets drawing-time work run as it would between frames.
            view.draw(frame);
        }
        // Drains main-thread work queued by the stroke's UP event.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Bitmap afterStroke(Runnable stroke) throws Exception {
        Bitmap before = activity.resultBitmap;
        stroke.run();
        // Same wait as blur(): a new result and the processing overlay hidden.
        waitUntil(() -> activity.resultBitmap != before && activity.resultBitmap != null
                && activity.processingLayout.getVisibility() == View.GONE);
        return activity.resultBitmap;
    }

    @Test
    public void brushPaintsBlurAndEraserStrokesAndUndoRestoresTheMask() throws Exception {
        openPhoto();
        Bitmap source = activity.sourceBitmap;
        int w = source.getWidth(), h = source.getHeight();
        // w/3 is where the subject starts (80 of 240 in photo()), so edgeX sits 10 source pixels
        // inside its left edge; bgX is on the stripes and y is mid height.
        int edgeX = w / 3 + 10, bgX = w / 12, y = h / 2;
        Bitmap result = blur();
        // Before any brush work the auto-blur keeps the subject's edge sharp.
        assertTrue(near(SUBJECT, result.getPixel(edgeX, y), 2));

        clickTool(R.string.tool_brush);
        BrushView brush = activity.brushView;
        assertEquals(View.VISIBLE, brush.getVisibility());
        // Progress 12 is expected to set the engine's brush size to exactly 12.
        release(activity.brushSeekBar, 12);
        assertEquals(12, activity.blurEngine.getBrushSize());
        // Laid out before stroking so the brush view has a size and an image matrix to map points
        // through.
        layout();

        // blur brush along the subject's left edge: the subject there takes the blur
        result = afterStroke(() -> stroke(brush, edgeX, y - 20, edgeX, y + 20));
        // Tolerance 20 fails only if the red is clearly mixed with background, while the subject's
        // centre must stay within 2.
        assertFalse(near(SUBJECT, result.getPixel(edgeX, y), 20));
        assertTrue(near(SUBJECT, result.getPixel(w / 2, y), 2));
        // processing false shows the brush finished its run and will accept the next stroke.
        assertFalse(brush.processing);

        // eraser over the background and across the subject's edge: both come out sharp
        int y2 = y - 60;
        // Switches the brush to eraser mode before the next stroke.
        activity.findViewById(R.id.eraser_brush_button).performClick();
        result = afterStroke(() -> stroke(brush, bgX, y2, w / 2, y2));
        assertTrue(near(source.getPixel(bgX, y2), result.getPixel(bgX, y2), 2));
        assertTrue(near(SUBJECT, result.getPixel(edgeX, y2), 2));
        // Undo becomes visible once a mask edit has been made.
        assertEquals(View.VISIBLE, activity.undoButton.getVisibility());

        // undo: the mask before the eraser stroke, so the background is blurred again and the
        // subject the stroke crossed stays sharp
        result = afterStroke(() -> activity.undoButton.performClick());
        assertTrue(blurredBackground(result.getPixel(bgX, y2)));
        assertTrue(near(SUBJECT, result.getPixel(edgeX, y2), 2));
        // The earlier blur stroke at y survives the undo, so undo goes back by only one stroke.
        assertFalse(near(SUBJECT, result.getPixel(edgeX, y), 20));
    }

    @Test
    public void loupeCentresOnTheFingerAndTouchesWithoutABitmapAreHarmless() throws Exception {
        openPhoto();
        // before the brush tool the view has no image; then an image that is not a bitmap
        touch(activity.brushView, MotionEvent.ACTION_DOWN, 50, 50);
        touch(activity.brushView, MotionEvent.ACTION_UP, 50, 50);
        activity.brushView.setImageDrawable(new ColorDrawable(Color.GRAY));
        touch(activity.brushView, MotionEvent.ACTION_DOWN, 50, 50);
        touch(activity.brushView, MotionEvent.ACTION_UP, 50, 50);

        Bitmap source = activity.sourceBitmap;
        blur();
        clickTool(R.string.tool_brush);
        layout();
        BrushView brush = activity.brushView;
        // a finger just inside the subject's left edge
        float[] at = {source.getWidth() / 3f, source.getHeight() / 2f};
        // Maps the picture point into view coordinates, where the finger is placed.
        brush.getImageMatrix().mapPoints(at);
        // Moves 30 view pixels right and 40 up from that point, into the subject.
        float x = at[0] + 30, y = at[1] - 40;

        // the loupe level with the finger, then beside it: it shows the same magnified spot
        brush.setGravity(0x22);
        touch(brush, MotionEvent.ACTION_DOWN, x, y);
        Bitmap level = Bitmap.createBitmap(brush.getWidth(), brush.getHeight(), Bitmap.Config.ARGB_8888);
        brush.draw(new Canvas(level));
        brush.setGravity(0x42);
        touch(brush, MotionEvent.ACTION_MOVE, x, y);
        Bitmap beside = Bitmap.createBitmap(brush.getWidth(), brush.getHeight(), Bitmap.Config.ARGB_8888);
        brush.draw(new Canvas(beside));
        // A negative offsetX means the loupe is shifted left in the second placement.
        assertTrue(brush.offsetX < 0);

        // The test reads the first frame 150 view pixels below the finger and expects the
        // subject's red there.
        int seen = level.getPixel((int) x, (int) y + 150);
        assertTrue(near(SUBJECT, seen, 20));
        // The same spot shifted by offsetX in the second frame matches within 8, so both
        // placements magnify the same place.
        assertTrue(near(seen, beside.getPixel((int) x + brush.offsetX, (int) y + 150), 8));
    }

    @Test
    public void strokeThatStartsNothingLeavesTheBrushUsable() throws Exception {
        openPhoto();
        // a save with no tool open makes the photo the result; in the crop tool a stroke re-runs nothing
        activity.findViewById(R.id.save_button).performClick();
        // Waits for the save to yield a uri, then closes its confirmation dialog so later clicks
        // reach the editor.
        waitUntil(() -> activity.resultUri != null);
        ShadowDialog.getLatestDialog().dismiss();
        clickTool(R.string.tool_crop);
        clickTool(R.string.tool_brush);
        layout();
        stroke(activity.brushView, 10, 10, 60, 10);
        // Even when the stroke ran nothing, processing must be cleared so the brush stays usable.
        assertFalse(activity.brushView.processing);
    }

    // ---- jobs 7 and 5: save, and a crop kept when saving -------------------------------------

    /** The bytes written to each MediaStore row the app inserts. */
    private final java.util.Map<String, ByteArrayOutputStream> written = new java.util.HashMap<>();

    private void captureMediaStoreWrites() {
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        // Rows 1 to 100 under the external images uri are expected to cover every row id handed
        // out to inserts within one test.
        for (int id = 1; id <= 100; id++) {
            String uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id).toString();
            // computeIfAbsent returns the same buffer on every open of a row, so bytes from
            // repeated opens of one row accumulate together.
            resolver.registerOutputStreamSupplier(Uri.parse(uri), () -> written.computeIfAbsent(uri, u -> new ByteArrayOutputStream()));
        }
    }

    private Bitmap saved(String uri) {
        // A row never opened for writing has no buffer, and get returns null for it.
        byte[] jpeg = written.get(uri).toByteArray();
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the file is a JPEG and not a PNG.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    private Bitmap save() throws Exception {
        // Comparing with the previous uri makes a second save in the same test wait for its own
        // row.
        String before = activity.resultUri;
        activity.findViewById(R.id.save_button).performClick();
        waitUntil(() -> activity.resultUri != null && !activity.resultUri.equals(before));
        assertTrue(activity.resultUri.startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));
        return saved(activity.resultUri);
    }

    private static int whitePixels(Bitmap bitmap, Rect area) {
        int count = 0;
        for (int y = area.top; y < area.bottom; y++) {
            for (int x = area.left; x < area.right; x++) {
                // White within 12 per channel counts, which allows for JPEG softening the edges of
                // the letters.
                if (near(Color.WHITE, bitmap.getPixel(x, y), 12)) {
                    count++;
                }
            }
        }
        return count;
    }

    @Test
    public void saveWritesWatermarkedJpegToPicturesAutoBlurThenConfirms() throws Exception {
        openPhoto();
        Bitmap result = blur();
        int w = result.getWidth(), h = result.getHeight();
        Bitmap saved = save();

        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
        // The last insert is the one this save made.
        ContentValues values = inserts.get(inserts.size() - 1).getContentValues();
        assertEquals("Pictures/AutoBlur", values.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        assertEquals("image/jpeg", values.getAsString(MediaStore.Images.Media.MIME_TYPE));
        // The display name must be eight digits, an underscore and six digits.
        assertTrue(values.getAsString(MediaStore.Images.Media.DISPLAY_NAME).matches("\\d{8}_\\d{6}"));
        assertEquals(w, saved.getWidth());
        // the non-pro watermark: white letters in the bottom right corner, none elsewhere
        assertTrue(whitePixels(saved, new Rect(w * 2 / 3, h * 7 / 8, w, h)) > 50);
        // The top-left area, left third of the top eighth, has none, so the white is confined to
        // the corner.
        assertEquals(0, whitePixels(saved, new Rect(0, 0, w / 3, h / 8)));
        // Tolerance 8 instead of 2 allows for JPEG loss.
        assertTrue(near(SUBJECT, saved.getPixel(w / 2, h / 2), 8));
        assertTrue(blurredBackground(saved.getPixel(w / 12, h / 2)) || near(0xFFD8D8D8, saved.getPixel(w / 12, h / 2), 8));

        Dialog confirmation = ShadowDialog.getLatestDialog();
        assertTrue(confirmation.isShowing());
        assertNotNull(confirmation.findViewById(R.id.show_photo));
        // One successful save counts once in the save_amount preference.
        assertEquals(1, app.getSharedPreferences("com.example.blur", 0).getInt("save_amount", 0));
    }

    @Test
    public void cropIsKeptWhenSaving() throws Exception {
        openPhoto();
        int w = activity.sourceBitmap.getWidth(), h = activity.sourceBitmap.getHeight();
        // a save with no tool open first, then the crop: the crop must survive that earlier save
        save();
        ShadowDialog.getLatestDialog().dismiss();

        clickTool(R.string.tool_crop);
        assertEquals(View.VISIBLE, activity.cropImageView.getVisibility());
        layout();
        // The crop rectangle keeps the middle half in each direction, from one quarter to three
        // quarters.
        activity.cropImageView.setCropRect(new Rect(w / 4, h / 4, w * 3 / 4, h * 3 / 4));
        clickTool(R.string.tool_done);
        assertEquals(View.GONE, activity.cropImageView.getVisibility());
        // After done, the source itself is cropped to half width and half height, within 2 pixels.
        assertEquals(w / 2, activity.sourceBitmap.getWidth(), 2);
        assertEquals(h / 2, activity.sourceBitmap.getHeight(), 2);

        Bitmap saved = save();
        // The saved file has the cropped width, so the earlier no-tool save did not bring back the
        // full photo.
        assertEquals(w / 2, saved.getWidth(), 2);
        assertTrue(near(SUBJECT, saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2), 8));
    }

    @Test
    public void failedWritesEndTheShareAndReportTheSavesOwnError() throws Exception {
        openPhoto();
        // the first MediaStore row cannot be written, the second refuses the write
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        // Throws IOException on the first byte written to row 1, in place of the capturing
        // supplier setUp registered.
        resolver.registerOutputStreamSupplier(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), () -> new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("disk full");
            }
        });
        SecurityException denied = new SecurityException("write denied");
        // Row 2 throws the very instance kept in denied, so its report can be matched by identity.
        resolver.registerOutputStreamSupplier(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "2"), () -> new OutputStream() {
            @Override
            public void write(int b) {
                throw denied;
            }
        });

        // share before any save: the save fails, nothing is sent and the spinner ends
        activity.findViewById(R.id.share_button).performClick();
        // Both spinner and overlay hidden marks the end of the failed share.
        waitUntil(() -> activity.progressBar.getVisibility() == View.GONE
                && activity.processingLayout.getVisibility() == View.GONE);
        // No share intent went out, and no saved uri was kept.
        assertNull(shadowOf(activity).peekNextStartedActivity());
        assertNull(activity.resultUri);

        // a save whose write is refused ends at once with that error, not after a wait
        activity.findViewById(R.id.save_button).performClick();
        // contains uses equals, which for an exception is identity, so only this save's own error
        // ends the wait.
        waitUntil(() -> FirebaseCrashlytics.getInstance().getRecordedExceptions().contains(denied));
        assertNull(activity.resultUri);
    }

    // ---- job 6: commit, discard, exit ---------------------------------------------------------

    @Test
    public void doneKeepsTheToolsResultCancelDropsItAndBackAsksBeforeLeaving() throws Exception {
        openPhoto();
        int bx = activity.sourceBitmap.getWidth() / 12, y = activity.sourceBitmap.getHeight() / 2;
        blur();
        // Done is expected to commit the blurred result into sourceBitmap and clear resultBitmap.
        clickTool(R.string.tool_done);
        Bitmap committed = activity.sourceBitmap;
        assertTrue(blurredBackground(committed.getPixel(bx, y)));
        assertNull(activity.resultBitmap);
        assertEquals(View.VISIBLE, activity.mainToolbar.getVisibility());
        assertEquals("free", activity.freeBadge.getTag());

        blur();
        clickTool(R.string.tool_cancel);
        // Cancel keeps the committed bitmap object itself and shows it again.
        assertSame(committed, activity.sourceBitmap);
        assertNull(activity.resultBitmap);
        assertSame(committed, ((BitmapDrawable) activity.imageView.getDrawable()).getBitmap());

        // back with a tool open closes the tool; with none it asks, and "cancel" stays
        blur();
        // With the blur tool open, back closes it, leaving mode at -1, and the activity stays.
        activity.onBackPressed();
        assertEquals(-1, activity.mode);
        assertFalse(activity.isFinishing());
        // With no tool open, back shows the exit dialog instead of finishing.
        activity.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        exit.findViewById(R.id.exit_cancel).performClick();
        assertFalse(activity.isFinishing());
        // The toolbar's back button leads to the same exit dialog.
        activity.findViewById(R.id.back_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.exit_finish).performClick();
        assertTrue(activity.isFinishing());
        // Finishing from the dialog sets RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void backOnTheBaseEditorAsksBeforeLeaving() throws Exception {
        // The base editor class, opened with only an image uri, is expected to show the same exit
        // dialog on back.
        Intent intent = new Intent(app, ProcessingActivity.class);
        intent.putExtra("imageUri", contentUri(write(photo(), "photo.png"), 13));
        ActivityController<ProcessingActivity> base = Robolectric.buildActivity(ProcessingActivity.class, intent).setup();
        ProcessingActivity editor = base.get();
        waitUntil(() -> editor.sourceBitmap != null || editor.isFinishing());

        editor.onBackPressed();
        assertFalse(editor.isFinishing());
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        exit.findViewById(R.id.exit_finish).performClick();
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // Destroyed here because this controller is not the field tearDown handles.
        base.pause().stop().destroy();
    }

    // ---- job 8: share and open in another app -------------------------------------------------

    @Test
    public void shareSendsTheSavedFileAndSavesFirstWhenNothingIsSaved() throws Exception {
        openPhoto();
        // share before any save: the photo is saved, then sent
        activity.findViewById(R.id.share_button).performClick();
        // Waits until a share intent is started; the save before it runs in the background.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri first = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared stream is a captured MediaStore row whose JPEG has the photo's width.
        assertEquals(activity.sourceBitmap.getWidth(), saved(first.toString()).getWidth());
        assertEquals(View.GONE, activity.progressBar.getVisibility());

        // blur, save, then share from the confirmation dialog: the saved file goes out
        blur();
        save();
        Dialog confirmation = ShadowDialog.getLatestDialog();
        confirmation.findViewById(R.id.share_photo_btn).performClick();
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.parse(activity.resultUri), send.getParcelableExtra(Intent.EXTRA_STREAM));
        // The receiving app is granted read permission on the shared uri.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // open in another app: a viewer gets the saved file
        save();
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(activity.resultUri), "image/*");
        android.content.pm.ResolveInfo viewer = new android.content.pm.ResolveInfo();
        viewer.activityInfo = new android.content.pm.ActivityInfo();
        viewer.activityInfo.packageName = "viewer.app";
        viewer.activityInfo.name = "viewer.app.View";
        // Registers a viewer activity for ACTION_VIEW on the saved uri so the package manager
        // resolves one when show_photo is clicked.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, viewer);
        ShadowDialog.getLatestDialog().findViewById(R.id.show_photo).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse(activity.resultUri), opened.getData());
    }

    // ---- job 9: result to the home screen -----------------------------------------------------

    @Test
    public void editorResultReachesTheHomeScreen() throws Exception {
        ActivityController<SelectActivity> home = Robolectric.buildActivity(SelectActivity.class).setup();
        SelectActivity select = home.get();
        shadowOf(Looper.getMainLooper()).idle();
        // Set before opening; it must still be true after the editor's result comes back.
        select.showedThisSession = true;
        select.imageUri = contentUri(write(photo(), "photo.png"), 12);
        select.openProcessingActivity();
        // The home screen starts the editor for a result; its intent is reused so the editor opens
        // with the same extras.
        Intent started = shadowOf(select).getNextStartedActivityForResult().intent;
        assertEquals(SmartProcessingActivity.class.getName(), started.getComponent().getClassName());

        open(started);
        // Two blur runs, each closed with back, then back with no tool shows the exit dialog.
        blur();
        activity.onBackPressed();
        blur();
        activity.onBackPressed();
        activity.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.exit_finish).performClick();
        Intent result = shadowOf(activity).getResultIntent();

        int before = select.mProcessingCount;
        // Hands the editor's result code and intent to the home screen as if the editor had
        // returned.
        shadowOf(select).receiveResult(started, shadowOf(activity).getResultCode(), result);
        // The processing count is expected to rise by two, one per blur run in the session.
        assertEquals(before + 2, select.mProcessingCount);
        assertTrue(select.showedThisSession);
        home.pause().stop().destroy();
    }

    // ---- job 10: zoom and pan -----------------------------------------------------------------

    private static MotionEvent pointers(long down, long time, int action, float[][] at) {
        // Pointer ids equal array positions, so pointer 0 keeps its id across DOWN, POINTER_DOWN
        // and MOVE events.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[at.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[at.length];
        for (int i = 0; i < at.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = at[i][0];
            coords[i].y = at[i][1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Builds one multi-pointer event with precision 1 and zero meta state, buttons, device,
        // edge flags, source and flags.
        return MotionEvent.obtain(down, time, action, at.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void pinchZoomsAndDragPansThePhoto() throws Exception {
        openPhoto();
        // Laid out so the view has a size, which the gesture centre is taken from.
        layout();
        com.selverix.blur.gallery.BaseZoomageImageView view = activity.imageView;
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // two fingers spread apart (further than the platform's minimum scaling span)
        view.dispatchTouchEvent(pointers(t, t, MotionEvent.ACTION_DOWN, new float[][]{{cx - 150, cy}}));
        // ACTION_POINTER_DOWN with index 1 in the pointer-index bits adds the second finger, 300
        // view pixels from the first.
        view.dispatchTouchEvent(pointers(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                new float[][]{{cx - 150, cy}, {cx + 150, cy}}));
        // Each move spreads both fingers 40 pixels outward; after 8 moves they sit at cx ± 470, a
        // span of 940 against 300 at the start.
        for (int i = 1; i <= 8; i++) {
            view.dispatchTouchEvent(pointers(t, t + 10 + i * 16, MotionEvent.ACTION_MOVE,
                    new float[][]{{cx - 150 - i * 40, cy}, {cx + 150 + i * 40, cy}}));
        }
        assertTrue(view.getCurrentScaleFactor() > 1.3f);
        view.dispatchTouchEvent(pointers(t, t + 200, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                new float[][]{{cx - 470, cy}, {cx + 470, cy}}));
        view.dispatchTouchEvent(pointers(t, t + 210, MotionEvent.ACTION_UP, new float[][]{{cx - 470, cy}}));
        // Drains main-thread work queued by the end of the pinch before the pan is measured.
        shadowOf(Looper.getMainLooper()).idle();

        float[] before = new float[9];
        view.getImageMatrix().getValues(before);
        // A down time 1000 ms later makes the pan a gesture of its own, separate from the pinch.
        long t2 = SystemClock.uptimeMillis() + 1000;
        view.dispatchTouchEvent(pointers(t2, t2, MotionEvent.ACTION_DOWN, new float[][]{{cx, cy}}));
        for (int i = 1; i <= 5; i++) {
            // Five moves of 20 right and 10 down, ending 100 and 50 from the start.
            view.dispatchTouchEvent(pointers(t2, t2 + i * 16, MotionEvent.ACTION_MOVE, new float[][]{{cx + i * 20, cy + i * 10}}));
        }
        float[] after = new float[9];
        view.getImageMatrix().getValues(after);
        // Dragging right must raise the matrix's x translation.
        assertTrue(after[android.graphics.Matrix.MTRANS_X] > before[android.graphics.Matrix.MTRANS_X]);
        view.dispatchTouchEvent(pointers(t2, t2 + 100, MotionEvent.ACTION_UP, new float[][]{{cx + 100, cy + 50}}));
    }
}
