// Stand-in for Google Play services' LocationRequest (the fused provider lives in the Google Play
// services app, which these machines don't have): the chained settings FusedLocationProviderClient
// reads. Defaults follow the real class (balanced power, 1 h interval). As in the real class, the
// expiration duration starts counting when setExpirationDuration is called.
package com.google.android.gms.location;

import android.os.SystemClock;
import android.support.annotation.NonNull;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    int iPriority = PRIORITY_BALANCED_POWER_ACCURACY;
    long iInterval = 3600000L;
    long iFastestInterval = 600000L;
    float iSmallestDisplacement = 0f;
    /** SystemClock.elapsedRealtime() at which updates stop; Long.MAX_VALUE means never. */
    long iExpirationTime = Long.MAX_VALUE;

    public LocationRequest() {
    }

    @NonNull
    public static LocationRequest create() {
        return new LocationRequest();
    }

    @NonNull
    public LocationRequest setPriority(int priority) {
        iPriority = priority;
        return this;
    }

    @NonNull
    public LocationRequest setInterval(long millis) {
        iInterval = millis;
        return this;
    }

    @NonNull
    public LocationRequest setFastestInterval(long millis) {
        iFastestInterval = millis;
        return this;
    }

    @NonNull
    public LocationRequest setSmallestDisplacement(float meters) {
        iSmallestDisplacement = meters;
        return this;
    }

    @NonNull
    public LocationRequest setExpirationDuration(long millis) {
        long now = SystemClock.elapsedRealtime();
        iExpirationTime = millis > Long.MAX_VALUE - now ? Long.MAX_VALUE : now + millis;
        return this;
    }
}
