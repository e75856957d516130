package com.selverix.blur.util;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

/**
 * {@link android.view.ViewGroup} that lays out its {@link android.view.View} children
 * in rows along the horizontal axis, starting a new row when the width runs out.
 *
 */
public class TagLayout extends ViewGroup {

    /**
     * screenWidth will hold width of the selected display
     */
    public int screenWidth = 0;

    /**
     * MaxWidth will hold max available width
     * to use for this ViewGroup according to its parent
     * if any or the full display's width.
     */
    public int maxWidth = -1;

    /**
     * The display width is read once, here, and computeMaxWidth later starts from it.
     */
    public TagLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readScreenWidth(context);
    }

    /**
     * computeMaxWidth will compute and set maxWidth value which is
     * the max available width to use for this ViewGroup.
     * It is determined from the display width minus the paddings
     * and margins of this view and its parents.
     */
    public final void computeMaxWidth() {
        // If this view has width defined in the layout file no need to
        // compute its width, it seems like we have it already.
        if (getLayoutParams() != null
                && getLayoutParams().width > 0) {
            // A fixed layout width is used as it is, with no padding subtracted. MATCH_PARENT and
            // WRAP_CONTENT are negative, so they fall through to the computation below.
            maxWidth = getLayoutParams().width;
            return;
        }

        // If this view's width is undefined by the layout file then
        // start computing the max available width to use...
        maxWidth = screenWidth;

        // This walks from this view up through every ViewGroup ancestor, taking each one's
        // horizontal padding and margins off the screen width. Example: a 1080 screen, this view
        // padded 16+16, and a parent with margins 8+8 gives 1080 - 32 - 16 = 1032.
        View view = this;
        // We will go through all parents to compute the max width.
        while (view != null) {
            maxWidth -= (view.getPaddingRight() + view.getPaddingLeft());
            if (view.getLayoutParams()
                    instanceof MarginLayoutParams) {
                MarginLayoutParams m =
                        (MarginLayoutParams) view.getLayoutParams();
                maxWidth -= m.leftMargin + m.rightMargin;
            }

            // Take the next parent.
            if (view.getParent() instanceof ViewGroup) {
                view = (ViewGroup) view.getParent();
            } else {
                view = null;
            }
        }
    }

    /**
     * readScreenWidth will get the screenWidth value.
     */
    public final void readScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
    }

    @Override
    public void onLayout(boolean changed, int left, int top,
                            int right, int bottom) {
        final int count = getChildCount();

        int curWidth, curHeight, curLeft, curTop, rowHeight = 0;

        // A child moves to a new row when its right edge would pass this limit.
        final int childRight = right - left - getPaddingRight();
        final int paddingTop = getPaddingTop();

        curLeft = getPaddingLeft();
        curTop = paddingTop;

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }

            // The measured size already includes the child's padding
            curWidth = child.getMeasuredWidth();
            curHeight = child.getMeasuredHeight();

            // The row advances by the height of the tallest child in the previous row.
            if (curLeft + curWidth > childRight) {
                curLeft = getPaddingLeft();
                curTop += rowHeight;
                rowHeight = 0;
            }
            rowHeight = Math.max(rowHeight, curHeight);

            child.layout(curLeft, curTop, curLeft + curWidth, curTop + curHeight);

            curLeft += curWidth;
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int count = getChildCount();
        int maxHeight = 0;
        int maxWidth = 0;
        int rowHeight = 0;
        int widestRow = 0;
        int totalWidth = 0;

        // -1 means maxWidth has not been computed yet, so it is computed once, on the first
        // measure.
        if (this.maxWidth == -1) {
            computeMaxWidth();
        }

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                try {
                    // Plain ViewGroup.LayoutParams are not MarginLayoutParams, so the cast inside
                    // this call throws for them. The catch then measures the child without
                    // margins.
                    measureChildWithMargins(child,
                            widthMeasureSpec,
                            0,
                            heightMeasureSpec,
                            0
                    );
                } catch (Exception e) {
                    //Margins are not added, measure without margins!
                    measureChild(child, widthMeasureSpec, heightMeasureSpec);
                }
                // Child size including its padding.
                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();
                totalWidth += childWidth;
                // The comparison is strict, so a row that exactly fills maxWidth wraps. Example:
                // with maxWidth 300 and children 120, 120, 120, the totals are 120, 240, 360. The
                // third child starts a new row and widestRow stays 240.
                if (totalWidth < this.maxWidth) {
                    widestRow = Math.max(widestRow, totalWidth);
                    rowHeight = Math.max(rowHeight, childHeight);
                } else {
                    // Start a new row with this child.
                    maxHeight += rowHeight;
                    totalWidth = childWidth;
                    rowHeight = childHeight;
                    widestRow = Math.max(widestRow, childWidth);
                }
            }
        }

        // The width is the widest row plus padding, within the measure spec.
        maxWidth = widestRow + getPaddingLeft() + getPaddingRight();

        // Measure this.
        setMeasuredDimension(resolveSize(maxWidth, widthMeasureSpec), maxHeight + rowHeight + getPaddingTop() + getPaddingBottom());
    }


}
