/*
 * Shows a centred, full-window dialog with two actions, picking a photo from the gallery and
 * rating the app. Each action is forwarded to a listener supplied by the caller. The back key
 * dismisses it, and the two buttons leave it open.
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

public class ChoosePhotoDialog {

    private Dialog mDialog;

    public ChoosePhotoDialog(Context context, final View.OnClickListener onRateAppClickListener,
                             View.OnClickListener onPickListener) {
        mDialog = new Dialog(context, R.style.Dialog_Custom);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.select_photo_layout);
        Window dialogWindow = mDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.gravity = Gravity.CENTER;
        dialogWindow.setAttributes(lp);
        mDialog.getWindow().setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT);
        mDialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    mDialog.dismiss();
                    return true;
                }
                return false;
            }
        });
        mDialog.findViewById(R.id.select_photo_from_gallery_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is passed null instead of the tapped view, so callers must not rely
                // on that argument. The dialog stays open, so the caller closes it through
                // dismiss() when needed.
                onPickListener.onClick(null);
            }
        });

        mDialog.findViewById(R.id.rate_app_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same contract as the gallery button: the view argument is null and the dialog is
                // not dismissed automatically.
                onRateAppClickListener.onClick(null);
            }
        });

    }

    /**
     * Dialog.dismiss() does nothing when the dialog is not showing, so repeated calls have no
     * further effect.
     */
    public void dismiss() {
        mDialog.dismiss();
    }

    public void show() {
        mDialog.show();
    }
}
