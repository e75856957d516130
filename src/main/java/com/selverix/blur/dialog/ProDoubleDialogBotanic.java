/*
 * Builds a full-screen, transparent upsell dialog that sits over a parent dialog and starts the
 * yearly purchase from its pro button. The constructor does all the setup: it sets the price text,
 * the trial texts, the legal-link taps, the Back handling and the purchase tap. Each close path
 * (the close icon, the background and Back) goes through showAdsAndClose. That method reads the
 * showAds flag at that moment and may wait for a pro ad before private close dismisses both
 * dialogs and calls the stored close handler. So setShowAds and setOnCloseHandler take effect as
 * long as they are called before the user closes.
 */
package com.selverix.blur.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import com.selverix.blur.R;
import com.selverix.blur.application.BillingHolder;
import com.selverix.blur.application.AdsManager;
import com.selverix.blur.application.RemoteConfigManager;
import com.selverix.blur.model.Source;

import java.util.Locale;

import ads.AdCloseListener;

import app.util.MemoryUtils;
import app.util.AnalyticsLogger;
import app.util.SocialLinks;

/**
 * Callers drive it through the ClosableDialog methods show, close, isShowing, setShowAds and
 * setOnCloseHandler.
 */
public class ProDoubleDialogBotanic implements ClosableDialog {

    public static final String PLACEHOLDER = "%1$s";

    private Dialog mDialog;
    private Activity parentActivity;
    /**
     * Read only when a close is requested, so a later setShowAds call still changes what the next
     * close does.
     */
    private boolean showAds = false;
    /**
     * Starts as a no-op so private close can call it without a null check; it is always invoked
     * with a null View.
     */
    private View.OnClickListener closeHandler = v -> {};
    private LinearLayout proButton;
    private ImageView closeButton;
    private BillingHolder.SkuPrices skuPrices;
    private Source rootSource;

