/*
 * Connects the app to a BillingManager and turns its billing events into "pro" state, analytics
 * events and a shared table of display prices. The constructor builds the BillingManager with the
 * listener from makeBillingHandler. When that listener gets onSetupFinished, it sets initialized
 * and runs loadInventory. loadInventory marks the user pro if any of three one-time products is
 * owned, then refreshes SkuPrices through loadSkuPrices and isSale. Until initialized is set,
 * either by that callback or by initialized(), reloadPrices and loadInventory do no ownership
 * check and load no prices. A purchase success is moved to the main thread before callInUIPro
 * persists the pro flag.
 */
package com.selverix.blur.application;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.ProductDetails;
import com.selverix.blur.billing.BillingConstants;
import com.selverix.blur.billing.BillingManager;
import com.selverix.blur.billing.BillingUpdatesListener;
import com.selverix.blur.model.Source;

import app.util.AnalyticsLogger;
import org.joda.time.DateTime;
import org.joda.time.base.AbstractInstant;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Implements BillingUpdatesListener, but onBillingError is empty here; the billing events that do
 * work arrive through the BillingEventListener built in makeBillingHandler.
 */
public class BillingHolder implements BillingUpdatesListener {

    /**
     * SharedPreferences flag that updatePro sets to true. The first-purchase analytics in
     * updatePro run only while this flag is still false.
     */
    public final static String PRO_VERSION_KEY = "proVersion";
    public final static String SOURCE_KEY = "source";
    /**
     * Read in updatePro with Source.UNKNOWN as its default, so a missing value skips the
     * source-tagged first-purchase event.
     */
    public static final String PRO_VERSION_SOURCE_KEY = "proSourceKey";
    /**
     * Read in updatePro with a null default; the extra first_buy_event is logged only when a value
     * is stored.
     */
    public static final String PRO_VERSION_ROOT_SOURCE_KEY = "rootProSourceKey";
    public static final String TAG = BillingHolder.class.toString();
    public static final int RICH_MEMORY_THRESHOLD = 3000;
    private static final Integer MIDDLE_MEMORY_THRESHOLD = 1800;
    private Context context;

    /**
     * Both sale bounds start at the same instant. isInSale needs now to be after start and before
     * end, which cannot both hold when start equals end, so there is no sale until
     * initDatesForSale replaces them.
     */
    private DateTime startDate = DateTime.now().plusDays(5);
    private DateTime endDate = DateTime.now().plusDays(5);
    /**
     * One instance is mutated in place by loadSkuPrices and handed out by getPrices, so holders of
     * the reference see later price updates.
     */
    private volatile SkuPrices skuPrices = new SkuPrices();
    /**
     * The default is a no-op, so onPurchaseCancelled works before any setter runs. It still
     * null-checks because setCancelledByUser accepts null.
     */
    private CancelledByUserListener cancelledByUser = new CancelledByUserListener() {
        @Override
        public void onCancelledByUser() {

        }
    };

    /**
     * callInUIPro calls this without a null check, so it has to stay non-null; the default does
     * nothing.
     */
    private AdsManager.AdCallback billingAdsListener = new AdsManager.AdCallback() {
        @Override
        public void onComplete() {
        }
    };

    private AnalyticsLogger mNotificationSender;
    private RemoteConfigManager mRemoteConfigManager;

    private SharedPreferences sharedPreferences;
    private BillingManager mBillingManager;
    /**
     * Volatile because the billing callback writes it and other threads read it through
     * reloadPrices, loadInventory, loadIfInitSkuPrice and isInitialized.
     */
    private volatile boolean initialized = false;

    public BillingHolder(Context context,
        AnalyticsLogger notificationSender,
        RemoteConfigManager remoteConfigManager) {
        this.context = context;
        this.mNotificationSender = notificationSender;
        this.mRemoteConfigManager = remoteConfigManager;
        // Mode 0 is Context.MODE_PRIVATE. The pro flag, the purchase-source keys and the sale
        // window are all read from this file.
        sharedPreferences = context.getSharedPreferences("com.example.blur", 0);
        // Runs after the logger and remote config are assigned, because the listener passed to
        // BillingManager uses them.
        initBilling();
    }

    /**
     * Does nothing until billing setup has finished or initialized() has been called.
     */
    public void reloadPrices() {
        if (initialized) {
            loadInventory();
        }
    }

    private void initBilling() {
        long start = System.currentTimeMillis();

        mBillingManager = new BillingManager(makeBillingHandler(), context, mNotificationSender);

        long duration = System.currentTimeMillis() - start;
        Log.i(TAG, "init billing time " + duration);
    }

