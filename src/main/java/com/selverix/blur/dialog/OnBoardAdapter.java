/*
 * A PagerAdapter that builds the onboarding pages, one per Pages constant, so that a pager
 * position is the constant's ordinal. The intro, tutorial and blur pages each play a looping raw
 * video that ignores touches. The effects page starts three vertical translate animations, which
 * are kept in a list so stopAnimation can cancel them. destroyItem stops a page's video at once
 * and removes the view on a later message. updateCount drops the count to 4, which hides STRIKE,
 * and cleanup stops the animations and clears the held references.
 */
package com.selverix.blur.dialog;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.media.MediaPlayer;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.VideoView;

import com.selverix.blur.R;
import com.selverix.blur.application.BillingHolder;
import com.selverix.blur.application.RemoteConfigManager;

import app.util.AnalyticsLogger;

import java.util.ArrayList;
import java.util.List;

class OnBoardAdapter extends PagerAdapter {
    /**
     * The declaration order is the page order; instantiateItem indexes this array by position.
     */
    public enum Pages { INTRO, TUTORIAL, BLUR, EFFECTS, STRIKE }

    private static final int TUTORIAL_POSITION = 1;
    public static final int PRO_POSITION = 3;
    private Activity mContext;
    private RemoteConfigManager remoteConfigManager;
    private BillingHolder.SkuPrices skuPrices;
    /**
     * Starts at 5, one per constant; updateCount lowers it to 4.
     */
    public int pageCount = Pages.values().length;
    /**
     * Three entries are added each time the effects page is instantiated, and the list is emptied
     * by stopAnimation.
     */
    private List<Animation> animations = new ArrayList<>(3);

    public OnBoardAdapter(Activity context, RemoteConfigManager remoteConfigManager, BillingHolder.SkuPrices skuPrices) {
        this.mContext = context;
        this.remoteConfigManager = remoteConfigManager;
        this.skuPrices = skuPrices;
        // Without a context no logger is made, so blur-button clicks log nothing.
        if (context != null) {
            notificationSender = new AnalyticsLogger(context);
        }
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // The view itself is the page key; isViewFromObject matches by identity.
        final View item = createDefaultItems(container, position);
        container.addView(item);
        return item;
    }

    private View createDefaultItems(ViewGroup container, int position) {
        // A position outside 0 to 4 throws from the array index before any case is chosen.
        switch (Pages.values()[position]) {
            case INTRO: return createIntroItem(container);
            case TUTORIAL: return createTutorialView(container);
            case BLUR: return createBlurItem(container);
            case EFFECTS: return createEffectsItem(container);
            case STRIKE: return createStrikeItem(container);
            default: return createTutorialView(container);
        }
    }

    private View createStrikeItem(ViewGroup container) {
        return LayoutInflater
                .from(container.getContext())
                .inflate(R.layout.item_onboarding_strike, container, false);
    }

    private View createEffectsItem(ViewGroup container) {
        final View itemView = LayoutInflater.from(container.getContext())
                                        .inflate(R.layout.item_effect_with_animation, container, false);
        final ImageView firstEffect = (ImageView) itemView.findViewById(R.id.effect_first);
        final ImageView secondEffect = (ImageView) itemView.findViewById(R.id.effect_second);
        final ImageView thirdEffect = (ImageView) itemView.findViewById(R.id.effect_third);

        // After cleanup, mContext is null, so a newly created effects page shows without
        // animation.
        if (mContext != null) {
            final DisplayMetrics metrics = new DisplayMetrics();
            mContext.getWindowManager()
                    .getDefaultDisplay()
                    .getMetrics(metrics);
            final int height = metrics.heightPixels;

            // The animation moves up by the full screen height over 10 s and then repeats 5 more
            // times with reversed direction, so 6 runs take 60 s. With a height of 1920, it
            // travels from 0 to -1920 and back.
            final Animation firstAnimation = new TranslateAnimation(0, 0, 0, - height);
            firstAnimation.setDuration(10000);
            firstAnimation.setRepeatCount(5);
            firstAnimation.setRepeatMode(Animation.REVERSE);

            // The animation starts lower by firstEffect's height and ends higher by secondEffect's
            // height than the first path. The third animation below offsets by both heights.
            final Animation secondAnimation = new TranslateAnimation(0,0, firstEffect.getHeight(), (- height) - secondEffect.getHeight());
            secondAnimation.setDuration(10000);
            secondAnimation.setRepeatCount(5);
            secondAnimation.setRepeatMode(Animation.REVERSE);

            final Animation thirdAnimation = new TranslateAnimation(0, 0, firstEffect.getHeight() + secondEffect.getHeight(),(- height) - firstEffect.getHeight() - secondEffect.getHeight());
            thirdAnimation.setDuration(10000);
            thirdAnimation.setRepeatCount(5);
            thirdAnimation.setRepeatMode(Animation.REVERSE);


            firstEffect.startAnimation(firstAnimation);
            secondEffect.startAnimation(secondAnimation);
            thirdEffect.startAnimation(thirdAnimation);

            // The animations are stored so that stopAnimation can cancel them when the dialog
            // closes or the adapter is cleaned up.
            animations.add(firstAnimation);
            animations.add(secondAnimation);
            animations.add(thirdAnimation);
        }

        return itemView;
    }

