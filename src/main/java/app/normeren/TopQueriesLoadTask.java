/*
 * Loads the top-queries response for the activity's current queries type off the main thread. It
 * tries the on-disk cache first and otherwise fetches over HTTP with TopQueriesRequest. A fetched
 * response is written back to the same cache file, and the type is flagged true in shared
 * preferences. The result, or null on any failure, goes to the ResultListener on the main thread
 * along with the activity, which is held weakly and read again at each step.
 */
package app.normeren;

import android.content.Context;
import android.os.AsyncTask;

import com.selverix.blur.GalleryActivity;
import com.selverix.blur.model.TopQueriesResponse;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Map;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import app.util.FileUtils;

public class TopQueriesLoadTask extends AsyncTask<TopQueriesLoadTask.QueryParams, Integer, TopQueriesResponse> {

    public final ResultListener listener;

    public WeakReference<GalleryActivity> activityRef;

    public TopQueriesLoadTask(ResultListener listener, GalleryActivity activity) {
        this.listener = listener;
        this.activityRef = new WeakReference<>(activity);
    }

    public final GalleryActivity getActivity() {
        return activityRef.get();
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Runs on a background thread. A cache hit returns at once without touching params; otherwise
     * only params[0] is used, and its endpoints map is looked up by the activity's queries type.
     * Any exception, including one raised when the activity is already gone, is caught below and
     * turns into a null result.
     */
    @Override
    public TopQueriesResponse doInBackground(QueryParams... params) {
        TopQueriesResponse response;
        try {
            response = TopQueriesCache.loadCached(getActivity(), getActivity().getQueriesType().name());
            if (response != null) {
                return response;
            }

            QueryParams queryParams = params[0];
            response = new TopQueriesRequest().fetch(
                    (String) queryParams.endpoints.get(getActivity().getQueriesType()),
                    queryParams.username,
                    queryParams.password,
                    queryParams.timeout,
                    queryParams.limit
            );

            // Writing the cache needs the activity for the storage dir and the preferences; if the
            // activity is gone, the fetched response is dropped and null is returned.
            if (response != null) {
                if (getActivity() != null) {
                    JsonAdapter adapter = new Moshi.Builder().build().adapter(TopQueriesResponse.class);
                    String json = adapter.toJson(response);

                    // store the fetched response so later runs can use the cache
                    BufferedWriter writer = null;
                    try {
                        // This is the same path that TopQueriesCache.loadCached reads, so the next
                        // run for this type hits the cache.
                        File cacheFile = new File(TopQueriesCache.cacheDirOf(FileUtils.getAppStorageDir(getActivity())),
                                String.format("top_queries-%s.json", getActivity().getQueriesType().name()));

                        // append is false, so any earlier file for this type is overwritten.
                        writer = new BufferedWriter(new FileWriter(cacheFile, false));
                        writer.write(json);
                        // Flags the type as cached, as TopQueriesPrefetchTask does for the home screen.
                        getActivity().getSharedPreferences("com.example.blur", Context.MODE_PRIVATE)
                                .edit().putBoolean(getActivity().getQueriesType().name(), true).apply();
                    } catch (Exception e) {
                        // A failed write is recorded, but the fetched response is still returned.
                        FirebaseCrashlytics.getInstance().recordException(e);
                    } finally {
                        // Closing flushes the buffered JSON into the file.
                        if (writer != null) {
                            try {
                                writer.close();
                            } catch (IOException e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                    }
                    return response;
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return null;
    }

    /**
     * Called from onPostExecute on the main thread; the result and the activity may each be null,
     * and the listener has to handle both.
     */
    public void deliverResult(TopQueriesResponse result) {
        listener.onResult(result, getActivity());
    }

    @Override
    public void onPostExecute(TopQueriesResponse result) {
        deliverResult(result);
    }

    /**
     * Request settings. endpoints maps a queries type to its base URL string, timeout is in
     * milliseconds as HttpURLConnection takes it, and limit is appended to the URL path.
     */
    public static class QueryParams {

        public Map endpoints;
        public String username;
        public String password;
        public int timeout;
        public int limit;

        public QueryParams(Map endpoints, String username, String password, int timeout, int limit) {
            this.endpoints = endpoints;
            this.username = username;
            this.password = password;
            this.timeout = timeout;
            this.limit = limit;
        }
    }
}
