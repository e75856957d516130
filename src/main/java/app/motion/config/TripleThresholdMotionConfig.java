/*
 * Adds three inset dimensions to the shared motion settings. The super call runs first, so the
 * view, interpolator and durations are already set when the insets are read from the view's
 * Resources.
 */
package app.motion.config;

import android.content.res.Resources;
import android.view.View;

import resources.DimenAttrs;

public class TripleThresholdMotionConfig extends MotionConfig {

    public final float firstInset;
    public final float secondInset;
    public final float thirdInset;

    public TripleThresholdMotionConfig(View view) {
        super(view);
        Resources resources = view.getResources();
        this.firstInset = resources.getDimension(DimenAttrs.firstInsetDimen);
        this.secondInset = resources.getDimension(DimenAttrs.secondInsetDimen);
        this.thirdInset = resources.getDimension(DimenAttrs.thirdInsetDimen);
    }
}
