/*
 * Shows a full-screen subscription offer as a dialog fragment, set up through the nested Builder
 * and steered by flags from RemoteConfigManager. onCreateView inflates the layout and sizes its
 * content area. It also wires the plan selector, purchase, close, back-key and link handlers and
 * starts the sliding card animations. onViewCreated then starts a PriceLoadingTask, which polls
 * BillingHolder on a background thread and fills in the price texts once a fallback price exists.
 * Closing, by button or back key, cancels that task and then opens a follow-up double dialog, or
 * calls the close handler and dismisses, sometimes after a pro ad. The chosen plan is kept in the
 * current field, which the purchase handler reads.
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
import com.selverix.blur.application.BillingHolder.SkuPrices;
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

public class ProTrialFullScreenSaleDialogHandler extends ProDialog {
    public static final String TAG = "example_dialog";
    public static final String HOW_TO_UNSUBSCRIBE_CLICKED_KEY = "how_to_unsubscribe_clicked";

    private RemoteConfigManager remoteConfigManager;
    private SkuPrices skuPrices;
    private Source source;
    /**
     * Chosen plan, YEARLY from the constructor until a plan row is tapped; the upgrade handler
     * reads it to pick the purchase call.
     */
    private Mode current;
    /**
     * Follow-up dialog opened in place of a plain close; kept so isProDoubleShowing can query it
     * and onDismiss can close it.
     */
    private ClosableDialog currentProDoubleDialog;
    private AnalyticsLogger mNotificationSender;
    private AppCompatActivity activity = null;
    private boolean showAds = false;
    private boolean proDoubleDialogEnabled = true;
    private boolean animation = true;
    /**
     * Price task started by onViewCreated; both close paths cancel it so its polling loop stops.
     */
    private PriceLoadingTask currentTask = null;

    public ProTrialFullScreenSaleDialogHandler() {
        current = Mode.YEARLY;
    }

    /**
     * Default listener does nothing, so without a builder-supplied handler closing only runs the
     * dismissal path.
     */
    private View.OnClickListener closeHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

        }
    };

    /**
     * Holds one animation per sliding card (seven are created) so stopAnimation can cancel them
     * together.
     */
    private List<Animation> animations = new ArrayList<>(10);
    /**
     * Slides each card left by the screen width plus a ninth, then back, for 10 s per pass. For a
     * 1080 px wide screen the target xDelta is -(1080 + 120) = -1200 px. A repeat count of 20 with
     * REVERSE gives 21 passes that alternate direction. fillAfter keeps the card at its last
     * position when the run ends.
     */
    private void makeAnimation(View mainView, DisplayMetrics metrics) {
        int[] ids = {R.id.card_1, R.id.card_2, R.id.card_3, R.id.card_4, R.id.card_5, R.id.card_6, R.id.card_7};
        for (int id : ids) {
            CardView view = (CardView) mainView.findViewById(id);
            float width = metrics.widthPixels;
            Animation an = new TranslateAnimation(
                    0.0f,                            // from xDelta
                    -width - width/9,                    // to xDelta
                    0.0F,                            // from yDelta
                    0.0f                            // to yDelta
            );
            an.setDuration(10_000);
            an.setRepeatCount(20);
            an.setRepeatMode(Animation.REVERSE);
            an.setFillAfter(true);
            view.startAnimation(an);
            animations.add(an);
        }
    }

    /**
     * Opens the URL in whatever activity handles ACTION_VIEW. If none exists or the start fails,
     * the exception is recorded to Crashlytics instead of crashing the dialog.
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
     * Uses the fragment's own startActivity, which throws when the fragment is not attached; that
     * case lands in the catch and is only recorded.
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
     * Opens the store's help page on cancelling subscriptions, with the same catch-and-record
     * handling as the policy links.
     */
    private void openUnsubscribe() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://support.google.com/googleplay/answer/7018481"));
            startActivity(intent);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public enum Mode {
        YEARLY,
        MONTHLY
    }

    /**
     * Each with* call writes straight into the handler instance created in the constructor, so one
     * Builder configures and shows exactly one dialog.
     */
    public static class Builder implements ProDialogBuilder {

        private ProTrialFullScreenSaleDialogHandler proFullScreenSaleDialogHandler;

        public Builder() {
            proFullScreenSaleDialogHandler = new ProTrialFullScreenSaleDialogHandler();
        }

        @Override
        public Builder withCloseHandler(View.OnClickListener closeHandler) {
            proFullScreenSaleDialogHandler.closeHandler = closeHandler;
            return this;
        }

        @Override
        public Builder withCurrentActivity(AppCompatActivity activity) {
            proFullScreenSaleDialogHandler.activity = activity;
            return this;
        }

        @Override
        public Builder withNotificationSender(AnalyticsLogger sender) {
            proFullScreenSaleDialogHandler.mNotificationSender = sender;
            return this;
        }

        @Override
        public Builder withRemoteConfigManager(RemoteConfigManager remoteConfigManager) {
            proFullScreenSaleDialogHandler.remoteConfigManager = remoteConfigManager;
            return this;
        }

        @Override
        public Builder withSkuPrices(SkuPrices skuPrices) {
            proFullScreenSaleDialogHandler.skuPrices = skuPrices;
            return this;
        }

        @Override
        public Builder withSource(Source source) {
            proFullScreenSaleDialogHandler.source = source;
            return this;
        }

        /**
         * Does not remove the card animations; onStart reads this flag only to choose a different
         * window animation style.
         */
        @Override
        public ProDialogBuilder disableAnimation() {
            proFullScreenSaleDialogHandler.animation = false;
            return this;
        }

        @Override
        public ProDialogBuilder enableDoubleDialog(boolean mode) {
            proFullScreenSaleDialogHandler.proDoubleDialogEnabled = mode;
            return this;
        }

        @Override
        public ProDialogBuilder showAds() {
            proFullScreenSaleDialogHandler.showAds = true;
            return this;
        }

        /**
         * Requires withCurrentActivity to have been called first, because the dialog is shown
         * through that activity's support fragment manager.
         */
        @Override
        public ProTrialFullScreenSaleDialogHandler buildAndShow() {
            proFullScreenSaleDialogHandler.show(proFullScreenSaleDialogHandler.activity.getSupportFragmentManager(), TAG);
            return proFullScreenSaleDialogHandler;
        }

    }

    @Override
    public boolean isProDoubleShowing() {
        // False until showDoubleDialog has created a dialog, and false again once that dialog
        // stops showing.
        return this.currentProDoubleDialog != null && this.currentProDoubleDialog.isShowing();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run in onCreate, before the dialog is built, for the full-screen
        // no-title theme to take effect.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View mainView = inflater.inflate(R.layout.fragment_pro_full_screen_sale_new, container, false);

        LinearLayout contentContainer = (LinearLayout) mainView.findViewById(R.id.viewHolder);
        DisplayMetrics metrics = new DisplayMetrics();

        // The default display's metrics give both the height used below and the width the card
        // animations use.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Content height starts at the screen height divided by 1.54. On a 1920 px screen that is
        // 1246. If immersive mode is enabled, a 5% increase gives 1246 + 62.3, truncated to 1308
        // by the compound assignment.
        int height = (int) (metrics.heightPixels / 1.54);
        if (DialogUtil.enableImmersiveMode(getDialog(), getActivity(), this.remoteConfigManager)) {
            height += (height * 0.05);
        }

        final ImageView button = (ImageView) mainView.findViewById(R.id.button_close_new);

        final ProTrialFullScreenSaleDialogHandler dialog = this;

        // One listener serves both the normal and the alternate close button. It first cancels
        // price loading, so the background loop stops at its next isCancelled check.
        final View.OnClickListener closeListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (ProTrialFullScreenSaleDialogHandler.this.currentTask != null) {
                    ProTrialFullScreenSaleDialogHandler.this.currentTask.cancel(true);
                }

                // The double dialog takes over when it is enabled and a fallback price is known.
                // In that case the close handler is not called here and this dialog is not
                // dismissed.
                if (shouldShowDoubleDialog()) {
                    showDoubleDialog();

                } else {
                    if (closeHandler != null) {
                        closeHandler.onClick(null);
                    }
                    // With ads on and an activity present, dismissal waits for the pro ad to
                    // close. Without an activity it dismisses at once.
                    if (!showAds) {
                        dialog.dismiss();
                    } else {
                        if (ProTrialFullScreenSaleDialogHandler.this.getActivity() != null) {
                            AdsManager.getInstance(ProTrialFullScreenSaleDialogHandler.this.getActivity()).showProAd(new AdCloseListener(AdsManager.getInstance(getActivity())) {
                                @Override
                                public void onAdClosed() {
                                    super.onAdClosed();
                                    dialog.dismiss();
                                }
                            }, getActivity());
                        } else {
                            dialog.dismiss();
                        }
                    }
                }

            }
        };
        button.setOnClickListener(closeListener);

        final LinearLayout monthly = (LinearLayout) mainView.findViewById(R.id.layout_monthly);
        final LinearLayout yearly = (LinearLayout) mainView.findViewById(R.id.layout_yearly);
        final ImageView imageMonthly = (ImageView) mainView.findViewById(R.id.image_monthly);
        final ImageView imageYearly = (ImageView) mainView.findViewById(R.id.image_yearly);
        // The title view handled by both plan listeners, so a plan tap overwrites any try-free
        // title set further down.
        final TextView yearlyText = (TextView) mainView.findViewById(R.id.pro_title);

        // The two row listeners keep the title, radio images, row backgrounds and the current
        // field in step. Each tap fully switches to its own plan.
        monthly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                yearlyText.setText(R.string.monthly_header);
                imageMonthly.setImageResource(R.drawable.pro_radio_selected);
                imageYearly.setImageResource(R.drawable.pro_radio_normal);
                ProTrialFullScreenSaleDialogHandler.this.current = Mode.MONTHLY;
                monthly.setBackgroundResource(R.drawable.bg_pro_selected_item);
                yearly.setBackground(null);
            }
        });

        yearly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                yearlyText.setText(R.string.yearly_header);
                imageMonthly.setImageResource(R.drawable.pro_radio_normal);
                imageYearly.setImageResource(R.drawable.pro_radio_selected);
                ProTrialFullScreenSaleDialogHandler.this.current = Mode.YEARLY;
                monthly.setBackground(null);
                yearly.setBackgroundResource(R.drawable.bg_pro_selected_item);
            }
        });

        LinearLayout upgrade = (LinearLayout) mainView.findViewById(R.id.layout_bootom);

        // Starts the purchase for the selected plan through AdsManager; current holds one value,
        // so at most one branch runs.
        upgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Mode.MONTHLY.equals(ProTrialFullScreenSaleDialogHandler.this.current)) {
                    AdsManager.getInstance(view.getContext()).purchaseMonthly(ProTrialFullScreenSaleDialogHandler.this.activity, ProTrialFullScreenSaleDialogHandler.this.source);
                }

                if (Mode.YEARLY.equals(ProTrialFullScreenSaleDialogHandler.this.current)) {
                    AdsManager.getInstance(view.getContext()).purchaseYearly(ProTrialFullScreenSaleDialogHandler.this.activity, ProTrialFullScreenSaleDialogHandler.this.source);
                }
            }
        });

        // Fallback when the builder supplied no config. The later code, and showDoubleDialog's
        // analytics call, use this field.
        if (remoteConfigManager == null) {
            remoteConfigManager = AdsManager.getInstance(mainView.getContext()).getRemoteConfig();
        }

        // With the watermark off, the filter label shows the premium filter text in its place.
        if (!remoteConfigManager.isWatermarkEnabled()) {
            ((TextView) mainView.findViewById(R.id.filter)).setText(mainView.getContext().getString(R.string.premium_filter));
        }

        // Runs the animations on the freshly inflated views before they are returned and attached.
        this.makeAnimation(mainView, metrics);

        this.getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the key-up of BACK is handled and consumed. The down event and all other
                // keys return false and go through normal dispatch.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {

                    // When back is disabled for pro and the device has enough memory, back is
                    // consumed and the screen stays open. Only the event is logged.
                    if (remoteConfigManager != null &&
                            remoteConfigManager.isDisableBackForProEnabled() &&
                            MemoryUtils.hasEnoughTotalMemory(remoteConfigManager, getActivity())) {
                        if (ProTrialFullScreenSaleDialogHandler.this.mNotificationSender != null) {
                            ProTrialFullScreenSaleDialogHandler.this.mNotificationSender.logEvent("disable_back_for_pro");
                        }
                        return true;
                    }
                    // Mirrors the close button, but always calls the close handler before
                    // dismissing, and dismisses allowing state loss without any ad.
                    if (ProTrialFullScreenSaleDialogHandler.this.currentTask != null) {
                        ProTrialFullScreenSaleDialogHandler.this.currentTask.cancel(true);
                    }


                    if (shouldShowDoubleDialog()) {
                        showDoubleDialog();
                    } else {
                        ProTrialFullScreenSaleDialogHandler.this.closeHandler.onClick(null);
                        ProTrialFullScreenSaleDialogHandler.this.dismissAllowingStateLoss();
                    }

                    return true;
                } else {
                    return false;
                }
            }
        });

        mainView.findViewById(R.id.terms_text_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the view's context, so the terms link does not depend on the fragment
                // being attached.
                openTermsOfService(view.getContext());
            }
        });
        mainView.findViewById(R.id.policy_text_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPrivacyPolicyClick();
            }
        });

        TextView unsubscribe = (TextView) mainView.findViewById(R.id.unsubscribe);

        unsubscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logs the event, opens the help page, then stores a true flag under
                // HOW_TO_UNSUBSCRIBE_CLICKED_KEY. commit writes the preference synchronously.
                AdsManager.getInstance(view.getContext()).getAnalytics().logItem(100, "unsubscribe_event");
                openUnsubscribe();
                if (getActivity() != null) {
                    getActivity().getSharedPreferences("com.example.blur", Context.MODE_PRIVATE).edit().putBoolean(HOW_TO_UNSUBSCRIBE_CLICKED_KEY, true).commit();
                }
            }
        });


        TextView close = (TextView) mainView.findViewById(R.id.cancel);

        // The cancel label gets its font from the app's assets; createFromAsset throws if the file
        // is missing.
        final Typeface tf = Typeface.createFromAsset(mainView.getContext().getAssets(),
                "fonts/Exo2-SemiBoldExpanded.otf");
        close.setTypeface(tf);

        // The bottom purchase layout is animated only after the dialog is on screen, since a show
        // listener runs at that point.
        this.getDialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                SocialLinks.animateIfEnabled(activity, mainView.findViewById(R.id.layout_bootom), remoteConfigManager);
            }
        });

        // The alternate close button is used for any known source except AFTER_INTRO_FULL. A null
        // source or the after-intro source uses it only when the intro flag is also on.
        if (remoteConfigManager != null && remoteConfigManager.isBotanicModeEnabled()) {


            if (source != null && source != Source.AFTER_INTRO_FULL) {
                enableBotanic(mainView, button, closeListener);
            } else if (remoteConfigManager != null && remoteConfigManager.isIntroBotanicModeEnabled()) {
                enableBotanic(mainView, button, closeListener);
            }
        }
        DialogUtil.enableImmersiveMode(getDialog(), getActivity(), this.remoteConfigManager);

        TextView proTextView = (TextView) mainView.findViewById(R.id.description);

        // Short-text mode applies only to English locales. It replaces the description text there.
        // English without short text shrinks the content by 7%, for example 1308 - 91.56,
        // truncated to 1216. Other languages keep the height unchanged.
        if (remoteConfigManager != null && remoteConfigManager.isProShortTextEnabled() &&
                Locale.getDefault().getLanguage().startsWith("en")) {

            if (getActivity() != null) {

                String text = getActivity()
                        .getResources()
                        .getString(R.string.pro_text_advantages);

                SpannableStringBuilder details = new SpannableStringBuilder();
                details.append(text);
                proTextView.setText(details);
            }
        } else if (remoteConfigManager != null && !remoteConfigManager.isProShortTextEnabled() &&
                Locale.getDefault().getLanguage().startsWith("en")) {
            height -= (height * 0.07);
        }

        // With try-free on, non-English locales show the try-free title and English ones the pro
        // title.
        if (remoteConfigManager != null && remoteConfigManager.isTryFreeEnabled()) {
            TextView proTitleTextView = (TextView) mainView.findViewById(R.id.pro_title);
            if (!Locale.getDefault().getLanguage().startsWith("en")) {
                proTitleTextView.setText(mainView.getContext().getResources().getString(R.string.premium_try_free));
            } else {
                proTitleTextView.setText(mainView.getContext().getResources().getString(R.string.pro_title));
            }
        }

        // The height computed above is applied here, after every adjustment.
        contentContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));

        return mainView;
    }


    @Override
    public void onDismiss(DialogInterface dialog) {

        // Closes the follow-up dialog together with this one, so it does not stay on screen after
        // this fragment is dismissed.
        if (this.currentProDoubleDialog != null) {
            this.currentProDoubleDialog.close();
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();

        // Both branches stretch the window to full screen; the animation flag only chooses which
        // window animation style is applied.
        if (dialog != null) {
            if (animation) {
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                dialog.getWindow().setWindowAnimations(R.style.CircularDialogAnimation);
            } else {
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);

                dialog.getWindow().setWindowAnimations(R.style.DialogFullScreenAnimation);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Starts price loading only once per handler. The task gets a weak reference to the view
        // and a copy of the source taken at this moment.
        if (this.currentTask == null) {
            this.currentTask = new PriceLoadingTask(new WeakReference<View>(view),
                    this.source);
            this.currentTask.execute();
        }
    }

    /**
     * Requires the builder flag, which is on by default, plus known prices with a non-empty
     * fallback price. Without that price the follow-up dialog has nothing to offer.
     */
    private boolean shouldShowDoubleDialog() {
        return proDoubleDialogEnabled && skuPrices != null && !skuPrices.isProFallbackPriceEmpty();
    }

    private void showDoubleDialog() {
        this.showDoubleDialog(false);
    }

    private void stopAnimation() {
        for (Animation an : animations) {
            an.cancel();
        }
    }

    /**
     * Hides the regular close button and shows the alternate one, wired to the same close listener
     * so both behave alike.
     */
    public void enableBotanic(View mainView, ImageView button, View.OnClickListener closeListener) {
        button.setVisibility(View.GONE);
        View botanicClose = mainView.findViewById(R.id.button_close_new_botanic);

        botanicClose.setOnClickListener(closeListener);
        botanicClose.setVisibility(View.VISIBLE);
    }

    @Override
    public void showDoubleDialog(boolean cancelled) {
        // Builds the standard double dialog, then replaces it with the Botanic variant when that
        // flag is on. Only the Botanic variant receives the cancelled flag.
        this.currentProDoubleDialog = new ProDoubleDialog(this.getActivity(),
                this.getDialog(),
                this.skuPrices,
                source, remoteConfigManager);

        if (remoteConfigManager != null && remoteConfigManager.isNewProDoubleDialogEnabled()) {
            this.currentProDoubleDialog = new ProDoubleDialogBotanic(this.getActivity(),
                    this.getDialog(),
                    this.skuPrices,
                    source, remoteConfigManager, cancelled);
        }

        // The follow-up dialog gets this dialog's close handler and ads setting, so its close
        // behaves like a close from here.
        this.currentProDoubleDialog.setOnCloseHandler(this.closeHandler);
        this.currentProDoubleDialog.setShowAds(this.showAds);
        this.currentProDoubleDialog.show();

        // The analytics source is UNKNOWN for a null source and CANCELLED whenever cancelled is
        // true, whatever the real source.
        String sourceStr = Source.UNKNOWN.toString();
        if (this.source != null) {
            sourceStr = this.source.toString();
        }

        if (cancelled) {
            sourceStr = Source.CANCELLED.toString();
        }

        this.remoteConfigManager.getAnalytics().logItemWithString(78, "source",
                sourceStr,
                "pro_double_show_dialog_event");
    }

    /**
     * Static, so it keeps no reference to the fragment. It reaches the UI only through a weak view
     * reference, letting the view be collected while prices are still loading.
     */
    public static class PriceLoadingTask extends AsyncTask<Void, Void, SkuPrices> {

        private WeakReference<View> reference;
        private Source source;

        public static final String ASYNC_TAG = "ASYNC";

        public PriceLoadingTask(WeakReference<View> reference, Source source) {
            this.reference = reference;
            this.source = source;
        }

        /**
         * Treats each price text's current content as a format string, with the yearly price in
         * the first and the fallback price in the second. The layout text must still hold its
         * placeholder when this runs.
         */
        private void setSkuPricesInTextView(View view, SkuPrices skuPrices) {
            TextView textView = (TextView) view.findViewById(R.id.monthly_price);
            String translatedString = textView.getText().toString();
            translatedString = String.format(translatedString, skuPrices.getProPrice());
            textView.setText(translatedString);

            textView = (TextView) view.findViewById(R.id.monthly_price_second);
            translatedString = textView.getText().toString();
            translatedString = String.format(translatedString, skuPrices.getProFallbackPrice());
            textView.setText(translatedString);

            TextView proTitle = (TextView) view.findViewById(R.id.pro_title);

            proTitle.setVisibility(View.VISIBLE);

            RemoteConfigManager remoteConfigManager = AdsManager.getInstance(view.getContext()).getRemoteConfig();

            // In try-then mode the second price line is hidden, the fallback price goes into the
            // button text by plain replacement of the first positional placeholder, and the trial
            // label is shown.
            if (remoteConfigManager != null && remoteConfigManager.isTryThenEnabled()) {
                textView = (TextView) view.findViewById(R.id.monthly_price_second);
                textView.setVisibility(View.GONE);

                textView = (TextView) view.findViewById(R.id.button_text);
                translatedString = textView.getText().toString();
                translatedString = translatedString.replace("%1$s", skuPrices.getProFallbackPrice());
                textView.setText(translatedString);

                view.findViewById(R.id.day_trial).setVisibility(View.VISIBLE);

            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            View view = reference.get();
            if (view != null) {
                LinearLayout container = (LinearLayout) view.findViewById(R.id.progressBar);
                if (container != null) {
                    // A 30 dp indeterminate spinner is added to the progressBar container while
                    // prices load; onPostExecute hides the container once prices arrive.
                    ProgressBar progressBar = new ProgressBar(container.getContext(), null, android.R.attr.progressBarStyle);
                    progressBar.setLayoutParams(new LinearLayout.LayoutParams((int) BitmapUtils.dpToPx(30.0f, container.getContext()),
                            (int) BitmapUtils.dpToPx(30.0f, container.getContext())));
                    progressBar.setIndeterminate(true);
                    container.addView(progressBar);
                    container.setVisibility(View.VISIBLE);
                }
            }

        }

        @Override
        public SkuPrices doInBackground(Void... voids) {
            // The view is used only for its context here. If it was already collected, a fresh
            // SkuPrices is returned without polling.
            View view = reference.get();
            if (view != null) {
                AdsManager adsManager = AdsManager.getInstance(view.getContext());
                BillingHolder billingHolder = adsManager.getBilling();
                AnalyticsLogger analyticsLogger = adsManager.getAnalytics();
                RemoteConfigManager remoteConfigManager = adsManager.getRemoteConfig();

                Source src = this.source;
                if (src == null) {
                    src = Source.UNKNOWN;
                }

                // Logged before polling when the fallback price is empty at the start, and when
                // billing has already failed.
                if (billingHolder.getPrices().isProFallbackPriceEmpty()) {
                    analyticsLogger
                            .logItemWithString(94, "source",
                                    src.toString(),
                                    "prices_is_empty");
                }

                if (billingHolder.isFailed()) {
                    analyticsLogger.logItem(97, "inventory_failed_reload_async");
                }

                long diff = System.currentTimeMillis();

                int counter = 0;
                int interrupted = 0;
                // Polls until a fallback price appears or the task is cancelled. Each pass calls
                // loadSkuPrices, asks for a server reload if billing failed, or waits one retry
                // timeout while a query is pending.
                while (billingHolder.getPrices().isProFallbackPriceEmpty() && !isCancelled()) {
                    Log.e(ASYNC_TAG, "prices are empty, trying to load from server");
                    if (!billingHolder.isInitialized()) {
                        Log.e(ASYNC_TAG, "billing is not initialized ...");
                        if (!billingHolder.isInventoryInitialized()) {
                            if (billingHolder.isFailed()) {
                                Log.e(ASYNC_TAG, "inventory is not initialized, will execute query to server ...");

                                long time = System.currentTimeMillis();
                                billingHolder.reloadInventoryFromServer(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.i(ASYNC_TAG, "reload task is successful, reload prices  ...");
                                        billingHolder.loadSkuPrices();
                                        long t = System.currentTimeMillis();
                                    }
                                });
                            } else {
                                Log.i(ASYNC_TAG, "query is in progress, waiting for ...");
                                // Every third wait marks billing as failed and resets the counter,
                                // so the next pass starts a server reload. With a 1 s timeout,
                                // that comes after about 3 s of waiting.
                                counter++;
                                // cancel(true) interrupts this sleep; the exception is swallowed
                                // and the loop condition then sees isCancelled and exits.
                                try {
                                    Thread.sleep(remoteConfigManager.getPricesRetryTimeout());
                                } catch (InterruptedException e) {
                                    // pass exception
                                }

                                if (counter % 3 == 0) {
                                    billingHolder.fail();
                                    counter = 0;
                                }
                            }
                        } else {
                            Log.i(ASYNC_TAG, "inventory initialized, load sku prices ...");
                            billingHolder.loadSkuPrices();
                        }
                    } else {
                        Log.e(ASYNC_TAG, "billing are ready, trying to load from locally ...");
                        billingHolder.loadSkuPrices();
                    }

                    interrupted++;

                    // Stops after 14 passes even if prices are still empty; the empty prices are
                    // then returned and onPostExecute leaves the UI untouched.
                    if (interrupted % 14 == 0) {
                        Log.e(ASYNC_TAG, "billing interrupted ... " + interrupted);
                        break;
                    }
                }
                // diff holds the start time, so this is the elapsed loading time in milliseconds,
                // logged only.
                long needToWait = System.currentTimeMillis() - diff;
                Log.i(ASYNC_TAG, "init time for billing is " + needToWait);
                return billingHolder.getPrices();

            }
            return new SkuPrices();
        }

        @Override
        public void onPostExecute(SkuPrices prices) {
            // On cancellation or an empty fallback price it returns early. The spinner container
            // stays visible and the sale layout stays hidden.
            if (isCancelled() || prices.isProFallbackPriceEmpty()) {
                Log.e(ASYNC_TAG, "reload price task is canceled ...");
                return;
            }

            Log.i(ASYNC_TAG, "reload task is finished, prices are ready ...");

            View view = reference.get();
            if (view != null) {
                LinearLayout container = (LinearLayout) view.findViewById(R.id.progressBar);

                container.setVisibility(View.GONE);

                this.setSkuPricesInTextView(view, prices);

                // The sale layout is made visible and faded in over 450 ms only after the prices
                // have been written into it.
                container = (LinearLayout) view.findViewById(R.id.sale_layout);
                container.setVisibility(View.VISIBLE);

                container.animate().alpha(1).setDuration(450).setListener(null);
            }
        }
    }
}
