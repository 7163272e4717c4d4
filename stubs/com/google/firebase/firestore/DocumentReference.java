/*
 * Stand-in for Firebase Cloud Firestore's DocumentReference, which can't be had here: a
 * slash-separated path to a document of the in-memory store. Reads and writes act on the store at
 * once; the returned Tasks are already complete and call their listeners on the main thread.
 */
package com.google.firebase.firestore;

import android.support.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class DocumentReference {

    private final FirebaseFirestore iFirestore;
    private final String iPath;

    DocumentReference(@NonNull FirebaseFirestore firestore, @NonNull String path) {
        iFirestore = firestore;
        iPath = path;
    }

    @NonNull
    FirebaseFirestore getFirestore() {
        return iFirestore;
    }

    /**
     * collectionPath is a collection id, or a slash-separated path relative to this document.
     */
    @NonNull
    public CollectionReference collection(@NonNull String collectionPath) {
        return new CollectionReference(iFirestore, DocumentData.childPath(iPath, collectionPath, false));
    }

    /**
     * Succeeds with a snapshot; for a missing document its exists() is false.
     */
    @NonNull
    public Task<DocumentSnapshot> get() {
        return get(Source.DEFAULT);
    }

    /**
     * With Source.CACHE a missing document fails the Task (UNAVAILABLE), as a cache miss does.
     */
    @NonNull
    public Task<DocumentSnapshot> get(@NonNull Source source) {
        TaskCompletionSource<DocumentSnapshot> completion = new TaskCompletionSource<>();
        DocumentSnapshot snapshot = iFirestore.getSnapshot(iPath, source == Source.CACHE);
        if (source == Source.CACHE && !snapshot.exists()) {
            completion.setException(new FirebaseFirestoreException("UNAVAILABLE: Failed to get document "
                    + "from cache. (However, this document may exist on the server. Run again without "
                    + "setting source to CACHE to attempt to retrieve the document from the server.)"));
        } else {
            completion.setResult(snapshot);
        }
        return completion.getTask();
    }

    /**
     * The listener gets the current state once, then a new snapshot after every commit that
     * changes this document; always asynchronously on the main thread.
     */
    @NonNull
    public ListenerRegistration addSnapshotListener(@NonNull EventListener<DocumentSnapshot> listener) {
        return iFirestore.addSnapshotListener(iPath, false, listener);
    }

    @NonNull
    public String getPath() {
        return iPath;
    }

    /**
     * Keys are field paths (a dot separates nested map keys). Fails (NOT_FOUND) when the document
     * is missing.
     */
    @NonNull
    public Task<Void> update(@NonNull Map<String, Object> data) {
        Map<FieldPath, Object> updates = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            updates.put(FieldPath.fromDotSeparatedPath(entry.getKey()), entry.getValue());
        }
        return iFirestore.write(Write.update(iPath, updates));
    }

    @NonNull
    public Task<Void> update(@NonNull String field, Object value) {
        return iFirestore.write(Write.update(iPath,
                Collections.singletonMap(FieldPath.fromDotSeparatedPath(field), value)));
    }

    @Override
    public String toString() {
        return "DocumentReference(" + iPath + ")";
    }
}
