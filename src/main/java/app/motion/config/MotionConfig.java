/*
 * Resolves motion settings for a View once, in the constructor: an interpolator and three
 * durations, each looked up through MotionUtils by a theme attribute with a default passed in. The
 * defaults are a (0,0,0,1) easing curve and 300, 150 and 100 for long, medium and short.
 * Subclasses read extra dimensions afterwards.
 */
package app.motion.config;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.view.View;

import animation.EasingFactory;
import resources.MotionAttrs;

public abstract class MotionConfig {

    public final View view;

    public final TimeInterpolator interpolator;

    public final int longDuration;
    public final int mediumDuration;
    public final int shortDuration;

    public MotionConfig(View view) {
        this.view = view;
        Context context = view.getContext();
        this.interpolator = MotionUtils.resolveInterpolator(context, MotionAttrs.easingAttr,
                EasingFactory.create(0.0F, 0.0F, 0.0F, 1.0F));
        this.longDuration = MotionUtils.resolveDuration(context, MotionAttrs.longDurationAttr, 300);
        this.mediumDuration = MotionUtils.resolveDuration(context, MotionAttrs.mediumDurationAttr, 150);
        this.shortDuration = MotionUtils.resolveDuration(context, MotionAttrs.shortDurationAttr, 100);
    }
}
