/*
 * Drives the app's FirebaseMessagingService with made-up push intents and checks what each data
 * key leads to: a posted notification, a restart of GPS location updates, a started
 * LocationRequestService, or an exception. The push helper builds the intent from key/value pairs,
 * starts the service under Robolectric and drains the main looper, so that notifications and
 * broadcasts can be asserted on right after. The token test instead finds the INSTANCE_ID_EVENT
 * intent the app started, checks the manifest routes it to FirebaseInstanceIdService, and runs
 * that service. The @After method clears the system property and RxJava plugins that tests set, so
 * they don't reach later tests.
 */
package com.ralbetix.grouptracker;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationListener;
import android.location.LocationManager;

import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.iid.FirebaseInstanceId;
import com.ralbetix.grouptracker.logic.FirebaseInstanceIdService;
import com.ralbetix.grouptracker.logic.FirebaseMessagingService;
import com.ralbetix.grouptracker.logic.LocationPollingService;
import com.ralbetix.grouptracker.logic.LocationRequestService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import io.reactivex.plugins.RxJavaPlugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Push messages: a member who left, a config change, and the notification token; then the
 * message branches.
 */
public class PushJobsTest extends AppTest {

    /**
     * JSON for the "user" extra of member_left_group pushes; its displayName "Ann" is the title
     * and name the first test expects.
     */
    private static final String ANN = "{\"uid\":\"u2\",\"predefinedAvatarId\":\"avatar3\",\"displayName\":\"Ann\"}";

    /**
     * Clearing the property stops later tests from getting real bound services, and reset removes
     * the error handler that pushMessageBranches installs.
     */
    @After
    public void stopBindingRealServices() {
        System.clearProperty("robolectric.bindRealServices");
        RxJavaPlugins.reset();
    }

    @Test
    public void memberLeftGroupPushPostsANotificationNamingTheMember() {
        // Keys and values alternate, so this gives two extras: member_left_group with an empty
        // value and user with the ANN JSON.
        push("member_left_group", "", "user", ANN);
        List<Notification> notifications = notifications();
        assertEquals(1, notifications.size());
        Notification notification = notifications.get(0);
        assertEquals("Ann", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The expected text comes from the app's own string resource, formatted with the display
        // name, so a wording change there doesn't break the test.
        assertEquals(iApp.getString(R.string.notification_member_left_group, "Ann"),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Loud enough for the channel's sound and vibration.
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, iApp.getSystemService(NotificationManager.class)
                .getNotificationChannel(notification.getChannelId()).getImportance());
    }

    @Test
    public void configChangePushRestartsLocationUpdatesWithTheConfiguredFrequency() {
        // The host creates bound services, as Android does for MainActivity's binding.
        System.setProperty("robolectric.bindRealServices", "true");
        createGroup(signUp());
        waitFor("location updates", () -> gpsListeners().size() == 1);
        // Kept so that a restart can be told apart from the first listener still being registered.
        LocationListener before = gpsListeners().get(0);

        push("CONFIG_STATE", "true");
        // Requiring a count of one as well as a new instance shows that the old listener was
        // removed, not just joined by a second one.
        waitFor("location updates to restart", () -> gpsListeners().size() == 1
                && gpsListeners().get(0) != before);
        // The last request is the one made at the restart; earlier entries may remain from the
        // first registration.
        List<android.location.LocationRequest> requests = locationManager().getLocationRequests(LocationManager.GPS_PROVIDER);
        // "frequency" of res/xml/remote_config_default_values.xml.
        assertEquals(15000, requests.get(requests.size() - 1).getIntervalMillis());
    }

    @Test
    public void notificationTokenIsSavedAfterSignInAndOnRefreshWithTheTopic() {
        signUp();
        String token = FirebaseInstanceId.getInstance().getToken();
        // Right after sign-up the user document holds exactly the current token, once.
        assertEquals(Collections.singletonList(token), user().get("notificationTokens"));

        // get() throws NoSuchElementException if the app never started a service with this action.
        Intent refresh = shadowOf(iApp).getAllStartedServices().stream()
                .filter(intent -> "com.google.firebase.INSTANCE_ID_EVENT".equals(intent.getAction()))
                .findFirst().get();
        assertEquals(FirebaseInstanceIdService.class.getName(),
                iApp.getPackageManager().resolveService(refresh, 0).serviceInfo.name);
        // Deleting the field first means the wait below proves that the refresh wrote the token
        // again, rather than that the sign-up value stayed.
        FirebaseFirestore.getInstance().collection("users").document(uid())
                .update("notificationTokens", FieldValue.delete());
        Robolectric.buildService(FirebaseInstanceIdService.class, refresh).create().startCommand(0, 1);
        waitFor("the token to be saved and the topic subscribed", () ->
                Collections.singletonList(token).equals(user().get("notificationTokens"))
                        && topics().contains("PUSH_RC"));
    }

    /**
     * Rules: CONFIG_STATE broadcasts only for true, and while signed out the polling service takes
     * it without an error; location_request wins over member_left_group; member_left_group without
     * "user" throws; malformed user JSON posts nothing.
     */
    @Test
    public void pushMessageBranches() {
        // The polling service is created while no user is signed in, so it is present to take the
        // CONFIG_STATE broadcast below.
        Robolectric.buildService(LocationPollingService.class).create();
        push("CONFIG_STATE", "false");
        // A "false" value must send no config-changed broadcast.
        assertTrue(shadowOf(iApp).getBroadcastIntents().stream().noneMatch(
                broadcast -> FirebaseMessagingService.CONFIG_CHANGED_ACTION.equals(broadcast.getAction())));
        List<Throwable> errors = new ArrayList<>();
        // Collects errors that RxJava can't deliver to a subscriber, so a failure in handling the
        // broadcast shows up in the list.
        RxJavaPlugins.setErrorHandler(errors::add);
        push("CONFIG_STATE", "true");
        assertEquals(Collections.emptyList(), errors);

        // All three keys are present, yet only LocationRequestService starts and nothing is
        // posted, so location_request takes precedence.
        push("location_request", "", "member_left_group", "", "user", ANN);
        Intent started = shadowOf(iApp).getNextStartedService();
        assertEquals(LocationRequestService.class.getName(), started.getComponent().getClassName());
        assertTrue(notifications().isEmpty());

        // Truncated JSON: nothing is posted, and no exception escapes, or the test would stop
        // here.
        push("member_left_group", "", "user", "{\"uid\": \"u2\",");
        assertTrue(notifications().isEmpty());

        // fail() runs only if startCommand returns normally; its AssertionError isn't caught by
        // the IllegalArgumentException clause.
        try {
            push("member_left_group", "");
            fail("member_left_group without user");
        } catch (IllegalArgumentException expected) {
        }
    }

    /** A push message as the messaging service receives it: string extras, key then value. */
    private void push(String... data) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        // The arguments must come in pairs; an odd count makes data[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < data.length; i += 2) {
            intent.putExtra(data[i], data[i + 1]);
        }
        Robolectric.buildService(FirebaseMessagingService.class, intent).create().startCommand(0, 1);
        // Runs the tasks posted to the main looper, so notifications and broadcasts posted there
        // exist before the caller asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) iApp.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    private Set<String> topics() {
        // Falls back to an empty set when nothing is stored, so contains() returns false instead
        // of failing.
        return iApp.getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE)
                .getStringSet("topics", Collections.emptySet());
    }

    private List<LocationListener> gpsListeners() {
        return locationManager().getLocationUpdateListeners(LocationManager.GPS_PROVIDER);
    }
}
