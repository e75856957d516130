/*
 * Builds a full-screen settings dialog for SelectActivity with link, consent, feedback,
 * subscription and watermark controls. The constructor inflates the layout, reads the app's
 * SharedPreferences and wires each row. Link rows open a view intent through openPolicyClick,
 * feedback composes an email, consent changes go through AutoEffectPolicy, and the upgrade row
 * shows a pro purchase dialog. Ad-free status from AdsManager decides whether the watermark
 * checkbox saves the user's choice or hands the click to the caller's listener, and together with
 * a remote flag whether manage-subscription or upgrade is offered.
 */
package com.selverix.blur.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.Uri;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import de.cketti.mailto.EmailIntentBuilder;

import com.google.ads.consent.ConsentStatus;
import com.selverix.blur.R;
import com.selverix.blur.SelectActivity;
import com.selverix.blur.application.AdsManager;
import com.selverix.blur.application.RemoteConfigManager;
import com.selverix.blur.model.Source;

import app.util.AutoEffectPolicy;
import app.util.SocialLinks;

public class SettingsDialog {

    private final TextView laterButton;
    private final Dialog mDialog;
    private final SharedPreferences preferences;
    /**
     * Recipient of the feedback email built in suggestImprovementClick.
     */
    public static final String MY_EMAIL = "support@blurapp.example";
    /**
     * Preference keys. The first holds the watermark choice, and the second marks that an ad-free
     * user has changed it at least once.
     */
    public static final String WATERMARK_SETTINGS_ENABLED_KEY = "watermark_settings_enabled";
    public static final String WATERMARK_SETTINGS_ENABLED_EDITED_KEY = "watermark_settings_enabled_edited";
    private final RemoteConfigManager remoteConfigManager;

