// Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfig (Firebase Remote Config, not served by any
// registry here). Defaults come from the app's defaults xml resource (<defaultsMap><entry><key/><value/></entry>),
// as in the real SDK. In place of the remote server, fetchAndActivate reads a LOCAL SETTINGS FILE: a Java
// properties file (UTF-8) whose path is the system property "remote.config.file", by default
// "remote-config.properties" in the working directory. A missing or unreadable file fails the fetch and the
// values in force stay as they were.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

public class FirebaseRemoteConfig {

    /** System property naming the local settings file read in place of the remote server. */
    public static final String SETTINGS_FILE_PROPERTY = "remote.config.file";
    /** The settings file used when the system property is not set (relative to the working directory). */
    public static final String DEFAULT_SETTINGS_FILE = "remote-config.properties";

    private static final String TAG = "FirebaseRemoteConfig";
    // The real SDK's rules for reading a value as a boolean.
    private static final Pattern TRUE_REGEX = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);
    private static final Pattern FALSE_REGEX = Pattern.compile("^(0|false|f|no|n|off|)$", Pattern.CASE_INSENSITIVE);

    private static FirebaseRemoteConfig instance;

    private final FirebaseApp app;
    private final Context context;
    private Map<String, String> defaults = new HashMap<>();
    private Map<String, String> activated = new HashMap<>();
    private Map<String, String> lastFetched;
    private long lastFetchTimeMillis = -1;
    private long minimumFetchIntervalInSeconds = FirebaseRemoteConfigSettings.DEFAULT_MINIMUM_FETCH_INTERVAL_IN_SECONDS;

    private FirebaseRemoteConfig(FirebaseApp app) {
        this.app = app;
        this.context = app.getApplicationContext();
    }

    /** The instance of the default FirebaseApp (throws IllegalStateException when that app is not set up). */
    public static synchronized FirebaseRemoteConfig getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseRemoteConfig(app);
        }
        return instance;
    }

    public synchronized void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        minimumFetchIntervalInSeconds = settings.getMinimumFetchIntervalInSeconds();
    }

    /** Replaces the defaults with the entries of the given defaults xml resource. */
    public void setDefaults(int resourceId) {
        Map<String, String> parsed = parseDefaults(resourceId);
        synchronized (this) {
            defaults = parsed;
        }
    }

    /**
     * Fetches the values from the local settings file and activates them. The task succeeds with true when the
     * activated values changed and false when they were already in force; it fails when the file cannot be read.
     * A fetch sooner than the minimum fetch interval after the last successful one reuses that fetch's values.
     */
    public Task<Boolean> fetchAndActivate() {
        Map<String, String> fetched;
        synchronized (this) {
            long now = System.currentTimeMillis();
            if (lastFetched != null && now - lastFetchTimeMillis < minimumFetchIntervalInSeconds * 1000L) {
                fetched = lastFetched;
            } else {
                try {
                    fetched = readSettingsFile();
                } catch (IOException e) {
                    Log.w(TAG, "Fetch failed: " + e);
                    return Tasks.forException(e);
                }
                lastFetched = fetched;
                lastFetchTimeMillis = now;
            }
            boolean changed = !fetched.equals(activated);
            activated = new HashMap<>(fetched);
            return Tasks.forResult(changed);
        }
    }

    public synchronized boolean getBoolean(String key) {
        for (Map<String, String> source : sources()) {
            String value = source.get(key);
            if (value != null) {
                if (TRUE_REGEX.matcher(value).matches()) {
                    return true;
                }
                if (FALSE_REGEX.matcher(value).matches()) {
                    return false;
                }
            }
        }
        return false;
    }

    public synchronized long getLong(String key) {
        for (Map<String, String> source : sources()) {
            String value = source.get(key);
            if (value != null) {
                try {
                    return Long.parseLong(value.trim());
                } catch (NumberFormatException e) {
                    // As in the real SDK, a value that is not a long falls through to the next source.
                }
            }
        }
        return 0L;
    }

    public synchronized String getString(String key) {
        for (Map<String, String> source : sources()) {
            String value = source.get(key);
            if (value != null) {
                return value;
            }
        }
        return "";
    }

    // Activated values first, then the defaults.
    private Map<String, String>[] sources() {
        @SuppressWarnings("unchecked")
        Map<String, String>[] maps = new Map[] {activated, defaults};
        return maps;
    }

    private static Map<String, String> readSettingsFile() throws IOException {
        File file = new File(System.getProperty(SETTINGS_FILE_PROPERTY, DEFAULT_SETTINGS_FILE));
        if (!file.isFile()) {
            throw new FileNotFoundException("Remote config settings file not found: " + file.getAbsolutePath());
        }
        Properties properties = new Properties();
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        Map<String, String> values = new HashMap<>();
        for (String name : properties.stringPropertyNames()) {
            values.put(name, properties.getProperty(name));
        }
        return values;
    }

    // Reads <defaultsMap><entry><key>k</key><value>v</value></entry>...</defaultsMap>, as the real SDK does.
    private Map<String, String> parseDefaults(int resourceId) {
        Map<String, String> result = new HashMap<>();
        XmlResourceParser parser = context.getResources().getXml(resourceId);
        try {
            String tag = null;
            String key = null;
            String value = null;
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName())) {
                        if (key != null && value != null) {
                            result.put(key, value);
                        } else {
                            Log.w(TAG, "An entry in the defaults xml is missing its key or value.");
                        }
                        key = null;
                        value = null;
                    }
                    tag = null;
                } else if (event == XmlPullParser.TEXT && tag != null) {
                    if ("key".equals(tag)) {
                        key = parser.getText();
                    } else if ("value".equals(tag)) {
                        value = parser.getText();
                    }
                }
                event = parser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            Log.e(TAG, "Encountered an error while parsing the defaults xml file.", e);
        } finally {
            parser.close();
        }
        return result;
    }
}
