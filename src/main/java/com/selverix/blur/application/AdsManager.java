/*
 * Holds one process-wide manager that ties consent, ad loading and showing, subscription
 * purchases, remote config, streak tracking and push token registration together. Screens first
 * call requestConsent; once consent allows ads, initAdMob starts the ad SDK once, and its listener
 * preloads the two interstitials. showAds, retryAds and showProAdInView then show a loaded ad or
 * end in the matching callback, so the registered listener callbacks drive the flow afterwards.
 * Purchase methods log the click, pick a sale or regular product id and save the source keys to
 * preferences.
 */
package com.selverix.blur.application;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import com.google.android.gms.ads.AdRequest;

import ads.AdCloseListener;
import ads.GalleryAdLoader;
import ads.ProAdLoader;

import app.segmentation.SubjectBackgroundRemover;
import app.util.AnalyticsLogger;
import app.util.FirstTimeTrackingManager;
import app.util.StreakManager;
import app.util.TokenRegistrationManager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.messaging.FirebaseMessaging;
import com.selverix.blur.R;
import com.selverix.blur.model.Source;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import com.google.android.gms.ads.interstitial.InterstitialAd;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class AdsManager {
	/**
	 * Class.toString yields the text "class " followed by the full class name, and that text is
	 * used as the log tag.
	 */
	public static final String TAG = AdsManager.class.toString();

	// Constants
	public static final List TEST_DEVICE_IDS = Arrays.asList(
			"53BA2B27096AB1050D0A815FE2EE97BA",
			"DDF2F6514C9CC10CA97ABF3C7F171D49",
			"0E563F8CB407AC1E4209E15D2F11D515",
			"7ABDBCD1C3DAD8FED7694B2EA62C62E6",
			"F44CBF92FCC11F7E77DEA888E5080C63",
			"11689C21456D53DB46EE66FDC8CE4D0F",
			"6D3BF7BE82CF97055A5D8A1ED28DB33F",
			"4D42CFF6C495974DE0CB2118CCAA1EBC",
			"0DFC52CA27D70A4EA3FA32AFBA398CAE",
			"CE2CC3305BEB72192AC64F83CFF35EAB",
			"5597FB0F4B9D4D388661F7F45EC50681",
			"AD6D2C36245D0A30D17C0105C89EFE29",
			"EDE2016FB2155B4A8528FE1B24B0073E",
			"9E48160FDE322C341981B7E644179E98",
			"774D1D9B9D84575817207028E48B075D",
			"B66501CA412E9F7AE3DD43B838E56F94",
			"A931D465909CF341EC247C9FF921C50E",
			"DA286492F71E59C6BBA6E487CC45BD3E"
	);

	// Singleton instance
	public static AdsManager instance = null;

	// Context and managers
	public Context context;
	/**
	 * Starts null because the remote config listener below can fire before the constructor assigns
	 * this field.
	 */
	public BillingHolder billing = null;
	/**
	 * Written in the constructor and read from callbacks on other threads, so it is volatile.
	 */
	public volatile RemoteConfigManager remoteConfig = null;
	public AnalyticsLogger analytics = null;
	public SubjectBackgroundRemover backgroundRemover;
	public StreakManager streakManager;
	public FirstTimeTrackingManager newUserHandler;
	public SharedPreferences prefs;
	/**
	 * Flips to true on the first initAdMob call and never back; the show methods read it to know
	 * whether the ad SDK was ever started.
	 */
	public final AtomicBoolean initStarted = new AtomicBoolean(false);
	// AdMobLoaders
	public GalleryAdLoader galleryLoader;
	public ProAdLoader proLoader;

	/**
	 * Set from outside through setGalleryAd and setProAd; the show paths read them but never clear
	 * them.
	 */
	public InterstitialAd galleryAd = null;
	public InterstitialAd proAd = null;

	// State
	public volatile boolean proActive = false;
	public ConsentInformation consentInformation;
	/**
	 * Becomes true once the consent info update finishes, on success or on failure.
	 */
	public volatile boolean consentRequestLoaded = false;
	/**
	 * True only when consent is required and a form can be shown, as worked out in requestConsent.
	 */
	public volatile boolean consentReady = false;
	public ConsentForm consentForm;
	public boolean pendingFlag = false;

	/**
	 * Starts at 0 for each manager instance and is raised only by incrementSessionCount; showAds
	 * reads it for the per-session new-user rule.
	 */
	public int sessionCount = 0;

	/**
	 * Order matters: analytics comes first because most helpers take it, and remoteConfig is built
	 * before BillingHolder because billing is handed the config.
	 */
	public AdsManager(Context context) {
		this.context = context;

		analytics = new AnalyticsLogger(context);
		streakManager = new StreakManager(context);
		newUserHandler = new FirstTimeTrackingManager(context, analytics);
		prefs = context.getSharedPreferences("com.example.blur", Context.MODE_PRIVATE);

		// If the config loads before the billing field is assigned, the null check simply skips
		// the price reload.
		remoteConfig = new RemoteConfigManager(analytics, new RemoteConfigManager.ConfigListener() {
			@Override
			public void onConfigLoaded() {
				if (billing != null) {
					billing.reloadPrices();
				}
			}
		});
		billing = new BillingHolder(context, analytics, remoteConfig);

		// Initialize loaders with their dependencies
		galleryLoader = new GalleryAdLoader(this, analytics);
		proLoader = new ProAdLoader(this, analytics);
		backgroundRemover = new SubjectBackgroundRemover();
		// Background remover model install is started at construction, with the SELECT stage.
		backgroundRemover.installModel(context, analytics, SubjectBackgroundRemover.ModuleStage.SELECT);

		// The attribution SDK is initialised, set to debug logging and started each time a manager
		// is built.
		AppsFlyerLib.getInstance().init("YOUR_APPSFLYER_DEV_KEY", null, context);
		AppsFlyerLib.getInstance().setDebugLog(true);
		AppsFlyerLib.getInstance().start(context);
	}

	/**
	 * A new manager replaces the old one when none exists or when the stored one has lost its
	 * context; synchronized keeps two callers from building two at once.
	 */
	public static synchronized AdsManager getInstance(Context context) {
		if (instance == null || instance.context == null) {
			instance = new AdsManager(context);
		}
		return instance;
	}

	public static boolean isInstanceCreated() {
		return instance != null;
	}

	/**
	 * Ad-free when pro is active, or when the object returned by getConsentManager (the streak
	 * manager) reports pro and the remote strike flag is on. Calling this builds the manager if
	 * none exists.
	 */
	public static boolean isAdFree(Context context) {
		AdsManager manager = AdsManager.getInstance(context);
		return manager.isProActive() || (manager.getConsentManager().isProActive() && manager.getRemoteConfig().isStrikeEnabled());
	}

	public FirstTimeTrackingManager getNewUserHandler() {
		return newUserHandler;
	}

	public AtomicBoolean getInitStarted() {
		return initStarted;
	}

	public AnalyticsLogger getAnalytics() {
		return analytics;
	}

	public RemoteConfigManager getRemoteConfig() {
		return remoteConfig;
	}

	public SharedPreferences getPreferences() {
		return prefs;
	}

	/**
	 * The launch counter defaults to 1 here, so a missing counter or a count of 1 gives "NEW", and
	 * 2 or more gives "OLD". It reads through the static instance rather than this object.
	 */
	public String getLaunchStatus() {
		if (instance.getPreferences().getInt("countLaunch", 1) > 1) {
			return "OLD";
		} else {
			return "NEW";
		}
	}

	/**
	 * Checks if the new user benefit has been processed in this session
	 */
	public boolean isSessionProcessed() {
		return sessionCount > 0;
	}

	public void incrementSessionCount() {
		sessionCount++;
		Log.d(TAG, "Session processing count incremented to: " + sessionCount);
	}

	/**
	 * getAndSet makes the check and the flag change one atomic step, so of several concurrent or
	 * repeated calls only the first starts the SDK.
	 */
	public final void initAdMob() {
		boolean willInit = !initStarted.getAndSet(true);
		if (!willInit) {
			return;
		}

		// Initialisation runs on a new thread; an exception thrown by the call is only logged, and
		// initStarted stays true, so later calls will not retry.
		new Thread(() -> {
			try {
				MobileAds.initialize(context, new AdMobInitListener(this));
			} catch (Exception e) {
				Log.e(TAG, "AdMob initialization failed", e);
			}
		}).start();
	}

	/**
	 * Starts an asynchronous consent info update, then checks the cached consent synchronously, so
	 * ads can start from a consent stored earlier before the update returns.
	 */
	public void requestConsent(Activity activity) {
		ConsentRequestParameters params = new ConsentRequestParameters.Builder()
				.setTagForUnderAgeOfConsent(false)
				.build();

		consentInformation = UserMessagingPlatform.getConsentInformation(activity);
		consentInformation.requestConsentInfoUpdate(activity, params,
				() -> {
					consentRequestLoaded = true;
					logEvent("consent_request_loaded");
					// Status 2 is the library's REQUIRED value; with a form available this marks
					// the form as pending.
					consentReady = 2 == consentInformation.getConsentStatus() && consentInformation.isConsentFormAvailable();
					// When no form is pending and ads are allowed, the SDK starts at once; when a
					// form is pending, or ads are not yet allowed but a form exists, the form is
					// loaded and kept for tryShowConsentForm.
					if (!consentReady && consentInformation.canRequestAds()) {
						logEvent("consent_load_after_first");
						initAdMob();
					} else if (consentInformation.isConsentFormAvailable()) {
						UserMessagingPlatform.loadConsentForm(activity, consentForm -> {
							logEvent("consent_load_form");
							this.consentForm = consentForm;
						}, formError -> logEvent("consent_form_load_failed"));
					}
				},
				error -> {
					// On failure the request still counts as loaded, but consentReady keeps its
					// earlier value.
					consentRequestLoaded = true;
					logEvent("consent_request_failed");
				});

		// Ads allowed by the cached state: start the SDK now; initAdMob ignores the later call
		// from the success callback.
		if (consentInformation.canRequestAds()) {
			analytics.logEvent("consent_load_cache");
			initAdMob();
		}
	}

//region Public API and properties
	// Pro status
	public boolean isProActive() {
		return proActive;
	}

	/**
	 * Both flags are needed: consentReady alone may still hold a value from an earlier request
	 * while a new one is running.
	 */
	public boolean isConsentReady() {
		return consentRequestLoaded && consentReady;
	}

	// Ad loading
	public final void preloadGalleryAds() {
		Log.i(TAG, "preload gallery ads one more time ... ");

		AdRequest.Builder builder = newAdRequestBuilder();

		// The loader is reset and prepared before each request, and it receives the load result as
		// the load callback.
		galleryLoader.reset();
		galleryLoader.prepare();
		InterstitialAd.load(context, "YOUR_ADMOB_GALLERY_AD_UNIT_ID", builder.build(), galleryLoader);
	}

	public void preloadProAds() {
		Log.i(TAG, "preload pro ads one more time ... ");

		AdRequest.Builder builder = newAdRequestBuilder();

		// The pro loader is only reset, not prepared, before its request.
		proLoader.reset();
		InterstitialAd.load(context, "YOUR_ADMOB_PRO_AD_UNIT_ID", builder.build(), proLoader);
	}


	// Creates a new ad request builder
	public AdRequest.Builder newAdRequestBuilder() {
		return new AdRequest.Builder();
	}

	// FCM token registration
	public void registerPushToken() {
		// Runs asynchronously; any exception inside the callback is sent to Crashlytics rather
		// than thrown.
		FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
			try {
				if (!task.isSuccessful()) {
					Log.w(TAG, "Fetching FCM registration token failed", task.getException());
					return;
				}
				String token = task.getResult();
				Log.d(TAG, "FCM registration token received");
				// String.replace removes every "/search" occurrence, so a search URL ending in
				// "/search" becomes its parent path.
				String baseUrl = remoteConfig.getSearchUrl().replace("/search", "");
				TokenRegistrationManager tokenManager = new TokenRegistrationManager(
						context, baseUrl,
						remoteConfig.getSearchAppAuthUsername(),
						remoteConfig.getSearchAppAuthPassword()
				);
				// Ad-free state and streak count are sent as text, for example "false" and "5".
				tokenManager.registerToken(token, isAdFree(context) + "", streakManager.getStreakCount() + "");
			} catch (Exception e) {
	            FirebaseCrashlytics.getInstance().recordException(e);
			}
		});
	}

	/**
	 * Called when no gallery ad could be shown right away. Every skip path ends in
	 * skipListener.onComplete, so a skip listener must be set first.
	 */
	public final void retryAds(AppCompatActivity activity) {
		if (!remoteConfig.isRetryEnabled() || isAdFree(activity)) {
			skipListener.onComplete();
			return;
		} else if (remoteConfig.isSkipAdsForNewUsersEnabled()) {
			// The counter defaults to 0 here, so a missing counter or a count of 0 or 1 counts as
			// a new user.
			int launchCount = activity.getSharedPreferences("com.example.blur", Context.MODE_PRIVATE).getInt("countLaunch", 0);
			if (launchCount <= 1) { // New user = will skip ads
				Log.i(TAG, "skip ads for new user enabled retry... " + "(launch count: " + launchCount + ")");
				analytics.logEvent("skip_ads_first_run");
				newUserHandler.trackFirstAdsSkippedForNewUser();
				skipListener.onComplete();
				return;
			}
		}
		if (remoteConfig.isSkipSelectAdsEnabled()) {
			analytics.logEvent("skip_ads");
			skipListener.onComplete();
			Log.i(TAG, "skip ads enabled retry... ");
			return;
		}

		Log.i(TAG, "continue load ads ... ");
		Log.i(TAG, "retry for ads enabled ... try one more time");
		// startLoading may begin a load; if the loader still reports it is not loading, a fresh
		// request is made, and the ad is then not shown in this call.
		if (!galleryLoader.isLoaded()) {
			galleryLoader.startLoading();
			if (!galleryLoader.isLoading()) {
				Log.e(TAG, "ads is not loading, request one more time ... ");
				preloadGalleryAds();
			}
		} else {
			Log.i(TAG, "is it loaded w/o retry, show it ... ");
			this.showLoadedAd(galleryAd, activity);
		}
	}

	public final void logEvent(String event) {
		if (analytics != null) {
			analytics.logEvent(event);
		}
	}

	public void setBillingAdsListener(AdCallback adCallback) {
		billing.setBillingAdsListener(adCallback);
	}

	public void setPurchaseCancelled(BillingHolder.CancelledByUserListener cancelledByUser) {
		BillingHolder billing = getBilling();
		if (billing != null) {
			billing.setCancelledByUser(cancelledByUser);
		}
	}

	/**
	 * Called whenever a show or retry ends without showing an ad; most skip paths call it without
	 * a null check.
	 */
	public AdCallback skipListener = null;

	public void setSkipListener(AdCallback skipListener) {
		this.skipListener = skipListener;
	}

	public void setProActive(boolean newValue) {
		proActive = newValue;
	}

	public AdCallback shareListener = null;

	public void setShareListener(AdCallback shareListener) {
		this.shareListener = shareListener;
	}

	public AdCallback dismissListener = null;

	public void setDismissListener(AdCallback dismissListener) {
		this.dismissListener = dismissListener;
	}

	public void setGalleryAd(InterstitialAd galleryAd) {
		this.galleryAd = galleryAd;
	}


	public void setProAd(InterstitialAd proAd) {
		this.proAd = proAd;
	}

	/**
	 * Analytics are logged only when a share listener is set.
	 */
	public void onPhotoShared() {
		if (this.shareListener != null) {
			shareListener.onComplete();

			// Analytics
			if (analytics != null) {
				analytics.logItem(10, "shared_photo");
			}
		}
	}

	public void notifyDismissed() {
		this.dismissListener.onComplete();
	}

	/**
	 * The activity is bound to the gallery loader before any check, so it is bound even on skip
	 * paths.
	 */
	public void showAds(AppCompatActivity activity) {
		galleryLoader.bindActivity(activity);
		
		// If the ad SDK was never started, for example because consent did not allow it, the flow
		// ends through the skip listener.
		if (!initStarted.get()) {
			analytics.logEvent("consent_not_init");
			skipListener.onComplete();
			return;
		}

		// New-user rule, for example with launch count 1: with the per-session flag off, ads are
		// always skipped; with it on, they are skipped while sessionCount is 0 and shown normally
		// once incrementSessionCount has raised it to 1.
		if (remoteConfig.isSkipAdsForNewUsersEnabled()) {
			int launchCount = context.getSharedPreferences("com.example.blur", Context.MODE_PRIVATE).getInt("countLaunch", 0);

			if (launchCount <= 1) { // New user = will skip ads
				if (!remoteConfig.isSkipAdsForNewUsersSessionEnabled()) {
					Log.i(TAG, "skip ads for new user enabled... " + "(launch count: " + launchCount + ")");
					analytics.logEvent("skip_ads_first_run");
					newUserHandler.trackFirstAdsSkippedForNewUser();

					skipListener.onComplete();
					return;
				} else if (!isSessionProcessed()) {
					Log.i(TAG, "skip ads for new user enabled (first time in session)... " +
							"(launch count: " + launchCount + ")");
					analytics.logEvent("skip_ads_first_run_session");
					newUserHandler.trackFirstAdsSkippedForNewUser();

					skipListener.onComplete();
					return;
				} else {
					// A new user has already been processed in this session,
					// proceed with showing ads like a regular user
					Log.i(TAG, "New user has already processed in session, showing ads " +
							"(session count: " + sessionCount + ")");
					analytics.logEvent("skip_ads_session_already_processed");
				}
			}
		}

		// An ad is shown only when one is stored, the loader reports it loaded and the user is not
		// ad-free; otherwise the retry path decides, and it may skip, load again or show.
		if (galleryAd != null && galleryLoader.isLoaded() && !isAdFree(context)) {
			if (remoteConfig.isSkipSelectAdsEnabled()) {
				//is ready and just skip ads
				Log.i(TAG, "skip ads enabled first... ");
				analytics.logEvent("skip_ads");
				skipListener.onComplete();
				return;
			}

			// Show ad
			showLoadedAd(galleryAd, activity );
		} else {
			analytics.logItem(4, "ads_not_showed");
			retryAds(activity);
		}
	}

	/**
	 * Shows the privacy options form and on close, with or without an error, starts the SDK if ads
	 * are now allowed, then always runs the runnable.
	 */
	public void showConsentForm(Activity activity, Runnable runnable) {
		UserMessagingPlatform.showPrivacyOptionsForm(activity, formError -> {
			if (formError != null) {
				logEvent("consent_form_error");
			}
			if (consentInformation != null && consentInformation.canRequestAds()) {
				initAdMob();
			}
			runnable.run();
		});
	}

	/**
	 * ad must be non-null. The launch status is logged with each shown ad.
	 */
	public final void showLoadedAd(InterstitialAd ad, Activity activity) {
		ad.show(activity);
		// The launch status is worked out after show returns.
		analytics.logItemWithString(3, "source", getLaunchStatus(), "ads_loaded_and_showed");
	}

	/**
	 * Returns true when the runnable has run or will run after the stored form closes; returns
	 * false, without running it, when the consent update has not started or the form has not
	 * loaded, so the caller must continue on its own.
	 */
	public boolean tryShowConsentForm(Activity activity, Runnable runnable) {
		if (consentInformation != null) {
			if (!consentInformation.isConsentFormAvailable()) {
				runnable.run();
				return true;
			} else if (consentForm != null) {
				consentForm.show(activity, formError -> {
					if (consentInformation != null && consentInformation.canRequestAds()) {
						initAdMob();
					}
					runnable.run();
				});
				return true;
			}
		}
		return false;
	}

	public void showProAd(AdCloseListener closeAdOnClick, Activity activity) {
		showProAdInView(closeAdOnClick, activity, null);
	}

	public void purchaseMonthly(Activity activity, Source source) {
		purchaseMonthly(activity, (source == null ? Source.UNKNOWN : source).toString(), null);
	}

	public void showProAdInView(AdCloseListener closeAdOnClick, Activity activity, View view) {
		if (!initStarted.get()) {
			analytics.logEvent("consent_not_init_pro");
			closeAdOnClick.onAdClosed();
			return;
		}

		// A pro ad is shown only when one is stored, the user is not ad-free and the remote flag
		// allows ads after the pro dialog; otherwise the close listener runs at once so the
		// caller's flow goes on.
		if (proAd != null && !isAdFree(activity) && remoteConfig.isAfterProDialogAdsEnabled()) {
			if (view != null) {
				// Show the ad container
				View adContainer = view.findViewById(R.id.ad_container);
				if (adContainer != null) {
					adContainer.setVisibility(View.VISIBLE);
				}
			}

			// The close listener is handed to the pro loader before the ad is shown, and this path
			// does not call it directly.
			proLoader.setCloseListener(closeAdOnClick);
			showLoadedAd(proAd, activity);
			return;
		}

		// Fallback
		closeAdOnClick.onAdClosed();
	}

	/**
	 * A null source becomes the UNKNOWN text. Any exception, including one from billing, is
	 * recorded to Crashlytics and not rethrown.
	 */
	public void purchaseMonthly(Activity activity, String source, String rootSource) {
		try {
			if (source == null) {
				source = Source.UNKNOWN.toString();
			}
			analytics.logItemWithString(52, "source", source, "buy_monthly_click_event");

			// During a sale ".sale" is appended to the configured product id, so an id "p" becomes
			// "p.sale".
			if (billing.isSale()) {
				billing.purchase(activity, remoteConfig.getMonthlySkuId() + ".sale");
			} else {
				billing.purchase(activity, remoteConfig.getMonthlySkuId());
			}

			// The source keys are written after the purchase call returns; a null root source
			// clears the stored root key, since putString with null removes the entry.
			prefs.edit().putString("proSourceKey", source).apply();
			if (rootSource != null) {
				prefs.edit().putString("rootProSourceKey", rootSource).apply();
				analytics.logItemWithString(52, "source", rootSource, "buy_monthly_click_event");
			} else {
				prefs.edit().putString("rootProSourceKey", null).apply();
			}
		} catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	public void purchaseWeeklySubscription(Activity activity, Source source) {
		purchaseWeeklySubscription(activity, (source == null ? Source.UNKNOWN : source).toString(), null);
	}

	public void purchaseWeeklySubscription(Activity activity, String source, String rootSource) {
		final String prodId = "com.sampledev.blur.pro.subscription.weakly";

		try {
			if (source == null) {
				source = Source.UNKNOWN.toString();
			}

			analytics.logItemWithString(52, "source", source, "buy_monthly_click_event");

			// The sale product id is written out whole here rather than built from the regular id.
			if (billing.isSale()) {
				billing.purchase(activity, "com.sampledev.blur.pro.subscription.weekly.sale");
			} else {
				billing.purchase(activity, prodId);
			}

			prefs.edit().putString("proSourceKey", source).apply();
			if (rootSource != null) {
				prefs.edit().putString("rootProSourceKey", rootSource).apply();
				analytics.logItemWithString(52, "source", rootSource, "buy_monthly_click_event");
			} else {
				prefs.edit().putString("rootProSourceKey", null).apply();
			}
		} catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	public void purchaseWeeklyTrial(Activity activity, Source source) {
		purchaseWeeklyTrial(activity, (source == null ? Source.UNKNOWN : source).toString(), null);
	}

	public void purchaseWeeklyTrial(Activity activity, String source, String rootSource) {
		final String prodId = "blur.pro.trial.v2.weakly";
		try {
			if (source == null) {
				source = Source.UNKNOWN.toString();
			}

			// The sale id is the trial id plus the ".sale" suffix.
			analytics.logItemWithString(54, "source", source, "buy_weekly_click_event");

			if (billing.isSale()) {
				billing.purchase(activity, prodId + ".sale");
			} else {
				billing.purchase(activity, prodId);
			}

			prefs.edit().putString("proSourceKey", source).apply();
			if (rootSource != null) {
				prefs.edit().putString("rootProSourceKey", rootSource).apply();
				analytics.logItemWithString(54, "source", rootSource, "buy_weekly_click_event");
			} else {
				prefs.edit().putString("rootProSourceKey", null).apply();
			}
		} catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	public void purchaseYearly(Activity activity, Source source) {
		purchaseYearly(activity, (source == null ? Source.UNKNOWN : source).toString(), null);
	}

	public void purchaseYearly(Activity activity, String source, String rootSource) {
		try {
			if (source == null) {
				source = Source.UNKNOWN.toString();
			}
			// Clicks from the double pro dialog get one more analytics item before the yearly
			// click event.
			if (source.equals(Source.PRO_DOUBLE_DIALOG.toString())) {
				analytics.logItem(96, "click_pro_double_dialog");
			}

			analytics.logItemWithString(53, "source", source.toString(), "buy_yearly_click_event");

			if (billing.isSale()) {
				billing.purchase(activity, remoteConfig.getYearlySkuId() + ".sale");
			} else {
				billing.purchase(activity, remoteConfig.getYearlySkuId());
			}

			prefs.edit().putString("proSourceKey", source).apply();
			if (rootSource != null) {
				prefs.edit().putString("rootProSourceKey", rootSource).apply();
				analytics.logItemWithString(53, "source", rootSource, "buy_yearly_click_event");
			} else {
				prefs.edit().putString("rootProSourceKey", null).apply();
			}
		} catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	public void purchaseMonthlyTrial(Activity activity, Source source) {
		purchaseMonthlyTrial(activity, (source == null ? Source.UNKNOWN : source).toString(), null);
	}

	public void purchaseMonthlyTrial(Activity activity, String source, String rootSourceKey) {
		try {
			if (source == null) {
				source = Source.UNKNOWN.toString();
			}
			if (source.equals(Source.PRO_DOUBLE_DIALOG.toString())) {
				analytics.logItem(96, "click_pro_double_dialog");
			}

			analytics.logItemWithString(53, "source", source, "buy_yearly_click_event");

			// Both monthly trial ids are fixed here, not taken from remote config.
			if (billing.isSale()) {
				billing.purchase(activity, "blur.pro.trial.v6.monthly.sale");
			} else {
				billing.purchase(activity, "blur.pro.trial.v6.monthly");
			}

			prefs.edit().putString("proSourceKey", source).apply();
			if (rootSourceKey != null) {
				prefs.edit().putString("rootProSourceKey", rootSourceKey).apply();
				analytics.logItemWithString(53, "source", rootSourceKey, "buy_yearly_click_event");
			} else {
				prefs.edit().putString("rootProSourceKey", null).apply();
			}
		} catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	public void refreshGalleryLoader() {
		galleryLoader.refresh();
	}

	/**
	 * Returns 0 when the streak manager or analytics is missing; otherwise records the open and
	 * returns the updated streak count.
	 */
	public int recordAppOpen() {
		if (streakManager != null && analytics != null) {
			streakManager.onAppOpen(analytics);
			return this.streakManager.getStreakCount();
		}
		return 0;
	}

	/**
	 * Requests a new gallery ad and at once ends the current flow through the skip listener,
	 * without waiting for the load.
	 */
	public void resetAds() {
		preloadGalleryAds();
		skipListener.onComplete();
	}

	public BillingHolder getBilling() {
		return billing;
	}

	public int getStreakCount() {
		return streakManager.getStreakCount();
	}

	/**
	 * Returns the streak manager; isAdFree uses it for one of its pro checks.
	 */
	public StreakManager getConsentManager() {
		return streakManager;
	}

	/**
	 * Single callback used for skip, share and dismiss notifications.
	 */
	public interface AdCallback {
		void onComplete();
	}
//endregion
}
