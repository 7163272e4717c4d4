/*
 * Immutable snapshot of one user's position: latitude, longitude, a time in milliseconds and a
 * stale flag, keyed by the user's uid. Instances come either from a Firestore document through the
 * nested mapper or from a Parcel through CREATOR, so they can pass between Android components.
 * writeToParcel and the Parcel constructor must write and read the same fields in the same order
 * and with the same types, so adding a field means changing both.
 */
package com.ralbetix.grouptracker.logic.data.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.google.common.base.MoreObjects;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;

import java.util.Date;

public final class UserLocation implements Parcelable {

    @NonNull
    private final String iUserUid;

    private final double iLatitude;

    private final double iLongitude;

    private final long iTimestamp;

    private final boolean iStale;

    private UserLocation(@NonNull String userUid, double latitude, double longitude,
                         long timestamp, boolean stale) {
        iUserUid = userUid;
        iLatitude = latitude;
        iLongitude = longitude;
        iTimestamp = timestamp;
        iStale = stale;
    }

    @NonNull
    public String getUserUid() {
        return iUserUid;
    }

    public double getLatitude() {
        return iLatitude;
    }

    public double getLongitude() {
        return iLongitude;
    }

    public long getTimestamp() {
        return iTimestamp;
    }

    public boolean isStale() {
        return iStale;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(iUserUid);
        parcel.writeDouble(iLatitude);
        parcel.writeDouble(iLongitude);
        parcel.writeLong(iTimestamp);
        // The flag is written as an int, 1 or 0, and read back as true for any non-zero value.
        parcel.writeInt(iStale ? 1 : 0);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("uid", iUserUid)
                .add("lat", iLatitude)
                .add("lng", iLongitude)
                .add("time", new Date(iTimestamp))
                .add("stale", iStale)
                .toString();
    }

    /**
     * Required by Parcelable; the platform uses it to rebuild single instances and arrays of them.
     */
    public static final Creator<UserLocation> CREATOR = new Creator<UserLocation>() {
        @Override
        public UserLocation createFromParcel(Parcel parcel) {
            return new UserLocation(parcel);
        }

        @Override
        public UserLocation[] newArray(int size) {
            return new UserLocation[size];
        }
    };

    /**
     * Reads the fields in exactly the order writeToParcel wrote them.
     */
    private UserLocation(Parcel parcel) {
        iUserUid = parcel.readString();
        iLatitude = parcel.readDouble();
        iLongitude = parcel.readDouble();
        iTimestamp = parcel.readLong();
        iStale = parcel.readInt() != 0;
    }

    public static class FirestoreMapper {

        @NonNull
        public static UserLocation map(@NonNull DocumentSnapshot doc) {
            Double latitude = doc.getDouble("latitude");
            if (latitude == null) {
                throw new IllegalStateException("Latitude is missing");
            }

            Double longitude = doc.getDouble("longitude");
            if (longitude == null) {
                throw new IllegalStateException("Longitude is missing");
            }

            Timestamp timestamp = doc.getTimestamp("date");
            if (timestamp == null) {
                throw new IllegalStateException("Timestamp is missing");
            }

            // If absent, then stale = false
            boolean stale = doc.contains("stale");

            return new UserLocation(doc.getId(), latitude, longitude, timestamp.toDate().getTime(), stale);

        }
    }

}
