/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging (com.google.firebase:firebase-messaging),
 * which can't be had here. There is no messaging server, so subscribing to a topic only records
 * the topic in the app's SharedPreferences, as the real SDK keeps its subscriptions on disk.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class FirebaseMessaging {

    private static final String PREFERENCES_NAME = "com.google.firebase.messaging";
    private static final String KEY_TOPICS = "topics";
    private static FirebaseMessaging sInstance;

    private final FirebaseApp iApp;

    private FirebaseMessaging(@NonNull FirebaseApp app) {
        iApp = app;
    }

    /** Returns the instance of the current FirebaseApp; a new app (process) gets a new one. */
    @NonNull
    public static synchronized FirebaseMessaging getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (sInstance == null || sInstance.iApp != app) {
            sInstance = new FirebaseMessaging(app);
        }
        return sInstance;
    }

    /** Adds the topic to the string set "topics" of the preferences "com.google.firebase.messaging". */
    @NonNull
    public synchronized Task<Void> subscribeToTopic(@NonNull String topic) {
        SharedPreferences preferences = iApp.getApplicationContext()
                .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        Set<String> topics = new HashSet<>(
                preferences.getStringSet(KEY_TOPICS, Collections.<String>emptySet()));
        topics.add(topic);
        preferences.edit().putStringSet(KEY_TOPICS, topics).commit();
        return Tasks.forResult(null);
    }
}
