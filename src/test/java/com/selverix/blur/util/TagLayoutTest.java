/*
 * Robolectric tests that measure and lay out a TagLayout holding fixed-size child views, and check
 * where children wrap into rows, how padding, gone children and row height are handled, and how
 * wide a wrap_content layout measures.
 */
package com.selverix.blur.util;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TagLayoutTest {
    @Test
    public void tagsWrapIntoRowsAtTheLayoutWidth() {
        TagLayout tags = new TagLayout(RuntimeEnvironment.getApplication(), null);
        tags.setLayoutParams(new ViewGroup.LayoutParams(300, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Three 120-wide tags in 300: the first two end at 240, and the third would reach 360. So
        // it wraps to left 0 and top 40, giving a height of 2 × 40 = 80.
        for (int i = 0; i < 3; i++) tag(tags, 120, 40);
        tags.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        tags.layout(0, 0, 300, tags.getMeasuredHeight());

        assertEquals(300, tags.getMeasuredWidth());
        assertEquals(80, tags.getMeasuredHeight());
        assertEquals(120, tags.getChildAt(1).getLeft());
        assertEquals(0, tags.getChildAt(2).getLeft());
        assertEquals(40, tags.getChildAt(2).getTop());
    }

    /**
     * Adds a child with a fixed width and height and zero margins, and returns it so callers can
     * change its visibility or padding.
     */
    private static View tag(TagLayout tags, int width, int height) {
        View tag = new View(tags.getContext());
        tag.setLayoutParams(new ViewGroup.MarginLayoutParams(width, height));
        tags.addView(tag);
        return tag;
    }

    // A gone first tag, a padded tag, padding and an offset in the parent, a taller tag in the first row;
    // then wrap_content measured twice keeps one row as wide as its tags.
    @Test
    public void rowsSkipGoneTagsKeepInsideThePaddingAndClearTheTallestTag() {
        TagLayout tags = new TagLayout(RuntimeEnvironment.getApplication(), null);
        tags.setLayoutParams(new ViewGroup.LayoutParams(300, ViewGroup.LayoutParams.WRAP_CONTENT));
        tags.setPadding(10, 10, 10, 10);
        tag(tags, 120, 40).setVisibility(View.GONE);
        // The child's own padding does not change its 120 × 60 size, because that size comes from
        // its layout params.
        tag(tags, 120, 60).setPadding(5, 5, 5, 5);
        tag(tags, 120, 40);
        View last = tag(tags, 90, 40);
        tags.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Laid out at left 50, but child positions are relative to the parent, so the first
        // visible tag sits at the 10 padding, not at 60.
        tags.layout(50, 0, 350, tags.getMeasuredHeight());

        assertEquals(300, tags.getMeasuredWidth());
        // The gone tag is skipped. Visible tags sit at 10 and 130 and end at 250. The 90-wide last
        // tag would end at 340, past 290, so it wraps to left 10. Its top is 10 + 60 = 70, below
        // the taller 60 tag.
        assertEquals(10 + 60 + 40 + 10, tags.getMeasuredHeight());
        assertEquals(10, tags.getChildAt(1).getLeft());
        assertEquals(130, tags.getChildAt(2).getLeft());
        assertEquals(10, last.getLeft());
        assertEquals(70, last.getTop());

        TagLayout wrapped = new TagLayout(RuntimeEnvironment.getApplication(), null);
        wrapped.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        for (int i = 0; i < 3; i++) tag(wrapped, 100, 40);
        // Three 100-wide tags exactly fill an AT_MOST 300 width in one row. Measuring twice checks
        // that the second pass keeps that one row, 300 × 40.
        for (int pass = 0; pass < 2; pass++) {
            wrapped.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        }
        assertEquals(300, wrapped.getMeasuredWidth());
        assertEquals(40, wrapped.getMeasuredHeight());
    }
}
