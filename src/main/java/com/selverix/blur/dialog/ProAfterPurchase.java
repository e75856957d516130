/*
 * Shows a small centered dialog after a purchase flow, offering close and continue. Continue runs
 * the click listener installed with setPurchase (by default one that does nothing), logs an
 * analytics event and dismisses. A recreated instance, one whose onCreate receives saved state,
 * dismisses itself right away, so it never comes back after recreation. Every dismissal path uses
 * dismissAllowingStateLoss.
 */
package com.selverix.blur.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.selverix.blur.R;
import com.selverix.blur.application.AdsManager;

public class ProAfterPurchase extends DialogFragment {

    /**
     * Replaced through setPurchase; the default listener does nothing, so continue then only logs
     * and dismisses.
     */
    private View.OnClickListener purchase = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Saved state means the fragment is being recreated; it is dismissed instead of being
            // shown again.
            dismiss();
        }
        // Style 0 is STYLE_NORMAL, with the proDialog theme.
        setStyle(0, R.style.proDialog);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final FragmentActivity activity = getActivity();
        // Inflated with no parent, so the root's layout size from XML does not apply; the window
        // size is set explicitly further down.
        View dialogView = activity.getLayoutInflater().inflate(R.layout.pro_after_purchase_dialog, null);

        Dialog dialog = new Dialog(activity) {
            @Override
            public void onBackPressed() {
                // Removes the fragment as well as the Dialog, allowing state loss so it works even
                // after state was saved.
                dismissAllowingStateLoss();
                super.onBackPressed();
            }
        };

        dialogView.findViewById(R.id.parent_close)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissAllowingStateLoss();
                    }
                });
        dialogView.findViewById(R.id.parent_continue)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the listener through the getter at click time, so whatever
                        // setPurchase last installed is the one that runs.
                        getPurchase(ProAfterPurchase.this).onClick(v);
                        AdsManager.getInstance(activity).getAnalytics().logEvent("click_continue_in_cancelled");
                        dismissAllowingStateLoss();
                    }
                });

        dialog.setCanceledOnTouchOutside(false);

        // The no-title feature must be requested before setContentView, or the platform rejects
        // it.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogView);

        // A transparent window background lets the layout's own background and shape show, while
        // the window wraps the content and stays centered.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER);

        // Immersive-mode setup is done by DialogUtil, based on the remote config that AdsManager
        // supplies.
        DialogUtil.enableImmersiveMode(dialog, activity, AdsManager.getInstance(activity).getRemoteConfig());

        return dialog;
    }

    public static View.OnClickListener getPurchase(ProAfterPurchase dialog) {
        return dialog.purchase;
    }

    public void setPurchase(View.OnClickListener purchase) {
        this.purchase = purchase;
    }
}
