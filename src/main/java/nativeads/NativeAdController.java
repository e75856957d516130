package nativeads;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.selverix.blur.R;
import com.selverix.blur.application.AdsManager;
import com.selverix.blur.application.RemoteConfigManager;
import com.selverix.blur.dialog.NativeAdsHandler;

import app.util.AnalyticsLogger;

/**
 * Loads one native ad as soon as it is created, fills the given NativeAdView (ids ad_headline,
 * ad_body, ad_call_to_action) and puts it into the container, then calls
 * NativeAdsHandler.enableNativeAds; a failed load calls onAdFailedToLoad with the error code.
 */
public class NativeAdController {
    public static final String TAG = "NativeAdController";

    public final Activity activity;
    public final FrameLayout container;
    public final NativeAdView adView;
    public final NativeAdsHandler handler;
    public final AnalyticsLogger analytics;
    public final RemoteConfigManager remoteConfig;
    public NativeAd nativeAd = null;
    public boolean destroyed = false;

    public NativeAdController(Activity activity, String adUnitId, FrameLayout container, NativeAdView adView,
                              NativeAdsHandler handler, AnalyticsLogger analytics, RemoteConfigManager remoteConfig) {
        this.activity = activity;
        this.container = container;
        this.adView = adView;
        this.handler = handler;
        this.analytics = analytics;
        this.remoteConfig = remoteConfig;

        AdLoader adLoader = new AdLoader.Builder(activity, adUnitId)
                .forNativeAd(this::onNativeAdLoaded)
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.e(TAG, "native ad failed to load: " + loadAdError.getMessage());
                        if (analytics != null) {
                            analytics.logEvent("native_ads_failed_to_load");
                        }
                        if (!destroyed && handler != null) {
                            handler.onAdFailedToLoad(loadAdError.getCode());
                        }
                    }
                })
                .build();
        adLoader.loadAd(AdsManager.getInstance(activity).newAdRequestBuilder().build());
    }

    public final void onNativeAdLoaded(NativeAd ad) {
        // An ad that arrives after the screen is gone is only released.
        if (destroyed || activity.isFinishing() || activity.isDestroyed()) {
            ad.destroy();
            return;
        }
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        nativeAd = ad;

        setText(adView, R.id.ad_headline, ad.getHeadline());
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        setText(adView, R.id.ad_body, ad.getBody());
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        setText(adView, R.id.ad_call_to_action, ad.getCallToAction());
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setNativeAd(ad);

        if (container != null) {
            if (adView.getParent() instanceof ViewGroup) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            container.removeAllViews();
            container.addView(adView);
        }
        if (analytics != null) {
            analytics.logEvent("native_ads_loaded");
        }
        if (handler != null) {
            handler.enableNativeAds();
        }
    }

    /** An asset the ad does not carry is hidden. */
    private static void setText(View root, int id, String text) {
        View view = root.findViewById(id);
        if (view instanceof TextView) {
            if (text == null) {
                view.setVisibility(View.INVISIBLE);
            } else {
                ((TextView) view).setText(text);
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    public void destroy() {
        destroyed = true;
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }
        adView.destroy();
    }
}
