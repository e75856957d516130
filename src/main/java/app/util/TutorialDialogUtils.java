package app.util;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.selverix.blur.dialog.TutorialDialog;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Utility class for showing tutorial dialogs with consistent configuration
 */
public abstract class TutorialDialogUtils {

    /**
     * Shows a tutorial dialog with a standard close listener that does nothing
     * 
     * @param fragmentActivity The activity to show the dialog for
     * @param videoResId The video resource ID to show in the dialog
     * @param source The source identifier
     * @return The created TutorialDialog instance, or null if the dialog couldn't be shown
     */
    public static TutorialDialog showTutorialDialog(FragmentActivity fragmentActivity, Integer videoResId, String source) {
        // This no-op listener means the dialog always has a close listener set.
        View.OnClickListener closeListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Default close listener - does nothing
            }
        };
        return showTutorialDialogWithListener(fragmentActivity, videoResId, source, closeListener);
    }

    /**
     * Shows a tutorial dialog with a custom close listener
     * 
     * @param fragmentActivity The activity to show the dialog for
     * @param videoResId The video resource ID to show in the dialog
     * @param source The source identifier
     * @param closeListener The listener to be called when the dialog is closed
     * @return The created TutorialDialog instance, or null if the dialog couldn't be shown
     */
    public static TutorialDialog showTutorialDialogWithListener(FragmentActivity fragmentActivity, Integer videoResId, String source, View.OnClickListener closeListener) {
        // For a null or finishing activity, null is returned without building a dialog.
        if (fragmentActivity != null && !fragmentActivity.isFinishing()) {
            try {
                TutorialDialog tutorialDialog = new TutorialDialog();
                tutorialDialog.setVideo(videoResId);
                tutorialDialog.setSource(source);
                tutorialDialog.setCloseListener(closeListener);
                tutorialDialog.show(fragmentActivity.getSupportFragmentManager(), "TutorialDialog");
                return tutorialDialog;
            } catch (Exception e) {
                // Any exception while configuring or showing the dialog is reported and turned
                // into a null return, so callers must handle null.
                FirebaseCrashlytics.getInstance().recordException(e);
                return null;
            }
        }
        return null;
    }
}
