package app.recyclerview.snap;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView.LayoutManager;

/**
 * Snaps only to positions that start a row of spanCount items and remembers the last chosen
 * position, so each result depends on earlier calls. spanCount must be positive, because 0 makes
 * the modulo below throw ArithmeticException.
 */
public abstract class GridSnapStrategy extends SnapStrategy {

    /**
     * Span count of layout manager.
     */
    public int spanCount;

    /**
     * Last snap position of the items.
     */
    public int snapPosition = 0;

    public GridSnapStrategy(int spanCount) {
        this.spanCount = spanCount;
    }

    public abstract int getViewReferencePoint(View snapView, OrientationHelper helper);

    public abstract int getContainerReferencePoint(LayoutManager layoutManager, OrientationHelper helper);

    public abstract int getSnapDistance(LayoutManager layoutManager, View snapCandidate, OrientationHelper helper);

    public abstract boolean isSnapCandidate(View view, LayoutManager layoutManager, OrientationHelper helper, boolean forward);

    @Override
    public int findTargetSnapPosition(LayoutManager layoutManager, int velocityX, int velocityY) {
        OrientationHelper helper = layoutManager.canScrollHorizontally() ?
                OrientationHelper.createHorizontalHelper(layoutManager) :
                OrientationHelper.createVerticalHelper(layoutManager);

        // Swipe direction from the velocity along the scrolling axis
        boolean forward = layoutManager.canScrollHorizontally() ? velocityX > 0 : velocityY > 0;

        // scan positions in the swipe direction
        int i = forward ? 0 : layoutManager.getItemCount() - 1;

        // The first non-null view that is not a snap candidate decides the target; null views are
        // skipped.
        while (forward ? i <= layoutManager.getItemCount() - 1 : i >= 0) {

            View view = layoutManager.findViewByPosition(i);

            if (view != null && !isSnapCandidate(view, layoutManager, helper, forward)) {
                if (forward) {
                    // Rounds up to a whole row past the last snap position: snapPosition 4,
                    // spanCount 3, i 9 gives distance 5, remainder 2, 1 row, so the target is 4 +
                    // 2 * 3 = 10.
                    int distanceFromSnapping = i - snapPosition;
                    int snappingDistance = distanceFromSnapping % spanCount;
                    int rowsPassed = distanceFromSnapping / spanCount;

                    if (snappingDistance != 0)
                        return snapPosition + (rowsPassed + 1) * spanCount;
                    else
                        return snapPosition + rowsPassed * spanCount;
                } else {
                    // Example: snapPosition 10, spanCount 3, i 5 gives distance 5, remainder 2, so
                    // 2 rows and a target of 10 - 6 = 4.
                    int distanceFromSnapping = snapPosition - i;
                    int snappingDistance = distanceFromSnapping % spanCount;
                    int rowsPassed = distanceFromSnapping / spanCount;

                    if (snappingDistance != 0)
                        rowsPassed++;

                    // It's last row? and last bookmark has item on right column?
                    if (snapPosition == layoutManager.getItemCount() - 1 && (snapPosition % spanCount != 0)) {
                        // The last item sits mid-row: with 8 items, spanCount 3 and snapPosition
                        // 7, the row starts at 6, and with 1 row passed the target is 6 + 3 - 3 =
                        // 6.
                        final int rowStart = snapPosition - snapPosition % spanCount;
                        return rowStart + spanCount - spanCount * rowsPassed;
                    } else {
                        return snapPosition - spanCount * rowsPassed;
                    }
                }
            }
            if (forward) {
                i++;
            } else {
                i--;
            }
        }
        // If no view stops the scan, the target is the last item going forward or the first going
        // backward.
        return forward ? layoutManager.getItemCount() - 1 : 0;
    }

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public View findSnapView(LayoutManager layoutManager) {
        // -1 means nothing was chosen, so the stored snapPosition is kept (see the last
        // assignment).
        int snapPosition = -1;

        View view = null;

        // check is horizontal or vertical
        OrientationHelper helper;
        if (layoutManager.canScrollHorizontally()) {
            helper = OrientationHelper.createHorizontalHelper(layoutManager);
        } else {
            helper = OrientationHelper.createVerticalHelper(layoutManager);
        }

        // return null when no child view is on screen
        if (layoutManager.getChildCount() == 0) {
            return null;
        }

        int referenceLinePosition = getContainerReferencePoint(layoutManager, helper);

        // minimum distance to the reference line found so far
        int distanceMin = Integer.MAX_VALUE;

        // Check all gridItems and compare with last bookmark
        for (int i = 0, childCount = layoutManager.getChildCount(); i < childCount; i++) {
            final View child = layoutManager.getChildAt(i);

            // Check if distance to snapping line from child View's reference line.
            int distance = Math.abs(getViewReferencePoint(child, helper) - referenceLinePosition);

            /* Cases in which the child View is chosen as the snap view */
            // 1. first item sits at the start while the last snap position is not the first item
            if (helper.getDecoratedStart(child) == 0 && this.snapPosition != 0 && layoutManager.getPosition(child) == 0)
                snapPosition = layoutManager.getPosition(child);
                // 2. child View's end position is same as the RV's end
            else if (helper.getDecoratedEnd(child) == helper.getTotalSpace() && this.snapPosition != layoutManager.getItemCount() - 1 && layoutManager.getPosition(child) == layoutManager.getItemCount() - 1)
                snapPosition = layoutManager.getPosition(child);
                // 3. child View is at the last snap position and already lies on the RV's reference line
            else if ((this.snapPosition == layoutManager.getPosition(child)) && getSnapDistance(layoutManager, child, helper) == 0) {
                snapPosition = layoutManager.getPosition(child);
            } else {
                // calculate and compare distance
                if (layoutManager.getPosition(child) % spanCount == 0 && distance < distanceMin) {
                    distanceMin = distance;
                    snapPosition = layoutManager.getPosition(child);
                    view = child;
                }
                continue;
            }
            view = child;
            break;
        }
        // Keeps the previous snap position when no child was chosen.
        this.snapPosition = snapPosition != -1 ? snapPosition : this.snapPosition;
        return view;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @NonNull
    public int[] calculateDistance(LayoutManager layoutManager, View snapView) {
        // Each slot is filled only when its matching layout-manager check passes, so both can be
        // non-zero at once.
        int[] out = new int[2];

        if (layoutManager.canScrollHorizontally()) {
            out[0] = getSnapDistance(layoutManager, snapView, OrientationHelper.createHorizontalHelper(layoutManager));
        } else {
            out[0] = 0;
        }
        if (layoutManager.canScrollVertically()) {
            out[1] = getSnapDistance(layoutManager, snapView, OrientationHelper.createVerticalHelper(layoutManager));
        } else {
            out[1] = 0;
        }
        return out;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void attachToRecyclerView(SnapRecyclerView recyclerView) {
        
    }
}
