/*
 * Short-lived foreground service that obtains one location fix after a push request, saves it for
 * the user's group, and stops itself. The auth listener starts a user subscription, and a
 * non-empty group id starts a one-minute, high-accuracy one-shot request through
 * LocationController. The service stops when the request ends, the user signs out, or the user has
 * no group. A timeout or permission failure marks the stored location as stale.
 */
package com.ralbetix.grouptracker.logic;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.location.LocationRequest;
import com.google.common.base.Strings;
import com.google.firebase.auth.FirebaseAuth;
import com.ralbetix.grouptracker.MainApplication;
import com.ralbetix.grouptracker.helpers.LocationsHelper;
import com.ralbetix.grouptracker.logic.data.UsersService;
import com.ralbetix.grouptracker.logic.network.background.SyncAdapter;

import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import timber.log.Timber;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

public final class LocationRequestService extends Service {
    /**
     * 60000 ms, used both as the request's expiration and as the timeout in
     * requestLocationOneShot.
     */
    private static final long LOCATION_UPDATES_DURATION = TimeUnit.MINUTES.toMillis(1L);

    /**
     * Firebase invokes the listener on registration, so registering it in onCreate starts the
     * work.
     */
    private final FirebaseAuth.AuthStateListener iAuthStateListener = auth -> handleAuthenticationStateChanged();

    private Disposable iUserSubscription = Disposables.empty();
    private Disposable iLocationSubscription = Disposables.empty();
    private Disposable iSaveLocationSubscription = Disposables.empty();

    private String iUserGroupUid;
    private FirebaseAuth iAuth;

    private LocationController iLocationController;

    /**
     * From Android O onward the service is started as a foreground service; onStartCommand then
     * calls startForeground.
     */
    public static void startServiceForLocationRequest(@NonNull final Context pContext) {
        final Intent intent = new Intent(pContext, LocationRequestService.class);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            pContext.startForegroundService(intent);
        } else {
            pContext.startService(intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        iAuth = FirebaseAuth.getInstance();
        // Registration triggers the first call to handleAuthenticationStateChanged.
        iAuth.addAuthStateListener(iAuthStateListener);
        iLocationController = new LocationController(this);
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        // Called on every start command, so repeated pushes keep the same notification id in the
        // foreground.
        startForeground(NotificationService.ID_LOCATION_REQUEST_MESSAGE, createNotification());
        // START_STICKY asks the system to recreate the service if it is killed while started.
        return START_STICKY;
    }

    private Notification createNotification() {
        return new NotificationService(this).createNotificationForLocationRequest();
    }

    @Override
    public void onDestroy() {
        disposeSubscriptions();
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @NonNull
    private UsersService getUsersService() {
        return MainApplication.from(this).getUsersService();
    }

    protected final boolean isLocationPermissionsGranted() {
        return ContextCompat.checkSelfPermission(this, ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED &&
                (ContextCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED);
    }

    private void handleAuthenticationStateChanged() {
        if (iAuth.getCurrentUser() == null) {
            // Signing out ends the service at once.
            disposeAndStopService();
        } else {
            startLocationUpdatesDependOnJoinedGroup();
        }
    }

    private void startLocationUpdatesDependOnJoinedGroup() {
        iUserSubscription.dispose();

        // Null and empty group ids are merged, so only a real group change restarts the request;
        // doFinally stops the service when the user stream ends, fails or is disposed.
        iUserSubscription = getUsersService().getCurrentUser(false)
                .map(pUser -> Strings.nullToEmpty(pUser.getGroupUid()))
                .distinctUntilChanged()
                .doFinally(this::disposeAndStopService)
                .subscribe(pUserGroupUid -> {
                    // save current userGroupUid here
                    iUserGroupUid = pUserGroupUid;

                    // Without a group there is nothing to report for, so the service stops.
                    if (Strings.isNullOrEmpty(iUserGroupUid)) {
                        disposeAndStopService();
                    } else {
                        // A changed group id disposes the running request and starts a fresh
                        // one-minute request.
                        startLocationUpdates(LocationRequest.PRIORITY_HIGH_ACCURACY);
                    }
                }, pThrowable -> Timber.e(pThrowable, "Failed to get the user's group"));
    }

    @SuppressLint("MissingPermission")
    private void startLocationUpdates(final int pPriority) {
        iLocationSubscription.dispose();

        // take(1) completes after the first fix, which unregisters the updates. doAfterTerminate
        // then stops the service after success, timeout or error alike; a request disposed for a
        // newer one does not stop it.
        iLocationSubscription = iLocationController
                .requestLocationOneShot(LOCATION_UPDATES_DURATION, pPriority)
                .take(1)
                .doAfterTerminate(this::disposeAndStopService)
                .subscribe(this::handleLocationResult, this::handleLocationError);
    }

    private void disposeAndStopService() {
        // A second call from doFinally or doAfterTerminate only disposes subscriptions that are
        // already disposed.
        disposeSubscriptions();
        stopService();
    }

    private void disposeSubscriptions() {
        // Removing the listener keeps a later auth change from restarting work in a service that
        // is stopping.
        iAuth.removeAuthStateListener(iAuthStateListener);
        // Clearing the group makes handleLocationResult drop any result that arrives late.
        iUserGroupUid = "";
        iUserSubscription.dispose();
        iLocationSubscription.dispose();
    }

    private void stopService() {
        // Passing true also removes the foreground notification.
        stopForeground(true);
        stopSelf();
    }

    private void handleLocationResult(@NonNull final Location pLocation) {
        Timber.v("locations: %s, %s", iUserGroupUid, pLocation);

        // take(1) delivers the fix before its doAfterTerminate clears the group, so the first
        // result is still saved.
        if (Strings.isNullOrEmpty(iUserGroupUid))
            return;

        LocationsHelper.saveCurrentLocation(getApplicationContext(), pLocation);

        iSaveLocationSubscription.dispose();
        // If the save fails, the fix goes to SyncAdapter.performSync.
        iSaveLocationSubscription = getUsersService().saveLocation(iUserGroupUid, pLocation)
                .subscribe(
                        () -> {
                        },
                        pThrowable -> SyncAdapter.performSync(this, pLocation));
    }

    private void handleLocationError(@NonNull final Throwable pT) {
        // No fix within the minute (TimeoutException) and a SecurityException both call
        // markLocationAsStale; any other error is only logged.
        if (pT instanceof TimeoutException || pT instanceof SecurityException) {
            getUsersService().markLocationAsStale();
        } else {
            Timber.v(pT, "Error while retrieving location updates");
        }
    }
}
