// Stand-in for Google Maps' LatLngBounds (part of a map renderer, not rebuilt here): a
// latitude/longitude rectangle that may cross the 180th meridian (then west > east). The Builder
// grows it on whichever side needs the shorter extension; build() with no point throws
// IllegalStateException.
package com.google.android.gms.maps.model;

import android.support.annotation.NonNull;

public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    private LatLngBounds(@NonNull LatLng southwest, @NonNull LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    @NonNull
    public LatLng getCenter() {
        double latitude = (southwest.latitude + northeast.latitude) / 2;
        double west = southwest.longitude;
        double east = northeast.longitude;
        // Across the 180th meridian east is smaller than west; LatLng wraps the result back.
        return new LatLng(latitude, west <= east ? (west + east) / 2 : (west + east + 360) / 2);
    }

    public static final class Builder {
        private double iSouth = Double.POSITIVE_INFINITY;
        private double iNorth = Double.NEGATIVE_INFINITY;
        private double iWest = Double.NaN;
        private double iEast = Double.NaN;

        @NonNull
        public Builder include(@NonNull LatLng point) {
            iSouth = Math.min(iSouth, point.latitude);
            iNorth = Math.max(iNorth, point.latitude);
            double longitude = point.longitude;
            if (Double.isNaN(iWest)) {
                iWest = longitude;
                iEast = longitude;
            } else if (!containsLongitude(longitude)) {
                double westwardGrowth = (iWest - longitude + 360) % 360;
                double eastwardGrowth = (longitude - iEast + 360) % 360;
                if (westwardGrowth < eastwardGrowth) {
                    iWest = longitude;
                } else {
                    iEast = longitude;
                }
            }
            return this;
        }

        @NonNull
        public LatLngBounds build() {
            if (Double.isNaN(iWest)) {
                throw new IllegalStateException("no included points");
            }
            return new LatLngBounds(new LatLng(iSouth, iWest), new LatLng(iNorth, iEast));
        }

        private boolean containsLongitude(double longitude) {
            return iWest <= iEast
                ? iWest <= longitude && longitude <= iEast
                : iWest <= longitude || longitude <= iEast;
        }
    }
}
