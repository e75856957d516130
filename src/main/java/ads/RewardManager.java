package ads;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.selverix.blur.application.AdsManager;

import app.util.AnalyticsLogger;

/**
 * Loads and shows the rewarded ad that unlocks an effect. GalleryEffectsDialog polls isLoaded,
 * isLoading and hasFailed while it waits, then calls show. A shown ad is used up: the next one is
 * requested when it closes.
 */
public class RewardManager {
    public static final String AD_UNIT_ID = "YOUR_ADMOB_REWARDED_AD_UNIT_ID";

    public final Activity activity;
    public final AnalyticsLogger analytics;
    public volatile RewardedAd rewardedAd = null;
    public volatile boolean loading = false;
    public volatile boolean failed = false;

    public RewardManager(Activity activity, AnalyticsLogger analytics) {
        this.activity = activity;
        this.analytics = analytics;
    }

    /** Requests an ad unless one is loaded or loading. */
    public void loadAd() {
        if (rewardedAd != null || loading) {
            return;
        }
        loading = true;
        failed = false;
        RewardedAd.load(activity, AD_UNIT_ID,
                AdsManager.getInstance(activity).newAdRequestBuilder().build(),
                new RewardedAdLoadCallback() {
                    @Override
                    public void onAdLoaded(RewardedAd ad) {
                        rewardedAd = ad;
                        loading = false;
                        if (analytics != null) {
                            analytics.logEvent("rewarded_loaded");
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.e("RewardManager", "rewarded ad failed to load: " + loadAdError.getMessage());
                        loading = false;
                        failed = true;
                        if (analytics != null) {
                            analytics.logEvent("rewarded_failed_to_load");
                        }
                    }
                });
    }

    public boolean isLoaded() {
        return rewardedAd != null;
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean hasFailed() {
        return failed;
    }

    /**
     * Shows the loaded ad. onReward runs when the user has earned the reward, onClose when the ad
     * has closed; without a loaded ad only onClose runs.
     */
    public void show(final Runnable onClose, final Runnable onReward) {
        final RewardedAd ad = rewardedAd;
        if (ad == null || activity.isFinishing()) {
            onClose.run();
            return;
        }
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                closed(onClose);
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                Log.e("RewardManager", "rewarded ad failed to show: " + adError.getMessage());
                closed(onClose);
            }
        });
        ad.show(activity, rewardItem -> {
            if (analytics != null) {
                analytics.logEvent("rewarded_earned");
            }
            onReward.run();
        });
    }

    private void closed(Runnable onClose) {
        rewardedAd = null;
        onClose.run();
        loadAd();
    }
}
