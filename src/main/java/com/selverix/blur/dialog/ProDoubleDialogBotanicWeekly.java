/*
 * Builds a full-screen subscription offer that sells a weekly trial and sits over a host dialog
 * passed in by the caller. The constructor does all the setup: it inflates the layout, fills the
 * price line through setPrice, styles or rewrites the headline, and wires the close, legal-link,
 * purchase and Back handlers. Every user close route funnels into showAdsAndClose. That method
 * reads showAds at that moment and may show an ad before close dismisses both dialogs and calls
 * the close handler, so setShowAds and setOnCloseHandler should be called before show.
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

public class ProDoubleDialogBotanicWeekly implements ClosableDialog {
    /**
     * Starts as a no-op so close can call it without a null check; setOnCloseHandler replaces it,
     * and only the last handler set is called.
     */
    private View.OnClickListener closeHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //do nothing by default
        }
    };

    /**
     * Its string form, plus a "_BOTANIC" suffix, is sent with each purchase, so it must be
     * non-null by the time the purchase button is pressed.
     */
    private Source rootSource;
    private BillingHolder.SkuPrices skuPrices;
    private Dialog mDialog;
    private Activity parentActivity;
    /**
     * Off by default, so closing goes straight to close without an ad until setShowAds(true) is
     * called.
     */
    private boolean showAds = false;
    private ImageView closeButton;
    private LinearLayout proButton;


    public static final String PLACEHOLDER = "%1$s";

    /**
     * parentDialog is the host dialog that is dismissed together with this one. isNewUser switches
     * the headline to the free-week text and skips the gradient.
     */
    public ProDoubleDialogBotanicWeekly(final Activity activity,
                                        final Dialog parentDialog,
                                        final BillingHolder.SkuPrices skuPrices,
                                        final Source rootSource,
                                        final RemoteConfigManager remoteConfig,
                                        boolean isNewUser) {


        this.parentActivity = activity;
        this.skuPrices = skuPrices;
        this.rootSource = rootSource;
        this.mDialog = new Dialog(parentActivity, R.style.ProDialogTheme2);
        // The title feature must be requested before setContentView, because the framework rejects
        // window features once content has been added.
        this.mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.mDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.mDialog.setContentView(R.layout.pro_dialog_double2_botanic_weekly);
        Window window = this.mDialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER;
        window.setAttributes(wlp);
        // Centre gravity plus a match-parent size on both axes makes the window cover the whole
        // screen.
        this.mDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);

        // The cross and the close button share one route, so either may show an ad and both also
        // dismiss the host dialog.
        this.mDialog.findViewById(R.id.pro_close_cross).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAdsAndClose(mDialog, parentDialog);
            }
        });

        this.mDialog.findViewById(R.id.pro_close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAdsAndClose(mDialog, parentDialog);
            }
        });

        this.mDialog.findViewById(R.id.terms_of_use).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewTermsOfService(ProDoubleDialogBotanicWeekly.this, v.getContext());
            }
        });

        this.mDialog.findViewById(R.id.privacy_policy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPrivacyPolicy(ProDoubleDialogBotanicWeekly.this, v.getContext());
            }
        });

        // Runs on every show, so the purchase button animation, if remote config allows it, starts
        // once the window is visible.
        this.mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                SocialLinks.animateIfEnabled(getParentActivity(), mDialog.findViewById(R.id.pro_dialog_weekly_purchase_button), remoteConfig);
            }
        });

        TextView proPrice = this.mDialog.findViewById(R.id.pro_price);
        // Fills the price line before the dialog is shown; with a null activity the field keeps
        // its layout text.
        setPrice(activity, skuPrices, remoteConfig, proPrice);

        TextView headline = this.mDialog.findViewById(R.id.pro_year_disconunt);
        // The gradient is sized from the width of the week string, not the headline's own text.
        // For example, a 200 px width and a 60 px text size give a diagonal gradient from (0,0) to
        // (200,60), and CLAMP paints any glyphs past 200 px in the second colour.
        float width = headline.getPaint().measureText(activity.getResources().getString(R.string.week));

        Shader textShader = new LinearGradient(0, 0, width, headline.getTextSize(),
                new int[]{
                        Color.parseColor("#0074b6"),
                        Color.parseColor("#0cf1f1"),


                }, null, Shader.TileMode.CLAMP);

        // Only returning users get the gradient; for new users the headline is rewritten below and
        // drawn without this shader.
        if (!isNewUser) {
            headline.getPaint().setShader(textShader);
        }

        // Any language code starting with "en" gets the English-specific string and every other
        // language gets the generic one, so "en" picks the _en text and "de" picks the other.
        if (remoteConfig != null && remoteConfig.isTryFreeEnabled()) {
            TextView freeTitle = this.mDialog.findViewById(R.id.pro_dialog_free_text2);

            Locale current = Locale.getDefault();
            String language = current.getLanguage();

            if (!language.startsWith("en")) {
                freeTitle.setText(mDialog.getContext().getResources().getString(R.string.pro_try_free_small));
            } else {
                freeTitle.setText(mDialog.getContext().getResources().getString(R.string.pro_try_free_small_en));
            }
        }

        //change title to try free
        if (isNewUser) {
            // This is the same view as the headline above, so the free-week text replaces whatever
            // text it had in the layout.
            TextView freeWeekTitle = this.mDialog.findViewById(R.id.pro_year_disconunt);
            TextView trialSubtitle = this.mDialog.findViewById(R.id.pro_trial_subtitle);
            freeWeekTitle.setText(R.string.pro_dialog_double_try_free_week);
            trialSubtitle.setText(R.string.pro_dialog_after_7_days);

        }

        this.mDialog.findViewById(R.id.pro_dialog_weekly_purchase_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The purchase names this dialog as the source and the root source plus "_BOTANIC"
                // as the placement, so a root source whose string is X is reported as X_BOTANIC.
                AdsManager.getInstance(getParentActivity()).purchaseWeeklyTrial(getParentActivity(), Source.PRO_DOUBLE_DIALOG.toString(), getRootSource().toString() + "_BOTANIC");


            }
        });

        this.mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(final DialogInterface dialogInterface, int keyCode, final KeyEvent event) {
                // Back is always consumed by returning true, so the default cancel never runs. Only
                // its release acts: the press is either ignored and logged, or it takes the normal
                // close path.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() != KeyEvent.ACTION_UP) {
                        return true;
                    }
                    // Back is blocked only when all three conditions hold: config is present, its
                    // disable-back flag is on, and MemoryUtils reports enough memory. The dialog
                    // then stays open, and the event is logged where an ads manager and analytics
                    // exist.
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
                        // mDialog is the dialog this listener is attached to, so this is the same
                        // close route the buttons use.
                        showAdsAndClose(mDialog, parentDialog);

                        return true;
                    }
                }

                // Other keys are left to the dialog's default handling.
                return false;
            }
        });

        // Runs last, after the content view and all listeners are in place.
        DialogUtil.enableImmersiveMode(mDialog, parentActivity, remoteConfig);
    }

    /**
     * Dismisses this dialog, then the host dialog, then notifies the handler with a null view, so
     * handlers must not read that argument.
     */
    private void close(DialogInterface dialog, Dialog parentDialog) {
        // parentDialog must be non-null, otherwise the call below throws before the handler is
        // notified.
        dialog.dismiss();
        parentDialog.dismiss();

        //notify close handler
        closeHandler.onClick(null);
    }

    @Override
    public boolean isShowing() {
        // Reports false rather than throwing when mDialog is null.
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
     * Slides each of the seven stamp cards left by one screen width plus a ninth, then back. On a
     * 1080 px screen the target is -1080 - 120 = -1200 px. Each pass takes 10 s, and 20 repeats in
     * REVERSE mode make 21 passes that end on a leftward pass, where fillAfter holds the card.
     * Each id must resolve to a card in the layout, or startAnimation throws.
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
     * Static entry points used by the click listeners; each forwards to the instance's private
     * opener.
     */
    public static void viewTermsOfService(ProDoubleDialogBotanicWeekly helper, Context context) {
        helper.openTermsOfService(context);
    }

    public static void viewPrivacyPolicy(ProDoubleDialogBotanicWeekly helper, Context context) {
        helper.openPrivacyPolicyClick(context);
    }

    /**
     * Follows the same open-and-record pattern as openPolicyClick for a fixed help page.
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




    @Override
    public void setShowAds(boolean showAds) {
        // Read at close time rather than at construction, so it may be changed while the dialog is
        // showing.
        this.showAds = showAds;
    }

    @Override
    public void close() {
        // Unlike the private close, this dismisses only this dialog, with no host dismissal, no ad
        // and no close handler call.
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    @Override
    public void show() {
        mDialog.show();
    }

    /**
     * Builds the price line as a bold title, a separator, the weekly price and a subtitle. For
     * example, title T, pattern "%1$s per week" and price 2.99 give "T, 2.99 per week S " with
     * only T in bold.
     */
    public void setPrice(Activity parentActivity, BillingHolder.SkuPrices skuPrices, RemoteConfigManager remoteConfig, TextView textField) {
        if (parentActivity != null) {
            String text = parentActivity.getResources().getString(R.string.pro_dialog_owner_title);
            boolean changedToTrialText = false;


            // The trial title variant switches the separator below from ", " to a single space.
            if (remoteConfig != null && remoteConfig.isChangeTrialEnabled()) {
                text = parentActivity.getResources().getString(R.string.pro_dialog_owner_title_prise_user);
                changedToTrialText = true;
            }
            SpannableStringBuilder builder = new SpannableStringBuilder();

            builder.append(text);
            // The span is set before anything else is appended, and EXCLUSIVE_EXCLUSIVE keeps it
            // from growing, so only the title is bold.
            builder.setSpan(new StyleSpan(Typeface.BOLD), 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            String price = parentActivity.getResources().getString(R.string.pro_dialog_owner_week_price_text);
            // Lowercased before formatting, so the price value itself keeps its case; the
            // no-argument form uses the default locale.
            price = price.toLowerCase();

            if (!changedToTrialText) {

                builder.append(", ");
            } else {
                builder.append(" ");
            }

            // The price string is used as a format pattern, and the weekly trial price (the plan
            // this dialog buys) fills its first argument.
            builder.append(String.format(price, skuPrices.getTrialV2WeeklyPrice()));

            String subtitle = parentActivity.getResources().getString(R.string.pro_subtitle_no_n);

            //short text is only used for english locales
            if (remoteConfig != null && remoteConfig.isProShortTextEnabled()) {
                Locale current = Locale.getDefault();
                String language = current.getLanguage();

                if (language.startsWith("en")) {
                    subtitle = parentActivity.getResources().getString(R.string.pro_no_n);
                }
            }

            // The subtitle is wrapped in spaces, which leaves a trailing space at the end of the
            // text.
            builder.append(" ");
            builder.append(subtitle);
            builder.append(" ");

            textField.setText(builder);
        }
    }



    public void showAdsAndClose(final DialogInterface dialog, final Dialog parentDialog) {
        // With ads on, dismissal waits for the ad's close callback: the base callback runs first,
        // then both dialogs are dismissed. Otherwise close runs at once.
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
