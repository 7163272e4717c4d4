/*
 * Stand-in for Firebase Authentication's GetTokenResult (com.google.firebase:firebase-auth), which
 * can't be had here: the result of FirebaseUser.getIdToken, holding the ID token.
 */
package com.google.firebase.auth;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class GetTokenResult {

    private final String iToken;

    GetTokenResult(@NonNull String token) {
        iToken = token;
    }

    @Nullable
    public String getToken() {
        return iToken;
    }
}
