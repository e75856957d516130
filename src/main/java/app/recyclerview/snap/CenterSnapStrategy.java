/*
 * Center-gravity strategy. A view's reference point is the middle of its decorated extent, and the
 * container's is the middle of the laid-out area, so the snap distance is how far the item's
 * center lies past the container's center.
 */
package app.recyclerview.snap;

import android.view.View;

import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView.LayoutManager;

public class CenterSnapStrategy extends GridSnapStrategy {

    public CenterSnapStrategy(int spanCount) {
        super(spanCount);
    }

    @Override
    public int getViewReferencePoint(View snapView, OrientationHelper helper) {
        return helper.getDecoratedStart(snapView) + helper.getDecoratedMeasurement(snapView) / 2;
    }

    @Override
    public int getContainerReferencePoint(LayoutManager layoutManager, OrientationHelper helper) {
        if (layoutManager.getClipToPadding()) {
            // Center inside the padding: start padding 16 and total space 400 give 16 + 200 = 216.
            return helper.getStartAfterPadding() + (helper.getTotalSpace() / 2);
        }
        // Without clipping, half of getEnd serves as the center.
        return helper.getEnd() / 2;
    }

    @Override
    public int getSnapDistance(LayoutManager layoutManager, View snapCandidate, OrientationHelper helper) {
        return getViewReferencePoint(snapCandidate, helper) - getContainerReferencePoint(layoutManager, helper);
    }

    @Override
    public boolean isSnapCandidate(View view, LayoutManager layoutManager, OrientationHelper helper, boolean forward) {
        // A forward scan in GridSnapStrategy keeps going past views whose center is still before
        // the line (negative distance) and stops at the first one at or past it.
        if (forward)
            return getSnapDistance(layoutManager, view, helper) < 0;
        else
            return getSnapDistance(layoutManager, view, helper) > 0;
    }
}
