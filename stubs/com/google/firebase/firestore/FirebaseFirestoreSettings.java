/*
 * Stand-in for Firebase Cloud Firestore's FirebaseFirestoreSettings, which can't be had here. The
 * in-memory stand-in always behaves as with timestamps in snapshots and persistence enabled; the
 * settings are only recorded.
 */
package com.google.firebase.firestore;

import android.support.annotation.NonNull;

public final class FirebaseFirestoreSettings {

    private final boolean iTimestampsInSnapshotsEnabled;
    private final boolean iPersistenceEnabled;

    private FirebaseFirestoreSettings(@NonNull Builder builder) {
        iTimestampsInSnapshotsEnabled = builder.iTimestampsInSnapshotsEnabled;
        iPersistenceEnabled = builder.iPersistenceEnabled;
    }

    public static final class Builder {

        private boolean iTimestampsInSnapshotsEnabled;
        private boolean iPersistenceEnabled = true;

        public Builder() {
        }

        @NonNull
        public Builder setTimestampsInSnapshotsEnabled(boolean value) {
            iTimestampsInSnapshotsEnabled = value;
            return this;
        }

        @NonNull
        public Builder setPersistenceEnabled(boolean value) {
            iPersistenceEnabled = value;
            return this;
        }

        @NonNull
        public FirebaseFirestoreSettings build() {
            return new FirebaseFirestoreSettings(this);
        }
    }
}