    private View createBlurItem(ViewGroup container) {
        final View result = LayoutInflater
                .from(container.getContext())
                .inflate(R.layout.item_onboarding_blur, container, false);

        final ImageView completionBlurImage = (ImageView) result.findViewById(R.id.completion_blur_image);
        final Button showBlur = (Button) result.findViewById(R.id.show_blur_button);

        showBlur.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button toggles on its current text. If it reads the skip string, it switches
                // to show and the unblurred image; any other text switches to skip and the blurred
                // image. Every click logs event 105 when a logger exists.
                if (showBlur.getText().equals(result.getContext().getString(R.string.onboarding_blur_skip))) {
                    showBlur.setText(R.string.onboarding_blur_show);
                    completionBlurImage.setImageResource(R.drawable.ic_onboard_completion_without_blur);
                } else {
                    showBlur.setText(R.string.onboarding_blur_skip);
                    completionBlurImage.setImageResource(R.drawable.ic_onboard_completion_blur);
                }
                if (notificationSender != null) {
                    notificationSender.logItem(105, "intro_blur_click");
                }
            }
        });

        final VideoView videoBlur = (VideoView) result.findViewById(R.id.tutorial_video);
        // The path and listeners are set before start(); VideoView holds the start until the
        // player is prepared.
        startAnimation(container, videoBlur, R.raw.onboard_blur_video);
        videoBlur.start();

        return result;
    }

    private View createTutorialView(ViewGroup container) {
        final View result = LayoutInflater
                .from(container.getContext())
                .inflate(R.layout.item_onboarding_tutotial, container, false);
        final VideoView videoTutorial = (VideoView) result.findViewById(R.id.tutorial_video);
        startAnimation(container, videoTutorial, R.raw.onboard_universal_video);
        videoTutorial.start();
        return result;
    }

    private View createIntroItem(ViewGroup container) {
        final View result = LayoutInflater
                .from(container.getContext())
                .inflate(R.layout.item_onboarding_intro, container, false);
        final VideoView videoIntro = (VideoView) result.findViewById(R.id.tutorial_video);
        startAnimation(container, videoIntro, R.raw.onboard_blur_blackview);
        videoIntro.start();

        return result;
    }

    private void startAnimation(ViewGroup container, VideoView video, int videResource) {
        video.setVisibility(View.VISIBLE);
        // Builds an android.resource URI from the package name and the raw resource id.
        video.setVideoPath("android.resource://" + container.getContext().getPackageName() + "/" + videResource);
        video.setMediaController(null);
        video.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true swallows all touches on the video.
                return true;
            }
        });
        video.requestFocus(0);
        video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true also keeps VideoView from showing its own error dialog.
                android.util.Log.w("OnBoardAdapter", "VideoView error: what=" + what + ", extra=" + extra);
                return true; // Return true to indicate we handled the error
            }
        });
        video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                try {
                    // The view is stretched on one axis to make up the ratio mismatch. For a
                    // 1080x1920 video (0.5625) in a 1080x1800 view (0.6), the scale is 0.9375, so
                    // Y is scaled by 1.0667. For a 1920x1080 video (1.778) in the same view, X is
                    // scaled by 2.963.
                    final float videoRatio = (float) mp.getVideoWidth() / (float) mp.getVideoHeight();
                    final float screenRatio = (float) video.getWidth() / (float) video.getHeight();
                    final float scale = videoRatio / screenRatio;
                    if (scale >= 1f) {
                        video.setScaleX(scale);
                    } else {
                        video.setScaleY(1f / scale);
                    }
                    // Looping keeps each page's video playing for as long as the page exists.
                    mp.setLooping(true);
                } catch (Exception e) {
                    android.util.Log.w("OnBoardAdapter", "Error in onPrepared", e);
                }
            }
        });
    }

    public void cleanup() {
        // Animations are cancelled first, then every held reference is set to null. After this,
        // effects pages are not animated and clicks are not logged.
        stopAnimation();

        if (mContext != null) {
            mContext = null;
        }
        if (notificationSender != null) {
            notificationSender = null;
        }
        if (remoteConfigManager != null) {
            remoteConfigManager = null;
        }
        if (skuPrices != null) {
            skuPrices = null;
        }
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Playback is stopped at once, while the view removal is posted to the container's queue
        // so that it runs after the current pass; a failed removal is only logged.
        final View itemView = (View) object;

        // Stop playback before the page is removed
        cleanupVideoView(itemView);

        container.post(new Runnable() {
            @Override
            public void run() {
                try {
                    container.removeView(itemView);
                } catch (Exception e) {
                    android.util.Log.w("OnBoardAdapter", "Error removing view", e);
                }
            }
        });
    }

    /**
     * Only the first VideoView found is handled: it is stopped, hidden, and its listeners are
     * cleared. Any exception is logged instead of being thrown.
     */
    private void cleanupVideoView(View view) {
        try {
            // Find and cleanup any VideoView in the view hierarchy
            VideoView videoView = findVideoView(view);
            if (videoView != null) {
                // Stop any ongoing playback first
                videoView.stopPlayback();
                videoView.pause();

                videoView.setMediaController(null);

                videoView.clearFocus();

                videoView.setVisibility(View.GONE);

                // Remove listeners
                videoView.setOnPreparedListener(null);
                videoView.setOnCompletionListener(null);
                videoView.setOnErrorListener(null);

                android.util.Log.d("OnBoardAdapter", "VideoView successfully cleaned up");
            } else {
                android.util.Log.d("OnBoardAdapter", "No VideoView found to cleanup");
            }
        } catch (Exception e) {
            // Catch any exceptions to prevent crashes
            android.util.Log.w("OnBoardAdapter", "Error cleaning up VideoView", e);
        }
    }

    /**
     * The search is depth-first and pre-order, returning the first VideoView found, or null if
     * there is none.
     */
    private VideoView findVideoView(View view) {
        if (view instanceof VideoView) {
            return (VideoView) view;
        }

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                VideoView videoView = findVideoView(group.getChildAt(i));
                if (videoView != null) {
                    return videoView;
                }
            }
        }

        return null;
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }


    /**
     * Cancels each stored animation and empties the list, so a second call does nothing. A failure
     * is logged.
     */
    public void stopAnimation() {
        try {
            for (Animation animation : animations) {
                if (animation != null) {
                    animation.cancel();
                }
            }
            animations.clear();
        } catch (Exception e) {
            android.util.Log.w("OnBoardAdapter", "Error stopping animations", e);
        }
    }

    public void updateCount() {
        // 4 leaves out STRIKE, the last constant. notifyDataSetChanged makes the pager ask for the
        // new count, and repeated calls keep it at 4.
        pageCount = 4;
        notifyDataSetChanged();
    }

    public void setSkuPrices(BillingHolder.SkuPrices skuPrices) {
        this.skuPrices = skuPrices;
    }

    /**
     * Set in the constructor only when a context is given, and set to null by cleanup.
     */
    private AnalyticsLogger notificationSender;
}
