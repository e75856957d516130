/*
 * Builds a full-screen, transparent upsell dialog over a parent dialog whose pro button starts the
 * monthly trial purchase. The constructor fills the price line, the trial and try-free texts, the
 * legal-link taps and the Back rule. The close icon, the background and Back all go through
 * showAdsAndClose. That method checks the showAds flag when called, may wait for a pro ad, and
 * then private close dismisses this dialog and the parent and notifies the stored handler.
 * setShowAds and setOnCloseHandler matter only if they are called before the user closes.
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
 * Used through the ClosableDialog calls show, close, isShowing, setShowAds and setOnCloseHandler.
 */
public class ProDoubleDialogBotanicMonthly implements ClosableDialog {

    public static final String PLACEHOLDER = "%1$s";

    private Dialog mDialog;
    private Activity parentActivity;
    /**
     * Checked only at close time, in showAdsAndClose.
     */
    private boolean showAds = false;
    /**
     * A no-op default lets close call it unconditionally; it always receives a null View.
     */
    private View.OnClickListener closeHandler = v -> {};
    private LinearLayout proButton;
    private ImageView closeButton;
    private BillingHolder.SkuPrices skuPrices;
    private Source rootSource;

    /**
     * parentDialog must not be null because closing dismisses it. skuPrices is read by setPrice
     * during construction whenever parentActivity is non-null. The remoteConfig checks here treat
     * null as every flag disabled.
     */
    public ProDoubleDialogBotanicMonthly(final Activity parentActivity, final Dialog parentDialog, BillingHolder.SkuPrices skuPrices, Source rootSource, RemoteConfigManager remoteConfig, boolean hasTrial) {
        this.parentActivity = parentActivity;
        this.skuPrices = skuPrices;
        this.rootSource = rootSource;

        mDialog = new Dialog(this.parentActivity, R.style.TransparentDialogTheme);
        // Requesting the no-title feature after setContentView makes Android throw, so it comes
        // first.
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mDialog.setContentView(R.layout.pro_double_dialog_monthly);

        Window window = mDialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.gravity = Gravity.CENTER;
        window.setAttributes(wlp);
        // The full-screen size lets the background view take taps outside the card.
        mDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        // The icon and the background share one close path, so either one shows the optional ad
        // and dismisses both dialogs.
        mDialog.findViewById(R.id.ad_close_pro).setOnClickListener(v -> showAdsAndClose(mDialog, parentDialog));
        mDialog.findViewById(R.id.bg_ad_close_pro).setOnClickListener(v -> showAdsAndClose(mDialog, parentDialog));

        mDialog.findViewById(R.id.terms_of_service).setOnClickListener(v -> onTermsClick(v.getContext()));
        mDialog.findViewById(R.id.privacy_policy).setOnClickListener(v -> onPrivacyClick(v.getContext()));

        // This fires on each show; SocialLinks gets remoteConfig as is and decides whether to
        // animate the pro button.
        mDialog.setOnShowListener(dialogInterface -> {
            View llMain = mDialog.findViewById(R.id.pro_button);
            SocialLinks.animateIfEnabled(parentActivity, llMain, remoteConfig);
        });

        // The price line is set only here; call setPrice again to refresh it.
        setPrice(parentActivity, skuPrices, remoteConfig, (TextView) mDialog.findViewById(R.id.text_description));

        TextView policyDescription = mDialog.findViewById(R.id.policy_description);
        // The gradient width comes from the non-trial terms string, which is the text shown when
        // the shader is applied. With a trial that text is replaced and no shader is set. A width
        // of 500 px spans x 0 to 500, and CLAMP keeps the end colour beyond it.
        float width = policyDescription.getPaint().measureText(parentActivity.getResources().getString(R.string.terms_description));
        Shader textShader = new LinearGradient(0, 0, width, policyDescription.getTextSize(),
                new int[] {Color.parseColor("#0074b6"), Color.parseColor("#0cf1f1")}, null, Shader.TileMode.CLAMP);
        if (!hasTrial) {
            policyDescription.getPaint().setShader(textShader);
        }
        if (remoteConfig != null && remoteConfig.isTryFreeEnabled()) {
            TextView tryForFree = mDialog.findViewById(R.id.txt_try_for_free);
            // Any non-English language code gets pro_change_try; en-US or en-GB gets
            // pro_try_for_free. With the flag off, the layout text stays.
            if (!Locale.getDefault().getLanguage().startsWith("en")){
                tryForFree.setText(mDialog.getContext().getResources().getString(R.string.pro_change_try));
            } else {
                tryForFree.setText(mDialog.getContext().getResources().getString(R.string.pro_try_for_free));
            }
        }
        // txt_description is not the price view text_description; the trial only changes this one
        // and the terms line.
        if (hasTrial) {
            TextView policyDesc = mDialog.findViewById(R.id.policy_description);
            TextView textDesc = mDialog.findViewById(R.id.txt_description);

            policyDesc.setText(R.string.terms_description_has_trial);
            textDesc.setText(R.string.txt_description_has_trial);
        }
        // It starts the monthly trial purchase, not the yearly one. The root source is tagged, so
        // X becomes X_BOTANIC. The tap leaves the dialog open.
        mDialog.findViewById(R.id.pro_button).setOnClickListener(v -> AdsManager.getInstance(this.parentActivity).purchaseMonthlyTrial(this.parentActivity, Source.PRO_DOUBLE_DIALOG.toString(), this.rootSource.toString() + "_BOTANIC"));

        // Back is always consumed, so the default cancel never fires. Only its release acts. The
        // dialog closes only through showAdsAndClose, or stays open when Back is disabled. Other
        // keys are not handled.
        mDialog.setOnKeyListener((dialog, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() != KeyEvent.ACTION_UP) {
                    return true;
                }
                // Back is swallowed when remote config disables it for devices with enough memory
                if (remoteConfig != null && remoteConfig.isDisableBackForProEnabled() && MemoryUtils.hasEnoughTotalMemory(remoteConfig, this.parentActivity)) {
                    // A missing context, manager or logger just skips the event; Back is swallowed
                    // either way.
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
        // Runs after the content and listeners are set.
        DialogUtil.enableImmersiveMode(mDialog, parentActivity, remoteConfig);
    }

    /**
     * Order: this dialog, then the parent, then the handler with a null View, so the handler runs
     * after both are gone.
     */
    private void close(DialogInterface dialog, Dialog parentDialog) {
        dialog.dismiss();
        parentDialog.dismiss();
        closeHandler.onClick(null);
    }

    /**
     * Each of the seven layer cards slides left by the width plus a ninth, about 1200 px on a 1080
     * px screen. It takes 10 s per pass over 21 reversing passes. The odd count ends on a forward
     * pass, so fill-after leaves each card shifted left.
     */
    private void makeAnimation(Dialog dialog) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        parentActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int[] layers = new int[] {R.id.layer_1, R.id.layer_2, R.id.layer_3, R.id.layer_4, R.id.layer_5, R.id.layer_6,
                R.id.layer_7};

        for (int layerId : layers) {
            // Each id must be a CardView in the monthly layout, or this is null and startAnimation
            // fails.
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
     * A failed start, such as no activity for the view intent, is recorded to Crashlytics; the
     * user sees no message.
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
     * It repeats the openPolicyClick body with a fixed address instead of calling it.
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
     * Opens a fixed help page; failures are recorded the same way.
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
        // Safe to ask before or after dismissal; a null dialog reads as not showing.
        return mDialog != null && mDialog.isShowing();
    }

    @Override
    public void setOnCloseHandler(View.OnClickListener handler) {
        // Passing null would make the next close throw, because private close calls the handler
        // unchecked.
        this.closeHandler = handler;
    }

    /**
     * Produces the bold lead, a separator, the lowercased instead_of_monthly text with the trial
     * monthly price, a space, the pro label and a trailing space. A null activity leaves the view
     * as laid out.
     */
    public void setPrice(Activity parentActivity, BillingHolder.SkuPrices skuPrices, RemoteConfigManager remoteConfigManager, TextView priceText) {
        if (parentActivity != null) {
            String textBold = parentActivity.getResources().getString(R.string.pay_pro);
            // This one flag swaps the bold lead text and the separator that follows it.
            boolean remoteProPriceEnabled =  remoteConfigManager != null && remoteConfigManager.isChangeTrialEnabled();
            if (remoteProPriceEnabled) {
                textBold = parentActivity.getResources().getString(R.string.pro_change_text_btn);
            }
            SpannableStringBuilder text = new SpannableStringBuilder();
            text.append(textBold);
            // Only the lead is bold; later appends fall outside the EXCLUSIVE_EXCLUSIVE span.
            text.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            String secondText = parentActivity.getResources().getString(R.string.instead_of_monthly);
            // The template is lowercased before the price goes in, so the price keeps its case.
            secondText = secondText.toLowerCase();
            // The default lead is followed by ", " and the swapped lead by a single space. For
            // example, the result reads "Lead, price text" or "Lead price text".
            if (!remoteProPriceEnabled) {
                text.append(", ");
            } else {
                text.append(" ");
            }
            // String.format drops the price without error if the template lacks %1$s.
            text.append(String.format(secondText, skuPrices.getTrialV6MonthlyPrice()));

            String proText = parentActivity.getResources().getString(R.string.png_pro);
            // The short pro label needs the flag on and an English language code.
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
            // The close is deferred to onAdClosed; super runs before both dismissals and the
            // handler.
            AdsManager.getInstance(mDialog.getContext()).showProAd(new AdCloseListener(AdsManager.getInstance(mDialog.getContext())) {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    close(dialog, parentDialog);
                }
            }, parentActivity);
        } else {
            // Without ads, both dialogs close immediately.
            close(dialog, parentDialog);
        }
    }

    @Override
    public void close() {
        // This dismisses only this dialog; the parent dialog and close handler are untouched.
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }
}
