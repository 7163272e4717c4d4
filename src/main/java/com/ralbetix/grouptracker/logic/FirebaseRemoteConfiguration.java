/*
 * Wraps the shared Firebase Remote Config instance and installs bundled default values at
 * construction, so both polling frequencies can be read before any fetch. fetchConfig bypasses the
 * cache and reports completion to a caller. fetchConfigCached uses the default cache expiry and
 * reports nothing. Both activate fetched values only when the fetch succeeds.
 */
package com.ralbetix.grouptracker.logic;

import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.ralbetix.grouptracker.R;

import timber.log.Timber;

public class FirebaseRemoteConfiguration {
    /**
     * Both keys are read as longs; LocationPollingService passes them to LocationRequest as
     * millisecond intervals.
     */
    public static final String LOCATION_POLLING_FREQUENCY = "frequency";
    public static final String LOCATION_POLLING_FREQUENCY_FASTEST = "frequency_fastest";
    /**
     * Push-data key whose value "true" marks the configuration as changed.
     */
    public static final String CONFIG_STATE = "CONFIG_STATE";

    private FirebaseRemoteConfig iRemoteConfig;
    private FirebaseRemoteConfigSettings iConfigSettings;

    public FirebaseRemoteConfiguration() {
        iRemoteConfig = FirebaseRemoteConfig.getInstance();

        iConfigSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build();

        iRemoteConfig.setConfigSettings(iConfigSettings);

        // Values from this XML resource apply to any key for which no fetched value has been
        // activated.
        iRemoteConfig.setDefaults(R.xml.remote_config_default_values);
    }

    public FirebaseRemoteConfig getRemoteConfig() {
        return iRemoteConfig;
    }

    public long getFastFrequency() {
        return iRemoteConfig.getLong(LOCATION_POLLING_FREQUENCY_FASTEST);
    }

    public long getFrequency() {
        return iRemoteConfig.getLong(LOCATION_POLLING_FREQUENCY);
    }

    public void fetchConfig(@NonNull final OnCompleteListener<Void> pListener) {
        // A cache expiration of 0 forces a network fetch on every call.
        iRemoteConfig.fetch(0)
                .addOnCompleteListener(pTask -> {
                    if (pTask.isSuccessful())
                        iRemoteConfig.activateFetched();

                    // Also called on failure, so the listener always learns that the fetch ended;
                    // LocationPollingService restarts its updates in either case.
                    pListener.onComplete(pTask);
                });
    }

    public void fetchConfigCached() {
        iRemoteConfig.fetch()
                .addOnCompleteListener(pTask -> {
                    Timber.i("cached config fetched");
                    if (pTask.isSuccessful()) {
                        iRemoteConfig.activateFetched();
                    }
                });
    }
}
