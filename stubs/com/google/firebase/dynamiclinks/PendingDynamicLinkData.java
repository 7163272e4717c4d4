/*
 * Stand-in for Firebase Dynamic Links' PendingDynamicLinkData
 * (com.google.firebase:firebase-dynamic-links), which can't be had here: a resolved dynamic link,
 * holding its deep link.
 */
package com.google.firebase.dynamiclinks;

import android.net.Uri;
import android.support.annotation.NonNull;

public class PendingDynamicLinkData {

    private final Uri iLink;

    PendingDynamicLinkData(@NonNull Uri link) {
        iLink = link;
    }

    @NonNull
    public Uri getLink() {
        return iLink;
    }
}
