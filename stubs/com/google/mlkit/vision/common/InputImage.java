package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

/**
 * STAND-IN for ML Kit's {@code InputImage} (com.google.mlkit vision-common, not served by any
 * registry reachable here). It only holds the bitmap handed to a detector.
 */
public class InputImage {
    private final Bitmap bitmap;
    private final int rotationDegrees;

    private InputImage(Bitmap bitmap, int rotationDegrees) {
        this.bitmap = bitmap;
        this.rotationDegrees = rotationDegrees;
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        return new InputImage(bitmap, rotationDegrees);
    }

    public Bitmap getBitmapInternal() {
        return bitmap;
    }

    public int getRotationDegrees() {
        return rotationDegrees;
    }
}
