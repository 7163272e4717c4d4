// Stand-in for Google Maps' OnMapReadyCallback (part of a map renderer, not rebuilt here): the
// callback SupportMapFragment.getMapAsync calls with the fragment's GoogleMap.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
