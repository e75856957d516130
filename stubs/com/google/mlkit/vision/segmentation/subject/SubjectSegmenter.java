package com.google.mlkit.vision.segmentation.subject;

import android.graphics.Bitmap;

import com.google.android.gms.common.api.OptionalModuleApi;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.io.Closeable;
import java.nio.FloatBuffer;

/**
 * STAND-IN for ML Kit's subject segmenter (play-services-mlkit-subject-segmentation, not served by
 * any registry reachable here; its model comes from Google Play services). In place of the model it
 * separates the subject from a plain background by colour: the background colour is the most
 * common colour of the image's border ring, and a pixel's foreground confidence rises from 0 to 1
 * as its colour distance from that colour goes from {@link #BACKGROUND_DISTANCE} to
 * {@link #SUBJECT_DISTANCE}. The foreground bitmap keeps the input's pixels where the confidence is
 * at least 0.5 and is fully transparent (0x00000000) elsewhere. The task it returns is complete.
 */
public class SubjectSegmenter implements OptionalModuleApi, Closeable {
    static final float BACKGROUND_DISTANCE = 40f;
    static final float SUBJECT_DISTANCE = 80f;

    private final SubjectSegmenterOptions options;

    SubjectSegmenter(SubjectSegmenterOptions options) {
        this.options = options;
    }

    public Task<SubjectSegmentationResult> process(InputImage image) {
        Bitmap bitmap = image.getBitmapInternal();
        if (bitmap == null || bitmap.isRecycled()) {
            return Tasks.forException(new IllegalArgumentException("No bitmap in the input image"));
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int background = borderColour(pixels, width, height);

        float[] confidence = new float[pixels.length];
        int[] foreground = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            float dr = ((p >> 16) & 0xFF) - ((background >> 16) & 0xFF);
            float dg = ((p >> 8) & 0xFF) - ((background >> 8) & 0xFF);
            float db = (p & 0xFF) - (background & 0xFF);
            float distance = (float) Math.sqrt(dr * dr + dg * dg + db * db);
            float c = (distance - BACKGROUND_DISTANCE) / (SUBJECT_DISTANCE - BACKGROUND_DISTANCE);
            confidence[i] = Math.max(0f, Math.min(1f, c));
            foreground[i] = confidence[i] >= 0.5f ? p : 0x00000000;
        }
        FloatBuffer mask = options.foregroundConfidenceMask ? FloatBuffer.wrap(confidence) : null;
        Bitmap subject = null;
        if (options.foregroundBitmap) {
            subject = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            subject.setPixels(foreground, 0, width, 0, 0, width, height);
        }
        return Tasks.forResult(new SubjectSegmentationResult(mask, subject));
    }

    /** The most common colour (in 16 steps per channel) of the border ring, averaged. */
    private static int borderColour(int[] pixels, int width, int height) {
        int ring = Math.max(1, Math.min(width, height) / 50);
        int[] counts = new int[4096];
        long[][] sums = new long[4096][3];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (x >= ring && x < width - ring && y >= ring && y < height - ring) {
                    continue;
                }
                int p = pixels[y * width + x];
                int r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b = p & 0xFF;
                int bin = ((r >> 4) << 8) | ((g >> 4) << 4) | (b >> 4);
                counts[bin]++;
                sums[bin][0] += r;
                sums[bin][1] += g;
                sums[bin][2] += b;
            }
        }
        int best = 0;
        for (int i = 1; i < counts.length; i++) {
            if (counts[i] > counts[best]) {
                best = i;
            }
        }
        int n = Math.max(1, counts[best]);
        return 0xFF000000 | (int) (sums[best][0] / n) << 16 | (int) (sums[best][1] / n) << 8 | (int) (sums[best][2] / n);
    }

    @Override
    public void close() {
    }
}
