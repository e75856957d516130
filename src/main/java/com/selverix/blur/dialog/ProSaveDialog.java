/*
 * Wraps a plain framework Dialog that offers the pro upgrade or saving anyway. It is built eagerly
 * in the constructor from the dialog_pro_save layout. The constructor looks up the views and wires
 * the close button and back key to dismiss; the nested Builder then attaches the two action
 * buttons, each of which calls the caller's listener and then dismisses. Static accessor methods
 * expose the private fields to the Builder, and build returns the Dialog without showing it, so
 * the caller must call show.
 */
package com.selverix.blur.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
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

public class ProSaveDialog {
    private SharedPreferences preferences;
    private AppCompatActivity mContext;
    private Dialog mDialog;
    private LinearLayout mProDialogCloseButton;
    private TextView mProDialogHelpText;
    /**
     * 0 is the default; withMode overwrites it.
     */
    private int mode = 0; // gallery
    private TextView mChosenText;
    private LinearLayout mProDialogButton;
    private LinearLayout mProDialogSaveAnyWayButton;
    private TextView mProDialogText;

    public ProSaveDialog(final AppCompatActivity activity){
        this.mContext = activity;
        this.preferences = activity.getSharedPreferences("com.example.blur",
                Context.MODE_PRIVATE);
        // The title feature must be requested before setContentView, which is why the order of
        // these calls matters.
        this.mDialog = new Dialog(activity, R.style.DialogTheme);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.dialog_pro_save);

        Window window = mDialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        // Centers the window and then stretches it to fill the screen.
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

        // The two action buttons get their listeners only in Builder.build; until then, tapping
        // them does nothing.
        mProDialogSaveAnyWayButton = (LinearLayout) mDialog.findViewById(R.id.dialog_pro_save_anyway_button);

        mProDialogText = (TextView) mDialog.findViewById(R.id
                .dialog_save_anyway_text
        );


        // The close button only dismisses the dialog; neither Builder listener is called.
        mProDialogCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               closeDialog(ProSaveDialog.this, activity);
            }
        });

        // Responds to the back key on every action, both press and release, and consumes it.
        mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_BACK)) {
                    closeDialog(ProSaveDialog.this, activity);
                    return true;
                } else {
                    return false; // Do not consume the event
                }
            }
        });


    }

    /**
     * The context argument is not used; it only dismisses the wrapped dialog.
     */
    private void close(Context context){
        mDialog.dismiss();
    }

    /**
     * The constructor creates the ProSaveDialog at once, so its layout and views exist before any
     * option is set.
     */
    public static class Builder{
        private ProSaveDialog mProSaveDialog;

        /**
         * Like the notification sender and remote config below, this is stored only on the
         * Builder.
         */
        private boolean changeColor = false;
        private AnalyticsLogger mNotificationSender;
        private RemoteConfigManager mRemoteConfigManager;
        private View.OnClickListener mProDialogButtonListener;
        private View.OnClickListener mSaveAnywayListener;

        public Builder(AppCompatActivity activity){
            mProSaveDialog = new ProSaveDialog(activity);
        }

        public ProSaveDialog.Builder changeColor(){
            changeColor = true;
            return this;
        }

        /**
         * Writes the mode onto the wrapped dialog through the static setter.
         */
        public ProSaveDialog.Builder withMode(int mode){
            ProSaveDialog.setMode(mProSaveDialog, mode);
            return this;
        }

        public ProSaveDialog.Builder withNotificationSender(AnalyticsLogger newNotificationSender){
            this.mNotificationSender = newNotificationSender;
            return this;
        }

        public ProSaveDialog.Builder withProDialogButtonListener(View.OnClickListener proDialogButtonListener){
            this.mProDialogButtonListener = proDialogButtonListener;
            return this;
        }

        public ProSaveDialog.Builder withSaveAnywayListener(View.OnClickListener listener){
            this.mSaveAnywayListener = listener;
            return this;
        }

        public ProSaveDialog.Builder withRemoteConfigManager(RemoteConfigManager remoteConfigManager){
            this.mRemoteConfigManager = remoteConfigManager;
            return this;
        }

        /**
         * Both listeners must be supplied before the user taps a button, because each click calls
         * them without a null check. After the listener runs, the dialog is dismissed.
         */
        public Dialog build(){
            ProSaveDialog.getProDialogButton(mProSaveDialog).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Builder.getProDialogButtonListener(Builder.this).onClick(v);
                    ProSaveDialog.getDialog(ProSaveDialog.Builder.getProSaveDialog(Builder.this)).dismiss();
                }
            });
            ProSaveDialog.getProDialogSaveAnyWayButton(mProSaveDialog).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Builder.getSaveAnywayListener(Builder.this).onClick(v);
                    ProSaveDialog.getDialog(ProSaveDialog.Builder.getProSaveDialog(Builder.this)).dismiss();
                }
            });
            // Returns the Dialog without showing it; calling build again only replaces the two
            // click listeners.
            return ProSaveDialog.getDialog(mProSaveDialog);
        }

        public static ProSaveDialog getProSaveDialog(Builder builder) {
            return builder.mProSaveDialog;
        }

        public static View.OnClickListener getSaveAnywayListener(Builder builder) {
            return builder.mSaveAnywayListener;
        }

        public static View.OnClickListener getProDialogButtonListener(Builder builder) {
            return builder.mProDialogButtonListener;
        }
    }

    /**
     * Static entry point to the private close, used by the close button and the back key.
     */
    public static void closeDialog(ProSaveDialog bean, Context context) {
        bean.close(context);
    }

    public static Dialog getDialog(ProSaveDialog bean) {
        return bean.mDialog;
    }

    public static LinearLayout getProDialogButton(ProSaveDialog bean) {
        return bean.mProDialogButton;
    }

    /**
     * Returns the value just assigned.
     */
    public static int setMode(ProSaveDialog bean, int mode){
        return bean.mode = mode;
    }

    public static LinearLayout getProDialogSaveAnyWayButton(ProSaveDialog bean) {
        return bean.mProDialogSaveAnyWayButton;
    }
}
