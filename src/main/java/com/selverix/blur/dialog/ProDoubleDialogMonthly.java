/*
 * Builds a full-screen subscription offer that sells a monthly trial over a host dialog supplied
 * by the caller. In botanic mode it swaps its close control for a trial-text button. The
 * constructor inflates the layout, wires the close, purchase, Back, legal and unsubscribe
 * handlers, fills two price texts, starts the stamp animations and applies the remote config
 * switches. remoteConfig must be non-null here, since several of its flags are read without a
 * check. User close routes funnel into showAdsAndClose, which may show an ad before close
 * dismisses both dialogs and calls the close handler.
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

public class ProDoubleDialogMonthly implements ClosableDialog {
    /**
     * A no-op default lets close call the handler without a null check; setOnCloseHandler swaps
     * it, and only the last handler set is kept.
     */
    private View.OnClickListener closeHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //do nothing by default
        }
    };

    /**
     * Its string form plus "_DOUBLE" is sent with each purchase, so it must be non-null by the
     * time the pro button is pressed.
     */
    private Source rootSource;
    private BillingHolder.SkuPrices skuPrices;
    private Dialog mDialog;
    private Activity parentActivity;
    /**
     * Off by default, so closing skips the ad until setShowAds(true) is called.
     */
    private boolean showAds = false;
    /**
     * Held as a field so enableBotanic can hide the close button after the constructor has wired
     * it.
     */
    private ImageView closeButton;
    private LinearLayout proButton;


    /**
     * Literal token that is replaced in the trial_2 text with the monthly trial price.
     */
    public static final String PLACEHOLDER = "%1$s";

    public ProDoubleDialogMonthly(final Activity activity,
                                  final Dialog parentDialog,
                                  final BillingHolder.SkuPrices skuPrices,
                                  final Source rootSource,
                                  final RemoteConfigManager remoteConfig) {
        this.parentActivity = activity;
        this.skuPrices = skuPrices;
        this.rootSource = rootSource;
        this.mDialog = new Dialog(parentActivity, R.style.ProDialogTheme2);
        // Must come before setContentView, since window features cannot be requested after content
        // is added.
        this.mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.mDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.mDialog.setContentView(R.layout.pro_dialog_double2_monthly);
        Window window = this.mDialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER;
        window.setAttributes(wlp);
        this.mDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        // Both views must exist in the layout; a missing id would make the setOnClickListener
        // calls below throw.
        closeButton = this.mDialog.findViewById(R.id.pro_close_button);
        proButton =  this.mDialog.findViewById(R.id.pro_button);

        // One listener is shared by the close button and, in botanic mode, the trial text, so both
        // take the same ad-then-close route.
        View.OnClickListener onCancel = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAdsAndClose(mDialog, parentDialog);
            }
        };

        closeButton.setOnClickListener(onCancel);

        proButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports this dialog as the source and the root source plus "_DOUBLE" as the
                // placement, so a root source whose string is X becomes X_DOUBLE.
                AdsManager.getInstance(getParentActivity()).purchaseMonthlyTrial(getParentActivity(), Source.PRO_DOUBLE_DIALOG.toString(), getRootSource().toString() + "_DOUBLE");


            }
        });

        this.mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(final DialogInterface dialogInterface, int keyCode, final KeyEvent event) {
                // Back is always consumed by returning true, so the default cancel never runs.
                // Only its release acts, so one press acts once.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() != KeyEvent.ACTION_UP) {
                        return true;
                    }
                    // Back is blocked only when config is present, its disable-back flag is on and
                    // MemoryUtils reports enough memory. The dialog then stays open, and the event
                    // is logged where an ads manager and analytics exist.
                    if (remoteConfig != null && remoteConfig.isDisableBackForProEnabled() && MemoryUtils.hasEnoughTotalMemory(remoteConfig, getParentActivity())) {
                        if (getDialog().getContext() != null) {
                            AdsManager ads = AdsManager.getInstance(getDialog().getContext());

                            if (ads != null) {
                                AnalyticsLogger analytics = ads.getAnalytics();

                                if (analytics != null) {
                                    analytics.logEvent("disable_back_for_pro");
                                }
                            }
                        }

                        return true;
                    } else {
                        // dialogInterface is this dialog, so this matches the close route the
                        // buttons use.
                        showAdsAndClose(dialogInterface, parentDialog);

                        return true;
                    }
                }

                return false;
            }
        });

        // The watermark notice text is set only when the watermark is off; otherwise the layout
        // text stays.
        if (!remoteConfig.isWatermarkEnabled()) {
            TextView watermarkDisabled = mDialog.findViewById(R.id.watermark_disabled);
            watermarkDisabled.setText(mDialog.getContext().getString(R.string.watermark_disabled));
        }


        TextView trialText = this.mDialog.findViewById(R.id.trial_2);
        String trialValue = trialText.getText().toString();

        // A literal replace leaves any other percent signs in the layout text untouched; "Then
        // %1$s" with a price of 9.99 becomes "Then 9.99".
        trialValue =  trialValue.replace(PLACEHOLDER, skuPrices.getTrialV6MonthlyPrice() );
        trialText.setText(trialValue);



        TextView termsOfUseButton = this.mDialog.findViewById(R.id.pro_dialog_terms);
        termsOfUseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewTermsOfService(ProDoubleDialogMonthly.this, v.getContext());
            }
        });

        TextView privacyPolicyButton = this.mDialog.findViewById(R.id.pro_dialog_privacy);
        privacyPolicyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPrivacyPolicy(ProDoubleDialogMonthly.this, v.getContext());
            }
        });

        TextView unsubscribe = this.mDialog.findViewById(R.id.pro_dialog_unsubscribe);
        unsubscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the help page, logs an analytics item with the value 100, and records in
                // private preferences that this link was clicked.
                viewUnsubscribe(ProDoubleDialogMonthly.this, v.getContext());

                AdsManager mng = AdsManager.getInstance(v.getContext());

                mng.getAnalytics().logItem(100, "unsubscribe_event");

                //save click in storage

                if (parentActivity != null) {
                    SharedPreferences preferences = parentActivity.getSharedPreferences("com.example.blur", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("how_to_unsubscribe_clicked", true);
                    // commit writes synchronously and returns only after the flag is stored,
                    // unlike apply.
                    editor.commit();
                }
            }
        });

        if (!remoteConfig.isWatermarkEnabled()) {
            TextView watermarkDisabled = mDialog.findViewById(R.id.watermark_disabled);
            watermarkDisabled.setText(mDialog.getContext().getString(R.string.watermark_disabled));
        }

        TextView mainButtonPrice = this.mDialog.findViewById(R.id.pro_dialog_purchase_button_price);
        // The layout text is treated as a format pattern and filled with the price of the monthly
        // trial this dialog buys.
        mainButtonPrice.setText(String.format(mainButtonPrice.getText().toString(), skuPrices.getTrialV6MonthlyPrice()));

        // Runs on every show, so the pro button animation, when config enables it, starts once the
        // window is visible.
        this.mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                SocialLinks.animateIfEnabled(getParentActivity(), mDialog.findViewById(R.id.pro_button), remoteConfig);
            }
        });

        // The stamp animations are set up here at construction, before show is called.
        makeAnimation(mDialog);


        DialogUtil.enableImmersiveMode(mDialog, parentActivity, remoteConfig);

        // When the activity is non-null, this replaces the formatted text set on the same view
        // above with the full title-and-price line.
        setPrice(activity, skuPrices, remoteConfig, mainButtonPrice);

        // Botanic mode needs the pro-double flag. For a null root source or AFTER_INTRO_FULL it
        // also needs the intro flag, while any other source enables it directly; for example,
        // AFTER_INTRO_FULL with the intro flag off keeps the normal close button.
        if (remoteConfig.isBotanicModeEnabledProDouble()) {
            if (rootSource == null || rootSource == Source.AFTER_INTRO_FULL) {
                if (remoteConfig.isIntroBotanicModeEnabled()) enableBotanic(onCancel);
            } else {
                enableBotanic(onCancel);
            }
        }

        // Language codes starting with "en" get the English-specific string; all others, such as
        // "fr", get the generic one.
        if (remoteConfig.isTryFreeEnabled()) {
            TextView freeTitle = this.mDialog.findViewById(R.id.pro_trial_title);
            Locale current = Locale.getDefault();
            String language = current.getLanguage();

            if (!language.startsWith("en")) {
                freeTitle.setText(mDialog.getContext().getResources().getString(R.string.pro_try_free_small));
            } else {
                freeTitle.setText(mDialog.getContext().getResources().getString(R.string.pro_try_free_small_en));
            }
        }
    }

    /**
     * Dismisses this dialog, then the host dialog, then notifies the handler with a null view, so
     * handlers must not read that argument.
     */
    private void close(DialogInterface dialog, Dialog parentDialog) {
        // parentDialog must be non-null, or this throws before the handler is notified.
        dialog.dismiss();
        parentDialog.dismiss();

        //notify close handler
        closeHandler.onClick(null);
    }

    @Override
    public boolean isShowing() {
        // Reports false instead of throwing when no dialog exists.
        return this.mDialog != null && this.mDialog.isShowing();
    }

    private Dialog getDialog() {
        return this.mDialog;
    }

    private Activity getParentActivity() {
        return parentActivity;
    }

    private Source getRootSource() {
        return rootSource;
    }

    @Override
    public void setOnCloseHandler(View.OnClickListener onClick) {
        closeHandler = onClick;
    }

    /**
     * Slides each of the seven stamp cards left by a screen width plus a ninth, then back. On a
     * 720 px screen the target is -720 - 80 = -800 px. Each pass takes 10 s, and REVERSE with 20
     * repeats gives 21 passes, about 210 s, ending on a leftward pass where fillAfter holds the
     * card. All seven ids must resolve to cards.
     */
    private void makeAnimation(Dialog dialog) {
        DisplayMetrics metrics = new DisplayMetrics();
        parentActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int[] elementID = new int[]{
                R.id.pro_dialog_stamp_1,
                R.id.pro_dialog_stamp_2,
                R.id.pro_dialog_stamp_3,
                R.id.pro_dialog_stamp_4,
                R.id.pro_dialog_stamp_5,
                R.id.pro_dialog_stamp_6,
                R.id.pro_dialog_stamp_7,
        };

        for (int id : elementID) {
            CardView item = dialog.findViewById(id);

            float screensize = metrics.widthPixels;

            Animation animation = new TranslateAnimation(0.0f, -screensize - (screensize / 9), 0.0f, 0.0f);

            animation.setDuration(10000); // animation duration
            animation.setRepeatCount(20); // animation repeat count
            animation.setRepeatMode(Animation.REVERSE); // repeat animation (left to right, right to left)
            animation.setFillAfter(true);

            item.startAnimation(animation);
        }
    }

    //open policy click
    private void openPolicyClick(Context context, String str) {
        // Any failure, such as no app being able to open the link, is recorded to Crashlytics and
        // swallowed, so the dialog stays open.
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(str));
            context.startActivity(i);
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    //open privacy policy click
    private void openPrivacyPolicyClick(Context context) {
        // Follows the same open-and-record pattern as openPolicyClick, with the address fixed
        // inline.
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("https://photo-editor.example/privacy-policy.html"));
            context.startActivity(i);
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    //open terms of service
    private void openTermsOfService(Context context) {
        openPolicyClick(context, "https://photo-editor.example/terms-of-service.html");
    }

    /**
     * Static entry points for the click listeners; each forwards to a private instance opener.
     */
    public static void viewTermsOfService(ProDoubleDialogMonthly helper, Context context) {
        helper.openTermsOfService(context);
    }

    public static void viewPrivacyPolicy(ProDoubleDialogMonthly helper, Context context) {
        helper.openPrivacyPolicyClick(context);
    }

    public static void viewUnsubscribe(ProDoubleDialogMonthly helper, Context context) {
        helper.openUnsubscribe(context);
    }

    /**
     * Follows the same open-and-record pattern for the fixed help page behind the unsubscribe
     * link.
     */
    private void openUnsubscribe(Context context) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("https://support.google.com/googleplay/answer/7018481"));
            context.startActivity(i);
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Hides the normal close button, shows the trial text and the botanic cross, and gives the
     * trial text the shared close listener, so tapping the price text closes the offer.
     */
    public void enableBotanic(View.OnClickListener onCancel) {
        View trialButton = this.mDialog.findViewById(R.id.trial_2);
        closeButton.setVisibility(View.GONE);
        trialButton.setVisibility(View.VISIBLE);
        this.mDialog.findViewById(R.id.botanic_close_cross).setVisibility(View.VISIBLE);
        trialButton.setOnClickListener(onCancel);
    }



    @Override
    public void setShowAds(boolean showAds) {
        // Read at close time, so it can be changed after construction.
        this.showAds = showAds;
    }

    @Override
    public void close() {
        // Dismisses only this dialog, with no host dismissal, ad or close handler call, unlike the
        // private close.
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    @Override
    public void show() {
        mDialog.show();
    }

    /**
     * Builds the line as a bold title, ", ", the monthly price and a subtitle. For example, title
     * T, pattern "%1$s per month" and price 9.99 give "T, 9.99 per month S " with only T in bold.
     * With a null activity nothing changes.
     */
    public void setPrice(Activity parentActivity, BillingHolder.SkuPrices skuPrices, RemoteConfigManager remoteConfig, TextView textField) {

        if (parentActivity != null) {
            String text = parentActivity.getResources().getString(R.string.pro_dialog_owner_title);


            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append(text);
            // The span is set before any further appends and has EXCLUSIVE_EXCLUSIVE bounds, so
            // the bold does not extend over the appended text.
            builder.setSpan(new StyleSpan(Typeface.BOLD), 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            String price = parentActivity.getResources().getString(R.string.pro_dialog_owner_title_price2);
            // Lowercased before formatting, so the price value keeps its case.
            price = price.toLowerCase(Locale.getDefault());
            builder.append(", ");
            // The price string is a format pattern whose first argument is the monthly trial price.
            builder.append(String.format(price, skuPrices.getTrialV6MonthlyPrice()));

            String subtitle = parentActivity.getResources().getString(R.string.pro_subtitle_no_n);

            // The short subtitle replaces the default only for language codes starting with "en";
            // other locales keep the default even with the flag on.
            if (remoteConfig != null && remoteConfig.isProShortTextEnabled()) {
                Locale current = Locale.getDefault();
                String language = current.getLanguage();

                if (language.startsWith("en")) {
                    subtitle = parentActivity.getResources().getString(R.string.pro_no_n);
                }
            }

            // Spaces on both sides of the subtitle leave a trailing space in the text.
            builder.append(" ");
            builder.append(subtitle);
            builder.append(" ");

            textField.setText(builder);
        }
    }



    public void showAdsAndClose(final DialogInterface dialog, final Dialog parentDialog) {
        // With ads on, both dialogs close only in the ad close callback, after the base callback
        // runs; otherwise close runs at once.
        if (showAds) {
            AdsManager mng = AdsManager.getInstance(getDialog().getContext());
            mng.showProAd(new AdCloseListener(AdsManager.getInstance(getDialog().getContext())) {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    close(dialog, parentDialog);
                }
            }, parentActivity);
        } else {
            close(dialog, parentDialog);
        }
    }
}
