/*
 * Shows a centred, full-window demonstration screen. Its confirm button closes the screen and
 * continues to the caller's pick action. The close button and the back key only close it. An
 * optional flag rewrites one service name in the description text.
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
import android.widget.TextView;

import com.selverix.blur.R;

public class DemoDialog {

    private Dialog mDialog;

    public DemoDialog(Activity activity, final View.OnClickListener onPickListener, boolean isTiktokEnable) {
        mDialog = new Dialog(activity, R.style.Dialog_Custom);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.demo_layout);
        Window dialogWindow = mDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.gravity = Gravity.CENTER;
        dialogWindow.setAttributes(lp);
        mDialog.getWindow().setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT);
        mDialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Any back key event, down or up, is consumed and dismisses the dialog. A second
                // dismiss on a hidden dialog does nothing.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    mDialog.dismiss();
                    return true;
                }
                return false;
            }
        });
        mDialog.findViewById(R.id.understand_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the listener runs, so it is already closing by
                // the time the pick action starts. The listener receives the tapped view.
                mDialog.dismiss();
                onPickListener.onClick(v);
            }
        });

        // close button of the demo layout
        mDialog.findViewById(R.id.demo_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });

        // When the flag is set, each case-sensitive occurrence of one service name in the layout's
        // description is replaced with another. Text that lacks the name is left unchanged.
        if (isTiktokEnable) {
            TextView descriptionTextView = mDialog.findViewById(R.id.description);
            String description = descriptionTextView.getText().toString();
            description = description.replace("Instagram", "TikTok");
            descriptionTextView.setText(description);
        }
    }

    public void show() {
        mDialog.show();
    }
}
