/*
 * A custom view that draws a horizontal row of equal rounded segments, the first filledSegments of
 * them in one color and the rest in another. The count, filled count, spacing, corner radius and
 * both colors are read once from styled XML attributes in the constructor, and the two setters
 * change the count or fill later and schedule a redraw. onDraw splits the padded width evenly
 * among the segments after subtracting the gaps, and onMeasure picks a default height for
 * wrap_content.
 */
package com.selverix.blur.dialog;

import androidx.core.content.ContextCompat;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.selverix.blur.R;

public class SegmentedProgressBar extends View {

    private int segmentCount;
    private int filledSegments;
    private float segmentSpacing;
    private float segmentCornerRadius;

    private Paint segmentPaint;
    private Paint unfilledSegmentPaint;

    public SegmentedProgressBar(Context context) {
        this(context, null);
    }

    public SegmentedProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SegmentedProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {

        segmentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        unfilledSegmentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Attributes are read by index into R.styleable.SegmentedProgressBar. Defaults: count 1,
        // filled 0, spacing and radius 0.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SegmentedProgressBar, 0, 0);

        try {
            segmentCount = a.getInt(R.styleable.SegmentedProgressBar_segmentCount, 1);
            filledSegments = a.getInt(R.styleable.SegmentedProgressBar_filledSegments, 0);
            segmentSpacing = a.getDimension(R.styleable.SegmentedProgressBar_segmentSpacing, 0);
            segmentCornerRadius = a.getDimension(R.styleable.SegmentedProgressBar_segmentCornerRadius, 0);
            int filledColor = a.getColor(R.styleable.SegmentedProgressBar_filledSegmentsColor, ContextCompat.getColor(context, R.color.segment_filled));
            int unfilledColor = a.getColor(R.styleable.SegmentedProgressBar_unfilledSegmentsColor, ContextCompat.getColor(context, R.color.segment_unfilled));
            segmentPaint.setColor(filledColor);
            unfilledSegmentPaint.setColor(unfilledColor);
        } finally {
            // The TypedArray is recycled in finally, so it is released even if reading an
            // attribute throws.
            a.recycle();
        }
    }

    public int getFilledSegments() {
        return filledSegments;
    }

    public int getSegmentCount() {
        return segmentCount;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A zero or negative count draws nothing, which also avoids dividing by zero below.
        if (segmentCount <= 0) return;
        float totalSpacing = (segmentCount - 1) * segmentSpacing;
        // Example: a width of 300 with no padding, 3 segments and spacing 6 gives 12 of gaps and
        // segments 96 wide, at 0–96, 102–198 and 204–300.
        float segmentWidth = (getWidth() - getPaddingLeft() - getPaddingRight() - totalSpacing) / segmentCount;

        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = left + segmentWidth;
        float bottom = getHeight() - getPaddingBottom();

        for (int i = 0; i < segmentCount; i++) {
            RectF segmentRect = new RectF(left, top, right, bottom);
            // filledSegments is not clamped: a value above the count fills every segment, and zero
            // or below fills none.
            if (i < filledSegments) {
                canvas.drawRoundRect(segmentRect, segmentCornerRadius, segmentCornerRadius, segmentPaint);
            } else {
                canvas.drawRoundRect(segmentRect, segmentCornerRadius, segmentCornerRadius, unfilledSegmentPaint);
            }
            left += segmentWidth + segmentSpacing;
            right += segmentWidth + segmentSpacing;
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth = getSuggestedMinimumWidth() + getPaddingLeft() + getPaddingRight();
        int desiredHeight = getSuggestedMinimumHeight() + getPaddingTop() + getPaddingBottom();
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int height = desiredHeight;

        // wrap_content height falls back to the default bar height
        if (heightMode == MeasureSpec.AT_MOST) {
            height = (int) getResources().getDimension(R.dimen.segmented_progress_bar_height);
        }
        // EXACTLY uses the spec's size and UNSPECIFIED keeps the minimum height plus padding.
        // resolveSizeAndState caps an AT_MOST value at the spec's size, for both width and height.
        setMeasuredDimension(resolveSizeAndState(desiredWidth, widthMeasureSpec, 0), resolveSizeAndState(height, heightMeasureSpec, 0));
    }

    /**
     * Only a real change triggers a redraw, and since the fill doesn't change the view's size, no
     * relayout is requested.
     */
    public void setFilledSegments(int filledSegments) {
        if (this.filledSegments != filledSegments) {
            this.filledSegments = filledSegments;
            invalidate();
        }
    }

    /**
     * A new count changes the segment widths, so a layout pass is requested as well as a redraw.
     */
    public void setSegmentCount(int segmentCount) {
        if (this.segmentCount != segmentCount) {
            this.segmentCount = segmentCount;
            requestLayout();
            invalidate();
        }
    }
}
