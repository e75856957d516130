package ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.FirebaseApp;
import com.selverix.blur.application.AdsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The ad flows go on after each ad closes: the editor opens, the paywall closes, the effect unlocks. */
@RunWith(RobolectricTestRunner.class)
public class AdLoadersTest {
    private AdsManager ads;
    private AppCompatActivity activity;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionName = "1.0";
        FirebaseApp.initializeApp(context);
        AdsManager.instance = null;
        ads = AdsManager.getInstance(context);
        // A returning user, so the new-user rule does not skip the ad.
        ads.getPreferences().edit().putInt("countLaunch", 5).commit();
        ads.setSkipListener(() -> events.add("editor"));
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ads.initAdMob();
        waitFor(() -> ads.galleryLoader.isLoaded() && ads.proAd != null);
    }

    @After
    public void tearDown() {
        AdsManager.instance = null;
    }

    /** MobileAds starts on its own thread; its results come through the main looper. */
    private static void waitFor(BooleanSupplier condition) {
        long end = SystemClock.uptimeMillis() + 5000;
        while (!condition.getAsBoolean() && SystemClock.uptimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    @Test
    public void theInterstitialBeforeProcessingOpensTheEditorWhenClosedAndTheNextOneLoads() {
        ads.showAds(activity);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("editor"), events);
        assertTrue(ads.galleryLoader.isLoaded());
    }

    @Test
    public void aGalleryAdThatFailsWhileTheUserWaitsStillOpensTheEditor() {
        ads.galleryLoader.reset();
        ads.galleryLoader.startLoading();
        ads.galleryLoader.onAdFailedToLoad(new com.google.android.gms.ads.LoadAdError(2, "Network error", "test"));

        assertEquals(List.of("editor"), events);
        assertFalse(ads.galleryLoader.isLoaded());
    }

    @Test
    public void theProAdClosesThePaywallAtOnceUnlessEnabledThenAfterTheAd() {
        AdCloseListener close = new AdCloseListener(ads) {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                events.add("paywall closed");
            }
        };
        ads.showProAd(close, activity);
        assertEquals(List.of("paywall closed"), events);

        ads.getRemoteConfig().afterProDialogAdsEnabled = true;
        ads.showProAd(close, activity);
        assertEquals(1, events.size());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("paywall closed", "paywall closed"), events);
        // The shown ad is used up and the next one is loaded.
        assertTrue(ads.proAd != null);
    }

    @Test
    public void aRewardedAdGrantsTheRewardThenClosesAndLoadsTheNext() {
        RewardManager rewards = new RewardManager(activity, ads.getAnalytics());
        rewards.loadAd();
        assertTrue(rewards.isLoading());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(rewards.isLoaded());

        rewards.show(() -> events.add("closed"), () -> events.add("unlocked"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("unlocked", "closed"), events);
        assertTrue(rewards.isLoaded());
    }
}
