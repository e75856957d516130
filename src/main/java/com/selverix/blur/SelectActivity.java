/*
 * Runs the start screen where the user picks a photo to process, and sets up launch counting,
 * consent, native ads, pro-purchase dialogs, a streak panel and a background segmentation-model
 * init around that choice. onCreate runs these steps in a fixed order. They share a private
 * SharedPreferences store that holds the launch count, the last after-splash time and the
 * model-failure flag. A pick goes through choosePhoto and the permission flow to either the in-app
 * gallery (request 888) or the system picker (request 1). onActivityResult then routes the chosen
 * Uri through processImage to SmartProcessingActivity (request 101), whose result updates the
 * counters and may trigger the rate dialog. Whether the ad slot shows a native ad or the fallback
 * image depends on ad-free status, the strike setting, whether ads init has started and remote
 * config flags read through AdsManager and RemoteConfigManager.
 */
package com.selverix.blur;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.selverix.blur.application.AdsManager;
import com.selverix.blur.application.BillingHolder;
import com.selverix.blur.application.RemoteConfigManager;
import com.selverix.blur.dialog.AdsLoadingDialog;
import com.selverix.blur.dialog.BillingIsNotReachedDialog;
import com.selverix.blur.dialog.ChoosePhotoDialog;
import com.selverix.blur.dialog.ExitApplicationDialog;
import com.selverix.blur.dialog.IntroDialog;
import com.selverix.blur.dialog.NativeAdsHandler;
import com.selverix.blur.dialog.ProDialog;
import com.selverix.blur.dialog.ProDialogBuilder;
import com.selverix.blur.dialog.ProTrialFullScreenSaleDialogHandler;
import com.selverix.blur.dialog.ProTrialFullScreenSaleDialogHandlerEldarExpo;
import com.selverix.blur.dialog.ProTrialFullScreenSaleDialogHandlerEldarMonthly;
import com.selverix.blur.dialog.ProTrialFullScreenSaleDialogHandlerEldarWeekly;
import com.selverix.blur.dialog.ProTrialFullScreenSaleDialogHandlerMonthlyExpo;
import com.selverix.blur.dialog.RateDialog;
import com.selverix.blur.dialog.RateDialogStars;
import com.selverix.blur.dialog.SettingsDialog;
import com.selverix.blur.dialog.ShowProDouble;
import com.selverix.blur.dialog.StrikeDialog;
import com.selverix.blur.model.QueriesType;
import com.selverix.blur.model.Source;

import app.segmentation.ImageEngine;
import app.normeren.SearchTasks;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.joda.time.DateTime;
import org.joda.time.Seconds;

import nativeads.NativeAdController;

import app.util.AnalyticsLogger;
import app.util.AutoEffectPolicy;
import app.util.PermissionUtils;
import app.util.SocialLinks;
import app.util.StreakManager;
import app.util.TooltipHelper;
import app.util.WarmUpManager;

public class SelectActivity extends AppCompatActivity implements NativeAdsHandler, BillingHolder.CancelledByUserListener {

    public static final String LOG_TAG = SelectActivity.class.toString();
    /**
     * Claimed once a native ad load goes ahead, or set for ad-free users. loadNativeAds builds at
     * most one NativeAdController per activity instance, and the intro's next action skips its
     * load while this is true.
     */
    public final AtomicBoolean adsRequested = new AtomicBoolean(false);
    /**
     * True while the fallback image stands in for the ad slot. showFallbackImage sets it and
     * enableNativeAds clears it.
     */
    public final AtomicBoolean nativeAdsHidden = new AtomicBoolean(false);
    public ImageView bannerImage;
    public AdsLoadingDialog adsLoadingDialog;
    public ProDialog proDialog;
    public ImageView statusIcon;
    public ImageView secondaryStatusIcon;
    public TextView statusTitle;
    public TextView statusPrimaryText;
    public TextView statusSecondaryText;
    public TextView hintText;
    public View statusPanel;
    public View secondaryStatusPanel;
    public View strikeContainer;
    public TextView strikeText;
    /**
     * Last value returned by AdsManager.recordAppOpen. onResume compares a fresh value against it
     * to detect a streak change.
     */
    public int cachedStrikeCount;
    public SharedPreferences prefs = null;
    public AnalyticsLogger notificationSender = null;
    public ModelInitTask modelInitTask = null;
    /**
     * Uri of the picked photo. onActivityResult and onRestoreInstanceState write it,
     * openProcessingActivity sends it on, and clearImage resets it once processing returns.
     */
    public volatile Uri imageUri = null;
    public volatile Uri backgroundFailoverUri = null;
    public volatile String imagePath = null;
    public ImageButton backButton = null;
    public BillingHolder billingHolder = null;
    public LinearLayout proPanel = null;
    public ProgressBar progressBar = null;
    public LinearLayout nativeAdContainer = null;
    public ImageView fallbackImage = null;
    /**
     * Whether the rate dialog was shown this session. It is sent to the processing screen and read
     * back from its result, so the auto-rate check sees a show that happened there.
     */
    public boolean showedThisSession = false;
    /**
     * Launch count set by countLaunch. A value of 1 selects the intro, and the after-splash and
     * auto-rate checks compare it with remote config thresholds.
     */
    public int mLaunchCount = 0;
    /**
     * Running sum of the processing counts reported in each successful processing result for this
     * activity instance.
     */
    public int mProcessingCount = 0;
    public RemoteConfigManager remoteConfigManager;
    public IntroDialog introDialog;
    public final Uri pendingUri = null;

    public String photoFileNameFormat = "photo-%s.jpg";

    public FirebaseAnalytics analytics;

    public NativeAdController nativeAdLoader = null;
    public View adView = null;

    /**
     * Set when the after-splash pro dialog is shown; in this class only toString reads it.
     */
    public volatile boolean afterSplashShown = false;

    public ChoosePhotoDialog choosePhotoDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before setContentView below, because the platform
        // rejects feature requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        final AdsManager ads = AdsManager.getInstance(this);
        analytics = FirebaseAnalytics.getInstance(this);
        // notificationSender and prefs are created before countLaunch, which reads the store and
        // logs through the sender. The launch count it sets is read later by applyProState and
        // showIntroOrConsent.
        notificationSender = new AnalyticsLogger(this);

        prefs = getSharedPreferences("com.example.blur", Context.MODE_PRIVATE);

        countLaunch();

