/*
 * Exercises ImageEngine and ImageProcessingUtils on small synthetic bitmaps with Robolectric's
 * native graphics, so pixel reads return real rendered values. The fixtures are a red square on
 * grey and solid fills. Each test builds its own engine and checks single pixels after masking,
 * blending, sticker rendering, brush painting, undo and cutout. Some tests call refineMask before
 * reset, createStickerMask or setUndoState, so the order of engine calls is part of what they
 * check.
 */
package app.segmentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.HashSet;

import com.selverix.blur.model.Undo;

import sticker.StickerDrawable;
import sticker.StickerItem;

import app.util.AnalyticsLogger;
import app.util.ImageProcessingUtils;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageEngineTest {

    private static final int BACKGROUND = 0xFFE0E0E0;
    private static final int SUBJECT = 0xFFCC2020;

    /** A red square (the subject) on a plain light grey background. */
    private static Bitmap photo() {
        // The bitmap is 120 by 90 pixels and the square spans x 40..79 and y 25..64. So (60,45) is
        // inside the square and (37,45) lies three pixels left of its edge.
        Bitmap bitmap = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(BACKGROUND);
        for (int y = 25; y < 65; y++) {
            for (int x = 40; x < 80; x++) {
                bitmap.setPixel(x, y, SUBJECT);
            }
        }
        return bitmap;
    }

    @Test
    public void refineMaskKeepsSubjectAndTakesBlurredBackground() throws Exception {
        ImageEngine engine = new ImageEngine(new AnalyticsLogger(RuntimeEnvironment.getApplication()));
        Bitmap chosen = photo();
        Bitmap blurred = ImageProcessingUtils.gaussianBlur(photo(), 5, 0.5);

        // The call passes no brush points and a progress callback that ignores its value.
        Bitmap result = engine.refineMask(chosen, blurred, 0, new HashSet<PointF>(), p -> { });

        assertEquals(SUBJECT, result.getPixel(60, 45));
        assertEquals(BACKGROUND, result.getPixel(5, 5));
        // just outside the subject the blur has mixed red into the grey: the result shows the blur
        assertNotEquals(BACKGROUND, blurred.getPixel(37, 45));
        // The pixel must match the blurred copy exactly, not the sharp grey of the photo.
        assertEquals(blurred.getPixel(37, 45), result.getPixel(37, 45));
    }

    private static ImageEngine engine() {
        return new ImageEngine(new AnalyticsLogger(RuntimeEnvironment.getApplication()));
    }

    private static Bitmap filled(int color) {
        Bitmap bitmap = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    @Test
    public void maskIsThresholdedAtHalfAndItsRedChannelWeighsTheBlend() throws Exception {
        ImageEngine engine = engine();
        // 0x7A is 122 and 0x86 is 134, one on each side of 128. The left half (x < 60) is
        // therefore background and the right half subject.
        Bitmap mask = filled(0xFF7A7A7A);           // just under 128: background
        for (int y = 0; y < 90; y++) {
            for (int x = 60; x < 120; x++) {
                mask.setPixel(x, y, 0xFF868686);    // just over 128: subject
            }
        }
        // Subject pixels take the first image (red) and background pixels take the second (blue).
        Bitmap result = engine.finishProcessing(filled(Color.RED), filled(Color.BLUE), 0, 0, mask, p -> { });
        assertEquals(Color.BLUE, result.getPixel(20, 45));
        assertEquals(Color.RED, result.getPixel(100, 45));

        Bitmap half = engine.blendImages(filled(Color.WHITE), filled(Color.BLACK), filled(0xFF808080));
        // A 0x80 grey mask weighs white by 128/255 and black by the rest: 255 × 128/255 = 128. The
        // check allows one step either way for rounding.
        assertEquals(128, Color.red(half.getPixel(5, 5)), 1);
    }

    @Test
    public void blendsOfDifferentWidthsKeepEachRowInItsRow() {
        // the wider input is black in its first row and white in its second
        Bitmap wide = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        // Row 1 begins at pixel 4 of the wide bitmap but at pixel 2 of the narrow one, so each row
        // has to be found from its own bitmap's width.
        wide.eraseColor(Color.BLACK);
        for (int x = 0; x < 4; x++) {
            wide.setPixel(x, 1, Color.WHITE);
        }
        Bitmap narrow = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        narrow.eraseColor(Color.BLACK);

        // With 1 beside the wide input and 0 beside the narrow one, the checked pixels come from
        // the wide input alone.
        Bitmap weighted = ImageProcessingUtils.blendImages(wide, 1, narrow, 0, 0);
        assertEquals(Color.BLACK, weighted.getPixel(1, 0));
        assertEquals(Color.WHITE, weighted.getPixel(0, 1));

        Bitmap keepAll = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        // An all-white mask is above the 128 threshold everywhere, so every pixel takes the first
        // (wide) input.
        keepAll.eraseColor(Color.WHITE);
        Bitmap masked = engine().blendImages(wide, narrow, keepAll);
        assertEquals(Color.BLACK, masked.getPixel(1, 0));
        assertEquals(Color.WHITE, masked.getPixel(0, 1));
    }

    @Test
    public void stickerRendersAfterResetKeepReusingThePendingResult() throws Exception {
        ImageEngine engine = engine();
        engine.refineMask(photo(), ImageProcessingUtils.gaussianBlur(photo(), 5, 0.5), 0, new HashSet<PointF>(), p -> { });
        engine.reset();
        StickerItem sticker = new StickerDrawable(new BitmapDrawable(
                RuntimeEnvironment.getApplication().getResources(), engine.createStickerMask(true)));
        Bitmap background = filled(Color.BLUE);

        // the counter stays the same, so the second and third renders reuse the first one's pending result
        Bitmap first = engine.processSticker(background, sticker, new Matrix(), new Rect(0, 0, 120, 90), 90, 120, 25, new HashSet<PointF>(), p -> { });
        // Two more renders with the same arguments must match the first at the square's centre
        // (60,45) and at the corner pixel (5,5).
        for (int i = 0; i < 2; i++) {
            Bitmap again = engine.processSticker(background, sticker, new Matrix(), new Rect(0, 0, 120, 90), 90, 120, 25, new HashSet<PointF>(), p -> { });
            assertEquals(first.getPixel(60, 45), again.getPixel(60, 45));
            assertEquals(first.getPixel(5, 5), again.getPixel(5, 5));
        }
    }

    @Test
    public void brushPointsStayWithinTheMask() throws Exception {
        ImageEngine engine = engine();
        // In ERASER mode with size 3 the points paint white in a disk of radius three: (63,45)
        // turns white while (64,45) stays black.
        engine.setMode(ImageEngine.Mode.ERASER);
        engine.setBrushSize(3);
        Bitmap mask = filled(Color.BLACK);
        HashSet<PointF> points = new HashSet<>();
        points.add(new PointF(60, 45));
        // The part of this disk that lies inside the mask is still painted; (119,1) is √2 from the
        // centre and turns white.
        points.add(new PointF(118, 2));    // its disk runs off the right and top edges
        points.add(new PointF(500, 500));  // off the picture
        // paintPoints draws straight into the given mask, and the point at (500,500) must not
        // throw.
        engine.paintPoints(mask, points);
        assertEquals(Color.WHITE, mask.getPixel(63, 45));
        assertEquals(Color.BLACK, mask.getPixel(64, 45));
        assertEquals(Color.WHITE, mask.getPixel(119, 1));
        // In BLUR mode the same points paint black, so (60,45) goes back to black.
        engine.setMode(ImageEngine.Mode.BLUR);
        engine.paintPoints(mask, points);
        assertEquals(Color.BLACK, mask.getPixel(60, 45));
    }

    @Test
    public void undoRestoresTheMaskBeforeTheLastStroke() throws Exception {
        ImageEngine engine = engine();
        Bitmap blurred = ImageProcessingUtils.gaussianBlur(photo(), 5, 0.5);
        Bitmap first = engine.refineMask(photo(), blurred, 0, new HashSet<PointF>(), p -> { });

        // an eraser stroke from the background into the subject, then its undo
        HashSet<PointF> stroke = new HashSet<>();
        // The stroke runs along y 45 from x 30 to 44. It starts in the background and, with brush
        // size 2, reaches into the square, which begins at x 40.
        for (int x = 30; x <= 44; x++) {
            stroke.add(new PointF(x, 45));
        }
        engine.setMode(ImageEngine.Mode.ERASER);
        engine.setBrushSize(2);
        Bitmap erased = engine.refineMask(photo(), blurred, 0, stroke, p -> { });
        // After erasing, (37,45) shows the photo's sharp grey instead of the blurred mix.
        assertEquals(BACKGROUND, erased.getPixel(37, 45));
        engine.disableUndo();

        // The Undo carries the same points, mode and brush size as the stroke it reverses. The
        // next refineMask with that stroke must bring back the first result.
        engine.setUndoState(new Undo(stroke, ImageEngine.Mode.ERASER, 2));
        Bitmap undone = engine.refineMask(photo(), blurred, 0, stroke, p -> { });
        assertEquals(first.getPixel(37, 45), undone.getPixel(37, 45));
        assertEquals(SUBJECT, undone.getPixel(42, 45));
        assertEquals(SUBJECT, undone.getPixel(60, 45));
    }

    @Test
    public void cutOutClearsOnlyExactBlackMaskPixels() {
        Bitmap mask = filled(Color.WHITE);
        mask.setPixel(1, 1, Color.BLACK);
        // 0xFF010101 is one step from black in each channel, so this pixel must keep its colour,
        // as must the untouched (3,1).
        mask.setPixel(2, 1, 0xFF010101);
        Bitmap cut = engine().applyCutout(filled(SUBJECT), mask, p -> { });
        assertEquals(Color.TRANSPARENT, cut.getPixel(1, 1));
        assertEquals(SUBJECT, cut.getPixel(2, 1));
        assertEquals(SUBJECT, cut.getPixel(3, 1));
        assertTrue(cut.isMutable());
    }
}
