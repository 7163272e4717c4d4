/*
 * Stand-in for Firebase's FirebaseApp (com.google.firebase:firebase-common), which can't be had
 * here. It holds the application context that the other Firebase stand-ins need, taken from the
 * process's application (the real SDK gets it through a content provider). A new application (a
 * new process) gets a new FirebaseApp, and the stand-ins built on the old one start afresh.
 */
package com.google.firebase;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.support.annotation.NonNull;

public class FirebaseApp {

    private static FirebaseApp sInstance;

    private final Context iApplicationContext;

    private FirebaseApp(@NonNull Context applicationContext) {
        iApplicationContext = applicationContext;
    }

    /**
     * Returns the default app, creating it for this context's application when there is none or
     * when it belongs to another application.
     */
    @NonNull
    public static synchronized FirebaseApp initializeApp(@NonNull Context context) {
        Context applicationContext = context.getApplicationContext() == null
                ? context : context.getApplicationContext();
        if (sInstance == null || sInstance.iApplicationContext != applicationContext) {
            sInstance = new FirebaseApp(applicationContext);
        }
        return sInstance;
    }

    /**
     * Follows the process's current application, so an app started again (as Robolectric does for
     * each test) gets a new FirebaseApp.
     */
    @NonNull
    public static synchronized FirebaseApp getInstance() {
        Application application = ActivityThread.currentApplication();
        if (application != null) {
            return initializeApp(application);
        }
        if (sInstance == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process. "
                    + "Make sure to call FirebaseApp.initializeApp(Context) first.");
        }
        return sInstance;
    }

    @NonNull
    public Context getApplicationContext() {
        return iApplicationContext;
    }
}
