/*
 * Runs the image preload once per SharedPreferences store. The constructor calls warmUp, which
 * starts a background WarmUpTask and sets the warpup flag so later instances skip it. The task
 * holds its inputs through weak references and hands them to BlurImageLoader.preloadAll.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

public class WarmUpManager {
    public final SharedPreferences preferences;
    public final Context context;
    public final String baseUrl;
    public final Long count;

    public WarmUpManager(SharedPreferences preferences, Context context, String baseUrl, Long count) {
        this.preferences = preferences;
        this.context = context;
        this.baseUrl = baseUrl;
        this.count = count;
        warmUp();
    }

    public final void warmUp() {
        if (!preferences.getBoolean("warpup", false)) {
            new WarmUpTask(new WeakReference<>(context), new WeakReference<>(baseUrl), new WeakReference<>(count))
                    .execute();
            // commit writes the flag synchronously right after the task is queued, so it is set
            // whether or not the preload succeeds.
            preferences.edit().putBoolean("warpup", true).commit();
        }
    }

    public static final class WarmUpTask extends AsyncTask<Void, Void, Void> {
        public WeakReference contextRef;
        public WeakReference baseUrlRef;
        public WeakReference countRef;

        public WarmUpTask(WeakReference contextRef, WeakReference baseUrlRef, WeakReference countRef) {
            super();
            this.contextRef = contextRef;
            this.baseUrlRef = baseUrlRef;
            this.countRef = countRef;
        }

        @Override
        public Void doInBackground(Void[] voids) {
            String baseUrl = (String) baseUrlRef.get();
            // Cleared references fall back to a default base URL and a count of 2.
            if (baseUrl == null) {
                baseUrl = "https://cdn.example";
            }
            Long count = (Long) countRef.get();
            if (count == null) {
                count = 2L;
            }
            new BlurImageLoader((Context) contextRef.get(), baseUrl).preloadAll(count);
            return null;
        }
    }
}
