package app.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Utility class to manage FCM token registration with the server.
 * Uses OkHttp to send HTTP requests to the server endpoint.
 */
public class TokenRegistrationManager {
    private static final String TAG = "TokenRegistrationManager";

    public final OkHttpClient httpClient;
    public final ExecutorService executor;
    public final String serverUrl;
    public final String username;
    public final String password;
    public final Context context;

    /**
     * The OkHttp timeouts are 10 s to connect and 30 s to read or write. The single-thread
     * executor runs registrations one at a time, in submission order, off the caller's thread.
     */
    public TokenRegistrationManager(Context context, String serverUrl, String username, String password) {
        this.context = context;
        this.serverUrl = serverUrl;
        this.username = username;
        this.password = password;

        // Configure OkHttp client with timeouts
        this.httpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();

        // Create a single-thread executor for token registration
        this.executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Gets the application version name from the package manager
     * @return the app version name
     */
    public final String getAppVersion() {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // This fallback is returned only when the package itself cannot be found.
            return "1.0.0";
        }
    }

    /**
     * Sends the token to the server with device information
     * @param token The FCM token
     * @param isProUser Whether the user is a pro user (subscribed)
     * @param currentDayStreak The user's current day streak
     */
    public void registerToken(String token, String isProUser, String currentDayStreak) {
        // The call returns at once, and its outcome is only logged, never passed back to the
        // caller.
        executor.execute(() -> {
            // isProUser and currentDayStreak are inserted without quotes, so they must already be
            // JSON literals such as true or 3.
            try {
                // Create JSON payload with device information
                String json = String.format("{\"token\":\"%s\",\"isPro\":%s,\"language\":\"%s\",\"timezone\":\"%s\",\"deviceId\":\"%s\",\"deviceModel\":\"%s\",\"appVersion\":\"%s\",\"osVersion\":\"Android %s\",\"currentDayStreak\":%s}",
                        token,
                        isProUser,
                        Locale.getDefault().getLanguage(),
                        TimeZone.getDefault().getID(),
                        Build.MODEL,
                        Build.MANUFACTURER + " " + Build.MODEL,
                        getAppVersion(),
                        Build.VERSION.RELEASE,
                        currentDayStreak);

                // Encode credentials for Basic Auth header
                String credentials = username + ":" + password;
                // NO_WRAP keeps the header on one line, whereas the default flags would append a
                // line break.
                String basicAuthHeader = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);

                // Build the request
                RequestBody body = RequestBody.create(
                        MediaType.parse("application/json; charset=utf-8"),
                        json
                );

                // The path is appended directly, so a serverUrl ending in a slash produces a
                // double slash.
                Request request = new Request.Builder()
                        .url(serverUrl + "/firebase/tokens/create-or-update")
                        .addHeader("Authorization", basicAuthHeader)
                        .addHeader("Content-Type", "application/json")
                        .post(body)
                        .build();

                // Execute the request
                try (Response response = httpClient.newCall(request).execute()) {
                    // Only 2xx codes count as success. Other codes are logged with no retry, and
                    // the response is closed either way.
                    if (response.isSuccessful()) {
                        Log.d(TAG, "Token successfully registered with server");
                    } else {
                        Log.e(TAG, "Failed to register token with server: " + 
                                response.code() + " " + response.message());
                    }
                }
            } catch (Exception e) {
                // Network and encoding failures end here too, and the token is not re-sent.
                Log.e(TAG, "Error sending registration token to server", e);
            }
        });
    }

    /**
     * Shuts down the executor service
     */
    public void shutdown() {
        // Tasks already queued still run. A registerToken call after this throws
        // RejectedExecutionException from execute.
        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
        }
    }
}
