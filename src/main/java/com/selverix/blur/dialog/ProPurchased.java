/*
 * Shows a full-screen dialog fragment for users who already have the pro tier, configured through
 * the nested Builder and shown by its buildAndShow. onCreateView inflates the layout, wires the
 * close button, main button, back key, policy links and manage link, starts a sliding animation on
 * seven cards, and sizes the button scroll area from the screen height, remote config and
 * language. Each of the three close paths calls closeHandler first and then dismisses, so the
 * caller's handler runs before the dialog goes away. The double-dialog and ads hooks required by
 * ProDialog do nothing here.
 */
package com.selverix.blur.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import com.selverix.blur.R;
import com.selverix.blur.application.AdsManager;
import com.selverix.blur.application.BillingHolder;
import com.selverix.blur.application.RemoteConfigManager;
import com.selverix.blur.model.Source;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import androidx.appcompat.app.AppCompatActivity;

import app.util.AnalyticsLogger;
import app.util.SocialLinks;

public class ProPurchased extends ProDialog {

    /**
     * Fragment-manager tag that buildAndShow passes when showing this dialog.
     */
    public static final String TAG = "example_dialog";
    /**
     * Shared-preferences flag set to true once the manage link has been tapped.
     */
    public static final String HOW_TO_UNSUBSCRIBE_CLICKED_KEY = "how_to_unsubscribe_clicked";
    private AppCompatActivity activity = null;
    private BillingHolder.SkuPrices skuPrices;
    /**
     * Chooses the window animation in onStart: slide up and down when true, none when false, as
     * set by Builder.disableAnimation.
     */
    private boolean animation = true;
    private ClosableDialog currentProDoubleDialog;
    /**
     * The default is a no-op, so the close paths can call onClick without a null check when no
     * handler is given; the handler always receives a null view.
     */
    private View.OnClickListener closeHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // ignore
        }
    };
    private AnalyticsLogger mNotificationSender;
    /**
     * Keeps each card animation started by makeAnimation so that stopAnimation can cancel them
     * all.
     */
    private List<Animation> animations = new ArrayList<>(10);
    private RemoteConfigManager remoteConfigManager;
    private Source source;


    /**
     * setStyle has to run here, before the dialog window is created, to take effect; it gives a
     * full-screen theme with no title bar.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setStyle(STYLE_NORMAL,
                android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.dialog_pro_purchased, container, false);

        LinearLayout buttonScroll = (LinearLayout) root.findViewById(R.id.dialog_pro_button_scroll);

        //Display Metrics
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Height of the button scroll area starts at about 71% of the screen, for example 1920 /
        // 1.41 = 1361.7, truncated to 1361.
        int screenHeight = (int) (metrics.heightPixels / 1.41);

        // If immersive mode is applied, the area grows by 10%: 1361 + 136.1 gives 1497, because
        // the compound assignment truncates back to int.
        if (DialogUtil.enableImmersiveMode(getDialog(), getActivity(), remoteConfigManager)) {
            screenHeight += 0.1 * screenHeight;
        }

        // Named reference so the anonymous listeners below can reach the fragment's closeHandler
        // and dismiss.
        final ProPurchased purchased = this;
        ((ImageView) root.findViewById(R.id.dialog_pro_close_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                purchased.closeHandler.onClick(null);
                purchased.dismiss();
            }
        });

        ((LinearLayout) root.findViewById(R.id.dialog_pro_button)).setOnClickListener(new View.OnClickListener() {
            // The main button does not start any action here; like the close button, it only runs
            // the handler and dismisses.
            @Override
            public void onClick(View v) {
                purchased.closeHandler.onClick(null);
                purchased.dismiss();
            }
        });

        // Falls back to the shared config from AdsManager when the Builder supplied none; the
        // calls below need a non-null manager.
        if (remoteConfigManager == null) {
            remoteConfigManager = AdsManager.getInstance(root.getContext()).getRemoteConfig();
        }
        // With the watermark disabled, the help text switches to the second help string; the
        // short-text branch further down may replace it again.
        if (!remoteConfigManager.isWatermarkEnabled())
            ((TextView) root.findViewById(R.id.dialog_pro_help_text)).setText(root.getContext().getString(R.string.dialog_pro_purchased_help_2));

        //Animation

        makeAnimation(root, metrics);
        // Acts only on the release of the back key; the press returns false and goes on to normal
        // handling, while the consumed release runs closeHandler before dismissing.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_BACK)
                        && event.getAction() == KeyEvent.ACTION_UP
                ) {
                    purchased.closeHandler.onClick(null);
                    purchased.dismiss();
                    return true;

                } else {
                    return false; // Do not consume the event
                }
            }
        });

        ((TextView) root.findViewById(R.id.termsOfServiceLink)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openTermsOfService(view.getContext());
            }
        });

        ((TextView) root.findViewById(R.id.privacy_policy_link)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPrivacyPolicyClick();
            }
        });

        ((TextView) root.findViewById(R.id.manage_pro)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The click is logged before anything else, so it is counted even when the
                // activity is gone.
                AdsManager.getInstance(view.getContext()).getAnalytics().logEvent(
                        "help_pro_click");

                // ProManage is shown only while the activity is alive; any exception from show is
                // sent to Crashlytics instead of crashing.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    try {
                        new ProManage().show(getActivity().getSupportFragmentManager(), "ProManage");
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }

                // commit writes the flag synchronously, so the preference is stored before the
                // click handler returns.
                if (getActivity() != null) {
                    getActivity().getSharedPreferences(
                            "com.example.blur", Context.MODE_PRIVATE).edit()
                            .putBoolean(HOW_TO_UNSUBSCRIBE_CLICKED_KEY, true)
                            .commit();
                }
            }
        });

        TextView heading = (TextView) root.findViewById(R.id.dialog_pro_purchased_textview3);
        // The font is loaded from assets each time the view is created.
        heading.setTypeface(Typeface.createFromAsset(root.getContext().getAssets(), "fonts/Exo2-SemiBoldExpanded.otf"));

        // Waits until the dialog is visible before passing the main button to
        // SocialLinks.animateIfEnabled.
        getDialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                SocialLinks.animateIfEnabled(getActivity(), root.findViewById(R.id.dialog_pro_button), remoteConfigManager);
            }
        });

        // Called a second time here; its return value is not used, so it has no effect on the
        // height.
        DialogUtil.enableImmersiveMode(getDialog(), getActivity(), remoteConfigManager);
        TextView helpText = (TextView) root.findViewById(R.id.dialog_pro_help_text);

        // There are three cases. With English and short text on, the help text becomes the first
        // help string and the height stays the same. With English and short text off, the height
        // shrinks by 7%. Otherwise, as in other languages or with no config, nothing changes.
        if (remoteConfigManager != null &&
                remoteConfigManager.isProShortTextEnabled() &&
                Locale.getDefault().getLanguage().startsWith("en")
        ) {
            if (getActivity() != null) {
                String str = getActivity().getResources().getString(R.string.dialog_pro_purchased_help_1);
                SpannableStringBuilder strBuilder = new SpannableStringBuilder();
                strBuilder.append(str);
                helpText.setText(strBuilder);
            }
        } else if (remoteConfigManager != null &&
                !remoteConfigManager.isProShortTextEnabled() &&
                Locale.getDefault().getLanguage().startsWith("en")
        ) {
            // Continuing the example: 1497 - 104.79 gives 1392 after truncation.
            screenHeight -= 0.07 * screenHeight;
        }
        // Replaces the layout params from the XML with full width and the computed height in
        // pixels.
        buttonScroll.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                screenHeight));

        return root;
    }

    /**
     * This dialog has no double variant, so it never reports one as showing.
     */
    @Override
    public boolean isProDoubleShowing() {
        return false;
    }

    /**
     * Does nothing, because this dialog has no double dialog to switch to.
     */
    @Override
    public void showDoubleDialog(boolean hideCurrent) {
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    /**
     * Runs each time the fragment starts. getDialog can be null, so the window is touched only
     * when a dialog exists.
     */
    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        // safety check
        if (dialog != null) {
            // Both branches make the window fill the screen; they differ only in the window
            // animation style.
            if(animation) {
                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT);
                dialog.getWindow().setWindowAnimations(
                        R.style.AlertDialogAnimationSlideUpDown);
            }else {
                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT);
                dialog.getWindow().setWindowAnimations(
                        R.style.NoAnimDialog);
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Slides each of the seven cards fully off to the left and back again.
     */
    private void makeAnimation(View root, DisplayMetrics metrics){
        int[] ids = new int[]{
                R.id.dialog_pro_purchased_1,
                R.id.dialog_pro_purchased_2,
                R.id.dialog_pro_purchased_3,
                R.id.dialog_pro_purchased_4,
                R.id.dialog_pro_purchased_5,
                R.id.dialog_pro_purchased_6,
                R.id.dialog_pro_purchased_7
        };

        for (int idResource : ids){
            CardView view = (CardView) root.findViewById(idResource);
            // Moves by the screen width plus a ninth of it: for a width of 1080, the card travels
            // from 0 to -1200 px.
            Animation animation = new TranslateAnimation(0, -metrics.widthPixels
                    - metrics.widthPixels / 9f, 0, 0);
            animation.setDuration(10000);
            // With 20 repeats the animation plays 21 times of 10 s each, and REVERSE makes every
            // other pass slide back; setFillAfter keeps the card at its final position.
            animation.setRepeatCount(20);
            animation.setRepeatMode(Animation.REVERSE);
            animation.setFillAfter(true);
            view.startAnimation(animation);
            animations.add(animation);
        }
    }

    /**
     * Opens the given link with ACTION_VIEW from the supplied context. Any failure, such as no app
     * that can view it, is recorded in Crashlytics instead of being thrown.
     */
    private void openPolicyClick(Context context, String link){
        try{
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(link));
            context.startActivity(browserIntent);
        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Uses the fragment's own startActivity; any exception, including one thrown when the fragment
     * is not attached, is recorded in Crashlytics.
     */
    private void openPrivacyPolicyClick(){
        try{
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse("https://policies.example/privacy-policy.html"));
            startActivity(browserIntent);
        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private void openTermsOfService(Context context){
        openPolicyClick(context,  "https://policies.example/terms-of-service.html");
    }


    /**
     * Cancels every animation stored by makeAnimation.
     */
    private void stopAnimation(){
        for(Animation animation : animations){
            animation.cancel();
        }
    }

    /**
     * Creates the fragment at once and writes each option straight into its fields; the
     * with-methods must be called before buildAndShow.
     */
    public static class Builder implements ProDialogBuilder {

        private ProPurchased proPurchased;

        public Builder(){
            proPurchased = new ProPurchased();
        }

        @Override
        public ProDialogBuilder disableAnimation() {
            // Must be set before buildAndShow, because onStart reads the flag.
            proPurchased.animation = false;
            return this;
        }

        @Override
        public ProPurchased buildAndShow() {
            // Requires withCurrentActivity to have been called first; otherwise activity is null
            // and this call throws.
            proPurchased.show(
                    proPurchased.activity.getSupportFragmentManager(),
                    TAG
            ) ;
            return proPurchased;
        }

        @Override
        public Builder withCloseHandler(View.OnClickListener proCloseHandler) {
            // The handler replaces the default no-op; passing null here makes the close paths
            // throw.
            proPurchased.closeHandler = proCloseHandler;
            return this;
        }

        @Override
        public Builder withCurrentActivity(AppCompatActivity currentActivity) {
            proPurchased.activity = currentActivity;
            return this;
        }

        @Override
        public Builder withNotificationSender(AnalyticsLogger mNotificationSender) {
            proPurchased.mNotificationSender = mNotificationSender;
            return this;
        }

        @Override
        public Builder withRemoteConfigManager(RemoteConfigManager remoteConfigManager) {
            proPurchased.remoteConfigManager = remoteConfigManager;
            return this;
        }

        @Override
        public Builder withSkuPrices(BillingHolder.SkuPrices skuPrices) {
            proPurchased.skuPrices = skuPrices;
            return this;
        }

        @Override
        public Builder withSource(Source source) {
            proPurchased.source = source;
            return this;
        }

        /**
         * Returns the builder without changing anything; this dialog shows no ads.
         */
        @Override
        public ProDialogBuilder showAds() {
            return this;
        }

        /**
         * Returns the builder without changing anything; the value of showIt is not used.
         */
        @Override
        public ProDialogBuilder enableDoubleDialog(boolean showIt) {
            return this;
        }


    }
}
