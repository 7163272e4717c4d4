// Stand-in for Google Maps' CameraUpdateFactory (part of a map renderer, not rebuilt here): makes
// the CameraUpdates the app passes to GoogleMap.animateCamera.
package com.google.android.gms.maps;

import android.support.annotation.NonNull;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    @NonNull
    public static CameraUpdate newLatLngZoom(@NonNull LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }

    /** width, height and padding are px; the camera centres the bounds at the largest zoom that fits. */
    @NonNull
    public static CameraUpdate newLatLngBounds(@NonNull LatLngBounds bounds, int width, int height, int padding) {
        return new CameraUpdate(bounds, width, height, padding);
    }
}
