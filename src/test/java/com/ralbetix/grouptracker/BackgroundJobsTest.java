/*
 * Drives the app's location sharing end to end with Robolectric's shadow location manager and the
 * groups backend, then reads the group's location and request documents back as the server holds
 * them. Most tests sign up and create a group through AppTest first, then feed a fix with fix(),
 * which waits until the app listens on that provider before simulating the location. Push-driven
 * tests go through startLocationRequestService, which runs FirebaseMessagingService on a messaging
 * intent and then starts the LocationRequestService it asked for. Tests that install RxJava
 * handlers or bind real services rely on resetSchedulers to undo that after each test.
 */
package com.ralbetix.grouptracker;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.LocationRequest;
import com.google.common.collect.ImmutableMap;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.ralbetix.grouptracker.helpers.LocationsHelper;
import com.ralbetix.grouptracker.logic.BalancedAccuracyLocationPollingService;
import com.ralbetix.grouptracker.logic.FirebaseMessagingService;
import com.ralbetix.grouptracker.logic.LocationController;
import com.ralbetix.grouptracker.logic.LocationRequestService;
import com.ralbetix.grouptracker.view.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.observers.TestObserver;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Location sharing: in the foreground, in the background, on a push request and after boot or an
 * update; then the no-fix rule of the request and saveLocation's group rule.
 */
public class BackgroundJobsTest extends AppTest {

    /**
     * Runs after every test, so a TestScheduler handler or error handler installed by one test,
     * and the bindRealServices property, don't carry into the next one.
     */
    @After
    public void resetSchedulers() {
        RxJavaPlugins.reset();
        System.clearProperty("robolectric.bindRealServices");
    }

    /**
     * The fix has to reach two places: the group's location document under the user's uid, and the
     * app's own stored last location read through LocationsHelper.
     */
    @Test
    public void foregroundSharingStoresEachFixAndSavesItToTheGroup() {
        // The host creates bound services, as Android does for MainActivity's binding.
        System.setProperty("robolectric.bindRealServices", "true");
        String groupUid = createGroup(signUp());
        // fix() waits for a GPS listener first, so the simulated location is not dropped before
        // the bound service has started its updates.
        fix(LocationManager.GPS_PROVIDER, 52.25, 21.0);
        // Polls until the latitude is exactly 52.25, so the longitude and date checks read the
        // document this fix wrote.
        DocumentSnapshot saved = waitForLocation(groupUid, 52.25);
        assertEquals(21.0, saved.getDouble("longitude"), 0);
        assertNotNull(saved.get("date"));
        Location stored = LocationsHelper.getCurrentLocation(iApp);
        assertEquals(52.25, stored.getLatitude(), 0);
        assertEquals(21.0, stored.getLongitude(), 0);
    }

    @Test
    public void backgroundSharingRunsInTheForegroundWithANotificationAndSavesFixes() {
        String groupUid = createGroup(signUp());
        // Only a start from going to the background counts.
        shadowOf(iApp).clearStartedServices();
        iMain.pause().stop();
        // Robolectric only records a started service; the test builds it from the recorded intent
        // and runs onCreate and onStartCommand itself.
        Intent start = waitForStartedService(BalancedAccuracyLocationPollingService.class);
        ServiceController<BalancedAccuracyLocationPollingService> service =
                Robolectric.buildService(BalancedAccuracyLocationPollingService.class, start)
                        .create().startCommand(0, 1);
        // A foreground notification is present, so the service called startForeground.
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        // The fix comes through the network provider, and fix() waits for a listener there, so the
        // test only proceeds if the background service listens on NETWORK_PROVIDER.
        fix(LocationManager.NETWORK_PROVIDER, 48.85, 2.35);
        waitForLocation(groupUid, 48.85);
    }

