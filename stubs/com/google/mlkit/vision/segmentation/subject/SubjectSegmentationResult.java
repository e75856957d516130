package com.google.mlkit.vision.segmentation.subject;

import android.graphics.Bitmap;

import java.nio.FloatBuffer;

/**
 * STAND-IN for ML Kit Subject Segmentation's result (play-services-mlkit-subject-segmentation,
 * not served by any registry reachable here): the per-pixel foreground confidence (0..1, input
 * size, row by row) and the subject on a transparent background.
 */
public class SubjectSegmentationResult {
    private final FloatBuffer foregroundConfidenceMask;
    private final Bitmap foregroundBitmap;

    SubjectSegmentationResult(FloatBuffer foregroundConfidenceMask, Bitmap foregroundBitmap) {
        this.foregroundConfidenceMask = foregroundConfidenceMask;
        this.foregroundBitmap = foregroundBitmap;
    }

    public FloatBuffer getForegroundConfidenceMask() {
        return foregroundConfidenceMask;
    }

    public Bitmap getForegroundBitmap() {
        return foregroundBitmap;
    }
}
