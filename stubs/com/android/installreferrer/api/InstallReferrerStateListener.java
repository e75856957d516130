// Stand-in for com.android.installreferrer.api.InstallReferrerStateListener (the optional Play Install Referrer
// library, not shipped with the app). AppsFlyer only uses that library after a Class.forName check; ART's lazy
// verifier never loads this interface when the check fails, but HotSpot (Robolectric) verifies eagerly and must
// find it, or AppsFlyerLib.init() throws NoClassDefFoundError. InstallReferrerClient stays absent, so AppsFlyer
// still takes its "library not found" path, as on a device.
package com.android.installreferrer.api;

public interface InstallReferrerStateListener {
    void onInstallReferrerSetupFinished(int responseCode);

    void onInstallReferrerServiceDisconnected();
}
