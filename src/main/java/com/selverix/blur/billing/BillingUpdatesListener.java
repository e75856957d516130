package com.selverix.blur.billing;

/**
 * Told by the billing layer about errors it cannot map to a purchase result.
 */
public interface BillingUpdatesListener {
    void onBillingError(String message);
}
