/*
 * Builds Android notifications for three cases: a group member leaving, a location request and a
 * location update. Each builder method first makes a PendingIntent that opens RootActivity, using
 * createLaunchIntent and configureIntentToOpenApp. It then makes sure the notification channel
 * exists through createNotificationChannel, and finally builds the notification with
 * NotificationCompat. Only the member-left notification is posted here, under a per-user tag, so
 * dismissNotificationForMessage can remove it later. The two location notifications are returned
 * to the caller unposted. On API levels below 26 no channels are created, and the builder's
 * channel ID is ignored.
 */
package com.ralbetix.grouptracker.logic;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.google.common.base.Strings;
import com.ralbetix.grouptracker.R;
import com.ralbetix.grouptracker.helpers.ImageHelper;
import com.ralbetix.grouptracker.view.RootActivity;

import java.util.Locale;

/**
 * Provides access to system notifications.
 *
 * When top-level activity is about to be launched, its intent should be configured with
 * {@link #configureIntentToOpenApp(Intent)} method.
 */
public class NotificationService {
    /**
     * Distinct from the group-event ID 100, so posting one of these does not replace a member-left
     * notification, or the other location notification.
     */
    public static final int ID_LOCATION_REQUEST_MESSAGE = 101;
    public static final int ID_LOCATION_UPDATE_MESSAGE = 102;

    /**
     * Set as the action of every intent passed through configureIntentToOpenApp, which includes
     * all launch intents built here.
     */
    public static final String ACTION_VIEW = "com.ralbetix.grouptracker.action.notification.VIEW";

    /// \brief Notification ID for a message notifying events from group members.
    private static final int ID_GROUP_EVENT_MESSAGE = 100;

    /**
     * These IDs are the keys createNotificationChannel switches on. Once a channel exists on a
     * device, later changes to its sound or vibration made in code do not alter it.
     */
    private static final String GROUP_EVENTS_CHANNEL_ID = "group_events";
    private static final String LOCATION_REQUEST_CHANNEL_ID = "location_request";
    private static final String LOCATION_UPDATE_CHANNEL_ID = "location_update";

    private final Context iContext;
    /**
     * Compat manager used for notify and cancel calls. Channel creation instead goes through the
     * platform NotificationManager.
     */
    private final NotificationManagerCompat iManager;

    public NotificationService(@NonNull Context context) {
        iContext = context;
        iManager = NotificationManagerCompat.from(context);
    }

    /**
     * Cancels all notifications currently reported by the application.
     */
    public void dismissAllNotifications() {
        iManager.cancelAll();
    }

    /**
     * Cancels only the member-left notification for this user, matched by tag fromUserUid and ID
     * 100. Notifications for other users stay.
     */
    public void dismissNotificationForMessage(@NonNull String fromUserUid) {
        iManager.cancel(fromUserUid, ID_GROUP_EVENT_MESSAGE);
    }

