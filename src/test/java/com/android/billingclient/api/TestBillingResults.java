package com.android.billingclient.api;

/** For tests only: the answers Play gives after a paid purchase, which the stand-in store never gives. */
public final class TestBillingResults {
    private TestBillingResults() {
    }

    public static BillingResult ok() {
        return new BillingResult(BillingClient.BillingResponseCode.OK, "");
    }
}
