/*
 * Wraps a plain Dialog on the dialog_pro_watermark layout that offers the pro upgrade or saving
 * anyway, using the same view ids as the save dialog. The constructor builds a centered
 * full-screen window and wires the close button and back key to dismiss. The nested Builder then
 * fills placeholders in the help and chosen texts with a destination name picked by mode, and
 * attaches the two action buttons, each calling the caller's listener before dismissing. build
 * returns the Dialog without showing it, and static accessors let the Builder reach the private
 * fields.
 */
package com.selverix.blur.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selverix.blur.R;
import com.selverix.blur.application.RemoteConfigManager;

import androidx.appcompat.app.AppCompatActivity;

import app.util.AnalyticsLogger;

public class ProWatermarkDialog {
    private SharedPreferences preferences;
    private AppCompatActivity mContext;
    private Dialog mDialog;
    private LinearLayout mProDialogCloseButton;
    private TextView mProDialogHelpText;
    /**
     * Read by Builder.build: 1 selects the ringtones name, and any other value, including the
     * default 0, selects gallery.
     */
    private int mode = 0; // gallery
    private TextView mChosenText;
    private LinearLayout mProDialogButton;
    private LinearLayout mProDialogSaveAnyWayButton;
    private TextView mProDialogText;

    /**
     * Sets up the window and finds the views right away, so the layout texts are in place as
     * templates before the Builder formats them.
     */
    public ProWatermarkDialog(final AppCompatActivity activity){
        this.mContext = activity;
        this.preferences = activity.getSharedPreferences("com.example.blur",
                Context.MODE_PRIVATE);
        this.mDialog = new Dialog(activity, R.style.DialogTheme);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Requesting the no-title feature before setContentView is required for it to take effect.
        mDialog.setContentView(R.layout.dialog_pro_watermark);

        Window window = mDialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        // Centers the window, then sets it to fill the screen in both directions.
        wlp.gravity = Gravity.CENTER;
        window.setAttributes(wlp);

        //layout fills screen
        mDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);

        //Close Button
         mProDialogCloseButton = (LinearLayout) mDialog
                .findViewById(R.id.dialog_pro_save_close_btn);
        //HelpText
        mProDialogHelpText = (TextView) mDialog
                .findViewById(R.id.dialog_pro_save_help_text);
        //ChosenText
         mChosenText = (TextView) mDialog
                .findViewById(R.id.dialog_choose_pro_save);
        //Pro Dialog Button
        mProDialogButton = (LinearLayout) mDialog.findViewById(R.id.dialog_pro_save_button);

        mProDialogSaveAnyWayButton = (LinearLayout) mDialog.findViewById(R.id.dialog_pro_save_anyway_button);

        mProDialogText = (TextView) mDialog.findViewById(R.id
                .dialog_save_anyway_text
        );


