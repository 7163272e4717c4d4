/*
 * Stand-in for Firebase Cloud Firestore's DocumentSnapshot, which can't be had here: an immutable
 * copy of a document (or of its absence) at one moment. Fields are read by name, where a dot
 * separates nested map keys, or by FieldPath. Values come back as fresh copies.
 */
package com.google.firebase.firestore;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.firebase.Timestamp;

import java.util.Map;

public class DocumentSnapshot {

    private final String iId;
    @Nullable
    private final Map<String, Object> iData;
    private final SnapshotMetadata iMetadata;

    DocumentSnapshot(@NonNull String id, @Nullable Map<String, Object> data, boolean fromCache) {
        iId = id;
        iData = data == null ? null : DocumentData.copyDocument(data);
        iMetadata = new SnapshotMetadata(fromCache);
    }

    public boolean exists() {
        return iData != null;
    }

    @NonNull
    public String getId() {
        return iId;
    }

    @NonNull
    public SnapshotMetadata getMetadata() {
        return iMetadata;
    }

    public boolean contains(@NonNull String field) {
        return contains(FieldPath.fromDotSeparatedPath(field));
    }

    public boolean contains(@NonNull FieldPath fieldPath) {
        return iData != null && DocumentData.lookup(iData, fieldPath) != DocumentData.MISSING;
    }

    @Nullable
    public Object get(@NonNull String field) {
        return get(FieldPath.fromDotSeparatedPath(field));
    }

    @Nullable
    public Object get(@NonNull FieldPath fieldPath) {
        if (iData == null) {
            return null;
        }
        Object value = DocumentData.lookup(iData, fieldPath);
        return value == DocumentData.MISSING ? null : DocumentData.resolve(value, null);
    }

    @Nullable
    public String getString(@NonNull String field) {
        return getTyped(field, String.class);
    }

    @Nullable
    public Double getDouble(@NonNull String field) {
        Number value = getTyped(field, Number.class);
        return value == null ? null : value.doubleValue();
    }

    @Nullable
    public Timestamp getTimestamp(@NonNull String field) {
        return getTyped(field, Timestamp.class);
    }

    @Nullable
    private <T> T getTyped(@NonNull String field, @NonNull Class<T> type) {
        Object value = get(field);
        if (value != null && !type.isInstance(value)) {
            throw new RuntimeException("Field '" + field + "' is not a " + type.getName());
        }
        return type.cast(value);
    }
}
