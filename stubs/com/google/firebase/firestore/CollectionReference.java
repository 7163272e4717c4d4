/*
 * Stand-in for Firebase Cloud Firestore's CollectionReference, which can't be had here: a
 * slash-separated path to a collection (or subcollection) of the in-memory store.
 */
package com.google.firebase.firestore;

import android.support.annotation.NonNull;

public class CollectionReference {

    private final FirebaseFirestore iFirestore;
    private final String iPath;

    CollectionReference(@NonNull FirebaseFirestore firestore, @NonNull String path) {
        iFirestore = firestore;
        iPath = path;
    }

    /**
     * documentPath is a document id, or a slash-separated path relative to this collection.
     */
    @NonNull
    public DocumentReference document(@NonNull String documentPath) {
        return new DocumentReference(iFirestore, DocumentData.childPath(iPath, documentPath, true));
    }

    /**
     * The listener gets the current documents once, then a new snapshot after every commit that
     * changes a document directly in this collection; always asynchronously on the main thread.
     */
    @NonNull
    public ListenerRegistration addSnapshotListener(@NonNull EventListener<QuerySnapshot> listener) {
        return iFirestore.addSnapshotListener(iPath, true, listener);
    }

    @NonNull
    public String getPath() {
        return iPath;
    }
}
