/*
 * Writes a location fix to the app's location content provider and can delete all of its rows.
 * getCurrentLocation builds a Location from values kept in the "locations" shared preferences.
 */
package com.ralbetix.grouptracker.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.ralbetix.grouptracker.logic.network.background.LocationProvider;

public class LocationsHelper {

    private static final String LOCATION_PREFERENCES = "locations";

    public static void saveCurrentLocation(final Context context, final Location location) {
        final ContentValues values = new ContentValues();
        values.put("latitude", location.getLatitude());
        values.put("longitude", location.getLongitude());
        // The date is the fix time in epoch milliseconds, as Location.getTime returns it.
        values.put("date", location.getTime());

        context.getContentResolver().insert(LocationProvider.BASE_CONTENT_URI, values);
    }

    public static Location getCurrentLocation(final Context context) {
        final SharedPreferences preferences = context.getSharedPreferences(LOCATION_PREFERENCES, Context.MODE_PRIVATE);
        final Location location = new Location("location");
        // Coordinates are stored as long bit patterns and converted back to doubles. A missing key
        // yields 0 bits, which is 0.0, so empty preferences give a location at 0,0 with time 0.
        location.setLatitude(Double.longBitsToDouble(preferences.getLong("latitude", 0)));
        location.setLongitude(Double.longBitsToDouble(preferences.getLong("longitude", 0)));
        location.setTime(preferences.getLong("date", 0));

        return location;
    }

    public static int clearLocation(final Context context) {
        // Null selection and arguments target every row; the result is the number of rows the
        // provider reports deleted.
        return context.getContentResolver().delete(LocationProvider.BASE_CONTENT_URI, null, null);
    }
}
