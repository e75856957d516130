/*
 * End-gravity strategy. A view's end, its decorated start plus measurement, is compared with the
 * container's end line, so a snap distance of zero means the item's end is flush with that line.
 */
package app.recyclerview.snap;

import android.view.View;

import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView.LayoutManager;

public class EndSnapStrategy extends GridSnapStrategy {

    public EndSnapStrategy(int spanCount) {
        super(spanCount);
    }

    @Override
    public int getViewReferencePoint(View snapView, OrientationHelper helper) {
        return helper.getDecoratedStart(snapView) + helper.getDecoratedMeasurement(snapView);
    }

    @Override
    public int getContainerReferencePoint(LayoutManager layoutManager, OrientationHelper helper) {
        if (layoutManager.getClipToPadding()) {
            // End line inside the padding: start padding 16 and total space 400 give 416. A view
            // starting at 300 and measuring 100 ends at 400, a distance of -16.
            return helper.getStartAfterPadding() + helper.getTotalSpace();
        } else {
            // Without clipping, the end line is getEnd less the end padding.
            return helper.getEnd() - helper.getEndPadding();
        }
    }

    @Override
    public int getSnapDistance(LayoutManager layoutManager, View snapCandidate, OrientationHelper helper) {
        return getViewReferencePoint(snapCandidate, helper) - getContainerReferencePoint(layoutManager, helper);
    }

    @Override
    public boolean isSnapCandidate(View view, LayoutManager layoutManager, OrientationHelper helper, boolean forward) {
        // When scanning forward, a negative distance (view end before the line) keeps the scan
        // going. When scanning backward, a positive one does.
        if (forward)
            return getSnapDistance(layoutManager, view, helper) < 0;
        else
            return getSnapDistance(layoutManager, view, helper) > 0;
    }
}
