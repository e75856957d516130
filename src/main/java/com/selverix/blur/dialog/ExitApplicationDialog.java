/*
 * Asks in a full-screen dialog whether to leave the app. The finish button dismisses it and then
 * finishes the given activity, while the cancel button and the back key only dismiss it. The
 * window also gets FLAG_FULLSCREEN, so the status bar stays hidden while the dialog is up.
 */
package com.selverix.blur.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.selverix.blur.R;
import com.selverix.blur.application.BillingHolder;

import app.util.AnalyticsLogger;

public class ExitApplicationDialog {
    private Dialog mDialog;

    public ExitApplicationDialog(Activity activity, AnalyticsLogger mNotificationSender, SharedPreferences preferences, BillingHolder.SkuPrices prices, boolean enableTime) {
        mDialog = new Dialog(activity, R.style.DialogFullscreenTheme);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // FLAG_FULLSCREEN is set in both the flags and the mask argument, so only that bit changes
        // and the other window flags are kept.
        mDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        mDialog.setContentView(R.layout.exit_dialog);

        Window window = mDialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.gravity = Gravity.CENTER;
        window.setAttributes(wlp);
        mDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);

        // Returning true consumes the back key, so the dialog closes without finishing the
        // activity; other keys keep their default handling.
        mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_BACK)) {
                    getDialog(ExitApplicationDialog.this).dismiss();
                    return true;
                }
                return false;
            }
        });

        // Dismisses first so the dialog is not left attached to an activity that is being
        // finished.
        mDialog.findViewById(R.id.exit_finish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog(ExitApplicationDialog.this).dismiss();
                activity.finish();
            }
        });

        mDialog.findViewById(R.id.exit_cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getDialog(ExitApplicationDialog.this).dismiss();
            }
        });
    }

    /**
     * Static accessor used by the listeners to reach the wrapped Dialog.
     */
    public static Dialog getDialog(ExitApplicationDialog dialog) {
        return dialog.mDialog;
    }

    public void show() {
        mDialog.show();
    }
}
