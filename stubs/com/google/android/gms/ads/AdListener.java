// Stand-in for Google Mobile Ads (play-services-ads) AdListener, which no registry serves.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
