/*
 * A FrameLayout whose two overrides, onLayout and getChildAt, only pass their arguments on to
 * FrameLayout, so layout and child lookup behave exactly as in the base class.
 */
package com.selverix.blur.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

public class BlurFrameLayout extends FrameLayout {

    public BlurFrameLayout(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public View getChildAt(int index) {
        return super.getChildAt(index);
    }
}
