package app.segmentation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.google.android.gms.common.moduleinstall.ModuleInstall;
import com.google.android.gms.common.moduleinstall.ModuleInstallClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.segmentation.subject.SubjectSegmentation;
import com.google.mlkit.vision.segmentation.subject.SubjectSegmentationResult;
import com.google.mlkit.vision.segmentation.subject.SubjectSegmenter;
import com.google.mlkit.vision.segmentation.subject.SubjectSegmenterOptions;
import com.selverix.blur.application.AdsManager;

import java.nio.FloatBuffer;
import java.util.Locale;

import app.util.AnalyticsLogger;
import app.util.BackgroundRemovalResult;

/**
 * The "new" segmentation model: ML Kit subject segmentation, whose model Play services installs.
 * removeBackground is synchronous and runs on a worker thread.
 */
public class SubjectBackgroundRemover {

    /** The screen that asks for the model install; its lower-case name ends the event names. */
    public enum ModuleStage {
        SELECT, GALLERY, PROCESSING
    }

    /** A subject smaller than this share of the picture counts as sparse. */
    public static final float SPARSE_FRACTION = 0.05f;

    /** Set by removeBackground: a subject was found. */
    public boolean hasForeground = false;
    /** Set by removeBackground: the subject covers less than SPARSE_FRACTION of the picture. */
    public boolean sparse = false;

    public SubjectBackgroundRemover() {
    }

    private static SubjectSegmenter newSegmenter() {
        return SubjectSegmentation.getClient(new SubjectSegmenterOptions.Builder()
                .enableForegroundConfidenceMask()
                .enableForegroundBitmap()
                .build());
    }

    /**
     * Asks Play services whether the segmentation module is there and requests its install when it
     * is not, logging ml_new_model_already_installed_, ml_new_model_not_installed_ or
     * ml_new_model_failed_install_ with the stage's name.
     */
    public void installModel(Context context, AnalyticsLogger analytics, ModuleStage stage) {
        final String source = stage.name().toLowerCase(Locale.ROOT);
        final Context appContext = context.getApplicationContext();
        final SubjectSegmenter segmenter = newSegmenter();
        final ModuleInstallClient client = ModuleInstall.getClient(appContext);
        client.areModulesAvailable(segmenter)
                .addOnSuccessListener(response -> {
                    if (response.areModulesAvailable()) {
                        AnalyticsLogger.logIfPresent(analytics, "ml_new_model_already_installed_" + source);
                        try {
                            AdsManager.getInstance(appContext).getNewUserHandler().trackFirstMlNewModelAlreadyInstalled(source);
                        } catch (Exception e) {
                            Log.e(SubjectBackgroundRemover.class.toString(), "Error tracking model install", e);
                        }
                        return;
                    }
                    AnalyticsLogger.logIfPresent(analytics, "ml_new_model_not_installed_" + source);
                    try {
                        AdsManager.getInstance(appContext).getNewUserHandler().trackFirstMlNewModelAlreadyNotInstalled(source);
                    } catch (Exception e) {
                        Log.e(SubjectBackgroundRemover.class.toString(), "Error tracking model install", e);
                    }
                    client.deferredInstall(segmenter)
                            .addOnFailureListener(e -> onInstallFailed(appContext, analytics, source, e));
                })
                .addOnFailureListener(e -> onInstallFailed(appContext, analytics, source, e));
    }

    private void onInstallFailed(Context context, AnalyticsLogger analytics, String source, Exception e) {
        Log.e(SubjectBackgroundRemover.class.toString(), "Segmentation model install failed", e);
        AnalyticsLogger.logIfPresent(analytics, "ml_new_model_failed_install_" + source);
        try {
            AdsManager.getInstance(context).getNewUserHandler().trackFirstMlNewModelFailedInstall(source);
        } catch (Exception ex) {
            Log.e(SubjectBackgroundRemover.class.toString(), "Error tracking model install", ex);
        }
    }

    /**
     * Segments the bitmap. first: an opaque mutable mask of the bitmap's size, white (0xFFFFFFFF)
     * where the foreground confidence is at least 0.5, black (0xFF000000) elsewhere. second: the
     * subject on a transparent background (0x00000000 outside the subject). Sets hasForeground and
     * sparse. Throws when the segmenter fails.
     */
    public BackgroundRemovalResult removeBackground(Bitmap bitmap) throws Exception {
        SubjectSegmenter segmenter = newSegmenter();
        try {
            Task<SubjectSegmentationResult> task = segmenter.process(InputImage.fromBitmap(bitmap, 0));
            SubjectSegmentationResult result = task.isComplete() ? task.getResult() : Tasks.await(task);
            FloatBuffer confidence = result.getForegroundConfidenceMask();
            Bitmap subject = result.getForegroundBitmap();
            if (confidence == null || subject == null) {
                return null;
            }
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] maskPixels = new int[width * height];
            int foregroundCount = 0;
            confidence.rewind();
            for (int i = 0; i < maskPixels.length; i++) {
                boolean isSubject = confidence.get() >= 0.5f;
                maskPixels[i] = isSubject ? Color.WHITE : Color.BLACK;
                if (isSubject) {
                    foregroundCount++;
                }
            }
            Bitmap mask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            mask.setPixels(maskPixels, 0, width, 0, 0, width, height);
            hasForeground = foregroundCount > 0;
            sparse = foregroundCount < SPARSE_FRACTION * maskPixels.length;
            return new BackgroundRemovalResult(mask, subject);
        } finally {
            segmenter.close();
        }
    }
}