    public void postNotificationForLeftMember(
            @NonNull String userUid, @NonNull String predefinedAvatarId, @Nullable String displayName) {
        // All three PendingIntents use request code 0. Member-left intents carry a per-user data
        // URI, so each user gets a separate PendingIntent. The two location intents are identical,
        // so they share one PendingIntent, which FLAG_UPDATE_CURRENT refreshes.
        final int launchIntentRequestCode = 0;
        final Intent launchIntent = createLaunchIntent(userUid);
        final PendingIntent launchIntentPendingIntent = PendingIntent.getActivity(
                iContext, launchIntentRequestCode, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Runs on every post. Creating a channel that already exists does not reset its settings.
        createNotificationChannel(
                GROUP_EVENTS_CHANNEL_ID,
                iContext.getString(R.string.notification_group_events_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(iContext, GROUP_EVENTS_CHANNEL_ID);

        final String messageTitle;
        // A null or empty displayName falls back to the avatar's name string from ImageHelper. A
        // non-empty displayName is used as given.
        if (Strings.isNullOrEmpty(displayName)) {
            messageTitle = iContext.getString(ImageHelper.getAvatarNameByAvatarId(predefinedAvatarId));
        } else {
            messageTitle = displayName;
        }
        // The chosen title is inserted into the member-left format string, so the text names the
        // same person as the title.
        final String messageText =
                iContext.getString(R.string.notification_member_left_group, messageTitle);
        // The avatar resource is a vector, so it is turned into a bitmap before being set as the
        // large icon.
        final int largeIconResourceId =
                ImageHelper.getAvatarImageResourceId(predefinedAvatarId, ImageHelper.ImageSize.Dp72);
        // setDefaults for sound and vibration only applies below API 26. From API 26 on, the
        // group-events channel settings take over. Auto-cancel removes the notification when it is
        // tapped.
        Notification notification = notificationBuilder
                .setSmallIcon(R.drawable.ic_notification_small)
                .setLargeIcon(ImageHelper.createBitmapFromVectorResId(iContext, largeIconResourceId))
                .setContentTitle(messageTitle)
                .setContentText(messageText)
                .setContentIntent(launchIntentPendingIntent)
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
                .build();
        // Tag userUid with ID 100 means a second post for the same user replaces the first, while
        // different users' notifications coexist.
        iManager.notify(userUid, ID_GROUP_EVENT_MESSAGE, notification);
    }

    /**
     * Returns the notification without posting it. IMPORTANCE_LOW means the channel makes no
     * sound.
     */
    public Notification createNotificationForLocationRequest() {
        final int launchIntentRequestCode = 0;
        final Intent launchIntent = createLaunchIntent();
        final PendingIntent launchIntentPendingIntent = PendingIntent.getActivity(
                iContext, launchIntentRequestCode, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        createNotificationChannel(
                LOCATION_REQUEST_CHANNEL_ID,
                iContext.getString(R.string.notification_location_request_channel_name),
                NotificationManager.IMPORTANCE_LOW);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(iContext, LOCATION_REQUEST_CHANNEL_ID);
        final String title = iContext.getString(R.string.notification_location_is_requested_title);
        final String message =
                iContext.getString(R.string.notification_location_is_requested_message);
        // BigTextStyle lets the full message expand. Auto-cancel is off, so tapping does not
        // remove the notification.
        return notificationBuilder
                .setSmallIcon(R.drawable.ic_notification_small)
                .setLargeIcon(BitmapFactory.decodeResource(iContext.getResources(), R.mipmap.ic_launcher))
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentIntent(launchIntentPendingIntent)
                .setAutoCancel(false)
                .build();
    }

    /**
     * Same as the location request, but on its own channel and with setShowWhen(false), which
     * hides the timestamp.
     */
    public Notification createNotificationLocationUpdate() {
        final int launchIntentRequestCode = 0;
        final Intent launchIntent = createLaunchIntent();
        final PendingIntent launchIntentPendingIntent = PendingIntent.getActivity(
                iContext, launchIntentRequestCode, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        createNotificationChannel(
                LOCATION_UPDATE_CHANNEL_ID,
                iContext.getString(R.string.notification_location_update_channel_name),
                NotificationManager.IMPORTANCE_LOW);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(iContext, LOCATION_UPDATE_CHANNEL_ID);
        final String title = iContext.getString(R.string.notification_update_location_title);
        final String message =
                iContext.getString(R.string.notification_update_location_message);
        return notificationBuilder
                .setSmallIcon(R.drawable.ic_notification_small)
                .setLargeIcon(BitmapFactory.decodeResource(iContext.getResources(), R.mipmap.ic_launcher))
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentIntent(launchIntentPendingIntent)
                .setAutoCancel(false)
                .setShowWhen(false)
                .build();
    }

    /**
     * Configures an intent that opens the foreground activity of the application.
     * @param existingIntent An intent that should be configured to open the default application
     *                       activity.
     */
    public void configureIntentToOpenApp(@NonNull Intent existingIntent) {
        existingIntent.setAction(ACTION_VIEW);
        // Clear the top of the stack so that no additional copies of the activity
        // are added to it.
        existingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Together with CLEAR_TOP, a running RootActivity at the top of the stack is reused and
        // receives the intent through onNewIntent, instead of being recreated.
        existingIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    @NonNull
    private Intent createLaunchIntent(@NonNull String fromUserUid) {
        // The launch intent explicitly targets RootActivity and is configured the same way as
        // externally supplied intents.
        Intent launchIntent = new Intent(iContext, RootActivity.class);
        configureIntentToOpenApp(launchIntent);
        // Pass the sender's user ID to the launched activity.
        final Uri dataUri =
                Uri.parse(String.format(Locale.ENGLISH, "userUid:%s", fromUserUid));
        // The data also makes intents for different users unequal when PendingIntents are matched.
        // For example, uid "abc" gives the URI "userUid:abc".
        launchIntent.setData(dataUri);
        return launchIntent;
    }

    /**
     * Variant without data. Every launch intent built through it is equal to the others, so they
     * share one PendingIntent.
     */
    private Intent createLaunchIntent() {
        Intent launchIntent = new Intent(iContext, RootActivity.class);
        configureIntentToOpenApp(launchIntent);
        return launchIntent;
    }

    /**
     * Creates a notification channel if needed.
     * @param channelId The ID of an existing channel, or a new channel to be created.
     * @param channelName A user-visible name of the channel.
     * @param importance A desired importance of the channel.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannel(
                @NonNull String channelId, @NonNull String channelName, int importance) {

        // Channels exist only from API 26. Below that, nothing is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel(channelId, channelName, importance);
            NotificationManager notificationManager =
                    iContext.getSystemService(NotificationManager.class);
            // Only the group-events channel gets explicit vibration and the default notification
            // sound. The other channels keep the defaults implied by their importance.
            switch (channelId) {
                case GROUP_EVENTS_CHANNEL_ID: {
                    channel.enableVibration(true);
                    Uri notificationSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    channel.setSound(
                            notificationSoundUri,
                            new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                    .build());
                }
            }
            // Calling this with an existing ID leaves user-changed settings in place.
            notificationManager.createNotificationChannel(channel);
        }
    }
}
