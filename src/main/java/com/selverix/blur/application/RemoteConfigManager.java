/*
 * Holds the app's feature switches, thresholds and search settings as volatile fields with
 * built-in defaults, and replaces them with Firebase Remote Config values once a fetch succeeds.
 * The constructor opens the shared preferences and then calls initialize, which sets up the Remote
 * Config instance with an XML defaults resource and a minimum fetch interval before handing off to
 * fetchRemoteConfig. When a fetch-and-activate succeeds, its completion callback copies each key
 * into its field and sets configLoaded. It then logs three flag events to analytics and notifies
 * the constructor's listener followed by every listener in the public list. Until that callback
 * runs, or if the fetch fails, the getters return the field initializers, while derived values
 * such as the query URLs are rebuilt from searchUrl on each call.
 */
package com.selverix.blur.application;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.selverix.blur.R;
import com.selverix.blur.model.QueriesType;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.util.AnalyticsLogger;

/**
 * Callers read settings through the getters or the public fields directly; the fetch callback is
 * the only code shown that changes them, so any field not listed there keeps its initializer for
 * the life of the object.
 */
public class RemoteConfigManager {

    /**
     * Fixed value exposed through getRequestTimeout; no remote key overrides it, and its unit is
     * set by whoever consumes it.
     */
    private final int requestTimeout = 15000;
    /**
     * Fixed cap exposed through getMaxItemCount; like requestTimeout it is final and never
     * fetched.
     */
    private final int maxItemCount = 150;

    /**
     * Each setting field is volatile because the fetch callback writes it on a different thread
     * from the readers. Volatile makes each single write visible, but a reader running during the
     * update can still see some fields already fetched and others not.
     */
    public volatile boolean watermarkEnabled = true;

    public volatile boolean afterSplashEnabled = true;

    /**
     * Overwritten from after_splash_count_threshold on a successful fetch; until then it is 1.
     */
    public volatile long afterSplashCountThreshold = 1;

    /**
     * Evaluates to 3600 by default and is replaced by after_splash_show_time_threshold;
     * getAfterSplashShowTimeThreshold returns it unchanged.
     */
    public volatile long afterSplashShowTimeThreshold = 60 * 60;

    public volatile boolean confirmationNativeAdsEnabled = false;
    public volatile boolean proDoubleDialogEnabled = false;
    public volatile boolean afterIntroAfterSplashEnabled = true;
    /**
     * Static, so both SKU ids are shared by every instance. No remote key writes them, so they
     * keep these values unless other code assigns the public fields.
     */
    public static volatile String yearlySkuId = "com.sampledev.blur.pro.subscription.v4.yearly";
    public static volatile String monthlySkuId = "com.sampledev.blur.pro.subscription.v4.monthly";
    public volatile boolean afterProDialogAdsEnabled = false;
    public volatile boolean colorChanged = true;
    /**
     * Zero until a fetch supplies auto_rate_threshold.
     */
    public volatile long autoRateThreshold = 0;
    public volatile boolean newProDialogEnabled = true;
    public volatile boolean mainNativeAdsEnabled = true;
    public volatile boolean richEnabled = false;
    public volatile boolean retryEnabled = true;
    public volatile boolean processingBannerEnabled = false;
    public volatile boolean tooltipsEnabled = true;
    public volatile boolean watermarkTooltipEnabled = true;
    public volatile boolean exitAdsEnabled = false;
    public volatile boolean oneTimeRewardForWatermarkEnabled = false;
    public volatile boolean newProDoubleDialogEnabled = false;
    /**
     * Filled from new_pro_double_dialog_over_count and printed by toString, but no getter is shown
     * for it.
     */
    public volatile long newProDoubleDialogOverCount = 5000;
    /**
     * Paired with pricesRetryEnabled; both come from the prices_retry_* keys.
     */
    public volatile long pricesRetryTimeout = 1000;
    public volatile boolean pricesRetryEnabled = true;
    public volatile boolean tiktokEnabled = false;
    public volatile boolean rewardedEnabled = false;
    public volatile long rewardedEffects = 3;
    public volatile boolean watermarkWaitEnabled = false;
    /**
     * Stored as a long like every fetched number, because Remote Config's getLong returns long;
     * getWatermarkWaitInterval narrows it to int.
     */
    public volatile long watermarkWaitInterval = 7;
    public volatile boolean starsRatingEnabled = true;
    public volatile boolean feedbackStarsFiveEnabled = true;
    public volatile long skipRateThreshold = 7;
    public volatile boolean proButtonAnimationEnabled = true;
    public volatile boolean rateButtonEnabled = false;
    public volatile boolean disableBackForProEnabled = false;
    public volatile boolean proBeforeSaveEnabled = false;
    public volatile boolean disableBackForRateEnabled = false;
    public volatile boolean tryThenEnabled = true;
    /**
     * Filled from the key device_threshold_mb rather than a key matching the field name, so the
     * console entry and this field differ in name.
     */
    public volatile long proImmersiveModeMemoryThreshold = 50000;
    public volatile boolean proImmersiveModeEnabled = true;
    public volatile boolean weeklyEnabled = true;
    public volatile boolean tryFreeEnabled = false;
    public volatile boolean userCanceledDialogEnabled = false;
    public volatile boolean inAppReviewEnabled = false;
    public volatile boolean mainProBannerEnabled = true;
    public volatile boolean effectsProEnabled = false;
    public volatile boolean differentProEnabled = true;
    public volatile boolean botanicModeEnabled = false;
    public volatile boolean botanicModeEnabledProDouble = false;
    public volatile boolean proShortTextEnabled = false;
    public volatile boolean introBotanicModeEnabled = false;
    public volatile boolean introPreProPageTryFreeEnabled = false;
    public volatile boolean skipSelectAdsEnabled = false;
    public volatile boolean skipAdsForNewUsersEnabled = true;
    public volatile boolean skipAdsForNewUsersSessionEnabled = true;
    public volatile boolean manageSubscriptionEnabled = true;
    public volatile boolean changeTrialEnabled = false;

