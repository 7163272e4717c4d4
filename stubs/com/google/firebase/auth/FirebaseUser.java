/*
 * Stand-in for Firebase Authentication's FirebaseUser (com.google.firebase:firebase-auth), which
 * can't be had here: a signed-in user, known by its uid, that hands out ID tokens the groups
 * backend stand-in checks with FirebaseAuth.verifyIdToken.
 */
package com.google.firebase.auth;

import android.support.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {

    private final String iUid;
    private String iIdToken;

    FirebaseUser(@NonNull String uid) {
        iUid = uid;
    }

    @NonNull
    public String getUid() {
        return iUid;
    }

    /** Reuses the token issued before unless forceRefresh asks for a new one. */
    @NonNull
    public synchronized Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        if (iIdToken == null || forceRefresh) {
            iIdToken = FirebaseAuth.issueIdToken(iUid);
        }
        return Tasks.forResult(new GetTokenResult(iIdToken));
    }
}
