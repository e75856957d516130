/*
 * Builds the post-save confirmation screen: a full-window dialog with an image preview, share and
 * view buttons, a rating prompt, a native ad slot and an upgrade button for removing the
 * watermark. The constructor sets the layout through the overridable setContentView, binds the
 * views, wires the rating row through the overridable rateUs, and registers a
 * WatermarkShowListener that may schedule a tooltip once the dialog appears. Setters called before
 * show() decide what show() reveals: the rating panel or the ad slot, and whether the upgrade
 * button is visible. Closing with the close button or the back key records a deferred rating and
 * may hand the dialog to the watermark wait screen instead of dismissing it.
 */
package com.selverix.blur.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.gms.ads.nativead.NativeAdView;
import com.selverix.blur.R;
import com.selverix.blur.SmartProcessingActivity;
import com.selverix.blur.application.AdsManager;
import com.selverix.blur.application.RemoteConfigManager;

import app.util.AnalyticsLogger;
import app.util.AutoEffectPolicy;
import app.util.RateAppHelper;

public class ConfirmationDialog implements NativeAdsHandler {
    /**
     * Both keys are read from the app's named preferences file in isWatermarkWaitEnabled, not from
     * the prefs field.
     */
    public static final String WATERMARK_WAIT_THRESHOLD = "watermark_wait_threshold";
    public static final String SAVE_AMOUNT = "save_amount";
    protected final SharedPreferences prefs;
    /**
     * Set once show() has offered the rating panel and never reset. After that, the adsLoaded
     * branch in show() no longer applies to this instance.
     */
    protected boolean rateShouldBeShown = false;
    /**
     * When true, show() hides the rating panel and shows the ad slot. show() sets this flag after
     * offering the panel, so a second show() on the same instance swaps the panel for the ad.
     */
    protected boolean rateShown = false;
    /**
     * Set by enableNativeAds and read only in show(), so it takes effect at the next show().
     */
    protected boolean adsLoaded = false;
    protected boolean watermarkEnabled = false;
    protected boolean tooltipEnabled = false;
    protected boolean rewardedEnabled = true;
    protected boolean watermarkWaitEnabled = false;
    /**
     * Number of further saves before the wait screen may appear again; see isWatermarkWaitEnabled.
     */
    protected int watermarkWaitInterval = 7;
    protected Bitmap baseImage;
    protected Dialog mDialog;
    protected SmartProcessingActivity mContext;
    protected View mNativeAdLayout = null;
    protected LinearLayout rateUsLinearLayout;
    protected ImageView closeButton;
    protected LinearLayout sharePhotoButton, showPhotoButton, negativeLinearLayout;
    protected LinearLayout likeButton, badButton, negativeButton;
    protected AnalyticsLogger mNotificationSender;
    protected LinearLayout twoSmileLinearLayout;
    protected RemoteConfigManager remoteConfigManager;
    /**
     * Read by WatermarkTooltipCallback as the delay before the tooltip runnable is posted.
     */
    protected long WATERMARK_TOOLTIP_DELAY = 500; // ms
    /**
     * Cleared once the user taps the upgrade button, so later closes of this instance dismiss the
     * dialog instead of opening the wait screen.
     */
    protected boolean watermarkWaitForCurrent = true;

