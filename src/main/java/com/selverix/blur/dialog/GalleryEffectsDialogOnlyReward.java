/*
 * Builds a full-screen dialog from the dialog_pro_gallery layout, whose help text and chosen-mode
 * text are format templates filled with the name of the selected mode. The constructor inflates
 * the layout, sizes the window, and makes both the close button and the back key dismiss the
 * dialog. Builder wraps one instance: withMode sets the mode and build() fills both texts and
 * returns the underlying Dialog. Because build() reads the mode, withMode must be called before
 * build.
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
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selverix.blur.R;
import com.selverix.blur.application.RemoteConfigManager;

import androidx.appcompat.app.AppCompatActivity;

import app.util.AnalyticsLogger;

public class GalleryEffectsDialogOnlyReward {
    private Dialog mDialog;
    private TextView mProDialogHelpText;
    private TextView mProDialogText;
    private TextView mChosenText;
    private ImageView mProDialogCloseButton;

    private AppCompatActivity mContext;

    /**
     * 1 selects the strike name in build(); any other value, including this default 0, selects the
     * blur name.
     */
    private int mode = 0;

    private SharedPreferences preferences;


    public static class Builder {
        private GalleryEffectsDialogOnlyReward mProGalleryDialog;

        private AnalyticsLogger mNotificationSender;

        private RemoteConfigManager mRemoteConfigManager;

        private View.OnClickListener mProDialogButtonListener;
        private boolean changeColor = false;

        public Builder(AppCompatActivity context) {
            this.mProGalleryDialog = new GalleryEffectsDialogOnlyReward(context);
        }

        public Dialog build() {
            final Resources resources = mProGalleryDialog.mContext.getResources();
            final String selectedModeName;
            // For mode 1 the strike string is used unchanged; for any other mode the blur string
            // is lowercased with the default locale before it is formatted in.
            if (1 == mProGalleryDialog.mode) {
                selectedModeName = resources.getString(R.string.strike);
            } else {
                selectedModeName = resources.getString(R.string.blur).toLowerCase();
            }
            // The text the layout put into each view serves as the format pattern, so a %s in it
            // receives selectedModeName, and String.format ignores the argument if the pattern has
            // no specifier. Because the current text is read, a second build() call formats the
            // already-filled text rather than the layout's template.
            mProGalleryDialog.mProDialogHelpText.setText(String.format(mProGalleryDialog.mProDialogHelpText.getText().toString(), selectedModeName));
            mProGalleryDialog.mChosenText.setText(String.format(mProGalleryDialog.mChosenText.getText().toString(), selectedModeName));
            LinearLayout mainLayout = mProGalleryDialog.mDialog.findViewById(R.id.pro_main_image_layout);

            return mProGalleryDialog.mDialog;
        }

        public Builder withMode(int mode) {
            mProGalleryDialog.mode = mode;
            return this;
        }

        public Builder withNotificationSender(final AnalyticsLogger sender) {
            mNotificationSender = sender;
            return this;
        }

        public Builder withRemoteConfigManager(final RemoteConfigManager remoteConfigManager) {
            this.mRemoteConfigManager = remoteConfigManager;
            return this;
        }
    }

    /**
     * The context argument is not used; closing only dismisses the dialog this object owns.
     */
    private void close(Context context) {
        mDialog.dismiss();
    }

    public GalleryEffectsDialogOnlyReward(AppCompatActivity context) {
        mContext = context;
        preferences = context.getSharedPreferences("com.selverix.blur", Context.MODE_PRIVATE);

        mDialog = new Dialog(context, R.style.PauseDialog);
        // requestWindowFeature has to come before setContentView, because Android rejects feature
        // requests once content has been added.
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.dialog_pro_gallery);
        Window window = mDialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER;
        window.setAttributes(wlp);
        // Matching the parent in both dimensions makes the dialog cover the whole screen instead
        // of wrapping its content.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        mProDialogCloseButton = mDialog.findViewById(R.id.pro_dialog_close);

        mProDialogHelpText = mDialog.findViewById(R.id.pro_dialog_how_works_text);
        mChosenText = mDialog.findViewById(R.id.pro_dialog_chosen_text);
        mProDialogText = mDialog.findViewById(R.id.pro_dialog_text);


        // The listener calls close with the constructor's context, which close ignores.
        mProDialogCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close(context);
            }
        });

        mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back is consumed and closes the dialog; returning false for other keys leaves
                // them to the dialog's default handling.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    close(context);
                    return true;
                }
                return false;
            }
        });
    }
}
