/*
 * Static helpers for outbound links: a check that an intent has a matching activity, a
 * remote-config-gated pulse animation, and two methods that log an analytics event and then open a
 * profile in a specific app, falling back to the browser. The open methods call isIntentResolvable
 * to choose between the app-bound intent and the plain web intent, and report any launch exception
 * with a toast.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.selverix.blur.R;
import com.selverix.blur.application.RemoteConfigManager;

import java.util.List;

public abstract class SocialLinks {

    public static boolean isIntentResolvable(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // MATCH_DEFAULT_ONLY limits the query to activities accepting CATEGORY_DEFAULT, which are
        // the ones startActivity can reach with an implicit intent.
        return activities.size() > 0;
    }

    public static void animateIfEnabled(Context context, View view, RemoteConfigManager remoteConfig) {
        // Does nothing unless all three arguments are non-null and the remote flag is on.
        if (context != null && view != null &&
                remoteConfig != null && remoteConfig.isProButtonAnimationEnabled()) {
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.pro_button_pulse);
            view.startAnimation(animation);
        }
    }

    public static void openInstagram(Context context, AnalyticsLogger analyticsLogger) {
        // The event is logged before any launch attempt, so it is recorded even when the launch
        // fails.
        analyticsLogger.logItem(47, "redirect_to_instagram");

        String instagramUrl = "http://instagram.com/_u/example_account";
        Uri instagramUri = Uri.parse(instagramUrl);
        Intent instagramIntent = new Intent(Intent.ACTION_VIEW, instagramUri)
                .setPackage("com.instagram.android");

        try {
            if (isIntentResolvable(context, instagramIntent)) {
                context.startActivity(instagramIntent);
            } else {
                // Without setPackage, the plain web URL can be handled by any browser.
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://instagram.com/example_account")));
            }
        } catch (Exception e) {
            Toast.makeText(context, context.getString(R.string.instagram_not_available), Toast.LENGTH_LONG).show();
        }
    }



    public static void openTikTok(Context context, AnalyticsLogger analyticsLogger) {
        analyticsLogger.logItem(99, "redirect_to_tiktok");

        String tiktokUrl = "https://vm.tiktok.com/EXAMPLE/";
        Uri tiktokUri = Uri.parse(tiktokUrl);
        Intent tiktokIntent = new Intent(Intent.ACTION_VIEW, tiktokUri)
                .setPackage("com.zhiliaoapp.musically");

        try {
            if (isIntentResolvable(context, tiktokIntent)) {
                context.startActivity(tiktokIntent);
            } else {
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://vm.tiktok.com/EXAMPLE/")));
            }
        } catch (Exception e) {
            // Reuses the Instagram message; the replace only changes it if the resolved string
            // contains the exact word Instagram.
            Toast.makeText(context, context.getString(R.string.instagram_not_available).replace("Instagram", "TikTok"), Toast.LENGTH_LONG).show();
        }
    }

}
