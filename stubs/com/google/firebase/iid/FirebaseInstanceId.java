/*
 * Stand-in for Firebase Instance ID's FirebaseInstanceId (com.google.firebase:firebase-iid), the
 * push-token service, which can't be had here. Each installation gets one random token on first
 * use, kept in the app's SharedPreferences as the real SDK keeps it on disk; making it sends the
 * token-refresh event to the app's FirebaseInstanceIdService, as the real SDK does.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;

public class FirebaseInstanceId {

    static final String ACTION_INSTANCE_ID_EVENT = "com.google.firebase.INSTANCE_ID_EVENT";

    private static final String PREFERENCES_NAME = "com.google.firebase.iid";
    private static final String KEY_TOKEN = "token";
    private static final String INSTANCE_ID_CHARACTERS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final String TOKEN_CHARACTERS = INSTANCE_ID_CHARACTERS + "-_";
    private static final SecureRandom sRandom = new SecureRandom();
    private static FirebaseInstanceId sInstance;

    private final FirebaseApp iApp;

    private FirebaseInstanceId(@NonNull FirebaseApp app) {
        iApp = app;
    }

    /** Returns the instance of the current FirebaseApp; a new app (process) gets a new one. */
    @NonNull
    public static synchronized FirebaseInstanceId getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (sInstance == null || sInstance.iApp != app) {
            sInstance = new FirebaseInstanceId(app);
        }
        return sInstance;
    }

    /**
     * Returns this installation's token, making it on first use. A token looks like a real one:
     * an 11-character instance id, ':' and 140 random characters.
     */
    @Nullable
    public String getToken() {
        Context context = iApp.getApplicationContext();
        String token;
        synchronized (this) {
            SharedPreferences preferences =
                    context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            token = preferences.getString(KEY_TOKEN, null);
            if (token != null) {
                return token;
            }
            token = randomString(INSTANCE_ID_CHARACTERS, 11) + ":" + randomString(TOKEN_CHARACTERS, 140);
            preferences.edit().putString(KEY_TOKEN, token).commit();
        }
        try {
            context.startService(new Intent(ACTION_INSTANCE_ID_EVENT)
                    .setPackage(context.getPackageName()));
        } catch (IllegalStateException | SecurityException e) {
            // Background start limits; the real SDK drops the event in this case too.
        }
        return token;
    }

    @NonNull
    private static String randomString(@NonNull String characters, int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(characters.charAt(sRandom.nextInt(characters.length())));
        }
        return builder.toString();
    }
}
