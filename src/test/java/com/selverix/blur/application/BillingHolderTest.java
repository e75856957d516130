/*
 * Robolectric tests for the billing holder that a freshly built ads manager exposes. They check
 * that pro status comes only from a reported paid purchase or a streak grant, and that sale prices
 * apply only inside a stored sale window. Setup writes a temporary price catalog and points system
 * properties at it and at an absent remote-config file. It then clears the ads manager singleton
 * and drains the main looper so asynchronous setup is done before any assertion. Teardown clears
 * the properties and the singleton again, so no state leaks between tests.
 */
package com.selverix.blur.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.TestBillingResults;
import com.google.firebase.FirebaseApp;
import com.selverix.blur.billing.BillingManager;
import com.selverix.blur.model.Source;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import app.util.StreakManager;

/** Pro comes only from billing and the streak; the sale window decides sale ids and prices. */
@RunWith(RobolectricTestRunner.class)
public class BillingHolderTest {
    /**
     * Catalog key for every price assertion; the same id with ".sale" appended holds the sale
     * price.
     */
    private static final String YEARLY = RemoteConfigManager.yearlySkuId;

    private Context context;
    private AdsManager ads;
    private BillingHolder billing;

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        // What the installed app has at process start: its version and the default FirebaseApp.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionName = "1.0";
        FirebaseApp.initializeApp(context);
        File catalog = File.createTempFile("catalog", ".properties");
        catalog.deleteOnExit();
        try (FileWriter writer = new FileWriter(catalog)) {
            // Two prices for one product: "$39.99" is expected outside a sale and "$19.99" inside
            // one.
            writer.write(YEARLY + "=$39.99\n" + YEARLY + ".sale=$19.99\n");
        }
        System.setProperty("billing.catalog.file", catalog.getPath());
        // This file is never created, which matches the failed-fetch case in
        // RemoteConfigManagerTest where built-in values stay.
        System.setProperty("remote.config.file", new File(catalog.getParent(), "absent.properties").getPath());
        // Nulling the singleton makes getInstance build a new manager that reads the properties
        // just set, rather than reusing an earlier test's instance.
        AdsManager.instance = null;
        ads = AdsManager.getInstance(context);
        billing = ads.getBilling();
        // Runs posted main-thread work so billing setup has finished before isInitialized is
        // asserted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        System.clearProperty("billing.catalog.file");
        System.clearProperty("remote.config.file");
        AdsManager.instance = null;
    }

    /**
     * Dates go through SaleDates.formatDate so they match the format the holder reads back; commit
     * writes synchronously, so the next isSale call already sees them.
     */
    private void saleWindow(DateTime start, DateTime end) {
        context.getSharedPreferences("com.example.blur", Context.MODE_PRIVATE).edit()
                .putString("startDate", BillingHolder.SaleDates.formatDate(start))
                .putString("endDate", BillingHolder.SaleDates.formatDate(end))
                .commit();
    }

    @Test
    public void unpaidStoreShowsPricesAndACancelledPurchaseLeadsToTheSecondOffer() {
        assertTrue(billing.isInitialized());
        assertEquals("$39.99", billing.getPrices().getProFallbackPrice());
        assertFalse(AdsManager.isAdFree(context));

        AtomicBoolean secondOffer = new AtomicBoolean(false);
        // Registered before the purchase starts, so the cancelled result can reach it.
        ads.setPurchaseCancelled(() -> secondOffer.set(true));
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        ads.purchaseYearly(activity, Source.SELECT_PAGE);
        // Lets the billing flow deliver its result; with no purchase made in the test environment
        // the flow ends cancelled.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(secondOffer.get());
        assertFalse(AdsManager.isAdFree(context));
        assertFalse(context.getSharedPreferences("com.example.blur", Context.MODE_PRIVATE).getBoolean("proVersion", false));
    }

    @Test
    public void aPaidPurchaseMakesTheUserPro() throws Exception {
        // Only a test can pay: it hands BillingManager the purchase Play would report.
        Field field = BillingHolder.class.getDeclaredField("mBillingManager");
        // getDeclaredField reaches a private field, so access must be opened before reading it.
        field.setAccessible(true);
        BillingManager manager = (BillingManager) field.get(billing);
        // purchaseState 0 with acknowledged true is the paid, finished purchase; the signature is
        // left empty.
        Purchase purchase = new Purchase("{\"productId\":\"" + YEARLY + "\",\"purchaseState\":0,\"acknowledged\":true}", "");

        // An OK result plus the purchase list is delivered exactly as a store callback would be.
        manager.onPurchasesUpdated(TestBillingResults.ok(), Collections.singletonList(purchase));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(manager.isPurchased(YEARLY));
        assertTrue(AdsManager.isAdFree(context));
        assertTrue(context.getSharedPreferences("com.example.blur", Context.MODE_PRIVATE).getBoolean("proVersion", false));
    }

    @Test
    public void theStreakGivesProOnlyWhileStrikeIsEnabled() {
        StreakManager streak = ads.getConsentManager();
        streak.grantProWeek();
        assertTrue(AdsManager.isAdFree(context));

        // Pro is withdrawn at once without reloading anything, so isAdFree reads the flag on every
        // call.
        ads.getRemoteConfig().strikeEnabled = false;
        assertFalse(AdsManager.isAdFree(context));
    }

    @Test
    public void saleWindowGivesSalePricesOnlyInsideItAndNotToProUsers() {
        saleWindow(DateTime.now().minusDays(1), DateTime.now().plusDays(1));
        assertTrue(billing.isSale());
        // Prices are reloaded after each window change because the fallback price follows the
        // window.
        billing.loadSkuPrices();
        assertEquals("$19.99", billing.getPrices().getProFallbackPrice());

        // Both dates are in the past, so the window is over.
        saleWindow(DateTime.now().minusDays(3), DateTime.now().minusDays(1));
        assertFalse(billing.isSale());
        billing.loadSkuPrices();
        assertEquals("$39.99", billing.getPrices().getProFallbackPrice());

        saleWindow(DateTime.now().minusDays(1), DateTime.now().plusDays(1));
        // Inside an active window, a pro user is still not offered the sale.
        ads.getConsentManager().grantProWeek();
        assertFalse(billing.isSale());
    }
}
