/*
 * Fills the on-disk top-queries cache for every QueriesType value in the background. For each type
 * it keeps an existing cached response. Otherwise it fetches one with TopQueriesRequest and writes
 * it as JSON to a top_queries file named after the type, in the TopQueriesCache directory. The
 * list of types that ended up cached goes to the main thread, which stores a true flag per type
 * name in shared preferences.
 */
package app.normeren;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.selverix.blur.SelectActivity;
import com.selverix.blur.model.QueriesType;
import com.selverix.blur.model.TopQueriesResponse;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import app.util.FileUtils;

public class TopQueriesPrefetchTask extends AsyncTask<TopQueriesPrefetchTask.QueryParams, Void, List> {

    /**
     * Held weakly so the task does not keep the activity alive; it may read as null partway
     * through the loop.
     */
    public WeakReference activityRef;

    public static class QueryParams {
        /**
         * Keyed by QueriesType value; each entry is cast to String and passed to fetch as its
         * first argument.
         */
        public Map queryMap;
        public String username;
        public String password;
        public int timeout;
        public int limit;

        public QueryParams(Map queryMap, String username, String password, int timeout, int limit) {
            this.queryMap = queryMap;
            this.username = username;
            this.password = password;
            this.timeout = timeout;
            this.limit = limit;
        }
    }

    public TopQueriesPrefetchTask(SelectActivity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    public final SelectActivity getActivity() {
        return (SelectActivity) activityRef.get();
    }

    /**
     * Returns the QueriesType values that are cached after this run. A failed write is recorded,
     * that type is left out, and the loop goes on. An exception outside that inner try, such as
     * one thrown by fetch, drops the whole list and returns an empty one.
     */
    public List fetchTopQueries(QueryParams... params) {
        try {
            List<QueriesType> queriesCached = new ArrayList<>();
            for (QueriesType queriesType : QueriesType.values()) {
                TopQueriesResponse cached = TopQueriesCache.loadCached(getActivity(), queriesType.name());
                if (cached != null) {
                    queriesCached.add(queriesType);
                } else {
                    // Only the first QueryParams is read, once for each uncached type.
                    QueryParams queryParams = params[0];
                    TopQueriesRequest request = new TopQueriesRequest();
                    TopQueriesResponse response = request.fetch(
                            (String) queryParams.queryMap.get(queriesType),
                            queryParams.username,
                            queryParams.password,
                            queryParams.timeout,
                            queryParams.limit
                    );
                    // A null response or a collected activity skips the write, so that type is not
                    // reported as cached.
                    if (response != null && getActivity() != null) {
                        Moshi mapper = new Moshi.Builder()
                                .build();
                        JsonAdapter jsonAdapter = mapper.adapter(TopQueriesResponse.class);
                        String json = jsonAdapter.toJson(response);
                        BufferedWriter output = null;
                        try {
                            File cacheDir = TopQueriesCache.cacheDirOf(FileUtils.getAppStorageDir(getActivity()));
                            // %s uses the enum value's string form, and FileWriter with append
                            // false truncates any older file.
                            File cacheFile = new File(cacheDir, String.format("top_queries-%s.json", queriesType));
                            output = new BufferedWriter(new FileWriter(cacheFile, false));
                            output.write(json);

                            // The type is added only after write returns without an exception.
                            queriesCached.add(queriesType);
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        } finally {
                            if (output != null) {
                                try {
                                    output.close();
                                } catch (IOException ioe) {
                                    FirebaseCrashlytics.getInstance().recordException(ioe);
                                }
                            }
                        }
                    }
                }
            }

            return queriesCached;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return new ArrayList();
    }

    @Override
    public List doInBackground(QueryParams[] params) {
        return fetchTopQueries(params);
    }

    public void markTypesCached(List cachedTypes) {
        // Runs on the main thread. The list is never null, since fetchTopQueries returns an empty
        // list on failure. Each type name is stored as true under its own key with a separate
        // apply call, and nothing is written once the activity is gone.
        if (getActivity() != null) {
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("com.example.blur", Context.MODE_PRIVATE);
            for (Object cachedType : cachedTypes) {
                QueriesType queryType = (QueriesType) cachedType;
                sharedPreferences.edit().putBoolean(queryType.name(), true).apply();
            }
        }
    }

    @Override
    public void onPostExecute(List cachedTypes) {
        markTypesCached(cachedTypes);
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }
}
