/*
 * Checks how AutoEffectPolicy reads stored answers, the launch count and the RemoteConfigManager
 * thresholds to decide three things: whether to auto-rate, whether to show the rate-us prompt, and
 * whether to apply the editor's auto effect. Each test writes the keys "rated", "bad_rate",
 * "later_rate" and "countLaunch" straight into the preference file, then asks the three static
 * predicates. Thresholds are set by assigning the manager's public fields.
 */
package app.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.selverix.blur.application.RemoteConfigManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AutoEffectPolicyTest {
    private SharedPreferences prefs;
    private RemoteConfigManager remoteConfig;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        // The file name must be the one AutoEffectPolicy reads. EditorEffectsTest.prefs opens the
        // same name.
        prefs = context.getSharedPreferences("com.example.blur", Context.MODE_PRIVATE);
        // The callback does nothing, and the tests change the manager's public threshold fields
        // directly instead of fetching a config.
        remoteConfig = new RemoteConfigManager(new AnalyticsLogger(context), () -> { });
    }

    @Test
    public void aNewUserIsAskedAndAnAnsweredPromptNeverReturns() {
        assertTrue(AutoEffectPolicy.shouldAutoRate(prefs, remoteConfig));
        assertTrue(AutoEffectPolicy.shouldShowRateUs(prefs, remoteConfig));
        assertTrue(AutoEffectPolicy.shouldApplyAutoEffect(prefs, remoteConfig));

        // The prefs are cleared each round so only one answer is stored at a time. A launch count
        // of 100 shows that a high count never brings an answered prompt back.
        for (String answer : new String[] {"rated", "bad_rate"}) {
            prefs.edit().clear().putBoolean(answer, true).putInt("countLaunch", 100).commit();
            assertFalse(answer, AutoEffectPolicy.shouldAutoRate(prefs, remoteConfig));
            assertFalse(answer, AutoEffectPolicy.shouldShowRateUs(prefs, remoteConfig));
            assertFalse(answer, AutoEffectPolicy.shouldApplyAutoEffect(prefs, remoteConfig));
        }
    }

    @Test
    public void laterWaitsUntilTheLaunchCountReachesTheSkipThreshold() {
        // With a threshold of 7, a count of 6 keeps the postponed prompt away and a count of 7
        // brings it back, so reaching the threshold is enough.
        remoteConfig.skipRateThreshold = 7;
        prefs.edit().putBoolean("later_rate", true).putInt("countLaunch", 6).commit();
        assertFalse(AutoEffectPolicy.shouldAutoRate(prefs, remoteConfig));
        assertFalse(AutoEffectPolicy.shouldShowRateUs(prefs, remoteConfig));

        prefs.edit().putInt("countLaunch", 7).commit();
        assertTrue(AutoEffectPolicy.shouldAutoRate(prefs, remoteConfig));
        assertTrue(AutoEffectPolicy.shouldShowRateUs(prefs, remoteConfig));
        // Without remote config a postponed prompt stays away.
        assertFalse(AutoEffectPolicy.shouldShowRateUs(prefs, null));
    }

    @Test
    public void theEditorPromptAlsoNeedsTheAutoRateLaunchCount() {
        // With a threshold of 3 and a count of 2, shouldAutoRate is already true but
        // shouldApplyAutoEffect is not. It turns true only at a count of 3, so only the editor
        // check compares countLaunch with autoRateThreshold here.
        remoteConfig.autoRateThreshold = 3;
        prefs.edit().putInt("countLaunch", 2).commit();
        assertTrue(AutoEffectPolicy.shouldAutoRate(prefs, remoteConfig));
        assertFalse(AutoEffectPolicy.shouldApplyAutoEffect(prefs, remoteConfig));

        prefs.edit().putInt("countLaunch", 3).commit();
        assertTrue(AutoEffectPolicy.shouldApplyAutoEffect(prefs, remoteConfig));
    }
}
