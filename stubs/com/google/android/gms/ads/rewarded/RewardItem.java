// Stand-in for Google Mobile Ads (play-services-ads) RewardItem, which no registry serves.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
