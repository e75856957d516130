// Stand-in for com.google.android.ump.ConsentForm (Google User Messaging Platform, not served by any registry
// here). Showing it stands for the user giving consent: the kept status becomes OBTAINED and the dismissed
// listener is called on the main thread with no error.
package com.google.android.ump;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class ConsentForm {

    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }

    ConsentForm() {
    }

    public void show(Activity activity, OnConsentFormDismissedListener listener) {
        obtainConsent(activity, listener);
    }

    static void obtainConsent(Activity activity, OnConsentFormDismissedListener listener) {
        new ConsentInformation(activity).setConsentStatus(ConsentInformation.ConsentStatus.OBTAINED);
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsentFormDismissed(null));
    }
}
