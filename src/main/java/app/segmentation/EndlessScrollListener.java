package app.segmentation;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Asks for the next page when the list is scrolled (or laid out) so that its last item is
 * visible, unless a page is loading or the last page was reached.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {

    private final LinearLayoutManager layoutManager;

    public EndlessScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        if (isLoading() || isLastPage()) {
            return;
        }
        int visibleItemCount = layoutManager.getChildCount();
        int totalItemCount = layoutManager.getItemCount();
        int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
        if (firstVisibleItemPosition >= 0 && firstVisibleItemPosition + visibleItemCount >= totalItemCount) {
            loadMore();
        }
    }

    /**
     * True while a page is being loaded.
     */
    public abstract boolean isLoading();

    /**
     * True once no further page exists.
     */
    public abstract boolean isLastPage();

    /**
     * Starts loading the next page.
     */
    public abstract void loadMore();
}
