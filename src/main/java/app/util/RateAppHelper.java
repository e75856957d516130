package app.util;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;

import L3.a_2;
import L3.b_2;
import L3.c_2;
import i3.e_2;

public abstract class RateAppHelper {

    /**
     * Tries the store app first, then the web listing. If both fail, the first exception is
     * reported, not the second.
     */
    public static void openPlayStore(h.b_2 activity, AnalyticsLogger analytics) {
        try {
            analytics.logEvent("user_rate_google_play");
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.blur")));
        } catch (Exception e1) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.example.blur")));
            } catch (Exception e2) {
                c4.h_2.b().d(e1);
            }
        }
    }

    /**
     * A null activity is ignored. If the request fails, the store listing opens; completion is
     * handled by InAppReviewListener.
     */
    public static void requestInAppReview(h.b_2 activity, AnalyticsLogger analytics) {
        if(activity == null) return;
        b_2 reviewManager = c_2.a(activity);
        Task<a_2> request = reviewManager.b();
        request.addOnCompleteListener(new InAppReviewListener(activity, analytics, reviewManager));
        request.c(new e_2() {
            @Override
            public void d(Exception e) {
                openPlayStore(activity, analytics);
                analytics.logEvent("user_rate_fail_in_app");
            }
        });
    }

}
