/*
 * Stand-in for Firebase Authentication's FirebaseAuth (com.google.firebase:firebase-auth), a
 * sign-in service that can't be had here. It signs users in anonymously with a random uid, keeps
 * the signed-in user in the app's SharedPreferences as the real SDK keeps it on disk, and tells
 * auth-state listeners about it on the main thread. It also stands in for the server side of the
 * service: it checks the ID tokens it issued, and reports new users to the backend stand-in the
 * way a user-creation trigger would.
 */
package com.google.firebase.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(@NonNull FirebaseAuth auth);
    }

    /**
     * Told about every new user; stands for the server-side trigger that runs when a user is
     * created.
     */
    public interface UserCreatedListener {
        void onUserCreated(@NonNull String uid);
    }

    private static final String PREFERENCES_NAME = "com.google.firebase.auth";
    private static final String KEY_UID = "uid";
    private static final int UID_LENGTH = 28;
    private static final String ALPHANUMERIC =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom sRandom = new SecureRandom();

    /** Every ID token issued in this JVM, mapped to the uid it was issued to. */
    private static final Map<String, String> sIssuedTokens = new ConcurrentHashMap<>();
    private static volatile UserCreatedListener sUserCreatedListener;
    private static FirebaseAuth sInstance;

    private final FirebaseApp iApp;
    private final SharedPreferences iPreferences;
    private final Handler iMainHandler = new Handler(Looper.getMainLooper());
    private final List<AuthStateListener> iListeners = new ArrayList<>();
    private FirebaseUser iCurrentUser;

    private FirebaseAuth(@NonNull FirebaseApp app) {
        iApp = app;
        iPreferences = app.getApplicationContext()
                .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String uid = iPreferences.getString(KEY_UID, null);
        iCurrentUser = uid == null ? null : new FirebaseUser(uid);
    }

    /** Returns the instance of the current FirebaseApp; a new app (process) gets a new one. */
    @NonNull
    public static synchronized FirebaseAuth getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (sInstance == null || sInstance.iApp != app) {
            sInstance = new FirebaseAuth(app);
        }
        return sInstance;
    }

    @Nullable
    public synchronized FirebaseUser getCurrentUser() {
        return iCurrentUser;
    }

    /**
     * Creates an anonymous user, makes it current and persists it. As in the real SDK, an
     * anonymous user who is already signed in is kept instead.
     */
    @NonNull
    public Task<AuthResult> signInAnonymously() {
        synchronized (this) {
            if (iCurrentUser != null) {
                return Tasks.forResult(new AuthResult());
            }
        }
        String uid = randomString(UID_LENGTH);
        UserCreatedListener userCreatedListener = sUserCreatedListener;
        if (userCreatedListener != null) {
            userCreatedListener.onUserCreated(uid);
        }
        synchronized (this) {
            iCurrentUser = new FirebaseUser(uid);
            iPreferences.edit().putString(KEY_UID, uid).apply();
            for (AuthStateListener listener : iListeners) {
                postAuthStateChanged(listener);
            }
        }
        return Tasks.forResult(new AuthResult());
    }

    /** The listener is called with the current state now and after every change. */
    public synchronized void addAuthStateListener(@NonNull AuthStateListener listener) {
        iListeners.add(listener);
        postAuthStateChanged(listener);
    }

    public synchronized void removeAuthStateListener(@NonNull AuthStateListener listener) {
        int index = indexOf(listener);
        if (index >= 0) {
            iListeners.remove(index);
        }
    }

    /** Returns the uid the token was issued to, or null for a token this service never issued. */
    @Nullable
    public static String verifyIdToken(@Nullable String idToken) {
        return idToken == null ? null : sIssuedTokens.get(idToken);
    }

    public static void setUserCreatedListener(@Nullable UserCreatedListener listener) {
        sUserCreatedListener = listener;
    }

    /** Issues a new random ID token for the uid. */
    @NonNull
    static String issueIdToken(@NonNull String uid) {
        String token = randomString(64);
        sIssuedTokens.put(token, uid);
        return token;
    }

    /** A removed listener misses the calls already posted for it too. */
    private void postAuthStateChanged(@NonNull AuthStateListener listener) {
        iMainHandler.post(() -> {
            synchronized (this) {
                if (indexOf(listener) < 0) {
                    return;
                }
            }
            listener.onAuthStateChanged(this);
        });
    }

    private int indexOf(@NonNull AuthStateListener listener) {
        for (int i = 0; i < iListeners.size(); i++) {
            if (iListeners.get(i) == listener) {
                return i;
            }
        }
        return -1;
    }

    @NonNull
    private static String randomString(int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(ALPHANUMERIC.charAt(sRandom.nextInt(ALPHANUMERIC.length())));
        }
        return builder.toString();
    }
}
