/*
 * Builds and runs a full-screen upgrade Dialog on a parent activity, stacked over a parent dialog.
 * The constructor does all the setup: views, price texts, policy links, back-key handling,
 * floating animations, immersive mode and an optional botanic layout, all driven by remote config.
 * The close button, back key and botanic text all go through showAdsAndClose, which either closes
 * at once or waits for a pro ad to close. A full close dismisses this dialog and the parent, then
 * runs the handler set with setOnCloseHandler. The pro button starts a yearly purchase through
 * AdsManager, and show has to be called to display the dialog.
 */
package com.selverix.blur.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.selverix.blur.application.AdsManager;
import com.selverix.blur.application.BillingHolder;
import com.selverix.blur.application.RemoteConfigManager;
import com.selverix.blur.model.Source;

import java.util.Locale;

import ads.AdCloseListener;

import app.util.AnalyticsLogger;
import app.util.MemoryUtils;
import app.util.SocialLinks;

public class ProDoubleDialog implements ClosableDialog {

    /**
     * Literal token replaced in the underTryThen text; it matches the first positional
     * String.format specifier.
     */
    public static final String PLACEHOLDER = "%1$s";
    private BillingHolder.SkuPrices skuPrices;
    private Source rootSource;
    private Dialog mDialog;
    private Activity parentActivity;
    private LinearLayout proButton;
    private ImageView closeButton;
    /**
     * Set through setShowAds; when true, closing waits for a pro ad to be closed.
     */
    private boolean showAds = false;
    /**
     * Runs after both dialogs are dismissed; the default does nothing until setOnCloseHandler
     * replaces it.
     */
    private View.OnClickListener closeHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

        }
    };

    /**
     * skuPrices and remoteConfig must not be null, because the constructor calls them without
     * checks. The parent dialog is captured by the close and back handlers and dismissed together
     * with this one.
     */
    public ProDoubleDialog(Activity parentActivity, Dialog parentDialog, BillingHolder.SkuPrices skuPrices, Source rootSource, RemoteConfigManager remoteConfig) {
        this.parentActivity = parentActivity;
        this.skuPrices = skuPrices;
        this.rootSource = rootSource;
        mDialog = new Dialog(this.parentActivity, R.style.full_screen_dialog);
        // The no-title feature has to be requested before setContentView.
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mDialog.setContentView(R.layout.pro_dialog);
        Window window = mDialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER;
        window.setAttributes(wlp);
        mDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        closeButton = mDialog.findViewById(R.id.closeProDialog);
        proButton = mDialog.findViewById(R.id.proButton);

        // Kept in a local variable because enableBotanic gives the same handler to the
        // underTryThen text.
        View.OnClickListener onCloseHandler = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAdsAndClose(getDialog(ProDoubleDialog.this), parentDialog);
            }
        };

        closeButton.setOnClickListener(onCloseHandler);

        proButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Purchase tags are the PRO_DOUBLE_DIALOG source and the root source name plus
                // "_DOUBLE"; a root source printing as X gives "X_DOUBLE". rootSource must be
                // non-null when this is clicked.
                AdsManager.getInstance(getParentActivity(ProDoubleDialog.this)).purchaseYearly(getParentActivity(ProDoubleDialog.this), Source.PRO_DOUBLE_DIALOG.toString(), getRootSource(ProDoubleDialog.this).toString() + "_DOUBLE");
            }
        });

        mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Both back paths return true, so the default cancel never runs, and only the
                // release acts. Other keys fall through to default handling.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // The key-down and repeat events are consumed without acting.
                    if (event.getAction() != KeyEvent.ACTION_UP) {
                        return true;
                    }
                    // Back is swallowed when the remote config disables it for this device
                    if (remoteConfig != null && remoteConfig.isDisableBackForProEnabled() &&
                            MemoryUtils.hasEnoughTotalMemory(remoteConfig, getParentActivity(ProDoubleDialog.this))) {
                        if (getDialog(ProDoubleDialog.this).getContext() != null) {
                            AdsManager adsManager = AdsManager.getInstance(getDialog(ProDoubleDialog.this).getContext());
                            if (adsManager != null) {
                                AnalyticsLogger analyticsLogger = adsManager.getAnalytics();
                                if (analyticsLogger != null) {
                                    analyticsLogger.logEvent("disable_back_for_pro");
                                }
                            }
                        }
                        return true;
                    }

                    showAdsAndClose(getDialog(ProDoubleDialog.this), parentDialog);
                    return true;
                }
                return false;
            }
        });

        if (!remoteConfig.useOriginalUpgradeTitle()) {
            TextView title = mDialog.findViewById(R.id.upgradeTo);
            title.setText(mDialog.getContext().getString(R.string.upgradeTo));
        }

        TextView tryBtn = mDialog.findViewById(R.id.underTryThen);
        String tryBtnText = tryBtn.getText().toString();
        // Replaces the literal placeholder in the layout text with the fallback price, for example
        // "then %1$s" becomes "then " followed by the price text.
        tryBtnText = tryBtnText.replace(PLACEHOLDER, skuPrices.getProFallbackPrice());
        tryBtn.setText(tryBtnText);

        TextView termsOfService = mDialog.findViewById(R.id.terms_of_service);
        termsOfService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                termsOfServiceClick(ProDoubleDialog.this, v.getContext());
            }
        });

        TextView privacyPolicy = mDialog.findViewById(R.id.privacy_policy);
        privacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                privacyPolicyClick(ProDoubleDialog.this, v.getContext());
            }
        });

        TextView unsubscribe = mDialog.findViewById(R.id.unsubscribe);
        unsubscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unsubscribeClick(ProDoubleDialog.this, v.getContext());
                AdsManager.getInstance(v.getContext()).getAnalytics().logItem(100, "unsubscribe_event");
                if (parentActivity != null) {
                    parentActivity.getSharedPreferences("com.example.blur", Context.MODE_PRIVATE)
                            .edit()
                            .putBoolean("how_to_unsubscribe_clicked", true)
                            .commit();
                }
            }
        });

        if (!remoteConfig.useOriginalUpgradeTitle()) {
            TextView title = mDialog.findViewById(R.id.upgradeTo);
            title.setText(mDialog.getContext().getString(R.string.upgradeTo));
        }
        TextView underTrialTitle = mDialog.findViewById(R.id.under_trial_title);
        // The layout text is used as a format string with the fallback price as its first
        // argument.
        underTrialTitle.setText(String.format(underTrialTitle.getText().toString(), skuPrices.getProFallbackPrice()));

        mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Runs on each show, because the pro button can only be animated once the dialog
                // is visible.
                SocialLinks.animateIfEnabled(getParentActivity(ProDoubleDialog.this), getDialog(ProDoubleDialog.this).findViewById(R.id.proButton), remoteConfig);
            }
        });
        makeAnimation(mDialog);
        DialogUtil.enableImmersiveMode(mDialog, this.parentActivity, remoteConfig);
        // setPrice rebuilds underTrialTitle's text from string resources, so the text displayed
        // comes from setPrice.
        setPrice(parentActivity, skuPrices, remoteConfig, underTrialTitle);
        // With the config flag on, botanic mode applies when rootSource is set and is not
        // AFTER_INTRO_FULL; a null or AFTER_INTRO_FULL source needs the intro botanic flag
        // instead.
        if (remoteConfig.isBotanicModeEnabledProDouble()) {
            if (rootSource != null && rootSource != Source.AFTER_INTRO_FULL) {
                enableBotanic(onCloseHandler);
            } else if (remoteConfig.isIntroBotanicModeEnabled()) {
                enableBotanic(onCloseHandler);
            }
        }
        if (remoteConfig.isTryFreeEnabled()) {
            TextView trialDescr = mDialog.findViewById(R.id.trialDescription);
            // The trial description string is picked by whether the default language code starts
            // with "en".
            if (!Locale.getDefault().getLanguage().startsWith("en")) {
                trialDescr.setText(mDialog.getContext().getResources().getString(R.string.pro_dialog_trial_1_eng));
            } else {
                trialDescr.setText(mDialog.getContext().getResources().getString(R.string.pro_dialog_trial_1));
            }
        }
    }

    public static Dialog getDialog(ProDoubleDialog proDoubleDialog) {
        return proDoubleDialog.mDialog;
    }

    public static Activity getParentActivity(ProDoubleDialog proDoubleDialog) {
        return proDoubleDialog.parentActivity;
    }

    public static Source getRootSource(ProDoubleDialog proDoubleDialog) {
        return proDoubleDialog.rootSource;
    }

    /**
     * Callers pass this dialog first and the parent second; both are dismissed, and the handler
     * runs last with a null view.
     */
    private void close(DialogInterface dialog, Dialog parentDialog) {
        dialog.dismiss();
        parentDialog.dismiss();
        closeHandler.onClick(null);
    }

    /**
     * Static bridge so the ad listener's onAdClosed can reach the private close method.
     */
    public static void closeDialog(ProDoubleDialog proDoubleDialog, DialogInterface dialog, Dialog parentDialog) {
        proDoubleDialog.close(dialog, parentDialog);
    }

    /**
     * Slides each of the seven floating cards left by the screen width plus a ninth of it, for
     * example 1080 + 120 = 1200 pixels on a 1080-pixel-wide screen. Each pass lasts 10 seconds and
     * repeats 20 times in reverse, 21 passes in all, and the cards keep their final position. A
     * missing card id would throw here.
     */
    private void makeAnimation(Dialog dialog) {
        DisplayMetrics dm = new DisplayMetrics();
        parentActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int[] imageViews = new int[]{R.id.floatingImage, R.id.floatingImage2, R.id.floatingImage3, R.id.floatingImage4, R.id.floatingImage5, R.id.floatingImage6, R.id.floatingImage7};

        for (int id : imageViews) {
            CardView cv = dialog.findViewById(id);
            float width = dm.widthPixels;
            float cvW = width / 9;

            Animation animation = new TranslateAnimation(0f, -width - cvW, 0f, 0f);
            animation.setDuration(10000);
            animation.setRepeatCount(20);
            animation.setRepeatMode(Animation.REVERSE);
            animation.setFillAfter(true);
            cv.startAnimation(animation);
        }
    }

    public static void termsOfServiceClick(ProDoubleDialog proDoubleDialog, Context context) {
        proDoubleDialog.openTermsOfService(context);
    }

    public static void privacyPolicyClick(ProDoubleDialog proDoubleDialog, Context context) {
        proDoubleDialog.openPrivacyPolicyClick(context);
    }

    public static void unsubscribeClick(ProDoubleDialog proDoubleDialog, Context context) {
        proDoubleDialog.openUnsubscribe(context);
    }

    /**
     * Opens the URL with ACTION_VIEW; a failure, for example no app to handle it, is recorded
     * instead of thrown.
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

    private void openPrivacyPolicyClick(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://legal.example/privacy-policy.html"));
            context.startActivity(intent);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private void openTermsOfService(Context context) {
        String url = "https://legal.example/terms-of-service.html";
        openPolicyClick(context, url);
    }

    private void openUnsubscribe(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://support.google.com/googleplay/answer/7018481"));
            context.startActivity(intent);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public void enableBotanic(View.OnClickListener onCloseHandler) {
        // Replaces the close button with the text view, which then closes the dialog
        View underTryThen = mDialog.findViewById(R.id.underTryThen);
        closeButton.setVisibility(View.GONE);
        underTryThen.setVisibility(View.VISIBLE);

        // imageView5 is shown only in botanic mode.
        mDialog.findViewById(R.id.imageView5).setVisibility(View.VISIBLE);

        underTryThen.setOnClickListener(onCloseHandler);
    }

    @Override
    public boolean isShowing() {
        // False before mDialog exists as well as when it is hidden.
        return mDialog != null && mDialog.isShowing();
    }

    @Override
    public void setOnCloseHandler(View.OnClickListener onCloseHandler) {
        this.closeHandler = onCloseHandler;
    }

    /**
     * Builds bold lead text, then ", ", then the lowercased prediction formatted with the fallback
     * price, then a space, the regular text and a trailing space. The bold span is set before the
     * appends and is exclusive at both ends, so later text stays regular. The short text replaces
     * the regular part only with remote config on and an English default locale. A null activity
     * leaves the view unchanged.
     */
    public void setPrice(Activity context, BillingHolder.SkuPrices skuPrices, RemoteConfigManager remoteConfig, TextView trialDescr) {
        if (context != null) {
            String textBold = context.getResources().getString(R.string.pro_dialog_text_bold);
            SpannableStringBuilder spanTxt = new SpannableStringBuilder();
            spanTxt.append(textBold);
            spanTxt.setSpan(new StyleSpan(Typeface.BOLD), 0, spanTxt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            String prediction = context.getResources().getString(R.string.pro_dialog_prediction).toLowerCase();
            spanTxt.append(", ");
            spanTxt.append(String.format(prediction, skuPrices.getProFallbackPrice()));

            String regularPart = context.getResources().getString(R.string.pro_dialog_text);
            if (remoteConfig != null) {
                if (remoteConfig.isProShortTextEnabled() && Locale.getDefault().getLanguage().startsWith("en")) {
                    regularPart = context.getResources().getString(R.string.pro_dialog_text_3);
                }
            }

            spanTxt.append(" ");
            spanTxt.append(regularPart);

            spanTxt.append(" ");
            trialDescr.setText(spanTxt);
        }
    }

    @Override
    public void setShowAds(boolean shouldShow) {
        this.showAds = shouldShow;
    }

    @Override
    public void show() {
        mDialog.show();
    }

    /**
     * With ads on, closing is deferred to the ad's close callback, so both dialogs stay open while
     * the ad shows; otherwise both close at once.
     */
    public void showAdsAndClose(final DialogInterface dialog, final Dialog parentDialog) {
        if (showAds) {

            AdCloseListener adCloseListener = new AdCloseListener(AdsManager.getInstance(mDialog.getContext())) {
                @Override
                public void onAdClosed() {
                    // Runs the base listener's own handling before the dialogs are closed.
                    super.onAdClosed();
                    closeDialog(ProDoubleDialog.this, dialog, parentDialog);
                }
            };
            AdsManager.getInstance(mDialog.getContext()).showProAd(adCloseListener, parentActivity);
        } else {
            close(dialog, parentDialog);
        }
    }

    @Override
    public void close() {
        // Dismisses only this dialog; the parent dialog and the close handler are left alone.
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }
}
