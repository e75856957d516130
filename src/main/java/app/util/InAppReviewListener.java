package app.util;

import L3.a_2;
import L3.b_2;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * The activity and analytics fields are package-private so that InAppReviewFailureListener can
 * reuse them.
 */
class InAppReviewListener implements OnCompleteListener<a_2> {
    final h.b_2 activity;
    final AnalyticsLogger analytics;
    private final b_2 client;

    public InAppReviewListener(h.b_2 activity, AnalyticsLogger analytics, b_2 reviewManager) {
        this.activity = activity;
        this.analytics = analytics;
        this.client = reviewManager;
    }

    @Override
    public void onComplete(Task<a_2> task) {
        if (task.o()) {
            a_2 reviewInfo = task.k();
            if (reviewInfo == null) {
                RateAppHelper.openPlayStore(activity, analytics);
            }
            try {
                Task<Void> flow = client.a(activity, reviewInfo);
                analytics.logEvent("user_in_app_launch");
                flow.addOnCompleteListener(new OnCompleteListener() {
                    @Override
                    public void onComplete(Task task) {
                        // OnCompleteListener runs on both success and failure. So this event is
                        // logged even when the failure listener below also fires.
                        analytics.logEvent("user_rate_in_app_complete");
                    }
                });
                flow.c(new InAppReviewFailureListener(InAppReviewListener.this));
            } catch (Exception e) {
                c4.h_2.b().d(e);
                RateAppHelper.openPlayStore(activity, analytics);
            }
        } else {
            RateAppHelper.openPlayStore(activity, analytics);
        }
    }
}
