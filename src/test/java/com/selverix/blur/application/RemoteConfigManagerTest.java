/*
 * Checks RemoteConfigManager against the file named by the remote.config.file property. Keys
 * present in that file override, absent keys fall back to res/xml defaults, and a missing file
 * keeps built-in values without calling the load callback. Setup starts the default FirebaseApp
 * and teardown clears the property.
 */
package com.selverix.blur.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import app.util.AnalyticsLogger;

/** Fetched values win over the xml defaults; without a fetch the built-in values stay. */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigManagerTest {

    @Before
    public void setUp() {
        // Done by FirebaseInitProvider when the app process starts.
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        System.clearProperty("remote.config.file");
    }

    /**
     * Builds the manager and idles the main looper so its asynchronous fetch completes; the
     * counter records how many times the load callback ran.
     */
    private RemoteConfigManager load(AtomicInteger loaded) {
        RemoteConfigManager config = new RemoteConfigManager(
                new AnalyticsLogger(RuntimeEnvironment.getApplication()), loaded::incrementAndGet);
        shadowOf(Looper.getMainLooper()).idle();
        return config;
    }

    @Test
    public void fetchedValuesOverrideAndOtherKeysTakeTheXmlDefaults() throws IOException {
        File settings = File.createTempFile("remote", ".properties");
        settings.deleteOnExit();
        try (FileWriter writer = new FileWriter(settings)) {
            writer.write("strike_enabled=false\nafter_splash_count_threshold=4\nsearch_url=https://search.test/search\n");
        }
        System.setProperty("remote.config.file", settings.getPath());
        AtomicInteger loaded = new AtomicInteger();

        RemoteConfigManager config = load(loaded);

        assertTrue(config.isConfigLoaded());
        // The callback runs exactly once per successful load.
        assertEquals(1, loaded.get());
        assertFalse(config.isStrikeEnabled());
        assertEquals(4, config.getAfterSplashCountThreshold());
        assertEquals("https://search.test/search/bing", config.getBingUrl());
        // Not in the settings file: from res/xml/remote_config_defaults.
        assertTrue(config.isWatermarkEnabled());
        assertTrue(config.isNewProDialogEnabled());
        assertEquals(3600, config.getAfterSplashShowTimeThreshold());
    }

    @Test
    public void aFailedFetchKeepsTheBuiltInValuesAndTellsNoListener() {
        // A path in the temp directory that is never written, so the fetch fails.
        System.setProperty("remote.config.file", new File(System.getProperty("java.io.tmpdir"), "no-such-settings.properties").getPath());
        AtomicInteger loaded = new AtomicInteger();

        RemoteConfigManager config = load(loaded);

        assertFalse(config.isConfigLoaded());
        assertEquals(0, loaded.get());
        // Built-in values are strike enabled and a splash count threshold of 1, unlike the 4
        // fetched above.
        assertTrue(config.isStrikeEnabled());
        assertEquals(1, config.getAfterSplashCountThreshold());
    }
}
