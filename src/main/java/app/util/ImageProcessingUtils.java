/*
 * Pixel-level bitmap operations: weighted blending of two images, several blurs, brightness
 * thresholding and grayscale conversion. Each produces a new bitmap, except where a non-positive
 * blur radius hands back the input itself. The blurs form a chain: fastEdgeBlur calls
 * gaussianBlur, which calls qualityBlur, which blurs directly or on a downscaled copy through
 * separableGaussianBlur, and that method passes radii above 20 to optimizedBoxBlur. Most pixel
 * work goes through bitmapToPixels, which returns a row-major int array where pixel (x, y) sits at
 * y * width + x. The class keeps no state besides its log tag.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.util.Log;

/**
 * Utility class for image processing operations.
 * Uses only Android's built-in capabilities.
 */
public abstract class ImageProcessingUtils {

    /**
     * Tag shared by every Log call in this class.
     */
    private static final String TAG = "ImageProcessingUtils";

    /**
     * Blend two bitmaps with weighted average using Android Color operations
     */
    public static Bitmap blendImages(Bitmap bitmap1, double alpha, Bitmap bitmap2, double beta, double gamma) {
        // The result covers only the top-left region both inputs share: 400x300 and 300x500 give
        // 300x300, and the rest of each input is ignored.
        int width = Math.min(bitmap1.getWidth(), bitmap2.getWidth());
        int height = Math.min(bitmap1.getHeight(), bitmap2.getHeight());

        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        int[] pixels1 = bitmapToPixels(bitmap1);
        int[] pixels2 = bitmapToPixels(bitmap2);
        // Index i runs over the result row by row; each source array is read with its own width as
        // the stride, so pixel (x, y) of both inputs is blended into pixel (x, y) of the result.
        int pixelCount = width * height;
        int[] resultPixels = new int[pixelCount];

        for (int i = 0; i < pixelCount; i++) {
            int y = i / width, x = i % width;
            int pixel1 = pixels1[y * bitmap1.getWidth() + x];
            int pixel2 = pixels2[y * bitmap2.getWidth() + x];

            // Extract ARGB components
            int a1 = Color.alpha(pixel1);
            int r1 = Color.red(pixel1);
            int g1 = Color.green(pixel1);
            int b1 = Color.blue(pixel1);

            int a2 = Color.alpha(pixel2);
            int r2 = Color.red(pixel2);
            int g2 = Color.green(pixel2);
            int b2 = Color.blue(pixel2);

            // Blend components and clamp to 0..255
            int blendedA = (int) Math.max(0, Math.min(255, alpha * a1 + beta * a2 + gamma));
            int blendedR = (int) Math.max(0, Math.min(255, alpha * r1 + beta * r2 + gamma));
            int blendedG = (int) Math.max(0, Math.min(255, alpha * g1 + beta * g2 + gamma));
            int blendedB = (int) Math.max(0, Math.min(255, alpha * b1 + beta * b2 + gamma));

            resultPixels[i] = Color.argb(blendedA, blendedR, blendedG, blendedB);
        }

        result.setPixels(resultPixels, 0, width, 0, 0, width, height);
        return result;
    }

    /**
     * Pixel extraction with timing
     */
    public static int[] bitmapToPixels(Bitmap bitmap) {
        // getPixels copies the rows into the array with stride width, so pixel (x, y) sits at y *
        // width + x. The array is a copy, so writing to it leaves the bitmap unchanged.
        long startTime = System.currentTimeMillis();
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        final int pixelCount = width * height;
        final int[] pixels = new int[pixelCount];

        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        long elapsed = System.currentTimeMillis() - startTime;
        Log.d(TAG, "bitmapToPixels: Extracted " + pixelCount + " pixels in " + elapsed + "ms (" +
                (elapsed * 1000L / pixelCount) + "ns per pixel)");
        return pixels;
    }

