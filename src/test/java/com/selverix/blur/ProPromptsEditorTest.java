/*
 * Opens the editor on a small generated picture, with remote settings written to a properties file
 * whose URLs point at a port nothing listens on, and checks the prompts that lead to the pro
 * paywall and the confirmation dialog's native ad. openEditor must run first in each test: it
 * rebuilds AdsManager from those settings, waits for the gallery ad and the decoded image, then
 * sets a finished result. paywallSources reads the order in which paywall opens were logged, which
 * the prompt test compares against the expected chain.
 */
package com.selverix.blur;

import static com.selverix.blur.EditorEffectsTest.idle;
import static com.selverix.blur.EditorEffectsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.DialogFragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.provider.FirebaseInitProvider;
import com.selverix.blur.application.AdsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/** Issue 11 in the editor: the watermark, save and wait prompts lead to the paywall; the confirmation's native ad. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = ShadowGPUImage.class)
public class ProPromptsEditorTest {
    private Application app;
    /**
     * Set by openEditor; every test uses it after that call.
     */
    private SmartProcessingActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
    }

    @After
    public void tearDown() {
        System.clearProperty("remote.config.file");
        // A fresh manager is made per test in openEditor from that test's settings.
        AdsManager.instance = null;
    }

    /** The editor on a red square over grey, with these remote settings in force (network on a closed port). */
    void openEditor(String settings) throws Exception {
        int closedPort;
        // Binding port 0 gets a free port; closing the socket on leaving the block leaves nothing
        // listening there, so search and image requests fail.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        File dir = app.getCacheDir();
        File config = new File(dir, "remote.properties");
        try (FileWriter w = new FileWriter(config)) {
            // The caller's settings follow the two URL lines, so they switch features on or off
            // for this test only.
            w.write("search_url=http://127.0.0.1:" + closedPort + "/search\ncloud_prefix=http://127.0.0.1:" + closedPort + "\n" + settings);
        }
        System.setProperty("remote.config.file", config.getPath());
        // Cleared so getInstance builds a new manager that reads this config file.
        AdsManager.instance = null;
        AdsManager ads = AdsManager.getInstance(app);
        ads.initAdMob();
        // The gallery ad must be loaded before the editor opens, for the prompts that show ads.
        waitFor(() -> ads.galleryLoader.isLoaded());
        // A 240 by 320 grey bitmap with one red pixel at its centre, written as PNG for the editor
        // to load by file URI.
        Bitmap bitmap = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFE0E0E0);
        bitmap.setPixel(120, 160, 0xFFCC2020);
        File file = new File(dir, "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(app, SmartProcessingActivity.class).putExtra("imageUri", Uri.fromFile(file));
        activity = Robolectric.buildActivity(SmartProcessingActivity.class, intent).setup().get();
        // Waits until the image is decoded and the progress bar hidden, so the editor's loading is
        // done.
        waitFor(() -> activity.sourceBitmap != null && activity.progressBar.getVisibility() == View.GONE);
        // An edit is finished: the confirmation shows its result.
        activity.resultBitmap = activity.sourceBitmap;
    }

    /**
     * Sources in the order logged, one entry per pro-dialog open.
     */
    List<String> paywallSources() {
        List<String> sources = new ArrayList<>();
        for (FirebaseAnalytics.LoggedEvent e : FirebaseAnalytics.getInstance(app).getLoggedEvents()) {
            if (e.name.equals("show_pro_full_screen_dialog_event")) sources.add(e.params.getString("source"));
        }
        return sources;
    }

    // Job 6: pay-before-save asks first and its pro button opens the paywall; after enough saves, closing the
    // confirmation shows the wait prompt, whose update opens the paywall; the confirmation's go-pro goes
    // through the watermark prompt (rewards on) to the paywall.
    @Test
    public void watermarkSaveAndWaitPromptsOpenThePaywall() throws Exception {
        // Turns on asking before save, rewards and the watermark wait prompt.
        openEditor("pro_before_save_enabled=true\nrewarded_enabled=true\nwatermark_wait_enabled=true\n");
        // Eight earlier saves mark the user as saving often enough for the wait prompt on closing
        // the confirmation.
        app.getSharedPreferences("com.example.blur", 0).edit().putInt("save_amount", 8).commit();

        // With pay-before-save on, the save first shows a dialog; its pro button opens the
        // paywall, logged as BEFORE_SAVE.
        activity.saveClick(activity.saveButton);
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_pro_save_button).performClick();
        idle();

        activity.showConfirmationDialog();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.close).performClick();
        idle();
        // The wait prompt is a fragment found by its tag; its update button opens the paywall.
        DialogFragment wait = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("pro_watermark");
        assertNotNull(wait);
        wait.getDialog().findViewById(R.id.btn_update_pro).performClick();
        idle();

        activity.showConfirmationDialog();
        idle();
        // go-pro opens the watermark prompt, and that prompt's pro button opens the paywall,
        // logged as WATERMARK_DIALOG.
        ShadowDialog.getLatestDialog().findViewById(R.id.go_pro).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_pro_save_button).performClick();
        idle();

        assertEquals(List.of("BEFORE_SAVE", "PRO_WAIT_WATERMARK_DIALOG", "WATERMARK_DIALOG"), paywallSources());
        assertNotNull(activity.proDialog);
        assertTrue(activity.proDialog.isAdded());
    }

    // Job 5: the confirmation dialog loads its native ad when the remote switch is on.
    @Test
    public void confirmationShowsItsNativeAd() throws Exception {
        // Native ads on the confirmation are enabled and strike_enabled is turned off for this
        // run.
        openEditor("confirmation_native_ads_enabled=true\nstrike_enabled=false\n");
        activity.showConfirmationDialog();
        idle();

        FrameLayout container = ShadowDialog.getLatestDialog().findViewById(R.id.confirmation_native_ad_container);
        // Any child in the container means the native ad view was added.
        assertTrue(container.getChildCount() > 0);
    }
}
