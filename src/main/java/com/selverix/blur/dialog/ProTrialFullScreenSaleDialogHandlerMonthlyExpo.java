/*
 * Shows a full-screen purchase dialog with two selectable plans, fills in prices loaded in the
 * background, and decides what happens when the user tries to leave. The Builder writes straight
 * into the handler's fields and then shows the fragment. After that, onCreate picks a full-screen
 * theme, onCreateView inflates and wires the layout, onStart sizes the window, and onViewCreated
 * starts a PriceLoadingTask that reaches the view only through a weak reference. The task polls
 * the billing holder until fallback prices exist, then reveals the purchase layout. Closing by
 * button or back key cancels that task, then either opens a second offer dialog when prices are
 * known, or runs the close handler and dismisses, optionally after an ad.
 */
package com.selverix.blur.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import com.selverix.blur.R;
import com.selverix.blur.application.AdsManager;
import com.selverix.blur.application.BillingHolder;
import com.selverix.blur.application.RemoteConfigManager;
import com.selverix.blur.model.Source;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ads.AdCloseListener;

import androidx.appcompat.app.AppCompatActivity;

import app.util.AnalyticsLogger;
import app.util.BitmapUtils;
import app.util.MemoryUtils;
import app.util.SocialLinks;

public class ProTrialFullScreenSaleDialogHandlerMonthlyExpo extends ProDialog {

    /**
     * Fragment tag that buildAndShow passes when showing through the activity's fragment manager.
     */
    public final static String TAG = "example_dialog";

    /**
     * Preference key set to true once the unsubscribe link is tapped; it is written with commit
     * into a private preferences file.
     */
    public final static String HOW_TO_UNSUBSCRIBE_CLICKED_KEY = "how_to_unsubscribe_clicked";

    /**
     * May be left null by the builder; onCreateView then fills it from AdsManager before it is
     * first dereferenced.
     */
    private RemoteConfigManager remoteConfigManager;

    /**
     * Null is accepted: the loader task maps it to UNKNOWN, showDoubleDialog logs it as UNKNOWN,
     * and the botanic check treats it like AFTER_INTRO_FULL.
     */
    private Source source;

    /**
     * Prices handed in by the builder; they only decide whether the second offer dialog appears
     * and are passed on to it, while the prices shown on screen come from the loader task.
     */
    private BillingHolder.SkuPrices skuPrices;

    /**
     * When true, the close path shows an ad first and dismisses once the ad closes; the flag is
     * also passed on to the second offer dialog.
     */
    private boolean showAds = false;

    /**
     * Which plan box is selected; the purchase button reads it to choose which purchase call to
     * make.
     */
    public enum Mode {
        YEARLY,
        MONTHLY
    }

    /**
     * Starts as YEARLY, so a purchase tap made before any plan box is touched follows the YEARLY
     * branch.
     */
    private Mode current = Mode.YEARLY;

    /**
     * One of the three conditions checked in shouldShowDoubleDialog; the builder can turn it off.
     */
    private boolean proDoubleDialogEnabled = true;

    /**
     * Last second offer dialog shown, kept so isProDoubleShowing can report on it and onDismiss
     * can close it.
     */
    private ClosableDialog currentProDoubleDialog;

    /**
     * Only chooses the window animation style in onStart; both choices still make the window full
     * screen.
     */
    private boolean animation = true;

    /**
     * Each with-method writes into the one handler instance created in the constructor, so a
     * builder serves a single buildAndShow.
     */
    public static class Builder implements ProDialogBuilder {

        private ProTrialFullScreenSaleDialogHandlerMonthlyExpo proFullScreenSaleDialogHandler;

        public Builder() {
            proFullScreenSaleDialogHandler = new ProTrialFullScreenSaleDialogHandlerMonthlyExpo();
        }

        public Builder withSource(Source source) {
            this.proFullScreenSaleDialogHandler.source = source;
            return this;
        }

        /**
         * Required before buildAndShow, which takes the fragment manager from this activity.
         */
        public Builder withCurrentActivity(AppCompatActivity activity) {
            this.proFullScreenSaleDialogHandler.activity = activity;
            return this;
        }

        public Builder withSkuPrices(BillingHolder.SkuPrices skuPrices) {
            this.proFullScreenSaleDialogHandler.skuPrices = skuPrices;
            return this;
        }

