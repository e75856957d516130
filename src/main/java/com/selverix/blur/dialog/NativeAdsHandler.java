/*
 * Callbacks for a failed ad load with its error code, and for enabling native ads.
 */
package com.selverix.blur.dialog;

public interface NativeAdsHandler {
    void onAdFailedToLoad(int errorCode);
    void enableNativeAds();
}
