/*
 * Shows a subscription-management dialog fragment with legal links and a two-step cancel flow.
 * Tapping the cancel image hides the legal links and the image itself, then reveals two manage
 * buttons. Both buttons open the store's subscription page and log an analytics event. The close
 * button and the back key dismiss with state loss allowed, and a fragment restored from saved
 * state dismisses itself at once.
 */
package com.selverix.blur.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import com.selverix.blur.R;
import com.selverix.blur.application.AdsManager;

public class ProManage extends DialogFragment {
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null saved state means the fragment is being recreated by the framework, so it
        // closes instead of appearing again.
        if (savedInstanceState != null) {
            dismiss();
        }
        // setStyle must run here, before onCreateDialog, so that getTheme returns this theme for
        // the dialog built below.
        int style = DialogFragment.STYLE_NORMAL;
        int theme = R.style.df_ios_dialog;
        setStyle(style, theme);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Inflated with a null parent because the dialog window supplies the container;
        // getActivity must be non-null at this point.
        final View contentView = getActivity()
                .getLayoutInflater()
                .inflate(R.layout.df_manage_pro_dialog, null);
        contentView.findViewById(R.id.textTOS)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clicks can arrive after the fragment detaches, when getActivity returns
                        // null; each such handler then skips its action.
                        if (getActivity() != null) {
                            termsOfServiceClick(ProManage.this, getActivity());
                        }
                    }
                });
        contentView.findViewById(R.id.textPolicy)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getActivity() != null) {
                            privacyPolicyClick(ProManage.this);
                        }
                    }
                });

        contentView.findViewById(R.id.buttonClose)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissAllowingStateLoss();
                    }
                });
        // Acts as a one-way step: the legal links and the cancel image are hidden and the monthly
        // and yearly manage buttons are shown, with no way back in this dialog.
        contentView.findViewById(R.id.imageCancel)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        contentView.findViewById(R.id.textTOS).setVisibility(View.GONE);
                        contentView.findViewById(R.id.textPolicy).setVisibility(View.GONE);
                        contentView.findViewById(R.id.imageCancel).setVisibility(View.GONE);
                        contentView.findViewById(R.id.buttonManageSubsMonthly).setVisibility(View.VISIBLE);
                        contentView.findViewById(R.id.buttonManageSubsYearly).setVisibility(View.VISIBLE);
                    }
                });

        contentView.findViewById(R.id.buttonManageSubsMonthly)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getActivity() != null) {
                            startManageSubscriptionActivity(getActivity());
                        }
                    }
                });
        // Runs the same action as the monthly button.
        contentView.findViewById(R.id.buttonManageSubsYearly)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getActivity() != null) {
                            startManageSubscriptionActivity(getActivity());
                        }
                    }
                });

        // Back goes through dismissAllowingStateLoss, so the dialog closes even after state has
        // been saved; touching outside is turned off below.
        Dialog proManageDialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                dismissAllowingStateLoss();
            }
        };
        proManageDialog.setCanceledOnTouchOutside(false);
        proManageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        proManageDialog.setContentView(contentView);
        // With a transparent window background only the layout's own shape shows; the window wraps
        // its content and is centred.
        proManageDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        proManageDialog.getWindow()
                .setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        proManageDialog.getWindow().setGravity(Gravity.CENTER);
        return proManageDialog;
    }

    /**
     * A failure to start the view intent is recorded to Crashlytics instead of propagating to the
     * click handler.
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

    private void openPrivacyPolicyClick() {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse("https://legal.example/privacy-policy.html"));
            // Uses the fragment's own startActivity, which needs the fragment attached; the caller
            // checks getActivity first.
            startActivity(browserIntent);
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    private void openTermsOfService(Context context) {
        openPolicyClick(context, "https://legal.example/terms-of-service.html");
    }

    public static void termsOfServiceClick(ProManage dialog, Context parentActivity) {
        dialog.openTermsOfService(parentActivity);
    }

    public static void privacyPolicyClick(ProManage dialog) {
        dialog.openPrivacyPolicyClick();
    }

    public void startManageSubscriptionActivity(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions"));
            context.startActivity(intent);
            // The event is logged only after startActivity returns; if the launch throws, the
            // event is skipped and the exception is recorded instead.
            AdsManager.getInstance(context).getAnalytics().logEvent("manage_subscription_click");
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
