package ads;

import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.selverix.blur.application.AdsManager;

import app.util.AnalyticsLogger;

/**
 * Load callback of the interstitial shown after a paywall. A loaded ad goes to AdsManager; when it
 * closes (or cannot be shown) the ad is used up and the close listener set by showProAdInView runs.
 */
public class ProAdLoader extends InterstitialAdLoadCallback {
    public final AdsManager manager;
    public final AnalyticsLogger analytics;
    public AdCloseListener closeListener = null;

    public ProAdLoader(AdsManager manager, AnalyticsLogger analytics) {
        this.manager = manager;
        this.analytics = analytics;
    }

    /** Drops the close listener of an earlier ad before a new request. */
    public void reset() {
        closeListener = null;
    }

    public void setCloseListener(AdCloseListener closeListener) {
        this.closeListener = closeListener;
    }

    @Override
    public void onAdLoaded(InterstitialAd ad) {
        Log.i(AdsManager.TAG, "pro ad loaded");
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                closed();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                Log.e(AdsManager.TAG, "pro ad failed to show: " + adError.getMessage());
                closed();
            }
        });
        manager.setProAd(ad);
    }

    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {
        Log.e(AdsManager.TAG, "pro ad failed to load: " + loadAdError.getMessage());
        if (analytics != null) {
            analytics.logEvent("pro_ads_failed_to_load");
        }
    }

    private void closed() {
        manager.setProAd(null);
        AdCloseListener listener = closeListener;
        closeListener = null;
        if (listener != null) {
            listener.onAdClosed();
        }
    }
}
