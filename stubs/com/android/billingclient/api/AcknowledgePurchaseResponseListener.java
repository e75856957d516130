// Stand-in for the Google Play Billing Library AcknowledgePurchaseResponseListener, which no registry serves.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
