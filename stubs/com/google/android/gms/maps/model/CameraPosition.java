// Stand-in for Google Maps' CameraPosition (part of a map renderer, not rebuilt here): where the
// stand-in GoogleMap's camera points, as set by its last animateCamera.
package com.google.android.gms.maps.model;

import android.support.annotation.NonNull;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    private CameraPosition(@NonNull LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    @NonNull
    public static CameraPosition fromLatLngZoom(@NonNull LatLng target, float zoom) {
        return new CameraPosition(target, zoom);
    }
}