        public Builder withRemoteConfigManager(RemoteConfigManager remoteConfigManager) {
            this.proFullScreenSaleDialogHandler.remoteConfigManager = remoteConfigManager;
            return this;
        }

        /**
         * Replaces the default no-op close handler; the dialog always invokes it with a null view.
         */
        public Builder withCloseHandler(View.OnClickListener closeHandler) {
            this.proFullScreenSaleDialogHandler.closeHandler = closeHandler;
            return this;
        }

        public Builder withNotificationSender(AnalyticsLogger notificationSender) {
            this.proFullScreenSaleDialogHandler.mNotificationSender = notificationSender;
            return this;
        }

        /**
         * Switches onStart from the blur animation style to the plain DialogAnimation style.
         */
        @Override
        public ProDialogBuilder disableAnimation() {
            proFullScreenSaleDialogHandler.animation = false;
            return this;
        }

        public ProDialogBuilder enableDoubleDialog(boolean proDoubleDialogEnabled) {
            proFullScreenSaleDialogHandler.proDoubleDialogEnabled = proDoubleDialogEnabled;
            return this;
        }

        public ProDialogBuilder showAds() {
            proFullScreenSaleDialogHandler.showAds = true;
            return this;
        }

        /**
         * Records the first dialog show with the new-user handler when an activity is set, then
         * shows the fragment under TAG and returns the same instance so the caller can query it
         * later, for example through isProDoubleShowing.
         */
        public ProTrialFullScreenSaleDialogHandlerMonthlyExpo buildAndShow() {
            AppCompatActivity currentActivity = proFullScreenSaleDialogHandler.activity;
            if (currentActivity != null) {
                AdsManager.getInstance(currentActivity).getNewUserHandler().trackFirstProDialogShow();
            }
            proFullScreenSaleDialogHandler.show(proFullScreenSaleDialogHandler.activity.getSupportFragmentManager(), TAG);
            return proFullScreenSaleDialogHandler;
        }

    }

    /**
     * True only when the double dialog is enabled and the builder supplied prices with a non-empty
     * fallback price; for example, a builder that never called withSkuPrices makes every close go
     * straight to the close handler and dismiss.
     */
    private boolean shouldShowDoubleDialog() {
        return proDoubleDialogEnabled &&
                skuPrices != null &&
                !skuPrices.isProFallbackPriceEmpty();
    }

    /**
     * Reports only on the most recent second dialog; false when none was ever created.
     */
    @Override
    public boolean isProDoubleShowing() {
        return currentProDoubleDialog != null && currentProDoubleDialog.isShowing();
    }

    /**
     * Runs once the dialog exists, so the window can be resized here; both branches stretch it to
     * match the parent and differ only in the animation style.
     */
    @Override
    public void onStart() {
        super.onStart();
        final Dialog dialog = getDialog();
        if (dialog != null) {
            if (animation) {
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                dialog.getWindow().setWindowAnimations(R.style.BlurDialogAnimation);
            } else {
                // Set to full screen
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                dialog.getWindow().setWindowAnimations(R.style.DialogAnimation);
            }
        }
    }

    /**
     * The null check stops a second loader from starting if the view is created again while this
     * fragment still holds a task.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (currentTask == null) {
            currentTask = new PriceLoadingTask(new WeakReference<>(view), source);
            currentTask.execute();
        }
    }

    /**
     * The full-screen, no-title theme has to be set here, because setStyle only takes effect
     * before the dialog itself is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    /**
     * Static, so it holds no reference to the fragment; it reaches the view only through the weak
     * reference, and each callback checks that the view is still there. onPreExecute shows a
     * spinner, doInBackground polls billing off the main thread, and onPostExecute writes the
     * prices on the main thread.
     */
    public static class PriceLoadingTask extends AsyncTask<Void, Void, BillingHolder.SkuPrices> {

        public static final String ASYNC_TAG = "ASYNC";
        private WeakReference<View> reference;
        private Source source;

        public PriceLoadingTask(WeakReference<View> reference, Source source) {
            this.reference = reference;
            this.source = source;
        }

