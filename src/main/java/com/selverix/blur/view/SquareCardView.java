/*
 * Makes a CardView square by giving its measure one spec for both width and height, picked by the
 * screen orientation held in cfg.
 */
package com.selverix.blur.view;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;

public class SquareCardView extends CardView {

    public Configuration cfg = getResources().getConfiguration();

    public SquareCardView(@NonNull Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SquareCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int orientation = cfg.orientation;
        switch (orientation) {
            // In portrait the width spec sizes both sides; in landscape the height spec does.
            case Configuration.ORIENTATION_PORTRAIT:
                super.onMeasure(widthMeasureSpec, widthMeasureSpec);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                super.onMeasure(heightMeasureSpec, heightMeasureSpec);
                break;
            default:
                // Any other orientation value, including undefined, throws instead of measuring.
                throw new AssertionError("This should not be the case.");
        }
    }
}
