/*
 * Builds a LinearSmoothScroller with its own target handling and speed, gives it to the snap
 * helper kept in a field, and attaches that helper each time the view enters a window. When a
 * smooth scroll finds its target, the scroller asks the same helper how far is left to the snap
 * position and slows down over that distance, so the scroll stops where the helper snaps.
 */
package app.recyclerview.snap;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView that snaps its items through {@link GravitySnapHelper} (centre gravity, one item
 * per snap), attached once the view is in a window.
 */
public class SnapRecyclerView extends RecyclerView {

    /**
     * Milliseconds to scroll one inch: with densityDpi 400 the speed is 100/400 = 0.25 ms per
     * pixel, so 400 px take about 100 ms.
     */
    private static final float MILLISECONDS_PER_INCH = 100f;

    private final GravitySnapHelper snapHelper;

    public SnapRecyclerView(@NonNull Context context) {
        this(context, null);
    }

    public SnapRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SnapRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LinearSmoothScroller scroller = new LinearSmoothScroller(context) {
            @Override
            protected void onTargetFound(View targetView, State state, Action action) {
                LayoutManager layoutManager = getLayoutManager();
                if (layoutManager == null) {
                    return;
                }
                // Runs only after the constructor has assigned snapHelper; distances[0] is the x
                // offset and distances[1] the y offset.
                int[] distances = snapHelper.calculateDistanceToFinalSnap(layoutManager, targetView);
                int dx = distances[0];
                int dy = distances[1];
                // The longer axis sets the duration: dx 300 and dy -50 are timed as a 300 px move.
                int time = calculateTimeForDeceleration(Math.max(Math.abs(dx), Math.abs(dy)));
                // A zero distance gives no time, so the action is left unchanged.
                if (time > 0) {
                    action.update(dx, dy, time, mDecelerateInterpolator);
                }
            }

            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
            }
        };
        snapHelper = new GravitySnapHelper(SnapGravity.CENTER, 1, scroller);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Runs on every attach rather than in the constructor.
        snapHelper.attachToRecyclerView(this);
    }
}
