/*
 * Receives push messages and routes them by the keys in their data map. A config-state value of
 * "true" sends a local CONFIG_CHANGED_ACTION broadcast. A location-request key starts
 * LocationRequestService; otherwise a member-left key posts a notification built from a JSON user
 * payload. The notification service is created in onCreate and is used only by the member-left
 * branch.
 */
package com.ralbetix.grouptracker.logic;

import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.squareup.moshi.Json;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

import timber.log.Timber;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {
    /**
     * LocationPollingService registers for this action and refetches the remote configuration when
     * it arrives.
     */
    public static final String CONFIG_CHANGED_ACTION = "config_changed_action";

    private static final String EXTRA_LOCATION_REQUEST = "location_request";
    private static final String USER_KEY = "user";
    private static final String MEMBER_LEFT_GROUP = "member_left_group";

    private NotificationService iNotificationService;

    public FirebaseMessagingService() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any message is handled, so the member-left branch depends on onCreate
        // having already run.
        iNotificationService = new NotificationService(getApplicationContext());
    }

    @Override
    public void onMessageReceived(final RemoteMessage pMessage) {
        super.onMessageReceived(pMessage);

        if (pMessage.getData().containsKey(FirebaseRemoteConfiguration.CONFIG_STATE)) {
            // parseBoolean returns false for null or any text other than "true" (case ignored), so
            // such values send no broadcast.
            final boolean isConfigUpdate = Boolean.parseBoolean(pMessage.getData().get(FirebaseRemoteConfiguration.CONFIG_STATE));
            if (isConfigUpdate) {
                final Intent intent = new Intent();
                intent.setAction(CONFIG_CHANGED_ACTION);
                sendBroadcast(intent);
            }
        }

        // The config check above is independent, so one message can both broadcast and start a
        // request. If a message has both the location-request and member-left keys, the location
        // request wins.
        if (pMessage.getData().containsKey(EXTRA_LOCATION_REQUEST)) {
            LocationRequestService.startServiceForLocationRequest(this);
        } else if (pMessage.getData().containsKey(MEMBER_LEFT_GROUP)) {
            postMemberLeftGroupNotification(pMessage.getData());
        }
    }

    private void postMemberLeftGroupNotification(final Map<String, String> pData) {
        // A member-left message without the user key throws here rather than being ignored.
        if (!pData.containsKey(USER_KEY))
            throw new IllegalArgumentException(String.format(Locale.getDefault(), "Required argument %s is missing", USER_KEY));

        final String notificationMemberInfoSource = pData.get(USER_KEY);
        final Moshi moshi = new Moshi.Builder().build();
        final JsonAdapter<NotificationMemberInfo> jsonAdapter = moshi.adapter(NotificationMemberInfo.class);
        try {
            final NotificationMemberInfo memberInfo = jsonAdapter.fromJson(notificationMemberInfoSource);
            iNotificationService.postNotificationForLeftMember(memberInfo.iUserUid, memberInfo.iPredefinedAvatarId, memberInfo.iDisplayName);
        } catch (IOException pParsingException) {
            // Only IOException from malformed JSON is caught; it is logged and no notification is
            // posted.
            Timber.e(pParsingException, "Failed to parse push message about left group member.");
        }
    }

    private static class NotificationMemberInfo {
        /**
         * Moshi's reflective adapter fills these fields from the JSON keys uid, predefinedAvatarId
         * and displayName.
         */
        @Json(name = "uid")
        public String iUserUid;

        @Json(name = "predefinedAvatarId")
        public String iPredefinedAvatarId;

        @Json(name = "displayName")
        public String iDisplayName;
    }
}
