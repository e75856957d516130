// Stand-in for com.google.android.ump.ConsentInformation (Google User Messaging Platform, not served by any
// registry here). The consent status is kept in SharedPreferences (file "com.google.android.ump.consent", key
// "consent_status"), in place of Google's consent servers. requestConsentInfoUpdate always succeeds and reports
// the status kept: REQUIRED until a consent form has been shown, then OBTAINED. A form is always available.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public final class ConsentInformation {

    /** The real SDK's consent status codes. */
    public @interface ConsentStatus {
        int UNKNOWN = 0;
        int NOT_REQUIRED = 1;
        int REQUIRED = 2;
        int OBTAINED = 3;
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }

    static final String PREFS_NAME = "com.google.android.ump.consent";
    static final String KEY_STATUS = "consent_status";

    private final SharedPreferences preferences;

    ConsentInformation(Context context) {
        this.preferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Succeeds on the main thread, after the call returns, as the real SDK's update does. */
    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener onSuccess,
                                         OnConsentInfoUpdateFailureListener onFailure) {
        new Handler(Looper.getMainLooper()).post(onSuccess::onConsentInfoUpdateSuccess);
    }

    @ConsentStatus
    public int getConsentStatus() {
        return preferences.getInt(KEY_STATUS, ConsentStatus.REQUIRED);
    }

    public boolean isConsentFormAvailable() {
        return true;
    }

    public boolean canRequestAds() {
        int status = getConsentStatus();
        return status == ConsentStatus.NOT_REQUIRED || status == ConsentStatus.OBTAINED;
    }

    void setConsentStatus(@ConsentStatus int status) {
        preferences.edit().putInt(KEY_STATUS, status).apply();
    }
}
