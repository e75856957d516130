/*
 * Reads a top-queries response that was saved as JSON in the app storage dir, one file per queries
 * type. It also supplies the cache directory that TopQueriesLoadTask writes into.
 */
package app.normeren;

import android.app.Activity;

import com.selverix.blur.model.TopQueriesResponse;

import java.io.File;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import app.util.FileUtils;

public abstract class TopQueriesCache {

    /**
     * Returns the parsed response for type, or null when the file is missing or cannot be read or
     * parsed; such failures are recorded to Crashlytics instead of being thrown. Example: type X
     * maps to top_queries_cache/top_queries-X.json.
     */
    public static TopQueriesResponse loadCached(Activity activity, String type) {
        File dir = cacheDirOf(FileUtils.getAppStorageDir(activity));
        File cache = new File(dir, String.format("top_queries-%s.json", type));
        if (cache.exists()) {
            JsonAdapter adapter = new Moshi.Builder().build().adapter(TopQueriesResponse.class);
            try {
                TopQueriesResponse response = (TopQueriesResponse) adapter.fromJson(FileUtils.readFileToString(cache));
                return response;
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        return null;
    }

    /**
     * Creates the directory on first use and returns it whether or not creation succeeded.
     */
    public static File cacheDirOf(File appStorageDir) {
        File dir = new File(appStorageDir, "top_queries_cache");
        if (!dir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
        }
        return dir;
    }
}
