// Stand-in for Google Maps' MarkerOptions (part of a map renderer, not rebuilt here): the chained
// description of a marker that GoogleMap.addMarker turns into a Marker.
package com.google.android.gms.maps.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public final class MarkerOptions {
    @Nullable LatLng iPosition;
    @Nullable String iTitle;
    @Nullable BitmapDescriptor iIcon;

    @NonNull
    public MarkerOptions position(@NonNull LatLng position) {
        iPosition = position;
        return this;
    }

    @NonNull
    public MarkerOptions title(@Nullable String title) {
        iTitle = title;
        return this;
    }

    @NonNull
    public MarkerOptions icon(@Nullable BitmapDescriptor icon) {
        iIcon = icon;
        return this;
    }
}
