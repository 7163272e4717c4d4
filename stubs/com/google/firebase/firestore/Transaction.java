/*
 * Stand-in for Firebase Cloud Firestore's Transaction, which can't be had here. Reads see the
 * store as it is (the whole transaction runs under the store's lock, so nothing changes in
 * between); writes are buffered and committed all or nothing when the function returns. As in
 * Firestore, every read must come before the first write.
 */
package com.google.firebase.firestore;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Transaction {

    private final FirebaseFirestore iFirestore;
    private final List<Write> iWrites = new ArrayList<>();
    @Nullable
    private FirebaseFirestoreException iError;

    Transaction(@NonNull FirebaseFirestore firestore) {
        iFirestore = firestore;
    }

    /**
     * A read after a write throws, and the transaction fails even if the exception is caught.
     */
    @NonNull
    public DocumentSnapshot get(@NonNull DocumentReference documentRef) throws FirebaseFirestoreException {
        String path = checkedPath(documentRef);
        if (!iWrites.isEmpty()) {
            iError = new FirebaseFirestoreException("INVALID_ARGUMENT: Firestore transactions require "
                    + "all reads to be executed before all writes.");
            throw iError;
        }
        return iFirestore.getSnapshot(path, false);
    }

    /**
     * field is a field path: a dot separates nested map keys.
     */
    @NonNull
    public Transaction update(@NonNull DocumentReference documentRef, @NonNull String field, @Nullable Object value) {
        return update(documentRef, FieldPath.fromDotSeparatedPath(field), value);
    }

    @NonNull
    public Transaction update(@NonNull DocumentReference documentRef, @NonNull FieldPath fieldPath,
                              @Nullable Object value) {
        iWrites.add(Write.update(checkedPath(documentRef), Collections.singletonMap(fieldPath, value)));
        return this;
    }

    /**
     * Replaces the document with data, which must be a Map<String, Object>.
     */
    @NonNull
    public Transaction set(@NonNull DocumentReference documentRef, @NonNull Object data) {
        iWrites.add(Write.set(checkedPath(documentRef), data, false));
        return this;
    }

    /**
     * With SetOptions.merge(), merges data into the document (creating it when missing).
     */
    @NonNull
    public Transaction set(@NonNull DocumentReference documentRef, @NonNull Object data,
                           @NonNull SetOptions options) {
        if (options == null) {
            throw new NullPointerException("Provided options must not be null.");
        }
        iWrites.add(Write.set(checkedPath(documentRef), data, true));
        return this;
    }

    @NonNull
    public Transaction delete(@NonNull DocumentReference documentRef) {
        iWrites.add(Write.delete(checkedPath(documentRef)));
        return this;
    }

    void commit() throws FirebaseFirestoreException {
        if (iError != null) {
            throw iError;
        }
        iFirestore.commit(iWrites);
    }

    @NonNull
    private String checkedPath(@NonNull DocumentReference documentRef) {
        if (documentRef.getFirestore() != iFirestore) {
            throw new IllegalArgumentException("Provided document reference is from a different Firestore instance.");
        }
        return documentRef.getPath();
    }

    public interface Function<TResult> {

        @Nullable
        TResult apply(@NonNull Transaction transaction) throws FirebaseFirestoreException;
    }
}
