/*
 * Stand-in for Firebase Cloud Firestore's EventListener, which can't be had here: the callback of
 * a snapshot listener, called on the main thread.
 */
package com.google.firebase.firestore;

import android.support.annotation.Nullable;

public interface EventListener<T> {

    void onEvent(@Nullable T value, @Nullable FirebaseFirestoreException error);
}
