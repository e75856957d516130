/*
 * Leads the user to rate the app, preferring the Play in-app review flow and falling back to the
 * store listing. requestInAppReview asks for review info and hands the result to
 * InAppReviewListener, which chooses between launching the flow and calling openPlayStore.
 */
package app.util;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import androidx.appcompat.app.AppCompatActivity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

public abstract class RateAppHelper {

    /**
     * Tries the market: URI first; if starting it throws, tries the http store page, and records
     * the first exception only if that also fails.
     */
    public static void openPlayStore(AppCompatActivity activity, AnalyticsLogger analytics) {
        try {
            // This is logged before either intent starts, so it counts attempts even when both
            // launches fail.
            analytics.logEvent("user_rate_google_play");
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
        } catch (Exception e1) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName())));
            } catch (Exception e2) {
                FirebaseCrashlytics.getInstance().recordException(e1);
            }
        }
    }

    public static void requestInAppReview(AppCompatActivity activity, AnalyticsLogger analytics) {
        if(activity == null) return;
        ReviewManager reviewManager = ReviewManagerFactory.create(activity);
        Task<ReviewInfo> request = reviewManager.requestReviewFlow();
        request.addOnCompleteListener(new InAppReviewListener(activity, analytics, reviewManager));
        request.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                analytics.logEvent("user_rate_fail_in_app");
            }
        });
    }

}
