// Stand-in for Google Maps' BitmapDescriptorFactory (part of a map renderer, not rebuilt here):
// wraps a Bitmap as a marker icon.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    @NonNull
    public static BitmapDescriptor fromBitmap(@NonNull Bitmap image) {
        return new BitmapDescriptor(image);
    }
}
