/*
 * Holds the segmentation and compositing state for one edited image and runs the passes that turn
 * brush strokes, a segmentation mask and sticker placement into a finished bitmap. The entry
 * points refineMask, refinePoints and processSticker build or reuse a mask, usually paint stroke
 * points into it, and hand it to finishProcessing. generateMask builds a new mask with
 * SubjectBackgroundRemover first and the shared LiteRT segmenter as the fallback. finishProcessing
 * runs smooth to soften the mask and blend two images, then stores its inputs in either the cached
 * or the pending bitmap slots. The flags hasCachedMask and hasPendingResult choose those slots and
 * decide whether replaced bitmaps are recycled; reset clears them, and cleanup frees everything
 * and stops the executor.
 */
package app.segmentation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.selverix.blur.application.AdsManager;
import com.selverix.blur.exception.ConvertMatFromBitmapException;
import com.selverix.blur.exception.NullStickerDrawableException;
import com.selverix.blur.model.Undo;

import sticker.StickerItem;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.util.AnalyticsLogger;
import app.util.BackgroundRemovalResult;
import app.util.BitmapHolderUtils;
import app.util.BitmapTransforms;
import app.util.BitmapUtils;
import app.util.BoundsChecker;
import app.util.ImageProcessingUtils;
import app.util.ManagedBitmap;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ImageEngine {

    /**
     * The brush mode. pickPaintColor paints black in BLUR and white in ERASER, and reverses this
     * when an undo state is active. allModes builds a fresh array on every call.
     */
    public enum Mode{
        ERASER,BLUR;
        public static Mode[] allModes(){
            return new Mode[]{ERASER, BLUR};
        }
    }
    /**
     * Receives the progress values reported in this file, in the order of a full run: 38 after
     * LiteRT segmentation, 40 before finishing, 55 before smoothing, then 67, 71, 84 and 91 inside
     * smooth, and 95 in refinePoints before the cutout. Listeners are called directly on the
     * calling thread.
     */
    public interface ProgressListener{
        void onProgress(int p);
    }

    /**
     * The mask that finishProcessing last stored while no pending result existed, paired with
     * cachedInput. refineMask and refinePoints reuse it once hasCachedMask is set.
     */
    public volatile Bitmap cachedMask = null;
    /**
     * The second bitmap of the last successful segmentation result, kept at the reduced
     * segmentation size. createStickerMask and processSticker scale it up to cachedInput's size
     * before trimming.
     */
    public volatile Bitmap segmentationMask = null;
    /**
     * The image that cachedMask belongs to; createStickerMask crops it to the subject's bounds.
     */
    public volatile Bitmap cachedInput = null;
    /**
     * Result and mask slots that finishProcessing fills once hasPendingResult is true, that is
     * after processSticker has run. refineMask prefers them over the cached pair, and
     * processSticker reuses them while the version numbers still match.
     */
    public volatile Bitmap pendingResult = null;
    public volatile Bitmap pendingMask = null;
    /**
     * Set by processSticker before it finishes and cleared only by reset. While it is set,
     * finishProcessing writes to the pending slots instead of the cached ones.
     */
    public boolean hasPendingResult = false;
    /**
     * Set by generateMask when a segmenter returns both bitmaps, and cleared by reset. While it is
     * set, replacing a cached, pending or segmentation bitmap does not recycle the old one, and
     * canReuse returns false, so refineMask stops segmenting.
     */
    public boolean hasCachedMask = false;
    public Mode mode = Mode.BLUR;
    public int brushSize = 30;
    /**
     * Undo settings used in place of mode and brushSize once setUndoState has enabled undo. This
     * initial value starts with an empty point set and the current mode and size.
     */
    public Undo undoState = new Undo(new HashSet<>(),mode,brushSize);
    public AnalyticsLogger analytics;
    /**
     * incrementCounter bumps updateCounter. processSticker copies it into lastUpdateVersion after
     * building a mask, and reuses the pending pair only while the two are equal. Both start at 1,
     * so before the first build only the null checks decide.
     */
    public volatile AtomicInteger updateCounter = new AtomicInteger(1);
    public volatile int lastUpdateVersion = 1;
    public static final List singleFifteen= Arrays.asList(15);
    public static final List sixteenValues= Arrays.asList(1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16);
    /**
     * The sticker cut-out made by createStickerMask(true) at the end of finishProcessing. Once
     * set, later calls return it unchanged, so it keeps the first subject until reset or cleanup
     * nulls it.
     */
    public volatile Bitmap stickerMask = null;
    /**
     * When true, paintPoints uses the undo state's radius, pickPaintColor swaps its colours, and
     * refineMask pops maskHistory instead of painting.
     */
    public boolean undoEnabled = false;
    /** The masks before each brush stroke refineMask painted, the last stroke's last. */
    public final LinkedList<Bitmap> maskHistory = new LinkedList<>();
    /**
     * A single-thread pool created in the constructor; cleanup shuts it down.
     */
    public ExecutorService executor ;
    public boolean subjectFound = false;
    public boolean subjectSparse = false;
    /**
     * Shared by all engines and replaced by initializeSegmenter. segmentWithLiteRt and
     * isLiteRtReady check both that it exists and that its interpreter is initialized.
     */
    public static TfLiteSegmenter liteRtSegmenter = null;

    public ImageEngine(AnalyticsLogger analyticsLogger){
        executor = Executors.newFixedThreadPool(1);
        analytics = analyticsLogger;
    }

    /**
     * Creates the shared segmenter before initializing it, so even a failed initialization leaves
     * a non-null instance whose isInitialized reports the real state. The return value is false
     * only when an exception is thrown; a false from initializeInterpreter is logged as a warning
     * and still returns true. The method is synchronized on the class, so two concurrent calls run
     * one after the other.
     */
    public static synchronized boolean initializeSegmenter(AnalyticsLogger analyticsLogger, Context context){
        try {
            liteRtSegmenter = new TfLiteSegmenter();
            boolean initialized = liteRtSegmenter.initializeInterpreter(context);
            if (initialized) {
                Log.i(ImageEngine.class.toString(), "LiteRT segmentation helper initialized successfully");
            } else {
                Log.w(ImageEngine.class.toString(), "LiteRT segmentation helper initialization failed, will use fallback");
            }
            AnalyticsLogger.logIfPresent(analyticsLogger,"model_successfully_initialized");
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            AnalyticsLogger.logIfPresent(analyticsLogger,"failed_to_init_model");
            return false;
        }

        return true;
    }

    public void setMode(Mode mode){
        this.mode = mode;
    }

    public void setBrushSize(int size){
        brushSize = size;
    }

    /**
     * True only while neither hasCachedMask nor hasPendingResult is set, which holds at start and
     * after reset. refineMask takes true as the cue to segment the image again.
     */
    public final boolean canReuse(Bitmap input) {
        return
               (!hasCachedMask && !hasPendingResult);
    }

    /**
     * Replaces input's bitmap with a per-pixel blend of input and originalImage, weighted by a
     * softened copy of mask: grayscale, then threshold at 128, then an edge-preserving blur of
     * radius blurAmount. The three temporaries are recycled in finally whatever the outcome. The
     * blended bitmap is not recycled, since input now holds it. Any failure, including a null from
     * a step, is logged, reported and rethrown as ConvertMatFromBitmapException carrying only the
     * message.
     */
    public void smooth(ManagedBitmap input, ManagedBitmap mask,ManagedBitmap originalImage, int blurAmount, ProgressListener listener) throws ConvertMatFromBitmapException {
        if (input == null || mask == null ||originalImage == null) {
            throw new ConvertMatFromBitmapException("Input ImageMatrix objects cannot be null");
        }
        long totalStartTime = System.currentTimeMillis();
        Log.i(ImageEngine.class.toString(), "=== SMOOTH METHOD START ===");

        Bitmap grayscaleMask = null;
        Bitmap thresholdMask = null;
        Bitmap smoothedMask = null;

        try {
            // Progress here starts at 67, after the 55 reported by finishProcessing, and reaches
            // 91 before returning.
            listener.onProgress(64+3);
            // Step 1: Convert input to grayscale mask
            long step1StartTime = System.currentTimeMillis();
            Log.i(ImageEngine.class.toString(), "Step 1: Creating grayscale mask...");
            grayscaleMask = ImageProcessingUtils.toGrayscale(mask.getBitmap());
            if (grayscaleMask == null) {
                throw new ConvertMatFromBitmapException("Failed to create grayscale mask");
            }
            long step1Duration = System.currentTimeMillis() - step1StartTime;
            Log.i(ImageEngine.class.toString(), "Step 1 completed in " + step1Duration + "ms");

            // Step 2: Apply threshold to the grayscale mask
            long step2StartTime = System.currentTimeMillis();
            Log.i(ImageEngine.class.toString(), "Step 2: Applying threshold...");
            thresholdMask = ImageProcessingUtils.threshold(grayscaleMask,128,255);
            if (thresholdMask == null) {
                throw new ConvertMatFromBitmapException("Failed to apply threshold");
            }
            long step2Duration = System.currentTimeMillis() - step2StartTime;
            Log.i(ImageEngine.class.toString(), "Step 2 completed in " + step2Duration + "ms");

            // Step 3: Apply fast edge preserving blur
            long step3StartTime = System.currentTimeMillis();
            Log.i(ImageEngine.class.toString(), "Step 3: Applying fast edge-preserving blur (radius=" + blurAmount + ")...");
            // The blur turns the hard edges of the thresholded mask into intermediate greys, which
            // blendImages reads as partial weights.
            smoothedMask =  ImageProcessingUtils.fastEdgeBlur(thresholdMask,blurAmount);
            if (smoothedMask == null) {
                throw new ConvertMatFromBitmapException("Failed to apply blur");
            }
            long step3Duration = System.currentTimeMillis() - step3StartTime;
            Log.i(ImageEngine.class.toString(), "Step 3 completed in " + step3Duration + "ms");
            listener.onProgress(64+7);
            // Step 4: Blend original with processed image using the smoothed mask
            long step4StartTime = System.currentTimeMillis();
            Log.i(ImageEngine.class.toString(), "Step 4: Blending images...");
            // The argument order matters: white in the mask keeps input's pixel, and black takes
            // originalImage's.
            Bitmap blended = blendImages(
                    input.getBitmap(),originalImage.getBitmap(),
                    smoothedMask
            );
            if (blended == null) {
                throw new ConvertMatFromBitmapException("Failed to blend images");
            }
            long step4Duration = System.currentTimeMillis() - step4StartTime;
            Log.i(ImageEngine.class.toString(), "Step 4 completed in " + step4Duration + "ms");
            listener.onProgress(64+20);
            // Step 5: Update result
            long step5StartTime = System.currentTimeMillis();
            Log.i(ImageEngine.class.toString(), "Step 5: Updating result...");
            // The holder now refers to the new bitmap; finishProcessing draws it into the bitmap
            // it returns.
            input.bitmap = blended;
            long step5Duration = System.currentTimeMillis() - step5StartTime;
            Log.i(ImageEngine.class.toString(), "Step 5 completed in " + step5Duration + "ms");
            listener.onProgress(64+27);
            long totalDuration = System.currentTimeMillis() - totalStartTime;
            Log.i(ImageEngine.class.toString(), "=== SMOOTH METHOD COMPLETED in " + totalDuration + "ms ===");

        } catch (Exception e) {
            long totalDuration = System.currentTimeMillis() - totalStartTime;
            Log.e(ImageEngine.class.toString(), "SMOOTH METHOD FAILED after " + totalDuration + "ms", e);
            FirebaseCrashlytics.getInstance().recordException(e);
            throw new ConvertMatFromBitmapException(e.getMessage());
        } finally {
            // Step 6: Cleanup resources safely
            long cleanupStartTime = System.currentTimeMillis();
            Log.i(ImageEngine.class.toString(), "Step 6: Cleaning up resources...");
            recycleBitmap(grayscaleMask);
            recycleBitmap(thresholdMask);
            recycleBitmap(smoothedMask);
            long cleanupDuration = System.currentTimeMillis() - cleanupStartTime;
            Log.i(ImageEngine.class.toString(), "Step 6 completed in " + cleanupDuration + "ms");
        }
    }

    /**
     * Stamps the stroke points into image in place, so image must be mutable. Points outside the
     * image are dropped first: one pass counts them so the array is sized exactly, and a second
     * pass fills it. generatePoints expands the remaining points using the brush or undo radius,
     * and every generated coordinate, truncated to int, is set to the colour from pickPaintColor.
     * An empty or all-outside set reaches generatePoints as a zero-length array.
     */
    public final void paintPoints(Bitmap image, Set<PointF> points) throws ConvertMatFromBitmapException {
        long startTime= System.currentTimeMillis();
        int radius = undoEnabled? undoState.getRadius(): brushSize;
        int validCount = 0;
        for (PointF p : points) {
            if (BoundsChecker.isPointInBounds(p.x, p.y, image.getWidth(), image.getHeight())) {
                validCount++;
            }
        }
        float pointFloat[][] = new float[validCount][2];
        int index = 0;
        for (PointF p : points) {
            if (BoundsChecker.isPointInBounds(p.x, p.y, image.getWidth(), image.getHeight())) {
                pointFloat[index][0] = p.x;
                pointFloat[index][1] = p.y;
                index++;
            }
        }
        float[][] pointArray = generatePoints(radius,pointFloat,image);


        long timeTaken = System.currentTimeMillis()-startTime;
        Log.i(ImageEngine.class.toString(),"generate points time "+timeTaken + " size "+pointArray.length);
        startTime = System.currentTimeMillis();
        // The colour is chosen once, so the whole stroke is painted in a single colour.
        int paintColor = pickPaintColor();
        if(pointArray.length> 0){
            for (int i=0;i<pointArray.length;i++){
                float [] pointVal = pointArray[i];
                image.setPixel((int)pointVal[0],(int)pointVal[1],paintColor);
            }
        }


        timeTaken = System.currentTimeMillis()-startTime;
        Log.i(ImageEngine.class.toString(),"set points time "+timeTaken);
    }

    /**
     * Draws bitmap, rotated by the sticker's rotation, onto a new black bitmap the size of bg, at
     * the sticker's position rescaled from view size to bg size. The drawable's bounds are mapped
     * through the matrix to find the displayed image's area, and bg's size divided by that area
     * gives the scale. An empty or negative mapped area throws IllegalArgumentException; this is
     * checked before the null-drawable check.
     */
    public final Bitmap renderSticker(Bitmap bitmap , Bitmap bg, StickerItem sticker, Matrix drawableStickerMatrix, Rect drawableBound, int imageHeight, int imageWidth) throws NullStickerDrawableException {
        Bitmap bi  = BitmapUtils.rotateBitmap(bitmap,sticker.getRotation());
        // When the result is used as a mask, this black surround makes smooth take the other image
        // everywhere outside the sticker.
        Bitmap resized = Bitmap.createBitmap(bg.getWidth(), bg.getHeight(), Bitmap.Config.ARGB_8888);
        resized.eraseColor(Color.BLACK);
        RectF bounds = new RectF();
        bounds.set(drawableBound);
        drawableStickerMatrix.mapRect(bounds);
        Canvas c = new Canvas(resized);
        float boundsWidth= bounds.right-bounds.left;
        float boundsHeight = bounds.bottom-bounds.top;
        
        if (boundsWidth <= 0 || boundsHeight <= 0) {
            throw new IllegalArgumentException("Invalid drawable bounds: width=" + boundsWidth + ", height=" + boundsHeight);
        }
        
        // Example: bg at 1000x800 and mapped bounds from 100,50 to 600,450 give a 500x400 area, so
        // the scale is 2 on both axes.
        float scaleX = bg.getWidth()/boundsWidth;
        float scaleY = bg.getHeight()/boundsHeight;
        if(sticker.getDrawable() == null) {
            throw new NullStickerDrawableException("drawable can not be null");
        }
        RectF actualBound = sticker.getMappedBounds();

        RectF scaledBound = new RectF();
        // Top and left are the sticker's offset from the area's top-left times the scale: with the
        // example above, a sticker left of 200 lands at (200 - 100) * 2 = 200. Bottom and right
        // instead subtract the gap between the area and imageHeight or imageWidth: with imageWidth
        // 700, a right of 500 gives (500 - (700 - 600)) * 2 = 800.
        scaledBound.bottom = (actualBound.bottom)*scaleY-(scaleY*(imageHeight-bounds.bottom));
        scaledBound.top = (actualBound.top)*scaleY-(scaleY*(bounds.top));
        scaledBound.left  = (actualBound.left)*scaleX-(scaleX*(bounds.left));
        scaledBound.right = (actualBound.right)*scaleX-(scaleX*(imageWidth-(bounds.right)));

        // A null source rect draws the whole rotated bitmap, stretched into scaledBound.
        c.drawBitmap(bi,null,scaledBound,null);
        return resized;
    }

    /**
     * Builds a new bitmap by mixing originalBgr and processedBgr per pixel, using the mask's red
     * channel as the weight for originalBgr. The output takes the smaller width and the smaller
     * height of the two images. The mask must be at least that large, since it is indexed with its
     * own width. None of the inputs is modified or recycled.
     */
    public final Bitmap blendImages(Bitmap originalBgr, Bitmap processedBgr, Bitmap maskBitmap) {
        long startTime = System.currentTimeMillis();
        Log.i(ImageEngine.class.toString(), "blendImages: Starting blend operation...");

        // Use the smaller dimensions to avoid size mismatch
        int width = Math.min(originalBgr.getWidth(), processedBgr.getWidth());
        int height = Math.min(originalBgr.getHeight(), processedBgr.getHeight());
        int totalPixels = width * height;

        Log.i(ImageEngine.class.toString(), "blendImages: Image dimensions - " + width + "x" + height + " (" + totalPixels + " pixels)");

        // Create result bitmap
        long bitmapCreationStart = System.currentTimeMillis();
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        long bitmapCreationDuration = System.currentTimeMillis() - bitmapCreationStart;
        Log.i(ImageEngine.class.toString(), "blendImages: Bitmap creation took " + bitmapCreationDuration + "ms");

        // Extract pixel data
        long pixelExtractionStart = System.currentTimeMillis();
        int[] originalPixels = ImageProcessingUtils.bitmapToPixels(originalBgr);
        int[] processedPixels = ImageProcessingUtils.bitmapToPixels(processedBgr);
        int[] maskPixels = ImageProcessingUtils.bitmapToPixels(maskBitmap);
        long pixelExtractionDuration = System.currentTimeMillis() - pixelExtractionStart;
        Log.i(ImageEngine.class.toString(), "blendImages: Pixel extraction took " + pixelExtractionDuration + "ms");

        int[] blendedPixels = new int[totalPixels];

        long blendingStart = System.currentTimeMillis();
        for (int i = 0; i < totalPixels; i++) {
            // Each source array is read with its own width as the stride.
            int y = i / width, x = i % width;
            int origChannel = originalPixels[y * originalBgr.getWidth() + x];
            int procChannel = processedPixels[y * processedBgr.getWidth() + x];
            int maskChannel = maskPixels[y * maskBitmap.getWidth() + x];

            // mask 255 = use original, mask 0 = use processed
            float alpha = Color.red(maskChannel) / 255.0f;
            float invAlpha = 1.0f - alpha;

            // Explicit channel access without arrays
            float r = (Color.red(origChannel) * alpha) + (Color.red(procChannel) * invAlpha);
            float g = (Color.green(origChannel) * alpha) + (Color.green(procChannel) * invAlpha);
            float b = (Color.blue(origChannel) * alpha) + (Color.blue(procChannel) * invAlpha);

            // The output alpha is the larger of the two, so a pixel that is opaque in either image
            // stays opaque whatever the mask says.
            int finalAlpha = Math.max(Color.alpha(origChannel), Color.alpha(procChannel));

            blendedPixels[i] = Color.argb(finalAlpha, (int)r, (int)g, (int)b);
        }
        long blendingDuration = System.currentTimeMillis() - blendingStart;
        Log.i(ImageEngine.class.toString(), "blendImages: Pixel blending took " + blendingDuration + "ms (" + (blendingDuration * 1000 / totalPixels) + "ns per pixel)");

        // Set the blended pixels
        long pixelSettingStart = System.currentTimeMillis();
        result.setPixels(blendedPixels, 0, width, 0, 0, width, height);
        long pixelSettingDuration = System.currentTimeMillis() - pixelSettingStart;
        Log.i(ImageEngine.class.toString(), "blendImages: Pixel setting took " + pixelSettingDuration + "ms");

        long totalDuration = System.currentTimeMillis() - startTime;
        Log.i(ImageEngine.class.toString(), "blendImages: Total blend operation completed in " + totalDuration + "ms");

        return result;
    }


    /**
     * Frees the six bitmap slots and nulls them, then stops the executor. It waits up to five
     * seconds for running work before forcing the stop; if interrupted while waiting, it forces
     * the stop and restores the thread's interrupt flag. A shut-down executor accepts no further
     * tasks.
     */
    public synchronized void cleanup() {
        Log.i("ImageEngine", "Starting cleanup...");
        recycleBitmap(cachedMask);
        recycleBitmap(segmentationMask);
        recycleBitmap(cachedInput);
        recycleBitmap(pendingResult);
        recycleBitmap(pendingMask);
        recycleBitmap(stickerMask);
        cachedMask = null;
        segmentationMask = null;
        cachedInput = null;
        pendingResult = null;
        pendingMask = null;
        stickerMask = null;

        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
            try {
                if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                }
            } catch (InterruptedException e) {
                executor.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }

        Log.i("ImageEngine", "Cleanup completed");
    }

    public void disableUndo(){
        undoEnabled = false;
    }

    /**
     * Installs the undo settings and turns undo on. disableUndo turns it off again but leaves
     * undoState in place.
     */
    public void setUndoState(Undo undoState){
        this.undoState = undoState;
        undoEnabled = true;
    }
    /**
     * Produces the sticker composite and sets hasPendingResult before finishProcessing, so the
     * results go to the pending slots. If a pending pair exists, no incrementCounter has run since
     * it was made, and stickerBitmap is given, that pair is reused and points are not painted.
     * Otherwise both are rebuilt. The background is the subject crop of cachedInput drawn at the
     * sticker's position. The mask is a white silhouette of the subject drawn the same way, with
     * the points painted in.
     */
    public synchronized Bitmap processSticker(Bitmap stickerBitmap, StickerItem stickerItem,Matrix drawableStickerMatrix, Rect drawableBound, int imageHeight, int imageWidth,int blurLevel, Set<PointF> points, ProgressListener listener) throws ConvertMatFromBitmapException, NullStickerDrawableException {
        long startTime = System.currentTimeMillis();
        Bitmap masked = null;
        Bitmap imageWithSubtraction = null;
        if (pendingResult != null && pendingMask != null && lastUpdateVersion == updateCounter.get() && stickerBitmap != null) {
            masked = pendingResult;
            imageWithSubtraction = pendingMask;
        } else {
            // Get trimmed segment from createStickerMask()
            Bitmap trimmedSegment = createStickerMask(false);
            if (trimmedSegment == null) {
                Log.e(ImageEngine.class.toString(), "Failed to get trimmed segment");
                throw new ConvertMatFromBitmapException("Failed to get trimmed segment");
            }
            masked = renderSticker(trimmedSegment, stickerBitmap, stickerItem, drawableStickerMatrix, drawableBound, imageHeight, imageWidth);

            if (segmentationMask == null || cachedInput == null) {
                Log.e(ImageEngine.class.toString(), "Required cached bitmaps are null");
                throw new ConvertMatFromBitmapException("Required cached bitmaps are null");
            }
            // The silhouette is rebuilt from segmentationMask, scaled to cachedInput's size so its
            // trimmed bounds match those used for the crop above.
            Bitmap scaledMask = BitmapUtils.scaleBitmap(segmentationMask, cachedInput.getWidth(), cachedInput.getHeight());
            if (scaledMask == null) {
                Log.e(ImageEngine.class.toString(), "Failed to scale sticker bitmap");
                throw new ConvertMatFromBitmapException("Failed to scale sticker bitmap");
            }
            BackgroundRemovalResult trim = BitmapUtils.trimBorder(scaledMask, 0);
            if (trim == null || trim.getSecond() == null) {
                Log.e(ImageEngine.class.toString(), "Failed to trim sticker bitmap");
                recycleBitmap(scaledMask);
                throw new ConvertMatFromBitmapException("Failed to trim sticker bitmap");
            }

            // The trimmed mask is the subject in its own colours on transparent, and the blend reads
            // the mask's brightness, so it is drawn white wherever the subject is.
            Bitmap trimmedMask = (Bitmap) trim.getSecond();
            Bitmap whiteMask = Bitmap.createBitmap(trimmedMask.getWidth(), trimmedMask.getHeight(), Bitmap.Config.ARGB_8888);
            Paint whitePaint = new Paint();
            // SRC_IN with white keeps each pixel's alpha and replaces its colour with white, so
            // the transparent background stays transparent.
            whitePaint.setColorFilter(new android.graphics.PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN));
            new Canvas(whiteMask).drawBitmap(trimmedMask, 0, 0, whitePaint);
            Bitmap editedSticker = renderSticker(whiteMask, stickerBitmap, stickerItem, drawableStickerMatrix, drawableBound, imageHeight, imageWidth);
            recycleBitmap(scaledMask);
            // editedSticker is a fresh bitmap from renderSticker, so painting into it leaves the
            // cached masks untouched.
            paintPoints(editedSticker, points);
            // Recording the version here marks this pair as current for the next reuse check.
            lastUpdateVersion = updateCounter.get();
            imageWithSubtraction = editedSticker;
        }
        hasPendingResult = true;
        listener.onProgress(40);
        Bitmap result = finishProcessing(masked, stickerBitmap, blurLevel, startTime, imageWithSubtraction, listener);
        return result;
    }

    /**
     * Applies a brush stroke, or an undo, to the current mask and returns the finished composite
     * of the masked image over bitmap. On the first call after start or reset, it segments chosen
     * and uses the new mask as it is. Later calls work on the pending pair if one exists,
     * otherwise the cached pair, and paint the stroke into that mask in place. If segmentation
     * fails, chosen is finished with no mask, which yields a plain copy.
     */
    public synchronized Bitmap refineMask(Bitmap chosen,Bitmap bitmap, int blurLevel, Set<PointF> points, ProgressListener listener) throws ConvertMatFromBitmapException {
        long startTime = System.currentTimeMillis();
        Bitmap masked = chosen;
        Bitmap imageWithSubtraction = null;
       if (canReuse(chosen)) {
            Bitmap mask = generateMask(chosen, listener);
            if (mask != null) {
                if(!hasCachedMask) {
                    recycleBitmap(cachedMask);
                    recycleBitmap(cachedInput);
                }
                // chosen becomes cachedInput, so the caller must not recycle it while the engine
                // holds it.
                cachedMask = mask;
                cachedInput = chosen;
                masked = cachedInput;
                imageWithSubtraction = mask;
            }
        } else {
            if(hasCachedMask && cachedMask!= null && cachedInput!= null) {
                masked = cachedInput;
                imageWithSubtraction = cachedMask;

            }
            // A pending pair overrides the cached one, so after processSticker the strokes edit
            // the sticker mask.
            if(hasPendingResult) {
                masked = pendingResult;
                imageWithSubtraction = pendingMask;
            }
            try {
                // An undo puts back the mask kept before the last stroke. Otherwise the stroke is
                // painted straight into the stored mask, so later calls see it, and the mask before
                // it is kept for its undo. Out of memory is turned into the checked exception.
                if (undoEnabled && !maskHistory.isEmpty()) {
                    // The popped copy becomes the mask for this call, and the stroke's points are
                    // ignored; finishProcessing then stores it in the current slot.
                    imageWithSubtraction = maskHistory.removeLast();
                } else {
                    if (!points.isEmpty()) {
                        // The mask is copied before painting, and only for a non-empty stroke, so
                        // each history entry is exactly one undo step and an empty stroke adds
                        // none.
                        maskHistory.add(imageWithSubtraction.copy(Bitmap.Config.ARGB_8888, true));
                    }
                    paintPoints(imageWithSubtraction, points);
                }
            }  catch (OutOfMemoryError e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                throw new ConvertMatFromBitmapException("out of memory");
            }
        }
        listener.onProgress(40);
        return finishProcessing(masked, bitmap, blurLevel, startTime, imageWithSubtraction, listener);
    }

    /**
     * Cuts the subject out of chosen. The cached mask, or a fresh segmentation, is scaled to
     * chosen's size and the stroke points are painted into it. chosen is then blended over white,
     * and applyCutout clears the pixels where the painted mask is opaque black. Unlike refineMask,
     * it checks only hasCachedMask, so a pending result alone does not prevent a new segmentation.
     */
    public synchronized Bitmap refinePoints(Bitmap chosen, Set<PointF> points, ProgressListener listener) throws ConvertMatFromBitmapException {
        long startTime = System.currentTimeMillis();
        Bitmap mask;

           if (hasCachedMask && cachedMask!= null) {
               mask = cachedMask;
           }else{
               mask = generateMask(chosen,listener);
               if(mask != null) {
                   if(!hasCachedMask) {
                       recycleBitmap(cachedMask);
                       recycleBitmap(cachedInput);
                   }
                   cachedMask = mask;
                   cachedInput = chosen;
               }
           }
            Bitmap scaledMask = BitmapUtils.scaleBitmap(mask, chosen.getWidth(), chosen.getHeight());
            try {
                 paintPoints(scaledMask, points);
            }  catch (OutOfMemoryError e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                throw new ConvertMatFromBitmapException("out of memory");
            }
            Bitmap whiteBackground = BitmapUtils.createFilledBitmap(chosen.getWidth(), chosen.getHeight(), Color.WHITE);
            Bitmap imageWithSubtraction = scaledMask;
            // This path always blurs the mask edges with radius 51.
            int blurLevel = 51;
            Bitmap result = finishProcessing(chosen, whiteBackground, blurLevel, startTime, imageWithSubtraction, listener);
            listener.onProgress(95);
            return applyCutout(result,scaledMask,listener);
    }

    /**
     * Expands the in-bounds stroke points by radius through PointGenerator, run synchronously on
     * this thread. Any exception it throws is reported and rethrown as the checked exception with
     * its message.
     */
    public float[][] generatePoints(int radius, float[][] pointArray, Bitmap image ) throws ConvertMatFromBitmapException {
        try {
            return new PointGenerator(pointArray, radius, image.getWidth(), image.getHeight()).call();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            throw new ConvertMatFromBitmapException(e.getMessage());
        }
    }

    public Mode getMode(){
        return mode;
    }
    public int getBrushSize(){
        return brushSize;
    }

    /**
     * Normally BLUR paints black and ERASER paints white. With undo on, the colour comes from the
     * undo state's mode and is reversed. Example: an undo state recorded in BLUR yields white, the
     * colour an ERASER stroke would paint.
     */
    public final int pickPaintColor() {
        int pick = mode==Mode.BLUR? Color.BLACK:Color.WHITE;
        if(undoEnabled){
            pick= undoState.getBrushMode()==Mode.BLUR? Color.WHITE:Color.BLACK;
        }
        return pick;
    }

    /**
     * Crops cachedInput to the bounds of the subject in segmentationMask; with doWithMask it also
     * clears everything outside the subject. With doWithMask and an existing stickerMask, it
     * returns that bitmap instead of building a new one. It returns null when either source is
     * missing or recycled. The logged time covers only scaling and trimming.
     */
    public Bitmap createStickerMask(boolean doWithMask){
        if(doWithMask && stickerMask!= null) return stickerMask;
        if (segmentationMask == null || cachedInput == null || 
            segmentationMask.isRecycled() || cachedInput.isRecycled()) {
            return null;
        }
        
        long time = System.currentTimeMillis();
        Bitmap scaledMask = BitmapUtils.scaleBitmap(segmentationMask,cachedInput.getWidth(), cachedInput.getHeight());
        BackgroundRemovalResult trim = BitmapUtils.trimBorder(scaledMask,0);
        Bitmap trimmedMask = (Bitmap) trim.getSecond();
        Rect maskArea = (Rect) trim.getFirst();
        time = System.currentTimeMillis()-time;

        Bitmap trimmedSegment = Bitmap.createBitmap(trimmedMask.getWidth(), trimmedMask.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(trimmedSegment);
        // Drawing at minus the trimmed area's top-left shifts cachedInput so that area starts at
        // 0,0 of the crop. trimBorder returns that area first and the trimmed bitmap second.
        c.drawBitmap(cachedInput, -maskArea.left,-maskArea.top,null);

        if(doWithMask) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // DST_IN keeps the crop's pixels only where the trimmed mask has alpha, scaling their
            // alpha by it, so the background outside the subject becomes transparent.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

            c.drawBitmap(trimmedMask, 0, 0, paint);
            paint.setXfermode(null);
        }
        Log.i(ImageEngine.class.toString()," create sticker mask "+time);



        return trimmedSegment;
    }

    /**
     * Invalidates a pending sticker result: processSticker rebuilds once the counter differs from
     * lastUpdateVersion.
     */
    public void incrementCounter(){
        updateCounter.addAndGet(1);
    }

    /**
     * Reflects the last segmentation that returned a result, from either segmenter. It is left
     * unchanged when no segmenter returns one.
     */
    public boolean isSubjectFound(){
        return subjectFound;
    }

    /**
     * True only when the shared segmenter exists and has finished initializing.
     */
    public synchronized boolean isLiteRtReady(){
        return liteRtSegmenter != null && liteRtSegmenter.isInitialized();
    }

    public boolean isSubjectSparse(){
        return subjectSparse;
    }

    public boolean isPendingActive(){
        return hasPendingResult;
    }

    public synchronized Bitmap composite(Bitmap overlay, Bitmap base, ProgressListener listener){
        // ManagedBitmap takes height before width. The three holders are freed here; the returned
        // bitmap, sized and configured like overlay, belongs to the caller.
        ManagedBitmap overlayHolder = new ManagedBitmap(overlay.getHeight(),overlay.getWidth(),0);
        ManagedBitmap baseHolder= new ManagedBitmap(base.getHeight(),base.getWidth(),0);
        BitmapHolderUtils.wrapBitmap(overlay,overlayHolder);
        BitmapHolderUtils.wrapBitmap(base,baseHolder);
        ManagedBitmap resultHolder= new ManagedBitmap(overlay.getHeight(),overlay.getWidth(),0);
        BitmapTransforms.blendBitmaps(overlayHolder,0.4,baseHolder,0.9,1.0,resultHolder);
        Bitmap result = Bitmap.createBitmap(overlay.getWidth(),overlay.getHeight(),overlay.getConfig());
        BitmapHolderUtils.drawHolderOnto( resultHolder, result);
        overlayHolder.recycle();
        baseHolder.recycle();
        resultHolder.recycle();
        return result;
    }

    /**
     * Returns a mutable version of image in which every pixel is made transparent where the mask,
     * scaled to the image's size, is exactly opaque black. Grey or partly transparent mask pixels
     * leave the image untouched. A null argument, a failed copy or any exception returns image
     * unchanged, so callers must use the return value rather than assume image was edited.
     */
    public final Bitmap applyCutout(Bitmap image, Bitmap mask, ProgressListener listener) {
        if (mask == null || image == null) {
            return image;
        }
        try {
            Bitmap scaledMask = BitmapUtils.scaleBitmap(mask, image.getWidth(), image.getHeight());
            int height = scaledMask.getHeight();
            int width = scaledMask.getWidth();
            int[] maskPixels = new int[width * height];
            scaledMask.getPixels(maskPixels, 0, width, 0, 0, width, height);
            Bitmap mutableImage = BitmapUtils.ensureMutableCopy(image);
            if (mutableImage == null || mutableImage.isRecycled()) {
                Log.e("ImageEngine", "Failed to create mutable copy of bitmap");
                return image;
            }
            // The loop runs column by column but indexes the row-major array, so idx = y * width +
            // x matches the width stride used by getPixels.
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    int idx = y * width + x;
                    if (maskPixels[idx] == Color.BLACK) {
                        mutableImage.setPixel(x, y, Color.TRANSPARENT);
                    }
                }
            }
            return mutableImage;
        } catch (Exception e) {
            Log.e("ImageEngine", "Error in processRemove", e);
            FirebaseCrashlytics.getInstance().recordException(e);
            return image;
        }
    }

    /**
     * Wraps both images and, when a mask is given, runs smooth, so the background holder ends up
     * holding imageBackground blended with realImage. It copies that holder into a new bitmap with
     * the size and config of imageBackground. It then records imageBackground and the mask,
     * rescaled to imageBackground's size, in the cached or pending slots. Finally it logs the time
     * elapsed since startTime, frees the holders and fills stickerMask if it is not yet set. The
     * holders are also freed before a smooth failure is rethrown.
     */
    public final Bitmap finishProcessing(Bitmap imageBackground, Bitmap realImage, int blurLevel, long startTime, Bitmap imageWithSubtraction, ProgressListener listener) throws ConvertMatFromBitmapException {
        ManagedBitmap realImageHolder  = new ManagedBitmap(realImage.getHeight(),realImage.getWidth(),0);
        ManagedBitmap backgroundHolder = new ManagedBitmap(imageBackground.getHeight(),imageBackground.getWidth(),0);
        try {
            BitmapHolderUtils.wrapBitmap(imageBackground, backgroundHolder);
            BitmapHolderUtils.wrapBitmap(realImage, realImageHolder);
        } catch (Exception e) {
             throw new ConvertMatFromBitmapException("could not create mat from bitmap");
        }

        if(imageWithSubtraction!= null) {
            // Scaling to imageBackground's size keeps the mask aligned with the image it weights;
            // this scaled bitmap is the one stored below.
            imageWithSubtraction = BitmapUtils.scaleBitmap(imageWithSubtraction, imageBackground.getWidth(), imageBackground.getHeight());
            ManagedBitmap subtractionBitmap = new ManagedBitmap(imageWithSubtraction.getHeight(), imageWithSubtraction.getWidth(), 24);
            BitmapHolderUtils.wrapBitmap(imageWithSubtraction, subtractionBitmap);
            listener.onProgress(55);
            try {
                // smooth replaces backgroundHolder's bitmap with the blend: white mask pixels keep
                // imageBackground, and black ones take realImage.
                smooth(backgroundHolder, subtractionBitmap, realImageHolder, blurLevel, listener);
            } catch (ConvertMatFromBitmapException e) {
                subtractionBitmap.recycle();
                backgroundHolder.recycle();
                realImageHolder.recycle();
                throw e;
            }
            subtractionBitmap.recycle();
        }
        Bitmap finalBit = Bitmap.createBitmap(imageBackground.getWidth(),imageBackground.getHeight(),imageBackground.getConfig());
        // After smooth, backgroundHolder holds the blended pixels. Without a mask it still holds
        // imageBackground's, so the output is a plain copy.
        BitmapHolderUtils.drawHolderOnto(backgroundHolder, finalBit);

        long duration= System.currentTimeMillis()-startTime;

        // Results go to the cached slots until a pending result exists, then to the pending slots.
        // Old bitmaps are recycled only while hasCachedMask is false, and a pending bitmap that is
        // stored again (a reused pending result) is kept.
        if(!hasPendingResult) {
            if(!hasCachedMask){
                recycleBitmap(cachedInput);
                recycleBitmap(cachedMask);
            }
            cachedInput = imageBackground;
            cachedMask = imageWithSubtraction;
        } else {
            if(!hasCachedMask){
                if(pendingResult != imageBackground) recycleBitmap(pendingResult);
                if(pendingMask != imageWithSubtraction) recycleBitmap(pendingMask);
            }
            pendingResult = imageBackground;
            pendingMask = imageWithSubtraction;
        }
        // Unlike the logIfPresent calls elsewhere, this call needs analytics to be non-null.
        analytics.logItemWithLong(5,
                "processing_time",duration,"processing_finished");

        backgroundHolder.recycle();
        realImageHolder.recycle();
        // createStickerMask(true) returns the existing stickerMask when one is set, so this builds
        // it only once after each reset or cleanup. It stays null while segmentationMask or
        // cachedInput is missing.
        stickerMask = createStickerMask(true);
        return finalBit;
    }

    /**
     * Drops the pending result, pending mask, sticker mask and undo masks and clears both flags. cachedInput,
     * cachedMask and segmentationMask stay allocated. Afterwards canReuse is true, so the next
     * refineMask segments again.
     */
    public void reset() {
        recycleBitmap(pendingResult);
        pendingResult = null;
        recycleBitmap(pendingMask);
        pendingMask = null;
        recycleBitmap(stickerMask);
        stickerMask = null;
        hasPendingResult = false;
        hasCachedMask = false;
        for (Bitmap mask : maskHistory) {
            recycleBitmap(mask);
        }
        maskHistory.clear();
    }

    /**
     * Segments chosen after scaling it so its longer side is 513 pixels. It tries
     * SubjectBackgroundRemover first and falls back to the shared LiteRT segmenter if that fails,
     * throws or returns an incomplete result. On success it stores the result's second bitmap as
     * segmentationMask, sets hasCachedMask and returns the first bitmap. If both segmenters fail,
     * it returns null and frees the scaled bitmap.
     */
    public final Bitmap generateMask(Bitmap chosen, ProgressListener listener){
        if (chosen == null) {
            Log.e(ImageEngine.class.toString(), "Input bitmap is null");
            return null;
        }

        int originalWidth = chosen.getWidth();
        int originalHeight = chosen.getHeight();
        // Example: a 2000x1500 image gives a factor of 513/2000 = 0.2565, so it is scaled to
        // 513x385 (1500 * 0.2565 = 384.75, rounded). Smaller images are scaled up the same way.
        float scaleFactor = (float) 513 / Math.max(chosen.getWidth(), chosen.getHeight());

        Bitmap mask = BitmapUtils.scaleBitmapFiltered(chosen, Math.round(originalWidth * scaleFactor), Math.round(originalHeight * scaleFactor));

        if (mask == null) {
            Log.e(ImageEngine.class.toString(), "Failed to resize bitmap");
            return null;
        }
        try {
            SubjectBackgroundRemover subjectBackgroundRemover = new SubjectBackgroundRemover();
            BackgroundRemovalResult result = subjectBackgroundRemover.removeBackground(mask);
            Log.i(ImageEngine.class.toString(), "NEW MASK " + result);
            if (result != null) {
                Bitmap first = (Bitmap) result.getFirst();
                Bitmap second = (Bitmap) result.getSecond();
                if (first != null && second != null) {
                    // While hasCachedMask is set, the previous segmentationMask is replaced
                    // without being recycled.
                    if (!hasCachedMask) {
                        recycleBitmap(segmentationMask);
                    }
                    segmentationMask = second;
                    // The foreground and sparsity flags come from this remover; on the LiteRT
                    // path, segmentWithLiteRt sets them instead.
                    subjectFound = subjectBackgroundRemover.hasForeground;
                    subjectSparse = subjectBackgroundRemover.sparse;
                    AnalyticsLogger.logIfPresent(analytics,"ml_use_new_segmentation_model");
                    try {
                        // A tracking failure is only logged and does not change the result.
                        AdsManager.getInstance(analytics.getContext()).getNewUserHandler().trackFirstMlUseNewSegmentationModel();
                    } catch (Exception e) {
                        Log.e(ImageEngine.class.toString(), "Error tracking first ML model usage", e);
                    }
                    hasCachedMask = true;
                    return first;
                }
            }
        } catch (Exception | Error e) {
            // Errors such as OutOfMemoryError are caught too, so a failure of any kind in the
            // first remover still falls through to LiteRT.
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(ImageEngine.class.toString(), "NEW MASK ERROR ", e);
            AnalyticsLogger.logIfPresent(analytics,"ml_new_model_execution_failed");
        }

        // Try LiteRT segmentation as fallback
        BackgroundRemovalResult liteRtResult = segmentWithLiteRt(mask, listener);
        if (liteRtResult != null) {
            Bitmap first = (Bitmap) liteRtResult.getFirst();
            Bitmap second = (Bitmap) liteRtResult.getSecond();
            if (first != null && second != null) {
                if (!hasCachedMask) {
                    recycleBitmap(segmentationMask);
                }
                segmentationMask = second;
                AnalyticsLogger.logIfPresent(analytics,"ml_use_litert_segmentation_model");
                try {
                    AdsManager.getInstance(analytics.getContext()).getNewUserHandler().trackFirstMlUseLiteRtSegmentationModel();
                } catch (Exception e) {
                    Log.e(ImageEngine.class.toString(), "Error tracking first ML model usage", e);
                }
                hasCachedMask = true;
                return first;
            }
        }

        // The guard keeps chosen from being recycled if the scaler handed back the same bitmap.
        if (mask != chosen) {
            recycleBitmap(mask);
        }
        AnalyticsLogger.logIfPresent(analytics,"ml_return_null_as_result");
        return null;
    }

    /**
     * Null-tolerant and idempotent, so a slot may be passed here more than once or while empty.
     */
    public final void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
    /**
     * Runs the shared segmenter on bitmap and packs its mask first and its subject second, so
     * generateMask returns the mask and keeps the subject as segmentationMask. It also updates
     * subjectFound and subjectSparse and reports progress 38. It returns null, without throwing,
     * when the segmenter is absent or uninitialized, returns nothing or throws.
     */
    public synchronized BackgroundRemovalResult segmentWithLiteRt(Bitmap bitmap, ProgressListener listener) {
        if (liteRtSegmenter == null || !liteRtSegmenter.isInitialized()) {
            Log.e(ImageEngine.class.toString(), "LiteRT segmentation helper not initialized or needs context to initialize");
            return null;
        }
        try {
            TfLiteSegmenter.SegmentationResult result = liteRtSegmenter.segment(bitmap);
            if (result != null) {
                subjectFound = result.hasSubject;
                subjectSparse = result.isSparse;
                listener.onProgress(38);
                Log.i(ImageEngine.class.toString(), "LiteRT segmentation completed successfully");
                return new BackgroundRemovalResult(result.mask, result.subject);
            }
        } catch (Exception e) {
            Log.e(ImageEngine.class.toString(), "LiteRT segmentation failed", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return null;
    }

}
