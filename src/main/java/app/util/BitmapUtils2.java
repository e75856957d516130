package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.util.TypedValue;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestListener;

/**
 * Utility class for common bitmap operations to reduce code duplication
 */
public abstract class BitmapUtils2 {

    /**
     * Convert dp to pixels with proper density scaling
     * @param dp The value in dp to convert
     * @param context Context for getting display metrics
     * @return The converted value in pixels
     */
    public static float dpToPx(float dp, Context context) {
        // The result scales with display density. For example, 16 dp at density 2.0 gives 32 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, context.getResources().getDisplayMetrics());
    }


    /**
     * Create a copy of a bitmap
     * @param source The source bitmap to copy
     * @return Copy of the bitmap, or null if source is null
     */
    public static Bitmap copyBitmap(Bitmap source) {
        if (source == null) return null;

        // The copy is mutable and keeps the source config.
        return source.copy(source.getConfig(), true);
    }
    /**
     * Scale a bitmap using filtered scaling
     * @param source The source bitmap to scale
     * @param width Target width
     * @param height Target height
     * @return Scaled bitmap, or null if source is null
     */
    public static Bitmap scaleBitmapFiltered(Bitmap source, int width, int height) {
        if (source == null) return null;

        return Bitmap.createScaledBitmap(source, width, height, true);
    }


    /**
     * Scale a bitmap using filtered scaling
     * @param source The source bitmap to scale
     * @param width Target width
     * @param height Target height
     * @return Scaled bitmap, or null if source is null
     */
    public static Bitmap scaleBitmap(Bitmap source, int width, int height) {
        // This behaves the same as scaleBitmapFiltered, since both scale with filtering on.
        if (source == null) return null;

        return Bitmap.createScaledBitmap(source, width, height, true);
    }



    /**
     * Creates a filled bitmap with the specified color
     *
     * @param width Width of the bitmap
     * @param height Height of the bitmap
     * @param color Color to fill with
     * @return The filled bitmap
     */
    public static Bitmap createFilledBitmap(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // eraseColor also sets alpha, so a color of 0 gives a fully transparent bitmap.
        bitmap.eraseColor(color);
        return bitmap;
    }

    /**
     * Returns a mutable copy of the provided bitmap. If copying fails an empty bitmap is created
     * with the same dimensions and the original is drawn onto it so callers always receive a
     * valid, mutable instance.
     *
     * @param source source bitmap to copy
     * @return a mutable bitmap that is safe to draw on
     */
    public static Bitmap ensureMutableCopy(Bitmap source) {
        if (source == null) {
            return null;
        }

        Bitmap mutableBitmap = source.copy(source.getConfig(), true);
        // The copy is used only when it exists and is mutable; otherwise the code falls through to
        // drawing onto a new bitmap.
        if (mutableBitmap != null && mutableBitmap.isMutable()) {
            return mutableBitmap;
        }

        // Fall back to manually creating a mutable bitmap if Bitmap.copy fails for any reason.
        Bitmap manualMutable = Bitmap.createBitmap(source.getWidth(), source.getHeight(), source.getConfig());
        Canvas canvas = new Canvas(manualMutable);
        // A null paint draws the source pixels unchanged at the origin.
        canvas.drawBitmap(source, 0, 0, null);
        return manualMutable;
    }

    /**
     * submit() calls the listener on the image library's worker thread; the editor's listeners
     * change views and show toasts, so the calls are handed on to the main thread.
     */
    public static void loadImageInto(Context context, final RequestManager requestManager, Uri uri, final RequestListener<Bitmap> listener) {
        final android.os.Handler main = new android.os.Handler(android.os.Looper.getMainLooper());
        requestManager.asBitmap().load(uri).listener(new RequestListener<Bitmap>() {
            @Override
            public boolean onLoadFailed(com.bumptech.glide.load.engine.GlideException e, Object model, com.bumptech.glide.request.target.Target<Bitmap> target, boolean isFirstResource) {
                main.post(() -> listener.onLoadFailed(e, model, target, isFirstResource));
                return false;
            }

            @Override
            public boolean onResourceReady(Bitmap resource, Object model, com.bumptech.glide.request.target.Target<Bitmap> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                main.post(() -> listener.onResourceReady(resource, model, target, dataSource, isFirstResource));
                return false;
            }
        }).submit();
    }

}
