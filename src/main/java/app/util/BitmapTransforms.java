/*
 * Blends two managed bitmaps through ImageProcessingUtils using weights alpha, beta and gamma, and
 * assigns the result to target.
 */
package app.util;

public abstract class BitmapTransforms {
    public static void blendBitmaps(ManagedBitmap sourceA, double alpha, ManagedBitmap sourceB, double beta, double gamma, ManagedBitmap target) {
        target.bitmap = ImageProcessingUtils.blendImages(sourceA.getBitmap(), alpha, sourceB.getBitmap(), beta, gamma);
    }
}
