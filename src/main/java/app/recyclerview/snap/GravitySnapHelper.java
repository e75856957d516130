package app.recyclerview.snap;

import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.RecyclerView.LayoutManager;
import androidx.recyclerview.widget.SnapHelper;

/**
 * {@link SnapHelper} snapping items by gravity and span count.
 */
public class GravitySnapHelper extends SnapHelper {

    public LinearSmoothScroller snapScroller;
    /**
     * subclass SnapStrategy to determine snap strategy by SnapGravity
     */
    public SnapStrategy snapStrategy;

    /**
     * @param gravity represents position to snap of an items
     * @param spanCount span count used to align snap positions
     * @param snapScroller smooth scroller returned for supported layout managers
     */
    public GravitySnapHelper(SnapGravity gravity, int spanCount, LinearSmoothScroller snapScroller) {
        this.snapScroller = snapScroller;

        // Each helper gets its own strategy, because the strategy keeps the last snap position
        // between calls.
        switch (gravity) {
            case CENTER:
                snapStrategy = new CenterSnapStrategy(spanCount);
                break;
            case START:
                snapStrategy = new StartSnapStrategy(spanCount);
                break;
            case END:
                snapStrategy = new EndSnapStrategy(spanCount);
                break;
            default:
                // A null gravity never reaches this branch, because switching on a null enum
                // throws NullPointerException first.
                throw new IllegalArgumentException("not supported gravity");
        }
    }

    public void attachToRecyclerView(SnapRecyclerView recyclerView) {
        super.attachToRecyclerView(recyclerView);
        snapStrategy.attachToRecyclerView(recyclerView);
    }

    @Override
    public int[] calculateDistanceToFinalSnap(LayoutManager layoutManager, View targetView) {
        // The result is a two-slot array; a slot whose axis check fails stays 0.
        return snapStrategy.calculateDistance(layoutManager, targetView);
    }

    /**
     * Be used to indicate layout managers providing scroll vectors support this feature.
     * @param layoutManager layout manager of recyclerview
     * @return null for unsupported layout manager, the smooth scroller for supported one.
     */
    @Nullable
    @Override
    public LinearSmoothScroller createSnapScroller(LayoutManager layoutManager) {
        // Returns null unless the layout manager can supply scroll vectors; otherwise it returns
        // the same scroller instance on every call.
        if (!(layoutManager instanceof RecyclerView.SmoothScroller.ScrollVectorProvider))
            return null;
        return snapScroller;
    }

    @Nullable
    @Override
    public View findSnapView(LayoutManager layoutManager) {
        // May return null when no child is laid out.
        return snapStrategy.findSnapView(layoutManager);
    }

    @Override
    public int findTargetSnapPosition(LayoutManager layoutManager, int velocityX, int velocityY) {
        return snapStrategy.findTargetSnapPosition(layoutManager, velocityX, velocityY);
    }
}
