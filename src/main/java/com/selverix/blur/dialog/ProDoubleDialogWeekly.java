/*
 * Builds a full-screen paywall dialog that offers a weekly trial and sits over a parent dialog.
 * The constructor inflates the layout and fills in prices from the SKU prices. It also wires the
 * close, purchase, legal-link and unsubscribe clicks, starts looping background card animations,
 * and applies remote-config switches for the header, the bottom close text and the try-free label.
 * The close icon, the bottom close text and an unblocked back key all go through showAdsAndClose,
 * which shows a pro ad first when ads are on and otherwise closes at once. Closing dismisses this
 * dialog and the parent, then calls the handler set through setOnCloseHandler.
 */
package com.selverix.blur.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import ads.AdCloseListener;

import com.selverix.blur.R;
import com.selverix.blur.application.AdsManager;
import com.selverix.blur.application.BillingHolder;
import com.selverix.blur.application.RemoteConfigManager;
import com.selverix.blur.model.Source;

import app.util.AnalyticsLogger;
import app.util.MemoryUtils;
import app.util.SocialLinks;

import java.util.Locale;

public class ProDoubleDialogWeekly implements ClosableDialog {

    /**
     * Literal token that String.replace swaps out in the bottom close text; it has the shape of a
     * positional format argument.
     */
    public static final String PLACEHOLDER = "%1$s";
    private Activity parentActivity;
    private Dialog mDialog;
    private ImageView closeButton;
    private LinearLayout proButton;
    private BillingHolder.SkuPrices skuPrices;
    /**
     * Set through setShowAds and read in showAdsAndClose to decide whether an ad runs before
     * closing; by default the dialogs close without an ad.
     */
    private boolean showAds = false;
    private Source rootSource;
    /**
     * A no-op by default, so closing works even if setOnCloseHandler is never called; close
     * invokes it with a null view, so a replacement handler must not use its argument.
     */
    private View.OnClickListener closeHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    public ProDoubleDialogWeekly(Activity parentActivity,
                                 final Dialog parentDialog,
                                 BillingHolder.SkuPrices skuPrices,
                                 Source rootSource,
                                 final RemoteConfigManager remoteConfig) {
        this.parentActivity = parentActivity;
        this.skuPrices = skuPrices;
        this.rootSource = rootSource;
        mDialog = new Dialog(parentActivity, R.style.df_dialog);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mDialog.setContentView(R.layout.df_tmpl_pro_enterprice_dialog_double_weekly);
        final Window window = mDialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER;
        window.setAttributes(wlp);
        mDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        closeButton = mDialog.findViewById(R.id.imgClose);
        proButton = mDialog.findViewById(R.id.btnPro);
        // One listener serves the top close icon and, when botanic mode is on, the bottom close
        // text, so both take the same ad-then-close path.
        View.OnClickListener closeClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAdsAndClose(ProDoubleDialogWeekly.this.mDialog, parentDialog);
            }
        };
        closeButton.setOnClickListener(closeClick);

        proButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the weekly trial purchase; the second tag is the root source name with a
                // literal _DOUBLE suffix, so a root source named X yields "X_DOUBLE".
                AdsManager.getInstance(getParentActivity(ProDoubleDialogWeekly.this)).purchaseWeeklyTrial(getParentActivity(ProDoubleDialogWeekly.this), Source.PRO_DOUBLE_DIALOG.toString(), getRootSource(ProDoubleDialogWeekly.this).toString() + "_DOUBLE");
            }
        });
        mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                // Returning true consumes back, so the default cancel never runs. When fallback is
                // enabled and memory suffices, back only logs an event and the dialog stays open.
                // Other keys return false and keep default handling. Only the release of back acts.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() != KeyEvent.ACTION_UP) {
                        return true;
                    }
                    // Back is blocked only when all three hold: a config object exists, the
                    // disable-back switch is on, and MemoryUtils reports enough total memory. If
                    // any one fails, back falls through to the normal ad-then-close path.
                    if (remoteConfig != null && remoteConfig.isDisableBackForProEnabled() && MemoryUtils.hasEnoughTotalMemory(remoteConfig, getParentActivity(ProDoubleDialogWeekly.this))) {
                        // Each lookup is null-checked, so a missing context, manager or analytics
                        // object only skips the event, and back is still consumed.
                        if (getDialog(ProDoubleDialogWeekly.this).getContext() != null) {
                            AdsManager interstitialAdMgr = AdsManager.getInstance(getDialog(ProDoubleDialogWeekly.this).getContext());
                            if (interstitialAdMgr != null) {
                                AnalyticsLogger analytics = interstitialAdMgr.getAnalytics();
                                if (analytics != null) {
                                    analytics.logEvent("disable_back_for_pro");
                                }
                            }
                        }
                    } else {
                        showAdsAndClose(ProDoubleDialogWeekly.this.mDialog, parentDialog);
                    }
                    return true;
                }
                return false;
            }
        });

        // With the watermark switch off, the header gets the alternate header string.
        if (!remoteConfig.isWatermarkEnabled()) {
            TextView header = mDialog.findViewById(R.id.textView32);
            header.setText(mDialog.getContext().getString(R.string.pro_dialog_header_2));
        }

        TextView yearlyOffer = mDialog.findViewById(R.id.textClose);
        // Plain replace fills only the exact token with the weekly trial price; any other format
        // markers in the text stay as they are.
        yearlyOffer.setText(yearlyOffer.getText().toString().replace(PLACEHOLDER, skuPrices.getTrialV2WeeklyPrice()));

        TextView termsOfService = mDialog.findViewById(R.id.tosText);
        termsOfService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                termsOfServiceClick(ProDoubleDialogWeekly.this, v.getContext());
            }
        });
        TextView privacyPolicy = mDialog.findViewById(R.id.policyText);
        privacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                privacyPolicyClick(ProDoubleDialogWeekly.this, v.getContext());
            }
        });

        TextView unsubscribeNotice = mDialog.findViewById(R.id.textUnsubscribe);
        unsubscribeNotice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unsubscribeClick(ProDoubleDialogWeekly.this, v.getContext());
                AdsManager.getInstance(v.getContext()).getAnalytics().logItem(100, "unsubscribe_event");
                if (parentActivity != null) {
                    SharedPreferences sharedPreferences = parentActivity.getSharedPreferences("com.example.blur", Context.MODE_PRIVATE);
                    sharedPreferences.edit().putBoolean("how_to_unsubscribe_clicked", true).commit();
                }
            }
        });

        if (!remoteConfig.isWatermarkEnabled()) {
            TextView header = mDialog.findViewById(R.id.textView32);
            header.setText(mDialog.getContext().getString(R.string.pro_dialog_header_2));
        }

        // Formatted here with the fallback price, but setPrice below sets this view's text again
        // whenever the activity is non-null.
        final TextView fallbackText = mDialog.findViewById(R.id.textWeeklyFallback);
        fallbackText.setText(String.format(fallbackText.getText().toString(), skuPrices.getProFallbackPrice()));

        mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Runs on every show, so the pro button animation starts only once the window is
                // visible.
                SocialLinks.animateIfEnabled(getParentActivity(ProDoubleDialogWeekly.this), getDialog(ProDoubleDialogWeekly.this).findViewById(R.id.btnPro), remoteConfig);
            }
        });

        makeAnimation(mDialog);

        DialogUtil.enableImmersiveMode(mDialog, parentActivity, remoteConfig);

        // setPrice receives the same view that the fallback price just filled.
        setPrice(this.parentActivity, skuPrices, remoteConfig, fallbackText);
        // Botanic mode needs the pro-double switch. A null or after-intro root source also needs
        // the intro switch, while any other source enables it with no further check. For example,
        // AFTER_INTRO_FULL with the intro switch off keeps the top close icon.
        if (remoteConfig.isBotanicModeEnabledProDouble()) {
            if (rootSource == null || rootSource == Source.AFTER_INTRO_FULL) {
                if (remoteConfig.isIntroBotanicModeEnabled()) {
                    enableBotanic(closeClick);
                }
            } else {
                enableBotanic(closeClick);
            }
        }
        if (remoteConfig.isTryFreeEnabled()) {
            TextView tryFreeText = mDialog.findViewById(R.id.textTryFree);
            // getLanguage gives only the language code, so any code not starting with "en" gets
            // the alternate try-free label.
            if (!Locale.getDefault().getLanguage().startsWith("en")) {
                tryFreeText.setText(mDialog.getContext().getResources().getString(R.string.common_label_try_free_ex));
            } else {
                tryFreeText.setText(mDialog.getContext().getResources().getString(R.string.common_label_try_free));
            }
        }
    }

    /**
     * Static entry point that lets the ad listener subclass reach the private close.
     */
    public static void closeAfterAd(ProDoubleDialogWeekly proDoubleDialog, DialogInterface dialog, Dialog parentDialog) {
        proDoubleDialog.close(dialog, parentDialog);
    }

    /**
     * Dismisses this dialog, then the parent, then notifies the close handler with a null view;
     * parentDialog must be non-null here.
     */
    private void close(DialogInterface dialog, Dialog parentDialog) {
        dialog.dismiss();
        parentDialog.dismiss();
        closeHandler.onClick(null);
    }

    public static void termsOfServiceClick(ProDoubleDialogWeekly dialog, Context context) {
        dialog.openTermsOfService(context);
    }

    public static void privacyPolicyClick(ProDoubleDialogWeekly dialog, Context context) {
        dialog.openPrivacyPolicyClick(context);
    }

    public static void unsubscribeClick(ProDoubleDialogWeekly dialog, Context context) {
        dialog.openUnsubscribe(context);
    }

    /**
     * Static accessors that the constructor's anonymous listeners use to reach private fields.
     */
    public static Dialog getDialog(ProDoubleDialogWeekly dialog) {
        return dialog.mDialog;
    }

    public static Activity getParentActivity(ProDoubleDialogWeekly dialog) {
        return dialog.parentActivity;
    }

    public static Source getRootSource(ProDoubleDialogWeekly dialog) {
        return dialog.rootSource;
    }

    /**
     * Slides seven background cards left and back again over a distance of the screen width plus a
     * ninth of it. Each pass takes ten seconds, with 20 repeats after the first run. For example,
     * a width of 1080 px gives an offset of 1080 + 120 = 1200 px.
     */
    private void makeAnimation(Dialog dialog) {
        final DisplayMetrics metrics = new DisplayMetrics();
        parentActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int[] ids = new int[]{R.id.imageBg1,
                R.id.imageBg5,
                R.id.imageBg3,
                R.id.imageBg8,
                R.id.imageBg4,
                R.id.imageBg2,
                R.id.imageBg9};

        // The bound 7 matches the length of the ids array; adding or removing an id means changing
        // both.
        for (int i = 0; i < 7; i++) {
            CardView card = dialog.findViewById(ids[i]);
            float offset = metrics.widthPixels + (float) metrics.widthPixels / 9;
            Animation animation = new TranslateAnimation(0, -offset, 0, 0);
            animation.setDuration(10000);
            animation.setRepeatCount(20);
            // In reverse mode the repeats alternate direction. With 21 runs in all, the last one
            // plays forward, and setFillAfter keeps each card shifted left by the full offset once
            // the runs end.
            animation.setRepeatMode(Animation.REVERSE);
            animation.setFillAfter(true);
            card.startAnimation(animation);
        }
    }

    /**
     * Any failure to start the view intent, such as no activity able to handle it, is recorded to
     * Crashlytics instead of crashing the click.
     */
    private void openPolicyClick(Context context, String policyLink) {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(policyLink));
            context.startActivity(browserIntent);
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Same launch-and-record pattern as openPolicyClick, with a fixed link.
     */
    private void openPrivacyPolicyClick(Context context) {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse("https://legal.example/privacy-policy.html"));
            context.startActivity(browserIntent);
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    private void openTermsOfService(Context context) {
        openPolicyClick(context, "https://legal.example/terms-of-service.html");
    }

    /**
     * Opens a fixed support link with the same failure handling.
     */
    private void openUnsubscribe(Context context) {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse("https://support.google.com/googleplay/answer/7018481"));
            context.startActivity(browserIntent);
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    // Hides the top close icon and shows the bottom close text instead.
    public void enableBotanic(View.OnClickListener closeClick) {
        // The bottom text reuses the constructor's close listener, so it keeps the ad-then-close
        // behaviour of the icon it replaces.
        final View closeBtnBtm = mDialog.findViewById(R.id.textClose);
        closeButton.setVisibility(View.GONE);
        closeBtnBtm.setVisibility(View.VISIBLE);
        mDialog.findViewById(R.id.imgCloseStub).setVisibility(View.VISIBLE);
        closeBtnBtm.setOnClickListener(closeClick);
    }

    @Override
    public boolean isShowing() {
        return mDialog != null && mDialog.isShowing();
    }

    @Override
    public void setOnCloseHandler(View.OnClickListener handler) {
        this.closeHandler = handler;
    }

    /**
     * Builds a bold prefix, then ", " plus the lowercased per-wish label formatted with the weekly
     * trial price, then a space, the per-week label and a trailing space. The text is lowercased
     * before formatting, so the price keeps its own case. Nothing changes when the activity is
     * null.
     */
    public void setPrice(Activity parentActivity, BillingHolder.SkuPrices skuPrices, RemoteConfigManager remoteConfig, TextView textFallbackPerWeek) {
        if (parentActivity != null) {
            String forOnlyText = parentActivity.getResources().getString(R.string.pro_dialog_text_for_only);
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            ssb.append(forOnlyText);
            // The span is set before the later appends and is exclusive at both ends, so only the
            // prefix is bold.
            ssb.setSpan(
                    new StyleSpan(Typeface.BOLD),
                    0,
                    ssb.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // toLowerCase here uses the default locale.
            String forAWish = parentActivity.getResources().getString(R.string.common_label_per_a_wish).toLowerCase();

            ssb.append(", ");
            ssb.append(String.format(forAWish, skuPrices.getTrialV2WeeklyPrice()));

            String forWeek = parentActivity.getResources().getString(R.string.common_label_per_a_week);

            // The short per-week label is used only when the switch is on and the language is
            // English; other languages keep the full label.
            if (remoteConfig != null && remoteConfig.isProShortTextEnabled()) {
                if (Locale.getDefault().getLanguage().startsWith("en")) {
                    forWeek = parentActivity.getResources().getString(R.string.common_label_per_week_short);
                }
            }
            ssb.append(" ");
            ssb.append(forWeek);
            ssb.append(" ");

            textFallbackPerWeek.setText(ssb);
        }
    }

    @Override
    public void setShowAds(boolean showAds) {
        this.showAds = showAds;
    }

    @Override
    public void show() {
        mDialog.show();
    }

    @Override
    public void close() {
        // Dismisses only this dialog; unlike the close-button path, it leaves the parent open,
        // shows no ad and does not call the close handler.
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    public void showAdsAndClose(final DialogInterface dialog, final Dialog parentDialog) {
        if (showAds) {
            AdsManager manager = AdsManager.getInstance(mDialog.getContext());
            AdCloseListener listener = new AdCloseListener(manager) {
                @Override
                public void onAdClosed() {
                    // The base listener's handling runs before both dialogs are dismissed.
                    super.onAdClosed();
                    ProDoubleDialogWeekly.closeAfterAd(ProDoubleDialogWeekly.this, dialog, parentDialog);
                }
            };
            manager.showProAd(listener, parentActivity);
        } else {
            close(dialog, parentDialog);
        }
    }
}
