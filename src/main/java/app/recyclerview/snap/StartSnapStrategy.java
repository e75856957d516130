/*
 * Start-gravity strategy. It measures from the container's start after padding to a view's
 * decorated start, so a snap distance of zero means the item's start edge sits on the padded start
 * line.
 */
package app.recyclerview.snap;

import android.view.View;

import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView.LayoutManager;

public class StartSnapStrategy extends GridSnapStrategy {

    public StartSnapStrategy(int spanCount) {
        super(spanCount);
    }

    @Override
    public int getViewReferencePoint(View snapView, OrientationHelper helper) {
        return helper.getDecoratedStart(snapView);
    }

    @Override
    public int getContainerReferencePoint(LayoutManager layoutManager, OrientationHelper helper) {
        // Unlike the center and end strategies, this one never checks clipToPadding; the padded
        // start is used either way.
        return helper.getStartAfterPadding();
    }

    @Override
    public int getSnapDistance(LayoutManager layoutManager, View snapCandidate, OrientationHelper helper) {
        return getViewReferencePoint(snapCandidate, helper) - getContainerReferencePoint(layoutManager, helper);
    }

    @Override
    public boolean isSnapCandidate(View view, LayoutManager layoutManager, OrientationHelper helper, boolean forward) {
        // With padding 16, a view starting at 10 gives -6, so a forward scan passes over it and
        // stops at a view starting at 16 or later.
        if (forward)
            return getSnapDistance(layoutManager, view, helper) < 0;
        else
            return getSnapDistance(layoutManager, view, helper) > 0;
    }
}
