/*
 * On each token refresh, saves the new messaging token through UsersService when the token is
 * non-empty and a user is signed in. The topic subscription runs on every refresh, whether or not
 * the token was saved.
 */
package com.ralbetix.grouptracker.logic;

import android.support.annotation.WorkerThread;

import com.google.common.base.Strings;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.ralbetix.grouptracker.MainApplication;

import timber.log.Timber;

/**
 * Instance id Service for push notification tokens.
 */
public final class FirebaseInstanceIdService extends com.google.firebase.iid.FirebaseInstanceIdService {

    private static final String TOPIC_NAME = "PUSH_RC";

    @WorkerThread
    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        final String token = FirebaseInstanceId.getInstance().getToken();
        Timber.d("Refreshed token");

        if (!Strings.isNullOrEmpty(token) && FirebaseAuth.getInstance().getCurrentUser() != null) {
            MainApplication.from(this).getUsersService().saveNotificationToken(token);
        }

        FirebaseMessaging.getInstance().subscribeToTopic(TOPIC_NAME);
    }
}
