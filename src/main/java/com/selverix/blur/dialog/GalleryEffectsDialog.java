/*
 * Presents a full-screen offer for a filter or texture with two ways in: a button that hands off
 * to a caller's listener, and a panel that plays a rewarded ad once it has loaded. The Builder
 * fills the outer instance, puts the mode word into the two headline texts, wires the listeners
 * and returns the Dialog. The first show starts an AdsLoadingTask on a shared single-thread
 * executor. The task polls the RewardManager once a second up to the timeout and then switches the
 * ad panel to a ready or a failed look, and dismissing the dialog cancels it.
 */
package com.selverix.blur.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selverix.blur.R;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import ads.RewardManager;

import app.util.AnalyticsLogger;

/**
 * Pro effect dialog shown from a {@link AppCompatActivity}.
 */

public class GalleryEffectsDialog {
    /**
     * One thread is shared by every instance, so loading tasks from several dialogs run one after
     * another, never in parallel.
     */
    private static final Executor EXECUTOR = Executors.newFixedThreadPool(1);
    private RewardManager rewardedListener;
    private AppCompatActivity mContext;
    private ImageView mProDialogCloseButton;
    private LinearLayout mProDialogButton;
    private TextView mProDialogHelpText;
    private TextView mProDialogText;
    private TextView mChosenText;
    private SharedPreferences preferences;
    /**
     * Picks the mode word in build(): 1 and 4 choose the filter string, and any other value,
     * including the default 0, chooses the texture string.
     */
    private int mode = 0;
    private Dialog mDialog;
    /**
     * Upper bound on the number of one-second polls in AdsLoadingTask, so 10 means at most about
     * ten seconds of waiting.
     */
    private long timeout = 10L; //sec
    /**
     * Created on the first show and never set back to null, so later shows of the same dialog
     * start no new task.
     */
    private AdsLoadingTask adsLoadingTask;

    public GalleryEffectsDialog(AppCompatActivity activity) {
        mContext = activity;
        preferences = activity.getSharedPreferences("com.example.blur", Context.MODE_PRIVATE);

        mDialog = new Dialog(activity, R.style.DialogFullscreenTheme);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.dialog_pro_effect);

