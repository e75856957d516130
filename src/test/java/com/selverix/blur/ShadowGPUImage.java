package com.selverix.blur;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGrayscaleFilter;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for GPUImage's rendering under Robolectric (a Robolectric shadow, not app code): the real
 * GPUImage renders its filter with OpenGL ES, which Robolectric lacks. This applies a plain colour
 * matrix on the CPU instead (grey for GPUImageGrayscaleFilter, sepia for every other filter), so the
 * app's own effect code runs and its result is visibly changed. FiltersHolder's filters stay real;
 * their shaders are not run. Used with {@code @Config(shadows = ShadowGPUImage.class)}.
 */
@Implements(GPUImage.class)
public class ShadowGPUImage {
    private Bitmap image;
    private GPUImageFilter filter;

    @Implementation
    protected void __constructor__(Context context) {}

    @Implementation
    protected void setImage(Bitmap bitmap) { image = bitmap; }

    @Implementation
    protected void setFilter(GPUImageFilter filter) { this.filter = filter; }

    @Implementation
    protected void deleteImage() { image = null; }

    @Implementation
    protected Bitmap getBitmapWithFilterApplied() { return getBitmapWithFilterApplied(image); }

    @Implementation
    protected Bitmap getBitmapWithFilterApplied(Bitmap src, boolean recycle) {
        Bitmap out = getBitmapWithFilterApplied(src);
        if (recycle) src.recycle();
        return out;
    }

    @Implementation
    protected Bitmap getBitmapWithFilterApplied(Bitmap src) {
        Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        ColorMatrix m = new ColorMatrix();
        if (filter instanceof GPUImageGrayscaleFilter) {
            m.setSaturation(0f);
        } else {
            m.set(new float[] {
                0.393f, 0.769f, 0.189f, 0, 0,  0.349f, 0.686f, 0.168f, 0, 0,  0.272f, 0.534f, 0.131f, 0, 0,  0, 0, 0, 1, 0});
        }
        Paint p = new Paint();
        p.setColorFilter(new ColorMatrixColorFilter(m));
        new Canvas(out).drawBitmap(src, 0, 0, p);
        return out;
    }
}
