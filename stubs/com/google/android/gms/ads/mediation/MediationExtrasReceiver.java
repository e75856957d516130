// Stand-in for Google Mobile Ads (play-services-ads) MediationExtrasReceiver, which no registry serves.
package com.google.android.gms.ads.mediation;

public interface MediationExtrasReceiver {
}
