/*
 * Stand-in for Firebase Instance ID's FirebaseInstanceIdService (com.google.firebase:firebase-iid),
 * which can't be had here: the service base class that receives the token-refresh event
 * ("com.google.firebase.INSTANCE_ID_EVENT") sent by FirebaseInstanceId and calls onTokenRefresh on
 * a worker thread.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

public class FirebaseInstanceIdService extends Service {

    /** Called on a worker thread when the instance id token was made or changed. */
    @WorkerThread
    public void onTokenRefresh() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** The service stops itself (on the main thread) once onTokenRefresh has returned. */
    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        if (intent != null && FirebaseInstanceId.ACTION_INSTANCE_ID_EVENT.equals(intent.getAction())) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            new Thread(() -> {
                try {
                    onTokenRefresh();
                } finally {
                    mainHandler.post(() -> stopSelf(startId));
                }
            }, "FirebaseInstanceIdService").start();
        } else {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }
}