    public ConfirmationDialog(final SmartProcessingActivity context, AnalyticsLogger sender,
                              final SharedPreferences prefs, final View.OnClickListener onShareClickListener,
                              final View.OnClickListener onReturnPhotoClickListener, final View.OnClickListener onCreateAccount,
                              LifecycleOwner lifecycleOwner, RemoteConfigManager remoteConfigManager) {
        mContext = context;
        this.remoteConfigManager = remoteConfigManager;
        this.mNotificationSender = sender;
        this.prefs = prefs;
        mDialog = new Dialog(context, R.style.Dialog_Custom);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Must run before every findViewById below. Because this overridable call runs inside the
        // constructor, an override can use only fields already assigned above, not fields of its
        // own class.
        setContentView();
        Window dialogWindow = mDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.gravity = Gravity.CENTER;
        dialogWindow.setAttributes(lp);
        mDialog.getWindow().setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT);
        sharePhotoButton = mDialog.findViewById(R.id.share_photo_btn);
        showPhotoButton = mDialog.findViewById(R.id.show_photo);
        rateUsLinearLayout = mDialog.findViewById(R.id.rate_us_linear_layout);
        closeButton = mDialog.findViewById(R.id.close);
        mNativeAdLayout = findViewById(R.id.nativeAdPlaceholder);
        negativeLinearLayout = mDialog.findViewById(R.id.negative_linear_layout);
        negativeButton = mDialog.findViewById(R.id.negative_button);
        // Another overridable call made during construction. It relies on prefs,
        // remoteConfigManager and the layout, all of which are set above.
        rateUs(prefs);

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleNegative();
            }
        });

        sharePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The caller's listener runs before the dismiss, while the dialog is still open.
                onShareClickListener.onClick(v);
                mDialog.dismiss();
            }
        });

        // Unlike share, viewing the photo leaves the dialog open unless the listener closes it.
        showPhotoButton.setOnClickListener(onReturnPhotoClickListener);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close(prefs, context);
            }
        });

        mDialog.setOnKeyListener(new Dialog.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only key-up triggers close, so one back press runs close once rather than on
                // both the down and the up event.
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && event.getAction() == KeyEvent.ACTION_UP) {
                    close(prefs, context);
                    return true;
                }
                return false;
            }
        });

        View goProButton = mDialog.findViewById(R.id.go_pro);
        mDialog.setOnShowListener(new WatermarkShowListener(this, prefs, context, lifecycleOwner, sender));

        goProButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The context is checked before tracking. The account listener and the flag update
                // below run either way.
                if (mDialog.getContext() != null) {
                    AdsManager.getInstance(mDialog.getContext()).getNewUserHandler().trackFirstWatermarkRemove();
                }

                onCreateAccount.onClick(v);

                watermarkWaitForCurrent = false;
            }
        });
    }

    /**
     * The deferred rating is recorded first, on every close path. The wait check comes first in
     * the condition, so it runs, and may advance the stored threshold, even after the user tapped
     * upgrade. The dialog goes to ProWatermarkWaitDialog only when both conditions hold; otherwise
     * it is dismissed.
     */
    private void close(SharedPreferences prefs, SmartProcessingActivity context) {
        handleLater(prefs);
        if (isWatermarkWaitEnabled() && watermarkWaitForCurrent) {
            ProWatermarkWaitDialog.newInstance(mDialog, context).buildAndShow(context);
            mNotificationSender.logItem(103, "show_wait_dialog");
        } else {
            mDialog.dismiss();
        }
    }

    private int getSaveAmount(SharedPreferences prefs) {
        return prefs.getInt(SAVE_AMOUNT, 0);
    }

    private void handleLater(SharedPreferences prefs) {
        // commit() writes synchronously on the calling thread, so the flag is stored before close
        // continues.
        prefs.edit().putBoolean("later_rate", true).commit();
        mNotificationSender.logItem(22, "user_doesnt_like_it");
    }

    @Override
    public void enableNativeAds() {
        adsLoaded = true;
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {

    }

    public View findViewById(int r) {
        return mDialog.findViewById(r);
    }

    public void handleBadRating() {
        // The dialog stays open here so the user can type a comment and submit it through the
        // negative button. commit() stores the flag synchronously.
        negativeLinearLayout.setVisibility(View.VISIBLE);
        prefs.edit().putBoolean("bad_rate", true).commit();
    }

    public void handleNegative() {
        AppCompatEditText editText = mDialog.findViewById(R.id.negative_comment);
        // The dialog is dismissed in every case, but the comment is logged only when it is
        // non-blank after trimming. An empty or whitespace-only field sends nothing.
        if (editText != null && editText.getText() != null) {
            String comment = editText.getText().toString().trim();
            if (!comment.isEmpty()) {
                Log.i("DIALOG", "review has been sent ... " + comment);
                mNotificationSender.logItemWithString(75, "app_review", comment, "user_provides_review_event");
            }
        }
        mDialog.dismiss();
    }

    public void handlePositive(SharedPreferences prefs) {
        mNotificationSender.logItemWithString(21, "source", "SAVE_DIALOG", "user_likes_it");
        prefs.edit().putBoolean("rated", true).apply();
        // With a null remoteConfigManager, or in-app review turned off, the store listing opens
        // instead. apply() saves the rated flag asynchronously.
        if (remoteConfigManager != null && remoteConfigManager.isInAppReviewEnabled()) {
            RateAppHelper.requestInAppReview(mContext, mNotificationSender);
        } else {
            AutoEffectPolicy.openStoreListing(mDialog.getContext());
        }
        mDialog.dismiss();
    }

    public NativeAdView inflate() {
        LayoutInflater layoutInflater = mDialog.getLayoutInflater();
        // Inflated with no parent, so the caller must attach the view. The cast fails if the
        // layout root is not a NativeAdView.
        return (NativeAdView) layoutInflater.inflate(R.layout.ad_small_unified, null);
    }

    public boolean isRateShouldBeShown() {
        return rateShouldBeShown;
    }

    public boolean isWatermarkWaitEnabled() {
        // Returns false without touching the stored threshold when waiting is off or the user is
        // ad-free.
        if (!watermarkWaitEnabled || AdsManager.isAdFree(mDialog.getContext())) {
            return false;
        }

        // This reads the app's named preferences file rather than the prefs field. Both the save
        // count and the threshold come from this file.
        SharedPreferences settings = mContext.getSharedPreferences("com.example.blur", Context.MODE_PRIVATE);
        int saveAmount = getSaveAmount(settings);
        // The comparison is strict. With interval 7, a saveAmount of 10 against threshold 0
        // returns true and stores 17, so saves 11 to 17 return false and save 18 is the next true.
        // A missing threshold counts as 0, so the first check passes once at least one save is
        // counted.
        if (saveAmount > settings.getInt(WATERMARK_WAIT_THRESHOLD, 0)) {
            int newThreshold = saveAmount + watermarkWaitInterval;
            settings.edit().putInt(WATERMARK_WAIT_THRESHOLD, newThreshold).apply();
            return true;
        }
        return false;
    }

    /**
     * The bad button hides the two-smile row before revealing the comment form. Subclasses that
     * override this method leave likeButton, badButton and twoSmileLinearLayout null.
     */
    public void rateUs(SharedPreferences prefs) {
        likeButton = mDialog.findViewById(R.id.like_button);
        badButton = mDialog.findViewById(R.id.bad_button);
        twoSmileLinearLayout = mDialog.findViewById(R.id.two_smile_linear_layout);
        twoSmileLinearLayout.setVisibility(View.VISIBLE);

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

    public void setBaseImage(Bitmap baseImage) {
        this.baseImage = baseImage;
        // A null bitmap is stored, but the preview keeps whatever it showed before.
        if (baseImage != null) {
            ImageView preview = mDialog.findViewById(R.id.image_preview);
            preview.setImageBitmap(baseImage);
        }
    }

    /**
     * Called from the constructor. Overrides may swap in another layout only if it keeps every
     * view ID the constructor and show() look up.
     */
    public void setContentView() {
        mDialog.setContentView(R.layout.confirmation_layout);
    }

    public void setRateShown(boolean rateShown) {
        this.rateShown = rateShown;
    }

    public void setRewardedEnabled(boolean rewardedEnabled) {
        this.rewardedEnabled = rewardedEnabled;
    }

    public void setTooltipEnabled(boolean tooltipEnabled) {
        this.tooltipEnabled = tooltipEnabled;
    }

    public void setWatermarkWaitEnabled(boolean watermarkWaitEnabled) {
        this.watermarkWaitEnabled = watermarkWaitEnabled;
    }

    public void setWatermarkWaitInterval(int watermarkWaitInterval) {
        this.watermarkWaitInterval = watermarkWaitInterval;
    }

    public void show() {
        // When shouldShowRateUs allows it, the rating panel takes the ad slot's place for this
        // show.
        boolean allowedToShow = AutoEffectPolicy
                .shouldShowRateUs(prefs, remoteConfigManager);
        if (allowedToShow) {
            rateUsLinearLayout.setVisibility(View.VISIBLE);
            mNotificationSender.logItem(77, "show_confirmation_rate_event");
            mNativeAdLayout.setVisibility(View.GONE);
            this.rateShouldBeShown = true;
        }
        // A panel already shown, whether by an earlier show() or by setRateShown(true), is
        // replaced by the ad slot even if ads have not loaded.
        if (rateShown) {
            rateUsLinearLayout.setVisibility(View.GONE);
            mNativeAdLayout.setVisibility(View.VISIBLE);
        }

        // Ads appear on a plain show only after enableNativeAds was called and no rating panel has
        // been offered by this instance.
        if (!rateShouldBeShown && adsLoaded) {
            mNativeAdLayout.setVisibility(View.VISIBLE);
        }

        if (rateShouldBeShown) {
            this.rateShown = true;
        }

        // With the watermark on and an ad-free user, the upgrade button keeps its current
        // visibility and is not set either way.
        if (watermarkEnabled) {
            if (!AdsManager.isAdFree(mDialog.getContext())) {
                mDialog.findViewById(R.id.go_pro).setVisibility(View.VISIBLE);
            }
        } else {
            mDialog.findViewById(R.id.go_pro).setVisibility(View.GONE);
        }

        // This check runs last so that ad-free users never see the ad slot, whatever the branches
        // above decided.
        if (AdsManager.isAdFree(mDialog.getContext())) {
            mNativeAdLayout.setVisibility(View.GONE);
        }

        mDialog.show();
    }

    public void showWatermark(boolean watermark) {
        this.watermarkEnabled = watermark;
    }

    /**
     * Unlike the private close, this skips the deferred-rating record and the wait screen, and
     * only dismisses if the dialog is showing.
     */
    public void close() {
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

}
