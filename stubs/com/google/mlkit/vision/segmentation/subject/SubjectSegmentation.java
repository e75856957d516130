package com.google.mlkit.vision.segmentation.subject;

/**
 * STAND-IN for ML Kit Subject Segmentation's entry point (play-services-mlkit-subject-segmentation,
 * not served by any registry reachable here).
 */
public class SubjectSegmentation {
    private SubjectSegmentation() {
    }

    public static SubjectSegmenter getClient(SubjectSegmenterOptions options) {
        return new SubjectSegmenter(options);
    }
}
