// Stand-in for com.google.firebase.FirebaseApp (Firebase core, not served by any registry here).
// It holds the application context that the Firebase stand-ins (Remote Config, Messaging, ...) start from.
// As in the real SDK, the default app is set up by FirebaseInitProvider, declared in the manifest.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp defaultApp;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /**
     * Sets up the default app for this application context. A new application context (a new process, or
     * a new Robolectric test) starts a new default app; the same one keeps the app already made.
     */
    public static synchronized FirebaseApp initializeApp(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (defaultApp == null || defaultApp.applicationContext != appContext) {
            defaultApp = new FirebaseApp(appContext);
        }
        return defaultApp;
    }

    /** The default app; throws IllegalStateException when FirebaseInitProvider has not run, as the real SDK does. */
    public static synchronized FirebaseApp getInstance() {
        if (defaultApp == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process. "
                    + "Make sure to call FirebaseApp.initializeApp(Context) first.");
        }
        return defaultApp;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
