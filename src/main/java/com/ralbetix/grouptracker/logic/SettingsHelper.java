/*
 * Reads and writes a first-launch flag in a private preferences file. A missing key reads as true,
 * so a fresh install reports a first launch until setFirstLaunch(false) is called.
 */
package com.ralbetix.grouptracker.logic;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

/**
 * Implements read and write access to the application preferences.
 */
public class SettingsHelper {
    private static final String SETTINGS_SHARED_PREF_NAME = "group_tracker_shared_preferences";
    private static final String FIRST_LAUNCH_KEY = "first_launch";
    private ContextWrapper iContext;

    public SettingsHelper(Context context) {
        iContext = new ContextWrapper(context);
    }

    public boolean isFirstLaunch() {
        return sharedPreferences(iContext).getBoolean(FIRST_LAUNCH_KEY, true);
    }

    public void setFirstLaunch(boolean firstLaunch) {
        // apply writes to disk in the background, but a later isFirstLaunch call already sees the
        // new value in memory.
        sharedPreferences(iContext).edit().putBoolean(FIRST_LAUNCH_KEY, firstLaunch).apply();
    }

    @NonNull
    private SharedPreferences sharedPreferences(@NonNull Context context) {
        return context.getSharedPreferences(SETTINGS_SHARED_PREF_NAME, Context.MODE_PRIVATE);
    }
}
