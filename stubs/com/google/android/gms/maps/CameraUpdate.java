// Stand-in for Google Maps' CameraUpdate (part of a map renderer, not rebuilt here): an opaque
// camera move made by CameraUpdateFactory, which GoogleMap turns into a CameraPosition.
package com.google.android.gms.maps;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;
    /** The whole world is 256 dp wide at zoom 0 and doubles with each zoom level. */
    private static final double WORLD_SIZE_DP = 256;

    @Nullable private final LatLng iTarget;
    private final float iZoom;
    @Nullable private final LatLngBounds iBounds;
    private final int iWidth;
    private final int iHeight;
    private final int iPadding;

    CameraUpdate(@NonNull LatLng target, float zoom) {
        iTarget = target;
        iZoom = zoom;
        iBounds = null;
        iWidth = 0;
        iHeight = 0;
        iPadding = 0;
    }

    CameraUpdate(@NonNull LatLngBounds bounds, int width, int height, int padding) {
        iTarget = null;
        iZoom = 0;
        iBounds = bounds;
        iWidth = width;
        iHeight = height;
        iPadding = padding;
    }

    /** Sizes are px; density converts them to dp. */
    @NonNull
    CameraPosition toCameraPosition(float density) {
        if (iBounds == null) {
            return CameraPosition.fromLatLngZoom(iTarget, clampZoom(iZoom));
        }
        double widthDp = (iWidth - 2 * iPadding) / density;
        double heightDp = (iHeight - 2 * iPadding) / density;
        if (widthDp <= 0 || heightDp <= 0) {
            throw new IllegalStateException(
                "View size is too small after padding is applied.");
        }
        // Largest zoom at which the bounds fit: longitude is linear, latitude uses Mercator.
        double lngSpan = iBounds.northeast.longitude - iBounds.southwest.longitude;
        if (lngSpan < 0) {
            lngSpan += 360;
        }
        double latSpan = mercatorY(iBounds.northeast.latitude) - mercatorY(iBounds.southwest.latitude);
        double zoomX = log2(widthDp / WORLD_SIZE_DP / (lngSpan / 360));
        double zoomY = log2(heightDp / WORLD_SIZE_DP / (latSpan / (2 * Math.PI)));
        return CameraPosition.fromLatLngZoom(iBounds.getCenter(), clampZoom((float) Math.min(zoomX, zoomY)));
    }

    private static double mercatorY(double latitude) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    private static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }
}
