package com.ralbetix.grouptracker;

import android.content.ContentResolver;
import android.content.SyncRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The host's part: Robolectric has no shadow for ContentResolver.requestSync(SyncRequest), which
 * AccountGeneral.createSyncAccount calls at app start. This one records the request as the
 * platform's sync manager takes it: a periodic request as a periodic sync, a one-off as a sync
 * request. Registered in robolectric.properties.
 */
@Implements(ContentResolver.class)
public class SyncRequestShadow extends ShadowContentResolver {

    @Implementation
    protected static void requestSync(SyncRequest request) {
        if (request.isPeriodic()) {
            addPeriodicSync(request.getAccount(), request.getProvider(), request.getBundle(),
                    request.getSyncRunTime());
        } else {
            requestSync(request.getAccount(), request.getProvider(), request.getBundle());
        }
    }
}
