/*
 * Shows a full-screen subscription offer as a dialog fragment, configured through the nested
 * Builder, which writes fields straight into one instance and then shows it under TAG.
 * onCreateView inflates the layout, sizes it from the screen height and remote-config flags,
 * starts the background card animations and wires the purchase, legal, unsubscribe, close and
 * back-key handlers. onViewCreated then starts PriceLoadingTask, which retries billing until a
 * fallback price appears and then fills in and reveals the price views. Closing by button or back
 * key first cancels that task. It then opens the secondary double dialog when it is enabled and
 * the builder-supplied prices are non-empty, and otherwise runs the close handler and dismisses,
 * optionally after an ad.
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

public class ProTrialFullScreenSaleDialogHandlerEldarExpo extends ProDialog {


    public static final String TAG = "example_dialog";
    /**
     * Preference key set to true in the app's private preferences once the unsubscribe hint has
     * been tapped while the fragment is attached.
     */
    public static final String HOW_TO_UNSUBSCRIBE_CLICKED_KEY = "how_to_unsubscribe_clicked";
    /**
     * Entry point of the offer; null is reported as UNKNOWN in analytics, and null or
     * AFTER_INTRO_FULL selects the intro rules for the alternative close icon and the shorter
     * layout.
     */
    private Source source;
    private boolean showAds = false;
    /**
     * Secondary dialog created by showDoubleDialog; kept so isProDoubleShowing can query it and
     * onDismiss can close it together with this dialog.
     */
    private ClosableDialog currentProDoubleDialog;
    private RemoteConfigManager remoteConfigManager;
    private Mode current = Mode.YEARLY;
    /**
     * Prices given by the builder; they alone decide whether the double dialog is offered, because
     * PriceLoadingTask shows its prices in the views and never writes this field.
     */
    private BillingHolder.SkuPrices skuPrices;
    private boolean proDoubleDialogEnabled = true;
    private boolean animation = true;
    /**
     * Only one price task per instance: onViewCreated starts it only while this is null, and the
     * close paths cancel it.
     */
    private PriceLoadingTask currentTask = null;
    /**
     * Default no-op, so the back-key path can call it directly; the builder may replace it with
     * the caller's handler.
     */
    private View.OnClickListener closeHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

        }
    };

    /**
     * Holds every animation started by makeAnimation so they can be cancelled together in
     * stopAnimation.
     */
    private List<Animation> animations = new ArrayList<>(10);

    /**
     * Swaps the regular close button for the alternative icon and gives that icon the same close
     * listener, so both close paths behave the same.
     */
    public void enableBotanic(View view, ImageView close, View.OnClickListener closeListener) {
        close.setVisibility(View.GONE);
        View botanicIcon = view.findViewById(R.id.close_button_imageview_botanic);
        botanicIcon.setOnClickListener(closeListener);
        botanicIcon.setVisibility(View.VISIBLE);
    }


    public enum Mode {
        YEARLY, MONTHLY
    }

    /**
     * Slides each listed card fully off the left edge and back. For a 1080-pixel-wide screen the
     * offset is -(1080 + 120) = -1200 px, so the card clears the screen by a ninth of its width.
     */
    private void makeAnimation(final View view, DisplayMetrics metrics) {
        final int[] ids = new int[]{
                R.id.anim_square_2, R.id.anim_square_4, R.id.anim_square_6,
                R.id.anim_square_8, R.id.anim_square_10, R.id.anim_square_12, R.id.anim_square_14
        };

        for (int id : ids) {
            CardView card = (CardView) view.findViewById(id);
            // move each card from right to left and back
            float width = metrics.widthPixels;
            Animation animation = new TranslateAnimation(0, -width - ((width) / 9), 0, 0);
            animation.setDuration(10_000);
            // With REVERSE, 20 repeats give 21 passes of 10 s, alternating out and back, about 210
            // s in all; fill-after keeps the card where the last pass ends.
            animation.setRepeatCount(20);
            animation.setRepeatMode(Animation.REVERSE);
            animation.setFillAfter(true);
            card.startAnimation(animation);
            animations.add(animation);
        }
    }

    /**
     * Opens the URL in whatever app handles ACTION_VIEW; a failure, such as no app handling it, is
     * reported to Crashlytics instead of crashing the dialog.
     */
    private void openPolicyClick(Context context, String url) {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(url));
            context.startActivity(browserIntent);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Same pattern as openPolicyClick but launched through the fragment's own startActivity, so it
     * needs the fragment to be attached; exceptions are only recorded.
     */
    private void openPrivacyPolicyClick() {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse("https://app.example/privacy-policy.html"));
            startActivity(browserIntent);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private void openTermsOfService(Context context) {
        openPolicyClick(context, "https://app.example/terms-of-service.html");
    }

    /**
     * Opens the subscription-cancellation help page in a browser, recording any launch failure
     * instead of throwing.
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

    @Override
    public boolean isProDoubleShowing() {
        return currentProDoubleDialog != null && currentProDoubleDialog.isShowing();
    }

    /**
     * Double dialog is offered only if the builder did not disable it and the builder-supplied
     * prices contain a fallback price; with no prices the close goes straight to dismissal.
     */
    private boolean shouldShowDoubleDialog() {
        return proDoubleDialogEnabled && skuPrices != null && !skuPrices.isProFallbackPriceEmpty();
    }


    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // A fullscreen, title-less theme makes the dialog cover the whole display before any view
        // is inflated.
        this.setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View inflate = inflater.inflate(R.layout.dialog_pro_full_screen_sale_eldar_expo, container, false);
        LinearLayout parentContainer = (LinearLayout) inflate.findViewById(R.id.parent_container);
        LinearLayout bottomLayout = (LinearLayout) inflate.findViewById(R.id.action_layout);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Base height of the upper container as a share of the screen height; for a
        // 2000-pixel-tall display, 2000 / 1.38 = 1449 px after truncation.
        int height = (int) (displayMetrics.heightPixels / 1.38);

        boolean immersiveMode = DialogUtil.enableImmersiveMode(getDialog(), getActivity(), remoteConfigManager);
        if (immersiveMode) {
            // Immersive mode gains 10 %; the compound assignment truncates, so 1449 becomes 1449 +
            // 144.9 = 1593 px.
            height += height * 0.1;
        }

        final ProTrialFullScreenSaleDialogHandlerEldarExpo self = this;


        ImageView closeButton = (ImageView) inflate.findViewById(R.id.close_button_imageview);


        // Shared by the close button and the alternative icon. With ads on, dismissal waits for
        // the ad's close callback; with no activity it dismisses at once, since the ad manager
        // needs one.
        final View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops the price retry loop so it does not keep polling billing after the user
                // has chosen to leave.
                if (currentTask != null) {
                    currentTask.cancel(true);
                }
                if (shouldShowDoubleDialog()) {
                    showDoubleDialog();
                } else {
                    // The close handler runs before any ad or dismissal, so the caller is told
                    // about the close even when an ad is shown first.
                    if (closeHandler != null) {
                        closeHandler.onClick(null);
                    }
                    if (showAds) {
                        if (getActivity() == null) {
                            self.dismiss();
                            return;
                        }
                        final AdCloseListener listener = new AdCloseListener(AdsManager.getInstance(getActivity())) {
                            @Override
                            public void onAdClosed() {
                                super.onAdClosed();
                                self.dismiss();
                            }
                        };
                        AdsManager.getInstance(getActivity()).showProAdInView(listener, getActivity(), inflate);

                    } else {
                        self.dismiss();
                    }
                }
            }
        };
        closeButton.setOnClickListener(listener);

        LinearLayout purchaseLayout = (LinearLayout) inflate.findViewById(R.id.pro_dialog_shine_layout);
        purchaseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the activity field set by the builder, not the view's context, to start the
                // yearly purchase, and passes the source along.
                AdsManager.getInstance(view.getContext()).purchaseYearly(activity, source);
            }
        });


        // Falls back to the ad manager's config when the builder gave none; every later use in
        // this method relies on it being set here.
        if (remoteConfigManager == null) {
            remoteConfigManager = AdsManager.getInstance(inflate.getContext()).getRemoteConfig();
        }
        // With the watermark feature off, the watermark text view shows a hint text instead.
        if (!remoteConfigManager.isWatermarkEnabled()) {
            TextView watermark = (TextView) inflate.findViewById(R.id.watermark_text_view);
            watermark.setText(inflate.getContext().getString(R.string.disable_fingerprint_hint));
        }

        makeAnimation(inflate, displayMetrics);
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                // Only the release of the back key is handled; the press and all other keys return
                // false and are not consumed.
                if ((keyCode == KeyEvent.KEYCODE_BACK)) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        // When the config turns back-disable on and the device reports enough
                        // total memory, the event is consumed, so back does nothing beyond an
                        // optional analytics event.
                        if (remoteConfigManager != null && remoteConfigManager.isDisableBackForProEnabled() && MemoryUtils.hasEnoughTotalMemory(remoteConfigManager, getActivity())) {
                            if (mNotificationSender != null) {
                                mNotificationSender.logEvent("disable_back_for_pro");
                            }
                            return true;
                        }

                        if (currentTask != null) {
                            currentTask.cancel(true);
                        }

                        // Decide how to exit: offer the double dialog or close
                        if (shouldShowDoubleDialog()) {
                            showDoubleDialog();
                        } else {
                            closeHandler.onClick(null);
                            // Unlike the close button, the back key never shows an ad and
                            // dismisses allowing state loss, so it still works after the activity
                            // has saved its state.
                            self.dismissAllowingStateLoss();
                        }

                        // Returning true consumes the release in both branches, so the dialog's
                        // default back handling does not also run.
                        return true;
                    }
                }

                return false;
            }
        });
        TextView terms = (TextView) inflate.findViewById(R.id.open_terms_of_service_textview);
        terms.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                openTermsOfService(v.getContext());
            }
        });

        TextView policy = (TextView) inflate.findViewById(R.id.open_privacy_policy_textview);
        policy.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                openPrivacyPolicyClick();
            }
        });


        TextView unsubscribe = (TextView) inflate.findViewById(R.id.hint_unsubscribe_textview);
        unsubscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs the tap, opens the help page, then records the tap with a synchronous
                // commit; the flag is not written if the fragment has already been detached.
                AdsManager.getInstance(v.getContext()).getAnalytics().logItem(100, "unsubscribe_event");
                openUnsubscribe();
                if (getActivity() != null) {
                    getActivity().getSharedPreferences("com.example.blur", Context.MODE_PRIVATE)
                            .edit().putBoolean(HOW_TO_UNSUBSCRIBE_CLICKED_KEY, true).commit();
                }
            }
        });

        TextView top = (TextView) inflate.findViewById(R.id.top_text_view);
        top.setTypeface(Typeface.createFromAsset(inflate.getContext().getAssets(), "fonts/Exo2-SemiBoldExpanded.otf"));


        // The purchase-area animation starts only after the dialog is actually shown, not while
        // the view is being built.
        getDialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                SocialLinks.animateIfEnabled(activity, inflate.findViewById(R.id.pro_dialog_shine_layout), remoteConfigManager);
            }
        });

        // The alternative close icon needs the botanic flag. For a null or AFTER_INTRO_FULL source
        // it also needs the intro botanic flag; every other source gets it from the first flag
        // alone.
        if (remoteConfigManager != null && remoteConfigManager.isBotanicModeEnabled()) {
            if (source == null || source == Source.AFTER_INTRO_FULL) {
                if (remoteConfigManager != null && remoteConfigManager.isIntroBotanicModeEnabled()) {
                    enableBotanic(inflate, closeButton, listener);
                }
            } else {
                enableBotanic(inflate, closeButton, listener);
            }
        }

        DialogUtil.enableImmersiveMode(getDialog(), getActivity(), remoteConfigManager);

        TextView biggerText = (TextView) inflate.findViewById(R.id.description_print_photos_textview);
        // Short text applies only to devices whose default language code starts with "en", for
        // example "en", even when the config flag is on.
        if (remoteConfigManager != null && remoteConfigManager.isProShortTextEnabled() && Locale.getDefault().getLanguage().startsWith("en")) {
            // use the short text for English users
            if (getActivity() != null) {
                String text = getActivity().getResources().getString(R.string.pro_biggest);

                SpannableStringBuilder shortText = new SpannableStringBuilder();
                shortText.append(text);
                biggerText.setText(shortText);
            }
        } else {
            // The 7 % reduction applies only to English devices with short text off; continuing
            // the example, 1593 - 111.51 truncates to 1481 px.
            if (remoteConfigManager != null && !remoteConfigManager.isProShortTextEnabled()) {
                if (Locale.getDefault().getLanguage().startsWith("en")) {
                    height -= height * 0.07;
                }
            }
        }


        // The button label depends on language: English devices get the free-trial text, all
        // others the basic free-trial text.
        if (remoteConfigManager != null && remoteConfigManager.isTryFreeEnabled()) {
            TextView changeClickTv = (TextView) inflate.findViewById(R.id.get_bonus_textview);
            String language = Locale.getDefault().getLanguage();
            if (!language.startsWith("en")) {
                String text = inflate.getContext().getResources().getString(R.string.free_trial_basic);
                changeClickTv.setText(text);
            } else {
                String text = inflate.getContext().getResources().getString(R.string.free_trial);
                changeClickTv.setText(text);
            }
        }
        // Replaces the header and trial description with alternative strings when the change-trial
        // flag is on.
        if (remoteConfigManager != null && remoteConfigManager.isChangeTrialEnabled()) {
            TextView textTv = inflate.findViewById(R.id.get_textview);
            textTv.setText(R.string.post_tied_approval);
            TextView trialText = inflate.findViewById(R.id.trial_description_textview);
            trialText.setText(R.string.instruction_description);
        }

        // After the intro, the container height is recalculated from scratch, discarding earlier
        // adjustments. On a 2000-pixel screen the height becomes 1162 px (1278 px immersive) and
        // the bottom bar 2000 / 5.25 = 380 px.
        if (Source.AFTER_INTRO_FULL.equals(source)) {

            int bottomHeight = (int) (displayMetrics.heightPixels / 5.25);
            height = (int) (displayMetrics.heightPixels / 1.72);
            if (immersiveMode) {
                height += 0.1 * height;
            }
            bottomLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bottomHeight));
        }

        // Height is applied last, so every preceding adjustment (immersive, language, intro
        // source) is reflected in the final value.
        parentContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));

        // Trial-specific setup runs after sizing, on the fully configured view.
        handleTrial(inflate);

        return inflate;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Closes any open secondary dialog so it does not stay on screen once this dialog goes
        // away.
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
            // Both branches fill the window; the animation flag only chooses which window
            // animation style is used.
            if (animation) {
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                dialog.getWindow().setWindowAnimations(R.style.DialogAnimation);
            } else {
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                dialog.getWindow().setWindowAnimations(R.style.FullScreenDialogAnimation);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Starts price loading once per instance; the weak reference lets the view be released
        // when the dialog goes away while the task still runs.
        if (currentTask == null) {
            currentTask = new PriceLoadingTask(new WeakReference<View>(view), source);
            currentTask.execute();
        }
    }

    /**
     * Builds the standard double dialog, then replaces it with the botanic variant when the config
     * flag is on; only the variant is told whether it came from a cancel.
     */
    @Override
    public void showDoubleDialog(boolean showFromCancel) {
        currentProDoubleDialog = new ProDoubleDialog(getActivity(),
                getDialog(), skuPrices, source, remoteConfigManager);
        if (remoteConfigManager != null && remoteConfigManager.isNewProDoubleDialogEnabled()) {
            currentProDoubleDialog = new ProDoubleDialogBotanic(getActivity(),
                    getDialog(), skuPrices, source, remoteConfigManager, showFromCancel);
        }
        // Hands over the same close handler and ad setting, so closing the secondary dialog
        // follows the same rules as closing this one.
        currentProDoubleDialog.setOnCloseHandler(closeHandler);
        currentProDoubleDialog.setShowAds(showAds);
        currentProDoubleDialog.show();
        // Analytics source label: UNKNOWN when no source was set, and CANCELLED overrides it when
        // the dialog was opened from a cancel.
        String source = (this.source == null ? Source.UNKNOWN : this.source).toString();
        if (showFromCancel) {
            source = Source.CANCELLED.toString();
        }
        remoteConfigManager.getAnalytics().logItemWithString(78, "source", source, "pro_double_show_dialog_event");
    }

    private void showDoubleDialog() {
        showDoubleDialog(false);
    }

    private void stopAnimation() {
        for (Animation animation : animations) {
            animation.cancel();
        }
    }

    /**
     * Each setter writes directly into the single dialog instance created in the constructor, and
     * buildAndShow shows and returns that same instance.
     */
    public static class Builder implements ProDialogBuilder {

        private ProTrialFullScreenSaleDialogHandlerEldarExpo proFullScreenSaleDialogHandler;

        public Builder() {
            proFullScreenSaleDialogHandler = new ProTrialFullScreenSaleDialogHandlerEldarExpo();
        }

        @Override
        public Builder withSkuPrices(BillingHolder.SkuPrices skuPrices) {
            proFullScreenSaleDialogHandler.skuPrices = skuPrices;
            return this;
        }

        @Override
        public Builder withCurrentActivity(AppCompatActivity activity) {
            // This activity is used both to show the fragment and as the purchase context, so it
            // must be set before buildAndShow.
            proFullScreenSaleDialogHandler.activity = activity;
            return this;
        }


        @Override
        public Builder withSource(Source source) {
            proFullScreenSaleDialogHandler.source = source;
            return this;
        }

        @Override
        public Builder withNotificationSender(AnalyticsLogger notificationSender) {
            proFullScreenSaleDialogHandler.mNotificationSender = notificationSender;
            return this;
        }

        @Override
        public Builder withRemoteConfigManager(RemoteConfigManager remoteConfigManager) {
            proFullScreenSaleDialogHandler.remoteConfigManager = remoteConfigManager;
            return this;
        }

        @Override
        public Builder withCloseHandler(View.OnClickListener onClickListener) {
            // Passing null here replaces the default no-op handler.
            proFullScreenSaleDialogHandler.closeHandler = onClickListener;
            return this;
        }

        @Override
        public ProDialog buildAndShow() {
            if (proFullScreenSaleDialogHandler.activity != null) {
                AdsManager.getInstance(proFullScreenSaleDialogHandler.activity).getNewUserHandler().trackFirstProDialogShow();
            }
            // withCurrentActivity must be called first. The null check above guards only the
            // first-show tracking call, and this line dereferences activity unconditionally.
            proFullScreenSaleDialogHandler.show(proFullScreenSaleDialogHandler.activity
                    .getSupportFragmentManager(), TAG);
            return proFullScreenSaleDialogHandler;
        }

        @Override
        public ProDialogBuilder enableDoubleDialog(boolean enabled) {
            proFullScreenSaleDialogHandler.proDoubleDialogEnabled = enabled;
            return this;
        }

        @Override
        public ProDialogBuilder showAds() {
            proFullScreenSaleDialogHandler.showAds = true;
            return this;
        }

        @Override
        public ProDialogBuilder disableAnimation() {
            // Switches onStart to the fullscreen window animation style instead of the default
            // dialog animation.
            proFullScreenSaleDialogHandler.animation = false;
            return this;
        }

    }

    /**
     * Keeps the view only through a weak reference, so each callback first checks that the view is
     * still alive and otherwise does nothing to it.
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
         * Shows the price button and icon, and puts the fallback price into the instruction text
         * by replacing the literal placeholder "%1$s"; text without that placeholder stays
         * unchanged.
         */
        private void setSkuPricesInTextView(View rootView, BillingHolder.SkuPrices skuPrices) {
            TextView buttonText = ((TextView) rootView.findViewById(R.id.get_bonus_textview));
            buttonText.setVisibility(View.VISIBLE);
            TextView instruction = ((TextView) rootView.findViewById(R.id.instruction));
            instruction.setText(instruction.getText().toString().replace("%1$s", skuPrices.getProFallbackPrice()));
            rootView.findViewById(R.id.imageButton).setVisibility(View.VISIBLE);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            View rootView = reference.get();
            if (rootView != null) {
                LinearLayout progressBarLayout = (LinearLayout) rootView.findViewById(R.id.progress_bar_layout);
                if (progressBarLayout != null) {
                    ProgressBar progressBar = new ProgressBar(progressBarLayout.getContext(), null, android.R.attr.progressBarStyle);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) BitmapUtils.dpToPx(30, progressBarLayout.getContext()), (int) BitmapUtils.dpToPx(30, progressBarLayout.getContext()));
                    progressBar.setLayoutParams(layoutParams);
                    progressBar.setIndeterminate(true);
                    progressBarLayout.addView(progressBar);
                    progressBarLayout.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public BillingHolder.SkuPrices doInBackground(Void... voids) {
            // on some background thread
            View rootView = reference.get();

            if (rootView != null) {
                AdsManager adsManager = AdsManager.getInstance(rootView.getContext());
                final BillingHolder billingHolder = adsManager.getBilling();
                AnalyticsLogger analytics = adsManager.getAnalytics();
                RemoteConfigManager remoteConfig = adsManager.getRemoteConfig();

                // Source defaults to UNKNOWN here so the analytics calls below never get a null
                // label.
                if (source == null) {
                    source = Source.UNKNOWN;
                }

                if (billingHolder.getPrices().isProFallbackPriceEmpty()) {
                    analytics.logItemWithString(94, "source", source.toString(), "prices_is_empty");
                }

                if (billingHolder.isFailed()) {
                    analytics.logItem(97, "inventory_failed_reload_async");
                }

                int i = 0;
                long start = System.currentTimeMillis();
                int j = 0;
                // Polls until a fallback price appears, the task is cancelled or the pass cap
                // below is hit. Each pass uses the first path that applies: initialized billing or
                // initialized inventory reloads prices, failed billing reloads from the server,
                // otherwise it waits.
                while (billingHolder.getPrices().isProFallbackPriceEmpty() && !isCancelled()) {
                    Log.e(ASYNC_TAG, "prices are empty, trying to load from server");
                    if (billingHolder.isInitialized()) {
                        Log.e(ASYNC_TAG, "billing are ready, trying to load from locally ...");
                        billingHolder.loadSkuPrices();
                    } else {
                        Log.e(ASYNC_TAG, "billing is not initialized ...");
                        if (billingHolder.isInventoryInitialized()) {
                            Log.i(ASYNC_TAG, "inventory initialized, load sku prices ...");
                            billingHolder.loadSkuPrices();
                        } else {
                            if (billingHolder.isFailed()) {
                                Log.e(ASYNC_TAG, "inventory is not initialized, will execute query to server ...");
                                final long queryStart = System.currentTimeMillis();
                                billingHolder.reloadInventoryFromServer(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.i(ASYNC_TAG, "reload task is successful, reload prices  ...");
                                        billingHolder.loadSkuPrices();
                                        long time = System.currentTimeMillis() - queryStart;
                                    }
                                });
                            } else {
                                Log.i(ASYNC_TAG, "query is in progress, waiting for ...");
                                j++;
                                // Waits for the configured retry timeout; an interruption just
                                // ends the wait early.
                                try {
                                    Thread.sleep(remoteConfig.getPricesRetryTimeout());
                                } catch (InterruptedException e) {
                                }
                                // Every third wait marks billing as failed, so the next pass takes
                                // the server-reload path instead of waiting again.
                                if (j % 3 == 0) {
                                    billingHolder.fail();
                                    j = 0;
                                }
                            }
                        }
                    }
                    i++;
                    // Hard cap of 14 passes; the reload passes do not sleep, so this cap is what
                    // bounds the loop when billing stays unready.
                    if (i % 14 == 0) {
                        Log.e(ASYNC_TAG, "billing interrupted ... " + i);
                        break;
                    }
                }
                long time = System.currentTimeMillis() - start;
                Log.i(ASYNC_TAG, "init time for billing is " + time);

                // Returns whatever prices billing holds now; they may still be empty if the loop
                // was cancelled or hit its cap.
                return billingHolder.getPrices();
            } else {
                // With the view gone there is nothing to update, so a new SkuPrices object is
                // returned without touching billing.
                return new BillingHolder.SkuPrices();
            }
        }

        @Override
        public void onPostExecute(BillingHolder.SkuPrices skuPrices) {
            // Nothing is shown when the task was cancelled or no fallback price was loaded, so the
            // spinner stays visible and the price views stay hidden.
            if (isCancelled() || skuPrices.isProFallbackPriceEmpty()) {
                Log.e(ASYNC_TAG, "reload price task is canceled ...");
                return;
            }
            Log.i(ASYNC_TAG, "reload task is finished, prices are ready ...");
            View rootView = reference.get();
            if (rootView != null) {
                ((LinearLayout) rootView.findViewById(R.id.progress_bar_layout)).setVisibility(View.GONE);
                setSkuPricesInTextView(rootView, skuPrices);
                LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.width_blur_layout);
                linearLayout.setVisibility(View.VISIBLE);
                // Fades the blur layout in to full opacity over 450 ms, and clears any earlier
                // animation listener.
                linearLayout.animate().alpha(1).setDuration(450).setListener(null);
            }

        }
    }
}
