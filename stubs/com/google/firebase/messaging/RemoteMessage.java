/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage (com.google.firebase:firebase-messaging),
 * which can't be had here: a push message whose data payload is the string values of a Bundle.
 */
package com.google.firebase.messaging;

import android.os.Bundle;
import android.support.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Bundle iBundle;
    private Map<String, String> iData;

    public RemoteMessage(@NonNull Bundle bundle) {
        iBundle = bundle;
    }

    /** The string values of the bundle, by key; values of other types are left out. */
    @NonNull
    public synchronized Map<String, String> getData() {
        if (iData == null) {
            iData = new HashMap<>();
            for (String key : iBundle.keySet()) {
                Object value = iBundle.get(key);
                if (value instanceof String) {
                    iData.put(key, (String) value);
                }
            }
        }
        return iData;
    }
}
