package ads;

import android.app.Activity;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.selverix.blur.application.AdsManager;

import java.lang.ref.WeakReference;

import app.util.AnalyticsLogger;

/**
 * Load callback and state of the interstitial shown before a photo is processed. A loaded ad goes
 * to AdsManager. When the user is already waiting for it (startLoading), it is shown as soon as it
 * loads, or the skip listener runs when it fails. A closed ad is used up: AdsManager.resetAds
 * preloads the next one and lets the flow go on.
 */
public class GalleryAdLoader extends InterstitialAdLoadCallback {
    public final AdsManager manager;
    public final AnalyticsLogger analytics;
    public WeakReference<AppCompatActivity> activityReference = new WeakReference<>(null);

    public volatile boolean loaded = false;
    public volatile boolean loading = false;
    /** The user is waiting on this ad: show it on load, or go on when it fails. */
    public volatile boolean waiting = false;

    public GalleryAdLoader(AdsManager manager, AnalyticsLogger analytics) {
        this.manager = manager;
        this.analytics = analytics;
    }

    public void bindActivity(AppCompatActivity activity) {
        activityReference = new WeakReference<>(activity);
    }

    /** Forgets the result of an earlier request. */
    public void reset() {
        loaded = false;
        manager.setGalleryAd(null);
    }

    /** Marks a request as started. */
    public void prepare() {
        loading = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isLoading() {
        return loading;
    }

    /** The user now waits for the ad that is loading or about to be requested. */
    public void startLoading() {
        waiting = true;
    }

    /** The user stopped waiting; a new request starts if none is under way. */
    public void refresh() {
        waiting = false;
        if (!loaded && !loading && manager.getInitStarted().get()) {
            manager.preloadGalleryAds();
        }
    }

    @Override
    public void onAdLoaded(InterstitialAd ad) {
        Log.i(AdsManager.TAG, "gallery ad loaded");
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                closed();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                Log.e(AdsManager.TAG, "gallery ad failed to show: " + adError.getMessage());
                closed();
            }
        });
        manager.setGalleryAd(ad);
        loading = false;
        loaded = true;

        if (waiting) {
            waiting = false;
            Activity activity = activityReference.get();
            if (activity != null && !activity.isFinishing() && !AdsManager.isAdFree(activity)) {
                manager.showLoadedAd(ad, activity);
            } else {
                goOn();
            }
        }
    }

    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {
        Log.e(AdsManager.TAG, "gallery ad failed to load: " + loadAdError.getMessage());
        loading = false;
        loaded = false;
        if (analytics != null) {
            analytics.logEvent("gallery_ads_failed_to_load");
        }
        if (waiting) {
            waiting = false;
            goOn();
        }
    }

    private void closed() {
        loaded = false;
        manager.resetAds();
    }

    private void goOn() {
        if (manager.skipListener != null) {
            manager.skipListener.onComplete();
        }
    }
}
