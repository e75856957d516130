/*
 * Full-screen dialog fragment that can play a looping tutorial video from a raw resource.
 * setVideo, setSource and setCloseListener should be called before the view is created, because
 * onCreateView reads them then. The OK button logs an analytics event, dismisses the dialog and
 * then calls the close listener. show commits with state loss allowed and records any
 * IllegalStateException instead of throwing.
 */
package com.selverix.blur.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import com.selverix.blur.R;
import com.selverix.blur.application.AdsManager;

import app.util.AnalyticsLogger;

public class TutorialDialog extends DialogFragment {

    @Nullable
    private View.OnClickListener closeListener;

    @NonNull
    private String source = "unknown";

    @Nullable
    private Integer video = null;

    public TutorialDialog() {
        // Starts as a no-op so a freshly built dialog has a listener even if none is set.
        this.closeListener = v -> {};
    }

    private void startAnimation(final Context context, final VideoView videoView, int video) {

        videoView.setVisibility(View.VISIBLE);
        // The resource id becomes the last part of an android.resource URI under the app's
        // package.
        videoView.setVideoPath("android.resource://" + context.getPackageName() + "/" + video);

        videoView.setMediaController(new MediaController(context));
        videoView.requestFocus(0);

        videoView.setOnPreparedListener(mediaPlayer -> {
            // Compares aspect ratios once the size is known. A 16:9 video (1.78) in a 9:16 view
            // (0.5625) gives scale 3.16, which stretches X. A 0.5625 video in a square view gives
            // 0.5625, so Y is scaled by 1/0.5625 = 1.78.
            float videoProportion = (float) mediaPlayer.getVideoWidth() / mediaPlayer.getVideoHeight();
            float screenProportion = (float) videoView.getWidth() / videoView.getHeight();

            //Scale it accordingly
            float scale = videoProportion / screenProportion;
            if (scale >= 1f) {
                videoView.setScaleX(scale);
            } else {
                videoView.setScaleY(1f / scale);
            }

            // Looping is set here because the MediaPlayer exists only once the video is prepared.
            mediaPlayer.setLooping(true);
        });

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.dialog_tutorial, container, false);

        try {

            VideoView videoView = rootView.findViewById(R.id.af_tutorial_video);

            final FragmentActivity activity = getActivity();
            // Playback starts only with both a video and an attached activity.
            if (video != null && activity != null) {
                startAnimation(activity, videoView, video);
                videoView.start();
            }

            rootView.findViewById(R.id.tv_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (activity != null) {
                        AnalyticsLogger analytics = AdsManager.getInstance(activity).getAnalytics();
                        if ((analytics != null) && (source != null)) {
                            // The source is lower-cased before it is appended, so "Home" and
                            // "home" log the same event.
                            analytics.logEvent("user_closed_tutorial" + source.toLowerCase());
                        }
                    }
                    dismissAllowingStateLoss();
                    if (closeListener != null) {
                        closeListener.onClick(null);
                    }
                }
            });

            // Any exception in this setup is sent to Crashlytics, and the inflated view is still
            // returned.
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Size and animations are set in onStart, when the dialog window exists, so it fills
            // the screen.
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setWindowAnimations(R.style.CustomTutorialDialogAnimation);
        }
    }

    public void setCloseListener(@Nullable View.OnClickListener closeListener) {
        this.closeListener = closeListener;
    }

    public void setSource(@NonNull String source) {
        this.source = source;
    }

    public void setVideo(@Nullable Integer video) {
        this.video = video;
    }

    /**
     * Show DialogFragment.
     *
     * @param manager FragmentManager.
     * @param tag Tag String.
     */
    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {
        try {
            // Adds the fragment in a hand-built transaction so that commitAllowingStateLoss can be
            // used after state is saved.
            FragmentTransaction trans = manager.beginTransaction();
            trans.add(this, tag);
            trans.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            if (getActivity() != null) {
                // The exception is recorded only while the fragment still has an activity.
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }
}
