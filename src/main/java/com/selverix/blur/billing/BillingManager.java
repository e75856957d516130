package com.selverix.blur.billing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.selverix.blur.application.BillingHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import app.util.AnalyticsLogger;

/**
 * Talks to Play Billing: connects, keeps the inventory (the product details of the BillingConstants
 * lists and the products this user owns), starts purchase flows and reports their results to the
 * BillingEventListener. onSetupFinished comes once the first inventory query has finished, so the
 * holder can read purchases and prices right away.
 */
public class BillingManager implements PurchasesUpdatedListener {
    public static final String TAG = BillingManager.class.toString();

    private final BillingHolder.BillingEventListener listener;
    private final AnalyticsLogger analytics;
    private final BillingClient billingClient;

    private final Map<String, ProductDetails> productDetails = new ConcurrentHashMap<>();
    private final Set<String> purchasedProducts = ConcurrentHashMap.newKeySet();

    private volatile boolean serviceConnected = false;
    private volatile boolean inventoryInitialized = false;
    private volatile boolean inventoryFailed = false;
    private volatile boolean setupFinished = false;

    public BillingManager(BillingHolder.BillingEventListener listener, Context context, AnalyticsLogger analytics) {
        this.listener = listener;
        this.analytics = analytics;
        billingClient = BillingClient.newBuilder(context)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        reloadInventoryFromServer(null);
    }

    public boolean isServiceConnected() {
        return serviceConnected;
    }

    public boolean isInventoryInitialized() {
        return inventoryInitialized;
    }

    public boolean isInventoryInitializationFailed() {
        return inventoryFailed;
    }

    /**
     * Marks the inventory as failed, so the next price check queries the server again.
     */
    public void failInventory() {
        inventoryFailed = true;
    }

    public boolean isPurchased(String productId) {
        return purchasedProducts.contains(productId);
    }

    public ProductDetails getProductDetails(String productId) {
        return productId == null ? null : productDetails.get(productId);
    }

    /**
     * The one-time price of a product, or the recurring price (the last pricing phase of the first
     * offer) of a subscription; null when the details carry no price.
     */
    public String getFormattedPrice(ProductDetails details) {
        if (details == null) {
            return null;
        }
        if (details.getOneTimePurchaseOfferDetails() != null) {
            return details.getOneTimePurchaseOfferDetails().getFormattedPrice();
        }
        List<ProductDetails.SubscriptionOfferDetails> offers = details.getSubscriptionOfferDetails();
        if (offers == null || offers.isEmpty()) {
            return null;
        }
        List<ProductDetails.PricingPhase> phases = offers.get(0).getPricingPhases().getPricingPhaseList();
        if (phases == null || phases.isEmpty()) {
            return null;
        }
        return phases.get(phases.size() - 1).getFormattedPrice();
    }

    /**
     * Connects first when needed, then queries product details and purchases again. The listener
     * runs after a successful query; a failed one marks the inventory failed and reports the code.
     */
    public void reloadInventoryFromServer(final Runnable onLoaded) {
        if (serviceConnected && billingClient.isReady()) {
            queryInventory(onLoaded);
            return;
        }
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    serviceConnected = true;
                    queryInventory(onLoaded);
                } else {
                    serviceConnected = false;
                    inventoryFailed = true;
                    Log.e(TAG, "billing setup failed: " + billingResult.getDebugMessage());
                    listener.onErrorCode(billingResult.getResponseCode());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                serviceConnected = false;
            }
        });
    }

    private void queryInventory(final Runnable onLoaded) {
        final List<String> inAppIds = BillingConstants.getSkuList(BillingClient.ProductType.INAPP);
        final List<String> subscriptionIds = BillingConstants.getSkuList(BillingClient.ProductType.SUBS);
        // Four answers: details and purchases, each for one-time products and subscriptions.
        final AtomicInteger pending = new AtomicInteger(4);
        final AtomicInteger failedCode = new AtomicInteger(BillingClient.BillingResponseCode.OK);
        final Set<String> owned = ConcurrentHashMap.newKeySet();

        final Runnable onAnswer = () -> {
            if (pending.decrementAndGet() > 0) {
                return;
            }
            if (failedCode.get() != BillingClient.BillingResponseCode.OK) {
                inventoryFailed = true;
                listener.onErrorCode(failedCode.get());
                return;
            }
            purchasedProducts.retainAll(owned);
            purchasedProducts.addAll(owned);
            inventoryInitialized = true;
            inventoryFailed = false;
            if (!setupFinished) {
                setupFinished = true;
                listener.onSetupFinished();
            }
            if (onLoaded != null) {
                onLoaded.run();
            }
        };

        queryDetails(inAppIds, BillingClient.ProductType.INAPP, failedCode, onAnswer);
        queryDetails(subscriptionIds, BillingClient.ProductType.SUBS, failedCode, onAnswer);
        queryPurchases(BillingClient.ProductType.INAPP, owned, failedCode, onAnswer);
        queryPurchases(BillingClient.ProductType.SUBS, owned, failedCode, onAnswer);
    }

    private void queryDetails(List<String> ids, String productType, final AtomicInteger failedCode, final Runnable onAnswer) {
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String id : ids) {
            products.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(id)
                    .setProductType(productType)
                    .build());
        }
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(products)
                .build();
        billingClient.queryProductDetailsAsync(params, (billingResult, detailsList) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                for (ProductDetails details : detailsList) {
                    productDetails.put(details.getProductId(), details);
                }
            } else {
                failedCode.set(billingResult.getResponseCode());
            }
            onAnswer.run();
        });
    }

    private void queryPurchases(String productType, final Set<String> owned, final AtomicInteger failedCode, final Runnable onAnswer) {
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(productType)
                .build();
        billingClient.queryPurchasesAsync(params, (billingResult, purchases) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                for (Purchase purchase : purchases) {
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        owned.addAll(purchase.getProducts());
                    }
                }
            } else {
                failedCode.set(billingResult.getResponseCode());
            }
            onAnswer.run();
        });
    }

    /**
     * Opens Play's purchase screen for the product; the result comes to onPurchasesUpdated. A
     * product without loaded details is reported as ITEM_UNAVAILABLE.
     */
    public void initiatePurchaseFlow(Activity activity, String productId) {
        ProductDetails details = getProductDetails(productId);
        if (details == null) {
            Log.e(TAG, "no product details for " + productId);
            listener.onErrorCode(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE);
            return;
        }
        BillingFlowParams.ProductDetailsParams.Builder productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(details);
        List<ProductDetails.SubscriptionOfferDetails> offers = details.getSubscriptionOfferDetails();
        if (offers != null && !offers.isEmpty()) {
            productParams.setOfferToken(offers.get(0).getOfferToken());
        }
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(productParams.build()))
                .build();
        BillingResult result = billingClient.launchBillingFlow(activity, flowParams);
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            listener.onErrorCode(result.getResponseCode());
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int code = billingResult.getResponseCode();
        if (code == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
            listener.onPurchaseCancelled();
        } else {
            listener.onErrorCode(code);
        }
    }

    /**
     * Only a completed purchase counts; a pending one waits for its next update. Each product of
     * the purchase is reported once, and the purchase is acknowledged so Play keeps it.
     */
    private void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            return;
        }
        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            billingClient.acknowledgePurchase(params, billingResult -> {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK && analytics != null) {
                    analytics.logEvent("billing_acknowledge_failed");
                }
            });
        }
        for (String productId : purchase.getProducts()) {
            purchasedProducts.add(productId);
            listener.onPurchaseSucceeded(productId);
        }
    }
}