    /**
     * Base for the three URLs built by getTopQueriesUrl, getBlurQueriesUrl and getBingUrl. Unlike
     * the fields around it, it is not volatile.
     */
    public String searchUrl = "https://search.example/search";
    /**
     * Both search credentials are overwritten by the search_app_auth_username and
     * search_app_auth_password strings on a successful fetch, and then read through their getters.
     */
    public volatile String searchAppAuthUsername = "<SEARCH_APP_USERNAME>";
    public volatile String searchAppAuthPassword = "<SEARCH_APP_PASSWORD>";
    public volatile long searchLimitTimeThreshold = 5;
    public volatile String firstSearchTagBlur = "portrait-en";
    public volatile String firstSearchTagBackground = "beach-en";
    public volatile long searchCount = 10;
    public volatile String cloudPrefix = "https://images.example";
    public volatile boolean rewardedEnabledNew = false;
    public volatile boolean searchEnabled = false;
    public volatile long rewardedTimeout = 12;
    public volatile long warmUpCount = 2;
    public volatile boolean strikeEnabled = true;
    /**
     * Extra subscribers notified after the constructor's listener, in insertion order, but only by
     * a fetch that completes after they were added. A late subscriber should check isConfigLoaded
     * first.
     */
    public List<ConfigListener> listeners = new ArrayList<>();
    /**
     * Needed from construction on: the constructor takes its Context to open prefs, and the fetch
     * callback logs events through it.
     */
    public AnalyticsLogger analytics;

    /**
     * Not fetched and true by default, which makes isRichUser return true whatever richEnabled or
     * the preference say.
     */
    public boolean richUserDefault = true;
    // Whether config came from server
    public volatile boolean configLoaded = false;

    /**
     * Primary subscriber given to the constructor; it is notified before any entry in listeners.
     */
    public ConfigListener listener;
    /**
     * Assigned in initialize; it stays null if FirebaseRemoteConfig.getInstance throws, and
     * fetchRemoteConfig dereferences it.
     */
    public FirebaseRemoteConfig remoteConfig;
    /**
     * Preferences file read by isRichUser for the is_rich_user_key flag.
     */
    public SharedPreferences prefs;

    /**
     * analytics must not be null, because its context is read right away. The fetch starts before the
     * constructor returns.
     */
    public RemoteConfigManager(AnalyticsLogger analytics, ConfigListener listener) {
        // Both references are stored before prefs is opened and before initialize, because the
        // fetch callback uses analytics and listener.
        this.listener = listener;
        this.analytics = analytics;
        // MODE_PRIVATE limits the preferences file to this app; the file name is fixed, so every
        // instance shares the same stored values.
        prefs = analytics.getContext().getSharedPreferences("com.example.blur", Context.MODE_PRIVATE);
        // Runs last, so analytics, listener and prefs are all assigned before the fetch can complete.
        initialize();
    }

    public boolean isWatermarkEnabled() {
        return watermarkEnabled;
    }

    public boolean isAfterSplashEnabled() {
        return afterSplashEnabled;
    }

