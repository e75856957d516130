package app.normeren;

import app.segmentation.AsyncTaskExecutor;

import com.selverix.blur.GalleryActivity;
import com.selverix.blur.SelectActivity;

import java.util.Map;

/**
 * Each call creates a new task, since an AsyncTask instance can be executed only once.
 */
public abstract class SearchTasks {

    /**
     * The returned task can be kept to read errorCode or to cancel the search.
     */
    public static ImageSearchTask startImageSearch(GalleryActivity activity, String term,
                                                   long offset, int timeout, boolean adult,
                                                   String market) {
        ImageSearchTask task = new ImageSearchTask(activity);
        AsyncTaskExecutor.executeOnThreadPool(task, new ImageSearchTask.SearchParams[]{
                new ImageSearchTask.SearchParams(term, offset, timeout, adult, market)});
        return task;
    }

    public static void loadTopQueries(
            GalleryActivity wrapper,
            ResultListener resultListener,
            Map queryMap,
            String market,
            String language,
            int count,
            int timeout) {
        // Gallery top queries go through NormeRenTask2 and the listener. loadQueryTypes below
        // caches both types for SelectActivity without showing them.
        NormeRenTask2 task = new NormeRenTask2(resultListener, wrapper);
        AsyncTaskExecutor.executeOnThreadPool(task, new NormeRenTask2.QueryParams[]{new NormeRenTask2.QueryParams(
                queryMap, market, language, count, timeout)});
    }

    public static void loadQueryTypes(
            SelectActivity activity,
            Map queryMap,
            String market,
            String language,
            int count,
            int timeout) {
        NormeRenTask task = new NormeRenTask(activity);
        AsyncTaskExecutor.executeOnThreadPool(task, new NormeRenTask.NormeRenParams[]{new NormeRenTask.NormeRenParams(
                queryMap, market, language, count, timeout)});
    }
}
