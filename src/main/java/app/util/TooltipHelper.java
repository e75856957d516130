package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.View;

import androidx.lifecycle.LifecycleOwner;

import com.skydoves.balloon.Balloon;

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
        // The three show methods build the same balloon except for the arguments to c, r, l and g
        // and the final call on the balloon. Keep the shared values in step when changing one of
        // them.
        Balloon balloon = new Balloon.Builder(context)
                .e(10)
                .c(x5.a_2.BOTTOM)
                .f(true)
                .r(0.4f)
                .l(70)
                .k(true)
                .g(2800L)
                .p(13.0f)
                .q(Typeface.SANS_SERIF)
                .d(0.5f)
                .j(4f)
                .b(0.9f)
                .n(text)
                .o(I.a_2.c(context, 2131034175))
                .h(I.a_2.c(context, 2131034172))
                .i(x5.c_2.FADE)
                .m(owner)
                .a();

        balloon.D(anchorView);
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
                .e(10)
                .c(x5.a_2.TOP)
                .f(true)
                .r(0.92f)
                .l(65)
                .k(true)
                .g(2800L)
                .p(13.0f)
                .q(Typeface.SANS_SERIF)
                .d(0.5f)
                .j(4f)
                .b(0.9f)
                .n(text)
                .o(I.a_2.c(context, 2131034175))
                .h(I.a_2.c(context, 2131034172))
                .i(x5.c_2.FADE)
                .m(owner)
                .a();

        // Each method pairs its orientation with a different final call: D for BOTTOM, B for TOP
        // and C for RIGHT. Keep that pairing when copying a builder.
        balloon.B(anchorView);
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
                .e(10)
                .c(x5.a_2.RIGHT)
                .f(true)
                .r(0.5f)
                .l(90)
                .k(true)
                .g(5500L)
                .p(13.0f)
                .q(Typeface.SANS_SERIF)
                .d(0.5f)
                .j(4f)
                .b(0.9f)
                .n(text)
                .o(I.a_2.c(context, 2131034175))
                .h(I.a_2.c(context, 2131034172))
                .i(x5.c_2.FADE)
                .m(owner)
                .a();

        balloon.C(anchorView);
    }
}