    @Test
    public void locationRequestPushSavesOneFixAndDeletesTheRequest() {
        String groupUid = createGroup(signUp());
        // The request document is keyed by the user's uid under the group's requests, and its
        // "origins" map holds one entry for u2 with the request time.
        String request = "groups/" + groupUid + "/requests/" + uid();
        write(request, ImmutableMap.of("origins", ImmutableMap.of("u2", now())));
        ServiceController<LocationRequestService> service = startLocationRequestService();
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        fix(LocationManager.GPS_PROVIDER, 40.4, -3.7);
        waitForLocation(groupUid, 40.4);
        // Once the fix is saved, the service deletes the request document.
        assertFalse(document(request).exists());
        // Polled, because the save, delete and stop all finish after asynchronous work.
        waitFor("the service to stop", () -> shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void bootAndPackageReplacedStartTheBackgroundService() {
        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
            // Cleared before each action, so a start from the first broadcast can't satisfy the
            // check for the second.
            shadowOf(iApp).clearStartedServices();
            iApp.sendBroadcast(new Intent(action));
            // After the loop the started list holds only the intent from
            // ACTION_MY_PACKAGE_REPLACED, and the service below is built from it; no permissions
            // were granted in this test.
            assertNotNull(action, waitForStartedService(BalancedAccuracyLocationPollingService.class));
        }
        // Without location permission, as after boot here, it still enters the foreground before
        // it stops, as a start for the foreground requires.
        ServiceController<BalancedAccuracyLocationPollingService> service = Robolectric.buildService(
                BalancedAccuracyLocationPollingService.class,
                waitForStartedService(BalancedAccuracyLocationPollingService.class)).create().startCommand(0, 1);
        // Checks the id the service passed to startForeground.
        assertEquals(102, shadowOf(service.get()).getLastForegroundNotificationId());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    /** Rule: the one-shot request ends with its first fix and stops listening. */
    @Test
    public void oneShotLocationRequestEndsWithTheFirstFix() {
        // LocationController is used directly, without launching or signing up; permissions are
        // granted first so it can register for updates.
        grantPermissions();
        TestObserver<Location> fixes = new LocationController(iApp)
                .requestLocationOneShot(60000, LocationRequest.PRIORITY_HIGH_ACCURACY).test();
        fix(LocationManager.GPS_PROVIDER, 1.0, 2.0);
        // Idling the main looper delivers the simulated fix and lets completion and unsubscribing
        // run before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        fixes.assertValueCount(1).assertComplete();
        assertTrue(locationManager().getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
    }

    /** Rule: a user record that can't be read stops the location request without an unhandled error. */
    @Test
    public void unreadableUserRecordStopsTheLocationRequestWithoutAnError() {
        FirebaseAuth.getInstance().signInAnonymously();
        // Waits for the record to exist, so the write below replaces it instead of being
        // overwritten by the sign-in's own write.
        waitFor("the user's record", () -> FirebaseAuth.getInstance().getCurrentUser() != null && user().exists());
        // transaction.set replaces the whole record with just a groupUid, dropping
        // predefinedAvatarId, which User.FirestoreMapper requires, so the record can no longer be
        // mapped.
        write("users/" + uid(), ImmutableMap.of("groupUid", "g"));
        List<Throwable> errors = new ArrayList<>();
        // Any error RxJava can't deliver to a subscriber lands in this list instead of being
        // thrown; an empty list shows the failure was handled inside the request.
        RxJavaPlugins.setErrorHandler(errors::add);
        ServiceController<LocationRequestService> service = startLocationRequestService();
        waitFor("the service to stop", () -> shadowOf(service.get()).isStoppedBySelf());
        assertEquals(Collections.emptyList(), errors);
    }

    /**
     * Rule: with no fix within the minute, the location is marked stale and the request deleted;
     * without a location document the whole mark fails, so the request stays too.
     */
    @Test
    public void noFixInTimeMarksTheLocationStaleOnlyWhenThereIsOne() {
        String groupUid = createGroup(signUp());
        String request = "groups/" + groupUid + "/requests/" + uid();
        String location = "groups/" + groupUid + "/locations/" + uid();
        write(request, ImmutableMap.of("origins", ImmutableMap.of("u2", now())));

        timeOutLocationRequest();
        assertTrue(document(request).exists());
        // The failed mark leaves no location document behind either.
        assertFalse(document(location).exists());

        write(location, ImmutableMap.of("latitude", 1.0, "longitude", 2.0, "date", now()));
        timeOutLocationRequest();
        assertNotNull(document(location).get("stale"));
        // The mark adds the stale field but keeps the stored position, latitude 1.0 here.
        assertEquals(1.0, document(location).getDouble("latitude"), 0);
        assertFalse(document(request).exists());
    }

    /**
     * Rule: a fix for a group the user has left is not written there, and its request stays.
     */
    @Test
    public void saveLocationWritesNothingForAGroupTheUserLeft() {
        String groupUid = createGroup(signUp());
        // The request sits under a group "old" the user is not a member of; the user's groupUid
        // remains the created group.
        String request = "groups/old/requests/" + uid();
        write(request, ImmutableMap.of("origins", ImmutableMap.of("u2", now())));
        Location fix = location(LocationManager.GPS_PROVIDER, 1.0, 2.0);
        boolean[] done = new boolean[1];
        // saveLocation is called directly with "old"; it still completes, which sets the flag,
        // even though nothing is written.
        MainApplication.from(iApp).getUsersService().saveLocation("old", fix).subscribe(() -> done[0] = true);
        waitFor("the save to complete", () -> done[0]);
        assertFalse(document("groups/old/locations/" + uid()).exists());
        assertTrue(document(request).exists());
        // The user's record still points at the created group, so the call did not switch groups.
        assertEquals(groupUid, user().getString("groupUid"));
    }

    /** A push "location_request" whose fix does not come within the minute. */
    private void timeOutLocationRequest() {
        TestScheduler clock = new TestScheduler();
        // Swapping the computation scheduler before the service starts puts its one-minute timer
        // on this clock, which moves only when advanced.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        ServiceController<LocationRequestService> service = startLocationRequestService();
        // The request is already listening, so advancing the clock times out a running request
        // rather than racing its start.
        waitForUpdates(LocationManager.GPS_PROVIDER);
        clock.advanceTimeBy(1, TimeUnit.MINUTES);
        waitFor("the service to stop", () -> shadowOf(service.get()).isStoppedBySelf());
        // Restores the default schedulers at once, not only in resetSchedulers, so the rest of the
        // test runs on real time.
        RxJavaPlugins.reset();
    }

    private ServiceController<LocationRequestService> startLocationRequestService() {
        // Cleared so an earlier start of LocationRequestService can't be picked up.
        shadowOf(iApp).clearStartedServices();
        // The "location_request" extra makes FirebaseMessagingService start
        // LocationRequestService, and that recorded intent is then used to build the service.
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("location_request", "1");
        Robolectric.buildService(FirebaseMessagingService.class, push).create().startCommand(0, 1);
        Intent start = waitForStartedService(LocationRequestService.class);
        return Robolectric.buildService(LocationRequestService.class, start).create().startCommand(0, 1);
    }

    private Intent waitForStartedService(Class<? extends Service> service) {
        // The one-element array lets the lambda hand out the matching intent, as a lambda may only
        // capture effectively final locals.
        Intent[] found = new Intent[1];
        // Matches by component, not action, and keeps the first match.
        waitFor(service.getSimpleName() + " to be started", () -> (found[0] = shadowOf(iApp)
                .getAllStartedServices().stream()
                .filter(intent -> new ComponentName(iApp, service).equals(intent.getComponent()))
                .findFirst().orElse(null)) != null);
        return found[0];
    }

    private DocumentSnapshot waitForLocation(String groupUid, double latitude) {
        String path = "groups/" + groupUid + "/locations/" + uid();
        // An exact == on latitude works because the expected value is the same double literal the
        // fix carried.
        waitFor("the location in the group", () -> document(path).exists()
                && document(path).getDouble("latitude") == latitude);
        return document(path);
    }

    private void waitForUpdates(String provider) {
        waitFor(provider + " location updates",
                () -> !locationManager().getLocationUpdateListeners(provider).isEmpty());
    }

    /** A fix from the provider, once the app listens to it. */
    private void fix(String provider, double latitude, double longitude) {
        waitForUpdates(provider);
        locationManager().simulateLocation(location(provider, latitude, longitude));
    }

    private static Location location(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /**
     * The current moment, used for request origins and location dates.
     */
    private static Timestamp now() {
        return new Timestamp(new Date());
    }
}