    /**
     * Blur with the radius always capped at 5
     */
    public static Bitmap fastEdgeBlur(Bitmap bitmap, int blurRadius) {
        Log.i(TAG, "fastEdgeBlur: Starting edge-preserving blur - radius=" + blurRadius +
                ", imageSize=" + bitmap.getWidth() + "x" + bitmap.getHeight());

        // Nothing to blur for a non-positive radius
        if (blurRadius <= 0) {
            // Returns the caller's own bitmap, not a copy, so a caller that recycles this result
            // also recycles its input.
            return bitmap;
        }

        // Every positive radius becomes 5, whatever its size: radius 2 and radius 50 give the same
        // image.
        int effectiveRadius = 5; // Cap radius
        Log.i(TAG, "fastEdgeBlur: Large radius " + blurRadius + " capped at " + effectiveRadius + " for performance");
        return gaussianBlur(bitmap, effectiveRadius, 0.5);
    }

    /**
     * Blur that delegates to qualityBlur using the kernel size as radius; sigma is only logged
     */
    public static Bitmap gaussianBlur(Bitmap bitmap, int kernelSize, double sigma) {
        long startTime = System.currentTimeMillis();
        Log.i(TAG, "gaussianBlur: Starting blur operation - kernelSize=" + kernelSize + ", sigma=" + sigma +
                ", imageSize=" + bitmap.getWidth() + "x" + bitmap.getHeight());

        // kernelSize is used as the radius, so a value of 0 or less comes back from qualityBlur as
        // the input bitmap itself.
        Bitmap result = qualityBlur(bitmap, kernelSize);
        long elapsed = System.currentTimeMillis() - startTime;
        Log.i(TAG, "gaussianBlur: Completed in " + elapsed + "ms");
        return result;
    }

