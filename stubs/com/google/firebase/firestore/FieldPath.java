/*
 * Stand-in for Firebase Cloud Firestore's FieldPath, which can't be had here: a path of field
 * names into nested maps of a document. Unlike a field given as a String, the names are taken as
 * they are, so a dot inside a name is not a separator.
 */
package com.google.firebase.firestore;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class FieldPath {

    private final List<String> iSegments;

    private FieldPath(@NonNull List<String> segments) {
        iSegments = Collections.unmodifiableList(segments);
    }

    @NonNull
    public static FieldPath of(@NonNull String... fieldNames) {
        if (fieldNames.length == 0) {
            throw new IllegalArgumentException("Invalid field path. Provided path must not be empty.");
        }
        for (int i = 0; i < fieldNames.length; i++) {
            if (fieldNames[i] == null || fieldNames[i].isEmpty()) {
                throw new IllegalArgumentException("Invalid field name at argument " + (i + 1)
                        + ". Field names must not be null or empty.");
            }
        }
        return new FieldPath(new ArrayList<>(Arrays.asList(fieldNames)));
    }

    /**
     * Parses a field given as a String, where dots separate the names of nested map keys.
     */
    @NonNull
    static FieldPath fromDotSeparatedPath(@NonNull String path) {
        List<String> segments = Arrays.asList(path.split("\\.", -1));
        if (segments.contains("")) {
            throw new IllegalArgumentException("Invalid field path (" + path
                    + "). Paths must not be empty, begin with '.', end with '.', or contain '..'");
        }
        return new FieldPath(segments);
    }

    @NonNull
    List<String> getSegments() {
        return iSegments;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof FieldPath && iSegments.equals(((FieldPath) other).iSegments);
    }

    @Override
    public int hashCode() {
        return iSegments.hashCode();
    }

    @Override
    public String toString() {
        return String.join(".", iSegments);
    }
}
