/*
 * Shows a full-screen, untitled dialog from the exit ads layout whose only wired control is a
 * cancel button. That button and the back key both just dismiss it. No result is passed back, so a
 * caller learns of the close only through the Dialog returned by getDialog.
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

public class ExitAdsDialog {
    private Dialog mDialog;

    public ExitAdsDialog(Context context) {
        mDialog = new Dialog(context, R.style.DialogFullscreenTheme);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.dialog_exit_ads);

        Window window = mDialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.gravity = Gravity.CENTER;
        window.setAttributes(wlp);

        mDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);

        // Consumes the back key so this dismiss takes the place of the default back handling;
        // other keys return false and fall through.
        mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_BACK)) {
                    getDialog(ExitAdsDialog.this).dismiss();
                    return true;
                }
                return false;
            }
        });

        mDialog.findViewById(R.id.dialog_back_cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getDialog(ExitAdsDialog.this).dismiss();
            }
        });
    }

    /**
     * Static accessor used by the listeners to reach the wrapped Dialog from the enclosing
     * instance.
     */
    public static Dialog getDialog(ExitAdsDialog dialog) {
        return dialog.mDialog;
    }

    public void dismiss() {
        mDialog.dismiss();
    }

    public void show() {
        mDialog.show();
    }
}
