/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService
 * (com.google.firebase:firebase-messaging), which can't be had here: the service base class that
 * receives a push message ("com.google.firebase.MESSAGING_EVENT", the data in the intent's string
 * extras) and passes it to onMessageReceived.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;

public class FirebaseMessagingService extends Service {

    private static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    public void onMessageReceived(RemoteMessage message) {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Delivers the message on the calling (main) thread, then stops the service. */
    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        try {
            if (intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
                Bundle extras = intent.getExtras();
                onMessageReceived(new RemoteMessage(extras == null ? new Bundle() : extras));
            }
        } finally {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }
}