        /**
         * Uses each text view's current text as the format pattern, so it must run once per
         * inflated view; a second run would find the placeholder already filled. For example, a
         * pattern like "%s per week" with a price of 1.99 becomes "1.99 per week".
         */
        private void setSkuPricesInTextView(View mainView, BillingHolder.SkuPrices skuPrices) {
            TextView weeklyPrice = mainView.findViewById(R.id.weekly_price);
            String upgradeWeek = weeklyPrice.getText().toString();
            weeklyPrice.setText(String.format(upgradeWeek, skuPrices.getWeeklyPrice()));
            TextView monthlyPrice = mainView.findViewById(R.id.monthly_price);
            String upgradeMonth = monthlyPrice.getText().toString();
            monthlyPrice.setText(String.format(upgradeMonth, skuPrices.getTrialV6MonthlyPrice()));
            TextView tryFreeBtn = mainView.findViewById(R.id.title);
            tryFreeBtn.setVisibility(View.VISIBLE);
            // In try-then mode, the separate monthly price line is hidden and the same price is
            // placed into the try-then sentence instead.
            RemoteConfigManager remoteConfig = AdsManager.getInstance(mainView.getContext()).getRemoteConfig();
            if (remoteConfig != null && remoteConfig.isTryThenEnabled()) {
                monthlyPrice.setVisibility(View.GONE);
                TextView tryArrayThenTextView = mainView.findViewById(R.id.try_free_for_array_for_then);
                String tryThenText = tryArrayThenTextView.getText().toString();
                // The text is lowercased before the placeholder is replaced, so the placeholder
                // must be lowercase in the string resource; the price itself is inserted
                // afterwards and keeps its case.
                tryThenText = tryThenText.toLowerCase().replace("%1$s", skuPrices.getTrialV6MonthlyPrice());
                tryArrayThenTextView.setText(tryThenText);
                mainView.findViewById(R.id.try_free_for_for_then_layout).setVisibility(View.VISIBLE);
            }
        }

        /**
         * Runs on the main thread before the background work; it adds an indeterminate spinner to
         * the placeholder layout, which onPostExecute hides again.
         */
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            View mainView = reference.get();
            if (mainView != null) {
                LinearLayout priceProgressBar = mainView.findViewById(R.id.price_progess_bar);
                if (priceProgressBar != null) {
                    ProgressBar progressBar = new ProgressBar(priceProgressBar.getContext(), null, android.R.attr.progressBarStyle);
                    // Spinner is a fixed 30 dp square, converted to pixels for the placeholder's
                    // screen.
                    progressBar.setLayoutParams(new LinearLayout.LayoutParams((int) BitmapUtils.dpToPx(30, priceProgressBar.getContext()), (int) BitmapUtils.dpToPx(30, priceProgressBar.getContext())));
                    progressBar.setIndeterminate(true);
                    priceProgressBar.addView(progressBar);
                    priceProgressBar.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Returns whatever prices the billing holder has after polling, which can still be empty
         * if the loop gave up or was cancelled. If the view has already been collected, it returns
         * fresh default prices without touching billing.
         */
        @Override
        public BillingHolder.SkuPrices doInBackground(Void... voids) {
            final View mainView = reference.get();
            if (mainView != null) {
                AdsManager adsManager = AdsManager.getInstance(mainView.getContext());
                final BillingHolder billing = adsManager.getBilling();
                final AnalyticsLogger analytics = adsManager.getAnalytics();
                final RemoteConfigManager remoteConfig = adsManager.getRemoteConfig();
                // Mapped to UNKNOWN so that source.toString() in the analytics call below never
                // runs on null.
                if (source == null) {
                    source = Source.UNKNOWN;
                }
                if (billing.getPrices().isProFallbackPriceEmpty()) {
                    analytics.logItemWithString(94, "source", source.toString(), "prices_is_empty");
                }
                if (billing.isFailed()) {
                    analytics.logItem(97, "inventory_failed_reload_async");
                }
                long startTime = System.currentTimeMillis();
                int queryCounter = 0;
                int counter = 0;
                // Each pass takes one step chosen by the billing state: a server reload, a wait,
                // or a local price load. The loop stops as soon as the fallback price is filled,
                // the task is cancelled, or the pass limit below is reached.
                while (billing.getPrices().isProFallbackPriceEmpty() && !isCancelled()) {
                    Log.e(ASYNC_TAG, "prices are empty, trying to load from server");
                    if (!billing.isInitialized()) {
                        Log.e(ASYNC_TAG, "billing is not initialized ...");
                        if (!billing.isInventoryInitialized()) {
                            // A failed inventory triggers a server reload whose callback loads the
                            // prices once it finishes; this branch does not sleep, so the loop
                            // polls again right away.
                            if (billing.isFailed()) {
                                Log.e(ASYNC_TAG, "inventory is not initialized, will execute query to server ...");
                                final long start = System.currentTimeMillis();
                                // run thread in background with callback
                                billing.reloadInventoryFromServer(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.i(ASYNC_TAG, "reload task is successful, reload prices  ...");
                                        billing.loadSkuPrices();
                                        long end = System.currentTimeMillis();
                                    }
                                });
                            } else {
                                // A query is still running, so this pass sleeps for the retry
                                // timeout from remote config. A sleep cut short by cancel(true)
                                // just ends early, and the loop condition then sees isCancelled.
                                Log.i(ASYNC_TAG, "query is in progress, waiting for ...");
                                counter++;
                                // wait server response
                                try {
                                    Thread.sleep(remoteConfig.getPricesRetryTimeout());
                                } catch (InterruptedException e) {
                                    // ignored
                                }
                                // Every third wait marks billing as failed so the next pass asks
                                // the server again: waits 1 and 2 only sleep, while wait 3 calls
                                // fail and resets the counter to 0.
                                if (counter % 3 == 0) {
                                    billing.fail();
                                    counter = 0;
                                }
                            }
                        } else {
                            // Inventory is present even though billing is not fully initialized,
                            // so prices can be read from it without a server query.
                            Log.i(ASYNC_TAG, "inventory initialized, load sku prices ...");
                            billing.loadSkuPrices();
                        }
                    } else {
                        Log.e(ASYNC_TAG, "billing are ready, trying to load from locally ...");
                        billing.loadSkuPrices();
                    }
                    // Counts every pass, whichever branch it took; the first multiple of 14 breaks
                    // the loop, so at most 14 passes run.
                    queryCounter++;
                    // give up after 14 attempts
                    if (queryCounter % 14 == 0) {
                        Log.e(ASYNC_TAG, "billing interrupted ... " + queryCounter);
                        break;
                    }
                }
                Log.i(ASYNC_TAG, "init time for billing is " + (System.currentTimeMillis() - startTime));
                return billing.getPrices();
            }
            // return default prices
            return new BillingHolder.SkuPrices();
        }

