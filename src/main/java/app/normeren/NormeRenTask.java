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

/**
 * For each query type, makes sure a cached top-queries file exists and downloads the missing ones.
 * The result lists the cached types, which onPostExecute records as preference flags.
 */
public class NormeRenTask extends AsyncTask<NormeRenTask.NormeRenParams, Void, List> {

    public WeakReference activityRef;

    public static class NormeRenParams {
        public Map queryMap;
        public String market;
        public String language;
        public int count;
        public int timeout;

        public NormeRenParams(Map queryMap, String market, String language, int count, int timeout) {
            this.queryMap = queryMap;
            this.market = market;
            this.language = language;
            this.count = count;
            this.timeout = timeout;
        }

        public static Map getQueryMap(NormeRenParams normeRenParams) {
            return normeRenParams.queryMap;
        }

        public static String getMarket(NormeRenParams normeRenParams) {
            return normeRenParams.market;
        }

        public static String getLanguage(NormeRenParams normeRenParams) {
            return normeRenParams.language;
        }

        public static int getCount(NormeRenParams normeRenParams) {
            return normeRenParams.count;
        }

        public static int getTimeout(NormeRenParams normeRenParams) {
            return normeRenParams.timeout;
        }
    }

    public NormeRenTask(SelectActivity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    public final SelectActivity getActivity() {
        return (SelectActivity) activityRef.get();
    }

    /**
     * Types already cached are counted without a request. A failed download or write leaves that
     * type out. Any other exception returns an empty list and drops the types found so far.
     */
    public List fetchNormeRen(NormeRenParams... params) {
        try {
            List<QueriesType> queriesCached = new ArrayList<>();
            for (QueriesType queriesType : QueriesType.values()) {
                TopQueriesResponse cached = TopQueriesCache.loadCached(getActivity(), queriesType.name());
                if (cached != null) {
                    queriesCached.add(queriesType);
                } else {
                    // params[0] is read only when a type needs downloading. The query map is keyed
                    // by QueriesType, and a missing key passes null to the request.
                    NormeRenParams queryParams = params[0];
                    TopQueriesRequest normeRenRequest = new TopQueriesRequest();
                    TopQueriesResponse response = normeRenRequest.fetch(
                            (String) NormeRenParams.getQueryMap(queryParams).get(queriesType),
                            NormeRenParams.getMarket(queryParams),
                            NormeRenParams.getLanguage(queryParams),
                            NormeRenParams.getCount(queryParams),
                            NormeRenParams.getTimeout(queryParams)
                    );
                    // If the response is null, or the activity is gone, caching is skipped and the
                    // type is left out.
                    if (response != null && getActivity() != null) {
                        Moshi mapper = new Moshi.Builder()
                                .build();
                        JsonAdapter jsonAdapter = mapper.adapter(TopQueriesResponse.class);
                        String json = jsonAdapter.toJson(response);
                        BufferedWriter output = null;
                        try {
                            File cacheDir = TopQueriesCache.cacheDirOf(FileUtils.getAppStorageDir(getActivity()));
                            // There is one file per type, for example top_queries-BLUR.json for
                            // BLUR. Passing false truncates any old contents.
                            File cacheFile = new File(cacheDir, String.format("top_queries-%s.json", queriesType));
                            output = new BufferedWriter(new FileWriter(cacheFile, false));
                            output.write(json);

                            // Added only after write() returns without throwing.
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
    public List doInBackground(NormeRenParams[] params) {
        return fetchNormeRen(params);
    }

    public void saveQueries(List cachedQueries) {
        if (getActivity() != null) {
            // Flags are only ever set to true here, so a type missing from the list keeps its
            // previous value.
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("com.example.blur", Context.MODE_PRIVATE);
            for (Object qqueryType : cachedQueries) {
                QueriesType queryType = (QueriesType) qqueryType;
                // Each type gets its own edit and its own asynchronous apply.
                sharedPreferences.edit().putBoolean(queryType.name(), true).apply();
            }
        }
    }

    @Override
    public void onPostExecute(List cachedQueries) {
        saveQueries(cachedQueries);
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }
}
