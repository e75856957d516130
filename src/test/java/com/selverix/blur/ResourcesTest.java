/*
 * Robolectric checks of the app's resources. One test inflates each listed layout under the app
 * theme and gathers every failure rather than stopping at the first, so a single assertion reports
 * them all. The other parses the remote-config defaults XML into a key-to-value map and checks its
 * size and some entries.
 */
package com.selverix.blur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    /** Every layout the code inflates. */
    private static final int[] LAYOUTS = {
            R.layout.activity_select, R.layout.ad_small_unified, R.layout.ads_loading_layout, R.layout.confirmation_layout,
            R.layout.confirmation_layout_rate_stars, R.layout.demo_layout, R.layout.df_manage_pro_dialog,
            R.layout.df_tmpl_pro_enterprice_dialog_double_weekly, R.layout.dialog_europe_ads, R.layout.dialog_exit_ads,
            R.layout.dialog_intro, R.layout.dialog_pro_effect, R.layout.dialog_pro_full_screen_sale_eldar_expo,
            R.layout.dialog_pro_gallery, R.layout.dialog_pro_purchased, R.layout.dialog_pro_save, R.layout.dialog_pro_watermark,
            R.layout.dialog_strike, R.layout.dialog_thanks_for_being_with_us, R.layout.dialog_tutorial, R.layout.exit_dialog,
            R.layout.exit_editor_dialog, R.layout.fragment_example_dialog_monthly_expo, R.layout.fragment_pro_full_screen_sale_new,
            R.layout.fragment_pro_full_trial_screen, R.layout.gallery_activity, R.layout.gallery_item,
            R.layout.google_play_error_layout, R.layout.image_recycle_item, R.layout.item_effect_with_animation,
            R.layout.item_onboarding_blur, R.layout.item_onboarding_intro, R.layout.item_onboarding_strike,
            R.layout.item_onboarding_tutotial, R.layout.mynativead, R.layout.new_processing_activity, R.layout.preview_layout,
            R.layout.pro_after_purchase_dialog, R.layout.pro_dialog, R.layout.pro_dialog_double2_botanic_weekly,
            R.layout.pro_dialog_double2_monthly, R.layout.pro_double_dialog, R.layout.pro_double_dialog_monthly,
            R.layout.pro_feature, R.layout.pro_full_screen_trial_yearly_v2, R.layout.select_photo_layout,
            R.layout.smart_processing_activity, R.layout.tag_text_top,
            R.layout.dialog_watermark_wait, R.layout.dialog_rate, R.layout.dialog_rate_stars, R.layout.dialog_settings,
    };

    @Test
    public void everyLayoutInflates() {
        // Wraps the application in AppTheme so theme attribute references in the layouts resolve
        // against it.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(context);
        List<String> failures = new ArrayList<>();
        for (int id : LAYOUTS) {
            try {
                // A fresh FrameLayout parent gives the root its layout params, and false keeps the
                // view from being added to it, so each layout is inflated in isolation.
                inflater.inflate(id, new FrameLayout(context), false);
            } catch (RuntimeException e) {
                // Unwraps to the innermost cause so the report shows the underlying error rather
                // than the exception wrapping it.
                Throwable cause = e;
                while (cause.getCause() != null) cause = cause.getCause();
                // Each entry reads like "dialog_rate: <cause>", naming the layout by its resource
                // entry name.
                failures.add(context.getResources().getResourceEntryName(id) + ": " + cause);
            }
        }
        // The message joins the failures one per line; an empty list passes with nothing to
        // report.
        assertTrue(String.join("\n", failures), failures.isEmpty());
    }

    @Test
    public void remoteConfigDefaultsHoldTheFieldDefaults() throws Exception {
        Map<String, String> defaults = new HashMap<>();
        XmlResourceParser parser = RuntimeEnvironment.getApplication().getResources().getXml(R.xml.remote_config_defaults);
        // The tag field holds the element currently open, and key holds the last key text, which
        // pairs with the next value text, so each key must come before its value.
        String key = null, tag = null;
        // END_TAG clears the tag, so whitespace text between elements is not taken as a key or a
        // value.
        for (int ev = parser.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = parser.next()) {
            if (ev == XmlPullParser.START_TAG) tag = parser.getName();
            else if (ev == XmlPullParser.TEXT && "key".equals(tag)) key = parser.getText();
            else if (ev == XmlPullParser.TEXT && "value".equals(tag)) defaults.put(key, parser.getText());
            else if (ev == XmlPullParser.END_TAG) tag = null;
        }
        // Counts distinct keys: a repeated key overwrites its earlier value in the map instead of
        // adding an entry.
        assertEquals(69, defaults.size());
        // Values are compared as the raw XML text strings, not as parsed booleans or numbers.
        assertEquals("true", defaults.get("watermark_enabled"));
        assertEquals("3600", defaults.get("after_splash_show_time_threshold"));
        assertEquals("false", defaults.get("rate_back_for_pro_enabled"));
        assertEquals("50000", defaults.get("device_threshold_mb"));
        assertEquals("5", defaults.get("search_limit_time_threshold"));
        assertEquals("portrait-en", defaults.get("first_search_tag_blur"));
    }
}
