// Stand-in for Google Maps' BitmapDescriptor (part of a map renderer, not rebuilt here): an opaque
// marker image. The stand-in map never draws it.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;

public final class BitmapDescriptor {
    private final Bitmap iBitmap;

    BitmapDescriptor(@NonNull Bitmap bitmap) {
        iBitmap = bitmap;
    }
}