    /**
     * parentDialog must be non-null because private close dismisses it. skuPrices must be non-null
     * whenever parentActivity is, because setPrice reads it here. The checks in this constructor
     * treat a null remoteConfig as every flag off.
     */
    public ProDoubleDialogBotanic(final Activity parentActivity, final Dialog parentDialog, BillingHolder.SkuPrices skuPrices, Source rootSource, RemoteConfigManager remoteConfig, boolean hasTrial) {
        this.parentActivity = parentActivity;
        this.skuPrices = skuPrices;
        this.rootSource = rootSource;

        mDialog = new Dialog(this.parentActivity, R.style.TransparentDialogTheme);
        // Android requires window features to be requested before setContentView, so this order
        // must stay.
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mDialog.setContentView(R.layout.pro_double_dialog);

        Window window = mDialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.gravity = Gravity.CENTER;
        window.setAttributes(wlp);
        // MATCH_PARENT makes the transparent window cover the whole screen, so the background view
        // can catch taps anywhere outside the card.
        mDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        // Both the icon and the background take the same path, so the ad and both dismissals
        // happen whichever one is tapped.
        mDialog.findViewById(R.id.ad_close_pro).setOnClickListener(v -> showAdsAndClose(mDialog, parentDialog));
        mDialog.findViewById(R.id.bg_ad_close_pro).setOnClickListener(v -> showAdsAndClose(mDialog, parentDialog));

        mDialog.findViewById(R.id.terms_of_service).setOnClickListener(v -> onTermsClick(v.getContext()));
        mDialog.findViewById(R.id.privacy_policy).setOnClickListener(v -> onPrivacyClick(v.getContext()));

        // This runs on every show, not just once. remoteConfig is passed through as given, so
        // SocialLinks decides whether the pro button moves.
        mDialog.setOnShowListener(dialogInterface -> {
            View llMain = mDialog.findViewById(R.id.pro_button);
            SocialLinks.animateIfEnabled(parentActivity, llMain, remoteConfig);
        });

        // The price is written once, at construction; a later price change shows only if setPrice
        // is called again.
        setPrice(parentActivity, skuPrices, remoteConfig, (TextView) mDialog.findViewById(R.id.text_description));

        TextView policyDescription = mDialog.findViewById(R.id.policy_description);
        // The gradient spans the measured width of the non-trial terms text. For example, a width
        // of 600 px runs the gradient from x 0 to 600 and from y 0 to the text size. CLAMP holds
        // the end colour past that. It is applied only without a trial, because with a trial the
        // text is replaced.
        float width = policyDescription.getPaint().measureText(parentActivity.getResources().getString(R.string.terms_description));
        Shader textShader = new LinearGradient(0, 0, width, policyDescription.getTextSize(),
                new int[] {Color.parseColor("#0074b6"), Color.parseColor("#0cf1f1")}, null, Shader.TileMode.CLAMP);
        if (!hasTrial) {
            policyDescription.getPaint().setShader(textShader);
        }
        if (remoteConfig != null && remoteConfig.isTryFreeEnabled()) {
            TextView tryForFree = mDialog.findViewById(R.id.txt_try_for_free);
            // Only the language code is checked, so en-US and en-GB both get the English
            // try-for-free text. With the flag off, the layout's own text stays.
            if (!Locale.getDefault().getLanguage().startsWith("en")){
                tryForFree.setText(mDialog.getContext().getResources().getString(R.string.pro_change_try));
            } else {
                tryForFree.setText(mDialog.getContext().getResources().getString(R.string.pro_try_for_free));
            }
        }
        // This writes txt_description, a different view from text_description, which holds the
        // price line.
        if (hasTrial) {
            TextView policyDesc = mDialog.findViewById(R.id.policy_description);
            TextView textDesc = mDialog.findViewById(R.id.txt_description);

            policyDesc.setText(R.string.terms_description_has_trial);
            textDesc.setText(R.string.txt_description_has_trial);
        }
        // The purchase source is the fixed PRO_DOUBLE_DIALOG, and the root source gets a _BOTANIC
        // suffix (X becomes X_BOTANIC). The tap does not close the dialog.
        mDialog.findViewById(R.id.pro_button).setOnClickListener(v -> AdsManager.getInstance(this.parentActivity).purchaseYearly(this.parentActivity, Source.PRO_DOUBLE_DIALOG.toString(), this.rootSource.toString() + "_BOTANIC"));

        // Back is always consumed, so the dialog's default cancel never runs. Only its release
        // acts. It closes only through showAdsAndClose, or not at all when Back is disabled. Other
        // keys fall through.
        mDialog.setOnKeyListener((dialog, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() != KeyEvent.ACTION_UP) {
                    return true;
                }
                // Back is swallowed when remote config disables it for devices with enough memory
                if (remoteConfig != null && remoteConfig.isDisableBackForProEnabled() && MemoryUtils.hasEnoughTotalMemory(remoteConfig, this.parentActivity)) {
                    // If the context, the manager or the logger is missing, logging is skipped,
                    // but Back is still swallowed.
                    if (mDialog.getContext() != null) {
                        AdsManager adsManager = AdsManager.getInstance(mDialog.getContext());
                        if (adsManager != null) {
                            AnalyticsLogger analyticsLogger = adsManager.getAnalytics();
                            if (analyticsLogger != null) {
                                analyticsLogger.logEvent("disable_back_for_pro");
                            }
                        }
                    }
                    return true;
                }
                showAdsAndClose(mDialog, parentDialog);
                return true;
            }
            return false;
        });
        // Called last, after the content and every listener are in place.
        DialogUtil.enableImmersiveMode(mDialog, parentActivity, remoteConfig);
    }

    /**
     * Dismisses this dialog, then the parent, and only then notifies the handler. The handler gets
     * a null View and must not use it.
     */
    private void close(DialogInterface dialog, Dialog parentDialog) {
        dialog.dismiss();
        parentDialog.dismiss();
        closeHandler.onClick(null);
    }

    /**
     * Slides each of seven CardView layers left and back. On a screen 1080 px wide, each moves
     * 1080 + 120 = 1200 px over 10 s. A repeat count of 20 gives 21 passes, and the last one is
     * forward, so fill-after leaves each layer shifted 1200 px left.
     */
    private void makeAnimation(Dialog dialog) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        parentActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int[] layers = new int[] {R.id.layer_1, R.id.layer_2, R.id.layer_3, R.id.layer_4, R.id.layer_5, R.id.layer_6,
                R.id.layer_7};

        for (int layerId : layers) {
            // Every layer id must resolve to a CardView in this dialog's layout, or startAnimation
            // hits a null view.
            CardView view = dialog.findViewById(layerId);
            float width = displayMetrics.widthPixels;
            TranslateAnimation animationHorizontal = new TranslateAnimation(
                    0, - width - width / 9,
                    0, 0);
            animationHorizontal.setDuration(10000);
            animationHorizontal.setRepeatCount(20);
            animationHorizontal.setRepeatMode(Animation.REVERSE);
            animationHorizontal.setFillAfter(true);
            view.startAnimation(animationHorizontal);
        }
    }

    private void onTermsClick(Context context) {
        openTermsOfService(context);
    }

    private void onPrivacyClick(Context context) {
        openPrivacyPolicyClick(context);
    }

    /**
     * If no activity can handle the view intent, or the start fails in any other way, the
     * exception goes to Crashlytics and the user sees nothing.
     */
    private void openPolicyClick(Context context, String link) {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(link));
            context.startActivity(browserIntent);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * The same pattern as openPolicyClick, but with its own fixed address.
     */
    private void openPrivacyPolicyClick(Context context) {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse("https://app-legal.example/privacy-policy.html"));
            context.startActivity(browserIntent);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private void openTermsOfService(Context context) {
        openPolicyClick(context,  "https://app-legal.example/terms-of-service.html");
    }

    /**
     * Opens a fixed help page in the same catch-and-record way.
     */
    private void openUnsubscribe(Context context) {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse("https://support.google.com/googleplay/answer/7018481"));
            context.startActivity(browserIntent);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public boolean isShowing() {
        // The null guard lets callers ask at any time without a crash.
        return mDialog != null && mDialog.isShowing();
    }

    @Override
    public void setOnCloseHandler(View.OnClickListener handler) {
        // Must not be null, because private close calls it without a check.
        this.closeHandler = handler;
    }

    /**
     * Builds the line: bold pay_pro text, then ", ", then the lowercased instead_of text with the
     * fallback price, then a space, the pro label and a trailing space. With a null activity
     * nothing is written, and the layout's text stays.
     */
    public void setPrice(Activity parentActivity, BillingHolder.SkuPrices skuPrices, RemoteConfigManager remoteConfigManager, TextView priceText) {
        if (parentActivity != null) {
            String textBold = parentActivity.getResources().getString(R.string.pay_pro);
            SpannableStringBuilder text = new SpannableStringBuilder();
            text.append(textBold);
            // The span is set before anything else is appended, and EXCLUSIVE_EXCLUSIVE keeps
            // later appends out of it, so only the first segment is bold.
            text.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            String secondText = parentActivity.getResources().getString(R.string.instead_of);
            // Lowercasing happens before formatting, so the template becomes, say, "instead of
            // %1$s", while the inserted price keeps its own case.
            secondText = secondText.toLowerCase();
            text.append(", ");
            // The price fills %1$s; if the resource has no placeholder, String.format ignores the
            // extra argument and no price appears.
            text.append(String.format(secondText, skuPrices.getProFallbackPrice()));

            String proText = parentActivity.getResources().getString(R.string.png_pro);
            // The short label is used only for English locales when the flag is on.
            if (remoteConfigManager != null && remoteConfigManager.isProShortTextEnabled() && Locale.getDefault().getLanguage().startsWith("en")) {
                proText = parentActivity.getResources().getString(R.string.png_pro_short);
            }
            text.append(" ");
            text.append(proText);
            text.append(" ");
            priceText.setText(text);
        }
    }

    @Override
    public void setShowAds(boolean isShowAd) {
        this.showAds = isShowAd;
    }

    @Override
    public void show() {
        mDialog.show();
    }

    public void showAdsAndClose(DialogInterface dialog, Dialog parentDialog) {
        if (showAds) {
            // The close waits for the ad's onAdClosed callback; super runs first, then both
            // dialogs are dismissed and the handler fires.
            AdsManager.getInstance(mDialog.getContext()).showProAd(new AdCloseListener(AdsManager.getInstance(mDialog.getContext())) {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    close(dialog, parentDialog);
                }
            }, parentActivity);
        } else {
            // With ads off, the close happens at once.
            close(dialog, parentDialog);
        }
    }

    @Override
    public void close() {
        // Unlike the private close, this dismisses only this dialog: the parent stays and the
        // close handler is not called.
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }
}
