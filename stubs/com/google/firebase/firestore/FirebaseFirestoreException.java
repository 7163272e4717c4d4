/*
 * Stand-in for Firebase Cloud Firestore's FirebaseFirestoreException, which can't be had here: the
 * checked exception of failed reads, writes and transactions. The message starts with the name of
 * the code the real SDK would give (NOT_FOUND, INVALID_ARGUMENT, UNAVAILABLE).
 */
package com.google.firebase.firestore;

import android.support.annotation.NonNull;

public class FirebaseFirestoreException extends Exception {

    FirebaseFirestoreException(@NonNull String message) {
        super(message);
    }
}
