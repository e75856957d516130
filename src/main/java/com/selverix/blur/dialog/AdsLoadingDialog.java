/*
 * Wraps a centred, full-window dialog that shows the ads loading layout. The back key is its way
 * out: it asks the given AdsManager to refresh its gallery loader and then closes the dialog.
 */
package com.selverix.blur.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.selverix.blur.R;
import com.selverix.blur.application.AdsManager;

public class AdsLoadingDialog {

    private Dialog mDialog;

    public AdsLoadingDialog(Activity activity, final AdsManager adsManager) {
        mDialog = new Dialog(activity, R.style.Dialog_Custom);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.ads_loading_layout);
        Window dialogWindow = mDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.gravity = Gravity.CENTER;
        dialogWindow.setAttributes(lp);
        mDialog.getWindow().setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT);
        mDialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consuming the back key stops the default cancel from running. The loader refresh
                // happens before the dialog closes.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    adsManager.refreshGalleryLoader();
                    close();
                    return true;
                }

                return false;
            }
        });
    }

    public void close() {
        // The isShowing check makes close() do nothing on a dialog that is already hidden or was
        // never shown.
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    public boolean isShowing() {
        return mDialog.isShowing();
    }

    public void show() {
        mDialog.show();
    }
}
