package com.selverix.blur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.provider.FirebaseInitProvider;
import com.selverix.blur.application.AdsManager;
import com.selverix.blur.application.BillingHolder;
import com.selverix.blur.application.RemoteConfigManager;
import com.selverix.blur.dialog.ClosableDialog;
import com.selverix.blur.dialog.ProDialog;
import com.selverix.blur.dialog.ProDoubleDialog;
import com.selverix.blur.dialog.ProDoubleDialogBotanic;
import com.selverix.blur.dialog.ProDoubleDialogBotanicMonthly;
import com.selverix.blur.dialog.ProDoubleDialogBotanicWeekly;
import com.selverix.blur.dialog.ProDoubleDialogMonthly;
import com.selverix.blur.dialog.ProDoubleDialogWeekly;
import com.selverix.blur.model.Source;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Issue 11: the pro paywalls, offers and prompts run on the unpaid billing and ads stand-ins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProPurchaseJobsTest {
    static final String YEARLY = RemoteConfigManager.yearlySkuId;
    static final String MONTHLY = RemoteConfigManager.monthlySkuId;
    static final String WEEKLY_TRIAL = "blur.pro.trial.v2.weakly";
    static final String MONTHLY_TRIAL = "blur.pro.trial.v6.monthly";
    static final String WEEKLY = "com.sampledev.blur.pro.subscription.weakly";

    private Application app;
    private int eventsFrom = 0;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        AdsManager.instance = null;
        int closedPort;
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        System.setProperty("remote.config.file", write("remote-config", "search_url=http://127.0.0.1:" + closedPort
                + "/search\ncloud_prefix=http://127.0.0.1:" + closedPort + "\n"));
        // Every plan has its own price, the sale ones too, so a shown price names its product.
        System.setProperty("billing.catalog.file", write("catalog", YEARLY + "=$39.99\n" + YEARLY + ".sale=$19.99\n"
                + MONTHLY + "=$9.99\n" + MONTHLY + ".sale=$4.99\n" + WEEKLY_TRIAL + "=$2.49\n" + WEEKLY_TRIAL + ".sale=$1.19\n"
                + MONTHLY_TRIAL + "=$5.49\n" + MONTHLY_TRIAL + ".sale=$2.79\n" + WEEKLY + "=$3.29\n"
                + "com.sampledev.blur.pro.subscription.weekly.sale=$1.59\n"));
        // A returning user who saw the after-splash paywall a moment ago.
        prefs().edit().putInt("countLaunch", 4)
                .putString("lastTime", BillingHolder.SaleDates.formatDate(DateTime.now())).commit();
    }

    @After
    public void tearDown() {
        System.clearProperty("remote.config.file");
        System.clearProperty("billing.catalog.file");
        AdsManager.instance = null;
    }

    static String write(String name, String text) throws Exception {
        File f = File.createTempFile(name, ".properties");
        f.deleteOnExit();
        try (FileWriter w = new FileWriter(f)) {
            w.write(text);
        }
        return f.getAbsolutePath();
    }

    SharedPreferences prefs() {
        return app.getSharedPreferences("com.example.blur", Context.MODE_PRIVATE);
    }

    SelectActivity home() {
        SelectActivity activity = Robolectric.buildActivity(SelectActivity.class, new Intent(app, SelectActivity.class)).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Price tasks and ad loads run on their own threads; their results come through the main looper. */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                return;
            }
            idle();
        }
    }

    List<String> events() {
        List<String> names = new ArrayList<>();
        List<FirebaseAnalytics.LoggedEvent> logged = FirebaseAnalytics.getInstance(app).getLoggedEvents();
        for (FirebaseAnalytics.LoggedEvent e : logged.subList(eventsFrom, logged.size())) {
            names.add(e.name);
        }
        return names;
    }

    static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v == null || v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    /** Opens the paywall from the home screen's pro panel and waits for its prices. */
    ProDialog openPaywall(SelectActivity activity, String price) {
        activity.showProDialogClick(activity.findViewById(R.id.ll_pro));
        idle();
        ProDialog dialog = activity.proDialog;
        assertNotNull(dialog);
        waitFor(() -> dialog.getView() != null && texts(dialog.getView()).contains(price));
        assertTrue(dialog.getClass().getSimpleName() + " shows " + price, texts(dialog.getView()).contains(price));
        return dialog;
    }

    // Job 1 (and job 7's unsubscribe help): each variant the remote flags choose opens from the pro panel,
    // loads its prices (emptied first, so the dialog's own retry loads them), opens the unsubscribe help and
    // notes it where BillingHolder reads it, and its buy button buys the plan whose price it shows: the
    // stand-in store knows that product, so the flow starts and ends cancelled; the user stays unpaid and
    // the purchase source is stored where BillingHolder reads it.
    @Test
    public void paywallOfEachVariantBuysThePlanItShows() {
        Object[][] variants = {
                // new, different, weekly, buy button, shown price, purchase event, unsubscribe link, plan
                {true, false, false, R.id.layout_bootom, "$39.99", "buy_yearly_click_event", R.id.unsubscribe, 0},
                {true, true, false, R.id.pro_dialog_shine_layout, "$39.99", "buy_yearly_click_event", R.id.hint_unsubscribe_textview, 0},
                {false, true, false, R.id.upgrade, "$5.49", "buy_yearly_click_event", R.id.unsubscribe, 0},
                {false, false, false, R.id.purchase_button, "$5.49", "buy_yearly_click_event", R.id.unsubscribe, 0},
                {false, false, false, R.id.purchase_button, "$3.29", "buy_monthly_click_event", R.id.unsubscribe, R.id.monthly_plan_layout},
                {false, false, true, R.id.trial_weekly_button, "$2.49", "buy_weekly_click_event", R.id.how_to_unsubscribe, 0},
        };
        SelectActivity activity = home();
        RemoteConfigManager config = AdsManager.getInstance(app).getRemoteConfig();
        config.pricesRetryTimeout = 20;
        for (Object[] v : variants) {
            config.newProDialogEnabled = (Boolean) v[0];
            config.differentProEnabled = (Boolean) v[1];
            config.weeklyEnabled = (Boolean) v[2];
            AdsManager.getInstance(app).getBilling().getPrices().proFallbackPrice = null;
            eventsFrom = FirebaseAnalytics.getInstance(app).getLoggedEvents().size();

            prefs().edit().remove("how_to_unsubscribe_clicked").commit();
            ProDialog dialog = openPaywall(activity, (String) v[4]);
            dialog.getView().findViewById((Integer) v[6]).performClick();
            assertTrue(prefs().getBoolean("how_to_unsubscribe_clicked", false));
            assertEquals("https://support.google.com/googleplay/answer/7018481",
                    shadowOf(app).getNextStartedActivity().getDataString());
            if ((Integer) v[7] != 0) {
                dialog.getView().findViewById((Integer) v[7]).performClick();
            }
            dialog.getView().findViewById((Integer) v[3]).performClick();
            idle();

            assertTrue(events().contains(v[5]));
            assertTrue(dialog.getClass().getSimpleName(), events().contains("user_cancelled_purchase"));
            assertFalse(events().contains("billing_event_error"));
            assertEquals("SELECT_PAGE", prefs().getString("proSourceKey", null));
            assertFalse(AdsManager.isAdFree(app));
            dialog.dismissAllowingStateLoss();
            idle();
        }
    }

    // Job 1, error path: with no price and no retry the paywall is not built; the notice says billing
    // was not reached, and its OK closes it.
    @Test
    public void withoutPricesAndRetryTheBillingNoticeShowsInstead() {
        SelectActivity activity = home();
        AdsManager.getInstance(app).getRemoteConfig().pricesRetryEnabled = false;
        AdsManager.getInstance(app).getBilling().getPrices().proFallbackPrice = null;

        activity.showProDialogClick(activity.findViewById(R.id.ll_pro));
        idle();

        assertTrue(activity.proDialog == null);
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        notice.findViewById(R.id.ok_button).performClick();
        assertFalse(notice.isShowing());
    }

    // Job 8: inside the stored sale window the paywall shows the sale price and buys the ".sale" product
    // that price belongs to; the window is read where the sale push writes it.
    @Test
    public void saleWindowShowsAndBuysSalePlans() {
        prefs().edit().putString("startDate", BillingHolder.SaleDates.formatDate(DateTime.now().minusHours(1)))
                .putString("endDate", BillingHolder.SaleDates.formatDate(DateTime.now().plusHours(1))).commit();
        SelectActivity activity = home();

        ProDialog dialog = openPaywall(activity, "$1.19");
        dialog.getView().findViewById(R.id.trial_weekly_button).performClick();
        idle();

        assertTrue(events().contains("sale_time_event"));
        assertTrue(events().contains("user_cancelled_purchase"));
        assertFalse(events().contains("billing_event_error"));
    }

    // Job 2: a cancelled purchase opens the variant's second offer (plain, then botanic by the remote flag);
    // a second cancel there does not stack another; closing the paywall opens it too when enabled.
    @Test
    public void cancelledPurchaseAndClosedPaywallOpenTheSecondOffer() {
        SelectActivity activity = home();
        RemoteConfigManager config = AdsManager.getInstance(app).getRemoteConfig();
        config.userCanceledDialogEnabled = true;
        for (boolean botanic : new boolean[]{false, true}) {
            config.newProDoubleDialogEnabled = botanic;
            int buy = botanic ? R.id.pro_dialog_weekly_purchase_button : R.id.btnPro;
            config.proDoubleDialogEnabled = false;
            ProDialog paywall = openPaywall(activity, "$2.49");
            paywall.getView().findViewById(R.id.trial_weekly_button).performClick();
            idle();

            assertTrue(paywall.isProDoubleShowing());
            Dialog offer = ShadowDialog.getLatestDialog();
            assertTrue(texts(offer.getWindow().getDecorView()).contains("$2.49"));
            offer.findViewById(buy).performClick();
            idle();
            assertEquals("PRO_DOUBLE_DIALOG", prefs().getString("proSourceKey", null));
            assertTrue(offer == ShadowDialog.getLatestDialog() && offer.isShowing());
            paywall.dismissAllowingStateLoss();
            idle();
            assertFalse(offer.isShowing());

            config.proDoubleDialogEnabled = true;
            paywall = openPaywall(activity, "$2.49");
            paywall.getView().findViewById(R.id.start_trial_action_botanic).performClick();
            idle();
            assertTrue(paywall.isProDoubleShowing());
            paywall.dismissAllowingStateLoss();
            idle();
        }
        assertFalse(AdsManager.isAdFree(app));
    }

    // Job 2, closing: one Back press (its down and its up) on each second offer, with the after-paywall ad on,
    // shows the pro ad once and then closes the offer and runs its close handler once.
    @Test
    public void oneBackPressOnTheSecondOfferShowsOneAdAndClosesOnce() throws Exception {
        System.setProperty("remote.config.file", write("remote-config", "after_pro_dialog_ads_enabled=true\n"));
        AdsManager ads = AdsManager.getInstance(app);
        ads.initAdMob();
        SelectActivity activity = home();
        BillingHolder.SkuPrices prices = ads.getBilling().getPrices();
        RemoteConfigManager config = ads.getRemoteConfig();
        ClosableDialog[] offers = {
                new ProDoubleDialogBotanic(activity, new Dialog(activity), prices, Source.SELECT_PAGE, config, false),
                new ProDoubleDialogBotanicWeekly(activity, new Dialog(activity), prices, Source.SELECT_PAGE, config, false),
                new ProDoubleDialogBotanicMonthly(activity, new Dialog(activity), prices, Source.SELECT_PAGE, config, false),
                new ProDoubleDialog(activity, new Dialog(activity), prices, Source.SELECT_PAGE, config),
                new ProDoubleDialogWeekly(activity, new Dialog(activity), prices, Source.SELECT_PAGE, config),
                new ProDoubleDialogMonthly(activity, new Dialog(activity), prices, Source.SELECT_PAGE, config),
        };
        for (ClosableDialog offer : offers) {
            waitFor(() -> ads.proAd != null);
            int[] closed = {0};
            offer.setOnCloseHandler(v -> closed[0]++);
            offer.setShowAds(true);
            offer.show();
            Dialog shown = ShadowDialog.getLatestDialog();
            eventsFrom = FirebaseAnalytics.getInstance(app).getLoggedEvents().size();

            shown.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            shown.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            idle();

            String name = offer.getClass().getSimpleName();
            assertEquals(name, 1, Collections.frequency(events(), "ads_loaded_and_showed"));
            assertEquals(name, 1, closed[0]);
            assertFalse(name, offer.isShowing());
        }
    }

    // Job 3: the after-splash paywall (the one that asks for ads) shows the pro interstitial when closed and
    // goes away once the ad is dismissed; before processing, a returning user sees the gallery interstitial
    // and the editor opens after it, while a new user skips the ad straight to the editor.
    @Test
    public void interstitialsAfterThePaywallAndBeforeProcessing() throws Exception {
        System.setProperty("remote.config.file", write("remote-config", "after_pro_dialog_ads_enabled=true\n"));
        prefs().edit().putString("lastTime", BillingHolder.SaleDates.formatDate(DateTime.now().minusHours(2))).commit();
        AdsManager ads = AdsManager.getInstance(app);
        ads.initAdMob();
        waitFor(() -> ads.proAd != null && ads.galleryLoader.isLoaded());
        SelectActivity activity = home();
        ProDialog paywall = activity.proDialog;
        assertNotNull(paywall);
        waitFor(() -> texts(paywall.getView()).contains("$2.49"));

        paywall.getView().findViewById(R.id.start_trial_action_botanic).performClick();
        idle();
        assertTrue(events().contains("ads_loaded_and_showed"));
        assertFalse(paywall.isAdded());

        for (int launches : new int[]{5, 1}) {
            prefs().edit().putInt("countLaunch", launches).commit();
            eventsFrom = FirebaseAnalytics.getInstance(app).getLoggedEvents().size();
            activity.imageUri = android.net.Uri.parse("file:///photo.jpg");
            activity.processImage();
            idle();
            assertEquals(launches > 1, events().contains("ads_loaded_and_showed"));
            Intent editor = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(SmartProcessingActivity.class.getName(), editor.getComponent().getClassName());
            assertEquals(activity.imageUri, editor.getParcelableExtra("imageUri"));
            waitFor(() -> ads.galleryLoader.isLoaded());
        }
    }

    // Job 7: a purchase from the paywall that a test pays makes the user pro and logs its source; Settings
    // then offers the pro info, whose manage link opens ProManage and from there Play's subscriptions.
    @Test
    public void paidUserSeesProInfoAndManagesTheSubscription() throws Exception {
        SelectActivity activity = home();
        ProDialog paywall = openPaywall(activity, "$2.49");
        paywall.getView().findViewById(R.id.trial_weekly_button).performClick();
        idle();
        java.lang.reflect.Field field = BillingHolder.class.getDeclaredField("mBillingManager");
        field.setAccessible(true);
        com.selverix.blur.billing.BillingManager store = (com.selverix.blur.billing.BillingManager) field.get(AdsManager.getInstance(app).getBilling());
        store.onPurchasesUpdated(com.android.billingclient.api.TestBillingResults.ok(), java.util.Collections.singletonList(
                new com.android.billingclient.api.Purchase("{\"productId\":\"" + WEEKLY_TRIAL + "\",\"purchaseState\":0,\"acknowledged\":true}", "")));
        idle();
        assertTrue(AdsManager.isAdFree(app));
        assertFalse(paywall.isAdded());
        List<FirebaseAnalytics.LoggedEvent> logged = FirebaseAnalytics.getInstance(app).getLoggedEvents();
        assertTrue(logged.stream().anyMatch(e -> e.name.equals("first_buy_event") && "SELECT_PAGE".equals(e.params.getString("source"))));

        AdsManager.getInstance(app).getRemoteConfig().manageSubscriptionEnabled = false;
        activity.moreClick(null);
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.update_to_pro).performClick();
        idle();
        ProDialog info = (ProDialog) activity.getSupportFragmentManager().findFragmentByTag("example_dialog");
        info.getView().findViewById(R.id.manage_pro).performClick();
        idle();
        Dialog manage = ((androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ProManage")).getDialog();
        manage.findViewById(R.id.imageCancel).performClick();
        manage.findViewById(R.id.buttonManageSubsYearly).performClick();
        assertEquals("https://play.google.com/store/account/subscriptions", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    // Job 5: on the home screen the native ad loads into its view in place of the fallback picture; when a
    // load fails, the fallback picture comes back.
    @Test
    public void homeNativeAdShowsAndAFailedLoadShowsTheFallbackImage() throws Exception {
        System.setProperty("remote.config.file", write("remote-config", "strike_enabled=false\n"));
        AdsManager ads = AdsManager.getInstance(app);
        ads.initAdMob();
        waitFor(() -> ads.galleryLoader.isLoaded());
        SelectActivity activity = home();
        waitFor(() -> activity.findViewById(R.id.adv_baner).getVisibility() == View.VISIBLE);

        assertNotNull(activity.nativeAdLoader);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adv_baner).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.baseImage).getVisibility());
        activity.onAdFailedToLoad(3);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.baseImage).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.adv_baner).getVisibility());
    }
}
