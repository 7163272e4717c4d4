// Stand-in for Google Maps' GoogleMap (a map renderer, not rebuilt here): it renders nothing and
// only keeps state. addMarker keeps the marker until clear(); animateCamera moves the camera at
// once (no animation), readable through getCameraPosition().
package com.google.android.gms.maps;

import android.support.annotation.NonNull;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    /** Screen density of the map's view, used to turn newLatLngBounds px sizes into a zoom. */
    private final float iDensity;
    private final List<Marker> iMarkers = new ArrayList<>();
    private CameraPosition iCameraPosition =
        CameraPosition.fromLatLngZoom(new LatLng(0, 0), CameraUpdate.MIN_ZOOM);

    GoogleMap(float density) {
        iDensity = density;
    }

    public void clear() {
        iMarkers.clear();
    }

    @NonNull
    public Marker addMarker(@NonNull MarkerOptions options) {
        Marker marker = new Marker(options);
        iMarkers.add(marker);
        return marker;
    }

    public void animateCamera(@NonNull CameraUpdate update) {
        iCameraPosition = update.toCameraPosition(iDensity);
    }

    @NonNull
    public CameraPosition getCameraPosition() {
        return iCameraPosition;
    }
}
