/*
 * Opens SmartProcessingActivity on a generated photo and judges each tool by sampling pixels. The
 * pixel at (10,10) always lies in the background, and the centre lies in the subject. configure
 * writes a properties file that points search and image URLs at a local ImageServer, and
 * AdsManager reads that file before the editor opens. The helpers click tool buttons by their
 * label, lay the decor view out, pump the main looper, and poll with waitFor until background work
 * posts its result. One-time prompts are checked through preference keys and the analytics
 * instance's recorded events.
 */
package com.selverix.blur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.RectF;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.provider.FirebaseInitProvider;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.selverix.blur.application.AdsManager;
import com.selverix.blur.dialog.TutorialDialog;
import com.selverix.blur.model.FiltersHolder;
import com.selverix.blur.model.QueriesType;
import com.selverix.blur.gallery.BaseStickerView;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.segmentation.subject.SubjectSegmentationResult;
import com.google.mlkit.vision.segmentation.subject.SubjectSegmenter;
import app.util.BitmapUtils;
import editor.EditMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.function.BooleanSupplier;

import server.ImageServer;

/**
 * Editor part 2, run from SmartProcessingActivity as a user would: effects, background replace,
 * moving the subject, overlay, background removal, and the one-time prompts. GPUImage renders
 * through ShadowGPUImage (no OpenGL ES here); backgrounds and overlays come from the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = ShadowGPUImage.class)
public class EditorEffectsTest {

    /**
     * Both colours are compared exactly with assertEquals. The photo is written as a lossless PNG,
     * so any tool that leaves the subject alone keeps SUBJECT bit for bit.
     */
    static final int BACKGROUND = 0xFFE0E0E0;
    static final int SUBJECT = 0xFFCC2020;
    /**
     * The subject is centred in this 240x320 source, at (120,160).
     */
    static final int W = 240, H = 320;

    ImageServer server;
    int port;
    /**
     * Set by configure, so launch writes the default settings only when a test has not written its
     * own first.
     */
    boolean configured;
    File dir;
    SmartProcessingActivity activity;

    @Before
    public void setUp() throws Exception {
        dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "editor-test");
        dir.mkdirs();
        // The server serves the files under stubs/server/index and checks basic auth. Its user and
        // password must match the ones configure writes.
        server = new ImageServer(new File("stubs/server/index"), "user", "pass");
        // Port 0 lets the server pick a free port. The returned number is built into every URL the
        // tests write.
        port = server.start(0);
        // The Firebase provider is registered before any activity starts, so Firebase calls made
        // during onCreate find an initialised app.
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
    }

    /**
     * Writes the settings file (server on loopback plus these keys) and lets the home screen's
     * AdsManager fetch it (once a test: the fetch interval holds later fetches back).
     */
    void configure(String extra) throws Exception {
        configured = true;
        File settings = new File(dir, "remote.properties");
        try (FileWriter w = new FileWriter(settings)) {
            // Search and cloud URLs go to loopback on the chosen port. extra is appended as is, so
            // callers pass whole lines ending in a newline.
            w.write("search_url=http://127.0.0.1:" + port + "/search\ncloud_prefix=http://127.0.0.1:" + port
                    + "\nsearch_app_auth_username=user\nsearch_app_auth_password=pass\n" + extra);
        }
        System.setProperty("remote.config.file", settings.getPath());
        // Clearing the singleton makes getInstance build a new AdsManager that reads this file.
        // Without this, an instance left over from an earlier test would keep its old settings.
        AdsManager.instance = null;
        // the home screen has made the AdsManager (and fetched the settings) before the editor opens
        AdsManager.getInstance(RuntimeEnvironment.getApplication());
        // Runs the main-thread work queued by the fetch so the settings are in place before
        // launch.
        idle();
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("remote.config.file");
        // Cleared again so the next test's configure or launch starts from a new AdsManager.
        AdsManager.instance = null;
    }

    /** Half the subject's width (its height is 1.5 times its width). */
    int subjectSize = 40;

    /** A red rectangle (the subject) in the middle of a plain light grey background, written as a PNG. */
    Uri photo(File dir) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(BACKGROUND);
        // Integer arithmetic: 40*3/2 = 60 and 10*3/2 = 15 rows above and below the centre.
        for (int y = H / 2 - subjectSize * 3 / 2; y < H / 2 + subjectSize * 3 / 2; y++) {
            for (int x = W / 2 - subjectSize; x < W / 2 + subjectSize; x++) {
                bitmap.setPixel(x, y, SUBJECT);
            }
        }
        File file = new File(dir, "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    SmartProcessingActivity launch() throws Exception {
        if (!configured) configure("");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SmartProcessingActivity.class);
        intent.putExtra("imageUri", photo(dir));
        // setup() moves the activity through create, start, resume and visible before it is
        // returned.
        activity = Robolectric.buildActivity(SmartProcessingActivity.class, intent).setup().get();
        // The photo loads off the main thread, so the test polls until the source bitmap exists
        // and the progress bar is gone.
        waitFor(() -> activity.sourceBitmap != null && activity.progressBar.getVisibility() == View.GONE);
        layout();
        return activity;
    }

    /** Lays the screen out as a frame does (the size of the qualifiers below). */
    void layout() {
        View root = activity.getWindow().getDecorView();
        // 1080x1920 is the qualifiers' 360x640dp at xxhdpi's factor of 3. Views get real sizes
        // from this pass, and tile lookup and sticker touches need those sizes.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    static void idle() {
        // Runs every main-looper task already due without moving the clock. Delayed tasks need
        // idleFor instead.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 200 polls 50 ms apart, about ten seconds. The sleep lets worker threads
        // progress, and idle delivers what they posted.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        // The condition is checked once more so a timeout fails with a message instead of passing
        // silently.
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Clicks the tool button with this label, as the user does. */
    void tool(int label) {
        String text = activity.getString(label);
        // Searches the whole decor view, so the button can sit in any toolbar. The label resource
        // is read through getString, so it matches the current locale.
        Button button = find(activity.getWindow().getDecorView(), text);
        assertNotNull(text, button);
        button.performClick();
        idle();
    }

    static Button find(View view, String text) {
        // Only shown buttons match, so a same-labelled button in a hidden panel is skipped.
        // contentEquals also compares styled CharSequence text.
        if (view instanceof Button && view.isShown() && text.contentEquals(((Button) view).getText())) return (Button) view;
        if (view instanceof ViewGroup) {
            // Depth-first in child order, so the first matching button in that order wins.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button b = find(((ViewGroup) view).getChildAt(i), text);
                if (b != null) return b;
            }
        }
        return null;
    }

    /** The effect strip's tile at this position, laid out as on screen. */
    View tile(int position) {
        RecyclerView strip = activity.findViewById(R.id.multi_snap_rv_main);
        // The strip is laid out before scrolling so it has a size to place items in, and again
        // after so the target holder gets bound. findViewHolderForAdapterPosition returns null for
        // positions that are not laid out.
        layout();
        strip.scrollToPosition(position);
        layout();
        RecyclerView.ViewHolder holder = strip.findViewHolderForAdapterPosition(position);
        assertNotNull("tile " + position, holder);
        return holder.itemView;
    }

    /** The subject's middle in a bitmap of the source's size (the editor loads the photo enlarged). */
    static int mid(Bitmap b) {
        // Taking the relative centre works at any scale, because the subject is centred in the
        // source.
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    /** Waits for the tool's result (a new resultBitmap shown, the progress bar gone). */
    Bitmap result() throws InterruptedException {
        // Tests set resultBitmap to null before a second tool, so this waits for the new result
        // and not the old one.
        waitFor(() -> activity.resultBitmap != null && activity.progressBar.getVisibility() == View.GONE);
        layout();
        return activity.resultBitmap;
    }

    @Test
    public void effectRendersTheBackgroundAndKeepsTheSubject() throws Exception {
        launch();
        tool(R.string.tool_effects);
        // one preview per FiltersHolder filter (17 in the code)
        assertEquals(new FiltersHolder().getFilters().size(), activity.previewAdapter.getItemCount());

        tile(1).performClick();
        Bitmap result = result();

        assertEquals(SUBJECT, mid(result));
        // the background went through the renderer (sepia here), the subject did not
        assertNotEquals(BACKGROUND, result.getPixel(10, 10));
        // If the background's red channel is below 255 (it is 0xE0 = 224), the rendered corner
        // must be redder than 224. A channel already at 255 could not rise, so the check expects
        // no rise in that case.
        assertEquals(Color.red(BACKGROUND) < 255, Color.red(result.getPixel(10, 10)) > Color.red(BACKGROUND));
    }

    @Test
    public void backgroundReplacesThePlainBackgroundAroundTheSubject() throws Exception {
        launch();
        tool(R.string.tool_background);
        // Waits until the server's images have joined the strip, so tile 2 exists.
        waitFor(() -> activity.previewAdapter.getItemCount() > 4);

        tile(2).performClick();
        Bitmap result = result();

        assertEquals(SUBJECT, mid(result));
        assertNotEquals(BACKGROUND, result.getPixel(10, 10));
        // The whole corner of the result equals the processed background, so the subject was
        // composed over it unchanged.
        assertEquals(activity.processedBitmap.getPixel(10, 10), result.getPixel(10, 10));
        // the cut-out is then offered as a movable sticker over the new background
        assertEquals(EditMode.BACKGROUND, activity.editMode);
        // The current sticker is the movable cut-out that the next test drags.
        assertNotNull(activity.stickerView.getCurrentSticker());
    }

    @Test
    public void ownPhotoBackgroundComesFromTheGalleryAndFallsBackToItsFailoverUri() throws Exception {
        // The gallery path needs this permission before the tile will start the picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        launch();
        tool(R.string.tool_background);

        tile(0).performClick();
        idle();
        // Robolectric records the started-for-result intent instead of opening GalleryActivity,
        // and receiveResult below answers it.
        ShadowActivity.IntentForResult picked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GalleryActivity.class.getName(), picked.intent.getComponent().getClassName());
        assertEquals(QueriesType.BACKGROUND, picked.intent.getSerializableExtra("type"));
        // receiveResult matches the answer to this request by its intent, so the result comes back
        // under the same code.
        assertEquals(888, picked.requestCode);

        // the chosen web image cannot be loaded; its thumbnail (the failover) can
        Bitmap blue = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        blue.eraseColor(0xFF2040C0);
        File thumb = new File(dir, "blue.png");
        try (FileOutputStream out = new FileOutputStream(thumb)) {
            blue.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // imageUri names a file that is never written, so loading it fails and the editor must
        // fall back to backgroundFailoverUri.
        Intent data = new Intent().putExtra("imageUri", Uri.fromFile(new File(dir, "missing.jpg")))
                .putExtra("backgroundFailoverUri", Uri.fromFile(thumb));
        shadowOf(activity).receiveResult(picked.intent, Activity.RESULT_OK, data);
        Bitmap result = result();

        assertEquals(SUBJECT, mid(result));
        // An exact blue corner shows that the thumbnail filled the background without blending.
        assertEquals(0xFF2040C0, result.getPixel(10, 10));
    }

    @Test
    public void movedScaledAndRotatedSubjectIsComposedWhereTheUserLeftIt() throws Exception {
        launch();
        tool(R.string.tool_background);
        waitFor(() -> activity.previewAdapter.getItemCount() > 4);
        tile(2).performClick();
        result();
        BaseStickerView stickers = activity.stickerView;
        // A non-zero width shows that layout has run. The touch coordinates below are in these
        // view pixels.
        assertTrue(stickers.getWidth() > 0);

        // one finger drags the subject right and up, two fingers turn it a quarter and enlarge it a tenth
        RectF placed = stickers.getCurrentSticker().getMappedBounds();
        // The cut-out's own bitmap is kept, because the expected position below is computed from
        // where the subject sits inside it.
        Bitmap cutOut = ((BitmapDrawable) stickers.getCurrentSticker().getDrawable()).getBitmap();
        float cx = placed.centerX(), cy = placed.centerY();
        touch(stickers, MotionEvent.ACTION_DOWN, cx, cy);
        touch(stickers, MotionEvent.ACTION_MOVE, cx + 40, cy - 80);
        touch(stickers, MotionEvent.ACTION_UP, cx + 40, cy - 80);
        // The local centre follows the drag, so the pinch is centred on the moved sticker.
        cx += 40;
        cy -= 80;
        pinch(stickers, MotionEvent.ACTION_DOWN, cx - 100, cy, cx + 100, cy);
        // The second pointer goes down at index 1, which is carried in the action's pointer-index
        // bits.
        pinch(stickers, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 100, cy, cx + 100, cy);
        // The fingers start 200 px apart horizontally and end 220 px apart vertically: a quarter
        // turn and a scale of 220/200 = 1.1.
        pinch(stickers, MotionEvent.ACTION_MOVE, cx, cy - 110, cx, cy + 110);
        RectF moved = stickers.getCurrentSticker().getMappedBounds();
        // After a quarter turn, the sticker's height is its former width times 1.1, within 2 px.
        assertEquals(placed.width() * 1.1f, moved.height(), 2f);

        // the background as the user sees it under the sticker
        ImageView under = stickers.findViewById(R.id.iv_sticker);
        RectF shown = new RectF(under.getDrawable().getBounds());
        // The image matrix maps the drawable's bounds to the view pixels where the background is
        // actually drawn.
        under.getImageMatrix().mapRect(shown);

        tool(R.string.tool_done);
        // Cleared so the wait below only ends on the bitmap composed by Done.
        activity.resultBitmap = null;
        waitFor(() -> activity.editMode == EditMode.VIEW && activity.resultBitmap != null
                && activity.progressBar.getVisibility() == View.GONE);
        Bitmap result = activity.resultBitmap;

        // the subject lands where the user left it over the background shown under the sticker:
        // the subject's part of the cut-out, turned a quarter clockwise into the sticker's bounds
        Rect part = bounds(cutOut, SUBJECT);
        float cw = cutOut.getWidth(), ch = cutOut.getHeight();
        // A clockwise quarter turn sends a cut-out point at (px,py) to (1 - py/ch, px/cw) of the
        // sticker's bounds. For example, the cut-out's top edge (py = 0) lands on the sticker's
        // right edge.
        float seenX = moved.left + moved.width() * (1 - part.exactCenterY() / ch);
        float seenY = moved.top + moved.height() * part.exactCenterX() / cw;
        // Converts screen pixels to result pixels. Subtracting shown.left and shown.top first
        // makes the point relative to the background as drawn.
        float scale = result.getWidth() / shown.width();
        Rect red = bounds(result, SUBJECT);
        assertEquals((seenX - shown.left) * scale, red.exactCenterX(), 4f);
        assertEquals((seenY - shown.top) * scale, red.exactCenterY(), 4f);
        // The 80x120 subject is taller than wide, so once turned its red box must be wider than
        // high.
        assertTrue("turned a quarter: wider than high", red.width() > red.height());
    }

    @Test
    public void overlayTextureIsComposedWithTheBackground() throws Exception {
        launch();
        tool(R.string.tool_overlay);
        waitFor(() -> activity.previewAdapter.getItemCount() > 2);

        tile(1).performClick();
        Bitmap result = result();

        // getEffectIndex maps the tile's position to the overlay image number on the server. The
        // same image is fetched here to compute the expected blend.
        int index = activity.previewAdapter.getEffectIndex(1);
        Bitmap texture;
        try (InputStream in = new URL("http://127.0.0.1:" + port + "/auto-blur-images-overlay/images/" + index + ".jpg").openStream()) {
            // Scaled to the result's size with the same filtered scaler, so pixel (10,10) lines up
            // with the result's pixel.
            texture = BitmapUtils.scaleBitmapFiltered(BitmapFactory.decodeStream(in), result.getWidth(), result.getHeight());
        }
        int o = texture.getPixel(10, 10);
        // The expected value per channel is 0.4 times the overlay plus 0.9 times the background
        // plus 1, capped at 255. With an overlay red of 100, that is 40 + 201.6 + 1 = 242.6, which
        // rounds to 243, and the check allows 3 either way.
        int expectedRed = Math.min(255, Math.round(0.4f * Color.red(o) + 0.9f * Color.red(BACKGROUND) + 1));
        int expectedBlue = Math.min(255, Math.round(0.4f * Color.blue(o) + 0.9f * Color.blue(BACKGROUND) + 1));
        assertEquals(expectedRed, Color.red(result.getPixel(10, 10)), 3);
        assertEquals(expectedBlue, Color.blue(result.getPixel(10, 10)), 3);
        // The overlay does not reach the subject, which keeps its exact colour.
        assertEquals(SUBJECT, mid(result));
    }

    @Test
    public void removeBackgroundPutsTheSubjectOnWhiteOrBlack() throws Exception {
        launch();
        tool(R.string.tool_remove);

        // The white, black and transparent buttons choose what fills the removed background.
        activity.findViewById(R.id.tool_background_white).performClick();
        Bitmap white = result();
        assertEquals(Color.WHITE, white.getPixel(10, 10));
        assertEquals(SUBJECT, mid(white));

        // Cleared so the second result() waits for the black version instead of returning the
        // white one.
        activity.resultBitmap = null;
        activity.findViewById(R.id.tool_background_black).performClick();
        Bitmap black = result();
        assertEquals(Color.BLACK, black.getPixel(10, 10));
        assertEquals(SUBJECT, mid(black));
    }

    @Test
    public void transparentCutOutIsSavedAsPngWithAlphaZeroOutsideTheSubject() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        launch();
        tool(R.string.tool_remove);
        activity.findViewById(R.id.tool_background_transparent).performClick();
        Bitmap cut = result();
        // An alpha of 0 at the corner shows the background became fully transparent, not white or
        // black.
        assertEquals(0, Color.alpha(cut.getPixel(10, 10)));
        assertEquals(SUBJECT, mid(cut));

        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        // the test's first MediaStore insert gets id 1
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), saved);
        activity.findViewById(R.id.save_button).performClick();
        // resultUri is only set once the save has finished.
        waitFor(() -> activity.resultUri != null);

        assertEquals("image/png", resolver.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.Images.Media.MIME_TYPE));
        Bitmap png = BitmapFactory.decodeByteArray(saved.toByteArray(), 0, saved.size());
        assertEquals(0, Color.alpha(png.getPixel(10, 10)));
        // A second corner near the top right of the saved image must also be fully transparent.
        assertEquals(0, Color.alpha(png.getPixel(png.getWidth() - 10, 20)));
        assertEquals(SUBJECT, mid(png));
    }

    /** The segmenter fails (as when its model is missing): the remove tool ends, the editor stays. */
    @Test
    @Config(instrumentedPackages = "com.google.mlkit", shadows = {ShadowGPUImage.class, FailingSegmenter.class})
    public void segmentationFailureEndsTheRemoveToolWithTheBadImageMessage() throws Exception {
        launch();
        tool(R.string.tool_remove);
        activity.findViewById(R.id.tool_background_transparent).performClick();
        // Waits for both the hidden progress bar and a toast, because the failure is reported only
        // after the segmentation task fails.
        waitFor(() -> activity.progressBar.getVisibility() == View.GONE && ShadowToast.getLatestToast() != null);

        assertEquals(activity.getString(R.string.bad_image), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // The mode field goes back to -1 and the main toolbar shows again, so the editor stays
        // usable after the failure.
        assertEquals(-1, activity.mode);
        assertEquals(View.VISIBLE, activity.mainToolbar.getVisibility());
    }

    @Implements(SubjectSegmenter.class)
    public static class FailingSegmenter {
        @Implementation
        protected Task<SubjectSegmentationResult> process(InputImage image) {
            // Returns an already-failed Task, so the activity's failure path runs just as when the
            // segmenter cannot work.
            return Tasks.forException(new IllegalStateException("Waiting for the subject segmentation module to be downloaded"));
        }
    }

    @Test
    public void lockedEffectOpensTheRewardDialogAndTheRewardUnlocksIt() throws Exception {
        // The reward flag must be written before launch, because launch only writes default
        // settings when configure has not run.
        configure("rewarded_enabled_new=true\n");
        // Starts the ad SDK so the reward ad can load. The test waits for isLoaded before tapping
        // the offer.
        AdsManager.getInstance(RuntimeEnvironment.getApplication()).initAdMob();
        idle();
        launch();
        tool(R.string.tool_effects);
        // The first locked tile sits one past the per-row limit. The tile at the limit itself is
        // still free, as the next test shows.
        int locked = activity.getEffectsPerRowLimit() + 1;

        tile(locked).performClick();
        idle();
        assertNull("a locked effect is not applied", activity.resultBitmap);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertNotNull(offer.findViewById(R.id.gallery_dialog_ads));
        // The ad must be loaded before the offer's button can show it and grant the reward.
        waitFor(() -> activity.rewardManager.isLoaded());

        offer.findViewById(R.id.gallery_dialog_ads).performClick();
        Bitmap result = result();
        assertEquals(SUBJECT, mid(result));
        assertNotEquals(BACKGROUND, result.getPixel(10, 10));
        // The rewarded position joins effectsSelections, and the effect is then applied like a
        // free one.
        assertTrue(activity.effectsSelections.contains(locked));
    }

    @Test
    public void lockedEffectWithoutRewardsOpensTheProOffer() throws Exception {
        launch();
        tool(R.string.tool_effects);

        tile(activity.getEffectsPerRowLimit() + 1).performClick();
        idle();

        assertNull(activity.resultBitmap);
        // Without the reward setting, a locked tile opens the pro offer instead of the reward
        // dialog.
        assertNotNull(activity.proDialog);
        // the free ones apply
        tile(activity.getEffectsPerRowLimit()).performClick();
        assertNotNull(result());
    }

    @Test
    public void backgroundTabsLoadTheFoldersTheServerHas() throws Exception {
        launch();
        tool(R.string.tool_background);
        // the first folder: PHOTO, 23 images, after the "own photo" tile
        waitFor(() -> activity.previewAdapter.getItemCount() == 24);
        LinearLayout tabs = activity.findViewById(R.id.scroll_container);

        tabs.getChildAt(6).performClick(); // SEA-8
        // Eight SEA images plus the own-photo tile make 9 entries, and selectedTag follows the tab
        // that was clicked.
        waitFor(() -> activity.previewAdapter.getItemCount() == 9);
        assertEquals("SEA", activity.selectedTag);

        tabs.getChildAt(0).performClick(); // PHOTO-23
        waitFor(() -> activity.previewAdapter.getItemCount() == 24);
        assertEquals("PHOTO", activity.selectedTag);
    }

    static void touch(View view, int action, float x, float y) {
        // A single-pointer event with zero down and event times. It is recycled after dispatch
        // because obtain takes it from a pool.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    static void pinch(View view, int action, float x0, float y0, float x1, float y1) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[0].id = 0;
        props[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = x0;
        coords[0].y = y0;
        coords[1].x = x1;
        coords[1].y = y1;
        // ACTION_DOWN carries only the first finger. Every later action carries both, matching a
        // real two-finger gesture.
        int count = action == MotionEvent.ACTION_DOWN ? 1 : 2;
        // Uses the full obtain overload so each pointer has its own id and coordinates, with
        // precision 1 and no flags.
        MotionEvent event = MotionEvent.obtain(0, 0, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The bounding box of the pixels of this colour. */
    static Rect bounds(Bitmap bitmap, int color) {
        // Scans every pixel for an exact colour match, so any blending or scaling at the subject's
        // edge is left out of the box.
        Rect r = null;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (bitmap.getPixel(x, y) == color) {
                    if (r == null) r = new Rect(x, y, x + 1, y + 1);
                    else r.union(x, y);
                }
            }
        }
        // Fails the test if no pixel has the colour, rather than returning null.
        assertNotNull(r);
        return r;
    }

    @Test
    public void tutorialsShowOnceAndClosingTheBlurTutorialBringsItsTooltip() throws Exception {
        // A launch count of 1 is stored before launch, since the editor's first-start prompts read
        // it.
        prefs().edit().putInt("countLaunch", 1).commit();
        launch();
        TutorialDialog blur = tutorial();
        assertNotNull("the blur tutorial on the first editor start", blur);
        blur.getView().findViewById(R.id.tv_ok).performClick();
        // Advances the clock a second so the delayed tooltip runs. It then sets "blur_tooltip" and
        // logs its event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(prefs().getBoolean("blur_tooltip", false));
        assertTrue(logged("blur_tooltip_show"));

        tool(R.string.tool_background);
        assertNotNull("the background tutorial on the first background tool", tutorial());
        // Finishing and relaunching keeps the same preference file, so the stored flags must now
        // keep both tutorials away.
        activity.finish();
        idle();

        launch();
        assertNull(tutorial());
        tool(R.string.tool_background);
        assertNull(tutorial());
    }

    @Test
    public void demoAndRatePromptFollowTheFirstResultOnce() throws Exception {
        prefs().edit().putInt("countLaunch", 1).commit();
        // Must be set before launch, because photo() reads it when the image file is written.
        subjectSize = 10; // a small (sparse) subject: the demo offers help
        launch();
        tool(R.string.tool_effects);
        tile(1).performClick();
        result();
        Dialog demo = ShadowDialog.getLatestDialog();
        assertNotNull(demo.findViewById(R.id.understand_btn));
        assertTrue(prefs().getBoolean("demo_showed", false));
        demo.dismiss();

        // the editor asks for a rating a second after an effect; "later" puts it off
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Dialog rate = ShadowDialog.getLatestDialog();
        assertNotNull(rate.findViewById(R.id.btn_later));
        rate.findViewById(R.id.btn_later).performClick();
        idle();
        // "later" stores later_rate, which AutoEffectPolicy uses to hold the prompt back until the
        // skip threshold.
        assertTrue(prefs().getBoolean("later_rate", false));

        // Cleared so result() waits for tile 2's own render.
        activity.resultBitmap = null;
        tile(2).performClick();
        result();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The latest dialog is still the one dismissed earlier, so no new rate prompt appeared
        // after the second effect.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    static SharedPreferences prefs() {
        // The same file AutoEffectPolicyTest uses, so these keys feed the same policy checks.
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.example.blur", Context.MODE_PRIVATE);
    }

    TutorialDialog tutorial() {
        // Idles first so pending fragment transactions have run before the lookup.
        idle();
        TutorialDialog dialog = (TutorialDialog) activity.getSupportFragmentManager().findFragmentByTag("TutorialDialog");
        // A dialog that is being dismissed can still be found by its tag, so only one that is
        // added and not being removed counts as shown.
        return dialog != null && dialog.isAdded() && !dialog.isRemoving() ? dialog : null;
    }

    static boolean logged(String event) {
        // Matches recorded events by name only, so any earlier event with that name in this test
        // counts.
        for (FirebaseAnalytics.LoggedEvent e : FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).getLoggedEvents()) {
            if (event.equals(e.name)) return true;
        }
        return false;
    }
}
