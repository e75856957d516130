/*
 * Confirms leaving the editor in a full-screen, untitled dialog with the same window setup as the
 * exit-application dialog. The finish button dismisses it and then hands the button to the
 * caller's listener, so the caller decides what leaving does. The cancel button and the back key
 * only dismiss it.
 */
package com.selverix.blur.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.selverix.blur.R;

public class ExitEditorDialog {
    private Dialog mDialog;

    /**
     * onClickListener is called only from the finish button and must be non-null, since it is
     * invoked directly with that button as its view.
     */
    public ExitEditorDialog(Activity activity, View.OnClickListener onClickListener) {

        mDialog = new Dialog(activity, R.style.DialogFullscreenTheme);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        mDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        mDialog.setContentView(R.layout.exit_editor_dialog);

        Window window = mDialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.gravity = Gravity.CENTER;
        window.setAttributes(wlp);

        mDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);

        // Consuming the back key here means back only closes the dialog and never reaches the
        // caller's listener.
        mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_BACK)) {
                    getDialog(ExitEditorDialog.this).dismiss();
                    return true;
                }
                return false;
            }
        });

        mDialog.findViewById(R.id.exit_finish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing before the callback means the callback already sees the dialog
                // closed, for example if it finishes the activity.
                getDialog(ExitEditorDialog.this).dismiss();
                onClickListener.onClick(v);

            }
        });

        mDialog.findViewById(R.id.exit_cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getDialog(ExitEditorDialog.this).dismiss();
            }
        });

    }

    /**
     * Static accessor used by the listeners to reach the wrapped Dialog.
     */
    public static Dialog getDialog(ExitEditorDialog dialog) {
        return dialog.mDialog;
    }

    public void show() {
        mDialog.show();
    }
}