    /**
     * Loads the sale window from preferences. When both keys are missing they get the same
     * default, so start equals end and isInSale stays false. A malformed string makes parseDate
     * throw; isSale catches it and the earlier bounds stay in place.
     */
    private void initDatesForSale() {
        startDate = SaleDates
                .parseDate(sharedPreferences.getString("startDate", "2019/01/01 00:00:00"));
        endDate = SaleDates
                .parseDate(sharedPreferences.getString("endDate", "2019/01/01 00:00:00"));
        Log.i("Sale", "startDate: " + startDate + " endDate: " + endDate);
    }

    /**
     * The duration is logged even when initialized is false and nothing is loaded.
     */
    private void loadIfInitSkuPrice() {
        long start = System.currentTimeMillis();
        if (initialized) {
            loadSkuPrices();
        }
        long duration = System.currentTimeMillis() - start;
        Log.i(TAG, "load sku time " + duration);
    }

    @Override
    public void onBillingError(String message) {

    }

    /**
     * The listener given to BillingManager. It routes each event to analytics, the cancel
     * callback, inventory loading or the main-thread purchase path.
     */
    private BillingEventListener makeBillingHandler() {
        return new BillingEventListener() {
            @Override
            public void onPurchaseCancelled() {
                if (mNotificationSender != null) {
                    mNotificationSender.logEvent("user_cancelled_purchase");
                }
                if (cancelledByUser != null) {
                    cancelledByUser.onCancelledByUser();
                }
            }

            @Override
            public void onErrorCode(int code) {
                mNotificationSender
                    .logItemWithLong(16, "errorCode", code,
                        "billing_event_error");
            }

            @Override
            public void onSetupFinished() {
                // Must be set before loadInventory, because loadInventory only checks ownership
                // and loads prices when initialized is true.
                initialized = true;
                loadInventory();
                mNotificationSender
                    .logItem(15, "billing_initialized");
            }

            @Override
            public void onPurchaseSucceeded(String sku) {
                // Always call callInUIPro on UI thread for purchase completion callbacks
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    // Already on UI thread
                    callInUIPro();
                } else {
                    // Post to UI thread
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callInUIPro();
                        }
                    });
                }
            }
        };
    }

    /**
     * Runs on every owned-product check. It sets the ads manager to pro each time. The
     * first-purchase block runs only once, while PRO_VERSION_KEY is false.
     */
    private void updatePro() {
        AdsManager.getInstance(context).setProActive(true);

        if (!sharedPreferences.getBoolean(PRO_VERSION_KEY, false)) {
            // commit() writes synchronously, so the flag is stored before the events below. A
            // second call then skips this block.
            sharedPreferences.edit().putBoolean(PRO_VERSION_KEY, true).commit();
            String proSourceKey = sharedPreferences.
                getString(PRO_VERSION_SOURCE_KEY, Source.UNKNOWN.toString());
            String rootProSourceKey = sharedPreferences.
                getString(PRO_VERSION_ROOT_SOURCE_KEY, null);

            // Example: if the stored source is PRO_DOUBLE_DIALOG, first_buy_event (78) is logged
            // with it, and first_buy_thru_pro_double (95) is logged too. If it is UNKNOWN, neither
            // is logged.
            if (!proSourceKey.equals(Source.UNKNOWN.toString())) {
                mNotificationSender
                    .logItemWithString(78, SOURCE_KEY,
                        proSourceKey, "first_buy_event");
            }
            if (proSourceKey.equals(Source.PRO_DOUBLE_DIALOG.toString())) {
                mNotificationSender.logItem(95,
                    "first_buy_thru_pro_double");
            }
            if (rootProSourceKey != null) {
                mNotificationSender.logItemWithString(78, SOURCE_KEY,
                    rootProSourceKey, "first_buy_event");
            }
            if (sharedPreferences.getBoolean("how_to_unsubscribe_clicked", false)) {
                mNotificationSender.logItem(104,
                    "buy_after_unsubscribe");
            }
            AdsManager.getInstance(context).registerPushToken();
        }
    }

    /**
     * The order is: log the event, persist pro state, then notify billingAdsListener, so the
     * listener runs after the pro flag is saved.
     */
    public void callInUIPro() {
        mNotificationSender
            .logItem(14, "purchased_disable_ads");
        updatePro();
        billingAdsListener.onComplete();
    }

    /**
     * Each guard logs and returns without any callback, so the caller gets no signal that no
     * purchase flow started.
     */
    public void purchase(Activity activity, String skuId) {
        if (activity == null) {
            Log.e(TAG, "Activity context is null, cannot initiate purchase");
            return;
        }

        if (skuId == null || skuId.isEmpty()) {
            Log.e(TAG, "SKU ID is null or empty, cannot initiate purchase");
            return;
        }

        if (mBillingManager == null) {
            Log.e(TAG, "BillingManager is null, cannot initiate purchase");
            return;
        }

        if (!mBillingManager.isServiceConnected()) {
            Log.e(TAG, "Billing service is not connected, cannot initiate purchase");
            return;
        }

        mBillingManager.initiatePurchaseFlow(activity, skuId);

    }

    /**
     * Shares its monitor with loadSkuPrices, which it reaches through loadIfInitSkuPrice; Java
     * monitors are reentrant, so this does not deadlock. Owning any of the three listed products
     * makes the user pro.
     */
    public synchronized void loadInventory() {
        if (initialized && (mBillingManager.isPurchased(BillingConstants.PRO_PRODUCT_ID) || mBillingManager
                .isPurchased("com.sampledev.blur.donate") || mBillingManager
                .isPurchased(BillingConstants.PRO_SALE_PRODUCT_ID))) {
            mNotificationSender
                    .logItem(13, "disable_ads_best_user!");
            updatePro();
        }

        // Any exception while loading prices or sale state is swallowed, so it does not escape to
        // the setup callback that calls loadInventory.
        try {
            loadIfInitSkuPrice();
        } catch (Exception ignored) {
        }
    }

    public SkuPrices getPrices() {
        return skuPrices;
    }

    /**
     * Fetches twelve ProductDetails and writes prices in base/sale pairs. A pair is written only
     * when both entries exist; otherwise the earlier values stay. The yearly and monthly IDs come
     * from remote config, and their sale IDs add ".sale".
     */
    public synchronized void loadSkuPrices() {
        ProductDetails proSkuOnSaleObject = mBillingManager.
            getProductDetails(BillingConstants.PRO_SALE_PRODUCT_ID);
        ProductDetails proSkuObject = mBillingManager
            .getProductDetails(BillingConstants.PRO_PRODUCT_ID);
        ProductDetails weeklySkuObject = mBillingManager
            .getProductDetails(BillingConstants.PRO_SUB_ID_WEEKLY);
        ProductDetails weeklySkuOnSaleObject = mBillingManager
            .getProductDetails(BillingConstants.PRO_SUB_SALE_ID_WEEKLY);
        ProductDetails yearlySkuObject = mBillingManager
            .getProductDetails(mRemoteConfigManager.getYearlySkuId());
        ProductDetails yearlySkuOnSalePrice = mBillingManager
            .getProductDetails(mRemoteConfigManager.getYearlySkuId() + ".sale");
        ProductDetails trialV6MonthlySkuObject = mBillingManager
            .getProductDetails("blur.pro.trial.v6.monthly");
        ProductDetails trialV6MonthlySkuOnSaleObject = mBillingManager
            .getProductDetails("blur.pro.trial.v6.monthly.sale");
        ProductDetails monthlySkuObject = mBillingManager
            .getProductDetails(mRemoteConfigManager.getMonthlySkuId());
        ProductDetails monthlySkuOnSalePrice = mBillingManager
            .getProductDetails(mRemoteConfigManager.getMonthlySkuId() + ".sale");
        ProductDetails trialV2WeeklySkuObject = mBillingManager
            .getProductDetails("blur.pro.trial.v2.weakly");
        ProductDetails trialV2WeeklySkuOnSaleObject = mBillingManager
            .getProductDetails("blur.pro.trial.v2.weakly.sale");

        if (proSkuObject != null && proSkuOnSaleObject != null) {
            skuPrices.setAdsPrice(mBillingManager
                .getFormattedPrice(proSkuObject));
            skuPrices.setAdsSalePrice(mBillingManager
                .getFormattedPrice(proSkuOnSaleObject));
        }
        // The monthly product fills proPrice and the yearly one fills proFallbackPrice. Example:
        // monthly found but yearly null leaves both fields unchanged.
        if (monthlySkuObject != null && yearlySkuObject != null) {
            skuPrices.setProPrice(mBillingManager
                .getFormattedPrice(monthlySkuObject));
            skuPrices.setProFallbackPrice(mBillingManager
                .getFormattedPrice(yearlySkuObject));
        }
        if (monthlySkuOnSalePrice != null && yearlySkuOnSalePrice != null) {
            skuPrices.setProSalePrice(mBillingManager
                .getFormattedPrice(monthlySkuOnSalePrice));
            skuPrices.setProFallbackSalePrice(mBillingManager
                .getFormattedPrice(yearlySkuOnSalePrice));
        }
        if (weeklySkuObject != null && weeklySkuOnSaleObject != null) {
            skuPrices.setWeeklyPrice(mBillingManager
                .getFormattedPrice(weeklySkuObject));
            skuPrices.setWeeklySalePrice(mBillingManager
                .getFormattedPrice(weeklySkuOnSaleObject));
        }
        if (trialV2WeeklySkuObject != null && trialV2WeeklySkuOnSaleObject != null) {
            skuPrices.setTrialV2WeeklyPrice(mBillingManager
                .getFormattedPrice(trialV2WeeklySkuObject));
            skuPrices.setTrialV2WeeklySalePrice(mBillingManager
                .getFormattedPrice(trialV2WeeklySkuOnSaleObject));
        }

        if (trialV6MonthlySkuObject != null && trialV6MonthlySkuOnSaleObject != null) {
            skuPrices.setTrialV6MonthlyPrice(mBillingManager
                .getFormattedPrice(trialV6MonthlySkuObject));
            skuPrices.setTrialV6MonthlySalePrice(mBillingManager
                .getFormattedPrice(trialV6MonthlySkuOnSaleObject));

        }
        // The sale flag is recomputed on every load, so a sale that has ended is cleared here.
        if (isSale()) {
            skuPrices.enableSale();
        } else {
            SkuPrices.applySaleFlag(skuPrices, false);
        }
    }


    /**
     * Reloads the sale window from preferences on each call. Returns true only if neither pro
     * product is owned, the user is not ad-free and now is strictly inside the window. Each true
     * result logs sale_time_event.
     */
    public boolean isSale() {
        try {
            initDatesForSale();
        } catch (Exception ignored) {
        }
        if (!mBillingManager.isPurchased(BillingConstants.PRO_PRODUCT_ID) &&
            !mBillingManager.isPurchased(BillingConstants.PRO_SALE_PRODUCT_ID) &&
            !AdsManager.isAdFree(context) &&
            SaleDates.isInSale(startDate, endDate)) {
            mNotificationSender.logItem(38, "sale_time_event");
            return true;
        }
        return false;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * These two queries and the methods below pass straight through to BillingManager.
     */
    public boolean isFailed() {
        return mBillingManager.isInventoryInitializationFailed();
    }

    public boolean isInventoryInitialized() {
        return mBillingManager.isInventoryInitialized();
    }

    public void reloadInventoryFromServer(Runnable listener) {
        mBillingManager.reloadInventoryFromServer(listener);
    }

    public void setBillingAdsListener(AdsManager.AdCallback billingAdsListener) {
        this.billingAdsListener = billingAdsListener;
    }

    /**
     * Sets initialized without the setup callback, so later loadInventory and reloadPrices calls
     * go ahead.
     */
    public void initialized() {
        this.initialized = true;
    }

    public void setCancelledByUser(CancelledByUserListener cancelledByUser) {
        this.cancelledByUser = cancelledByUser;
    }

    public void fail() {
        mBillingManager.failInventory();
    }

    /**
     * Static helpers for the sale window. The string form is the pattern below, and the same
     * pattern is used for reading and writing.
     */
    public abstract static class SaleDates {

        /**
         * HH is the 24-hour hour, so "13:00:00" parses as 1 PM.
         */
        public static final DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("yyyy/MM/dd HH:mm:ss");

        /**
         * Both bounds are exclusive. Example: if now equals startDate exactly, isAfter is false
         * and the result is false.
         */
        public static boolean isInSale(DateTime startDate, DateTime endDate) {
            AbstractInstant now = DateTime.now();
            return now.isAfter(startDate) && now.isBefore(endDate);
        }

        public static String formatDate(DateTime date) {
            return dateFormatter.print(date);
        }

        public static DateTime parseDate(String date) {
            return DateTime.parse(date, dateFormatter);
        }

    }

    public interface BillingEventListener {
        void onSetupFinished();

        void onPurchaseSucceeded(String purchase);

        void onPurchaseCancelled();

        void onErrorCode(int errorCode);
    }


    public interface CancelledByUserListener {
        void onCancelledByUser();
    }

    /**
     * Holds formatted prices as strings. Each getter returns the sale price when saleActive is set
     * and that sale price is loaded, otherwise the base price, otherwise "". Example: saleActive
     * with weeklySalePrice null returns weeklyPrice.
     */
    public static class SkuPrices {
        public volatile String proPrice;
        public volatile String proFallbackPrice;
        public volatile String proSalePrice;
        public volatile String proFallbackSalePrice;
        public volatile String adsPrice;
        public volatile String adsSalePrice;
        public volatile String weeklyPrice;
        public volatile String weeklySalePrice;
        public volatile String trialV2WeeklyPrice;
        public volatile String trialV2WeeklySalePrice;
        public String trialV6MonthlySalePrice;
        public String trialV6MonthlyPrice;
        public volatile boolean saleActive = false;

        /**
         * Returns the value it was given, so callers can set the flag and test it in one
         * expression.
         */
        public static boolean applySaleFlag(SkuPrices prices, boolean saleActive) {
            prices.saleActive = saleActive;
            return saleActive;
        }

        /**
         * True when neither the yearly base price nor, during a sale, its sale price has been
         * loaded. The getter never returns null, so this cannot throw for missing prices.
         */
        public boolean isProFallbackPriceEmpty() {
            return getProFallbackPrice().isEmpty();
        }

        /**
         * Only turns the sale on; loadSkuPrices uses applySaleFlag with false to turn it off.
         */
        public SkuPrices enableSale() {
            this.saleActive = true;
            return this;
        }

        /**
         * The getters below repeat this fallback order: the sale price, then the base price, then
         * the empty string.
         */
        public String getProPrice() {
            if (saleActive && proSalePrice != null) {
                return proSalePrice;
            } else if (proPrice != null) {
                return proPrice;
            }
            return "";
        }

        public String getWeeklyPrice() {
            if (saleActive && weeklySalePrice != null) {
                return weeklySalePrice;
            } else {
                if (weeklyPrice != null) {
                    return weeklyPrice;
                }
                return "";
            }
        }

        public String getTrialV2WeeklyPrice() {
            if (saleActive && trialV2WeeklySalePrice != null) {
                return trialV2WeeklySalePrice;
            } else {
                if (trialV2WeeklyPrice != null) {
                    return trialV2WeeklyPrice;
                }
                return "";
            }
        }

        public String getTrialV6MonthlyPrice() {
            if (saleActive && trialV6MonthlySalePrice != null) {
                return trialV6MonthlySalePrice;
            } else {
                if (trialV6MonthlyPrice != null) {
                    return trialV6MonthlyPrice;
                }
                return "";
            }
        }

        public String getProFallbackPrice() {
            if (saleActive && proFallbackSalePrice != null) {
                return proFallbackSalePrice;
            } else {
                if (proFallbackPrice != null) {
                    return proFallbackPrice;
                }
                return "";
            }
        }

        /**
         * The setters return this, so calls can be chained. They store the value as given,
         * including null, which makes the getters fall back.
         */
        public SkuPrices setAdsPrice(String adsPrice) {
            this.adsPrice = adsPrice;
            return this;
        }

        public SkuPrices setTrialV6MonthlyPrice(String trialV6MonthlyPrice) {
            this.trialV6MonthlyPrice = trialV6MonthlyPrice;
            return this;
        }

        public SkuPrices setProPrice(String proPrice) {
            this.proPrice = proPrice;
            return this;
        }

        public SkuPrices setTrialV6MonthlySalePrice(String trialV6MonthlySalePrice) {
            this.trialV6MonthlySalePrice = trialV6MonthlySalePrice;
            return this;
        }

        public SkuPrices setProSalePrice(String proSalePrice) {
            this.proSalePrice = proSalePrice;
            return this;
        }

        public SkuPrices setAdsSalePrice(String adsSalePrice) {
            this.adsSalePrice = adsSalePrice;
            return this;
        }

        public SkuPrices setWeeklySalePrice(String weeklySalePrice) {
            this.weeklySalePrice = weeklySalePrice;
            return this;
        }

        public SkuPrices setTrialV2WeeklySalePrice(String trialV2WeeklySalePrice) {
            this.trialV2WeeklySalePrice = trialV2WeeklySalePrice;
            return this;
        }

        public SkuPrices setProFallbackSalePrice(String proFallbackSalePrice) {
            this.proFallbackSalePrice = proFallbackSalePrice;
            return this;
        }

        public SkuPrices setWeeklyPrice(String weeklyPrice) {
            this.weeklyPrice = weeklyPrice;
            return this;
        }

        public SkuPrices setTrialV2WeeklyPrice(String trialV2WeeklyPrice) {
            this.trialV2WeeklyPrice = trialV2WeeklyPrice;
            return this;
        }

        public SkuPrices setProFallbackPrice(String proFallbackPrice) {
            this.proFallbackPrice = proFallbackPrice;
            return this;
        }
    }
}
