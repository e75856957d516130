/*
 * Wraps the Firebase Analytics instance for a context and sends named events. An event can carry
 * an integer "item_id" and one extra long or string parameter. Callers holding a logger that may
 * be null use logIfPresent, which skips logging when it is null.
 */
package app.util;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsLogger {
    public FirebaseAnalytics analytics;
    public Context context;

    public AnalyticsLogger(Context context) {
        this.analytics = FirebaseAnalytics.getInstance(context);
        this.context = context;
    }

    public static void logIfPresent(AnalyticsLogger analyticsLogger, String eventName){
        if(analyticsLogger != null) {
            analyticsLogger.logEvent(eventName);
        }
    }

    public Context getContext() {
        return context;
    }

    public void logItem(int itemId, String eventName) {
        Bundle bundle = new Bundle();
        bundle.putInt("item_id", itemId);
        analytics.logEvent(eventName, bundle);
    }

    public void logItemWithLong(int itemId, String paramName, long paramValue, String eventName) {
        Bundle bundle = new Bundle();
        bundle.putInt("item_id", itemId);
        // Bundle keys replace earlier ones, so a paramName of "item_id" overwrites the int with
        // this long.
        bundle.putLong(paramName, paramValue);
        analytics.logEvent(eventName, bundle);
    }

    public void logItemWithString(int itemId, String paramName, String paramValue, String eventName) {
        Bundle bundle = new Bundle();
        bundle.putInt("item_id", itemId);
        bundle.putString(paramName, paramValue);
        analytics.logEvent(eventName, bundle);
    }

    /**
     * Sends the event with an empty parameter bundle.
     */
    public void logEvent(String eventName) {
        Bundle bundle = new Bundle();
        analytics.logEvent(eventName, bundle);
    }
}
