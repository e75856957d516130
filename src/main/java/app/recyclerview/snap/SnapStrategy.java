/*
 * Contract that GravitySnapHelper forwards its SnapHelper callbacks to. GridSnapStrategy
 * implements it, and the gravity subclasses supply the reference points it measures with.
 */
package app.recyclerview.snap;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView.LayoutManager;

public abstract class SnapStrategy {

    public abstract int findTargetSnapPosition(LayoutManager layoutManager, int velocityX, int velocityY);

    public abstract View findSnapView(LayoutManager layoutManager);

    public abstract int[] calculateDistance(LayoutManager layoutManager, View snapView);

    public abstract void attachToRecyclerView(SnapRecyclerView recyclerView);
}