    public long getAfterSplashCountThreshold() {
        return afterSplashCountThreshold;
    }

    public boolean isConfirmationNativeAdsEnabled() {
        return confirmationNativeAdsEnabled;
    }

    public boolean isProDoubleDialogEnabled() {
        return proDoubleDialogEnabled;
    }

    public boolean isAfterIntroAfterSplashEnabled() {
        return afterIntroAfterSplashEnabled;
    }

    public String getYearlySkuId() {
        return yearlySkuId;
    }

    public String getMonthlySkuId() {
        return monthlySkuId;
    }

    public boolean isAfterProDialogAdsEnabled() {
        return afterProDialogAdsEnabled;
    }

    public boolean isColorChanged() {
        return colorChanged;
    }

    public long getAutoRateThreshold() {
        return autoRateThreshold;
    }

    public String getSearchUrl() {
        return searchUrl;
    }

    /**
     * Returns the fixed constant, not a fetched value.
     */
    public int getRequestTimeout() {
        return requestTimeout;
    }

    public boolean isNewProDialogEnabled() {
        return newProDialogEnabled;
    }

    public boolean isMainNativeAdsEnabled() {
        return mainNativeAdsEnabled;
    }

    public String getSearchAppAuthPassword() {
        return searchAppAuthPassword;
    }

    public String getSearchAppAuthUsername() {
        return searchAppAuthUsername;
    }

    public long getSearchLimitTimeThreshold() {
        return searchLimitTimeThreshold;
    }

    public String getFirstSearchTagBlur() {
        return firstSearchTagBlur;
    }

    public String getFirstSearchTagBackground() {
        return firstSearchTagBackground;
    }

    public long getSearchCount() {
        return searchCount;
    }

    public String getCloudPrefix() {
        return cloudPrefix;
    }

    public boolean isRichUser() {
        // Short-circuits left to right. If richEnabled is false the result is true; otherwise
        // richUserDefault decides, and only when that is false is the preference read. A missing
        // preference defaults to true. For example, richEnabled true, richUserDefault false and no
        // stored key gives true, while a stored false gives false.
        return !richEnabled || richUserDefault || prefs.getBoolean("is_rich_user_key", true);
    }

    public boolean isRetryEnabled() {
        return retryEnabled;
    }

    public boolean isProcessingBannerEnabled() {
        return processingBannerEnabled;
    }

    /**
     * Returns the fixed constant of 150.
     */
    public int getMaxItemCount() {
        return maxItemCount;
    }

    public boolean isTooltipsEnabled() {
        return tooltipsEnabled;
    }

    public boolean isWatermarkTooltipEnabled() {
        return watermarkTooltipEnabled;
    }

    public boolean isNewProDoubleDialogEnabled() {
        return newProDoubleDialogEnabled;
    }

    public long getPricesRetryTimeout() {
        return pricesRetryTimeout;
    }

    public boolean isPricesRetryEnabled() {
        return pricesRetryEnabled;
    }

    public boolean isTiktokEnabled() {
        return tiktokEnabled;
    }

    public boolean isRewardedEnabled() {
        return rewardedEnabled;
    }

    public int getWatermarkWaitInterval() {
        // Narrows the fetched long to int; a remote value above Integer.MAX_VALUE would wrap,
        // while the default of 7 comes back as 7.
        return (int) watermarkWaitInterval;
    }

    public boolean isWatermarkWaitEnabled() {
        return watermarkWaitEnabled;
    }

    public boolean isStarsRatingEnabled() {
        return starsRatingEnabled;
    }

    public boolean isFeedbackStarsFiveEnabled() {
        return feedbackStarsFiveEnabled;
    }

    public long getSkipRateThreshold() {
        return skipRateThreshold;
    }

    public boolean isProButtonAnimationEnabled() {
        return proButtonAnimationEnabled;
    }

    public boolean isRateButtonEnabled() {
        return rateButtonEnabled;
    }

    public boolean isDisableBackForProEnabled() {
        return disableBackForProEnabled;
    }

    public boolean isProBeforeSaveEnabled() {
        return proBeforeSaveEnabled;
    }

    public boolean isDisableBackForRateEnabled() {
        return disableBackForRateEnabled;
    }

    public boolean isTryThenEnabled() {
        return tryThenEnabled;
    }

    public long getProImmersiveModeMemoryThreshold() {
        return proImmersiveModeMemoryThreshold;
    }

    public boolean isProImmersiveModeEnabled() {
        return proImmersiveModeEnabled;
    }

    public boolean isWeeklyEnabled() {
        return weeklyEnabled;
    }

