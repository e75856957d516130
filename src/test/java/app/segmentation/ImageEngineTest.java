package app.segmentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.PointF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.HashSet;

import app.util.AnalyticsLogger;
import app.util.ImageProcessingUtils;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageEngineTest {

    private static final int BACKGROUND = 0xFFE0E0E0;
    private static final int SUBJECT = 0xFFCC2020;

    /** A red square (the subject) on a plain light grey background. */
    private static Bitmap photo() {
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

        Bitmap result = engine.refineMask(chosen, blurred, 0, new HashSet<PointF>(), p -> { });

        assertEquals(SUBJECT, result.getPixel(60, 45));
        assertEquals(BACKGROUND, result.getPixel(5, 5));
        // just outside the subject the blur has mixed red into the grey: the result shows the blur
        assertNotEquals(BACKGROUND, blurred.getPixel(37, 45));
        assertEquals(blurred.getPixel(37, 45), result.getPixel(37, 45));
    }
}
