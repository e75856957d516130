package com.google.mlkit.vision.segmentation.subject;

/**
 * STAND-IN for ML Kit Subject Segmentation's options (play-services-mlkit-subject-segmentation,
 * not served by any registry reachable here): which outputs the segmenter fills.
 */
public class SubjectSegmenterOptions {
    final boolean foregroundConfidenceMask;
    final boolean foregroundBitmap;

    private SubjectSegmenterOptions(boolean foregroundConfidenceMask, boolean foregroundBitmap) {
        this.foregroundConfidenceMask = foregroundConfidenceMask;
        this.foregroundBitmap = foregroundBitmap;
    }

    public static class Builder {
        private boolean foregroundConfidenceMask;
        private boolean foregroundBitmap;

        public Builder enableForegroundConfidenceMask() {
            foregroundConfidenceMask = true;
            return this;
        }

        public Builder enableForegroundBitmap() {
            foregroundBitmap = true;
            return this;
        }

        public SubjectSegmenterOptions build() {
            return new SubjectSegmenterOptions(foregroundConfidenceMask, foregroundBitmap);
        }
    }
}
