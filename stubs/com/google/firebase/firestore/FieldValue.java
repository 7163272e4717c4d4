/*
 * Stand-in for Firebase Cloud Firestore's FieldValue, which can't be had here: the sentinel
 * values a write may hold. delete() removes the field it is written to (in update() and in a set
 * with SetOptions.merge()); serverTimestamp() becomes a Timestamp of the commit time.
 */
package com.google.firebase.firestore;

import android.support.annotation.NonNull;

public final class FieldValue {

    static final FieldValue DELETE = new FieldValue();
    static final FieldValue SERVER_TIMESTAMP = new FieldValue();

    private FieldValue() {
    }

    @NonNull
    public static FieldValue delete() {
        return DELETE;
    }

    @NonNull
    public static FieldValue serverTimestamp() {
        return SERVER_TIMESTAMP;
    }
}
