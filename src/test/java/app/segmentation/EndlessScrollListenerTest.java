/*
 * Checks under Robolectric that the endless-scroll listener asks for a page only when the last row
 * is visible, no page is loading and the last page is not reached. A layout manager with hand-set
 * positions feeds the listener. Its three hooks read flags and count calls through one-element
 * arrays, so the test can change state between onScrolled calls and check the count after each.
 */
package app.segmentation;

import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EndlessScrollListenerTest {

    /** A layout manager showing rows first..first+visible-1 of total. */
    static class Rows extends LinearLayoutManager {
        int first;
        int visible;
        int total;

        Rows() {
            // LinearLayoutManager needs a Context, and the Robolectric application supplies one.
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        public int findFirstVisibleItemPosition() {
            return first;
        }

        @Override
        public int getChildCount() {
            return visible;
        }

        @Override
        public int getItemCount() {
            return total;
        }
    }

    @Test
    public void nextPageIsAskedOnlyAtTheEndWhileIdleAndNotOnTheLastPage() {
        Rows rows = new Rows();
        rows.visible = 3;
        rows.total = 10;
        // Index 0 is the loading flag and index 1 the last-page flag. Arrays let the anonymous
        // subclass see later changes, since captured locals must be effectively final.
        final boolean[] loadingAndLast = {false, false};
        final int[] asked = {0};
        EndlessScrollListener listener = new EndlessScrollListener(rows) {
            @Override
            public boolean isLoading() {
                return loadingAndLast[0];
            }

            @Override
            public boolean isLastPage() {
                return loadingAndLast[1];
            }

            @Override
            public void loadMore() {
                asked[0]++;
            }
        };
        // rows is never set on this view, so the test changes positions only through rows.
        RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());

        // First row 6 plus 3 visible rows reaches row 8, one short of the 10th row.
        rows.first = 6;                       // rows 6..8 of 10: the last row is not visible yet
        listener.onScrolled(list, 0, 40);
        assertEquals(0, asked[0]);

        // First row 7 plus 3 visible rows covers rows 7 to 9, the end of 10 rows, so exactly one
        // page is asked for.
        rows.first = 7;                       // rows 7..9: the end is reached
        listener.onScrolled(list, 0, 40);
        assertEquals(1, asked[0]);

        loadingAndLast[0] = true;             // a page is still loading
        listener.onScrolled(list, 0, 40);
        assertEquals(1, asked[0]);

        loadingAndLast[0] = false;            // every image was read
        loadingAndLast[1] = true;
        listener.onScrolled(list, 0, 40);
        assertEquals(1, asked[0]);
    }
}
