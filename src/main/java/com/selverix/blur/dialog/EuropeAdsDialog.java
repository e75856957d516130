/*
 * Builds a full-screen, untitled consent dialog from a layout with OK and cancel buttons and a
 * text view whose links respond to taps. The back key and the cancel button only dismiss it, while
 * OK dismisses it and then calls the accept listener. The wrapped Dialog is created once in the
 * constructor and reached through getDialog, show and dismiss.
 */
package com.selverix.blur.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.selverix.blur.R;

public class EuropeAdsDialog {
    private Dialog mDialog;

    public EuropeAdsDialog(Context context,
                           View.OnClickListener onAcceptListener,
                           DialogInterface.OnDismissListener onDismissListener) {
        mDialog = new Dialog(context, R.style.DialogFullscreenTheme);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.dialog_europe_ads);

        // Gravity goes into the window attributes first, then setLayout stretches the window to
        // the parent's full width and height.
        Window window = mDialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.gravity = Gravity.CENTER;
        window.setAttributes(wlp);

        mDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);

        // Returning true consumes the back key so only this dismiss runs; every other key returns
        // false and keeps the default handling.
        mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_BACK)) {
                    getDialog(EuropeAdsDialog.this).dismiss();
                    return true;
                }
                return false;
            }
        });

        mDialog.findViewById(R.id.dialog_gdpr_cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getDialog(EuropeAdsDialog.this).dismiss();
            }
        });

        TextView gdprText = mDialog.findViewById(R.id.dialog_gdpr_text);
        // Without LinkMovementMethod the links in this text would be drawn but would not respond
        // to taps.
        gdprText.setMovementMethod(LinkMovementMethod.getInstance());

        mDialog.findViewById(R.id.dialog_gdpr_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses first, then passes the OK button as the view to onAcceptListener.
                getDialog(EuropeAdsDialog.this).dismiss();
                // The accept listener must be non-null, since it is called directly and receives
                // the OK button as its view.
                onAcceptListener.onClick(v);
            }
        });

        mDialog.findViewById(R.id.dialog_gdpr_cancel)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getDialog(EuropeAdsDialog.this).dismiss();
                    }
                });

        // Registered on the Dialog itself, so it runs after back, cancel, OK and outside dismiss()
        // calls alike; after OK it runs in addition to the accept listener.
        mDialog.setOnDismissListener(onDismissListener);
    }

    /**
     * Static accessor that the listeners above use to reach the wrapped Dialog from the enclosing
     * instance.
     */
    public static Dialog getDialog(EuropeAdsDialog dialog) {
        return dialog.mDialog;
    }

    public void dismiss() {
        mDialog.dismiss();
    }

    public void show() {
        mDialog.show();
    }
}
