/*
 * Stand-in for Firebase's Timestamp (com.google.firebase:firebase-firestore), which can't be had
 * here: a point in time as whole seconds since the epoch plus nanoseconds, compared and hashed by
 * value. Firestore documents hold their dates as Timestamps.
 */
package com.google.firebase;

import android.support.annotation.NonNull;

import java.util.Date;

public final class Timestamp implements Comparable<Timestamp> {

    private final long iSeconds;
    private final int iNanoseconds;

    /**
     * Keeps the Date's millisecond precision: new Date(1500) becomes 1 s and 500000000 ns.
     */
    public Timestamp(@NonNull Date date) {
        long milliseconds = date.getTime();
        iSeconds = Math.floorDiv(milliseconds, 1000L);
        iNanoseconds = (int) Math.floorMod(milliseconds, 1000L) * 1000000;
    }

    @NonNull
    public Date toDate() {
        return new Date(iSeconds * 1000L + iNanoseconds / 1000000);
    }

    @Override
    public int compareTo(@NonNull Timestamp other) {
        if (iSeconds != other.iSeconds) {
            return iSeconds < other.iSeconds ? -1 : 1;
        }
        return Integer.compare(iNanoseconds, other.iNanoseconds);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Timestamp && compareTo((Timestamp) other) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Long.hashCode(iSeconds) + iNanoseconds;
    }

    @Override
    public String toString() {
        return "Timestamp(seconds=" + iSeconds + ", nanoseconds=" + iNanoseconds + ")";
    }
}
