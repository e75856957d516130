package app.segmentation;

import android.os.AsyncTask;

/**
 * Starts the app's AsyncTasks: gallery pages one after another, searches and top-query loads on
 * the shared thread pool.
 */
public abstract class AsyncTaskExecutor {

    /**
     * Runs a task that takes no parameters on AsyncTask's serial executor, so page loads never
     * overlap.
     */
    public static void execute(AsyncTask<Void, ?, ?> task) {
        task.execute();
    }

    /**
     * Runs a task on {@link AsyncTask#THREAD_POOL_EXECUTOR} with the given parameters.
     */
    @SafeVarargs
    public static <P> void executeOnThreadPool(AsyncTask<P, ?, ?> task, P... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
