/*
 * Stand-in for Firebase Remote Config's FirebaseRemoteConfigSettings
 * (com.google.firebase:firebase-config), which can't be had here: the settings of
 * FirebaseRemoteConfig, made with its Builder. Without a config server they change nothing.
 */
package com.google.firebase.remoteconfig;

import android.support.annotation.NonNull;

public class FirebaseRemoteConfigSettings {

    private final boolean iDeveloperModeEnabled;

    private FirebaseRemoteConfigSettings(@NonNull Builder builder) {
        iDeveloperModeEnabled = builder.iDeveloperModeEnabled;
    }

    public static class Builder {

        private boolean iDeveloperModeEnabled;

        @NonNull
        public Builder setDeveloperModeEnabled(boolean enabled) {
            iDeveloperModeEnabled = enabled;
            return this;
        }

        @NonNull
        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings(this);
        }
    }
}