    public boolean isTryFreeEnabled() {
        return tryFreeEnabled;
    }

    public boolean isUserCanceledDialogEnabled() {
        return userCanceledDialogEnabled;
    }

    public boolean isInAppReviewEnabled() {
        return inAppReviewEnabled;
    }

    public boolean isMainProBannerEnabled() {
        return mainProBannerEnabled;
    }

    public boolean isEffectsProEnabled() {
        return effectsProEnabled;
    }

    public boolean isDifferentProEnabled() {
        return differentProEnabled;
    }

    public boolean isBotanicModeEnabled() {
        return botanicModeEnabled;
    }

    public boolean isBotanicModeEnabledProDouble() {
        return botanicModeEnabledProDouble;
    }

    public boolean isProShortTextEnabled() {
        return proShortTextEnabled;
    }

    public boolean isIntroBotanicModeEnabled() {
        return introBotanicModeEnabled;
    }

    public boolean isIntroPreProPageTryFreeEnabled() {
        return introPreProPageTryFreeEnabled;
    }

    public boolean isSkipSelectAdsEnabled() {
        return skipSelectAdsEnabled;
    }

    /**
     * Autoboxes the primitive field into a Long, so callers comparing with == against another Long
     * get reference comparison.
     */
    public Long getWarmUpCount() {
        return warmUpCount;
    }

    public boolean isSkipAdsForNewUsersEnabled() {
        return skipAdsForNewUsersEnabled;
    }

    public boolean isSkipAdsForNewUsersSessionEnabled() {
        return skipAdsForNewUsersSessionEnabled;
    }

    public boolean isManageSubscriptionEnabled() {
        return manageSubscriptionEnabled;
    }

    public boolean isChangeTrialEnabled() {
        return changeTrialEnabled;
    }

    public boolean isSearchEnabled() {
        return searchEnabled;
    }

    public boolean isRewardedEnabledNew() {
        return rewardedEnabledNew;
    }

    public long getRewardedTimeout() {
        return rewardedTimeout;
    }

    public boolean isStrikeEnabled() {
        return strikeEnabled;
    }

    /**
     * No remote key sets this, so the pro double dialog keeps the upgrade title of its layout.
     */
    public boolean useOriginalUpgradeTitle() {
        return true;
    }

    /**
     * No remote key sets this, so the intro's button keeps the "next" label on every page.
     */
    public boolean isDoneButtonEnabled() {
        return false;
    }

    public String getTopQueriesUrl() {
        // Appends the path with no separator check, so searchUrl must not end with a slash or the
        // result contains "//".
        return getSearchUrl() + "/top/queries";
    }

    public String getBlurQueriesUrl() {
        // Same concatenation as getTopQueriesUrl with one extra path segment, so it also follows
        // any fetched search_url.
        return getSearchUrl() + "/top/queries/blur";
    }

    public String getBingUrl() {
        // Built on each call from the current searchUrl, so it changes once a fetch replaces that
        // field.
        return getSearchUrl() + "/bing";
    }

    public Map getQueryUrls() {
        // Raw Map built fresh on each call from the current searchUrl. BLUR maps to the blur
        // queries URL and BACKGROUND to the top queries URL, and callers must cast the values
        // themselves.
        Map map = new HashMap<>();
        map.put(QueriesType.BLUR, getBlurQueriesUrl());
        map.put(QueriesType.BACKGROUND, getTopQueriesUrl());
        return map;
    }

    /**
     * Callback contract for fetch completion. It is called only after a successful fetch, on the
     * thread that runs Task completion listeners, which is the main thread for
     * addOnCompleteListener without an executor.
     */
    public interface ConfigListener {

        public void onConfigLoaded();
    }

    /**
     * Becomes true after the first successful fetch and is never reset. Because the fetch callback
     * writes it after every setting field, a thread that reads true also sees those fetched
     * values.
     */
    public boolean isConfigLoaded() {
        return configLoaded;
    }

    public final void initialize() {
        // Any exception from setup or from starting the fetch ends here without rethrowing, so the
        // object keeps its built-in defaults and configLoaded stays false.
        try {
            // Start time passed to the fetch callback, which logs the elapsed milliseconds.
            final long time = System.currentTimeMillis();
            remoteConfig = FirebaseRemoteConfig.getInstance();
            // A minimum fetch interval of 100000 seconds, about 27.8 hours, makes Remote Config
            // serve its cached values rather than contact the server when called again within that
            // window.
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .setMinimumFetchIntervalInSeconds(100000)
                    .build();
            // Settings and defaults must be applied before fetchAndActivate so the fetch honours
            // the interval and getX calls can fall back to the XML values.
            remoteConfig.setConfigSettings(configSettings);
            // XML resource with the default values
            remoteConfig.setDefaults(R.xml.remote_config_defaults);
            // Reached only when every setup call succeeded; calling initialize again registers one
            // more completion callback, so listeners would be notified again.
            fetchRemoteConfig(time);
        } catch (Exception e) {

        }
    }

