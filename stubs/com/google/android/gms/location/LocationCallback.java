// Stand-in for Google Play services' LocationCallback (the fused provider lives in the Google Play
// services app, which these machines don't have): overridden by the app to receive fixes.
package com.google.android.gms.location;

public class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
