// Stand-in for Google Mobile Ads (play-services-ads) FullScreenContentCallback, which no registry serves.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }
}