        // The close button only dismisses; the Builder's listeners are not called.
        mProDialogCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               closeDialog(ProWatermarkDialog.this, activity);
            }
        });

        // Any back-key event, press or release, closes the dialog and is consumed.
        mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_BACK)) {
                    closeDialog(ProWatermarkDialog.this, activity);
                    return true;
                } else {
                    return false; // Do not consume the event
                }
            }
        });


    }

    /**
     * The context is not used; the call only dismisses mDialog.
     */
    private void close(Context context){
        mDialog.dismiss();
    }

    /**
     * Creates the wrapped dialog in its constructor; the options are then set on the Builder or,
     * for mode, on the dialog itself.
     */
    public static class Builder{
        private ProWatermarkDialog mProWatermarkDialog;

        private boolean changeColor = false;
        private AnalyticsLogger mNotificationSender;
        private RemoteConfigManager mRemoteConfigManager;
        private View.OnClickListener mProDialogButtonListener;
        private View.OnClickListener mSaveAnywayListener;

        public Builder(AppCompatActivity activity){
            mProWatermarkDialog = new ProWatermarkDialog(activity);
        }

        public ProWatermarkDialog.Builder changeColor(){
            changeColor = true;
            return this;
        }

        /**
         * Must be called before build, because build reads the mode only once, when it formats the
         * texts.
         */
        public ProWatermarkDialog.Builder withMode(int mode){
            ProWatermarkDialog.setMode(mProWatermarkDialog, mode);
            return this;
        }

        public ProWatermarkDialog.Builder withNotificationSender(AnalyticsLogger newNotificationSender){
            this.mNotificationSender = newNotificationSender;
            return this;
        }

        public ProWatermarkDialog.Builder withProDialogButtonListener(View.OnClickListener proDialogButtonListener){
            this.mProDialogButtonListener = proDialogButtonListener;
            return this;
        }

        public ProWatermarkDialog.Builder withSaveAnywayListener(View.OnClickListener listener){
            this.mSaveAnywayListener = listener;
            return this;
        }

        public ProWatermarkDialog.Builder withRemoteConfigManager(RemoteConfigManager remoteConfigManager){
            this.mRemoteConfigManager = remoteConfigManager;
            return this;
        }

        /**
         * Picks the destination name from the mode, formats the help and chosen texts with it, and
         * attaches the two action buttons. Both listeners must be set before a tap, because they
         * are called without a null check.
         */
        public Dialog build(){
            Resources res = ProWatermarkDialog.getContext(mProWatermarkDialog).getResources();
            String dest;
            // For example, mode 1 gives the ringtones string as it is; mode 0 gives the gallery
            // string in lower case, using the default locale.
            if (1 == ProWatermarkDialog.getMode(mProWatermarkDialog))
                dest = res.getString(R.string.global_ringtones);
            else
                dest = res.getString(R.string.global_gallery).toLowerCase();

            // Runs the caller's pro listener first and then dismisses the dialog.
            ProWatermarkDialog.getProDialogButton(mProWatermarkDialog).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Builder.getProDialogButtonListener(Builder.this).onClick(v);
                    ProWatermarkDialog.getDialog(ProWatermarkDialog.Builder.getProWatermarkDialog(Builder.this)).dismiss();
                }
            });

            // The text from the layout is used as the format template: a text such as "Saved to
            // %s" with mode 0 becomes "Saved to gallery". Calling build again would reuse the text
            // that was already formatted.
            ProWatermarkDialog.getProDialogHelpText(mProWatermarkDialog).setText(
                    String.format(ProWatermarkDialog.getProDialogHelpText(mProWatermarkDialog).getText().toString(), dest));
            ProWatermarkDialog.getChosenText(mProWatermarkDialog).setText(
                    String.format(ProWatermarkDialog.getChosenText(mProWatermarkDialog).getText().toString(), dest));
            // Runs the save-anyway listener first and then dismisses the dialog.
            ProWatermarkDialog.getProDialogSaveAnyWayButton(mProWatermarkDialog).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Builder.getSaveAnywayListener(Builder.this).onClick(v);
                    ProWatermarkDialog.getDialog(ProWatermarkDialog.Builder.getProWatermarkDialog(Builder.this)).dismiss();
                }
            });
            // Returns the Dialog without showing it.
            return ProWatermarkDialog.getDialog(mProWatermarkDialog);
        }

        public static ProWatermarkDialog getProWatermarkDialog(ProWatermarkDialog.Builder builder) {
            return builder.mProWatermarkDialog;
        }

        public static View.OnClickListener getSaveAnywayListener(ProWatermarkDialog.Builder builder) {
            return builder.mSaveAnywayListener;
        }

        public static View.OnClickListener getProDialogButtonListener(ProWatermarkDialog.Builder builder) {
            return builder.mProDialogButtonListener;
        }
    }

    /**
     * Static entry point to the private close, shared by the close button and the back key.
     */
    public static void closeDialog(ProWatermarkDialog bean, Context context) {
        bean.close(context);
    }

    /**
     * Gives the Builder the activity it needs to look up string resources.
     */
    public static AppCompatActivity getContext(ProWatermarkDialog bean) {
        return bean.mContext;
    }

    public static Dialog getDialog(ProWatermarkDialog bean) {
        return bean.mDialog;
    }

    public static LinearLayout getProDialogButton(ProWatermarkDialog bean) {
        return bean.mProDialogButton;
    }

    public static TextView getProDialogHelpText(ProWatermarkDialog bean) {
        return bean.mProDialogHelpText;
    }

    /**
     * Returns the value just assigned.
     */
    public static int setMode(ProWatermarkDialog bean, int mode){
        return bean.mode = mode;
    }

    public static LinearLayout getProDialogSaveAnyWayButton(ProWatermarkDialog bean) {
        return bean.mProDialogSaveAnyWayButton;
    }

    /**
     * Read by build to choose between the ringtones and gallery names.
     */
    public static int getMode(ProWatermarkDialog bean) {
        return bean.mode;
    }

    public static TextView getChosenText(ProWatermarkDialog bean) {
        return bean.mChosenText;
    }
}
