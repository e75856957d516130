/*
 * Builds and drives a full-screen rating prompt. The constructor creates the Dialog, inflates its
 * layout through the overridable setContentView, wires the rating buttons through the overridable
 * rateUs, and installs the back-key and later handling. A like press records "rated" and sends the
 * user to in-app review or the store page. A bad press reveals the negative-feedback section and
 * records "bad_rate", while later and back record "later_rate". Each choice writes to the
 * SharedPreferences passed in and logs through the AnalyticsLogger, and every exit except a bad
 * rating dismisses the dialog.
 */
package com.selverix.blur.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import androidx.appcompat.app.AppCompatActivity;

import com.selverix.blur.R;
import com.selverix.blur.application.RemoteConfigManager;

import app.util.AnalyticsLogger;
import app.util.AutoEffectPolicy;
import app.util.RateAppHelper;

public class RateDialog {

    protected Dialog mDialog;
    protected AnalyticsLogger mNotificationSender;
    protected TextView laterButton;
    protected LinearLayout badButton;
    protected LinearLayout twoSmileLinearLayout;
    protected LinearLayout rateUsTextLayout;
    protected LinearLayout likeButton;
    protected LinearLayout negativeLinearLayout;
    protected LinearLayout negativeButton;
    protected final SharedPreferences prefs;
    /**
     * Overwritten by the constructor and sent with the positive-rating event.
     */
    protected String source = "UNKNOWN";

    protected RemoteConfigManager remoteConfigManager;

    protected AppCompatActivity mContext;

    /**
     * Default no-op listener installed by the constructor. setOnDismissListener replaces the
     * dialog's listener without changing this field.
     */
    protected DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {

        @Override
        public void onDismiss(DialogInterface dialog) {
        }
    };

    /**
     * setContentView and rateUs are called from here, so overrides run before any subclass
     * constructor body or field initializer. They may rely only on fields this constructor has
     * already assigned.
     */
    public RateDialog(AppCompatActivity context, AnalyticsLogger notificationSender, final SharedPreferences preferences, RemoteConfigManager remoteConfig, String source) {

        this.mContext = context;
        this.mNotificationSender = notificationSender;
        this.remoteConfigManager = remoteConfig;
        this.prefs = preferences;
        this.source = source;

        mDialog = new Dialog(context, R.style.DialogTheme);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The layout must be set before the findViewById calls below, which would otherwise find
        // nothing.
        setContentView();
        Window window = mDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        window.setAttributes(lp);
        mDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        negativeButton = mDialog.findViewById(R.id.btn_negative);
        negativeLinearLayout = mDialog.findViewById(R.id.neg_linear_layout);
        laterButton = mDialog.findViewById(R.id.btn_later);

        // The rating controls are looked up and wired only after the content view exists.
        rateUs();

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleNegative();
            }
        });

        // Back is always consumed, and only its press (not the release) is logged and acted on.
        // When the remote flag is on the dialog stays open; otherwise back counts as "later".
        mDialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() != KeyEvent.ACTION_DOWN) {
                        return true;
                    }
                    if (mNotificationSender != null) mNotificationSender.logEvent("disable_back_for_rate");
                    if (remoteConfig != null && remoteConfig.isDisableBackForRateEnabled()) {
                        return true;
                    }
                    handleLater(preferences);
                    return true;
                }
                return false;
            }
        });

        laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleLater(preferences);
            }
        });

        mDialog.setOnDismissListener(onDismissListener);

        // With the rate-button flag off, the later button is removed, leaving back (when the flag
        // allows it) and the rating choices as the ways out. This line needs a non-null
        // remoteConfig.
        if (!remoteConfig.isRateButtonEnabled()) {
            laterButton.setVisibility(View.GONE);
        }
    }

    /**
     * This does not dismiss the dialog. The negative section becomes visible so the user can type
     * a review and press the negative button, and commit() writes the flag synchronously.
     */
    public void handleBadRating() {
        negativeLinearLayout.setVisibility(View.VISIBLE);
        prefs.edit().putBoolean("bad_rate", true).commit();
    }

    /**
     * The preferences are taken as a parameter; every caller in this class passes the same
     * instance that is stored in prefs.
     */
    public void handleLater(SharedPreferences preferences) {
        preferences.edit().putBoolean("later_rate", true).commit();
        mNotificationSender.logItem(22, "user_doesnt_like_it");
        mDialog.dismiss();
    }

    /**
     * A missing review field or text that is blank after trimming skips the log, but the dialog
     * still closes.
     */
    public void handleNegative() {

        AppCompatEditText editText = mDialog.findViewById(R.id.et_review);
        if (editText != null && editText.getText() != null) {
            String review = editText.getText().toString().trim();

            if (!review.isEmpty()) {
                Log.i("DIALOG", "review has been sent ... " + review);
                mNotificationSender.logItemWithString(75, "app_review", review, "user_provides_review_event");
            }
        }
        mDialog.dismiss();
    }

    /**
     * Records "rated" before leaving. It then prefers in-app review when the manager exists and
     * its flag is on, and opens the store page otherwise.
     */
    public void handlePositive(SharedPreferences preferences) {

        mNotificationSender.logItemWithString(21, "source", source, "user_likes_it");
        preferences.edit().putBoolean("rated", true).commit();

        if (remoteConfigManager != null && remoteConfigManager.isInAppReviewEnabled()) {
            RateAppHelper.requestInAppReview(mContext, mNotificationSender);
        } else {
            AutoEffectPolicy.openStorePage(mDialog.getContext());
        }

        mDialog.dismiss();
    }

    /**
     * Overridable hook run from the constructor. The base version hides the two-smile row on a bad
     * rating before revealing the negative section.
     */
    public void rateUs() {
        rateUsTextLayout = mDialog.findViewById(R.id.rate_us_text_layout);
        likeButton = mDialog.findViewById(R.id.btn_like);
        badButton = mDialog.findViewById(R.id.btn_bad);
        twoSmileLinearLayout = mDialog.findViewById(R.id.two_smile_linear_layout);

        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handlePositive(prefs);
            }
        });

        badButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                twoSmileLinearLayout.setVisibility(View.GONE);
                handleBadRating();
            }
        });
    }

    /**
     * Overridable hook, run from the constructor before any view lookups.
     */
    public void setContentView() {
        mDialog.setContentView(R.layout.dialog_rate);
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        mDialog.setOnDismissListener(onDismissListener);
    }

    public void show() {
        mDialog.show();
    }
}
