/*
 * Adds two dimensions, inset and offset, to the shared motion settings, read from the view's
 * Resources after the superclass constructor has set the interpolator and durations.
 */
package app.motion.config;

import android.content.res.Resources;
import android.view.View;

import resources.DimenAttrs;

public class ThresholdMotionConfig extends MotionConfig {

    public final float inset;
    public final float offset;

    public ThresholdMotionConfig(View view) {
        super(view);
        Resources resources = view.getResources();
        this.inset = resources.getDimension(DimenAttrs.insetDimen);
        this.offset = resources.getDimension(DimenAttrs.offsetDimen);
    }
}
