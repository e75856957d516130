/*
 * Holds the Google Play Billing product and subscription IDs and hands out the list to query for a
 * given item type. The two arrays fix which IDs are queried: one-time purchases in one array,
 * subscriptions in the other. Part of the subscription array comes from RemoteConfigManager
 * fields, read once when this class is initialized. Later changes to those fields do not change
 * the array.
 */
package com.selverix.blur.billing;

import com.android.billingclient.api.BillingClient;
import com.selverix.blur.application.RemoteConfigManager;

import java.util.Arrays;
import java.util.List;

public class BillingConstants {

    /**
     * Only IDs copied into IN_APP_SKU or SUBSCRIPTIONS_SKU below are returned by getSkuList. Any
     * other constant here is not part of that query unless RemoteConfigManager's fields happen to
     * hold the same string.
     */
    public static final String PRO_PRODUCT_ID = "com.sampledev.blur.disable.ads";
    public static final String PRO_SUB_ID_WEEKLY =  "com.sampledev.blur.pro.subscription.weakly";
    public static final String PRO_SUB_ID_WEEKLY_TRIAL =  "com.sampledev.blur.pro.subscription.trial.weakly";
    public static final String PRO_SUB_SALE_ID_WEEKLY_TRIAL =  "com.sampledev.blur.pro.subscription.trial.weakly.sale";
    public static final String PRO_SUB_ID_YEARLY =  "com.sampledev.blur.pro.subscription.yearly";
    public static final String PRO_SUB_SALE_ID_YEARLY =  "com.sampledev.blur.pro.subscription.yearly.sale";
    public static final String PRO_SUB_ID_MONTHLY = "com.sampledev.pro.subscription.monthly";
    public static final String PRO_SUB_ID_YEARLY_NO_TRIAL =  "com.sampledev.blur.pro.subscription.yearly.no.trial";
    public static final String PRO_SUB_SALE_ID_YEARLY_NO_TRIAL =  "com.sampledev.blur.pro.subscription.yearly.sale.no.trial";
    public static final String PRO_SUB_SALE_ID_WEEKLY =  "com.sampledev.blur.pro.subscription.weekly.sale";
    public static final String PRO_SUB_SALE_ID_MONTHLY =  "com.sampledev.blur.pro.subscription.monthly.sale";
    public static final String PRO_SALE_PRODUCT_ID = "com.sampledev.blur.disable.ads.sale";
    public static final String PRO_SUB_ID_YEARLY_V2 =  "com.sampledev.blur.pro.subscription.v2.yearly";
    public static final String PRO_SUB_ID_MONTHLY_V2 = "com.sampledev.blur.pro.subscription.v2.monthly";
    public static final String PRO_SUB_ID_YEARLY_V2_SALE =  "com.sampledev.blur.pro.subscription.v2.yearly.sale";
    public static final String PRO_SUB_ID_MONTHLY_V2_SALE = "com.sampledev.blur.pro.subscription.v2.monthly.sale";
    public static final String PRO_SUB_ID_YEARLY_V3 =  "com.sampledev.blur.pro.subscription.v3.yearly";
    public static final String PRO_SUB_ID_MONTHLY_V3 = "com.sampledev.blur.pro.subscription.v3.monthly";
    public static final String PRO_SUB_ID_YEARLY_V3_SALE =  "com.sampledev.blur.pro.subscription.v3.yearly.sale";
    public static final String PRO_SUB_ID_MONTHLY_V3_SALE = "com.sampledev.blur.pro.subscription.v3.monthly.sale";
    public static final String PRO_SUB_ID_YEARLY_V4 =  "com.sampledev.blur.pro.subscription.v4.yearly";
    public static final String PRO_SUB_ID_MONTHLY_V4 = "com.sampledev.blur.pro.subscription.v4.monthly";
    public static final String PRO_SUB_ID_YEARLY_V4_SALE =  "com.sampledev.blur.pro.subscription.v4.yearly.sale";
    public static final String PRO_SUB_ID_MONTHLY_V4_SALE = "com.sampledev.blur.pro.subscription.v4.monthly.sale";
    public static final String PRO_SUB_ID_MONTHLY_V5 = "com.sampledev.blur.pro.subscription.v5.monthly";
    public static final String PRO_SUB_ID_MONTHLY_V5_SALE = "com.sampledev.blur.pro.subscription.v5.monthly.sale";
    public static final String PRO_SUB_ID_WEEKLY_V2_TRIAL =  "blur.pro.trial.v2.weakly";
    public static final String PRO_SUB_SALE_ID_WEEKLY_V2_TRIAL =  "blur.pro.trial.v2.weakly.sale";
    public static final String PRO_SUB_ID_MONTHLY_V6_TRIAL = "blur.pro.trial.v6.monthly";
    public static final String PRO_SUB_SALE_ID_MONTHLY_V6_TRIAL = "blur.pro.trial.v6.monthly.sale";


    /**
     * One-time products, returned for BillingClient.SkuType.INAPP. It holds the regular ID and its
     * sale counterpart.
     */
    private static final String[] IN_APP_SKU =
            {PRO_PRODUCT_ID,
            PRO_SALE_PRODUCT_ID};

    /**
     * Built once in the static initializer, so its first four entries hold whatever
     * RemoteConfigManager held at that moment. The array is public, and the list that getSkuList
     * returns is backed by it, so writes through either one are seen by both.
     */
    public static final String[] SUBSCRIPTIONS_SKU =
            {RemoteConfigManager.yearlySkuId,
                    RemoteConfigManager.monthlySkuId,
                    RemoteConfigManager.yearlySkuId + ".sale",
                    RemoteConfigManager.monthlySkuId + ".sale",
                    PRO_SUB_ID_MONTHLY_V5,
                    PRO_SUB_ID_MONTHLY_V5_SALE,
                    PRO_SUB_SALE_ID_WEEKLY,
                    PRO_SUB_ID_WEEKLY,
                    PRO_SUB_ID_WEEKLY_TRIAL,
                    PRO_SUB_SALE_ID_WEEKLY_TRIAL,
                    PRO_SUB_ID_WEEKLY_V2_TRIAL,
                    PRO_SUB_SALE_ID_WEEKLY_V2_TRIAL,
                    PRO_SUB_ID_MONTHLY_V6_TRIAL,
                    PRO_SUB_SALE_ID_MONTHLY_V6_TRIAL
            };

    /**
     * Returns a fixed-size list view over the chosen array: set writes into the array, while add
     * or remove throws UnsupportedOperationException.
     */
    public static List<String> getSkuList(String itemType) {
        // A null itemType throws NullPointerException here. Any value other than INAPP, not just
        // SUBS, gets the subscription list.
        if (itemType.equals(BillingClient.SkuType.INAPP))
            return Arrays.asList(IN_APP_SKU);
        else
            return Arrays.asList(SUBSCRIPTIONS_SKU);
    }
}
