/*
 * ZoomageView subclass that serves as an EffectSource, with a drawable background setter.
 */
package com.selverix.blur.gallery;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import com.jsibbold.zoomage.ZoomageView;

import effects.EffectSource;

public class BaseZoomageImageView extends ZoomageView implements EffectSource {
    public BaseZoomageImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Any exception thrown while drawing is reported to Crashlytics and the frame is skipped, so
     * the view does not crash.
     */
    @Override
    public void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public void setBackgroundRes(Drawable drawable) {
        super.setBackground(drawable);
    }
}
