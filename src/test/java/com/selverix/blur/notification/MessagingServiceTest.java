/*
 * Robolectric tests that feed messages into AutoBlurFirebaseMessagingService through
 * onMessageReceived and onNewToken. They check the notifications it posts, the SharedPreferences
 * it writes, the analytics events it logs, what a tap on a notification opens in SelectActivity,
 * and which tokens reach a local ImageServer. setUp has to run in a fixed order. Firebase is
 * initialised first. The server is started, and a rewritten copy of remote-config.properties is
 * made that points at it. The AdsManager singleton is cleared. Only then is the service created.
 * tearDown undoes the fixed clock, the system property and the singleton, and stops the server, so
 * later tests start from the same state.
 */
package com.selverix.blur.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;
import com.selverix.blur.R;
import com.selverix.blur.SelectActivity;
import com.selverix.blur.application.AdsManager;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import app.util.StreakManager;
import server.ImageServer;

/** Issue 12: messages delivered to the messaging service, the taps on its notifications and the token. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessagingServiceTest {
    private Application app;
    private NotificationManager notifications;
    private ImageServer server;
    private AutoBlurFirebaseMessagingService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // FirebaseInitProvider sets up the default FirebaseApp, which the FirebaseAnalytics and
        // FirebaseMessaging calls in the tests depend on.
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The project's settings with the port of a server stand-in started here.
        Properties settings = new Properties();
        try (FileReader reader = new FileReader("remote-config.properties")) {
            settings.load(reader);
        }
        server = new ImageServer(new File(ImageServer.DEFAULT_INDEX_DIR),
                settings.getProperty("search_app_auth_username"), settings.getProperty("search_app_auth_password"));
        // The URLs below use the port that start returns, not the 0 passed in.
        int port = server.start(0);
        for (String key : new String[]{"search_url", "cloud_prefix"}) {
            URI uri = URI.create(settings.getProperty(key));
            settings.setProperty(key, new URI(uri.getScheme(), null, uri.getHost(), port, uri.getPath(), null, null).toString());
        }
        File file = File.createTempFile("remote", ".properties");
        file.deleteOnExit();
        try (FileWriter writer = new FileWriter(file)) {
            settings.store(writer, null);
        }
        // Set before setupService, so the property is already in place when the service is
        // created.
        System.setProperty("remote.config.file", file.getPath());
        // Cleared here and again in tearDown, so no test starts with an AdsManager left over from
        // an earlier one.
        AdsManager.instance = null;
        service = Robolectric.setupService(AutoBlurFirebaseMessagingService.class);
    }

    @After
    public void tearDown() {
        // Undoes the setCurrentMillisFixed calls in the sale tests; otherwise later tests would
        // run on a frozen clock.
        DateTimeUtils.setCurrentMillisSystem();
        System.clearProperty("remote.config.file");
        AdsManager.instance = null;
        server.stop();
    }

    /**
     * Takes alternating keys and values, so ("type", "NEWS") gives a bundle {type=NEWS}. An odd
     * count throws ArrayIndexOutOfBoundsException at keysAndValues[i + 1].
     */
    private static RemoteMessage message(String... keysAndValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new RemoteMessage(bundle);
    }

    private List<Notification> posted() {
        return shadowOf(notifications).getAllNotifications();
    }

    /**
     * Returns the first posted notification whose EXTRA_TITLE equals title, or null. The tests
     * dereference the result, so a missing title fails as a NullPointerException.
     */
    private Notification postedWithTitle(String title) {
        for (Notification n : posted()) {
            if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) return n;
        }
        return null;
    }

    /** Opens what tapping the notification opens. */
    private SelectActivity tap(Notification notification) {
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        // Fails before launch if the tap would open anything but SelectActivity.
        assertEquals(SelectActivity.class.getName(), intent.getComponent().getClassName());
        SelectActivity activity = Robolectric.buildActivity(SelectActivity.class, intent).setup().get();
        // Runs the work the activity posted while starting, such as the analytics logging checked
        // afterwards.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * True if any logged event has exactly this name.
     */
    private boolean logged(String event) {
        for (FirebaseAnalytics.LoggedEvent e : FirebaseAnalytics.getInstance(app).getLoggedEvents()) {
            if (e.name.equals(event)) return true;
        }
        return false;
    }

    @Test
    public void messageIsShownOncePerTypeADayAndItsTapOpensTheHomeScreen() {
        service.onMessageReceived(message("gcm.notification.title", "Hello", "gcm.notification.body", "New effects",
                "type", "NEWS", "campaign", "june"));
        // A second NEWS message on the same day is expected to be dropped and logged as
        // notification_skipped_NEWS. That leaves "Hello" and "Streak", hence the count of 2.
        service.onMessageReceived(message("title", "Again", "body", "Same type", "type", "NEWS"));
        service.onMessageReceived(message("title", "Streak", "body", "Come back today", "type", "STREAK"));

        assertEquals(2, posted().size());
        Notification first = postedWithTitle("Hello");
        // The notification must use the channel named in resources, and that channel must actually
        // have been created.
        assertEquals(app.getString(R.string.default_notification_channel_id), first.getChannelId());
        assertNotNull(notifications.getNotificationChannel(first.getChannelId()));
        assertEquals("Come back today", postedWithTitle("Streak").extras.getString(Notification.EXTRA_TEXT));
        assertTrue(logged("notification_skipped_NEWS"));

        // The STREAK content intent carries its type under "type". The NEWS tap below is checked
        // under "notification_type", with the campaign passed along.
        assertEquals("STREAK", shadowOf(postedWithTitle("Streak").contentIntent).getSavedIntent().getStringExtra("type"));
        Intent opened = tap(first).getIntent();
        assertEquals("NEWS", opened.getStringExtra("notification_type"));
        assertEquals("june", opened.getStringExtra("campaign"));
        assertTrue(logged("strike_push_open"));
    }

    @Test
    public void salePushStoresTheSaleWindowAndItsTapOpensTheSaleDialog() {
        // 12:00 local time, inside the 08:00-22:00 window.
        DateTimeUtils.setCurrentMillisFixed(new DateTime(2024, 6, 3, 12, 0).getMillis());

        service.onMessageReceived(message("type", "SALE", "startDate", "sale-2024-06", "duration", "3",
                "title", "Sale", "description", "Pro for half the price"));

        SharedPreferences prefs = app.getSharedPreferences("com.example.blur", Context.MODE_PRIVATE);
        // Worked from the fixed clock: 2024-06-03 12:00 plus a duration of "3" days gives
        // 2024/06/06 12:00:00.
        assertEquals("2024/06/06 12:00:00", prefs.getString("endDate", null));
        assertEquals(1, posted().size());
        Notification sale = posted().get(0);
        // The content PendingIntent has to carry FLAG_IMMUTABLE, which Android requires to be set
        // explicitly (or FLAG_MUTABLE) on newer releases.
        assertTrue((shadowOf(sale.contentIntent).getFlags() & PendingIntent.FLAG_IMMUTABLE) != 0);

        // The app ran earlier: its billing is set up, which the sale dialog waits for.
        AdsManager.getInstance(app);
        // BillingClient reports its connection result on the main looper, so idling lets setup
        // finish before the tap.
        shadowOf(Looper.getMainLooper()).idle();
        SelectActivity opened = tap(sale);
        assertTrue(opened.getIntent().getBooleanExtra("saleOpen", false));
        assertTrue(AdsManager.getInstance(app).getBilling().isSale());
        assertTrue(logged("open_after_notification_event"));
        // The pro dialog fragment is attached to the activity, not just requested.
        assertTrue(opened.proDialog.isAdded());
    }

    @Test
    public void salePushLateAtNightOrToAProUserPostsNothing() {
        SharedPreferences prefs = app.getSharedPreferences("com.example.blur", Context.MODE_PRIVATE);
        // 22:30 is past the 22:00 end of the window, so no endDate may be stored.
        DateTimeUtils.setCurrentMillisFixed(new DateTime(2024, 6, 3, 22, 30).getMillis());
        service.onMessageReceived(message("type", "SALE", "startDate", "sale-2024-06", "duration", "3"));
        assertFalse(prefs.contains("endDate"));

        DateTimeUtils.setCurrentMillisFixed(new DateTime(2024, 6, 3, 12, 0).getMillis());
        // commit writes synchronously, so the service already sees proVersion when the next
        // message arrives.
        prefs.edit().putBoolean("proVersion", true).commit();
        service.onMessageReceived(message("type", "SALE", "startDate", "sale-2024-06", "duration", "3"));
        assertFalse(prefs.contains("endDate"));
        // Neither the late-night sale nor the sale sent to a pro user posted a notification.
        assertEquals(0, posted().size());
    }

    @Test
    public void giftMessageGrantsTheStreakProWeek() {
        // Checked first, so the assertion after the message shows that the gift caused the change.
        assertFalse(new StreakManager(app).isProActive());

        service.onMessageReceived(message("title", "A gift", "body", "A week of Pro", "giftPro", "true", "type", "GIFT"));

        assertTrue(new StreakManager(app).isProActive());
        assertEquals(1, posted().size());
    }

    @Test
    public void refreshedAndAppTokensReachTheServer() throws Exception {
        // The app is running: its settings have been fetched.
        AdsManager ads = AdsManager.getInstance(app);
        shadowOf(Looper.getMainLooper()).idle();

        service.onNewToken("refreshed-token");
        ads.registerPushToken();
        // getResult assumes the token Task has already completed here.
        String appToken = FirebaseMessaging.getInstance().getToken().getResult();
        // Polls up to 100 times at 50 ms each, about 5 seconds. It idles the main looper each
        // round so posted callbacks can send the requests, and stops once two tokens are recorded.
        for (int i = 0; i < 100 && server.registeredTokens().size() < 2; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        Map<String, String> tokens = server.registeredTokens();
        // The body recorded for each token must report isPro false, because this user has no pro
        // purchase or preference.
        assertTrue(tokens.get("refreshed-token").contains("\"isPro\":false"));
        assertTrue(tokens.get(appToken).contains("\"isPro\":false"));
    }
}
