// Stand-in for Google Mobile Ads (play-services-ads) NativeAd, which no registry serves.
// The ads it stands for are the SDK's test ads: a headline, a body and a call to action.
package com.google.android.gms.ads.nativead;

public class NativeAd {
    private final String headline;
    private final String body;
    private final String callToAction;
    private boolean destroyed = false;

    NativeAd(String headline, String body, String callToAction) {
        this.headline = headline;
        this.body = body;
        this.callToAction = callToAction;
    }

    public String getHeadline() {
        return destroyed ? null : headline;
    }

    public String getBody() {
        return destroyed ? null : body;
    }

    public String getCallToAction() {
        return destroyed ? null : callToAction;
    }

    public void destroy() {
        destroyed = true;
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }

    /** Builds the test ad that AdLoader hands out for an ad unit. */
    public static NativeAd forTestAdUnit(String adUnitId) {
        return new NativeAd("Test Ad", "Ad unit " + adUnitId, "Open");
    }
}
