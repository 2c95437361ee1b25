package com.google.firebase;

import android.content.Context;

/**
 * Stand-in for Firebase core's FirebaseApp: initializeApp makes the default app for the
 * application once and keeps it.
 */
public class FirebaseApp {
    private static FirebaseApp defaultApp;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        Context application = context.getApplicationContext();
        if (defaultApp == null || defaultApp.applicationContext != application) {
            defaultApp = new FirebaseApp(application);
        }
        return defaultApp;
    }

    @Override
    public String toString() {
        return "FirebaseApp{name=[DEFAULT], package=" + applicationContext.getPackageName() + "}";
    }
}
