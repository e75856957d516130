// Stand-in for com.google.ads.consent.ConsentStatus (the legacy Google Mobile Ads Consent SDK, not served by any
// registry here): the consent states the settings screen reads back from its preferences.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