    public final void fetchRemoteConfig(final long time) {
        // fetchAndActivate both downloads and activates in one task. The Boolean result, which
        // tells whether new values were activated, is not read, so fields are refreshed even when
        // cached values were served.
        remoteConfig.fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(Task<Boolean> task) {
                // On failure nothing is copied, no event is logged and no listener is told, so the
                // fields keep whatever they held before.
                if (task.isSuccessful()) {
                    // Each getter returns the activated remote value, else the XML default, else
                    // the library's static default of false, 0 or an empty string, so a key
                    // missing from both sources resets its field to that static value.
                    RemoteConfigManager.this.watermarkEnabled = RemoteConfigManager.this.remoteConfig.getBoolean("watermark_enabled");
                    RemoteConfigManager.this.afterSplashEnabled = RemoteConfigManager.this.remoteConfig.getBoolean("after_splash_enabled");
                    RemoteConfigManager.this.afterSplashCountThreshold = RemoteConfigManager.this.remoteConfig.getLong("after_splash_count_threshold");
                    RemoteConfigManager.this.afterSplashShowTimeThreshold = RemoteConfigManager.this.remoteConfig.getLong("after_splash_show_time_threshold");
                    RemoteConfigManager.this.confirmationNativeAdsEnabled = RemoteConfigManager.this.remoteConfig.getBoolean("confirmation_native_ads_enabled");
                    RemoteConfigManager.this.proDoubleDialogEnabled = RemoteConfigManager.this.remoteConfig.getBoolean("pro_double_dialog_enabled");
                    RemoteConfigManager.this.afterIntroAfterSplashEnabled = RemoteConfigManager.this.remoteConfig.getBoolean("after_intro_after_splash_enabled");
                    RemoteConfigManager.this.afterProDialogAdsEnabled = RemoteConfigManager.this.remoteConfig.getBoolean("after_pro_dialog_ads_enabled");
                    RemoteConfigManager.this.colorChanged = RemoteConfigManager.this.remoteConfig.getBoolean("color_changed_enabled");
                    RemoteConfigManager.this.autoRateThreshold = RemoteConfigManager.this.remoteConfig.getLong("auto_rate_threshold");
                    RemoteConfigManager.this.newProDialogEnabled = RemoteConfigManager.this.remoteConfig.getBoolean("new_pro_dialog_enabled");
                    RemoteConfigManager.this.mainNativeAdsEnabled = RemoteConfigManager.this.remoteConfig.getBoolean("main_native_ads_enabled");
                    RemoteConfigManager.this.richEnabled = RemoteConfigManager.this.remoteConfig.getBoolean("rich_enabled");
                    RemoteConfigManager.this.retryEnabled = RemoteConfigManager.this.remoteConfig.getBoolean("retry_enabled");
                    RemoteConfigManager.this.processingBannerEnabled = RemoteConfigManager.this.remoteConfig.getBoolean("processing_banner_enabled");
                    RemoteConfigManager.this.tooltipsEnabled = RemoteConfigManager.this.remoteConfig.getBoolean("tooltips_enabled");
                    RemoteConfigManager.this.watermarkTooltipEnabled = RemoteConfigManager.this.remoteConfig.getBoolean("watermark_tooltip_enabled");
                    RemoteConfigManager.this.exitAdsEnabled = RemoteConfigManager.this.remoteConfig.getBoolean("exit_ads_enabled");
                    RemoteConfigManager.this.oneTimeRewardForWatermarkEnabled = RemoteConfigManager.this.remoteConfig.getBoolean("one_time_reward_for_watermark_enabled");
                    RemoteConfigManager.this.newProDoubleDialogEnabled = RemoteConfigManager.this.remoteConfig.getBoolean("new_pro_double_dialog_enabled");
                    RemoteConfigManager.this.newProDoubleDialogOverCount = RemoteConfigManager.this.remoteConfig.getLong("new_pro_double_dialog_over_count");
                    RemoteConfigManager.this.pricesRetryTimeout = RemoteConfigManager.this.remoteConfig.getLong("prices_retry_timeout");
                    RemoteConfigManager.this.pricesRetryEnabled = RemoteConfigManager.this.remoteConfig.getBoolean("prices_retry_enabled");
                    RemoteConfigManager.this.tiktokEnabled = RemoteConfigManager.this.remoteConfig.getBoolean("tiktok_enabled");
                    RemoteConfigManager.this.rewardedEnabled = RemoteConfigManager.this.remoteConfig.getBoolean("rewarded_enabled");
                    RemoteConfigManager.this.rewardedEffects = RemoteConfigManager.this.remoteConfig.getLong("rewarded_effects");
                    RemoteConfigManager.this.watermarkWaitEnabled = RemoteConfigManager.this.remoteConfig.getBoolean("watermark_wait_enabled");
                    RemoteConfigManager.this.watermarkWaitInterval = RemoteConfigManager.this.remoteConfig.getLong("watermark_wait_interval");
                    RemoteConfigManager.this.starsRatingEnabled = RemoteConfigManager.this.remoteConfig.getBoolean("stars_rating_enabled");
                    RemoteConfigManager.this.feedbackStarsFiveEnabled = RemoteConfigManager.this.remoteConfig.getBoolean("feedback_stars_five_enabled");
                    RemoteConfigManager.this.skipRateThreshold = RemoteConfigManager.this.remoteConfig.getLong("skip_rate_threshold");
                    RemoteConfigManager.this.proButtonAnimationEnabled = RemoteConfigManager.this.remoteConfig.getBoolean("pro_button_animation_enabled");
                    RemoteConfigManager.this.rateButtonEnabled = RemoteConfigManager.this.remoteConfig.getBoolean("rate_button_enabled");
                    RemoteConfigManager.this.disableBackForProEnabled = RemoteConfigManager.this.remoteConfig.getBoolean("disable_back_for_pro_enabled");
                    RemoteConfigManager.this.proBeforeSaveEnabled = RemoteConfigManager.this.remoteConfig.getBoolean("pro_before_save_enabled");
                    // This field reads the key rate_back_for_pro_enabled, so the console key must
                    // use that spelling.
                    RemoteConfigManager.this.disableBackForRateEnabled = RemoteConfigManager.this.remoteConfig.getBoolean("rate_back_for_pro_enabled");
                    RemoteConfigManager.this.tryThenEnabled = RemoteConfigManager.this.remoteConfig.getBoolean("try_then_enabled");
                    RemoteConfigManager.this.proImmersiveModeMemoryThreshold = RemoteConfigManager.this.remoteConfig.getLong("device_threshold_mb");
                    RemoteConfigManager.this.proImmersiveModeEnabled = RemoteConfigManager.this.remoteConfig.getBoolean("pro_immersive_mode_enabled");
                    RemoteConfigManager.this.weeklyEnabled = RemoteConfigManager.this.remoteConfig.getBoolean("weekly_enabled");
                    RemoteConfigManager.this.tryFreeEnabled = RemoteConfigManager.this.remoteConfig.getBoolean("try_free_enabled");
                    RemoteConfigManager.this.userCanceledDialogEnabled = RemoteConfigManager.this.remoteConfig.getBoolean("user_canceled_dialog_enabled");
                    RemoteConfigManager.this.inAppReviewEnabled = RemoteConfigManager.this.remoteConfig.getBoolean("in_app_review_enabled");
                    RemoteConfigManager.this.mainProBannerEnabled = RemoteConfigManager.this.remoteConfig.getBoolean("main_pro_banner_enabled");
                    RemoteConfigManager.this.effectsProEnabled = RemoteConfigManager.this.remoteConfig.getBoolean("effects_pro_enabled");
                    RemoteConfigManager.this.differentProEnabled = RemoteConfigManager.this.remoteConfig.getBoolean("different_pro_enabled");
                    RemoteConfigManager.this.botanicModeEnabled = RemoteConfigManager.this.remoteConfig.getBoolean("botanic_mode_enabled");
                    RemoteConfigManager.this.botanicModeEnabledProDouble = RemoteConfigManager.this.remoteConfig.getBoolean("botanic_mode_enabled_pro_double");
                    RemoteConfigManager.this.proShortTextEnabled = RemoteConfigManager.this.remoteConfig.getBoolean("pro_short_text_enabled");
                    RemoteConfigManager.this.introBotanicModeEnabled = RemoteConfigManager.this.remoteConfig.getBoolean("intro_botanic_mode_enabled");
                    RemoteConfigManager.this.introPreProPageTryFreeEnabled = RemoteConfigManager.this.remoteConfig.getBoolean("intro_pre_pro_page_try_free_enabled");
                    RemoteConfigManager.this.skipSelectAdsEnabled = RemoteConfigManager.this.remoteConfig.getBoolean("skip_select_ads_enabled");
                    RemoteConfigManager.this.skipAdsForNewUsersEnabled = RemoteConfigManager.this.remoteConfig.getBoolean("skip_ads_for_new_users_enabled");
                    RemoteConfigManager.this.skipAdsForNewUsersSessionEnabled = RemoteConfigManager.this.remoteConfig.getBoolean("skip_ads_for_new_users_session_enabled");
                    RemoteConfigManager.this.manageSubscriptionEnabled = RemoteConfigManager.this.remoteConfig.getBoolean("manage_subscription_enabled");
                    RemoteConfigManager.this.changeTrialEnabled = RemoteConfigManager.this.remoteConfig.getBoolean("change_trial_enabled");
                    // The four search strings can become empty if their keys are missing from both
                    // sources, and the URL builders would then produce bare paths.
                    RemoteConfigManager.this.searchUrl = RemoteConfigManager.this.remoteConfig.getString("search_url");
                    RemoteConfigManager.this.searchAppAuthUsername = RemoteConfigManager.this.remoteConfig.getString("search_app_auth_username");
                    RemoteConfigManager.this.searchAppAuthPassword = RemoteConfigManager.this.remoteConfig.getString("search_app_auth_password");
                    RemoteConfigManager.this.searchLimitTimeThreshold = RemoteConfigManager.this.remoteConfig.getLong("search_limit_time_threshold");
                    RemoteConfigManager.this.firstSearchTagBlur = RemoteConfigManager.this.remoteConfig.getString("first_search_tag_blur");
                    RemoteConfigManager.this.firstSearchTagBackground = RemoteConfigManager.this.remoteConfig.getString("first_search_tag_background");
                    RemoteConfigManager.this.searchCount = RemoteConfigManager.this.remoteConfig.getLong("search_count");
                    RemoteConfigManager.this.cloudPrefix = RemoteConfigManager.this.remoteConfig.getString("cloud_prefix");
                    RemoteConfigManager.this.searchEnabled = RemoteConfigManager.this.remoteConfig.getBoolean("search_enabled");
                    RemoteConfigManager.this.rewardedEnabledNew = RemoteConfigManager.this.remoteConfig.getBoolean("rewarded_enabled_new");
                    RemoteConfigManager.this.rewardedTimeout = RemoteConfigManager.this.remoteConfig.getLong("rewarded_timeout");
                    RemoteConfigManager.this.warmUpCount = RemoteConfigManager.this.remoteConfig.getLong("warm_up_count");
                    RemoteConfigManager.this.strikeEnabled = RemoteConfigManager.this.remoteConfig.getBoolean("strike_enabled");

                    // Written after all setting fields so that, with volatile semantics, readers
                    // that see true also see the new values.
                    RemoteConfigManager.this.configLoaded = true;

                    // Each of the three flags logs exactly one of its two events per successful
                    // fetch, chosen by the value just fetched.
                    if (RemoteConfigManager.this.isWatermarkEnabled()) {
                        analytics.logItem(57, "watermark_enabled_event");
                    } else analytics.logItem(58, "watermark_disabled_event");

                    if (RemoteConfigManager.this.isAfterSplashEnabled()) {
                        analytics.logItem(65, "after_splash_enabled_event");
                    } else analytics.logItem(66, "after_splash_disabled_event");

                    if (RemoteConfigManager.this.isAfterIntroAfterSplashEnabled()) {
                        analytics.logItem(80, "after_intro_after_splash_enabled_event");
                    } else analytics.logItem(81, "after_intro_after_splash_disabled_event");

                    // Primary listener first, then the list; both run after configLoaded is set,
                    // so a listener may query isConfigLoaded and get true.
                    listener.onConfigLoaded();

                    // Iterates the live list, so entries added before this point in the callback
                    // are included.
                    for (ConfigListener configListener : listeners) {
                        configListener.onConfigLoaded();
                    }

                    // Difference between now and the time captured in initialize, in milliseconds,
                    // covering setup, the network fetch and the field copy.
                    Log.i("CONFIG", "config loaded: " + (System.currentTimeMillis() - time));
                    Log.i("CONFIG", "loaded time: " + new Date());
                    // Logs the full settings dump produced by toString.
                    Log.i("CONFIG", "config: " + RemoteConfigManager.this.toString());
                }
            }
        });
    }

    /**
     * Returns the fetched after_splash_show_time_threshold, or 3600 before a successful fetch.
     */
    public long getAfterSplashShowTimeThreshold() {
        return afterSplashShowTimeThreshold;
    }

    @Override
    public String toString() {
        // Builds a single-line dump of the fields listed below for the CONFIG log. The search
        // fields and a few others are not included.
        return "RemoteConfigManager{" +
                ", watermarkEnabled=" + watermarkEnabled +
                ", afterSplashEnabled=" + afterSplashEnabled +
                ", afterSplashCountThreshold=" + afterSplashCountThreshold +
                ", afterSplashShowTimeThreshold=" + afterSplashShowTimeThreshold +
                ", confirmationNativeAdsEnabled=" + confirmationNativeAdsEnabled +
                ", proDoubleDialogEnabled=" + proDoubleDialogEnabled +
                ", afterIntroAfterSplashEnabled=" + afterIntroAfterSplashEnabled +
                ", yearlySkuId=" + yearlySkuId +
                ", monthlySkuId=" + monthlySkuId +
                ", afterProDialogAdsEnabled=" + afterProDialogAdsEnabled +
                ", isColorChanged=" + colorChanged +
                ", autoRateThreshold=" + autoRateThreshold +
                ", newProDialogEnabled=" + newProDialogEnabled +
                ", mainNativeAdsEnabled=" + mainNativeAdsEnabled +
                ", richEnabled=" + richEnabled +
                ", retryEnabled=" + retryEnabled +
                ", processingBannerEnabled=" + processingBannerEnabled +
                ", tooltipsEnabled=" + tooltipsEnabled +
                ", watermarkTooltipEnabled=" + watermarkTooltipEnabled +
                ", exitAdsEnabled=" + exitAdsEnabled +
                ", oneTimeRewardForWatermarkEnabled=" + oneTimeRewardForWatermarkEnabled +
                ", newProDoubleDialogEnabled=" + newProDoubleDialogEnabled +
                ", newProDoubleDialogOverCount=" + newProDoubleDialogOverCount +
                ", pricesRetryTimeout=" + pricesRetryTimeout +
                ", pricesRetryEnabled=" + pricesRetryEnabled +
                ", tiktokEnabled=" + tiktokEnabled +
                ", rewardedEnabled=" + rewardedEnabled +
                ", rewardedEnabledForEffects=" + rewardedEffects +
                ", watermarkWaitInterval=" + watermarkWaitInterval +
                ", watermarkWaitEnabled=" + watermarkWaitEnabled +
                ", starsRatingEnabled=" + starsRatingEnabled +
                ", feedbackStarsFiveEnabled=" + feedbackStarsFiveEnabled +
                ", skipRateThreshold=" + skipRateThreshold +
                ", proButtonAnimationEnabled=" + proButtonAnimationEnabled +
                ", rateButtonEnabled=" + rateButtonEnabled +
                ", disableBackForProEnabled=" + disableBackForProEnabled +
                ", proBeforeSaveEnabled=" + proBeforeSaveEnabled +
                ", disableBackForRateEnabled=" + disableBackForRateEnabled +
                ", tryThenEnabled=" + tryThenEnabled +
                ", proImmersiveModeMemoryThreshold=" + proImmersiveModeMemoryThreshold +
                ", proImmersiveModeEnabled=" + proImmersiveModeEnabled +
                ", weeklyEnabled=" + weeklyEnabled +
                ", tryFreeEnabled=" + tryFreeEnabled +
                ", userCanceledDialogEnabled=" + userCanceledDialogEnabled +
                ", inAppReviewEnabled=" + inAppReviewEnabled +
                ", mainProBannerEnabled=" + mainProBannerEnabled +
                ", effectsProEnabled=" + effectsProEnabled +
                ", differentProEnabled=" + differentProEnabled +
                ", botanicModeEnabled=" + botanicModeEnabled +
                ", botanicModeEnabledProDouble=" + botanicModeEnabledProDouble +
                ", proShortTextEnabled=" + proShortTextEnabled +
                ", introBotanicModeEnabled=" + introBotanicModeEnabled +
                ", introPreProPageTryFreeEnabled=" + introPreProPageTryFreeEnabled +
                ", skipSelectAdsEnabled=" + skipSelectAdsEnabled +
                ", skipAdsForNewUsersEnabled=" + skipAdsForNewUsersEnabled +
                ", manageSubscriptionEnabled=" + manageSubscriptionEnabled +
                ", changeTrialEnabled=" + changeTrialEnabled +
                '}';
    }

    /**
     * Exposes the same logger the fetch callback uses, so callers can log through the instance
     * given to the constructor.
     */
    public AnalyticsLogger getAnalytics() {
        return analytics;
    }
}
