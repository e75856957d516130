// Stand-in for Google Mobile Ads (play-services-ads) AdMobAdapter, which no registry serves.
// Only its class is used, as the key of a request's network extras.
package com.google.ads.mediation.admob;

import com.google.android.gms.ads.mediation.MediationExtrasReceiver;

public final class AdMobAdapter implements MediationExtrasReceiver {
}
