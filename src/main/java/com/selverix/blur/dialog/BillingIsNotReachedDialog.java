/*
 * Shows a centred, full-window error layout that closes through its OK button or the back key, and
 * both of these only dismiss it.
 */
package com.selverix.blur.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.selverix.blur.R;

public class BillingIsNotReachedDialog {

    private Dialog mDialog;

    public BillingIsNotReachedDialog(Context context) {
        mDialog = new Dialog(context, R.style.Dialog_Custom);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.google_play_error_layout);
        Window dialogWindow = mDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.gravity = Gravity.CENTER;
        dialogWindow.setAttributes(lp);
        mDialog.getWindow().setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT);
        mDialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true consumes the back key, so the dialog is dismissed directly
                // instead of going through cancel, and any cancel listener set on the dialog is
                // not called.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    mDialog.dismiss();
                    return true;
                }
                return false;
            }
        });

        // The layout must contain ok_button, otherwise this lookup returns null and the
        // constructor throws.
        mDialog.findViewById(R.id.ok_button).setOnClickListener(view -> mDialog.dismiss());
    }

    public void dismiss() {
        mDialog.dismiss();
    }

    public void show() {
        mDialog.show();
    }
}
