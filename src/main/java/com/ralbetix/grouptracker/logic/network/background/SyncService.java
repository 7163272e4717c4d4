/*
 * Bound service that gives the sync framework the binder of one shared SyncAdapter. The adapter is
 * held in a static field and built under a lock in onCreate, and onBind returns its binder.
 */
package com.ralbetix.grouptracker.logic.network.background;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

public class SyncService extends Service {

    private static final Object LOCK = new Object();
    private static SyncAdapter SYNC_ADAPTER;

    @Override
    public void onCreate() {
        synchronized (LOCK) {
            SYNC_ADAPTER = new SyncAdapter(this, true);
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return SYNC_ADAPTER.getSyncAdapterBinder();
    }
}
