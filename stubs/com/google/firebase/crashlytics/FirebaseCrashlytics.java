// Stand-in for com.google.firebase.crashlytics.FirebaseCrashlytics (Firebase Crashlytics, not served by any
// registry here). recordException keeps each non-fatal throwable in memory, where getRecordedExceptions reads it
// back, in place of sending a report.
package com.google.firebase.crashlytics;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FirebaseCrashlytics {

    private static FirebaseCrashlytics instance;

    private final Object app;
    private final List<Throwable> recorded = new ArrayList<>();

    private FirebaseCrashlytics(Object app) {
        this.app = app;
    }

    /**
     * One instance per default FirebaseApp (so a new app process, or a new Robolectric test, starts empty). It
     * needs no context, so it also works where FirebaseApp was never set up.
     */
    public static synchronized FirebaseCrashlytics getInstance() {
        Object app;
        try {
            app = FirebaseApp.getInstance();
        } catch (IllegalStateException e) {
            app = null;
        }
        if (instance == null || instance.app != app) {
            instance = new FirebaseCrashlytics(app);
        }
        return instance;
    }

    public void recordException(Throwable throwable) {
        if (throwable == null) {
            // The real SDK ignores a null throwable (it only logs a warning).
            return;
        }
        synchronized (recorded) {
            recorded.add(throwable);
        }
    }

    /** The throwables recorded so far, oldest first (stand-in only: the real SDK cannot read them back). */
    public List<Throwable> getRecordedExceptions() {
        synchronized (recorded) {
            return Collections.unmodifiableList(new ArrayList<>(recorded));
        }
    }
}
