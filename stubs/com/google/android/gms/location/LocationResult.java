// Stand-in for Google Play services' LocationResult (the fused provider lives in the Google Play
// services app, which these machines don't have): one batch of fixes, never empty, oldest first.
package com.google.android.gms.location;

import android.location.Location;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public final class LocationResult {
    private final List<Location> iLocations;

    LocationResult(@NonNull List<Location> locations) {
        iLocations = new ArrayList<>(locations);
    }

    /** The newest fix of the batch. */
    @NonNull
    public Location getLastLocation() {
        return iLocations.get(iLocations.size() - 1);
    }
}