        billingHolder = ads.getBilling();
        remoteConfigManager = ads.getRemoteConfig();
        // All findViewById calls come after the layout is set; before that they would return null.
        setContentView(R.layout.activity_select);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        backButton = findViewById(R.id.back);
        proPanel = findViewById(R.id.ll_pro);
        bannerImage = findViewById(R.id.baseImage);
        progressBar = findViewById(R.id.progressBar);
        nativeAdContainer = findViewById(R.id.native_ad_container);
        adView = findViewById(R.id.adv_baner);
        // fallbackImage is looked up with the same id as bannerImage, so both fields hold the same
        // view.
        fallbackImage = findViewById(R.id.baseImage);
        statusIcon = findViewById(R.id.status_icon);
        secondaryStatusIcon = findViewById(R.id.status_icon_secondary);
        statusTitle = findViewById(R.id.status_title);
        hintText = findViewById(R.id.status_hint);
        statusPanel = findViewById(R.id.status_panel);
        secondaryStatusPanel = findViewById(R.id.status_panel_secondary);
        strikeContainer = findViewById(R.id.consent_strike_container);

        strikeText = findViewById(R.id.strike_text);
        statusPrimaryText = findViewById(R.id.status_primary_text);
        statusSecondaryText = findViewById(R.id.status_secondary_text);

        // Tapping the strike row activates the streak only when pro is active and the streak is
        // not yet activated; otherwise it just logs a details click.
        strikeContainer.setOnClickListener((v) -> {
            StreakManager streak = ads.getConsentManager();
            if (streak.isProActive() && !streak.isStreakActivated()) {
                analytics.logEvent("strike_activate_click", new Bundle());
                streak.markStreakActivated();
            } else {
                analytics.logEvent("strike_details_click", new Bundle());
            }
            // Both branches switch the label to the free text before the dialog opens with the
            // current streak count.
            strikeText.setText(R.string.strike_free);
            StrikeDialog.newInstance(ads.getStreakCount()).show(SelectActivity.this);
        });

        // Seeds lastTime with the current time when none is stored. The after-splash check in
        // applyProState then measures from that first launch and never parses an empty string.
        initLastTime();
        startModelInit();
        initAdListeners();
        initMessaging();
        applyProState();

        // The count from recordAppOpen seeds cachedStrikeCount; onResume refreshes the views only
        // against changes from it.
        cachedStrikeCount = ads.recordAppOpen();
        updateStrikeViews(ads);
        applySaleState();
        trackPushOpen();

        // toString calls getLastTime, which stores the current time if lastTime is still empty.
        Log.i("CONFIG", toString());
        setupTikTok();

        // Consent is requested before showIntroOrConsent, whose paths check AdsManager's init
        // state before loading ads.
        ads.requestConsent(this);
        showIntroOrConsent();

        initQueryClick();

        initQueries();

        ads.registerPushToken();

