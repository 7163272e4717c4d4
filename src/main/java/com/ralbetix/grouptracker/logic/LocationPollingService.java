/*
 * Long-running service that uploads the device location while the signed-in user belongs to a
 * group. Auth state changes and config-change broadcasts both lead to
 * startLocationUpdatesDependOnJoinedGroup. That method subscribes to the current user and starts
 * or stops fused location updates as the group id changes. Update intervals come from remote
 * configuration. Each fix is cached locally and saved for the group, and a failed save hands the
 * fix to the sync adapter.
 */
package com.ralbetix.grouptracker.logic;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.common.base.Strings;
import com.google.firebase.auth.FirebaseAuth;
import com.ralbetix.grouptracker.MainApplication;
import com.ralbetix.grouptracker.helpers.LocationsHelper;
import com.ralbetix.grouptracker.logic.data.UsersService;
import com.ralbetix.grouptracker.logic.network.background.SyncAdapter;

import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;

import timber.log.Timber;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

public class LocationPollingService extends Service {

    private LocationCallback iLocationCallback;
    private FusedLocationProviderClient iLocationClient;
    private FirebaseAuth iAuth;
    private FirebaseRemoteConfiguration iRemoteConfig;

    /**
     * A config-change broadcast forces a config fetch, after which the user subscription and
     * updates are rebuilt.
     */
    private BroadcastReceiver iBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(@NonNull final Context pContext, @NonNull final Intent pIntent) {
            fetchRemoteConfig();
        }
    };

    /**
     * Firebase also invokes the listener right after registration, so registering it in onCreate
     * starts the first user subscription.
     */
    private final FirebaseAuth.AuthStateListener iAuthStateListener = pFirebaseAuth -> handleAuthenticationStateChanged();

    private Disposable iUserSubscription = Disposables.empty();
    private Disposable iSaveLocationSubscription = Disposables.empty();

    /**
     * Written by the user subscription and read by each location result; a null or empty value
     * means no group, and results are dropped.
     */
    private String iUserGroupUid;

    public LocationPollingService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        iAuth = FirebaseAuth.getInstance();
        iLocationClient = LocationServices.getFusedLocationProviderClient(this);
        iRemoteConfig = MainApplication.from(getApplicationContext()).getConfiguration();
        iLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                // Only the last location of each batch is processed.
                handleLocationResult(locationResult.getLastLocation());
            }
        };
        iAuth.addAuthStateListener(iAuthStateListener);
        // The receiver and auth listener are both registered here and unregistered in onDestroy.
        registerReceiver(iBroadcastReceiver, prepareIntentFilter());
    }

    @Override
    public IBinder onBind(final Intent pIntent) {
        return null;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(iBroadcastReceiver);
        iAuth.removeAuthStateListener(iAuthStateListener);
        // Disposing runs the subscription's doFinally, which removes the location updates.
        iUserSubscription.dispose();
        super.onDestroy();
    }

    @NonNull
    private UsersService getUsersService() {
        return MainApplication.from(this).getUsersService();
    }

    @SuppressLint("MissingPermission")
    private void startLocationUpdates() {

        // Both intervals are remote-config values in milliseconds; the fastest interval bounds how
        // often fixes arrive.
        final LocationRequest locationRequest = new LocationRequest()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setFastestInterval(iRemoteConfig.getFastFrequency())
                .setInterval(iRemoteConfig.getFrequency())
                .setSmallestDisplacement(10.0f);

        // Without both permissions the request is skipped without notice; updates begin only when
        // a later call finds them granted.
        if (isLocationPermissionsGranted()) {
            iLocationClient.requestLocationUpdates(locationRequest,
                    iLocationCallback,
                    getMainLooper());
        }
    }

    protected final boolean isLocationPermissionsGranted() {
        // Requires both coarse and fine location.
        return ContextCompat.checkSelfPermission(this, ACCESS_COARSE_LOCATION) ==
                PERMISSION_GRANTED &&
                (ContextCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) ==
                        PERMISSION_GRANTED);
    }

    private IntentFilter prepareIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(FirebaseMessagingService.CONFIG_CHANGED_ACTION);
        return intentFilter;
    }

    private void fetchRemoteConfig() {

        // Runs whether the forced fetch succeeded or failed.
        iRemoteConfig.fetchConfig(pTask -> {
            // выполняем в любом случае
            startLocationUpdatesDependOnJoinedGroup();
        });
    }

    private void stopLocationUpdates() {
        iLocationClient.removeLocationUpdates(iLocationCallback);
    }

    private void handleAuthenticationStateChanged() {
        if (iAuth.getCurrentUser() == null) {
            // Disposal triggers doFinally, which stops location updates after sign-out.
            iUserSubscription.dispose();
        } else {
            startLocationUpdatesDependOnJoinedGroup();
        }
    }

    private void startLocationUpdatesDependOnJoinedGroup() {
        // Disposing the previous subscription runs its doFinally first, removing updates before
        // the new subscription may add them again.
        iUserSubscription.dispose();

        iUserSubscription = getUsersService().getCurrentUser(false)
                .map(pUser -> Strings.nullToEmpty(pUser.getGroupUid()))
                .distinctUntilChanged()
                .doFinally(this::stopLocationUpdates)
                .subscribe(pUserGroupUid -> {
                    // save current userGroupUid here
                    iUserGroupUid = pUserGroupUid;

                    if (Strings.isNullOrEmpty(iUserGroupUid))
                        stopLocationUpdates();
                    else
                        startLocationUpdates();
                }, pThrowable -> Timber.e(pThrowable, "Failed to get the user's group"));
    }

    private void handleLocationResult(@NonNull final Location pLocation) {
        Timber.v("locations: %s, %s", iUserGroupUid, pLocation);

        // Fixes that arrive after the user has left a group are ignored.
        if (Strings.isNullOrEmpty(iUserGroupUid))
            return;

        LocationsHelper.saveCurrentLocation(getApplicationContext(), pLocation);

        // A newer fix cancels any save still in flight for the previous one.
        iSaveLocationSubscription.dispose();
        // If the save fails, the fix goes to SyncAdapter.performSync instead of being lost.
        iSaveLocationSubscription = getUsersService().saveLocation(iUserGroupUid, pLocation)
                .subscribe(
                        () -> {
                        },
                        pThrowable -> SyncAdapter.performSync(this, pLocation));
    }
}
