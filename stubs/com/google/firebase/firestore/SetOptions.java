/*
 * Stand-in for Firebase Cloud Firestore's SetOptions, which can't be had here. Only merge() is
 * offered: a set with it merges the given map into the document (deeply, for nested maps)
 * instead of replacing the document.
 */
package com.google.firebase.firestore;

import android.support.annotation.NonNull;

public final class SetOptions {

    private static final SetOptions MERGE = new SetOptions();

    private SetOptions() {
    }

    @NonNull
    public static SetOptions merge() {
        return MERGE;
    }
}
