// Stand-in for com.miui.referrer.api.GetAppsReferrerStateListener (Xiaomi's optional GetApps referrer library, not
// shipped with the app). Needed on the class path for AppsFlyerLib.init() for the same reason as
// com.android.installreferrer.api.InstallReferrerStateListener; the client class itself stays absent.
package com.miui.referrer.api;

public interface GetAppsReferrerStateListener {
    void onGetAppsReferrerSetupFinished(int responseCode);

    void onGetAppsServiceDisconnected();
}
