/*
 * Stores an immutable copy of a bitmap in a ManagedBitmap, and later paints that copy onto the
 * top-left corner of another bitmap through a Canvas.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public abstract class BitmapHolderUtils {

    public static void wrapBitmap(Bitmap bitmap, ManagedBitmap managedBitmap) {
         managedBitmap.bitmap = bitmap.copy(bitmap.getConfig(), false);

    }

    public static void drawHolderOnto(ManagedBitmap holder, Bitmap target) {
        Canvas canvas = new Canvas(target);
        canvas.drawBitmap(holder.getBitmap(), 0, 0, null);
    }
}
