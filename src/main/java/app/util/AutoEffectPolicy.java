package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatActivity;

import com.selverix.blur.application.AdsManager;
import com.selverix.blur.application.RemoteConfigManager;

/**
 * When the app may ask for a rating on its own (the home screen's auto-rate, the editor's prompt
 * after a result, the rate block of the confirmation screen), plus the store and consent actions
 * those screens start. The answers come from the prefs the rate dialogs write: "rated" (liked),
 * "bad_rate" (disliked) and "later_rate" (postponed), and from the launch count "countLaunch".
 */
public abstract class AutoEffectPolicy {

    /**
     * A rated or disliked app is never asked again. After "later" the prompt waits until the
     * launch count reaches the remote skip threshold.
     */
    public static boolean shouldAutoRate(SharedPreferences prefs, RemoteConfigManager remoteConfigManager) {
        if (prefs.getBoolean("rated", false) || prefs.getBoolean("bad_rate", false)) {
            return false;
        }
        if (prefs.getBoolean("later_rate", false)) {
            return remoteConfigManager != null
                    && prefs.getInt("countLaunch", 0) >= remoteConfigManager.getSkipRateThreshold();
        }
        return true;
    }

    /**
     * The confirmation screen shows its rate block by the same rule as the auto-rate.
     */
    public static boolean shouldShowRateUs(SharedPreferences prefs, RemoteConfigManager remoteConfigManager) {
        return shouldAutoRate(prefs, remoteConfigManager);
    }

    /**
     * The editor's prompt after a result: the auto-rate rule, and the launch count must reach the
     * remote auto-rate threshold (the home screen checks that threshold itself).
     */
    public static boolean shouldApplyAutoEffect(SharedPreferences prefs, RemoteConfigManager remoteConfigManager) {
        return remoteConfigManager != null
                && prefs.getInt("countLaunch", 0) >= remoteConfigManager.getAutoRateThreshold()
                && shouldAutoRate(prefs, remoteConfigManager);
    }

    /**
     * Forgets the stored ad-personalisation answer and opens the consent (privacy options) form
     * again. Without an activity behind the context nothing is shown.
     */
    public static void changeConsent(SharedPreferences prefs, Context context) {
        prefs.edit().remove("persisted_consent_status").apply();
        Activity activity = findActivity(context);
        if (activity != null) {
            AdsManager.getInstance(activity).showConsentForm(activity, () -> { });
        }
    }

    public static void openStorePage(Context context) {
        Activity activity = findActivity(context);
        if (activity instanceof AppCompatActivity) {
            RateAppHelper.openPlayStore((AppCompatActivity) activity, AdsManager.getInstance(activity).getAnalytics());
        }
    }

    public static void openStoreListing(Context context) {
        openStorePage(context);
    }

    /**
     * A dialog's context wraps its activity; unwraps it, or returns null when there is none.
     */
    static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
