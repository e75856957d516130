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
        for (int i = 0; i < 3; i++) {
            View tag = new View(tags.getContext());
            tag.setLayoutParams(new ViewGroup.MarginLayoutParams(120, 40));
            tags.addView(tag);
        }
        tags.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        tags.layout(0, 0, 300, tags.getMeasuredHeight());

        assertEquals(240, tags.getMeasuredWidth());
        assertEquals(80, tags.getMeasuredHeight());
        assertEquals(120, tags.getChildAt(1).getLeft());
        assertEquals(0, tags.getChildAt(2).getLeft());
        assertEquals(40, tags.getChildAt(2).getTop());
    }
}
