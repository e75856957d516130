package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.View;

import androidx.lifecycle.LifecycleOwner;

import androidx.core.content.ContextCompat;

import com.selverix.blur.R;
import com.skydoves.balloon.ArrowOrientation;
import com.skydoves.balloon.Balloon;
import com.skydoves.balloon.BalloonAnimation;

/**
 * Utility class for showing tooltips with Balloon.
 */
public abstract class TooltipHelper {

    /**
     * Callback that performs the one-time show.
     */
    public interface ShowCallback {
        /**
         * Invoked at most once per key in a given preferences store, unless that flag is cleared
         * elsewhere.
         */
        void show();
    }

    /**
     * Runs the callback once per preference key and logs the show event.
     */
    public static void showOnce(SharedPreferences prefs,
                                String key,
                                ShowCallback showCallback,
                                AnalyticsLogger analytics) {
        // Nothing runs when prefs is null. A key counts as unseen until its flag is true, so the
        // first call with a new key shows.
        if (prefs != null && !prefs.getBoolean(key, false)) {
            // The callback runs before the flag is written. If show() throws, the flag stays false
            // and the next call tries again.
            showCallback.show();
            // apply() updates the in-memory value at once and writes to disk later, so a second
            // call in the same process already sees true.
            prefs.edit().putBoolean(key, true).apply();
            if (analytics != null) {
                // The event name is the key plus "_show"; for example, key "tip_crop" logs
                // "tip_crop_show". When analytics is null the event is skipped, but the flag is
                // still set.
                analytics.logEvent(key + "_show");
            }
        }
    }

    /**
     * Show a balloon tooltip with BOTTOM orientation at the anchor view.
     *
     * @param context     context
     * @param anchorView  view to anchor the balloon to
     * @param text        text to display
     * @param owner       lifecycle owner to manage balloon lifecycle
     */
    public static void showBottomBalloon(Context context,
                                         View anchorView,
                                         String text,
                                         LifecycleOwner owner) {
        // The three show methods build the same balloon except for the arguments to
        // setArrowOrientation, setWidthRatio, setHeight and setAutoDismissDuration and the final
        // call on the balloon. Keep the shared values in step when changing one of
        // them.
        Balloon balloon = new Balloon.Builder(context)
                .setArrowSize(10)
                .setArrowOrientation(ArrowOrientation.BOTTOM)
                .setArrowVisible(true)
                .setWidthRatio(0.4f)
                .setHeight(70)
                .setDismissWhenClicked(true)
                .setAutoDismissDuration(2800L)
                .setTextSize(13.0f)
                .setTextTypeface(Typeface.SANS_SERIF)
                .setArrowPosition(0.5f)
                .setCornerRadius(4f)
                .setAlpha(0.9f)
                .setText(text)
                .setTextColor(ContextCompat.getColor(context, R.color.tooltip_text))
                .setBackgroundColor(ContextCompat.getColor(context, R.color.tooltip_background))
                .setBalloonAnimation(BalloonAnimation.FADE)
                .setLifecycleOwner(owner)
                .build();

        balloon.showAlignTop(anchorView);
    }

    /**
     * Show a balloon tooltip with TOP orientation at the anchor view.
     *
     * @param context     context
     * @param anchorView  view to anchor the balloon to
     * @param text        text to display
     * @param owner       lifecycle owner to manage balloon lifecycle
     */
    public static void showTopBalloon(Context context,
                                      View anchorView,
                                      String text,
                                      LifecycleOwner owner) {
        Balloon balloon = new Balloon.Builder(context)
                .setArrowSize(10)
                .setArrowOrientation(ArrowOrientation.TOP)
                .setArrowVisible(true)
                .setWidthRatio(0.92f)
                .setHeight(65)
                .setDismissWhenClicked(true)
                .setAutoDismissDuration(2800L)
                .setTextSize(13.0f)
                .setTextTypeface(Typeface.SANS_SERIF)
                .setArrowPosition(0.5f)
                .setCornerRadius(4f)
                .setAlpha(0.9f)
                .setText(text)
                .setTextColor(ContextCompat.getColor(context, R.color.tooltip_text))
                .setBackgroundColor(ContextCompat.getColor(context, R.color.tooltip_background))
                .setBalloonAnimation(BalloonAnimation.FADE)
                .setLifecycleOwner(owner)
                .build();

        // Each method pairs its orientation with a different final call: showAlignTop for BOTTOM,
        // showAlignBottom for TOP and showAlignLeft for RIGHT. Keep that pairing when copying a builder.
        balloon.showAlignBottom(anchorView);
    }

    /**
     * Show a balloon tooltip with RIGHT orientation at the anchor view.
     *
     * @param context     context
     * @param anchorView  view to anchor the balloon to
     * @param text        text to display
     * @param owner       lifecycle owner to manage balloon lifecycle
     */
    public static void showRightBalloon(Context context,
                                        View anchorView,
                                        String text,
                                        LifecycleOwner owner) {
        Balloon balloon = new Balloon.Builder(context)
                .setArrowSize(10)
                .setArrowOrientation(ArrowOrientation.RIGHT)
                .setArrowVisible(true)
                .setWidthRatio(0.5f)
                .setHeight(90)
                .setDismissWhenClicked(true)
                .setAutoDismissDuration(5500L)
                .setTextSize(13.0f)
                .setTextTypeface(Typeface.SANS_SERIF)
                .setArrowPosition(0.5f)
                .setCornerRadius(4f)
                .setAlpha(0.9f)
                .setText(text)
                .setTextColor(ContextCompat.getColor(context, R.color.tooltip_text))
                .setBackgroundColor(ContextCompat.getColor(context, R.color.tooltip_background))
                .setBalloonAnimation(BalloonAnimation.FADE)
                .setLifecycleOwner(owner)
                .build();

        balloon.showAlignLeft(anchorView);
    }
}
