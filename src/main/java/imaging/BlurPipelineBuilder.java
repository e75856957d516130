package imaging;

import android.content.Context;
import android.graphics.Bitmap;

import app.util.ImageProcessingUtils;
import filters.BlurParams;

/**
 * The editor's blur pipeline: builds a fully blurred copy of the input, the same size as the
 * input, which the engine then blends with the sharp subject. The picture is blurred at a working
 * size of at most {@link #WORK_SIZE} px on its longest side with
 * {@link ImageProcessingUtils#separableGaussianBlur} (radius = 2 x strength) and scaled back up.
 * Strength 0 leaves the input as it is.
 */
public class BlurPipelineBuilder {

    public static final int WORK_SIZE = 400;

    private final Context context;
    private Bitmap input;
    private BlurParams params = new BlurParams();

    public BlurPipelineBuilder(Context context) {
        this.context = context;
    }

    public BlurPipelineBuilder setInput(Bitmap input) {
        this.input = input;
        return this;
    }

    public BlurPipelineBuilder setParams(BlurParams params) {
        this.params = params;
        return this;
    }

    public Bitmap build() {
        if (input == null || input.isRecycled()) {
            return null;
        }
        int strength = params != null ? params.getStrength() : 0;
        if (strength <= 0) {
            return input;
        }
        int width = input.getWidth();
        int height = input.getHeight();
        float scale = Math.min(1f, (float) WORK_SIZE / Math.max(width, height));
        Bitmap small = scale < 1f
                ? Bitmap.createScaledBitmap(input, Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)), true)
                : input;
        Bitmap blurred = ImageProcessingUtils.separableGaussianBlur(small, strength * 2);
        Bitmap result = blurred.getWidth() == width && blurred.getHeight() == height
                ? blurred
                : Bitmap.createScaledBitmap(blurred, width, height, true);
        if (small != input && small != result) {
            small.recycle();
        }
        if (blurred != result) {
            blurred.recycle();
        }
        return result;
    }
}
