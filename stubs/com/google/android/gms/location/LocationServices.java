// Stand-in for Google Play services' LocationServices (the fused provider lives in the Google Play
// services app, which these machines don't have): hands out a FusedLocationProviderClient that
// works through android.location.LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.support.annotation.NonNull;

public class LocationServices {
    private LocationServices() {
    }

    @NonNull
    public static FusedLocationProviderClient getFusedLocationProviderClient(@NonNull Context context) {
        return new FusedLocationProviderClient(context);
    }
}
