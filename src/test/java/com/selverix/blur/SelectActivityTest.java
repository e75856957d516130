package com.selverix.blur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.provider.FirebaseInitProvider;
import com.selverix.blur.application.AdsManager;
import com.selverix.blur.application.BillingHolder;
import com.selverix.blur.application.RemoteConfigManager;
import com.selverix.blur.dialog.IntroDialog;
import com.selverix.blur.dialog.ProTrialFullScreenSaleDialogHandler;
import com.selverix.blur.dialog.ProTrialFullScreenSaleDialogHandlerEldarWeekly;
import com.selverix.blur.dialog.StrikeDialog;
import com.selverix.blur.model.QueriesType;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import server.ImageServer;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The home screen jobs (issue 7), each started from SelectActivity, the launcher. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelectActivityTest {

    private Application app;
    private String baseSettings;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        AdsManager.instance = null;
        // Glide is a process-wide singleton: a new one uses this test's cache folder
        com.bumptech.glide.Glide.tearDown();
        // The settings point the app at a loopback port nothing listens on: network jobs fail quietly.
        int closedPort;
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        baseSettings = "search_url=http://127.0.0.1:" + closedPort + "/search\n"
                + "cloud_prefix=http://127.0.0.1:" + closedPort + "\n";
        settings("");
    }

    @After
    public void tearDown() {
        System.clearProperty("remote.config.file");
        AdsManager.instance = null;
    }

    /** Remote-config values for this test, read by the app's remote-config fetch. */
    private void settings(String extra) throws Exception {
        File f = File.createTempFile("remote-config", ".properties");
        f.deleteOnExit();
        try (FileWriter w = new FileWriter(f)) {
            w.write(baseSettings + extra);
        }
        System.setProperty("remote.config.file", f.getAbsolutePath());
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("com.example.blur", Context.MODE_PRIVATE);
    }

    private SelectActivity launch(Intent intent) {
        ActivityController<SelectActivity> c = Robolectric.buildActivity(SelectActivity.class, intent).setup();
        idle();
        return c.get();
    }

    private SelectActivity launch() {
        return launch(new Intent(app, SelectActivity.class));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private List<String> events() {
        List<String> names = new ArrayList<>();
        for (FirebaseAnalytics.LoggedEvent e : FirebaseAnalytics.getInstance(app).getLoggedEvents()) {
            names.add(e.name);
        }
        return names;
    }

    /**
     * The process has already fetched the remote config (SelectActivity reads several flags in onCreate,
     * before a cold start's fetch completes): returns the config whose values the test may then set.
     */
    private RemoteConfigManager warmProcess() {
        AdsManager ads = AdsManager.getInstance(app);
        idle();
        return ads.getRemoteConfig();
    }

    /** Makes the next launch a later one (no intro). */
    private void launchedBefore() {
        prefs().edit().putInt("countLaunch", 1).commit();
    }

    /** Installs an app whose activity takes the given action (and mime type or scheme). */
    private void install(String pkg, String action, String mimeType, String scheme) throws Exception {
        ComponentName cn = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(cn);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (mimeType != null) filter.addDataType(mimeType);
        if (scheme != null) filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(cn, filter);
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    private static Dialog lastDialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static View findByText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findByText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void click(Activity a, int textRes) {
        findByText(a.getWindow().getDecorView(), a.getString(textRes)).performClick();
        idle();
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
    }

    private String eventParam(String name, String key) {
        String value = null;
        for (FirebaseAnalytics.LoggedEvent e : FirebaseAnalytics.getInstance(app).getLoggedEvents()) {
            if (e.name.equals(name) && e.params != null) value = String.valueOf(e.params.get(key));
        }
        return value;
    }

    /** The texts shown in every window (activity, dialogs, popups). */
    private static String shownTexts() {
        StringBuilder sb = new StringBuilder();
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            collect(root, sb);
        }
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    /** Presses the intro's Next until the intro closes (at most ten times). */
    private static void nextThroughIntro(IntroDialog intro) {
        View next = intro.getView().findViewById(R.id.next_button);
        for (int i = 0; i < 10 && intro.isAdded(); i++) {
            next.performClick();
            idleFor(1000);
        }
    }

    // Job 1 and 2: first launch shows the intro; Next through its pages closes it; consent is required, so
    // the consent form shows, and its dismissal starts the ads, loads the native ad and shows the tooltip.
    // A second launch (a new process) counts 2 in the one prefs file AdsManager reads, shows no intro and,
    // consent being obtained, starts the ads at once.
    @Test
    public void firstLaunchIntroConsentTooltipThenSecondLaunch() throws Exception {
        settings("strike_enabled=false\n");
        SelectActivity first = launch();
        assertEquals(1, prefs().getInt("countLaunch", 0));
        assertEquals("NEW", AdsManager.getInstance(app).getLaunchStatus());
        IntroDialog intro = (IntroDialog) first.getSupportFragmentManager().findFragmentByTag("intro");
        assertNotNull(intro);
        assertTrue(intro.isVisible());
        assertFalse(AdsManager.getInstance(app).getInitStarted().get());
        assertTrue(AdsManager.getInstance(app).isConsentReady());

        nextThroughIntro(intro);
        assertFalse(intro.isAdded());
        List<String> events = events();
        assertTrue(events.contains("show_eea_dialog_event"));
        assertTrue(events.contains("consent_form_closed"));
        assertEquals(3, UserMessagingPlatform.getConsentInformation(app).getConsentStatus());
        assertTrue(AdsManager.getInstance(app).getInitStarted().get());
        assertNotNull(first.nativeAdLoader);
        idleFor(2000);
        assertTrue(shownTexts().contains(app.getString(R.string.choose_photo_tooltip)));
        // the cold start's top-query prefetch had no server to reach: it failed quietly
        assertTrue(events().contains("init_queries"));
        assertFalse(prefs().getBoolean(QueriesType.BLUR.name(), false));

        AdsManager.instance = null;
        SelectActivity second = launch();
        assertEquals(2, prefs().getInt("countLaunch", 0));
        assertEquals("OLD", AdsManager.getInstance(app).getLaunchStatus());
        assertNull(second.getSupportFragmentManager().findFragmentByTag("intro"));
        assertTrue(AdsManager.getInstance(app).getInitStarted().get());
        assertTrue(events().contains("non_eea_dialog_event"));
    }

    // Job 1: with the after-intro paywall on but not for this user, Next on the last page closes the intro.
    @Test
    public void introClosesWhenTheAfterIntroPaywallIsNotForThisUser() throws Exception {
        settings("strike_enabled=false\nafter_pro_dialog_ads_enabled=true\nrich_enabled=true\n");
        prefs().edit().putBoolean("is_rich_user_key", false).commit();
        warmProcess().richUserDefault = false;
        SelectActivity first = launch();
        IntroDialog intro = (IntroDialog) first.getSupportFragmentManager().findFragmentByTag("intro");
        nextThroughIntro(intro);
        assertFalse(intro.isAdded());
        assertFalse(events().contains("show_after_intro_pro_dialog"));
    }

    // Job 3: "choose photo" with the media permission denied opens the system picker (request 1); a
    // cancelled pick only closes the loading dialog. Granted, it opens the in-app gallery (888); its
    // result 3 opens the system picker, whose uri goes on to the editor; a gallery pick goes to the
    // editor with both uris; the editor's result may open the auto-rate dialog.
    @Test
    public void choosePhotoToEditorAndBack() throws Exception {
        launchedBefore();
        SelectActivity a = launch();
        ShadowActivity sa = shadowOf(a);
        install("com.example.picker", Intent.ACTION_GET_CONTENT, "image/*", null);

        a.findViewById(R.id.iv_query).performClick();
        idle();
        ShadowActivity.IntentForResult picker = sa.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals(1, picker.requestCode);
        assertTrue(a.adsLoadingDialog.isShowing());
        sa.receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertFalse(a.adsLoadingDialog.isShowing());
        assertNull(sa.getNextStartedActivityForResult());

        shadowOf(app).grantPermissions("android.permission.READ_MEDIA_IMAGES");
        a.findViewById(R.id.baseImage).performClick();
        idle();
        ShadowActivity.IntentForResult gallery = sa.getNextStartedActivityForResult();
        assertEquals(GalleryActivity.class.getName(), gallery.intent.getComponent().getClassName());
        assertEquals(888, gallery.requestCode);
        assertEquals(QueriesType.BLUR, gallery.intent.getSerializableExtra("type"));
        sa.receiveResult(gallery.intent, 3, null);
        idle();
        picker = sa.getNextStartedActivityForResult();
        assertEquals(1, picker.requestCode);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        sa.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        idle();
        ShadowActivity.IntentForResult editor = sa.getNextStartedActivityForResult();
        assertEquals(SmartProcessingActivity.class.getName(), editor.intent.getComponent().getClassName());
        assertEquals(101, editor.requestCode);
        assertEquals(picked, editor.intent.getParcelableExtra("imageUri"));

        a.findViewById(R.id.iv_query).performClick();
        idle();
        gallery = sa.getNextStartedActivityForResult();
        Uri web = Uri.parse("http://127.0.0.1/images/a.jpg"), thumb = Uri.parse("http://127.0.0.1/thumbs/a.jpg");
        sa.receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().putExtra("imageUri", web).putExtra("backgroundFailoverUri", thumb));
        idle();
        editor = sa.getNextStartedActivityForResult();
        assertEquals(web, editor.intent.getParcelableExtra("imageUri"));
        assertEquals(thumb, editor.intent.getParcelableExtra("backgroundFailoverUri"));

        sa.receiveResult(editor.intent, Activity.RESULT_OK,
                new Intent().putExtra("mProcessingCount", 1).putExtra("mShowedAtThisSession", false));
        idle();
        assertNull(a.imageUri);
        assertTrue(events().contains("auto_rate_event"));
        assertTrue(lastDialog().isShowing());
        assertNotNull(lastDialog().findViewById(R.id.five_star_5));
    }

    // Job 4: the second day of the streak shows one status panel; the third grants the streak's pro week and
    // shows both panels and the strike container, whose click marks the streak and opens StrikeDialog.
    // Recreating the screen does not turn the streak's pro into billing pro.
    @Test
    public void dailyStreakPanelsAndDialog() {
        launchedBefore();
        SharedPreferences streak = app.getSharedPreferences("DailyStreakPrefs_JodaTime_V2", Context.MODE_PRIVATE);
        String yesterday = LocalDate.now().minusDays(1).toString();
        streak.edit().putString("lastOpenDateString", yesterday).putInt("streakCount", 1).commit();
        SelectActivity day2 = launch();
        assertEquals(View.VISIBLE, day2.statusPanel.getVisibility());
        assertEquals(View.GONE, day2.secondaryStatusPanel.getVisibility());
        assertEquals(View.GONE, day2.strikeContainer.getVisibility());
        assertEquals(day2.getString(R.string.consent_status_not_answered), day2.statusTitle.getText().toString());

        streak.edit().putString("lastOpenDateString", yesterday).putInt("streakCount", 2).commit();
        SelectActivity day3 = launch();
        assertEquals(View.VISIBLE, day3.secondaryStatusPanel.getVisibility());
        assertEquals(View.VISIBLE, day3.strikeContainer.getVisibility());
        assertEquals(day3.getString(R.string.consent_strike_default), day3.strikeText.getText().toString());
        assertTrue(AdsManager.isAdFree(day3));

        day3.strikeContainer.performClick();
        idle();
        assertTrue(events().contains("strike_activate_click"));
        assertTrue(AdsManager.getInstance(app).getConsentManager().isStreakActivated());
        assertEquals(day3.getString(R.string.strike_free), day3.strikeText.getText().toString());
        StrikeDialog dialog = (StrikeDialog) day3.getSupportFragmentManager().findFragmentByTag("pro_watermark");
        assertTrue(dialog.getDialog().isShowing());
        assertEquals(day3.getString(R.string.streak_dialog_title_third_day),
                ((TextView) dialog.getDialog().findViewById(R.id.streak_title)).getText().toString());

        // a recreated screen keeps the streak's pro as it is: it does not become billing pro
        Robolectric.buildActivity(SelectActivity.class).setup().recreate();
        idle();
        assertFalse(AdsManager.getInstance(app).isProActive());
    }

    // Job 5: the settings dialog's e-mail, links, subscription page, consent form, ad-personalisation box,
    // Instagram, and the watermark box: the paywall for a non-pro user, a stored choice for a pro one.
    @Test
    public void settingsDialog() throws Exception {
        launchedBefore();
        prefs().edit().putString("persisted_consent_status", "NON_PERSONALIZED").commit();
        SelectActivity a = launch();
        click(a, R.string.home_more);
        Dialog settings = lastDialog();
        assertFalse(((CheckBox) settings.findViewById(R.id.adPersonalisation)).isChecked());

        settings.findViewById(R.id.suggest_improvement).performClick();
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getData().toString().contains("support@blurapp.example"));
        settings.findViewById(R.id.privacy).performClick();
        assertEquals("https://blurapp.example/privacy-policy.html", nextStarted().getDataString());
        settings.findViewById(R.id.terms).performClick();
        assertEquals("https://blurapp.example/terms-of-service.html", nextStarted().getDataString());
        settings.findViewById(R.id.unsubscribe).performClick();
        assertEquals("https://support.google.com/googleplay/answer/7018481", nextStarted().getDataString());
        settings.findViewById(R.id.manage_subscription).performClick();
        assertEquals("https://play.google.com/store/account/subscriptions", nextStarted().getDataString());
        settings.findViewById(R.id.instagram).performClick();
        assertTrue(nextStarted().getDataString().contains("instagram.com"));
        assertTrue(events().containsAll(java.util.Arrays.asList("unsubscribe_event", "manage_subscription_click", "redirect_to_instagram")));

        settings.findViewById(R.id.change_consent).performClick();
        idle();
        assertEquals(3, UserMessagingPlatform.getConsentInformation(app).getConsentStatus());
        assertTrue(AdsManager.getInstance(app).getInitStarted().get());
        assertFalse(prefs().contains("persisted_consent_status"));

        CheckBox watermark = settings.findViewById(R.id.addWatermarkCheckBox);
        assertTrue(watermark.isChecked());
        watermark.performClick();
        idle();
        assertTrue(watermark.isChecked());
        assertEquals("WATERMARK_SETTINGS_DIALOG", eventParam("show_pro_full_screen_dialog_event", "source"));
        assertNotNull(a.proDialog);

        AdsManager.getInstance(app).getConsentManager().grantProWeek();
        click(a, R.string.home_more);
        assertTrue(((CheckBox) lastDialog().findViewById(R.id.adPersonalisation)).isChecked());
        watermark = lastDialog().findViewById(R.id.addWatermarkCheckBox);
        assertFalse(watermark.isChecked());
        watermark.performClick();
        assertTrue(prefs().getBoolean("watermark_settings_enabled", false));
        assertTrue(prefs().getBoolean("watermark_settings_enabled_edited", false));
    }

    // Job 6: rate from the home screen. Stars: five stars opens the store page (in-app review off); one star
    // shows the comment box, whose text is logged; back is "later". The plain dialog with in-app review on:
    // the review flow fails here (no Play Store) and the store page opens once.
    @Test
    public void rateDialogs() {
        launchedBefore();
        SelectActivity a = launch();
        click(a, R.string.home_rate);
        lastDialog().findViewById(R.id.five_star_5).performClick();
        idle();
        assertEquals("SELECT_PAGE", eventParam("user_likes_it", "source"));
        assertTrue(prefs().getBoolean("rated", false));
        assertEquals("market://details?id=com.selverix.blur", nextStarted().getDataString());
        assertFalse(lastDialog().isShowing());

        click(a, R.string.home_rate);
        Dialog rate = lastDialog();
        rate.findViewById(R.id.one_star_1).performClick();
        assertEquals(View.VISIBLE, rate.findViewById(R.id.neg_linear_layout).getVisibility());
        assertTrue(prefs().getBoolean("bad_rate", false));
        ((EditText) rate.findViewById(R.id.et_review)).setText("  too slow  ");
        rate.findViewById(R.id.btn_negative).performClick();
        assertEquals("too slow", eventParam("user_provides_review_event", "app_review"));
        assertFalse(rate.isShowing());

        click(a, R.string.home_rate);
        rate = lastDialog();
        rate.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(prefs().getBoolean("later_rate", false));
        assertTrue(events().containsAll(java.util.Arrays.asList("disable_back_for_rate", "user_doesnt_like_it")));
        assertFalse(rate.isShowing());

        RemoteConfigManager config = AdsManager.getInstance(app).getRemoteConfig();
        config.starsRatingEnabled = false;
        config.inAppReviewEnabled = true;
        click(a, R.string.home_rate);
        lastDialog().findViewById(R.id.btn_like).performClick();
        idle();
        assertEquals("market://details?id=com.selverix.blur", nextStarted().getDataString());
        assertNull(nextStarted());
        assertTrue(events().contains("user_rate_fail_in_app"));
    }

    // Job 7: back opens the exit dialog, whose cancel stays; the back button's exit dialog finishes.
    @Test
    public void exitDialog() {
        launchedBefore();
        SelectActivity a = launch();
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        Dialog exit = lastDialog();
        assertTrue(exit.isShowing());
        exit.findViewById(R.id.exit_cancel).performClick();
        assertFalse(exit.isShowing());
        assertFalse(a.isFinishing());

        a.findViewById(R.id.back).performClick();
        exit = lastDialog();
        assertTrue(exit.isShowing());
        exit.findViewById(R.id.exit_finish).performClick();
        assertFalse(exit.isShowing());
        assertTrue(a.isFinishing());
        assertTrue(events().contains("backpress_close_event"));
    }

    // Job 8: a sale launch (saleOpen, billing ready, within the stored sale window) changes the pro banner
    // and opens the sale paywall instead of the after-splash one. Later launches past the threshold and the
    // interval open the after-splash paywall the flags choose; one right after does not.
    @Test
    public void saleAndAfterSplashPaywalls() {
        launchedBefore();
        prefs().edit().putString("lastTime", BillingHolder.SaleDates.formatDate(DateTime.now().minusHours(2)))
                .putString("startDate", BillingHolder.SaleDates.formatDate(DateTime.now().minusDays(1)))
                .putString("endDate", BillingHolder.SaleDates.formatDate(DateTime.now().plusDays(1))).commit();
        RemoteConfigManager config = warmProcess();
        assertTrue(AdsManager.getInstance(app).getBilling().isInitialized());
        SelectActivity sale = launch(new Intent(app, SelectActivity.class).putExtra("saleOpen", true));
        assertEquals(R.drawable.pro_panel_sale, shadowOf(((ImageView) sale.findViewById(R.id.pro_panel_icon)).getDrawable()).getCreatedFromResId());
        assertEquals(sale.getString(R.string.pro_panel_sale_text), ((TextView) sale.findViewById(R.id.pro_panel_text)).getText().toString());
        assertTrue(events().contains("open_after_notification_event"));
        assertEquals("SELECT_PAGE", eventParam("show_pro_full_screen_dialog_event", "source"));
        assertFalse(sale.afterSplashShown);

        prefs().edit().putString("startDate", "2019/01/01 00:00:00").putString("endDate", "2019/01/01 00:00:00").commit();
        SelectActivity weekly = launch();
        assertTrue(weekly.afterSplashShown);
        assertTrue(weekly.proDialog instanceof ProTrialFullScreenSaleDialogHandlerEldarWeekly);
        assertEquals("AFTER_SPLASH_DIALOG", eventParam("show_pro_full_screen_dialog_event", "source"));

        assertFalse(launch().afterSplashShown);

        config.weeklyEnabled = false;
        config.differentProEnabled = false;
        prefs().edit().putString("lastTime", BillingHolder.SaleDates.formatDate(DateTime.now().minusHours(2))).commit();
        SelectActivity plain = launch();
        assertTrue(plain.afterSplashShown);
        assertTrue(plain.proDialog instanceof ProTrialFullScreenSaleDialogHandler);
    }

    // Job 9: Instagram opens the app when installed, else the web page; with the remote flag, TikTok takes
    // its place.
    @Test
    public void socialLinks() throws Exception {
        launchedBefore();
        SelectActivity a = launch();
        a.findViewById(R.id.instagram_switch_layout).performClick();
        Intent web = nextStarted();
        assertNull(web.getPackage());
        assertEquals("http://instagram.com/example_account", web.getDataString());
        install("com.instagram.android", Intent.ACTION_VIEW, null, "http");
        a.findViewById(R.id.instagram_switch_layout).performClick();
        assertEquals("com.instagram.android", nextStarted().getPackage());

        warmProcess().tiktokEnabled = true;
        SelectActivity tiktok = launch();
        assertTrue(((TextView) tiktok.findViewById(R.id.textView4)).getText().toString().contains("TikTok"));
        assertEquals(R.drawable.logo_tiktok,
                shadowOf(((ImageView) tiktok.findViewById(R.id.imageView21)).getDrawable()).getCreatedFromResId());
        tiktok.findViewById(R.id.instagram_switch_layout).performClick();
        assertEquals("https://vm.tiktok.com/EXAMPLE/", nextStarted().getDataString());
        assertTrue(events().contains("redirect_to_tiktok"));
    }

    // Job 10: with the settings fetched (a cold start still has the defaults, see job 1), the start's
    // warm-up preloads the images from the server stand-in once and the top-query prefetch stores both
    // types; a later start does neither again.
    @Test
    public void warmUpAndTopQueries() throws Exception {
        launchedBefore();
        ImageServer server = new ImageServer(new File("stubs/server/index"), "u", "p");
        int port = server.start(0);
        try {
            settings("search_url=http://127.0.0.1:" + port + "/search\ncloud_prefix=http://127.0.0.1:" + port
                    + "\nsearch_app_auth_username=u\nsearch_app_auth_password=p\n");
            warmProcess();
            launch();
            assertTrue(prefs().getBoolean("warpup", false));
            waitFor(() -> prefs().getBoolean(QueriesType.BLUR.name(), false) && prefs().getBoolean(QueriesType.BACKGROUND.name(), false));
            assertTrue(prefs().getBoolean(QueriesType.BLUR.name(), false));
            assertTrue(prefs().getBoolean(QueriesType.BACKGROUND.name(), false));
            File glideCache = new File(app.getCacheDir(), "image_manager_disk_cache");
            waitFor(() -> glideCache.list() != null && glideCache.list().length >= 8);
            assertTrue(glideCache.list().length >= 8);

            int initQueries = java.util.Collections.frequency(events(), "init_queries");
            launch();
            assertEquals(1, initQueries);
            assertEquals(initQueries, java.util.Collections.frequency(events(), "init_queries"));
        } finally {
            server.stop();
        }
    }
}