    public SettingsDialog(final SelectActivity activity, final View.OnClickListener clickListener, RemoteConfigManager remoteConfigManager) {

        this.mDialog = new Dialog(activity, R.style.DialogTheme);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.mDialog.setContentView(R.layout.dialog_settings);
        this.remoteConfigManager = remoteConfigManager;

        Window window = mDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        window.setAttributes(lp);
        mDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The same preferences instance is read later for the watermark and consent state.
        preferences = activity.getSharedPreferences("com.example.blur", Context.MODE_PRIVATE);
        mDialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back is consumed for both its press and its release, and each of them dismisses
                // the dialog.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    getDialog(SettingsDialog.this).dismiss();
                    return true;
                } else {
                    return false;
                }
            }
        });

        laterButton = mDialog.findViewById(R.id.laterButton);
        laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog(SettingsDialog.this).dismiss();
            }
        });

        TextView privacyPolicy = mDialog.findViewById(R.id.privacy);
        // The underline is added to the existing paint flags, which are kept.
        privacyPolicy.setPaintFlags(privacyPolicy.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        TextView termsOfService = mDialog.findViewById(R.id.terms);
        termsOfService.setPaintFlags(privacyPolicy.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        TextView unsubscribe = mDialog.findViewById(R.id.unsubscribe);
        unsubscribe.setPaintFlags(privacyPolicy.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        TextView adPersonalisation = mDialog.findViewById(R.id.google_ad_personalisation);
        // LinkMovementMethod makes links inside this text clickable.
        adPersonalisation.setMovementMethod(LinkMovementMethod.getInstance());

        TextView changeConsent = mDialog.findViewById(R.id.change_consent);
        changeConsent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AutoEffectPolicy.changeConsent(getPreferences(SettingsDialog.this), getDialog(SettingsDialog.this).getContext());
            }
        });

        TextView suggestImprovement = mDialog.findViewById(R.id.suggest_improvement);
        suggestImprovement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                suggestImprovement(SettingsDialog.this, activity);
            }
        });

        View manageSubscription = mDialog.findViewById(R.id.manage_subscription);

        View updateToPro = mDialog.findViewById(R.id.update_to_pro);

        // Only an ad-free user with the manage-subscription flag off sees upgrade in place of
        // manage subscription; in every other case the layout's own visibility is kept.
        if (remoteConfigManager != null && AdsManager.isAdFree(activity) && !remoteConfigManager.isManageSubscriptionEnabled()) {
            manageSubscription.setVisibility(View.GONE);
            updateToPro.setVisibility(View.VISIBLE);
        }

        manageSubscription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startManageSubscriptionActivity(activity);
            }
        });

        updateToPro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the purchased-pro variant through its builder and then closes the settings
                // dialog.
                ProDialogBuilder builder = new ProPurchased.Builder();
                builder.withCurrentActivity(activity).withRemoteConfigManager(remoteConfigManager).withSource(Source.UNKNOWN);
                builder.buildAndShow();
                getDialog(SettingsDialog.this).dismiss();
            }
        });

        TextView instagram = mDialog.findViewById(R.id.instagram);
        instagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SocialLinks.openInstagram(v.getContext(), AdsManager.getInstance(activity).getAnalytics());
            }
        });

        termsOfService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPolicy(SettingsDialog.this, activity, "https://blurapp.example/terms-of-service.html");
            }
        });

        privacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPolicy(SettingsDialog.this, activity, "https://blurapp.example/privacy-policy.html");
            }
        });

        unsubscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPolicy(SettingsDialog.this, activity, "https://support.google.com/googleplay/answer/7018481");
                // The help page opens before the event is logged, and because openPolicyClick
                // catches its own failures, the log still runs.
                AdsManager.getInstance(v.getContext()).getAnalytics().logItem(100, "unsubscribe_event");
            }
        });

        CheckBox addWatermarkCheckBox = mDialog.findViewById(R.id.addWatermarkCheckBox);
        // For ad-free users the box starts unchecked until they have edited it once, after which
        // the stored value (default true) is shown. For other users the layout's default state
        // stays.
        if (AdsManager.isAdFree(activity)) {
            boolean enabled = preferences.getBoolean(WATERMARK_SETTINGS_ENABLED_KEY, true);
            boolean isEdited = preferences.getBoolean(WATERMARK_SETTINGS_ENABLED_EDITED_KEY, false);
            if (isEdited) {
                addWatermarkCheckBox.setChecked(enabled);
            } else {
                addWatermarkCheckBox.setChecked(false);
            }
        }

        addWatermarkCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Users without ad-free status get the caller's listener, called with the
                // checkbox, and the box is forced back to checked. Ad-free users' choice is saved
                // together with the edited marker.
                if (!AdsManager.isAdFree(activity)) {
                    clickListener.onClick(addWatermarkCheckBox);
                    addWatermarkCheckBox.setChecked(true);
                } else {
                    getPreferences(SettingsDialog.this).edit().putBoolean(WATERMARK_SETTINGS_ENABLED_KEY, isChecked).apply();
                    getPreferences(SettingsDialog.this).edit().putBoolean(WATERMARK_SETTINGS_ENABLED_EDITED_KEY, true).apply();
                }
            }
        });

        boolean isWatermarkEnabled = AdsManager.getInstance(activity).getRemoteConfig().isWatermarkEnabled();
        // INVISIBLE hides the row but keeps its space in the layout.
        if (!isWatermarkEnabled) {
            mDialog.findViewById(R.id.waterMarkLayout).setVisibility(View.INVISIBLE);
        }

        CheckBox adFreeCheckBox = mDialog.findViewById(R.id.adPersonalisation);
        // The stored consent defaults to PERSONALIZED, and only NON_PERSONALIZED unchecks the box.
        // A stored string that is not a ConsentStatus name makes valueOf throw.
        ConsentStatus consent = ConsentStatus.valueOf(preferences.getString("persisted_consent_status", ConsentStatus.PERSONALIZED.name()));
        if (consent == ConsentStatus.NON_PERSONALIZED) {
            adFreeCheckBox.setChecked(false);
        }
    }

    /**
     * These static accessors let the anonymous listeners reach the private dialog, preferences and
     * click handlers.
     */
    public static Dialog getDialog(SettingsDialog dialog) {
        return dialog.mDialog;
    }

    public static SharedPreferences getPreferences(SettingsDialog dialog) {
        return dialog.preferences;
    }

    public static void suggestImprovement(SettingsDialog dialog, Context context) {
        dialog.suggestImprovementClick(context);
    }

    public static void openPolicy(SettingsDialog dialog, Context context, String url) {
        dialog.openPolicyClick(context, url);
    }

    /**
     * Any failure to start the viewer, such as no app handling the link, is reported to
     * Crashlytics and otherwise ignored.
     */
    private void openPolicyClick(Context context, String url) {
        try {
            Intent openInstagram = new Intent(Intent.ACTION_VIEW);
            openInstagram.setData(Uri.parse(url));
            context.startActivity(openInstagram);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Builds a mailto intent with the support subject. If building or starting it throws, the user
     * sees a no-email-app toast instead.
     */
    private void suggestImprovementClick(Context context) {
        try {
            EmailIntentBuilder emailIntentBuilder = EmailIntentBuilder.from(context);
            Intent emailIntent = emailIntentBuilder.to(MY_EMAIL)
                    .subject(context.getString(R.string.support_email_subject))
                    .build();
            context.startActivity(emailIntent);
        } catch (Exception e) {
            Toast.makeText(context, context.getString(R.string.no_email_app), Toast.LENGTH_SHORT).show();
        }
    }

    public void dismiss() {
        this.mDialog.dismiss();
    }

    public void show() {
        this.mDialog.show();
    }

    /**
     * Opens the Play subscriptions page. The analytics event is logged only if starting the
     * activity succeeded, and failures are reported to Crashlytics.
     */
    public void startManageSubscriptionActivity(Context context) {
        try {
            context.startActivity(
                    new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/account/subscriptions")));
            AdsManager.getInstance(context).getAnalytics().logEvent("manage_subscription_click");
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
