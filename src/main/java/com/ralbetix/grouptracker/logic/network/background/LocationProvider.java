/*
 * Content provider that keeps a single last-known location in a private preferences file rather
 * than in a database. Insert overwrites latitude, longitude and date, delete resets all three to
 * zero, and both then notify observers of the given URI. Query, getType and update only return
 * null or zero.
 */
package com.ralbetix.grouptracker.logic.network.background;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class LocationProvider extends ContentProvider {

    /**
     * Name of the preferences file that insert and delete share.
     */
    private static final String LOCATION_PREFERENCES = "locations";
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://com.ralbetix.grouptracker.provider");

    @Override
    public boolean onCreate() {
        return true;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection,
                        @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        return null;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues contentValues) {
        SharedPreferences preferences =
                getContext().getSharedPreferences(LOCATION_PREFERENCES, Context.MODE_PRIVATE);
        // SharedPreferences has no double type, so each coordinate is stored as its raw 64-bit
        // pattern; a reader must use Double.longBitsToDouble to get it back. apply writes
        // asynchronously.
        preferences.edit()
                .putLong("latitude", Double.doubleToRawLongBits(contentValues.getAsDouble("latitude")))
                .putLong("longitude", Double.doubleToRawLongBits(contentValues.getAsDouble("longitude")))
                .putLong("date", contentValues.getAsLong("date"))
                .apply();
        // Passing true for syncToNetwork also asks the sync framework to sync the URI's authority.
        getContext().getContentResolver().notifyChange(uri, null, true);
        return uri;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        SharedPreferences preferences =
                getContext().getSharedPreferences(LOCATION_PREFERENCES, Context.MODE_PRIVATE);
        preferences.edit()
                .putLong("latitude", 0L)
                .putLong("longitude", 0L)
                .putLong("date", 0L)
                .apply();
        getContext().getContentResolver().notifyChange(uri, null, true);
        // Reports one row removed whatever was stored before.
        return 1;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues contentValues, @Nullable String selection,
                      @Nullable String[] selectionArgs) {
        return 0;
    }
}