        /**
         * The prices are written only when the task was not cancelled and the fallback price is
         * filled; otherwise the view is left as it was, with the purchase layout hidden.
         */
        @Override
        public void onPostExecute(BillingHolder.SkuPrices skuPrices) {
            if (!isCancelled() && !skuPrices.isProFallbackPriceEmpty()) {
                Log.i(ASYNC_TAG, "reload task is finished, prices are ready ...");
                View mainView = reference.get();
                if (mainView != null) {
                    LinearLayout placeHolder = mainView.findViewById(R.id.price_progess_bar);
                    placeHolder.setVisibility(View.GONE);
                    setSkuPricesInTextView(mainView, skuPrices);

                    LinearLayout purchaseLayout = mainView.findViewById(R.id.purchase_layout);
                    purchaseLayout.setVisibility(View.VISIBLE);
                    // After being made visible, the purchase layout is faded to full opacity over
                    // 450 ms.
                    purchaseLayout.animate().alpha(1f).setDuration(450).setListener(null);
                }
            } else {
                Log.e(ASYNC_TAG, "reload price task is canceled ...");
            }
        }
    }

    /**
     * Set once in onViewCreated; both close paths cancel it with interruption so a sleeping poll
     * wakes up.
     */
    private PriceLoadingTask currentTask = null;