    /**
     * Separable box blur that samples every (radius / 3)-th pixel
     */
    public static Bitmap optimizedBoxBlur(Bitmap bitmap, int blurRadius) {
        long startTime = System.currentTimeMillis();

        Log.i(TAG, "optimizedBoxBlur: Starting ultra-optimized box blur - radius=" + blurRadius);

        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        final Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        final int[] inPixels = bitmapToPixels(bitmap);
        final int pixelCount = width * height;
        int[] tempPixels = new int[pixelCount];
        int[] outPixels = new int[pixelCount];

        // Horizontal pass
        long horizontalStart = System.currentTimeMillis();
        // Sample spacing grows with the radius. Radius 9 gives step 3 and offsets -9, -6, -3, 0,
        // 3, 6, 9, so 7 samples instead of 19. Radii up to 5 give step 1 and sample every pixel.
        final int radiusStep = Math.max(1, blurRadius / 3);

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int sumA = 0, sumR = 0, sumG = 0, sumB = 0;
                int count = 0;

                // Sample with larger steps
                for (int dx = -blurRadius; dx <= blurRadius; dx += radiusStep) {
                    final int px = x + dx;
                    // Samples outside the row are dropped, not clamped, so edge pixels average
                    // fewer neighbours: x = 0 with radius 9 uses only offsets 0, 3, 6 and 9.
                    if (px >= 0 && px < width) {
                        final int pixel = inPixels[y * width + px];
                        sumA += Color.alpha(pixel);
                        sumR += Color.red(pixel);
                        sumG += Color.green(pixel);
                        sumB += Color.blue(pixel);
                        count++;
                    }
                }

                // count is 0 only when no offset lands inside the row. That happens with a
                // negative radius, where the loop never runs, or with a 1-pixel-wide image whose
                // offsets skip 0. The source pixel is then copied unchanged.
                if (count > 0) {
                    // Integer division truncates: red 100 and 101 over 2 samples give 100. The
                    // sums cannot overflow, since at most 2 * radius + 1 values of 255 are added.
                    final int avgA = sumA / count;
                    final int avgR = sumR / count;
                    final int avgG = sumG / count;
                    final int avgB = sumB / count;

                    tempPixels[y * width + x] = Color.argb(avgA, avgR, avgG, avgB);
                } else {
                    tempPixels[y * width + x] = inPixels[y * width + x];
                }
            }
        }

        long horizontalTime = System.currentTimeMillis() - horizontalStart;
        Log.i(TAG, "optimizedBoxBlur: Horizontal pass completed in " + horizontalTime + "ms");

        // Vertical pass
        long verticalStart = System.currentTimeMillis();
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                int sumA = 0, sumR = 0, sumG = 0, sumB = 0;
                int count = 0;

                // Apply vertical blur with larger steps
                for (int dy = -blurRadius; dy <= blurRadius; dy += radiusStep) {
                    final int py = y + dy;
                    if (py >= 0 && py < height) {
                        // The vertical pass must read tempPixels, the horizontal result, so each
                        // output averages row averages over a 2D window. Reading inPixels here
                        // would blur only vertically.
                        final int pixel = tempPixels[py * width + x];
                        sumA += Color.alpha(pixel);
                        sumR += Color.red(pixel);
                        sumG += Color.green(pixel);
                        sumB += Color.blue(pixel);
                        count++;
                    }
                }

                // Average and set pixel
                if (count > 0) {
                    final int avgA = sumA / count;
                    final int avgR = sumR / count;
                    final int avgG = sumG / count;
                    final int avgB = sumB / count;

                    outPixels[y * width + x] = Color.argb(avgA, avgR, avgG, avgB);
                } else {
                    outPixels[y * width + x] = tempPixels[y * width + x];
                }
            }
        }

        long verticalTime = System.currentTimeMillis() - verticalStart;
        Log.i(TAG, "optimizedBoxBlur: Vertical pass completed in " + verticalTime + "ms");

        result.setPixels(outPixels, 0, width, 0, 0, width, height);

        long elapsed = System.currentTimeMillis() - startTime;
        Log.i(TAG, "optimizedBoxBlur: Completed in " + elapsed + "ms");
        return result;
    }


    /**
     * Chooses a blur path by size. Images no larger than 600x600 are blurred directly. Bigger ones
     * are blurred on a downscaled copy and scaled back up, which widens the blur in full-size
     * pixels by roughly 1 / scaleFactor.
     */
    public static Bitmap qualityBlur(Bitmap bitmap, int blurRadius) {
        long startTime = System.currentTimeMillis();
        Log.i(TAG, "qualityBlur: Starting quality blur - radius=" + blurRadius +
                ", imageSize=" + bitmap.getWidth() + "x" + bitmap.getHeight());

        // Nothing to blur for a non-positive radius
        if (blurRadius <= 0) {
            return bitmap;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // For smaller images, use simple direct blur with smaller radius
        if (width <= 600 && height <= 600) {
            // The radius is capped at 8, and separableGaussianBlur uses step max(1, radius / 8).
            // Every call from here therefore averages every pixel in its window and never reaches
            // the above-20 fallback; radius 12 is blurred as 8.
            Bitmap result = separableGaussianBlur(bitmap, Math.min(blurRadius, 8));
            long elapsed = System.currentTimeMillis() - startTime;
            Log.i(TAG, "qualityBlur: Direct blur completed in " + elapsed + "ms");
            return result;
        }

        // Downscale before blurring, more for bigger images
        float scaleFactor;
        // Either side decides the tier. 1000x700 fails the 600 test and exceeds 800, so it is
        // scaled by 0.55 to 550x385; 1300x500 uses 0.45.
        if (width > 1200 || height > 1200) {
            // For very large images, use ultra-extreme scaling
            scaleFactor = 0.45f;
            Log.i(TAG, "qualityBlur: Very large image detected, using ultra-extreme scaling (0.3x)");
        } else if (width > 800 || height > 800) {
            // For large images, use extreme scaling
            scaleFactor = 0.55f;
            Log.i(TAG, "qualityBlur: Large image detected, using extreme scaling (0.35x)");
        } else {
            // For medium images, use aggressive scaling
            scaleFactor = 0.65f;
            Log.i(TAG, "qualityBlur: Medium image detected, using aggressive scaling (0.4x)");
        }

        // Casting truncates, so 1001 * 0.55 = 550.55 becomes 550. A side short enough to become 0,
        // such as height 1 with width 700, makes createScaledBitmap throw.
        int scaledWidth = (int)(width * scaleFactor);
        int scaledHeight = (int)(height * scaleFactor);

        // Scale down
        long scaleDownStart = System.currentTimeMillis();
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
        long scaleDownTime = System.currentTimeMillis() - scaleDownStart;
        Log.i(TAG, "qualityBlur: Scaling down took " + scaleDownTime + "ms");

        // Blur at reduced scale
        long blurStart = System.currentTimeMillis();
        int scaledRadius = Math.min(blurRadius, 8); // Cap scaled radius for performance
        Bitmap blurred = separableGaussianBlur(scaled, scaledRadius);
        long blurTime = System.currentTimeMillis() - blurStart;
        Log.i(TAG, "qualityBlur: Box blur operation took " + blurTime + "ms");

        // Scale back up - use bilinear for better quality
        long scaleUpStart = System.currentTimeMillis();
        // Scaling back to the original width and height makes the result the same size as the
        // input, though it is a different object.
        Bitmap result = Bitmap.createScaledBitmap(blurred, width, height, true);
        long scaleUpTime = System.currentTimeMillis() - scaleUpStart;
        Log.i(TAG, "qualityBlur: Scaling up took " + scaleUpTime + "ms");

        // Clean up intermediate bitmaps
        scaled.recycle();
        blurred.recycle();

        long elapsed = System.currentTimeMillis() - startTime;
        Log.i(TAG, "qualityBlur: Scaled blur completed in " + elapsed + "ms");
        return result;
    }

    /**
     * Separable blur that averages every (radius / 8)-th pixel in each direction
     */
    public static Bitmap separableGaussianBlur(Bitmap bitmap, int radius) {
        long startTime = System.currentTimeMillis();
        Log.i(TAG, "separableGaussianBlur: Starting ultra-fast separable Gaussian blur - radius=" + radius);

        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();

        // Large radius falls back to the box blur
        if (radius > 20) {
            Log.i(TAG, "separableGaussianBlur: Large radius detected, using optimized box blur approximation");
            // Radius 24 becomes box radius 12 with step 4, and radius 40 or more becomes 15 with
            // step 5, so the box blur covers about half the requested width.
            return optimizedBoxBlur(bitmap, Math.min(radius / 2, 15)); // Cap radius for performance
        }

        final Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        final int[] inPixels = bitmapToPixels(bitmap);
        final int pixelCount = width * height;
        int[] tempPixels = new int[pixelCount];
        int[] outPixels = new int[pixelCount];

        // Horizontal pass
        long horizontalStart = System.currentTimeMillis();
        // Radius 16 gives step 2 and 17 samples per pass. Radius 20 gives step 2 and 21 samples.
        // Radii below 16 give step 1 and sample every pixel.
        final int radiusStep = Math.max(1, radius / 8);

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Apply horizontal blur with larger steps for better performance
                int sumA = 0, sumR = 0, sumG = 0, sumB = 0;
                int count = 0;

                // Sample with larger steps to reduce iterations
                for (int dx = -radius; dx <= radius; dx += radiusStep) {
                    final int px = x + dx;
                    if (px >= 0 && px < width) {
                        final int pixel = inPixels[y * width + px];
                        sumA += Color.alpha(pixel);
                        sumR += Color.red(pixel);
                        sumG += Color.green(pixel);
                        sumB += Color.blue(pixel);
                        count++;
                    }
                }

                // Average and set pixel only if we have samples
                if (count > 0) {
                    final int avgA = sumA / count;
                    final int avgR = sumR / count;
                    final int avgG = sumG / count;
                    final int avgB = sumB / count;

                    tempPixels[y * width + x] = Color.argb(avgA, avgR, avgG, avgB);
                } else {
                    tempPixels[y * width + x] = inPixels[y * width + x];
                }
            }
        }

        long horizontalTime = System.currentTimeMillis() - horizontalStart;
        Log.i(TAG, "separableGaussianBlur: Horizontal pass completed in " + horizontalTime + "ms");

        // Vertical pass
        long verticalStart = System.currentTimeMillis();
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                int sumA = 0, sumR = 0, sumG = 0, sumB = 0;
                int count = 0;

                // Apply vertical blur with larger steps
                for (int dy = -radius; dy <= radius; dy += radiusStep) {
                    final int py = y + dy;
                    if (py >= 0 && py < height) {
                        // Reading tempPixels chains the passes. With step 1, radius 2 averages a
                        // 5x5 block with every cell weighted equally, and fewer cells at the
                        // borders.
                        final int pixel = tempPixels[py * width + x];
                        sumA += Color.alpha(pixel);
                        sumR += Color.red(pixel);
                        sumG += Color.green(pixel);
                        sumB += Color.blue(pixel);
                        count++;
                    }
                }

                // Average and set pixel
                if (count > 0) {
                    final int avgA = sumA / count;
                    final int avgR = sumR / count;
                    final int avgG = sumG / count;
                    final int avgB = sumB / count;

                    outPixels[y * width + x] = Color.argb(avgA, avgR, avgG, avgB);
                } else {
                    outPixels[y * width + x] = tempPixels[y * width + x];
                }
            }
        }

        long verticalTime = System.currentTimeMillis() - verticalStart;
        Log.i(TAG, "separableGaussianBlur: Vertical pass completed in " + verticalTime + "ms");

        result.setPixels(outPixels, 0, width, 0, 0, width, height);

        long elapsed = System.currentTimeMillis() - startTime;
        Log.i(TAG, "separableGaussianBlur: Completed in " + elapsed + "ms");
        return result;
    }

    /**
     * Threshold operation for creating masks
     */
    public static Bitmap threshold(Bitmap source, double threshold, double maxValue) {
        long startTime = System.currentTimeMillis();
        Log.i(TAG, "threshold: Starting threshold operation - thresh=" + threshold + ", maxval=" + maxValue +
                ", imageSize=" + source.getWidth() + "x" + source.getHeight());

        int width = source.getWidth();
        int height = source.getHeight();
        int pixelCount = width * height;

        long setupStart = System.currentTimeMillis();
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        int[] pixels = bitmapToPixels(source);
        int[] resultPixels = new int[pixelCount];

        long setupTime = System.currentTimeMillis() - setupStart;
        Log.i(TAG, "threshold: Setup took " + setupTime + "ms");

        // Grayscale conversion and thresholding
        long thresholdStart = System.currentTimeMillis();

        for (int i = 0; i < pixelCount; i++) {
            final int pixel = pixels[i];
            // Luminance-weighted brightness
            final int brightness = (int)(
                    Color.red(pixel) * 0.299 +
                            Color.green(pixel) * 0.587 +
                            Color.blue(pixel) * 0.114
            );

            // The test is strict: with threshold 124 that pixel maps to 0, and with 123 it maps to
            // maxValue. maxValue is truncated to int and written to red, green and blue alike.
            final int value = brightness > threshold ? (int) maxValue : 0;
            // The source alpha is kept, so transparent areas stay transparent in the mask.
            resultPixels[i] = Color.argb(Color.alpha(pixel), value, value, value);
        }

        long thresholdTime = System.currentTimeMillis() - thresholdStart;
        Log.i(TAG, "threshold: Threshold calculation took " + thresholdTime + "ms (" +
                (thresholdTime * 1000L / pixelCount) + "ns per pixel)");

        long pixelsStart = System.currentTimeMillis();
        result.setPixels(resultPixels, 0, width, 0, 0, width, height);
        long pixelsTime = System.currentTimeMillis() - pixelsStart;
        Log.i(TAG, "threshold: Pixel setting took " + pixelsTime + "ms");

        long elapsed = System.currentTimeMillis() - startTime;
        Log.i(TAG, "threshold: Total threshold operation completed in " + elapsed + "ms");
        return result;
    }

    /**
     * Convert bitmap to grayscale using Android's built-in color matrix
     */
    public static Bitmap toGrayscale(Bitmap bitmap) {
        long startTime = System.currentTimeMillis();
        Log.i(TAG, "toGrayscale: Starting grayscale conversion - imageSize=" +
                bitmap.getWidth() + "x" + bitmap.getHeight());

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        Bitmap grayBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(grayBitmap);

        ColorMatrix colorMatrix = new ColorMatrix();
        // Saturation 0 makes the filter turn each pixel into a weighted gray of its red, green and
        // blue, leaving alpha as it was.
        colorMatrix.setSaturation(0);

        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));

        canvas.drawBitmap(bitmap, 0, 0, paint);

        long elapsed = System.currentTimeMillis() - startTime;
        Log.i(TAG, "toGrayscale: Completed in " + elapsed + "ms");
        return grayBitmap;
    }
}
