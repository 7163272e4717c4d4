/*
 * Stand-in for Firebase Remote Config's FirebaseRemoteConfig
 * (com.google.firebase:firebase-config), which can't be had here. It reads the app's XML defaults;
 * there is no config server, so a fetch succeeds without bringing values, nothing is ever
 * activated, and the getters return the defaults.
 */
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;
import android.support.annotation.NonNull;
import android.support.annotation.XmlRes;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {

    private static final String TAG = "FirebaseRemoteConfig";
    /** The real library's default cache expiration: 12 hours. */
    private static final long DEFAULT_CACHE_EXPIRATION_SECONDS = 43200L;
    private static FirebaseRemoteConfig sInstance;

    private final FirebaseApp iApp;
    private Map<String, String> iDefaults = new HashMap<>();

    private FirebaseRemoteConfig(@NonNull FirebaseApp app) {
        iApp = app;
    }

    /** Returns the instance of the current FirebaseApp; a new app (process) gets a new one. */
    @NonNull
    public static synchronized FirebaseRemoteConfig getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (sInstance == null || sInstance.iApp != app) {
            sInstance = new FirebaseRemoteConfig(app);
        }
        return sInstance;
    }

    /**
     * There is no config server, so no setting (developer mode, say) changes anything here.
     */
    public void setConfigSettings(@NonNull FirebaseRemoteConfigSettings settings) {
    }

    /**
     * Replaces the defaults with the entries of the XML resource
     * {@code <defaultsMap><entry><key>..</key><value>..</value></entry>..</defaultsMap>}. As in the
     * real library, a parse error is logged and the entries read before it are kept.
     */
    public synchronized void setDefaults(@XmlRes int resourceId) {
        Map<String, String> defaults = new HashMap<>();
        XmlResourceParser parser = iApp.getApplicationContext().getResources().getXml(resourceId);
        try {
            String tag = null;
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
                    event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if ("entry".equals(tag)) {
                        key = null;
                        value = null;
                    }
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) {
                        key = parser.getText().trim();
                    } else if ("value".equals(tag)) {
                        value = parser.getText().trim();
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null && value != null) {
                        defaults.put(key, value);
                    }
                    tag = null;
                }
            }
        } catch (XmlPullParserException | IOException e) {
            Log.e(TAG, "Failed to parse the defaults XML resource.", e);
        } finally {
            parser.close();
        }
        iDefaults = defaults;
    }

    /** The default for the key (no fetched value is ever active), or 0 if none or not a number. */
    public synchronized long getLong(@NonNull String key) {
        String value = iDefaults.get(key);
        if (value == null) {
            return 0L;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    @NonNull
    public Task<Void> fetch() {
        return fetch(DEFAULT_CACHE_EXPIRATION_SECONDS);
    }

    /** Succeeds without new values: there is no config server. */
    @NonNull
    public Task<Void> fetch(long cacheExpirationSeconds) {
        return Tasks.forResult(null);
    }

    /** Returns false: a fetch never brings values, so there is nothing to activate. */
    public boolean activateFetched() {
        return false;
    }
}
