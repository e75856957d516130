/*
 * Shows a full-screen offer dialog for a monthly trial purchase, sizes it from the screen height
 * and adjusts it through remote-config flags, and loads prices on a background task before showing
 * them. Builder fills the fragment's fields through the static setters, and buildAndShow then
 * shows it through the activity's fragment manager. onCreateView inflates the layout, sets up the
 * purchase, close, back-key and link handlers and starts the card animations; onViewCreated then
 * starts one PriceLoadingTask, which polls the billing holder and fills the price views once
 * prices arrive. Closing cancels that task, then either opens a double dialog when the builder
 * supplied prices, or runs the close handler, an optional ad and dismissal.
 */
package com.selverix.blur.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ads.AdCloseListener;

import app.util.AnalyticsLogger;
import app.util.BitmapUtils;
import app.util.MemoryUtils;
import app.util.SocialLinks;

public class ProTrialFullScreenSaleDialogHandlerEldarMonthly extends ProDialog {

    /**
     * Fragment tag that buildAndShow passes to show().
     */
    public static final String TAG = "example_dialog";
    private Source source;
    /**
     * When true, closing without the double dialog shows an ad first and dismisses only after the
     * ad closes; the double dialog also receives this flag.
     */
    private boolean showAds = false;
    private RemoteConfigManager remoteConfigManager;
    /**
     * Defaults to a listener that does nothing, so the onClick(null) calls made on close work even
     * when the builder never sets a handler; the double dialog gets this same listener.
     */
    private View.OnClickListener closeHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

        }
    };
    /**
     * Prices handed in by the builder, not the ones PriceLoadingTask loads; shouldShowDoubleDialog
     * and the double dialog read only these.
     */
    private BillingHolder.SkuPrices skuPrices;
    private Mode current = Mode.YEARLY;
    /**
     * The double dialog opened last, kept so isProDoubleShowing can report on it and onDismiss can
     * close it together with this dialog.
     */
    private ClosableDialog currentProDoubleDialog;
    /**
     * Set through Builder.enableDoubleDialog; when false, closing skips the double dialog even if
     * prices are present.
     */
    private boolean proDoubleDialogEnabled = true;
    /**
     * Chooses in onStart between the sliding window animation style and the no-animation style.
     */
    private boolean animation = true;
    /**
     * Set only in onViewCreated and never cleared, so each instance starts at most one price task;
     * the close and back handlers cancel it.
     */
    private PriceLoadingTask currentTask = null;
    /**
     * Holds the translate animations started by makeAnimation so stopAnimation can cancel them;
     * seven are added, within the initial capacity of 10.
     */
    private List<Animation> animations = new ArrayList<>(10);
    /**
     * Preference key set to true, with a synchronous commit, once the user taps the unsubscribe
     * link.
     */
    public static final String HOW_TO_UNSUBSCRIBE_CLICKED_KEY = "how_to_unsubscribe_clicked";

    @Override
    public boolean isProDoubleShowing() {
        // False when no double dialog has been created yet, and also once the created one has been
        // hidden.
        return currentProDoubleDialog != null && currentProDoubleDialog.isShowing();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A full-screen theme with no title bar, so the dialog window covers the whole display.
        setStyle(STYLE_NORMAL,android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View root = inflater.inflate(R.layout.pro_full_screen_trial_yearly_v2, container, false);
        LinearLayout mContentLayout = root.findViewById(R.id.content);
        LinearLayout intro = (LinearLayout) root.findViewById(R.id.sideLayout);

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // The content area starts at the screen height divided by 1.38; for example a 1920 px tall
        // screen gives 1391 px.
        int height = (int)((double)metrics.heightPixels / 1.38);

        // Takes the current remoteConfigManager field, which is filled from AdsManager further
        // down only when the builder left it null.
        final boolean mIsImmersiveEnabled = DialogUtil.enableImmersiveMode(getDialog(), getActivity(), remoteConfigManager);
        if (mIsImmersiveEnabled) {
            // Immersive mode hides the system bars, so the content grows by 10%; 1391 px becomes
            // 1391 + 139.1 = 1530 px after truncation.
            height = (int)((double)height + ((double)height * 0.1));
        }

        final ImageView close = root.findViewById(R.id.close);
        final View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each failure in the close path is sent to Crashlytics rather than thrown, so a
                // broken ad or handler cannot crash the host activity.
                try {

                    // Stops price polling first so the background loop no longer retries billing
                    // after the user leaves.
                    if (currentTask != null) {
                        currentTask.cancel(true);
                    }

                    // When the builder passed non-empty prices and the double dialog is enabled,
                    // this dialog stays open behind the double dialog; the close handler and the
                    // ad are not run on this path.
                    if (shouldShowDoubleDialogFor(ProTrialFullScreenSaleDialogHandlerEldarMonthly.this)) {
                        showDoubleDialogFor(ProTrialFullScreenSaleDialogHandlerEldarMonthly.this);
                    } else {
                        if (getCloseHandler(ProTrialFullScreenSaleDialogHandlerEldarMonthly.this) != null) {
                            getCloseHandler(ProTrialFullScreenSaleDialogHandlerEldarMonthly.this).onClick(null);
                        }

                        if (isShowAds(ProTrialFullScreenSaleDialogHandlerEldarMonthly.this)) {

                            if (getActivity() != null) {

                                // Dismissal waits for the ad's close callback, so the dialog stays
                                // on screen under the ad; without an activity the ad is skipped
                                // and the dialog is dismissed at once.
                                AdsManager.getInstance(getActivity()).showProAdInView(new AdCloseListener(AdsManager.getInstance(getActivity())) {
                                    @Override
                                    public void onAdClosed() {
                                        super.onAdClosed();
                                        dismiss();
                                    }
                                }, getActivity(), root);
                            } else {
                                dismiss();
                            }
                        } else {
                            dismiss();
                        }
                    }

                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

            }
        };
        close.setOnClickListener(onClickListener);

        final LinearLayout upgrade = root.findViewById(R.id.upgrade);

        upgrade.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Purchase starts from the activity set through Builder.withCurrentActivity, and
                // the source is passed along with it.
                AdsManager.getInstance(v.getContext()).purchaseMonthlyTrial(activity, source);
            }
        });

        // Fills in the config manager when the builder gave none; the checks below depend on it.
        if (remoteConfigManager == null) {
            remoteConfigManager = AdsManager.getInstance(root.getContext()).getRemoteConfig();
        }

        // With the watermark turned off by remote config, the hint text is replaced by a different
        // string resource.
        if (!remoteConfigManager.isWatermarkEnabled()) {
            TextView hint = root.findViewById(R.id.watermark);
            hint.setText(root.getContext().getString(R.string.watermark_free_hint));
        }

        makeAnimation(root, metrics);

        // Handles only the back key, and only on ACTION_UP; every other key, including the back
        // key's down event, returns false and keeps its normal handling.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {

                    // All three conditions must hold to block the back key: a config manager
                    // exists, its disable-back flag is on, and MemoryUtils reports enough total
                    // memory for the device.
                    if (getRemoteConfigManager(ProTrialFullScreenSaleDialogHandlerEldarMonthly.this) != null
                            && getRemoteConfigManager(ProTrialFullScreenSaleDialogHandlerEldarMonthly.this).isDisableBackForProEnabled()
                            && MemoryUtils.hasEnoughTotalMemory(getRemoteConfigManager(ProTrialFullScreenSaleDialogHandlerEldarMonthly.this), getActivity())) {

                        if (mNotificationSender != null) {
                            mNotificationSender.logEvent("disable_back_for_pro");
                        }

                        // Consuming the event keeps the dialog open, so the user can leave only
                        // through the close control.
                        return true;
                    } else {

                        if (currentTask != null) {
                            currentTask.cancel(true);
                        }

                        // Otherwise back behaves like the close button: cancel the task, then show
                        // the double dialog or run the close handler, but with no ad and a guarded
                        // dismissal.
                        if (shouldShowDoubleDialogFor(ProTrialFullScreenSaleDialogHandlerEldarMonthly.this)) {
                            showDoubleDialogFor(ProTrialFullScreenSaleDialogHandlerEldarMonthly.this);
                        } else {

                            if (getCloseHandler(ProTrialFullScreenSaleDialogHandlerEldarMonthly.this) != null) {
                                try  {
                                    getCloseHandler(ProTrialFullScreenSaleDialogHandlerEldarMonthly.this).onClick(null);
                                } catch (Exception e) {

                                    if (getActivity() != null) {
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }

                                }
                            }

                            // Dismisses only while the fragment is attached, not already being
                            // removed, and its dialog is showing, so a second back press during
                            // removal does nothing.
                            if (isAdded() && !isRemoving() && getDialog() != null && getDialog().isShowing()) {

                                try {
                                    // Tried first because it does not throw once the activity's
                                    // state is saved; plain dismiss is the fallback, and a second
                                    // failure is only recorded.
                                    dismissAllowingStateLoss();
                                } catch (Exception e) {

                                    try {
                                        dismiss();
                                    } catch (Exception e1) {
                                        if (getActivity() != null) {
                                            FirebaseCrashlytics.getInstance().recordException(e1);
                                        }
                                    }

                                }
                            }

                        }
                    }

                    // Consumes the back key on every path, so the dialog's default back handling
                    // never runs here.
                    return true;
                } else {
                    return false;
                }
            }
        });

        TextView faq = root.findViewById(R.id.faq);
        faq.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openTermsOfServiceFor(ProTrialFullScreenSaleDialogHandlerEldarMonthly.this, v.getContext());
            }
        });

        TextView privacyPolicy = root.findViewById(R.id.privacy_policy);
        privacyPolicy.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openPrivacyPolicyFor(ProTrialFullScreenSaleDialogHandlerEldarMonthly.this);
            }
        });

        final TextView unsubscribe = root.findViewById(R.id.unsubscribe);
        unsubscribe.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AdsManager.getInstance(v.getContext()).getAnalytics().logItem(100, "unsubscribe_event");
                openUnsubscribeFor(ProTrialFullScreenSaleDialogHandlerEldarMonthly.this);

                if (getActivity() != null) {
                    // commit() writes the flag synchronously, so it is on disk before the browser
                    // opens on top of the app.
                    getActivity().getSharedPreferences("com.example.blur", Context.MODE_PRIVATE).edit()
                            .putBoolean(HOW_TO_UNSUBSCRIBE_CLICKED_KEY, true).commit();
                }
            }
        });

        TextView shortText = root.findViewById(R.id.shortText);

        // The font asset is loaded again each time the view is created.
        Typeface typeface = Typeface.createFromAsset(root.getContext().getAssets(), "fonts/Exo2-SemiBoldExpanded.otf");
        shortText.setTypeface(typeface);

        // The upgrade button animation waits until the dialog is showing, so SocialLinks gets a
        // view that is already laid out on screen.
        getDialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                SocialLinks.animateIfEnabled(activity, root.findViewById(R.id.upgrade), getRemoteConfigManager(ProTrialFullScreenSaleDialogHandlerEldarMonthly.this));
            }
        });

        // botanic
        if (remoteConfigManager != null && remoteConfigManager.isBotanicModeEnabled()) {

            // Any source other than AFTER_INTRO_FULL turns botanic mode on when its flag is set;
            // the after-intro screen, or a null source, also needs the separate intro botanic
            // flag.
            if (source != null && source != Source.AFTER_INTRO_FULL) {

                enableBotanic(root, close, onClickListener);
            } else if (remoteConfigManager != null && remoteConfigManager.isIntroBotanicModeEnabled()) {

                enableBotanic(root, close, onClickListener);
            }
        }

        DialogUtil.enableImmersiveMode(getDialog(), getActivity(), remoteConfigManager);

        TextView longText = root.findViewById(R.id.longText);
        // Only English locales with the short-text flag on get the shorter exclamation string in
        // place of the long text.
        if (remoteConfigManager != null && remoteConfigManager.isProShortTextEnabled() && Locale.getDefault().getLanguage().startsWith("en")) {

            if (getActivity() != null) {
                String baseString = getActivity().getResources().getString(R.string.more_controls_exclamation);
                SpannableStringBuilder ssb = new SpannableStringBuilder();
                ssb.append(baseString);
                longText.setText(ssb);
            }
        } else {

            if (remoteConfigManager != null && !remoteConfigManager.isProShortTextEnabled() && Locale.getDefault().getLanguage().startsWith("en")) {
                // English locales that keep the long text lose 7% of height; for example 1530 px
                // becomes 1530 − 107.1 = 1422 px, while other languages keep their height.
                height = (int)((double)height - ((double)height * 0.07));
            }

        }

        if (remoteConfigManager != null && remoteConfigManager.isTryFreeEnabled()) {
            TextView tryFree = root.findViewById(R.id.try_free);

            // Non-English locales get a separate international string for the trial label.
            if (!Locale.getDefault().getLanguage().startsWith("en")) {
                tryFree.setText(root.getContext().getResources().getString(R.string.try_for_free_international));
            } else {
                tryFree.setText(root.getContext().getResources().getString(R.string.try_for_free));
            }

        }

        // Changes the trial label and the blur styles label to their alternative strings when the
        // remote config flag is on.
        if (remoteConfigManager != null && remoteConfigManager.isChangeTrialEnabled()) {
            TextView day30 = root.findViewById(R.id.day_30);
            day30.setText(R.string.try_for_free_1_day);
            TextView blurStyles = root.findViewById(R.id.blur_styles);
            blurStyles.setText(R.string.blur_styles_with_style);
        }

        if (Source.AFTER_INTRO_FULL.equals(source)) {

            // After the intro, the side intro area gets a fifth of the screen and the content
            // height is computed again from the screen height, which discards the adjustments
            // above; on a 1920 px screen the intro is 365 px and the content 1116 px, or 1227 px
            // in immersive mode.
            int introHeight = (int)((double)metrics.heightPixels / 5.25);
            height = (int)((double)metrics.heightPixels / 1.72);
            if (mIsImmersiveEnabled) {
                height = (int) ((double) height + ((double) height * 0.1));
            }

            ViewGroup.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    introHeight);
            intro.setLayoutParams(p);
        }

        ViewGroup.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                height);
        // The height chosen above is applied here, after every adjustment, as a fixed pixel height
        // on the content layout.
        mContentLayout.setLayoutParams(p);

        // Called on the fragment's base class, after the height is applied and before the view is
        // returned.
        handleTrial(root);

        return root;
    }

    /**
     * Hides the regular close icon and shows the botanic button in its place with the same close
     * listener, so closing follows the same path either way.
     */
    public void enableBotanic(View root, ImageView close, View.OnClickListener onClickListener) {
        close.setVisibility(View.GONE);
        View button = root.findViewById(R.id.botanic);
        button.setOnClickListener(onClickListener);
        button.setVisibility(View.VISIBLE);
    }

    private void makeAnimation(View root, DisplayMetrics metrics) {

        // Seven card views, each given its own translate animation; a missing id would throw when
        // startAnimation is called on it.
        final int[] ids = new int[] {R.id.text_one, R.id.text_two, R.id.text_three, R.id.text_four, R.id.text_five, R.id.text_six, R.id.text_seven};

        for (int i = 0, y = ids.length; i < y; i++) {
            CardView upPart = root.findViewById(ids[i]);
            // Slides each card left by its screen width plus a ninth of it; for a 1080 px wide
            // screen that is −1080 − 120 = −1200 px, so the card leaves the screen completely.
            Animation translateX = new TranslateAnimation(0, -metrics.widthPixels - (float) metrics.widthPixels / 9, 0, 0);
            translateX.setDuration(10000);
            // Ten-second passes repeated 20 times in REVERSE mode make the cards slide out and
            // back; fillAfter keeps the last position once the repeats end.
            translateX.setRepeatCount(20);
            translateX.setRepeatMode(Animation.REVERSE);
            translateX.setFillAfter(true);
            upPart.startAnimation(translateX);
            animations.add(translateX);
        }

    }

    /**
     * Closes any open double dialog before the fragment is dismissed, so it does not stay on
     * screen after this dialog is gone.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {

        if (currentProDoubleDialog != null) {
            currentProDoubleDialog.close();
        }

        super.onDismiss(dialog);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            if (animation) {
                // Both branches stretch the window to match the parent; only the window animation
                // style differs with the animation flag.
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                dialog.getWindow().setWindowAnimations(R.style.DialogAnimation);
            } else {
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                dialog.getWindow().setWindowAnimations(R.style.NoAnimDialog);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The null check keeps a recreated view from starting a second polling task; the task
        // holds the view only weakly.
        if (currentTask == null) {
            currentTask = new PriceLoadingTask(new WeakReference<>(view), source);
            currentTask.execute();
        }
    }

    private void stopAnimation() {
        // Cancels every translate animation that makeAnimation recorded.
        for (Animation a : animations) {
            a.cancel();
        }
    }

    /**
     * Opens the URL with any app that handles ACTION_VIEW; a failure to start it, for example when
     * no browser is installed, is recorded to Crashlytics and the dialog stays open.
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
     * Starts the view intent through the fragment, so it needs the fragment to be attached; errors
     * are recorded, not thrown.
     */
    private void openPrivacyPolicyClick() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://app.example/privacy-policy.html"));
            startActivity(intent);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private void openTermsOfService(Context context) {
        openPolicyClick(context, "https://app.example/terms-of-service.html");
    }

    /**
     * Opens a public help page about cancelling subscriptions; a failure is only recorded.
     */
    private void openUnsubscribe() {
        try {
            Intent playStoreIntent = new Intent(Intent.ACTION_VIEW);
            playStoreIntent.setData(Uri.parse("https://support.google.com/googleplay/answer/7018481"));
            startActivity(playStoreIntent);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * True only when the double dialog is enabled and the builder supplied prices with a non-empty
     * fallback price; with no prices given, closing dismisses directly.
     */
    private boolean shouldShowDoubleDialog() {

        if (proDoubleDialogEnabled && skuPrices != null && !skuPrices.isProFallbackPriceEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The close and back paths use this form, so show is false and the analytics event records the
     * real source rather than CANCELLED.
     */
    private void showDoubleDialog() {
        showDoubleDialog(false);
    }

    /**
     * Creates the dialog fragment up front and configures it step by step; withCurrentActivity
     * must be called before buildAndShow, which reads the activity's fragment manager.
     */
    public static class Builder implements ProDialogBuilder {

        private ProTrialFullScreenSaleDialogHandlerEldarMonthly proFullScreenSaleDialogHandler = new ProTrialFullScreenSaleDialogHandlerEldarMonthly();

        @Override
        public ProDialogBuilder disableAnimation() {
            setAnimation(proFullScreenSaleDialogHandler, false);
            return this;
        }

        @Override
        public ProDialogBuilder enableDoubleDialog(boolean value) {
            setProDoubleDialogEnabled(proFullScreenSaleDialogHandler, value);
            return this;
        }

        @Override
        public ProDialogBuilder showAds() {
            setShowAds(proFullScreenSaleDialogHandler, true);
            return this;
        }

        @Override
        public ProTrialFullScreenSaleDialogHandlerEldarMonthly buildAndShow() {
            // Uses the fixed TAG, so the fragment can later be found by that tag in the activity's
            // fragment manager.
            proFullScreenSaleDialogHandler.show(proFullScreenSaleDialogHandler.activity.getSupportFragmentManager(), TAG);
            return proFullScreenSaleDialogHandler;
        }

        @Override
        public Builder withCloseHandler(View.OnClickListener value) {
            setCloseHandler(this.proFullScreenSaleDialogHandler, value);
            return this;
        }

        @Override
        public Builder withCurrentActivity(AppCompatActivity currentActivity) {
            this.proFullScreenSaleDialogHandler.activity = currentActivity;
            return this;
        }

        @Override
        public Builder withNotificationSender(AnalyticsLogger value) {
            // Sets the analytics logger that the back-key handler uses to log the blocked back
            // press.
            this.proFullScreenSaleDialogHandler.mNotificationSender = value;
            return this;
        }

        @Override
        public Builder withRemoteConfigManager(RemoteConfigManager remoteConfigManager) {
            setRemoteConfigManager(this.proFullScreenSaleDialogHandler, remoteConfigManager);
            return this;
        }

        @Override
        public Builder withSkuPrices(BillingHolder.SkuPrices value) {
            setSkuPrices(this.proFullScreenSaleDialogHandler, value);
            return this;
        }

        @Override
        public Builder withSource(final Source source) {
            setSource(this.proFullScreenSaleDialogHandler, source);
            return this;
        }

    }

    @Override
    public void showDoubleDialog(boolean show) {
        // The monthly double dialog is built first and replaced by the botanic variant when its
        // remote flag is on; only the botanic variant receives the show argument.
        currentProDoubleDialog = new ProDoubleDialogMonthly(getActivity(), getDialog(), skuPrices, source, remoteConfigManager);

        if (remoteConfigManager != null && remoteConfigManager.isNewProDoubleDialogEnabled()){
            currentProDoubleDialog = new ProDoubleDialogBotanicMonthly(getActivity(), getDialog(), skuPrices, source, remoteConfigManager, show);
        }

        currentProDoubleDialog.setOnCloseHandler(closeHandler);
        currentProDoubleDialog.setShowAds(showAds);
        currentProDoubleDialog.show();

        // The analytics value is CANCELLED when show is true; otherwise it is the dialog's source,
        // with UNKNOWN standing in for a null source.
        Source openSource = source != null ? source : Source.UNKNOWN;
        String originSource = show ? Source.CANCELLED.toString() : openSource.toString();
        remoteConfigManager.getAnalytics().logItemWithString(78, "source", originSource, "pro_double_show_dialog_event");
    }

    public enum Mode {
        YEARLY,
        MONTHLY;
    }

    /**
     * A static nested class with only a weak reference to the root view, so a running task keeps
     * neither the fragment nor its views from being collected.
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
         * Takes the price label's current text, lowercases it and replaces the %1$s placeholder
         * with the monthly trial price; for example "Then %1$s Per Month" with price 4.99 becomes
         * "then 4.99 per month". The price is inserted after lowercasing, so its own case is kept.
         */
        private void setSkuPricesInTextView(View view, BillingHolder.SkuPrices skuPrices) {
            TextView trialTextView = view.findViewById(R.id.try_free);
            trialTextView.setVisibility(View.VISIBLE);
            TextView trialPrice = view.findViewById(R.id.trial_price);
            String trialPriceText = trialPrice.getText().toString();
            String trialPriceNewText = trialPriceText.toLowerCase().replace("%1$s", skuPrices.getTrialV6MonthlyPrice());
            trialPrice.setText(trialPriceNewText);
            view.findViewById(R.id.charge).setVisibility(View.VISIBLE);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // Runs on the main thread before doInBackground; it adds a 30 dp indeterminate spinner
            // only while the view is still alive and the layout has a progress bar container.
            final View view = reference.get();
            if (view != null) {
                LinearLayout progressBarLayout = view.findViewById(R.id.progress_bar_layout);

                if (progressBarLayout != null) {

                    ProgressBar mProgressBar = new ProgressBar(progressBarLayout.getContext(),null, android.R.attr.progressBarStyle);
                    mProgressBar.setLayoutParams(new LinearLayout.LayoutParams((int) BitmapUtils.dpToPx(30f,progressBarLayout.getContext()),(int) BitmapUtils.dpToPx(30f,progressBarLayout.getContext())));
                    mProgressBar.setIndeterminate(true);
                    progressBarLayout.addView(mProgressBar);
                    progressBarLayout.setVisibility(View.VISIBLE);
                }

            }

        }

        @Override
        public BillingHolder.SkuPrices doInBackground(Void... voids) {
            // A view already collected makes the task return an empty SkuPrices, which
            // onPostExecute then ignores.
            final View view = reference.get();

            if (view != null) {

                final AdsManager ads = AdsManager.getInstance(view.getContext());
                final BillingHolder billing = ads.getBilling();
                final AnalyticsLogger analytics = ads.getAnalytics();
                final RemoteConfigManager remoteConfigManager = ads.getRemoteConfig();

                // A null source is replaced with UNKNOWN, so the analytics calls below always
                // receive a string.
                if (source == null) {
                    source = Source.UNKNOWN;
                }

                // These two logs record the state before any retry: prices missing, and a failed
                // inventory load.
                if (billing.getPrices().isProFallbackPriceEmpty()) {
                    analytics.logItemWithString(94, "source", source.toString(),"prices_is_empty");
                }

                if (billing.isFailed()) {
                    analytics.logItem(97, "inventory_failed_reload_async");
                }

                long startTime = System.currentTimeMillis();

                int iterator = 0;
                int n = 0;

                // Retry until prices are loaded or the task is cancelled; gives up every 14th attempt
                while (billing.getPrices().isProFallbackPriceEmpty() && !isCancelled()) {

                    Log.e(ASYNC_TAG, "prices are empty, trying to load from server");

                    if (!billing.isInitialized()) {
                        Log.e(ASYNC_TAG, "billing is not initialized ...");

                        if (billing.isInventoryInitialized()) {
                            Log.i(ASYNC_TAG, "inventory initialized, load sku prices ...");
                            billing.loadSkuPrices();
                        } else {

                            if (billing.isFailed()) {
                                Log.e(ASYNC_TAG, "inventory is not initialized, will execute query to server ...");
                                final long currTime = System.currentTimeMillis();

                                // Starts the reload and goes straight on to the next pass without
                                // sleeping; the callback loads the prices once the inventory has
                                // been fetched.
                                billing.reloadInventoryFromServer(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.i(ASYNC_TAG, "reload task is successful, reload prices  ...");
                                        billing.loadSkuPrices();
                                        long finishedTime = System.currentTimeMillis() - currTime;
                                    }
                                });

                            } else {
                                Log.i(ASYNC_TAG, "query is in progress, waiting for ...");

                                n++;

                                try {
                                    // Sleeps for the remote-config retry timeout; an interrupt,
                                    // such as cancel(true), ends the sleep early, and isCancelled
                                    // then stops the loop.
                                    Thread.sleep(remoteConfigManager.getPricesRetryTimeout());
                                } catch (InterruptedException e) {

                                }

                                // Every third wait calls billing.fail() and resets the counter;
                                // for example waits with n = 1 and 2 only sleep, while n = 3 calls
                                // fail and goes back to 0.
                                if (n % 3 == 0) {
                                    billing.fail();
                                    n = 0;
                                }

                            }
                        }
                    } else {
                        Log.e(ASYNC_TAG, "billing are ready, trying to load from locally ...");
                        billing.loadSkuPrices();
                    }

                    iterator++;

                    // The counter rises once per pass, so the loop ends after at most 14 passes
                    // even if prices are still empty, for example on pass 14 because 14 % 14 == 0.
                    if (iterator % 14 == 0) {
                        Log.e(ASYNC_TAG, "billing interrupted ... " + iterator);
                        break;
                    }

                }

                long finishTime = System.currentTimeMillis() - startTime;

                Log.i(ASYNC_TAG, "init time for billing is " + finishTime);
                // Returns whatever prices billing holds now, which may still be empty if the loop
                // gave up or was cancelled.
                return billing.getPrices();

            }

            return new BillingHolder.SkuPrices();
        }

        @Override
        public void onPostExecute(BillingHolder.SkuPrices skuPrices) {

            // The views are updated only when prices arrived and the task was not cancelled;
            // otherwise nothing on screen changes.
            if (!isCancelled() && !skuPrices.isProFallbackPriceEmpty()) {

                Log.i(ASYNC_TAG, "reload task is finished, prices are ready ...");

                View view = reference.get();

                if (view != null) {

                    View progressBarLayout = view.findViewById(R.id.progress_bar_layout);
                    // Hides the spinner, fills the price text, then fades the second layout to
                    // full opacity over 450 ms.
                    progressBarLayout.setVisibility(View.GONE);

                    setSkuPricesInTextView(view, skuPrices);

                    LinearLayout secondLayout = view.findViewById(R.id.second_layout);
                    secondLayout.setVisibility(View.VISIBLE);
                    secondLayout.animate().alpha(1.0f).setDuration(450).setListener(null);
                }

            } else {
                Log.e(ASYNC_TAG, "reload price task is canceled ...");
            }

        }
    }

    /**
     * The static accessors below let the Builder and the anonymous listeners read and set this
     * instance's private fields; each setter returns the value it was given.
     */
    public static Source setSource(ProTrialFullScreenSaleDialogHandlerEldarMonthly dialogHandler, Source source) {
        dialogHandler.source = source;
        return source;
    }

    public static RemoteConfigManager getRemoteConfigManager(ProTrialFullScreenSaleDialogHandlerEldarMonthly dialogHandler) {
        return dialogHandler.remoteConfigManager;
    }

    public static RemoteConfigManager setRemoteConfigManager(ProTrialFullScreenSaleDialogHandlerEldarMonthly dialogHandler, RemoteConfigManager remoteConfigManager) {
        dialogHandler.remoteConfigManager = remoteConfigManager;
        return remoteConfigManager;
    }

    public static View.OnClickListener getCloseHandler(ProTrialFullScreenSaleDialogHandlerEldarMonthly dialogHandler) {
        return dialogHandler.closeHandler;
    }

    public static View.OnClickListener setCloseHandler(ProTrialFullScreenSaleDialogHandlerEldarMonthly dialogHandler, View.OnClickListener closeHandler) {
        dialogHandler.closeHandler = closeHandler;
        return closeHandler;
    }

    public static BillingHolder.SkuPrices setSkuPrices(ProTrialFullScreenSaleDialogHandlerEldarMonthly dialogHandler, BillingHolder.SkuPrices skuPrices) {
        dialogHandler.skuPrices = skuPrices;
        return skuPrices;
    }

    public static boolean isShowAds(ProTrialFullScreenSaleDialogHandlerEldarMonthly dialogHandler) {
        return dialogHandler.showAds;
    }

    public static boolean setShowAds(ProTrialFullScreenSaleDialogHandlerEldarMonthly dialogHandler, boolean showAds) {
        dialogHandler.showAds = showAds;
        return showAds;
    }

    public static boolean setProDoubleDialogEnabled(ProTrialFullScreenSaleDialogHandlerEldarMonthly dialogHandler, boolean proDoubleDialogEnabled) {
        dialogHandler.proDoubleDialogEnabled = proDoubleDialogEnabled;
        return proDoubleDialogEnabled;
    }

    public static boolean setAnimation(ProTrialFullScreenSaleDialogHandlerEldarMonthly dialogHandler, boolean animation) {
        dialogHandler.animation = animation;
        return animation;
    }

    public static PriceLoadingTask getCurrentTask(ProTrialFullScreenSaleDialogHandlerEldarMonthly dialogHandler) {
        return dialogHandler.currentTask;
    }

    /**
     * Static wrappers that forward to the private instance methods of the given dialog, so the
     * listeners can call them through the outer instance.
     */
    public static boolean shouldShowDoubleDialogFor(ProTrialFullScreenSaleDialogHandlerEldarMonthly dialogHandler) {
        return dialogHandler.shouldShowDoubleDialog();
    }

    public static void showDoubleDialogFor(ProTrialFullScreenSaleDialogHandlerEldarMonthly dialogHandler) {
        dialogHandler.showDoubleDialog();
    }

    public static Source getSource(ProTrialFullScreenSaleDialogHandlerEldarMonthly dialogHandler) {
        return dialogHandler.source;
    }

    public static void openTermsOfServiceFor(ProTrialFullScreenSaleDialogHandlerEldarMonthly dialogHandler, Context context) {
        dialogHandler.openTermsOfService(context);
    }

    public static void openPrivacyPolicyFor(ProTrialFullScreenSaleDialogHandlerEldarMonthly dialogHandler) {
        dialogHandler.openPrivacyPolicyClick();
    }

    public static void openUnsubscribeFor(ProTrialFullScreenSaleDialogHandlerEldarMonthly dialogHandler) {
        dialogHandler.openUnsubscribe();
    }

}