    /**
     * Builds the dialog view, wires every listener, and computes the content container's height,
     * which is applied only at the end after all adjustments.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View view = inflater.inflate(R.layout.fragment_example_dialog_monthly_expo, container, false);

        final LinearLayout layoutContainer = (LinearLayout) view.findViewById(R.id.container);
        // calculate the height by using display
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Base height is the screen height divided by 1.54, truncated: a 1920 px screen gives 1246
        // px.
        int height = (int) (metrics.heightPixels / 1.54);
        // increase it when immersive mode is enabled
        if (DialogUtil.enableImmersiveMode(getDialog(), getActivity(), remoteConfigManager)) {
            height = (int) (height + height * 0.05);
        }
        ImageView closeImpl = (ImageView) view.findViewById(R.id.close);
        // Cancels the loader first so it stops polling for a closing view. With ads enabled and an
        // activity present, dismiss waits until the ad closes; without an activity, it dismisses
        // at once.
        View.OnClickListener closeClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentTask != null) {
                    currentTask.cancel(true);
                }
                if (shouldShowDoubleDialog()) {
                    showDoubleDialog();
                } else {
                    if (closeHandler != null) {
                        closeHandler.onClick(null);
                    }
                    if (showAds) {
                        if (getActivity() != null) {
                            AdsManager.getInstance(getActivity()).showProAd(new AdCloseListener(AdsManager.getInstance(getActivity())) {
                                @Override
                                public void onAdClosed() {
                                    super.onAdClosed();
                                    dismiss();
                                }
                            }, getActivity());
                        } else {
                            dismiss();
                        }
                    } else {
                        dismiss();
                    }
                }
            }
        };
        closeImpl.setOnClickListener(closeClick);
        final LinearLayout monthlyPlanLayout = (LinearLayout) view.findViewById(R.id.monthly_plan_layout);
        final LinearLayout yearlyPlanLayout = (LinearLayout) view.findViewById(R.id.yearly_plan_layout);
        final ImageView monthlyIndicator = (ImageView) view.findViewById(R.id.monthly_indicator);
        final ImageView yearlyIndicator = (ImageView) view.findViewById(R.id.yearly_indicator);
        final TextView title = (TextView) view.findViewById(R.id.title);
        // Selecting the monthly box swaps the title, flips both indicators, and moves the border;
        // the yearly listener below does the mirror image.
        monthlyPlanLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                title.setText(R.string.pro_screen_title);
                monthlyIndicator.setImageResource(R.drawable.plan_on);
                yearlyIndicator.setImageResource(R.drawable.plan_off);
                current = Mode.MONTHLY;
                monthlyPlanLayout.setBackgroundResource(R.drawable.border);
                yearlyPlanLayout.setBackground(null);
            }
        });
        yearlyPlanLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                title.setText(R.string.pro_trial_screen_title);
                monthlyIndicator.setImageResource(R.drawable.plan_off);
                yearlyIndicator.setImageResource(R.drawable.plan_on);
                current = Mode.YEARLY;
                monthlyPlanLayout.setBackground(null);
                yearlyPlanLayout.setBackgroundResource(R.drawable.border);
            }
        });
        final LinearLayout purchaseLayout = (LinearLayout) view.findViewById(R.id.purchase_button);
        // Chooses the purchase call by the selected mode; both calls use the activity and source
        // given to the builder.
        purchaseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Mode.MONTHLY.equals(current)) {
                    AdsManager.getInstance(view.getContext()).purchaseWeeklySubscription(activity, source);
                }
                if (Mode.YEARLY.equals(current)) {
                    AdsManager.getInstance(view.getContext()).purchaseMonthlyTrial(activity, source);
                }
            }
        });

        // Filled here because the watermark check right below dereferences it.
        if (remoteConfigManager == null) {
            remoteConfigManager = AdsManager.getInstance(view.getContext()).getRemoteConfig();
        }
        if (!remoteConfigManager.isWatermarkEnabled()) {
            TextView watermark = view.findViewById(R.id.watermark);
            watermark.setText(view.getContext().getString(R.string.pro_screen_purchase_text_no_watermark));
        }

        makeAnimation(view, metrics);
        // Only ACTION_UP is handled, so one back press acts once rather than on both down and up.
        // Returning true keeps the dialog from cancelling itself by default.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    // When remote config disables back and the device reports enough total memory,
                    // the press is consumed and logged, and the dialog stays open.
                    if (remoteConfigManager != null && remoteConfigManager.isDisableBackForProEnabled() &&
                            MemoryUtils.hasEnoughTotalMemory(remoteConfigManager, getActivity())) {
                        if (mNotificationSender != null) {
                            mNotificationSender.logEvent("disable_back_for_pro");
                        }
                        return true;
                    }
                    if (currentTask != null) {
                        currentTask.cancel(true);
                    }
                    // Otherwise the back key follows the same choice as the close button: second
                    // offer dialog, or close handler and dismiss.
                    if (shouldShowDoubleDialog()) {
                        showDoubleDialog();
                    } else {
                        closeHandler.onClick(null);
                        ProTrialFullScreenSaleDialogHandlerMonthlyExpo.this.dismiss();
                    }
                    return true;
                }
                return false;
            }
        });

        final TextView termsOfService = (TextView) view.findViewById(R.id.terms_of_service);
        termsOfService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openTermsOfService(view.getContext());
            }
        });

        final TextView privacyPolicy = (TextView) view.findViewById(R.id.privacy_policy);
        privacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPrivacyPolicyClick();
            }
        });

        final TextView unsubscribe = (TextView) view.findViewById(R.id.unsubscribe);
        // Logs the tap, opens the unsubscribe help page, and records that it was clicked; commit
        // writes the flag synchronously.
        unsubscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final AdsManager adsManager = AdsManager.getInstance(view.getContext());
                adsManager.getAnalytics().logItem(100, "unsubscribe_event");
                openUnsubscribe();
                if (getActivity() != null) {
                    SharedPreferences prefs = getActivity().getSharedPreferences("com.example.blur", Context.MODE_PRIVATE);
                    prefs.edit().putBoolean(HOW_TO_UNSUBSCRIBE_CLICKED_KEY, true).commit();
                }
            }
        });

        TextView upgradeTextView = (TextView) view.findViewById(R.id.upgrade);
        // The font is loaded from the app's assets each time the view is created.
        Typeface tf = Typeface.createFromAsset(view.getContext().getAssets(), "fonts/Exo2-SemiBoldExpanded.otf");
        upgradeTextView.setTypeface(tf);

        // Runs once the dialog is actually shown, so the purchase button animation starts after
        // the window is visible.
        getDialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                SocialLinks.animateIfEnabled(activity, view.findViewById(R.id.purchase_button), remoteConfigManager);
            }
        });

        // With botanic mode on, a null or AFTER_INTRO_FULL source also needs the intro botanic
        // flag, while any other source enables botanic at once.
        if (remoteConfigManager != null && remoteConfigManager.isBotanicModeEnabled()) {
            if (source == null || source == Source.AFTER_INTRO_FULL) {
                if (remoteConfigManager != null && remoteConfigManager.isIntroBotanicModeEnabled()) {
                    enableBotanic(view, closeImpl, closeClick);
                }
            } else {
                enableBotanic(view, closeImpl, closeClick);
            }
        }

        DialogUtil.enableImmersiveMode(getDialog(), getActivity(), remoteConfigManager);

        // For an English locale, the flag either sets the short description text or, when it is
        // off, takes 7 percent off the height; other locales keep both unchanged.
        TextView shortVersionDescription = view.findViewById(R.id.pro_version_description_short);
        if (remoteConfigManager != null && remoteConfigManager.isProShortTextEnabled() &&
                Locale.getDefault().getLanguage().startsWith("en")) {
            SpannableStringBuilder all = new SpannableStringBuilder();
            if (getActivity() != null) {
                String warranty = getActivity().getResources().getString(R.string.pro_short_text_renamed);
                all.append(warranty);
                shortVersionDescription.setText(all);
            }
        } else if (remoteConfigManager != null && !remoteConfigManager.isProShortTextEnabled() &&
                Locale.getDefault().getLanguage().startsWith("en")) {
            // Truncated again: 1308 minus 7 percent, which is 91.56, gives 1216.
            height = (int) (height - height * 0.07);
        }

        // The title text depends on whether the default language starts with "en".
        if (remoteConfigManager != null && remoteConfigManager.isTryFreeEnabled()) {
            TextView titleView = (TextView) view.findViewById(R.id.title);
            if (!Locale.getDefault().getLanguage().startsWith("en")) {
                titleView.setText(view.getContext().getResources().getString(R.string.pro_trial_screen_title_not_en));
            } else {
                titleView.setText(view.getContext().getResources().getString(R.string.pro_trial_screen_title_en));
            }
        }

        // Applied last so the immersive and short-text adjustments above are both counted.
        layoutContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));

        return view;
    }


    /**
     * Hides the standard close button and routes the same close listener to the botanic close
     * button, so both buttons behave the same way.
     */
    public void enableBotanic(View view, ImageView closeButton, View.OnClickListener closeClick) {
        closeButton.setVisibility(View.GONE);
        View botanicClose = view.findViewById(R.id.botanic_close);
        botanicClose.setOnClickListener(closeClick);
        botanicClose.setVisibility(View.VISIBLE);
    }

