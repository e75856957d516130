/*
 * Wraps an Android Bitmap that is created at construction from a height, a width and a bit depth,
 * and can release it.
 */
package app.util;

import android.graphics.Bitmap;

public class ManagedBitmap {
    public Bitmap getBitmap() {
        return bitmap;
    }

    public Bitmap bitmap;
    public int width;
    public int height;
    public int bitDepth;

    public ManagedBitmap(int height, int width, int bitDepth) {
        this.width = width;
        this.height = height;
        this.bitDepth = bitDepth;
        Bitmap.Config config = Bitmap.Config.ARGB_8888;
        // Depth 16 selects RGB_565; depths 8 and 24, and any other value, keep ARGB_8888.
        switch (bitDepth){
            case 8:
                config = Bitmap.Config.ARGB_8888;
                break;
            case 16:
                config = Bitmap.Config.RGB_565;
                break;
            case 24:
                config = Bitmap.Config.ARGB_8888;
                break;
        }
        this.bitmap = Bitmap.createBitmap(width, height, config);
    }

    public void recycle(){
        if(bitmap != null && !bitmap.isRecycled()){
            bitmap.recycle();
        }
        // Nulling the field makes getBitmap return null afterwards and turns a second recycle call
        // into a no-op.
        bitmap = null;
    }
}
