// Stand-in for Google Maps' Marker (part of a map renderer, not rebuilt here): the state of one
// marker added to the stand-in GoogleMap. Nothing is drawn. setAlpha is public because
// ObjectAnimator drives it through the "alpha" property.
package com.google.android.gms.maps.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public final class Marker {
    private final LatLng iPosition;
    @Nullable private final String iTitle;
    @Nullable private Object iTag;
    private float iAlpha = 1f;

    /** Made by GoogleMap.addMarker. */
    public Marker(@NonNull MarkerOptions options) {
        if (options.iPosition == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        iPosition = options.iPosition;
        iTitle = options.iTitle;
    }

    @NonNull
    public LatLng getPosition() {
        return iPosition;
    }

    @Nullable
    public String getTitle() {
        return iTitle;
    }

    public void setTag(@Nullable Object tag) {
        iTag = tag;
    }

    @Nullable
    public Object getTag() {
        return iTag;
    }

    public void setAlpha(float alpha) {
        iAlpha = alpha;
    }

    public float getAlpha() {
        return iAlpha;
    }
}
