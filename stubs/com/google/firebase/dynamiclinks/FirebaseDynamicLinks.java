/*
 * Stand-in for Firebase Dynamic Links' FirebaseDynamicLinks
 * (com.google.firebase:firebase-dynamic-links), which can't be had here. It resolves a dynamic
 * link locally: the deep link is the link's "link" query parameter, e.g.
 * https://links.grouptracker.example/?link=https%3A%2F%2Fgrouptracker.example%2Finvite%3Fcode%3DAB12CD
 * gives https://grouptracker.example/invite?code=AB12CD. Any other link resolves to null.
 */
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseDynamicLinks {

    private static final String LINK_PARAMETER = "link";
    /** Holds no state, so one instance serves every app. */
    private static final FirebaseDynamicLinks sInstance = new FirebaseDynamicLinks();

    private FirebaseDynamicLinks() {
    }

    @NonNull
    public static FirebaseDynamicLinks getInstance() {
        return sInstance;
    }

    /** Resolves the intent's data; an intent without data succeeds with null. */
    @NonNull
    public Task<PendingDynamicLinkData> getDynamicLink(@NonNull Intent intent) {
        Uri data = intent.getData();
        return data == null ? Tasks.forResult(null) : getDynamicLink(data);
    }

    /** Succeeds with the deep link's data, or with null when the link is no dynamic link. */
    @NonNull
    public Task<PendingDynamicLinkData> getDynamicLink(@NonNull Uri dynamicLink) {
        String deepLink = dynamicLink.isHierarchical()
                ? dynamicLink.getQueryParameter(LINK_PARAMETER) : null;
        if (deepLink == null || deepLink.isEmpty()) {
            return Tasks.forResult(null);
        }
        return Tasks.forResult(new PendingDynamicLinkData(Uri.parse(deepLink)));
    }
}