        Window window = mDialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.gravity = Gravity.CENTER;
        window.setAttributes(wlp);
        mDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);

        mProDialogCloseButton = mDialog.findViewById(R.id.gallery_dialog_gallery_btn_close);
        mProDialogHelpText = mDialog.findViewById(R.id.gallery_dialog_help_text);

        mChosenText = mDialog.findViewById(R.id.gallery_dialog_head_text);

        mProDialogButton =  mDialog.findViewById(R.id.gallery_dialog_btn_texture_tryIt);
        mProDialogText = mDialog.findViewById(R.id.gallery_dialog_tap_text);

        // The close button and the back key both go through close(), which only dismisses; the
        // dismiss listener set in build() then cancels the loading task.
        mProDialogCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close(activity);
            }
        });

        mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_BACK)) {
                    close(activity);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Static entry point for outside code; it takes the same path as the close button, so the
     * loading task is cancelled too.
     */
    public static void dismissDialog(GalleryEffectsDialog dialog, Context context) {
        dialog.close(context);
    }

    private void close(Context context) {
        mDialog.dismiss();
    }

    public static Executor getExecutor() {
        return EXECUTOR;
    }

    /**
     * Mode, reward manager and timeout go straight into the wrapped instance, while the logger,
     * button listener and reward callback stay here and are captured by the lambdas in build().
     * The constructor already creates the dialog and finds its views, so build() only fills in
     * text and wires listeners.
     */
    public static class Builder {
        private AnalyticsLogger mNotificationSender;
        private com.selverix.blur.application.RemoteConfigManager mRemoteConfigManager;

        private GalleryEffectsDialog mProGalleryDialog;
        private View.OnClickListener mProDialogButtonListener;
        /**
         * Defaults to a no-op, so show() below gets a Runnable even when withRewardCallback is
         * never called.
         */
        private Runnable rewardCallback = () -> {};
        private boolean changeColor = false;

        public Builder(AppCompatActivity activity) {
            mProGalleryDialog = new GalleryEffectsDialog(activity);
        }

        public Builder changeColor() {
            changeColor = true;
            return this;
        }

        public Builder withMode(int mode) {
            mProGalleryDialog.mode = mode;
            return this;
        }

        public Builder withNotificationSender(AnalyticsLogger mNotificationSender) {
            this.mNotificationSender = mNotificationSender;
            return this;
        }

        public Builder withProDialogButtonListener(View.OnClickListener mProDialogButtonListener) {
            this.mProDialogButtonListener = mProDialogButtonListener;
            return this;
        }

        public Builder withRemoteConfigManager(com.selverix.blur.application.RemoteConfigManager mRemoteConfigManager) {
            this.mRemoteConfigManager = mRemoteConfigManager;
            return this;
        }

        public Builder withRewardBuilderListener(RewardManager rewardManager) {
            mProGalleryDialog.rewardedListener = rewardManager;
            return this;
        }

        public Builder withRewardCallback(Runnable runnable) {
            this.rewardCallback = runnable;
            return this;
        }

        public Builder withTimeout(Long timeout) {
            mProGalleryDialog.timeout = timeout;
            return this;
        }

        /**
         * Call this after the with... methods. The click lambdas read the fields when clicked, but
         * the mode text is formatted here, once.
         */
        public Dialog build() {
            Resources resources = mProGalleryDialog.mContext.getResources();
            String mode;

            // For example, mode 4 gives the filter string unchanged, while mode 2 gives the
            // texture string in lower case.
            if (mProGalleryDialog.mode == 1 || mProGalleryDialog.mode == 4) {
                mode = resources.getString(R.string.gallery_chose_filter);
            } else {
                mode = resources.getString(R.string.gallery_chose_texture).toLowerCase();
            }

            // The caller's listener runs before the dismiss, while the dialog is still showing. It
            // must have been set, or the click fails.
            mProGalleryDialog.mProDialogButton.setOnClickListener(v -> {

                mProDialogButtonListener.onClick(v);
                mProGalleryDialog.mDialog.dismiss();
            });

            // The layout's current text serves as the String.format pattern, with the mode word as
            // its only argument.
            mProGalleryDialog.mProDialogHelpText
                    .setText(String.format(mProGalleryDialog.mProDialogHelpText.getText().toString(), mode));

            mProGalleryDialog.mChosenText
                    .setText(String.format(mProGalleryDialog.mChosenText.getText().toString(),
                            mode));

            LinearLayout tapToGetAd = mProGalleryDialog.mDialog.findViewById(R.id.gallery_dialog_ads);
            // Does nothing when there is no reward manager. Before the ad has loaded, a click only
            // logs a loading-click event and the dialog stays open. Once loaded, the dialog
            // closes, the click is logged and the ad is shown with a no-op first callback and
            // rewardCallback second.
            tapToGetAd.setOnClickListener(v -> {
                if (mProGalleryDialog.rewardedListener != null) {
                    if (mProGalleryDialog.rewardedListener.isLoaded()) {
                        mProGalleryDialog.mDialog.dismiss();
                        mNotificationSender.logEvent("rewarded_click_event");
                        mProGalleryDialog.rewardedListener.show(() -> {}, rewardCallback);
                    } else {
                        mNotificationSender.logEvent("ads_rewarded_loading_click");
                    }
                }
            });

            // The null check keeps a second show of the same dialog from starting another task.
            // The task gets only weak references, so it keeps neither the dialog, the manager nor
            // the logger alive.
            mProGalleryDialog.mDialog.setOnShowListener(dialog -> {
                if (mProGalleryDialog.adsLoadingTask == null) {
                    mProGalleryDialog.adsLoadingTask = new AdsLoadingTask(
                            new WeakReference<>(mProGalleryDialog.rewardedListener),
                            new WeakReference<>(mProGalleryDialog),
                            new WeakReference<>(mNotificationSender),
                            mProGalleryDialog.timeout);

                    mProGalleryDialog.adsLoadingTask.executeOnExecutor(getExecutor());
                }
            });

            // cancel(true) interrupts the sleeping worker, which breaks the poll loop at once, and
            // marks the task cancelled so no UI update follows. Any exception here goes to
            // Crashlytics instead of reaching the code that dismissed the dialog.
            mProGalleryDialog.mDialog.setOnDismissListener(dialog -> {
                try {
                    if (mProGalleryDialog.adsLoadingTask != null) {
                        mProGalleryDialog.adsLoadingTask.cancel(true);
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            });

            return mProGalleryDialog.mDialog;
        }
    }

    /**
     * Waits in the background, up to the given timeout in seconds, for the rewarded ad
     * to finish loading, then switches the dialog to the loaded or the failed state.
     */
    public static class AdsLoadingTask extends AsyncTask<Void, Void, Void> {
        public static final String REWARD_ASYNC = "REWARD_ASYNC";
        private final WeakReference<RewardManager> rewardedListenerWeakReference;
        private final WeakReference<GalleryEffectsDialog> galleryEffectsDialogWeakReference;
        private final WeakReference<AnalyticsLogger> notificationSenderWeakReference;
        private final long timeout;

        public AdsLoadingTask(WeakReference<RewardManager> rewardedListenerWeakReference,
                              WeakReference<GalleryEffectsDialog> galleryEffectsDialogWeakReference,
                              WeakReference<AnalyticsLogger> notificationSenderWeakReference,
                              long timeout) {
            this.rewardedListenerWeakReference = rewardedListenerWeakReference;
            this.galleryEffectsDialogWeakReference = galleryEffectsDialogWeakReference;
            this.timeout = timeout;
            this.notificationSenderWeakReference = notificationSenderWeakReference;
        }

        /**
         * Polls once a second for as long as the ad is still loading and has neither loaded nor
         * failed, and stops early on cancel or interrupt. For example, with timeout 10 and an ad
         * that loads after 3.5 s, the loop sleeps four times and ends with counter 6. If the
         * manager reports that it is not loading at the start, the loop never runs, and a
         * collected manager skips the wait altogether.
         */
        @Override
        public Void doInBackground(Void... params) {
            try {
                RewardManager rewardManager = rewardedListenerWeakReference.get();
                long counter = timeout;

                if (rewardManager != null) {
                    while (counter > 0
                            && !rewardManager.isLoaded()
                            && rewardManager.isLoading()
                            && !rewardManager.hasFailed()
                            && !isCancelled()
                    ) {
                        try {
                            Log.i(REWARD_ASYNC, "wait for loading... " + counter);
                            Thread.sleep(1000);
                            counter -= 1;
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                }

                Log.i(REWARD_ASYNC, "finish the loading task ...");
            } catch (Exception e) {
                // The exception is recorded and the method still returns normally, so
                // onPostExecute runs unless the task was cancelled.
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            return null;
        }

        /**
         * Runs on the main thread after the wait. It does nothing if the task was cancelled, if
         * the manager or the dialog has been collected, or if the dialog is no longer showing. A
         * loaded ad switches the panel to ready, and an ad that failed or is still loading after
         * the timeout switches it to the failed look. Events are logged only while the logger is
         * still reachable.
         */
        @Override
        public void onPostExecute(Void aVoid) {
            try {
                if (!isCancelled()) {
                    RewardManager rewardedManager = rewardedListenerWeakReference.get();
                    GalleryEffectsDialog dialog = galleryEffectsDialogWeakReference.get();
                    AnalyticsLogger logger = notificationSenderWeakReference.get();

                    if (rewardedManager == null || dialog == null || GalleryEffectsDialog.getDialog(dialog) == null) return;
                    if (!GalleryEffectsDialog.getDialog(dialog).isShowing()) return;

                    if (rewardedManager.isLoaded()) {
                        Log.i(REWARD_ASYNC, "ready for update UI ...");
                        dialog.updateLoaded();
                        if (logger != null) {
                            logger.logEvent("ads_reward_update_ui");
                        }
                    }

                    if (rewardedManager.hasFailed() || rewardedManager.isLoading()) {
                        Log.i(REWARD_ASYNC, "failed, update UI ...");
                        dialog.updateFailed();
                        if (logger != null) {
                            logger.logEvent("ads_reward_ui_failed");
                        }
                    }
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * These static accessors give outside code read and write access to the private state, and
     * each setter returns the value it stored.
     */
    public static int getMode(GalleryEffectsDialog dialog) {
        return dialog.mode;
    }

    public static int setMode(GalleryEffectsDialog dialog, int mode) {
        dialog.mode = mode;
        return mode;
    }

    public static RewardManager getRewardedListener(GalleryEffectsDialog dialog) {
        return dialog.rewardedListener;
    }

    public static RewardManager setRewardedListener(GalleryEffectsDialog dialog, RewardManager rewardedListener) {
        dialog.rewardedListener = rewardedListener;
        return rewardedListener;
    }

    public static long getTimeout(GalleryEffectsDialog dialog) {
        return dialog.timeout;
    }

    public static long setTimeout(GalleryEffectsDialog dialog, long timeout) {
        dialog.timeout = timeout;
        return timeout;
    }

    public static AppCompatActivity getContext(GalleryEffectsDialog dialog) {
        return dialog.mContext;
    }

    public static LinearLayout getProDialogButton(GalleryEffectsDialog dialog) {
        return dialog.mProDialogButton;
    }

    public static TextView getProDialogHelpText(GalleryEffectsDialog dialog) {
        return dialog.mProDialogHelpText;
    }

    public static TextView getChosenText(GalleryEffectsDialog dialog) {
        return dialog.mChosenText;
    }

    public static Dialog getDialog(GalleryEffectsDialog dialog) {
        return dialog.mDialog;
    }

    public static AdsLoadingTask getAdsLoadingTask(GalleryEffectsDialog dialog) {
        return dialog.adsLoadingTask;
    }

    public static AdsLoadingTask setAdsLoadingTask(GalleryEffectsDialog dialog, AdsLoadingTask adsLoadingTask) {
        dialog.adsLoadingTask = adsLoadingTask;
        return adsLoadingTask;
    }

    /**
     * Shows the OK view and hides both loading views; like updateLoaded, it does nothing unless
     * the dialog is showing, so a call after dismissal leaves the views as they were.
     */
    public void updateFailed() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.findViewById(R.id.gallery_dialog_ads_ok).setVisibility(View.VISIBLE);
            mDialog.findViewById(R.id.gallery_dialog_ads_loading).setVisibility(View.GONE);
            mDialog.findViewById(R.id.gallery_dialog_ads_container_loading).setVisibility(View.GONE);
        }
    }
    /**
     * Hides the wait and loading views and shows the tap and ready views, matching the isLoaded()
     * branch of the click handler in build(), which then plays the ad.
     */
    public void updateLoaded() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.findViewById(R.id.gallery_dialog_ads_wait).setVisibility(View.GONE);
            mDialog.findViewById(R.id.gallery_dialog_ads_container_loading).setVisibility(View.GONE);
            mDialog.findViewById(R.id.gallery_dialog_ads_tap).setVisibility(View.VISIBLE);
            mDialog.findViewById(R.id.gallery_dialog_ads_ready).setVisibility(View.VISIBLE);
        }
    }
}
