/*
 * Part of the stand-in for Firebase Cloud Firestore, which can't be had here: helpers for document
 * paths and for the values stored in documents. Stored documents hold only plain values (null,
 * Boolean, Long, Double, String, Timestamp, and HashMap / ArrayList of those); written data is
 * checked and converted the way the real SDK converts it (Integer to Long, Float to Double, Date
 * to Timestamp) and may hold FieldValue sentinels until the commit resolves them.
 */
package com.google.firebase.firestore;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class DocumentData {

    /**
     * What lookup returns when the field path leads nowhere.
     */
    static final Object MISSING = new Object();

    private DocumentData() {
    }

    /**
     * Appends a slash-separated relative path to parent (null for the root) and checks that it
     * names a document (even number of segments) or a collection (odd number). A leading or
     * trailing slash is ignored; an empty path or an empty segment in the middle is rejected.
     */
    @NonNull
    static String childPath(@Nullable String parent, @NonNull String relative, boolean document) {
        if (relative == null) {
            throw new NullPointerException("Provided path must not be null.");
        }
        if (relative.contains("//")) {
            throw new IllegalArgumentException("Invalid path (" + relative
                    + "). Paths must not contain // in them.");
        }
        List<String> segments = new ArrayList<>();
        if (parent != null) {
            for (String segment : parent.split("/")) {
                segments.add(segment);
            }
        }
        for (String segment : relative.split("/")) {
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }
        String path = String.join("/", segments);
        if (document && segments.size() % 2 != 0) {
            throw new IllegalArgumentException("Invalid document reference. Document references must "
                    + "have an even number of segments, but " + path + " has " + segments.size());
        }
        if (!document && segments.size() % 2 == 0) {
            throw new IllegalArgumentException("Invalid collection reference. Collection references "
                    + "must have an odd number of segments, but " + path + " has " + segments.size());
        }
        return path;
    }

    @NonNull
    static String parentPath(@NonNull String path) {
        int slash = path.lastIndexOf('/');
        return slash < 0 ? "" : path.substring(0, slash);
    }

    @NonNull
    static String lastSegment(@NonNull String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Checks and copies written data. Sentinels are kept when allowed: none inside lists, and
     * FieldValue.delete() only where deleteAllowed.
     */
    @Nullable
    static Object parse(@Nullable Object value, boolean sentinelsAllowed, boolean deleteAllowed) {
        if (value instanceof FieldValue) {
            if (!sentinelsAllowed) {
                throw new IllegalArgumentException("Invalid data. FieldValues are not supported inside arrays");
            }
            if (value == FieldValue.DELETE && !deleteAllowed) {
                throw new IllegalArgumentException("Invalid data. FieldValue.delete() can only be used "
                        + "at the top level of update() data or in set() with SetOptions.merge()");
            }
            return value;
        }
        if (value instanceof Map) {
            Map<String, Object> copy = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!(entry.getKey() instanceof String)) {
                    throw new IllegalArgumentException("Invalid data. Map keys must be Strings: " + entry.getKey());
                }
                copy.put((String) entry.getKey(), parse(entry.getValue(), sentinelsAllowed, deleteAllowed));
            }
            return copy;
        }
        if (value instanceof List) {
            List<Object> copy = new ArrayList<>();
            for (Object element : (List<?>) value) {
                copy.add(parse(element, false, false));
            }
            return copy;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) {
            return ((Float) value).doubleValue();
        }
        if (value instanceof Date) {
            return new Timestamp((Date) value);
        }
        if (value == null || value instanceof Long || value instanceof Double || value instanceof String
                || value instanceof Boolean || value instanceof Timestamp) {
            return value;
        }
        throw new IllegalArgumentException("Invalid data. Unsupported type: " + value.getClass().getName());
    }

    /**
     * Deep copy of a value in which FieldValue.serverTimestamp() becomes now and map entries
     * holding FieldValue.delete() are left out. Also copies stored values for snapshots.
     */
    @Nullable
    static Object resolve(@Nullable Object value, @Nullable Timestamp now) {
        if (value == FieldValue.SERVER_TIMESTAMP) {
            return now;
        }
        if (value instanceof Map) {
            Map<String, Object> copy = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (entry.getValue() != FieldValue.DELETE) {
                    copy.put((String) entry.getKey(), resolve(entry.getValue(), now));
                }
            }
            return copy;
        }
        if (value instanceof List) {
            List<Object> copy = new ArrayList<>();
            for (Object element : (List<?>) value) {
                copy.add(resolve(element, now));
            }
            return copy;
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    static Map<String, Object> copyDocument(@NonNull Map<String, Object> document) {
        return (Map<String, Object>) resolve(document, null);
    }

    /**
     * Merges parsed data into target (a private copy, changed in place): nested maps merge key by
     * key, FieldValue.delete() removes the key, other values replace what was there.
     */
    @SuppressWarnings("unchecked")
    static void merge(@NonNull Map<String, Object> target, @NonNull Map<String, Object> data,
                      @NonNull Timestamp now) {
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            Object value = entry.getValue();
            if (value == FieldValue.DELETE) {
                target.remove(entry.getKey());
            } else if (value instanceof Map && !((Map<?, ?>) value).isEmpty()) {
                Object existing = target.get(entry.getKey());
                if (existing instanceof Map) {
                    merge((Map<String, Object>) existing, (Map<String, Object>) value, now);
                } else {
                    Map<String, Object> child = new HashMap<>();
                    merge(child, (Map<String, Object>) value, now);
                    if (!child.isEmpty()) {
                        target.put(entry.getKey(), child);
                    }
                }
            } else {
                target.put(entry.getKey(), resolve(value, now));
            }
        }
    }

    /**
     * Writes a parsed value at a field path of target (a private copy, changed in place). Missing
     * or non-map parents are replaced by maps; FieldValue.delete() removes the field if present.
     */
    @SuppressWarnings("unchecked")
    static void setField(@NonNull Map<String, Object> target, @NonNull FieldPath path,
                         @Nullable Object value, @NonNull Timestamp now) {
        List<String> segments = path.getSegments();
        Map<String, Object> parent = target;
        for (String segment : segments.subList(0, segments.size() - 1)) {
            Object child = parent.get(segment);
            if (!(child instanceof Map)) {
                if (value == FieldValue.DELETE) {
                    return;
                }
                child = new HashMap<String, Object>();
                parent.put(segment, child);
            }
            parent = (Map<String, Object>) child;
        }
        String last = segments.get(segments.size() - 1);
        if (value == FieldValue.DELETE) {
            parent.remove(last);
        } else {
            parent.put(last, resolve(value, now));
        }
    }

    /**
     * The value at a field path, or MISSING when some key on the way is absent.
     */
    @Nullable
    static Object lookup(@NonNull Map<String, Object> document, @NonNull FieldPath path) {
        Object current = document;
        for (String segment : path.getSegments()) {
            if (!(current instanceof Map) || !((Map<?, ?>) current).containsKey(segment)) {
                return MISSING;
            }
            current = ((Map<?, ?>) current).get(segment);
        }
        return current;
    }
}
