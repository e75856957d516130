/*
 * A full-screen dialog fragment that sells a weekly trial subscription. onCreateView inflates the
 * layout, sizes the main panel from the screen height and remote-config flags, wires the purchase,
 * close, legal and unsubscribe controls, and starts sliding background animations. onViewCreated
 * then starts a PriceLoadingTask, which polls the billing holder off the UI thread and, once
 * prices exist, fills in the trial price and fades in the purchase button. Closing through the
 * close control or the back key cancels that task, then either opens a secondary double dialog or
 * runs the close handler, optionally shows an ad, and dismisses. Instances are configured by the
 * nested Builder, which writes fields directly before showing the fragment.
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
import androidx.fragment.app.DialogFragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import com.selverix.blur.R;
import com.selverix.blur.application.AdsManager;
import com.selverix.blur.application.BillingHolder;
import com.selverix.blur.application.RemoteConfigManager;
import com.selverix.blur.model.Source;

import ads.AdCloseListener;

import androidx.appcompat.app.AppCompatActivity;

import app.util.AnalyticsLogger;
import app.util.BitmapUtils;
import app.util.MemoryUtils;
import app.util.SocialLinks;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ProTrialFullScreenSaleDialogHandlerEldarWeekly extends ProDialog {

    /**
     * Fragment tag used by Builder.buildAndShow when it adds the dialog to the activity's fragment
     * manager.
     */
    public static final String TAG = "example_dialog";
    /**
     * Shared-preferences key that is set to true once the user taps the unsubscribe help link.
     */
    public static final String HOW_TO_UNSUBSCRIBE_CLICKED_KEY = "how_to_unsubscribe_clicked";
    /**
     * Prices handed in by the Builder. They decide whether the double dialog may open and are
     * passed to it, separately from the prices that PriceLoadingTask loads for display.
     */
    private BillingHolder.SkuPrices skuPrices;
    /**
     * Where the dialog was opened from. Null is allowed: logging and the price task treat it as
     * UNKNOWN. AFTER_INTRO_FULL also changes the panel sizing and the botanic-mode check.
     */
    private Source source;
    /**
     * When true, a close that skips the double dialog shows a pro ad first and dismisses only
     * after the ad closes. The value is also forwarded to the double dialog.
     */
    private boolean showAds = false;
    private Mode current = Mode.YEARLY;
    private RemoteConfigManager remoteConfigManager;
    /**
     * Defaults to true. Builder.enableDoubleDialog(false) makes every close dismiss directly.
     */
    private boolean proDoubleDialogEnabled = true;
    /**
     * Secondary offer dialog, kept so that onDismiss can close it and isProDoubleShowing can
     * report on it.
     */
    private ClosableDialog currentProDoubleDialog;
    /**
     * Chooses the window animation style in onStart. Builder.disableAnimation clears it.
     */
    private boolean animation = true;
    /**
     * Background price loader, started once in onViewCreated. It is cancelled on close so that its
     * onPostExecute leaves the views alone.
     */
    private PriceLoadingTask currentTask = null;
    /**
     * The default handler does nothing. Builder.withCloseHandler replaces it. It runs before any
     * ad or dismissal and is also handed to the double dialog.
     */
    private View.OnClickListener closeHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

        }
    };

    /**
     * Collects every animation that makeAnimation starts; each call adds seven, one per background
     * card.
     */
    private List<Animation> animations = new ArrayList<>(10);


    /**
     * Builds the view and its listeners. The Builder's remoteConfigManager is used when given;
     * otherwise the AdsManager's copy is taken. The panel height is settled last.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View root = inflater.inflate(R.layout.fragment_pro_full_trial_screen, container, false);

        final LinearLayout main = (LinearLayout) root.findViewById(R.id.rootView);
        final LinearLayout header = (LinearLayout) root.findViewById(R.id.sale_header_container);

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        double height;
        final double screenHeight = metrics.heightPixels;
        // The base panel height is the screen height divided by 1.38. For a 2000 px screen that
        // gives 1449 px.
        height = screenHeight / 1.38;

        int sheight = (int) height;

        // When immersive mode is on, the panel grows by 10 percent. For example, 1449 becomes 1593
        // (1449 + 144.9, truncated).
        boolean isImmersive = DialogUtil.enableImmersiveMode(getDialog(), getActivity(), remoteConfigManager);
        if (isImmersive){
            sheight = (int) (sheight + sheight * 0.1);
        }

        final ImageView btnStartTrial = (ImageView) root.findViewById(R.id.start_trial_action_botanic);

        // A single close action shared by the close image and, in botanic mode, the botanic
        // layout. The order is: cancel the price task, then either open the double dialog, or run
        // the close handler, show an optional ad and dismiss. Each dismissal first checks that the
        // fragment is attached, not being removed and still showing, so a dialog that has already
        // gone is never dismissed again.
        final View.OnClickListener startTrialActionClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {

                    // Cancelling first stops the background polling and makes onPostExecute skip
                    // its view updates for a dialog that is closing.
                    if (currentTask != null){
                        currentTask.cancel(true);
                    }

                    // The double dialog takes the place of dismissal: this dialog stays up and is
                    // handed to the new one through getDialog().
                    if (shouldShowDoubleDialog()) {
                        showDoubleDialog();
                    } else {
                        // The close handler runs before any ad or dismissal. Its exceptions are
                        // recorded and do not stop the dismissal that follows.
                        if (closeHandler != null) {
                            try {
                                closeHandler.onClick(null);
                            } catch (Exception exc) {
                                if (getActivity() != null){
                                    FirebaseCrashlytics.getInstance().recordException(exc);
                                }
                            }
                        }
                        if (showAds) {
                            if (getActivity() != null){
                                AdsManager adsManager = AdsManager.getInstance(getActivity());
                                // Dismissal waits until the ad has closed. The listener checks the
                                // fragment state again because the fragment may have been removed
                                // while the ad was on screen.
                                AdCloseListener adCloseListener = new AdCloseListener(adsManager) {
                                    @Override
                                    public void onAdClosed() {
                                        super.onAdClosed();

                                        if (isAdded() && !isRemoving() && getDialog() != null && getDialog().isShowing()) {
                                            try {
                                                dismiss();
                                            } catch (Exception exc) {
                                                if (getActivity() != null){
                                                    FirebaseCrashlytics.getInstance().recordException(exc);
                                                }
                                            }
                                        }
                                    }
                                };
                                adsManager.showProAdInView(adCloseListener, getActivity(), root);
                            }
                            else {
                                // Without an activity no AdsManager can be obtained, so the ad is
                                // skipped and the dialog simply dismisses.
                                if (isAdded() && !isRemoving() && getDialog() != null && getDialog().isShowing()) {
                                    try {
                                        dismiss();
                                    } catch (Exception exc) {
                                        if (getActivity() != null){
                                            FirebaseCrashlytics.getInstance().recordException(exc);
                                        }
                                    }
                                }
                            }
                        } else {
                            if (isAdded() && !isRemoving() && getDialog() != null && getDialog().isShowing()) {
                                try {
                                    dismiss();
                                } catch (Exception exc) {
                                    if (getActivity() != null){
                                        FirebaseCrashlytics.getInstance().recordException(exc);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception exc) {
                    // A failure anywhere in the close flow is recorded to Crashlytics instead of
                    // crashing, but only while an activity is attached.
                    if (getActivity() != null){
                        FirebaseCrashlytics.getInstance().recordException(exc);
                    }
                }
            }
        };
        btnStartTrial.setOnClickListener(startTrialActionClick);

        final LinearLayout weeklyTrialButton = (LinearLayout) root.findViewById(R.id.trial_weekly_button);
        // The weekly trial purchase goes straight to AdsManager with the Builder-supplied activity
        // and source. The dialog does not close itself here.
        weeklyTrialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdsManager adsManager = AdsManager.getInstance(v.getContext());
                adsManager.purchaseWeeklyTrial(activity, source);
            }
        });


        // Falls back to the AdsManager's config when the Builder supplied none. From here on the
        // field is non-null for the rest of the method.
        if (remoteConfigManager == null) {
            remoteConfigManager = AdsManager.getInstance(root.getContext()).getRemoteConfig();
        }
        // When watermarking is off, the subtitle is replaced with the plain in-app purchase
        // description.
        if (!remoteConfigManager.isWatermarkEnabled()){
            TextView proWithoutWatermark = (TextView) root.findViewById(R.id.pro_without_watermark_text);
            proWithoutWatermark.setText(root.getContext().getString(R.string.in_app_purchase_description));
        }

        makeAnimation(root, metrics);

        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only ACTION_UP of the back key is handled, so one press acts once. ACTION_DOWN
                // and every other key fall through to return false.
                if ((keyCode == KeyEvent.KEYCODE_BACK)) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {

                        if (remoteConfigManager != null){
                            // With the disable-back flag on and enough total memory, back is
                            // consumed and only an analytics event is logged. On devices without
                            // enough memory, back closes as usual.
                            if(remoteConfigManager.isDisableBackForProEnabled()){

                                if (MemoryUtils.hasEnoughTotalMemory(remoteConfigManager, getActivity())){
                                    if (mNotificationSender != null){
                                        mNotificationSender.logEvent("disable_back_for_pro");
                                    }
                                    return true;
                                }
                            }
                        }

                        // Follows the close action, except that no ad is shown and
                        // dismissAllowingStateLoss is tried first, with plain dismiss as the
                        // fallback if it throws.
                        if (currentTask != null){
                            currentTask.cancel(true);
                        }

                        if (shouldShowDoubleDialog()) {
                            showDoubleDialog();
                        } else {
                            if (closeHandler != null) {
                                try {
                                    closeHandler.onClick(null);
                                } catch (Exception exc) {
                                    if (getActivity() != null){
                                        FirebaseCrashlytics.getInstance().recordException(exc);
                                    }
                                }
                            }
                            if (isAdded() && !isRemoving() && getDialog() != null && getDialog().isShowing()) {
                                try {
                                    dismissAllowingStateLoss();
                                } catch (Exception exc) {
                                    try {
                                        dismiss();
                                    } catch (Exception exc2) {
                                        if (getActivity() != null){
                                            FirebaseCrashlytics.getInstance().recordException(exc2);
                                        }
                                    }
                                }
                            }
                        }
                        // Returning true consumes the key on every handled path, including the
                        // double-dialog path, so the dialog's default back behaviour does not also
                        // run.
                        return true;
                    }
                }

                return false;
            }
        });

        TextView termsOfSvcLabel = (TextView) root.findViewById(R.id.terms_and_policy);
        termsOfSvcLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openTermsOfService(view.getContext());
            }
        });

        TextView policyLabel = (TextView) root.findViewById(R.id.privacy_policy_link);

        policyLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPrivacyPolicyClick();
            }
        });

        TextView howToUnsubscribeLabel = (TextView) root.findViewById(R.id.how_to_unsubscribe);

        howToUnsubscribeLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logs analytics item 100, opens the Google Play help page, then records the click
                // in private preferences. commit writes synchronously.
                AdsManager.getInstance(view.getContext()).getAnalytics().logItem(100, "unsubscribe_event");
                openUnsubscribe();
                if (getActivity() != null) {
                    getActivity().getSharedPreferences("com.example.blur", Context.MODE_PRIVATE)
                            .edit().putBoolean(HOW_TO_UNSUBSCRIBE_CLICKED_KEY, true).commit();
                }
            }
        });


        // Every id listed here must be a TextView in the layout, or the cast below throws.
        int[] exoFontViews = new int[]{R.id.btn_close_pro_dialog};

        Typeface typeface = Typeface.createFromAsset(root.getContext().getAssets(), "fonts/Exo2-SemiBoldExpanded.otf");

        for (int id : exoFontViews) {
            TextView label = (TextView) root.findViewById(id);
            label.setTypeface(typeface);
        }

        // The weekly trial button's animation waits until the dialog is actually on screen.
        getDialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                SocialLinks.animateIfEnabled(activity, root.findViewById(R.id.trial_weekly_button), remoteConfigManager);
            }
        });

        // Botanic mode needs the main flag. When the source is null or after-intro, the extra
        // intro flag is also required. For any other source the main flag alone is enough.
        if (remoteConfigManager != null && remoteConfigManager.isBotanicModeEnabled()) {
            if (source == null || source == Source.AFTER_INTRO_FULL) {
                if (remoteConfigManager != null && remoteConfigManager.isIntroBotanicModeEnabled()) {
                    enableBotanic(root, btnStartTrial, startTrialActionClick);
                }
            } else {
                enableBotanic(root, btnStartTrial, startTrialActionClick);
            }
        }

        // Applies immersive mode again now that remoteConfigManager is resolved. Its result is
        // ignored: the height boost above used the first call's result.
        DialogUtil.enableImmersiveMode(getDialog(), getActivity(), remoteConfigManager);

        final TextView actionTitle  = (TextView) root.findViewById(R.id.action_title);

        // In English locales, the short-text flag shows the short title. Without the flag, the
        // panel shrinks by 7 percent instead, for example 1593 becomes 1481. Other locales change
        // neither.
        if (remoteConfigManager != null && remoteConfigManager.isProShortTextEnabled() && Locale.getDefault().getLanguage().startsWith("en")){
            if (getActivity() != null){
                String string = getActivity().getResources().getString(R.string.action_title_short);
                SpannableStringBuilder buf = new SpannableStringBuilder();
                buf.append(string);
                actionTitle.setText(buf);
            }
        } else {
            if (remoteConfigManager != null && !remoteConfigManager.isProShortTextEnabled() && Locale.getDefault().getLanguage().startsWith("en")){
                sheight = (int) (sheight - (sheight * 0.07));
            }
        }

        // The try-free flag swaps the trial label, with one string for non-English locales and
        // another for English.
        if (remoteConfigManager != null && remoteConfigManager.isTryFreeEnabled()){
            final TextView trialUnit = (TextView) root.findViewById(R.id.trial_text_unit);
            if (!Locale.getDefault().getLanguage().startsWith("en")){
                trialUnit.setText(root.getContext().getResources().getString(R.string.action_trial_title_pro_weekly));
            } else {
                trialUnit.setText(root.getContext().getResources().getString(R.string.action_trial_title_text_pro_weekly));
            }
        }

        // The change-trial flag replaces the period and button texts with the 3-day trial strings.
        if (remoteConfigManager != null && remoteConfigManager.isChangeTrialEnabled()) {
            TextView trialPeriod = (TextView) root.findViewById(R.id.trial_period);
            TextView trialDescrUnit = (TextView) root.findViewById(R.id.btn_start_trial_descr);

            trialPeriod.setText(R.string.trial_period_3_days);
            trialDescrUnit.setText(R.string.start_free_trial_for_3_days);
        }

        // The after-intro source recomputes the height from scratch, discarding the 7 percent
        // shrink. For a 2000 px screen: 2000 / 1.72 gives 1162, immersive raises it to 1278, and
        // the header is fixed at 2000 / 5.25, which gives 380.
        if (Source.AFTER_INTRO_FULL.equals(this.source)) {
            int logoHeight = (int) (screenHeight / 5.25);
            height = screenHeight / 1.72;
            sheight = (int) height;

            if (isImmersive) {
                sheight = (int) (sheight + sheight * 0.1);
            }

            header.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, logoHeight));
        }
        main.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, sheight));

        handleTrial(root);

        return root;
    }

    /**
     * Closes any open double dialog so that it does not outlive this one, then lets the fragment
     * finish dismissing.
     */
    @Override
    public void onDismiss(final DialogInterface dialog) {

        if (currentProDoubleDialog != null) {
            currentProDoubleDialog.close();
        }
        super.onDismiss(dialog);
    }

    /**
     * Each of the seven background cards slides left by the width plus a ninth, so a 1080 px
     * screen gives a 1200 px offset, over 10 s in reversing passes. Twenty repeats after the first
     * run make 21 passes. The last pass runs forward, so fillAfter leaves the cards at the shifted
     * position.
     */
    private void makeAnimation(View root, DisplayMetrics metrics){

            int[] viewIds = new int[]{
                    R.id.option_bg_1,
                    R.id.option_bg_2,
                    R.id.option_bg_3,
                    R.id.option_bg_4,
                    R.id.option_bg_5,
                    R.id.option_bg_6,
                    R.id.option_bg_7};

            for (int s : viewIds) {
                CardView cardView = (CardView) root.findViewById(s);

                float width = metrics.widthPixels;
                TranslateAnimation anim = new TranslateAnimation(0f, -(width + width / 9), 0f, 0f);
                anim.setDuration(10000);
                anim.setRepeatCount(20);
                anim.setRepeatMode(Animation.REVERSE);
                anim.setFillAfter(true);

                cardView.startAnimation(anim);

                animations.add(anim);
            }
    }

    private void stopAnimation(){
        for (Animation animation : animations){
            animation.cancel();
        }
    }

    /**
     * Hides the plain close image and shows the botanic layout, which gets the same close
     * listener, so both paths behave the same.
     */
    public void enableBotanic(View root, ImageView startTrialButton, View.OnClickListener startTrialActionClick) {
        startTrialButton.setVisibility(View.GONE);
        final View startActionBut = root.findViewById(R.id.start_trial_action_botanic_layout);
        startActionBut.setOnClickListener(startTrialActionClick);
        startActionBut.setVisibility(View.VISIBLE);
    }

    /**
     * True only while a double dialog has been created and is still showing.
     */
    @Override
    public boolean isProDoubleShowing() {
        return currentProDoubleDialog != null && currentProDoubleDialog.isShowing();
    }

    /**
     * Opens the privacy page through the fragment. A failure such as no app able to handle the
     * intent is recorded instead of thrown.
     */
    private void openPrivacyPolicyClick() {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse("https://vendor.example/privacy-policy.html"));
            startActivity(browserIntent);
        } catch (Exception exc) {
            FirebaseCrashlytics.getInstance().recordException(exc);
        }
    }


    /**
     * Starts the viewer from the clicked view's context rather than the fragment, recording any
     * failure.
     */
    private void openPolicyClick(Context viewContext, String url) {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(url));
            viewContext.startActivity(browserIntent);
        } catch (Exception exc) {
            FirebaseCrashlytics.getInstance().recordException(exc);
        }
    }

    private void openTermsOfService(Context viewContext) {
        openPolicyClick(viewContext, "https://vendor.example/terms-of-service.html");
    }

    public enum Mode {
        YEARLY,
        MONTHLY
    }

    private void openUnsubscribe() {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse("https://support.google.com/googleplay/answer/7018481"));
            startActivity(browserIntent);
        } catch (Exception exc) {
            FirebaseCrashlytics.getInstance().recordException(exc);
        }
    }

    /**
     * Uses the platform's full-screen black theme with no title bar.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int style = DialogFragment.STYLE_NORMAL, theme = android.R.style.Theme_Black_NoTitleBar_Fullscreen;
        setStyle(style, theme);

    }

    /**
     * The window is forced to fill the screen in both branches; only the animation style depends
     * on the animation flag.
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            if (animation) {
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                dialog.getWindow().setWindowAnimations(R.style.AppTheme_DialogAnimation2);
            } else {
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                dialog.getWindow().setWindowAnimations(R.style.AppTheme_DialogWithoutAnimation);
            }
        }
    }

    /**
     * Static, so it holds no implicit reference to the fragment. It keeps the root view only
     * weakly, letting that view be collected, and each callback checks for null before use.
     */
    public static class PriceLoadingTask extends AsyncTask<Void, Void, BillingHolder.SkuPrices> {

        public final static String ASYNC_TAG = "ASYNC";
        private WeakReference<View> reference;
        private Source source;

        public PriceLoadingTask(WeakReference<View> view, Source source){
            this.reference = view;
            this.source = source;
        }

        /**
         * Asks the holder to query inventory from the server. Its callback loads SKU prices, which
         * the polling loop then reads through holder.getPrices().
         */
        private void reload(final BillingHolder holder, final long beginsAt){
            holder.reloadInventoryFromServer(new Runnable() {
                @Override
                public void run() {
                    Log.i(ASYNC_TAG, "reload task is successful, reload prices  ...");
                    holder.loadSkuPrices();
                    long endsAt = System.currentTimeMillis();
                }
            });
        }

        /**
         * The template is lowercased before the %1$s placeholder is replaced. The surrounding text
         * loses its case, but the inserted weekly trial price keeps its own.
         */
        private void setSkuPricesInTextView(View reference, final BillingHolder.SkuPrices sPrices){

            TextView trialTitle = (TextView) reference.findViewById(R.id.trial_text_unit);
            trialTitle.setVisibility(View.VISIBLE);

            TextView trialPrice = (TextView) reference.findViewById(R.id.trial_text_value);
            trialPrice.setText(trialPrice.getText().toString().toLowerCase().replace("%1$s", sPrices.getTrialV2WeeklyPrice()));

            View afterTrialUnitAndPrice = reference.findViewById(R.id.after_trial_unit_and_price);
            afterTrialUnitAndPrice.setVisibility(View.VISIBLE);
        }

        /**
         * Runs on the UI thread before polling starts: adds an indeterminate 30 dp spinner to the
         * progress container and shows that container.
         */
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            View reference = this.reference.get();
            if (reference != null) {
                final LinearLayout progressBarContainer = (LinearLayout) reference.findViewById(R.id.trial_progress_container);
                if (progressBarContainer != null) {
                    ProgressBar spinner = new ProgressBar(progressBarContainer.getContext(), null, android.R.attr.progressBarStyle);
                    spinner.setLayoutParams(new LinearLayout.LayoutParams((int) BitmapUtils.dpToPx(30, progressBarContainer.getContext()),
                            (int) BitmapUtils.dpToPx(30, progressBarContainer.getContext())));
                    spinner.setIndeterminate(true);
                    progressBarContainer.addView(spinner);
                    progressBarContainer.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Uses the view only for its context. It logs analytics items 94 (empty prices) and 97
         * (failed inventory) once before polling.
         */
        @Override
        public BillingHolder.SkuPrices doInBackground(Void... voids) {
            View reference = this.reference.get();

            if (reference != null) {
                final AdsManager adsManager = AdsManager.getInstance(reference.getContext());
                final BillingHolder holder = adsManager.getBilling();
                final AnalyticsLogger analytics = adsManager.getAnalytics();
                final RemoteConfigManager config = adsManager.getRemoteConfig();

                // A null source becomes UNKNOWN so that the toString calls in logging cannot
                // throw.
                if (this.source == null) {
                    this.source = Source.UNKNOWN;
                }

                if (holder.getPrices().isProFallbackPriceEmpty()) {
                    analytics.logItemWithString(94, "source", this.source.toString(), "prices_is_empty");
                }

                if (holder.isFailed()) {
                    analytics.logItem(97, "inventory_failed_reload_async");
                }

                long init = System.currentTimeMillis();

                // poll billing until prices are loaded, giving up after 14 attempts
                int i = 0;
                int timer = 0;
                // Each pass picks one step from the billing state. If billing is initialized, or
                // the inventory is, prices are loaded. If the holder has failed, it reloads.
                // Otherwise it sleeps for the configured retry timeout.
                while (holder.getPrices().isProFallbackPriceEmpty() && !isCancelled()) {
                    Log.e(ASYNC_TAG, "prices are empty, trying to load from server");


                    if (!holder.isInitialized()) {
                        Log.e(ASYNC_TAG, "billing is not initialized ...");
                        if (!holder.isInventoryInitialized()) {
                            if (holder.isFailed()) {
                                Log.e(ASYNC_TAG, "inventory is not initialized, will execute query to server ...");
                                reload(holder, System.currentTimeMillis());
                            } else {
                                Log.i(ASYNC_TAG, "query is in progress, waiting for ...");
                                timer++;
                                try {
                                    Thread.sleep(config.getPricesRetryTimeout());
                                } catch (InterruptedException exc) {

                                }
                                // Every third consecutive wait marks the holder failed and resets
                                // the counter, so the next pass takes the reload branch. For
                                // example: wait, wait, wait, then fail, then reload.
                                if (timer % 3 == 0) {
                                    holder.fail();
                                    timer = 0;
                                }
                            }
                        } else {
                            Log.i(ASYNC_TAG, "inventory initialized, load sku prices ...");
                            holder.loadSkuPrices();
                        }
                    } else {
                        Log.e(ASYNC_TAG, "billing are ready, trying to load from locally ...");
                        holder.loadSkuPrices();
                    }

                    i++;

                    // i starts at 0 and rises by one per pass, so the break comes at i == 14.
                    // Cancellation can end the loop earlier.
                    if (i % 14 == 0) {
                        Log.e(ASYNC_TAG, "billing interrupted ... " + i);
                        break;
                    }
                }

                long result = System.currentTimeMillis() - init;
                Log.i(ASYNC_TAG, "init time for billing is " + result);

                // Returns the holder's prices even if they are still empty; onPostExecute decides
                // whether they are usable.
                return holder.getPrices();
            }

            // Reached when the view has already been collected: a fresh SkuPrices object is
            // returned instead of the holder's.
            return new BillingHolder.SkuPrices();


        }

        @Override
        public void onPostExecute(BillingHolder.SkuPrices sPrices) {
            // Updates the views only when the task was not cancelled and prices are present: it
            // hides the spinner, fills in the price and fades in the purchase button over 450 ms.
            // Otherwise it only logs, and the spinner stays as it was.
            if (!isCancelled() && !sPrices.isProFallbackPriceEmpty()) {
                Log.i(ASYNC_TAG, "reload task is finished, prices are ready ...");
                View reference = this.reference.get();
                if (reference != null) {
                    LinearLayout progressBarContainer = (LinearLayout) reference.findViewById(R.id.trial_progress_container);
                    progressBarContainer.setVisibility(View.GONE);
                    setSkuPricesInTextView(reference, sPrices);
                    LinearLayout button = (LinearLayout) reference.findViewById(R.id.pro_background_interact);
                    button.setVisibility(View.VISIBLE);

                    button.animate()
                            .alpha(1f)
                            .setDuration(450)
                            .setListener(null);
                }
            } else {
                Log.e(ASYNC_TAG, "reload price task is canceled ...");
            }
        }
    }

    /**
     * Builds the weekly double dialog, or the botanic variant when its flag is on; only the
     * botanic variant receives the cancelled flag. It forwards the close handler and the ad
     * setting, shows the dialog, and logs event 78 with the source, or CANCELLED when cancelled is
     * true.
     */
    @Override
    public void showDoubleDialog(boolean cancelled) {
        currentProDoubleDialog = new ProDoubleDialogWeekly(getActivity(), getDialog(), skuPrices, source, remoteConfigManager);

        if (remoteConfigManager != null && remoteConfigManager.isNewProDoubleDialogEnabled()){
            currentProDoubleDialog = new ProDoubleDialogBotanicWeekly(getActivity(), getDialog(), skuPrices, source, remoteConfigManager, cancelled);
        }

        currentProDoubleDialog.setOnCloseHandler(closeHandler);
        currentProDoubleDialog.setShowAds(showAds);
        currentProDoubleDialog.show();


        Source src = source == null ? Source.UNKNOWN : source;
        String str = src.toString();
        if (cancelled){
            str = Source.CANCELLED.toString();
        }

        remoteConfigManager.getAnalytics().logItemWithString(78, "source", str, "pro_double_show_dialog_event");
    }

    /**
     * Used by the close and back paths, which always pass cancelled as false.
     */
    private void showDoubleDialog(){
        showDoubleDialog(false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // onViewCreated runs after onCreateView, so the views the task looks up already exist. The
        // null check keeps a second view creation on the same instance from starting another task.
        if (currentTask == null) {
            currentTask = new PriceLoadingTask(new WeakReference<>(view), source);
            currentTask.execute();
        }
    }

    /**
     * Depends only on the Builder-supplied prices. Prices loaded by PriceLoadingTask are never
     * stored here, so without Builder prices every close dismisses directly.
     */
    private boolean shouldShowDoubleDialog() {
        return proDoubleDialogEnabled && skuPrices != null && !skuPrices.isProFallbackPriceEmpty();
    }

    /**
     * Creates the fragment up front; each setter writes straight into its fields and returns the
     * builder. withCurrentActivity must be called before buildAndShow, because the activity
     * supplies the fragment manager.
     */
    public static class Builder implements ProDialogBuilder {

        private ProTrialFullScreenSaleDialogHandlerEldarWeekly proFullScreenSaleDialogHandler;

        public Builder() {
            proFullScreenSaleDialogHandler = new ProTrialFullScreenSaleDialogHandlerEldarWeekly();
        }

        @Override
        public Builder withCurrentActivity(AppCompatActivity activity) {
            proFullScreenSaleDialogHandler.activity = activity;
            return this;
        }

        @Override
        public Builder withSkuPrices(BillingHolder.SkuPrices prices) {
            proFullScreenSaleDialogHandler.skuPrices = prices;
            return this;
        }

        @Override
        public Builder withNotificationSender(AnalyticsLogger analyticsSender) {
            proFullScreenSaleDialogHandler.mNotificationSender = analyticsSender;
            return this;
        }

        /**
         * Can only turn ads on; nothing here turns them back off.
         */
        @Override
        public ProDialogBuilder showAds() {
            this.proFullScreenSaleDialogHandler.showAds = true;
            return this;
        }

        @Override
        public ProDialogBuilder disableAnimation() {
            this.proFullScreenSaleDialogHandler.animation = false;
            return this;
        }

        @Override
        public ProDialogBuilder enableDoubleDialog(boolean proDoubleDialogEnabled) {
            this.proFullScreenSaleDialogHandler.proDoubleDialogEnabled = proDoubleDialogEnabled;
            return this;
        }

        @Override
        public Builder withCloseHandler(View.OnClickListener closeHandler) {
            this.proFullScreenSaleDialogHandler.closeHandler = closeHandler;
            return this;
        }

        @Override
        public Builder withSource(Source source) {
            this.proFullScreenSaleDialogHandler.source = source;
            return this;
        }

        @Override
        public Builder withRemoteConfigManager(RemoteConfigManager remoteConfigManager) {
            this.proFullScreenSaleDialogHandler.remoteConfigManager = remoteConfigManager;
            return this;
        }

        /**
         * Shows the dialog under TAG and returns the same instance the setters configured.
         */
        @Override
        public ProDialog buildAndShow() {
            this.proFullScreenSaleDialogHandler.show(this.proFullScreenSaleDialogHandler.activity.getSupportFragmentManager(), TAG);
            return this.proFullScreenSaleDialogHandler;
        }
    }
}
