/*
 * Makes one GET request with Basic auth for a top-queries response and parses the JSON body with
 * Moshi, returning null on any failure.
 */
package app.normeren;

import android.util.Base64;

import com.selverix.blur.model.TopQueriesResponse;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import network.BaseHttpClient;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

public class TopQueriesRequest extends BaseHttpClient {

    /**
     * Builds the URL as endpoint/language/limit: for example, base .../top with device language en
     * and limit 20 gives .../top/en/20. Any exception is recorded and yields null, and the
     * connection is disconnected in finally on every path.
     */
    public TopQueriesResponse fetch(String endpoint, String user, String pass, int timeout, int limit) {
        addHeader("Content-Type", "application/json");
        addHeader("User-Agent", System.getProperty("http.agent"));

        setTimeout(timeout);

        HttpURLConnection conn = null;

        try {
            String language = Locale.getDefault().getLanguage();
            endpoint += "/" + language + "/" + limit;
            URL url = new URL(endpoint);

            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);

            String auth = user + ":" + pass;
            // The credentials are sent as user:pass Base64-encoded; NO_WRAP keeps the header value
            // on one line, since a header value cannot contain a line break.
            conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP));

            // headers comes from BaseHttpClient and includes the two added above. They are applied
            // after Authorization, so an Authorization entry among them would replace it.
            for (String key : headers.keySet()) {
                conn.setRequestProperty(key, headers.get(key));
            }

            String json = readStream(conn.getInputStream());

            JsonAdapter adapter = new Moshi.Builder().build().adapter(TopQueriesResponse.class);
            TopQueriesResponse response = (TopQueriesResponse) adapter.fromJson(json);

            return response;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
