/*
 * Stand-in for Firebase Cloud Firestore's QuerySnapshot, which can't be had here: the existing
 * documents of a collection at one moment, ordered by document id.
 */
package com.google.firebase.firestore;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class QuerySnapshot {

    private final List<DocumentSnapshot> iDocuments;

    QuerySnapshot(@NonNull List<DocumentSnapshot> documents) {
        iDocuments = Collections.unmodifiableList(new ArrayList<>(documents));
    }

    @NonNull
    public List<DocumentSnapshot> getDocuments() {
        return new ArrayList<>(iDocuments);
    }
}
