/*
 * Wraps a plain Dialog that fills the screen with the thanks layout. The constructor does all the
 * setup: window style, centre gravity, full-screen size and listeners. Callers then only use show
 * and dismiss. The back key and the rl_ok view both close it.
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

public class ThanksForBeingWithUsDialog {


    private Dialog mDialog;

    public ThanksForBeingWithUsDialog(Context context) {
        mDialog = new Dialog(context, R.style.CustomDialog2);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.dialog_thanks_for_being_with_us);

        Window window = mDialog.getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        windowParams.gravity = Gravity.CENTER;

        // Gravity is written back through setAttributes; changing the params object alone does not
        // update the window.
        window.setAttributes(windowParams);
        mDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);

        mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

              // Consumes back itself by dismissing; other keys return false so default handling
              // goes on.
              if (keyCode == KeyEvent.KEYCODE_BACK) {
                dialog.dismiss();
                return true;
              }

              return false;
            }
          });

        mDialog.findViewById(R.id.rl_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog(ThanksForBeingWithUsDialog.this).dismiss();
            }
        });
    }

    /**
     * Static accessor for the wrapped Dialog, used by the OK click listener.
     */
    public static Dialog getDialog(ThanksForBeingWithUsDialog dialog) {
        return dialog.mDialog;
    }

    public void dismiss() {
        mDialog.dismiss();
    }

    public void show() {
        mDialog.show();
    }
}
