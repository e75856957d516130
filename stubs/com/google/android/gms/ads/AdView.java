// Stand-in for Google Mobile Ads (play-services-ads) AdView (a banner), which no registry serves.
// It keeps its unit id, size and last request; it draws no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;
    private AdRequest lastRequest;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void loadAd(AdRequest adRequest) {
        this.lastRequest = adRequest;
    }

    public void destroy() {
        lastRequest = null;
    }
}