        // Built-in warm-up defaults; the remote config values replace both when a manager exists.
        String cloudPrefix = "https://images.example";
        Long warmUpCount = 2L;
        if (remoteConfigManager != null) {
            cloudPrefix = remoteConfigManager.getCloudPrefix();
            warmUpCount = remoteConfigManager.getWarmUpCount();
        }
        // The WarmUpManager instance is not kept in any field.
        new WarmUpManager(prefs, this, cloudPrefix, warmUpCount);
    }

    /**
     * Ad-free users get the pro UI. Other users keep the pro banner only when remote config
     * enables it. The after-splash check runs in both cases and receives the ad-free flag.
     */
    private void applyProState() {
        boolean isAdFree = AdsManager.isAdFree(this);
        if (!isAdFree) {
            if (!remoteConfigManager.isMainProBannerEnabled()) {
                hideProPanel();
            }
        } else {
            applyProUi();
        }
        showAfterSplashDialog(isAdFree);
    }

    /**
     * True when remote config enables the strike feature and pro is not active. While true,
     * loadNativeAds and showFallbackImage return without touching any view.
     */
    public final boolean isStrikeActive(AdsManager ads) {
        return remoteConfigManager.isStrikeEnabled() && !ads.isProActive();
    }

    /**
     * Gates, in order: strike active (nothing happens), ad-free (marked as requested), ads init
     * not started (fallback image), already requested (nothing), native ads disabled by config
     * (fallback image). Only a call that passes all of them builds the controller.
     */
    public final void loadNativeAds() {
        AdsManager ads = AdsManager.getInstance(this);
        if (isStrikeActive(ads)) {
            return;
        } else if (AdsManager.isAdFree(this)) {
            // Marking ad-free users as requested makes the intro's next action skip its own load
            // attempt.
            adsRequested.getAndSet(true);
            return;
        } else if (!ads.getInitStarted().get()) {
            // The flag is not set on this path, so a later call after ads init starts, for example
            // from the consent form's dismiss callback, can still load the ad.
            sendEvent("consent_native_disable");
            showFallbackImage();
            return;
        }

        // An atomic claim: only the first caller past the checks above continues, so the consent
        // and intro callbacks cannot both build a controller.
        if (adsRequested.getAndSet(true)) {
            return;
        }

        if (!remoteConfigManager.isMainNativeAdsEnabled()) {
            showFallbackImage();
            return;
        }

        FrameLayout nativePlaceholder = findViewById(R.id.fl_adplaceholder);
        // The ad view is inflated without a parent and handed to the controller with the
        // placeholder frame. The activity, as its NativeAdsHandler, is passed as well, which
        // receives onAdFailedToLoad and enableNativeAds.
        NativeAdView nativeAdView = (NativeAdView) getLayoutInflater().inflate(R.layout.mynativead, null);

        nativeAdLoader = new NativeAdController(
                this,
                "ca-app-pub-0000000000000000/0000000000",
                nativePlaceholder,
                nativeAdView,
                this,
                notificationSender,
                remoteConfigManager);
    }

    /**
     * Registers two callbacks on the AdsManager singleton. It runs from onCreate and again after
     * each successful processing result.
     */
    public final void initAdListeners() {
        AdsManager.getInstance(this).setSkipListener(new AdsManager.AdCallback() {
            @Override
            public void onComplete() {
                // Times only the startActivityForResult call that opens the processing screen, and
                // logs the elapsed milliseconds.
                long start = System.currentTimeMillis();
                SelectActivity.this.openProcessingActivity();
                long elapsed = System.currentTimeMillis() - start;
                Log.i(SelectActivity.class.toString(), " open processing activity " + elapsed);
            }
        });
        AdsManager.getInstance(this).setBillingAdsListener(new AdsManager.AdCallback() {
            @Override
            public void onComplete() {
                try {
                    // On billing completion the pro UI is applied first, then any open intro and
                    // pro dialog are closed.
                    SelectActivity.this.applyProUi();

                    IntroDialog currentIntro = introDialog;
                    if (currentIntro != null) {
                        currentIntro.close();
                    }

                    if (proDialog != null && proDialog.isVisible()) {
                        try {
                            // dismiss throws IllegalStateException once the activity has saved its
                            // state; the state-loss variant still removes the dialog in that case.
                            proDialog.dismiss();
                        } catch (IllegalStateException e) {
                            proDialog.dismissAllowingStateLoss();
                        }
                    }

                    if (!prefs.getBoolean("thanks_pro_showed", false)) {
                        prefs.edit().putBoolean("thanks_pro_showed", true).apply();
                    }
                } catch (Exception e) {
                    // Any failure in this callback is recorded to Crashlytics instead of
                    // propagating out of the billing callback.
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

            }
        });
    }

    public final void initQueries() {
        if (remoteConfigManager != null) {
            try {
                // Prefetch runs only while at least one of the BACKGROUND and BLUR flags is still
                // false. Once both are stored as true, nothing is fetched. Any exception is
                // recorded rather than thrown.
                if (!prefs.getBoolean(QueriesType.BACKGROUND.name(), false)  || !prefs.getBoolean(QueriesType.BLUR.name(), false) ) {
                    analytics.logEvent("init_queries", new Bundle());
                    SearchTasks.prefetchTopQueries(this, remoteConfigManager.getQueryUrls(), remoteConfigManager.getSearchAppAuthUsername(), remoteConfigManager.getSearchAppAuthPassword(), remoteConfigManager.getRequestTimeout(), remoteConfigManager.getMaxItemCount());
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    public final void countLaunch() {
        // Reads the stored count, adds one and writes it back: a stored 4 becomes 5. A fresh
        // install reads 0 and becomes 1, which is the first-launch value checked by
        // showIntroOrConsent.
        this.mLaunchCount = this.prefs.getInt("countLaunch", 0);
        ++this.mLaunchCount;
        this.prefs.edit().putInt("countLaunch", this.mLaunchCount).apply();
        this.notificationSender.logItemWithLong(18, "countLaunch", this.mLaunchCount, "application_started");
    }

    public void showFallbackImage() {
        AdsManager ads = AdsManager.getInstance(this);
        if (isStrikeActive(ads)) {
            return;
        }

        // Hides both the native container and the banner view, shows the fallback image and fades
        // it to full opacity over one second. Passing a null listener drops any listener left from
        // an earlier animation.
        nativeAdsHidden.set(true);
        nativeAdContainer.setVisibility(View.GONE);
        adView.setVisibility(View.GONE);
        fallbackImage.setVisibility(View.VISIBLE);
        fallbackImage.animate().alpha(1.0F).setDuration(1000L).setListener(null);
    }

    /** Shows the native ad view in place of the fallback image. */
    @Override
    public void enableNativeAds() {
        nativeAdsHidden.set(false);
        nativeAdContainer.setVisibility(View.GONE);
        fallbackImage.setVisibility(View.GONE);
        adView.setVisibility(View.VISIBLE);
        adView.animate().alpha(1.0F).setDuration(1300L).setListener(null);
    }

    public final void hideProPanel() {
        this.proPanel.setVisibility(View.GONE);

        findViewById(R.id.ll_pro).setVisibility(View.GONE);
    }

    /**
     * Logs the gallery tap and the first-open milestone, then hands off to the permission flow,
     * which ends in the in-app gallery or the system picker.
     */
    public void takeFromGallery() {
        analytics.logEvent("user_take_gallery_event", new Bundle());
        AdsManager.getInstance(this).getNewUserHandler().trackFirstGalleryOpen();
        requestGalleryPermissions();
    }

    /**
     * Hides the pro panel and switches the ad slot to the fallback image. The strike row is hidden
     * only when AdsManager reports pro as active, which is a separate check from ad-free status.
     */
    public final void applyProUi() {
        this.hideProPanel();
        this.showFallbackImage();

        AdsManager ads = AdsManager.getInstance(this);
        if (ads.isProActive()) {
            findViewById(R.id.strike_root).setVisibility(View.GONE);
        }

    }

    public final void applySaleState() {
        // During a sale the pro panel swaps to the sale icon and text.
        if (billingHolder.isSale()) {
            ((ImageView) findViewById(R.id.pro_panel_icon)).setImageResource(R.drawable.pro_panel_sale);
            ((TextView) findViewById(R.id.pro_panel_text)).setText(R.string.pro_panel_sale_text);
        }
        // A launch intent carrying saleOpen opens the sale dialog for users who are not ad-free;
        // openSaleDialog does nothing until billing is initialized.
        if (isSaleOpen() && !AdsManager.isAdFree(this)) {
            analytics.logEvent("open_after_notification_event", new Bundle());
            openSaleDialog();
        }
    }

    public final void updateStrikeViews(AdsManager ads) {
        // Views are only made visible here. The strike root appears while the strike is active and
        // is hidden elsewhere only by applyProUi.
        if (isStrikeActive(ads)) {
            findViewById(R.id.strike_root).setVisibility(View.VISIBLE);
        }

        int streakCount = ads.getStreakCount();
        // A streak of 2 shows the single panel, and one of 3 both panels and the strike container.
        // Any other count leaves the views unchanged, and nothing here ever hides them.
        if (streakCount == 2) {
            statusPanel.setVisibility(View.VISIBLE);
            statusIcon.setImageResource(R.drawable.ic_warrning);
            statusPrimaryText.setTextColor(getColor(R.color.gray));

            statusTitle.setText(R.string.consent_status_not_answered);
            return;
        }

        if (streakCount != 3) {
            return;
        }

        statusPanel.setVisibility(View.VISIBLE);
        statusIcon.setImageResource(R.drawable.ic_warrning);
        statusPrimaryText.setTextColor(getColor(R.color.gray));
        statusSecondaryText.setTextColor(getColor(R.color.gray));

        statusPanel.setVisibility(View.VISIBLE);
        secondaryStatusPanel.setVisibility(View.VISIBLE);
        secondaryStatusIcon.setImageResource(R.drawable.ic_accept_checker);
        statusTitle.setText(R.string.consent_status_short_title);

        strikeContainer.setVisibility(View.VISIBLE);

        // The default strike label is set only while the streak is not activated. After
        // activation, the text set by the click handler stays in place.
        StreakManager streak = ads.getConsentManager();
        if (!streak.isStreakActivated()) {
            strikeText.setText(R.string.consent_strike_default);
        }
    }

    /**
     * Returns the stored last after-splash time as a formatted string. When it is empty, the
     * current time is saved and that formatted value is returned, so callers never receive an
     * empty string.
     */
    public final String getLastTime() {
        SharedPreferences sharedPrefs = this.getSharedPreferences("com.example.blur", Context.MODE_PRIVATE);
        String lastTime = sharedPrefs.getString("lastTime", "");
        return lastTime.isEmpty()
                ? saveLastTime(DateTime.now())
                : lastTime;
    }

    /**
     * Closes the intro, tolerating a saved state, and then runs the consent step.
     */
    public final void dismissIntro(IntroDialog introDialog) {
        if (introDialog != null) {
            introDialog.dismissAllowingStateLoss();
        }

        // When a consent form is shown, its dismiss callback shows the tooltip, so the tooltip is
        // shown here only in the no-form case.
        if (!showConsentIfNeeded()) {
            showChoosePhotoTooltip(getString(R.string.choose_photo_tooltip), 1350L);
            analytics.logEvent("choose_photo_tooltip_show", new Bundle());
        }
    }

    public final void initQueryClick() {
        // Tapping the query image takes the same path as tapping the base image: the loading
        // dialog, then the gallery flow.
        findViewById(R.id.iv_query).setOnClickListener(v -> choosePhoto());
    }

    public final void initMessaging() {
        try {
            Log.i("TAG", "mock");
        } catch (Exception e) {
            analytics.logEvent("error_init_messaging", new Bundle());
        }
    }

    public final void startModelInit() {
        // Any running init task is cancelled before a new one starts, so only the newest task's
        // result matters.
        if (modelInitTask != null && !modelInitTask.isCancelled()) {
            modelInitTask.cancel(true);
        }

        modelInitTask = new ModelInitTask();
        // AsyncTask.execute runs doInBackground on the shared serial executor.
        modelInitTask.execute(new Void[]{null});
    }

    public final boolean isSaleOpen() {
        // True only when the launch intent carries saleOpen set to true; a missing extras bundle
        // gives false.
        Bundle extras = getIntent().getExtras();
        return extras != null && extras.getBoolean("saleOpen");
    }

    public final void launchGallery() {
        Intent galleryIntent = new Intent(SelectActivity.this, GalleryActivity.class);
        galleryIntent.putExtra("type", QueriesType.BLUR);
        // The in-app gallery is opened for the BLUR query type; its result comes back under
        // request 888.
        startActivityForResult(galleryIntent, 888);
    }

    public final void openProcessingActivity() {
        Intent processingIntent = new Intent(this, SmartProcessingActivity.class);
        // These extras, including the session rate flag, are read by the processing screen. Its
        // result under request 101 returns the updated flag and a processing count.
        processingIntent.putExtra("imageUri", imageUri);
        processingIntent.putExtra("backgroundFailoverUri", backgroundFailoverUri);
        processingIntent.putExtra("imagePath", imagePath);
        processingIntent.putExtra("mShowedAtThisSession", showedThisSession);
        startActivityForResult(processingIntent, 101);
    }

    public final void openSystemGallery(int requestCode) {
        AdsManager.getInstance(this).getNewUserHandler().trackFirstPhotoPickerOpen();
        // Opens any app that handles ACTION_GET_CONTENT for images; the result returns under the
        // given request code.
        Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
        photoPickerIntent.setType("image/*");
        if (photoPickerIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(photoPickerIntent, requestCode);
        }

        // This event is logged whether or not a picker activity resolved.
        sendEvent("perms_fallback_default_gallery");
    }

    /**
     * Logs an event with an empty bundle, and skips it if analytics is not yet set.
     */
    public final void sendEvent(String key) {
        if (analytics != null) {
            analytics.logEvent(key, new Bundle());
        }
    }

    public final void trackPushOpen() {
        Bundle extras = getIntent().getExtras();
        // Counts the open as coming from a push only when the intent carries notification_clicked
        // set to true.
        if (extras != null && extras.getBoolean("notification_clicked")) {
            Log.i(SelectActivity.class.toString(), "Sending: strike_push_open");
            sendEvent("strike_push_open");
        } else {
            Log.i(SelectActivity.class.toString(), "Not Sending: strike_push_open");
        }
    }

    /**
     * Prices are reloaded on every call. For users who are not ad-free, the dialog shows only when
     * after-splash is enabled, the launch was not a sale open, the launch count exceeds its
     * threshold and more seconds than the time threshold have passed since lastTime. With a
     * threshold of 3, the fourth launch is the first that qualifies.
     */
    public final void showAfterSplashDialog(boolean isAdFree) {
        Log.i("CONFIG", "show after splash time " + new Date());
        if (this.billingHolder != null) {
            this.billingHolder.reloadPrices();
        }

        if (!isAdFree) {
            if (this.remoteConfigManager.isAfterSplashEnabled() && !this.isSaleOpen()) {
                if (this.mLaunchCount > this.remoteConfigManager.getAfterSplashCountThreshold()) {
                    String lastSaleDate = this.getLastTime();
                    DateTime lastSale = BillingHolder.SaleDates.parseDate(lastSaleDate);
                    // Seconds from the stored time to now. With a time threshold of 86400, a
                    // lastTime 90000 seconds old passes, while one 3600 seconds old only logs the
                    // elapsed seconds.
                    Seconds secondsOut = Seconds.secondsBetween(lastSale, DateTime.now());
                    // The long threshold is narrowed to int for Seconds.seconds.
                    if (!secondsOut.isGreaterThan(Seconds.seconds((int) this.remoteConfigManager.getAfterSplashShowTimeThreshold()))) {
                        Log.i(SelectActivity.class.toString(), "seconds left for after splash " + secondsOut.getSeconds());
                    } else {
                        // The close handler does nothing; this call enables ads and animation but
                        // not the double dialog.
                        this.showProFullScreenDialog(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                            }
                        }, Source.AFTER_SPLASH_DIALOG, false, true, true);
                        analytics.logEvent("show_after_splash_pro_dialog_event", new Bundle());

                        afterSplashShown = true;
                        // Saving now restarts the wait, so the next after-splash dialog needs
                        // another full threshold interval.
                        this.saveLastTime(DateTime.now());
                    }
                }
            }
        }
    }

    /**
     * Formats the time with BillingHolder.SaleDates, stores it as lastTime and returns the same
     * string, so getLastTime can seed and return in one step.
     */
    public final String saveLastTime(DateTime saleDate) {
        String formattedDate = BillingHolder.SaleDates.formatDate(saleDate);
        SharedPreferences sharedPrefs = this.getSharedPreferences("com.example.blur", Context.MODE_PRIVATE);
        sharedPrefs.edit().putString("lastTime", formattedDate).apply();
        return formattedDate;
    }

    /**
     * Returns true when consent is ready and a form is shown. Ads and the tooltip then wait for
     * its dismiss callback. Otherwise native ads load at once and false is returned.
     */
    public final boolean showConsentIfNeeded() {
        AdsManager ads = AdsManager.getInstance(this);

        boolean consentAvailable = ads.isConsentReady();
        if (consentAvailable) {
            Runnable onDismiss = () -> {
                sendEvent("consent_form_closed");
                loadNativeAds();
                showChoosePhotoTooltip(getString(R.string.choose_photo_tooltip), 1350L);
            };

            // If the first show attempt reports false, the form is shown through showConsentForm
            // with the same dismiss callback.
            if (!ads.tryShowConsentForm(this, onDismiss)) {
                ads.showConsentForm(this, onDismiss);
            }

            analytics.logEvent("show_eea_dialog_event", new Bundle());
            return consentAvailable;
        }

        loadNativeAds();
        analytics.logEvent("non_eea_dialog_event", new Bundle());
        return consentAvailable;
    }

    public final void showExitDialog() {
        analytics.logEvent("backpress_close_event", new Bundle());
        // The exit dialog receives the current prices and the colour flag from remote config.
        new ExitApplicationDialog(this, this.notificationSender, this.prefs, this.billingHolder.getPrices(), remoteConfigManager.isColorChanged()).show();
    }

    public final void showIntroOrConsent() {
        // Only the first launch shows the intro; every later launch goes straight to the consent
        // step.
        if (mLaunchCount == 1) {
            analytics.logEvent("first_open_show_intro", new Bundle());

            AdsManager ads = AdsManager.getInstance(this);
            // Ads start loading under the intro when ads init has already started.
            if (ads.getInitStarted().get()) {
                loadNativeAds();
            }

            introDialog = new IntroDialog();
            introDialog.setContext(this);
            // The intro's next step loads ads only if nothing has claimed the load yet and ads
            // init has started since.
            introDialog.setNextAction(() -> {
                if (adsRequested.get() || !ads.getInitStarted().get()) {
                    return;
                }

                sendEvent("consent_load_intro");
                loadNativeAds();
            });
            introDialog.setRemoteConfigManager(remoteConfigManager);
            introDialog.show(getSupportFragmentManager(), "intro");

            introDialog.setCloseClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // An unloaded config is only logged; the flags below are still read and decide
                    // what closing the intro does.
                    if (!remoteConfigManager.isConfigLoaded()) {
                        analytics.logEvent("config_not_loaded_after_intro", new Bundle());
                    }

                    boolean isAdFree = AdsManager.isAdFree(SelectActivity.this);
                    boolean isAfterProDialogEnabled = remoteConfigManager.isAfterProDialogAdsEnabled();
                    // When the flags allow the pro dialog but isRichUser is false, the intro
                    // closes at once.
                    if (!isAdFree && isAfterProDialogEnabled) {
                        // Rich users first see the full-screen pro dialog, with no ads, animation
                        // or double dialog. Its close handler then dismisses the intro and
                        // continues to consent.
                        if (remoteConfigManager.isRichUser()) {
                            analytics.logEvent("show_after_intro_pro_dialog", new Bundle());
                            showProFullScreenDialog(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dismissIntro(introDialog);
                                }
                            }, Source.AFTER_INTRO_FULL, false, false, false);
                        } else {
                            dismissIntro(introDialog);
                        }
                    } else {
                        dismissIntro(introDialog);
                    }
                }
            });
        } else {
            showConsentIfNeeded();
        }

    }

    public final boolean showAutoRateIfNeeded() {
        // Needs both the launch threshold and at least one processing run. For example, with a
        // threshold of 3, launch 3 and one processing run qualify. showedThisSession and the
        // AutoEffectPolicy check keep it to one show per session, and the return value reports
        // whether it has been shown this session, including a show passed back from processing.
        if (this.mLaunchCount >= this.remoteConfigManager.getAutoRateThreshold() && this.mProcessingCount >= 1) {
            if (!this.showedThisSession && AutoEffectPolicy.shouldAutoRate(this.prefs, this.remoteConfigManager)) {
                this.showRateDialog(this, "AUTO_BACK");
                this.showedThisSession = true;
                analytics.logEvent("auto_rate_event", new Bundle());
            }
        }
        return this.showedThisSession;
    }

    public final void openSaleDialog() {
        // Nothing happens until billing is initialized; after that the prices reload and the
        // SELECT_PAGE pro dialog opens.
        if (this.billingHolder.isInitialized()) {
            this.billingHolder.reloadPrices();
            this.showProDialogClick(null);
        }
    }

    public final void processImage() {
        // With an AdsManager instance, showAds runs and the skip callback from initAdListeners
        // opens the processing screen. Without an instance, the screen opens directly.
        if (AdsManager.isInstanceCreated()) {
            AdsManager.getInstance(this).showAds(this);
        } else {
            openProcessingActivity();
        }
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        this.showFallbackImage();
    }

    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    @Override
    public void onCancelledByUser() {
        // Runs when remote config enables it and the activity is not finishing. It opens the
        // double dialog on the current pro dialog unless it is already showing. The event is
        // logged even when there is no pro dialog.
        if (this.remoteConfigManager != null && this.remoteConfigManager.isUserCanceledDialogEnabled() && !this.isFinishing()) {
            try {
                ShowProDouble showProDouble = this.proDialog;
                if (showProDouble != null && !showProDouble.isProDoubleShowing()) {
                    this.proDialog.showDoubleDialog(true);
                }

                sendEvent("pro_after_cancel_show");
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

    }

    public void showChoosePhotoTooltip(final String message, long delay) {
        // After the delay, the tooltip appears next to the query image unless the activity is
        // finishing by then; failures are recorded rather than thrown.
        if (this.remoteConfigManager.isTooltipsEnabled() && this.mLaunchCount >= 1) {
            (new Handler()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!SelectActivity.this.isFinishing()) {
                        try {
                            TooltipHelper.showRightBalloon(SelectActivity.this, SelectActivity.this.findViewById(R.id.iv_query), message, SelectActivity.this);
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }

                }
            }, delay);
        }
    }

    public void backClick(View view) {
        this.showExitDialog();
    }

    public void baseImageClick(View view) {
        this.choosePhoto();
    }

    public void buyProYearlyClick(View itemView) {
        AdsManager.getInstance(itemView.getContext()).purchaseYearly(this, Source.EXIT_DIALOG);
    }

    public final void showProDialog(View.OnClickListener closeHandler, Source source, boolean enableDoubleDialog) {
        // Shows the full-screen pro dialog with ads off and animation on; enableDoubleDialog only
        // decides whether the billing-unreachable dialog appears when prices are missing.
        this.showProFullScreenDialog(closeHandler, source, enableDoubleDialog, false, true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result code of 3 from the in-app gallery switches to the system picker, whose result
        // comes back under request 1.
        if (888 == requestCode && resultCode == 3) {
            AdsManager.getInstance(this).getNewUserHandler().trackFirstPhotoPickerOpen();
            openSystemGallery(1);

            sendEvent("perms_open_default_gallery");
        }

        if (888 == requestCode && resultCode == RESULT_CANCELED) {
            this.closeAdsLoadingDialog();
        }

        if (1 == requestCode && resultCode == RESULT_CANCELED) {
            this.closeAdsLoadingDialog();
        }

        if (888 == requestCode && resultCode == RESULT_OK) {
            // The gallery result supplies both the photo Uri and the background fallback Uri
            // before processing starts.
            Bundle extras = data.getExtras();
            this.imageUri = (Uri) extras.get("imageUri");
            this.backgroundFailoverUri = (Uri) extras.get("backgroundFailoverUri");
            this.processImage();
        }

        if (1 == requestCode && resultCode == RESULT_OK) {
            // A null data intent from the system picker is ignored, and the loading dialog stays
            // open in that case.
            if (data != null) {
                AdsManager.getInstance(this).getNewUserHandler().trackFirstPhotoSelection();
                sendEvent("perms_default_gallery_processing");
                this.imageUri = data.getData();
                this.processImage();
            }
        }

        if (101 == requestCode && resultCode == RESULT_OK) {
            Bundle extras = data.getExtras();
            // The session rate flag is taken from the processing screen, and its processing count
            // is added to the running total, for example 1 plus 1 gives 2. The auto-rate check
            // then reads both.
            this.showedThisSession = extras.getBoolean("mShowedAtThisSession");
            this.mProcessingCount += extras.getInt("mProcessingCount");
            this.notificationSender.logItemWithLong(26, "processingCount", this.mProcessingCount, "user_processing_finished_count_event");
            this.initAdListeners();
            this.closeAdsLoadingDialog();
            this.showAutoRateIfNeeded();
            // A successful run after a failed model init clears the stored failure flag.
            if (this.isModelInitFailed()) {
                this.notificationSender.logItem(51, "processing_success_after_failed");
                this.prefs.edit().putBoolean("model_init_failed", false).apply();
            }
            this.clearImage();

            if(AdsManager.isAdFree(this)) {
                this.applyProUi();
            }
        }

        if (101 == requestCode && resultCode == RESULT_CANCELED) {
            // A cancelled processing run clears the picked image and closes the loading dialog.
            Toast.makeText(this, R.string.processing_wasnt_finished, Toast.LENGTH_LONG).show();
            this.clearImage();
            this.closeAdsLoadingDialog();
        }

        if (requestCode == 1034) {
            if (resultCode == RESULT_OK) {
                processImage();
            } else {
                this.closeAdsLoadingDialog();
                Toast.makeText(this, "Picture wasn't taken!", Toast.LENGTH_SHORT).show();
            }
        }
    }


    public void moreClick(View view) {
        this.showSettingsDialog();
    }

    /**
     * Builder choice is overridden in this order: the new-or-old dialog first, then the
     * different-pro variant if enabled, then weekly, which wins over both. For example, new
     * enabled, different enabled and weekly off gives the EldarExpo builder.
     */
    private void showProFullScreenDialog(final View.OnClickListener closeHandler, Source source, boolean enableDoubleDialog, boolean showAds, boolean enableAnimation) {
        notificationSender.logItemWithString(59, "source", source.toString(), "show_pro_full_screen_dialog_event");

        // The cancel listener is registered before showing, so a user cancel in billing reaches
        // onCancelledByUser.
        AdsManager.getInstance(this).setPurchaseCancelled(this);
        ProDialogBuilder builder;
        if (this.remoteConfigManager.isNewProDialogEnabled()) {
            builder = new ProTrialFullScreenSaleDialogHandler.Builder();
        } else {
            builder = new ProTrialFullScreenSaleDialogHandlerMonthlyExpo.Builder();
        }

        if (this.remoteConfigManager.isDifferentProEnabled()) {
            if (this.remoteConfigManager.isNewProDialogEnabled()) {
                builder = new ProTrialFullScreenSaleDialogHandlerEldarExpo.Builder();
            } else {
                builder = new ProTrialFullScreenSaleDialogHandlerEldarMonthly.Builder();
            }
        }

        if (this.remoteConfigManager.isWeeklyEnabled()) {
            builder = new ProTrialFullScreenSaleDialogHandlerEldarWeekly.Builder();
        }

        BillingHolder.SkuPrices prices = this.billingHolder.getPrices();
        // With empty fallback prices and retry disabled, nothing is built and proDialog keeps its
        // earlier value. The billing-unreachable dialog appears only when the caller passed
        // enableDoubleDialog.
        if (prices.isProFallbackPriceEmpty() && !remoteConfigManager.isPricesRetryEnabled()) {
            notificationSender.logItemWithString(94, "source", source.toString(), "prices_is_empty");

            if (enableDoubleDialog) {
                new BillingIsNotReachedDialog(this).show();
            }
            return;
        }

        builder.withSkuPrices(prices).withNotificationSender(this.notificationSender).withCurrentActivity(this).withRemoteConfigManager(this.remoteConfigManager).withSource(source).withCloseHandler(closeHandler);
        // The built dialog's double-dialog setting comes from remote config, not from the
        // enableDoubleDialog parameter.
        builder.enableDoubleDialog(this.remoteConfigManager.isProDoubleDialogEnabled());

        if (showAds) {
            builder.showAds();
        }

        if (!enableAnimation) {
            builder.disableAnimation();
        }

        // proDialog keeps the most recently shown dialog, which the billing and cancel callbacks
        // act on.
        proDialog = builder.buildAndShow();
    }

    @Override
    public void onDestroy() {
        // Cancels the model init task and drops it, and destroys the native ad controller before
        // the activity goes away.
        if (this.modelInitTask != null && !this.modelInitTask.isCancelled()) {
            this.modelInitTask.cancel(true);
            this.modelInitTask = null;
        }

        if (this.nativeAdLoader != null) {
            this.nativeAdLoader.destroy();
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen cancels the model init; onResume does not start it again.
        if (this.modelInitTask != null && !this.modelInitTask.isCancelled()) {
            this.modelInitTask.cancel(true);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the picked Uri, reopens the loading dialog if it was showing and pushes the
        // saved pro state back into AdsManager. These keys match those written in
        // onSaveInstanceState.
        Uri restoredUri = (Uri) savedInstanceState.get("imageUri");
        if (restoredUri != null) {
            imageUri = restoredUri;
            Log.i(LOG_TAG, "path read from state " + imageUri);
        }

        boolean loading = savedInstanceState.getBoolean("loading");
        if (loading) {
            try {
                this.adsLoadingDialog = new AdsLoadingDialog(this, AdsManager.getInstance(this));
                this.adsLoadingDialog.show();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        // The billing pro state saved under pro_saved_key is pushed back into the ads manager.
        boolean proActive = savedInstanceState.getBoolean("pro_saved_key");
        AdsManager.getInstance(this).setProActive(proActive);
    }

    @Override
    public void onResume() {
        AdsManager ads = AdsManager.getInstance(this);
        if (ads != null) {
            // A changed value from recordAppOpen is cached and the push token is registered
            // again. The views are updated on every resume either way.
            int newCount = ads.recordAppOpen();
            if (newCount != cachedStrikeCount) {
                sendEvent("strike_on_resume_refresh");
                cachedStrikeCount = newCount;
                ads.registerPushToken();
            }
            updateStrikeViews(ads);
        }

        // Prices reload on resume only after billing is initialized.
        if (this.billingHolder != null && this.billingHolder.isInitialized()) {
            this.billingHolder.reloadPrices();
        }

        if(AdsManager.isAdFree(this)) {
            this.applyProUi();
        }

        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The Uri is saved only when set, so a restore with none saved leaves imageUri as it was.
        if (this.imageUri != null) {
            outState.putParcelable("imageUri", this.imageUri);
        }

        // The loading flag captures whether the dialog is visible, so onRestoreInstanceState can
        // rebuild it after recreation.
        boolean showing = this.adsLoadingDialog != null && this.adsLoadingDialog.isShowing();
        outState.putBoolean("loading", showing);
        outState.putBoolean("pro_saved_key", AdsManager.getInstance(this).isProActive());
    }

    public final void showRateDialog(AppCompatActivity ctx, String triggerContext) {
        try {
            if (!isFinishing()) {
                // The first-rate-dialog milestone is tracked before the dialog is chosen. The
                // stars variant replaces the plain one when remote config enables it, and any
                // failure is recorded.
                AdsManager.getInstance(ctx).getNewUserHandler().trackFirstRateDialogShow();

                RateDialog dialog = new RateDialog(ctx, this.notificationSender, this.prefs, this.remoteConfigManager, triggerContext);
                (this.remoteConfigManager.isStarsRatingEnabled()
                        ? new RateDialogStars(ctx, this.notificationSender, this.prefs, this.remoteConfigManager, triggerContext)
                        : dialog).show();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public final void showSettingsDialog() {
        AdsManager.getInstance(this).getNewUserHandler().trackFirstSettingsOpen();
        (new SettingsDialog(this, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The settings dialog's callback opens the pro dialog only for users who are not
                // ad-free.
                if (!AdsManager.isAdFree(SelectActivity.this)) {
                    showProDialog(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                        }
                    }, Source.WATERMARK_SETTINGS_DIALOG, true);
                }

            }
        }, this.remoteConfigManager)).show();
    }

    public final void setupTikTok() {
        // When remote config enables it, the social row's icon changes, the service name in its
        // label is replaced and its click opens the other service's link instead.
        if (remoteConfigManager.isTiktokEnabled()) {
            ImageView instagramIcon = findViewById(R.id.imageView21);
            instagramIcon.setImageResource(R.drawable.logo_tiktok);

            TextView socialText = findViewById(R.id.textView4);
            socialText.setText(socialText.getText().toString().replace("Instagram", "TikTok"));

            LinearLayout instagramSwitch = findViewById(R.id.instagram_switch_layout);
            instagramSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SocialLinks.openTikTok(SelectActivity.this, notificationSender);
                }
            });
        }
    }

    public void redirectToInstagramClick(View view) {
        SocialLinks.openInstagram(view.getContext(), notificationSender);
    }

    /**
     * True after a model init failure has been stored and until a successful processing run clears
     * it.
     */
    public final boolean isModelInitFailed() {
        return this.prefs.getBoolean("model_init_failed", false);
    }

    public void showProDialogClick(View view) {
        this.showProDialog(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        }, Source.SELECT_PAGE, true);
    }

    public void showRateDialogClick(View view) {
        analytics.logEvent("rate_app_event", new Bundle());
        this.showRateDialog(this, "SELECT_PAGE");
    }

    /**
     * On API 33 and later, an already granted media-images permission opens the in-app gallery at
     * once. Otherwise the media permission is requested and then notifications; a grant leads to
     * the in-app gallery and a denial to the system picker. Older versions ask for the storage
     * permissions and skip the notification request.
     */
    public final void requestGalleryPermissions() {
        // The system picker uses request code 1, which onActivityResult handles as the
        // system-picker result.
        final int REQUEST_GALLERY = 1;

        final String[] permissions = { "android.permission.READ_EXTERNAL_STORAGE",  "android.permission.WRITE_EXTERNAL_STORAGE" };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            String[] mediaPermissions = new String[] { "android.permission.READ_MEDIA_IMAGES" };

            if (checkSelfPermission(mediaPermissions[0]) == PackageManager.PERMISSION_GRANTED) {
                analytics.logEvent("perms_granted_pre_gallery", new Bundle());
                AdsManager.getInstance(this).getNewUserHandler().trackFirstPermissionsGranted();

                this.launchGallery();
            } else {
                PermissionUtils.requestPermissions(this, mediaPermissions, new PermissionHandler() {
                    @Override
                    public void onGranted() {
                        analytics.logEvent("perms_granted_frame_gallery", new Bundle());
                        AdsManager.getInstance(SelectActivity.this).getNewUserHandler().trackFirstPermissionsGranted();
                        // After the gallery permission, ask for notifications before opening the gallery
                        PermissionUtils.requestPermissions(SelectActivity.this, new String[] { "android.permission.POST_NOTIFICATIONS" }, new PermissionHandler() {
                            @Override
                            public boolean onBlocked(Context context, ArrayList list) {
                                analytics.logEvent("perms_denied_frame_notif", new Bundle());
                                launchGallery();
                                return true;
                            }

                            @Override
                            public void onDenied(Context context, ArrayList list) {
                                analytics.logEvent("perms_denied_frame_notif", new Bundle());
                                launchGallery();
                            }

                            @Override
                            public void onGranted() {
                                analytics.logEvent("perms_granted_frame_notif", new Bundle());
                                launchGallery();
                            }

                            @Override
                            public void onJustBlocked(Context context, ArrayList list, ArrayList deniedList) {
                                analytics.logEvent("perms_denied_frame_notif", new Bundle());
                                launchGallery();
                            }
                        });
                    }

                    @Override
                    public void onDenied(Context context, ArrayList list) {
                        analytics.logEvent("perms_denied_frame_gallery", new Bundle());
                        AdsManager.getInstance(SelectActivity.this).getNewUserHandler().trackFirstPermissionsDenied();
                        // Falls back to the system picker once the notification request is answered
                        PermissionUtils.requestPermissions(SelectActivity.this, new String[] { "android.permission.POST_NOTIFICATIONS" }, new PermissionHandler() {
                            @Override
                            public boolean onBlocked(Context context, ArrayList list) {
                                analytics.logEvent("perms_fall_denied_frame_notif", new Bundle());
                                openSystemGallery(REQUEST_GALLERY);
                                return true;
                            }

                            @Override
                            public void onDenied(Context context, ArrayList list) {
                                analytics.logEvent("perms_fall_denied_frame_notif", new Bundle());
                                openSystemGallery(REQUEST_GALLERY);
                            }

                            @Override
                            public void onGranted() {
                                analytics.logEvent("perms_fall_granted_frame_notif", new Bundle());
                                openSystemGallery(REQUEST_GALLERY);
                            }

                            @Override
                            public void onJustBlocked(Context context, ArrayList list, ArrayList deniedList) {
                                analytics.logEvent("perms_fall_denied_frame_notif", new Bundle());
                                openSystemGallery(REQUEST_GALLERY);
                            }
                        });
                    }
                });
            }
        } else {
            // Below API 33, a grant opens the in-app gallery and a denial opens the system picker.
            PermissionUtils.requestPermissions(this, permissions, new PermissionHandler() {
                @Override
                public void onGranted() {
                    analytics.logEvent("perms_granted_frame_gallery", new Bundle());
                    AdsManager.getInstance(SelectActivity.this).getNewUserHandler().trackFirstPermissionsGranted();
                    launchGallery();
                }

                @Override
                public void onDenied(Context context, ArrayList list) {
                    analytics.logEvent("perms_denied_frame_gallery", new Bundle());
                    AdsManager.getInstance(SelectActivity.this).getNewUserHandler().trackFirstPermissionsDenied();
                    openSystemGallery(REQUEST_GALLERY);
                }
            });
        }
    }

    @Override
    public String toString() {
        return "SelectActivity{mLaunchCount=" + this.mLaunchCount + ", mProcessingCount=" + this.mProcessingCount + ", afterSplashIsShown=" + this.afterSplashShown + ", lastTime=" + this.getLastTime() + '}';
    }

    public void choosePhoto() {
        // The loading dialog is shown before the gallery flow. Cancel results from requests 888
        // and 1, and the processing result, close it.
        this.showAdsLoadingDialog();
        this.takeFromGallery();
    }

    /**
     * Resets the path and Uri once processing returns, so the next pick starts empty.
     */
    public final void clearImage() {
        this.imagePath = null;
        this.imageUri = null;
    }

    public final void closeAdsLoadingDialog() {
        if (this.adsLoadingDialog != null) {
            this.adsLoadingDialog.close();
        }
    }

    public final void initLastTime() {
        // Calls getLastTime only for its side effect of seeding lastTime.
        this.getLastTime();
    }

    public final void showAdsLoadingDialog() {
        // Each call replaces the stored dialog reference, so closeAdsLoadingDialog acts only on
        // the latest one.
        this.adsLoadingDialog = new AdsLoadingDialog(this, AdsManager.getInstance(this));
        this.adsLoadingDialog.show();
    }

    /** Initializes the image engine on a separate thread and gives up after a timeout. */
    public class ModelInitTask extends AsyncTask<Void, Integer, Boolean> {
        /**
         * Polling every 50 ms against this 8000 ms limit gives at most about 160 checks before the
         * wait stops.
         */
        private static final long MODEL_INIT_TIMEOUT_MS = 8000L;

        public ModelInitTask() {
        }

        @Override
        public Boolean doInBackground(Void... params) {
            try {
                // A task cancelled before it runs returns false without starting the init thread.
                if (this.isCancelled()) {
                    return false;
                }

                // These flags and the one-slot array pass the result and any exception from the
                // init thread back to this background thread.
                final AtomicBoolean initCompleted = new AtomicBoolean(false);
                final AtomicBoolean initSuccess = new AtomicBoolean(false);
                final Exception[] initException = new Exception[1];

                Thread initThread = new Thread(() -> {
                    try {
                         initSuccess.set(ImageEngine.initializeSegmenter(notificationSender, SelectActivity.this));
                    } catch (Exception e) {
                        initException[0] = e;
                        initSuccess.set(false);
                    } finally {
                        // The finally block marks completion even when init throws, so the wait
                        // loop stops early instead of running until the timeout.
                        initCompleted.set(true);
                    }
                });

                initThread.start();

                final long startTime = System.currentTimeMillis();
                final long timeout = MODEL_INIT_TIMEOUT_MS;

                // Waits until init completes, the timeout passes or the task is cancelled; a
                // cancel interrupts the init thread and returns false.
                while (!initCompleted.get() && (System.currentTimeMillis() - startTime) < timeout) {
                    if (this.isCancelled()) {
                        initThread.interrupt();
                        return false;
                    }

                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        // The interrupt flag is restored before leaving the loop. If init is still
                        // incomplete, the timeout branch below logs and returns false.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }

                // The timeout path returns false without recording the failure or setting
                // model_init_failed; only the catch below does that.
                if (!initCompleted.get()) {
                    Log.e(LOG_TAG, "ImageEngine initialization timed out after " + timeout + "ms");
                    initThread.interrupt();
                    return false;
                }

                if (initException[0] != null) {
                    // An exception from the init thread is rethrown here so the catch below
                    // records it and stores the failure flag.
                    throw initException[0];
                }

                return initSuccess.get();

            } catch (Exception e) {
                // A cancelled task returns false without recording the exception or marking the
                // model as failed.
                if (!isCancelled()) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    getSharedPreferences("com.example.blur", Context.MODE_PRIVATE).edit()
                            .putBoolean("model_init_failed", true)
                            .apply();
                    analytics.logEvent("failed_to_init_model", new Bundle());
                }

                return false;
            }
        }

        @Override
        public void onPostExecute(Boolean success) {
            // Skips logging if the task was cancelled or the activity is finishing or destroyed;
            // otherwise only logs success or failure.
            if (isCancelled() || isFinishing() || isDestroyed()) {
                return;
            }

            if (success) {
                Log.i(LOG_TAG, "ImageEngine initialized successfully");
            } else {
                Log.w(LOG_TAG, "ImageEngine initialization failed");
            }
        }
    }
}