    /**
     * Holds the card animations so stopAnimation can cancel each one.
     */
    private List<Animation> animations = new ArrayList<>(10);

    /**
     * Slides each of the seven cards left by the screen width plus a ninth of it, for 10 s, then
     * reverses, for 20 repeats; fillAfter keeps the final offset. For a 1080 px wide screen, the
     * target is -1080 - 120 = -1200 px.
     */
    private void makeAnimation(View view, DisplayMetrics metrics) {
        int[] items = new int[]{
                R.id.container_1,
                R.id.container_2,
                R.id.container_3,
                R.id.container_4,
                R.id.container_5,
                R.id.container_6,
                R.id.container_7
        };

        for (int i = 0; i < 7; i++) {
            CardView cardView = view.findViewById(items[i]);
            final float width = (float) metrics.widthPixels;
            Animation animation = new TranslateAnimation(0, -width - width / 9f, 0, 0);
            animation.setDuration(10000);  // animation duration
            animation.setRepeatCount(20);  // animation repeat count
            animation.setRepeatMode(Animation.REVERSE);   // repeat animation (left to right, right to left )
            animation.setFillAfter(true);
            cardView.startAnimation(animation);
            animations.add(animation);
        }
    }

    /**
     * Cancels each card animation that makeAnimation started.
     */
    private void stopAnimation() {
        for (Animation animation : animations) {
            animation.cancel();
        }
    }

