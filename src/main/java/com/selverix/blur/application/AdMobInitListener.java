/*
 * Receives the completion callback of MobileAds.initialize, which AdsManager.initAdMob starts on a
 * worker thread. It then applies the shared test device list to the global ad request
 * configuration and asks the manager to preload the gallery and pro interstitials.
 */
package com.selverix.blur.application;

import android.util.Log;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class AdMobInitListener implements OnInitializationCompleteListener {
    public final AdsManager manager;

    public AdMobInitListener(AdsManager manager) {
        this.manager = manager;
    }

    @Override
    public void onInitializationComplete(InitializationStatus initializationStatus) {
        Log.d(AdsManager.TAG, "AdMob initialization completed successfully");

        // The work runs on the main looper whatever thread delivers the callback, and the
        // configuration is set before either load so both requests carry the test device list.
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
            MobileAds.setRequestConfiguration(
                new RequestConfiguration.Builder()
                    .setTestDeviceIds(AdsManager.TEST_DEVICE_IDS)
                    .build());
            manager.preloadGalleryAds();
            manager.preloadProAds();
        });
    }
}
