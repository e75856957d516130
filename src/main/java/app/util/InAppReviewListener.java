/*
 * Receives the result of a review-info request and either launches the in-app review flow or falls
 * back to RateAppHelper.openPlayStore. The fallback is taken when the request failed, when it
 * returned no ReviewInfo, or when the launch threw; a thrown error is also recorded to
 * Crashlytics. Once the flow is launched, its completion is logged, and a failure opens the store
 * through InAppReviewFailureListener, which reads this listener's activity and analytics fields.
 */
package app.util;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

class InAppReviewListener implements OnCompleteListener<ReviewInfo> {
    /**
     * These two fields are package-visible so that InAppReviewFailureListener can reuse them.
     */
    final AppCompatActivity activity;
    final AnalyticsLogger analytics;
    private final ReviewManager client;

    public InAppReviewListener(AppCompatActivity activity, AnalyticsLogger analytics, ReviewManager reviewManager) {
        this.activity = activity;
        this.analytics = analytics;
        this.client = reviewManager;
    }

    @Override
    public void onComplete(Task<ReviewInfo> task) {
        if (task.isSuccessful()) {
            ReviewInfo reviewInfo = task.getResult();
            if (reviewInfo == null) {
                RateAppHelper.openPlayStore(activity, analytics);
                return;
            }
            try {
                Task<Void> flow = client.launchReviewFlow(activity, reviewInfo);
                analytics.logEvent("user_in_app_launch");
                flow.addOnCompleteListener(new OnCompleteListener() {
                    @Override
                    public void onComplete(Task task) {
                        analytics.logEvent("user_rate_in_app_complete");
                    }
                });
                flow.addOnFailureListener(new InAppReviewFailureListener(InAppReviewListener.this));
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                RateAppHelper.openPlayStore(activity, analytics);
            }
        } else {
            RateAppHelper.openPlayStore(activity, analytics);
        }
    }
}