    /**
     * Does nothing by default, so the close paths work even when the builder never supplied a
     * handler.
     */
    private View.OnClickListener closeHandler = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

        }
    };

    /**
     * Uses the passed context, unlike the privacy and unsubscribe links, which start from the
     * fragment.
     */
    private void openTermsOfService(Context context) {
        openPolicyClick(context, "https://app-legal.example/terms-of-service.html");
    }

    /**
     * Any exception, for example when no app can handle the view intent, is recorded to
     * Crashlytics instead of crashing the dialog.
     */
    private void openPrivacyPolicyClick() {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse("https://app-legal.example/privacy-policy.html"));
            startActivity(browserIntent);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    /**
     * Shared opener for the terms link; failures are recorded the same way as the other links.
     */
    private void openPolicyClick(Context context, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            context.startActivity(intent);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Same pattern as the privacy link, opening the subscription help page.
     */
    private void openUnsubscribe() {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse("https://support.google.com/googleplay/answer/7018481"));
            startActivity(browserIntent);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Closes the second dialog first so it does not stay on screen after this one is gone.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (currentProDoubleDialog != null) {
            currentProDoubleDialog.close();
        }
        super.onDismiss(dialog);
    }

    /**
     * False marks a normal close rather than a cancelled purchase.
     */
    private void showDoubleDialog() {
        showDoubleDialog(false);
    }

    /**
     * Builds the plain monthly second dialog and replaces it with the botanic variant when the new
     * double dialog flag is on. It then copies the close handler and ad flag, shows the dialog,
     * and logs the source, with CANCELLED overriding it when isCancelled is true.
     */
    @Override
    public void showDoubleDialog(boolean isCancelled) {
        currentProDoubleDialog = new ProDoubleDialogMonthly(getActivity(), getDialog(), skuPrices, source, remoteConfigManager);
        if (remoteConfigManager != null && remoteConfigManager.isNewProDoubleDialogEnabled()) {
            currentProDoubleDialog = new ProDoubleDialogBotanicMonthly(getActivity(), getDialog(), skuPrices, source, remoteConfigManager, isCancelled);
        }
        currentProDoubleDialog.setOnCloseHandler(closeHandler);
        currentProDoubleDialog.setShowAds(showAds);
        currentProDoubleDialog.show();

        String sourceStr = source == null ? Source.UNKNOWN.toString() : source.toString();
        if (isCancelled) {
            sourceStr = Source.CANCELLED.toString();
        }
        remoteConfigManager.getAnalytics().logItemWithString(78, "source", sourceStr, "pro_double_show_dialog_event");
    }

}
