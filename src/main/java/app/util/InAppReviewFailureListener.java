/*
 * Handles a failed in-app review flow by sending the user to the store listing through
 * RateAppHelper, then logs the failure event.
 */
package app.util;

import com.google.android.gms.tasks.OnFailureListener;

class InAppReviewFailureListener implements OnFailureListener {
    private final InAppReviewListener listener;

    public InAppReviewFailureListener(InAppReviewListener listener) {
        this.listener = listener;
    }

    @Override
    public void onFailure(Exception e) {
        RateAppHelper.openPlayStore(listener.activity, listener.analytics);
        listener.analytics.logEvent("user_rate_fail_in_app");
    }
}
