/*
 * Stand-in for Firebase Cloud Firestore's SnapshotMetadata, which can't be had here. The
 * stand-in's in-process store plays the server, so only snapshots read with Source.CACHE say they
 * come from the cache.
 */
package com.google.firebase.firestore;

public final class SnapshotMetadata {

    private final boolean iFromCache;

    SnapshotMetadata(boolean fromCache) {
        iFromCache = fromCache;
    }

    public boolean isFromCache() {
        return iFromCache;
    }
}
