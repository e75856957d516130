package app.util;

import i3.e_2;

/**
 * Opens the store listing, then logs the failure, using the activity and analytics fields of the
 * wrapped listener.
 */
class InAppReviewFailureListener implements e_2 {
    private final InAppReviewListener listener;

    public InAppReviewFailureListener(InAppReviewListener listener) {
        this.listener = listener;
    }

    @Override
    public void d(Exception e) {
        RateAppHelper.openPlayStore(listener.activity, listener.analytics);
        listener.analytics.logEvent("user_rate_fail_in_app");
    }
}
