/*
 * Starts the background tasks used by the search screens. Each task goes through
 * AsyncTaskExecutor.executeOnThreadPool with a one-element parameter array, which the task reads
 * as its first argument. startImageSearch returns the started ImageSearchTask. The two top-query
 * starters return nothing, so their results reach callers only through the listener or the shared
 * cache.
 */
package app.normeren;

import app.segmentation.AsyncTaskExecutor;

import com.selverix.blur.GalleryActivity;
import com.selverix.blur.SelectActivity;

import java.util.Map;

public abstract class SearchTasks {

    public static ImageSearchTask startImageSearch(GalleryActivity activity, String term,
                                                   long offset, int timeout, boolean adult,
                                                   String market) {
        // Nothing here checks the term; an empty one becomes a 600 error response inside
        // BingImageSearchClient.
        ImageSearchTask task = new ImageSearchTask(activity);
        AsyncTaskExecutor.executeOnThreadPool(task, new ImageSearchTask.SearchParams[]{
                new ImageSearchTask.SearchParams(term, offset, timeout, adult, market)});
        return task;
    }

    public static void loadTopQueries(
            GalleryActivity activity,
            ResultListener resultListener,
            Map queryMap,
            String username,
            String password,
            int timeout,
            int limit) {
        // Gallery top queries go through TopQueriesLoadTask and the listener. prefetchTopQueries
        // below caches both types for SelectActivity without showing them.
        TopQueriesLoadTask task = new TopQueriesLoadTask(resultListener, activity);
        AsyncTaskExecutor.executeOnThreadPool(task, new TopQueriesLoadTask.QueryParams[]{new TopQueriesLoadTask.QueryParams(
                queryMap, username, password, timeout, limit)});
    }

    public static void prefetchTopQueries(
            SelectActivity activity,
            Map queryMap,
            String username,
            String password,
            int timeout,
            int limit) {
        // Results land in the top-queries cache files and in shared preference flags rather than
        // being returned.
        TopQueriesPrefetchTask task = new TopQueriesPrefetchTask(activity);
        AsyncTaskExecutor.executeOnThreadPool(task, new TopQueriesPrefetchTask.QueryParams[]{new TopQueriesPrefetchTask.QueryParams(
                queryMap, username, password, timeout, limit)});
    }
}
