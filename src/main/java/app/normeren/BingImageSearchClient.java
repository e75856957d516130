/*
 * Sends one authenticated POST search request and turns the reply into a BingImageSearchResponse.
 * The market, offset, timeout and adult flag go in as URL path segments. The term is handed to
 * writeStream, and the reply text from readStream is parsed with Moshi. Failures come back as an
 * error response from ErrorResponseBuilder instead of an exception: code 600 for an empty term and
 * 500 for anything thrown.
 */
package app.normeren;

import android.util.Base64;

import com.selverix.blur.model.BingImageSearchResponse;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import com.squareup.moshi.Moshi;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import network.BaseHttpClient;

public class BingImageSearchClient extends BaseHttpClient {

    public BingImageSearchResponse search(
            String baseUrl,
            String username,
            String password,
            String term,
            long offset,
            int timeout,
            boolean adult,
            String market) {
        addHeader("Content-Type", "application/json");
        String userAgent = System.getProperty("http.agent");
        addHeader("User-Agent", userAgent);

        if (term == null || term.isEmpty()) {
            return ErrorResponseBuilder.create(String.valueOf(600), "Empty query");
        }

        // Example: base B, market en-US, offset 20, timeout 5000 and adult false give
        // B/en-US/20/5000/false; the values are not URL-encoded here.
        String url = baseUrl + "/" + market + "/" + offset + "/" + timeout + "/" + adult;


        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) new URL(url).openConnection();
            // The same timeout, in milliseconds, bounds connecting and each read, and it is also
            // sent in the URL.
            urlConnection.setConnectTimeout(timeout);
            urlConnection.setReadTimeout(timeout);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            String usernameAndPassword = username + ":" + password;
            byte[] byteArray = usernameAndPassword.getBytes();
            // NO_WRAP keeps the Base64 text on one line, because a line break is not allowed
            // inside a header value.
            String encodedUsernameAndPassword = Base64.encodeToString(byteArray, Base64.NO_WRAP);
            urlConnection.setRequestProperty("Authorization", "Basic " + encodedUsernameAndPassword);
            // These headers are set after Authorization, so a stored header with that same key
            // would replace it.
            for (String key : headers.keySet()) {
                urlConnection.setRequestProperty(key, headers.get(key));
            }

            OutputStream outputStream = urlConnection.getOutputStream();
            writeStream(outputStream, term);

            // getInputStream throws for HTTP error statuses, so those also end in the catch below
            // as a 500 response.
            InputStream inputStream = urlConnection.getInputStream();
            String data = readStream(inputStream);

            return (BingImageSearchResponse) new Moshi.Builder().build().adapter(BingImageSearchResponse.class).fromJson(data);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return ErrorResponseBuilder.create(String.valueOf(500), "Server error");
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }
}
