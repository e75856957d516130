package com.selverix.blur.application;

import android.app.Activity;

import app.util.AnalyticsLogger;

/**
 * Gives screens the process-wide services that AdsManager holds: billing and the analytics logger.
 */
public class AppContainer {
    private final AdsManager adsManager;

    private AppContainer(AdsManager adsManager) {
        this.adsManager = adsManager;
    }

    public static AppContainer get(Activity activity) {
        return new AppContainer(AdsManager.getInstance(activity));
    }

    public BillingHolder getBillingHolder() {
        return adsManager.getBilling();
    }

    public AnalyticsLogger getAnalytics() {
        return adsManager.getAnalytics();
    }
}
