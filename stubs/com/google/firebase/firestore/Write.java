/*
 * Part of the stand-in for Firebase Cloud Firestore, which can't be had here: one buffered write
 * (set, set with merge, update or delete) of a document. The data is checked and copied when the
 * write is made, as the real SDK does, and applied when it is committed.
 */
package com.google.firebase.firestore;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.firebase.Timestamp;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

final class Write {

    private enum Kind { SET, MERGE, UPDATE, DELETE }

    private final Kind iKind;
    private final String iPath;
    private final Map<String, Object> iData;
    private final Map<FieldPath, Object> iUpdates;

    private Write(@NonNull Kind kind, @NonNull String path, @Nullable Map<String, Object> data,
                  @Nullable Map<FieldPath, Object> updates) {
        iKind = kind;
        iPath = path;
        iData = data;
        iUpdates = updates;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    static Write set(@NonNull String path, @NonNull Object data, boolean merge) {
        if (!(data instanceof Map)) {
            throw new IllegalArgumentException("Invalid data. Document data must be a Map<String, Object>");
        }
        Map<String, Object> parsed = (Map<String, Object>) DocumentData.parse(data, true, merge);
        return new Write(merge ? Kind.MERGE : Kind.SET, path, parsed, null);
    }

    @NonNull
    static Write update(@NonNull String path, @NonNull Map<FieldPath, Object> updates) {
        Map<FieldPath, Object> parsed = new LinkedHashMap<>();
        for (Map.Entry<FieldPath, Object> entry : updates.entrySet()) {
            Object value = entry.getValue();
            parsed.put(entry.getKey(), value == FieldValue.DELETE ? value : DocumentData.parse(value, true, false));
        }
        return new Write(Kind.UPDATE, path, null, parsed);
    }

    @NonNull
    static Write delete(@NonNull String path) {
        return new Write(Kind.DELETE, path, null, null);
    }

    @NonNull
    String getPath() {
        return iPath;
    }

    /**
     * The document after this write, or null when it no longer exists. current (null when
     * missing) is not changed. An update of a missing document fails.
     */
    @SuppressWarnings("unchecked")
    @Nullable
    Map<String, Object> apply(@Nullable Map<String, Object> current, @NonNull Timestamp now)
            throws FirebaseFirestoreException {
        switch (iKind) {
            case SET:
                return (Map<String, Object>) DocumentData.resolve(iData, now);
            case MERGE:
                Map<String, Object> merged = current == null ? new HashMap<>() : DocumentData.copyDocument(current);
                DocumentData.merge(merged, iData, now);
                return merged;
            case UPDATE:
                if (current == null) {
                    throw new FirebaseFirestoreException("NOT_FOUND: No document to update: " + iPath);
                }
                Map<String, Object> updated = DocumentData.copyDocument(current);
                for (Map.Entry<FieldPath, Object> entry : iUpdates.entrySet()) {
                    DocumentData.setField(updated, entry.getKey(), entry.getValue(), now);
                }
                return updated;
            default:
                return null;
        }
    }
}
