/*
 * Runs a foreground service that polls location at balanced power accuracy while the signed-in
 * user is in a group and the app is in the background, and stops itself in every other case.
 * onCreate registers an auth listener, which FirebaseAuth also calls once with the current state,
 * and a receiver for config-change broadcasts. The auth callback builds a stream of user and
 * background state that either requests location updates or disposes everything and stops the
 * service. Each fix is stored locally and saved for the user's group, with a sync fallback if the
 * save fails. Polling intervals come from remote config, can be overridden by system properties,
 * and are refreshed when the config-change broadcast arrives; two nested receivers start the
 * service after boot or an app upgrade.
 */
package com.ralbetix.grouptracker.logic;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Pair;

import com.google.android.gms.location.LocationRequest;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.primitives.Ints;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.ralbetix.grouptracker.MainApplication;
import com.ralbetix.grouptracker.helpers.LocationsHelper;
import com.ralbetix.grouptracker.logic.data.UsersService;
import com.ralbetix.grouptracker.logic.data.models.User;
import com.ralbetix.grouptracker.logic.network.background.SyncAdapter;

import java.lang.reflect.Method;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;

import timber.log.Timber;

/**
 * It is ensured the Location Polling service will be running when the app
 * enters background and will be switched off when it returns to foreground.
 */
public final class BalancedAccuracyLocationPollingService extends Service {

    private LocationController iLocationController;

    private FirebaseAuth iAuth;

    private Configuration iConfiguration;

    /**
     * Group of the current user as last seen by the user stream. Empty means no group, and
     * handleLocationResult then drops fixes. disposeSubscriptions resets it to empty.
     */
    private String iUserGroupUid;

    private FirebaseRemoteConfiguration iRemoteConfig;

    /**
     * Starts as an empty disposable so dispose() can be called before the first subscription
     * without a null check; the same holds for the two fields below.
     */
    private Disposable iUserSubscription = Disposables.empty();

    private Disposable iLocationSubscription = Disposables.empty();

    private Disposable iSaveLocationSubscription = Disposables.empty();

    /**
     * ID of the foreground notification; startForeground rejects an ID of zero.
     */
    private static final int NOTIFICATION_ID_BALANCED_ACCURACY = 102;

    /**
     * Kept in a field so that disposeSubscriptions can remove the same listener instance.
     */
    private final FirebaseAuth.AuthStateListener iAuthStateListener
            = auth -> handleAuthenticationStateChanged();

    /**
     * Any broadcast that matches the filter from prepareIntentFilter triggers a remote config
     * refetch, which in turn restarts the location request with the new intervals.
     */
    private BroadcastReceiver iBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(@NonNull Context context,
                              @NonNull Intent intent) {
            fetchRemoteConfig();
        }
    };

    /**
     * Starts the Balanced Accuracy Location Polling Service.
     *
     * @param context the application context.
     */
    public static void startService(@NonNull Context context) {
        Intent bootIntent = new Intent(context, BalancedAccuracyLocationPollingService.class);
        // On O and later, startForegroundService obliges the service to call startForeground
        // promptly. onStartCommand does this also when permissions are missing, and then stops
        // the service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(bootIntent);
        } else {
            context.startService(bootIntent);
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        iAuth = FirebaseAuth.getInstance();
        // Registering this listener is what starts the whole flow, because FirebaseAuth invokes it
        // once with the current sign-in state.
        iAuth.addAuthStateListener(iAuthStateListener);
        iLocationController = new LocationController(this);
        // The "debug" prefix makes the override property keys debug.balanced.min.interval and
        // debug.balanced.norm.interval.
        iConfiguration = Configuration.fromEnvironment("debug");
        iRemoteConfig = MainApplication.from(getApplicationContext()).getConfiguration();
        // Paired with unregisterReceiver in onDestroy; unregistering a receiver that was never
        // registered throws.
        registerReceiver(iBroadcastReceiver, prepareIntentFilter());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called before the permission check, so the startForegroundService contract is met even
        // when the service stops right away.
        startForeground(NOTIFICATION_ID_BALANCED_ACCURACY, createNotification());
        if (!isLocationPermissionsGranted()) {
            disposeAndStopService();
        }
        // START_STICKY lets the system recreate the service after it is killed, and onCreate then
        // registers the listeners again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(iBroadcastReceiver);
        disposeSubscriptions();
        super.onDestroy();
    }

    @NonNull
    private UsersService getUsersService() {
        return MainApplication.from(this).getUsersService();
    }

    private void handleAuthenticationStateChanged() {
        // A null current user means the user is signed out.
        if (iAuth.getCurrentUser() == null) {
            disposeAndStopService();
        } else {
            startLocationUpdatesDependOnJoinedGroup();
        }
    }

    private Notification createNotification() {
        return new NotificationService(this).createNotificationLocationUpdate();
    }

    private IntentFilter prepareIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(FirebaseMessagingService.CONFIG_CHANGED_ACTION);
        return intentFilter;
    }

    private void startLocationUpdatesDependOnJoinedGroup() {
        Flowable<Boolean> appInBackgroundFlowable
                = MainApplication.from(this).isApplicationInBackgroundObservable()
                .toFlowable(BackpressureStrategy.LATEST);

        Flowable<User> userFlowable = getUsersService().getCurrentUser(false);

        // Replaces any earlier stream, so repeated auth callbacks or config refreshes do not stack
        // subscriptions.
        iUserSubscription.dispose();
        // combineLatest emits only after both the user and the background flag have emitted once,
        // and then again on each change to either of them.
        iUserSubscription = Flowable
                .combineLatest(userFlowable,
                        appInBackgroundFlowable,
                        Pair::new)
                .map(pair -> new Pair<>(Strings.nullToEmpty(pair.first.getGroupUid()), pair.second))
                .distinctUntilChanged()
                .subscribe(pair -> {
                    iUserGroupUid = pair.first;
                    boolean appInBackground = pair.second;

                    // Example: group "g1" with the app in background starts balanced updates; a
                    // later emission with background false stops the service.
                    if (!Strings.isNullOrEmpty(iUserGroupUid) && appInBackground) {
                        startLocationUpdates(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                    } else {
                        disposeAndStopService();
                    }
                }, error -> {
                    Timber.e(error, "Failed to get the user's group");
                    disposeAndStopService();
                });
    }

    private void startLocationUpdates(int priority) {
        if (isLocationPermissionsGranted()) {
            // Disposing first lets new intervals take effect without leaving two requests running.
            iLocationSubscription.dispose();
            iLocationSubscription = iLocationController
                    .requestLocation(priority,
                            iConfiguration.iMinimumIntervalInSeconds,
                            iConfiguration.iNormalIntervalInSeconds)
                    .subscribe(this::handleLocationResult, this::handleLocationError);
        } else {
            // Stops the service as well.
            handleLocationError(new SecurityException("Location permissions are not granted!"));
        }
    }

    private void fetchRemoteConfig() {
        // Once fetchConfig calls back, the intervals are overwritten with the remote values cast
        // to int, replacing any system-property override, and the user stream is rebuilt so that a
        // new location request uses them.
        iRemoteConfig.fetchConfig(task -> {
            iConfiguration.iMinimumIntervalInSeconds = (int) iRemoteConfig.getFastFrequency();
            iConfiguration.iNormalIntervalInSeconds = (int) iRemoteConfig.getFrequency();
            startLocationUpdatesDependOnJoinedGroup();
        });
    }

    private void disposeAndStopService() {
        // Subscriptions are disposed before stopping, so no callback runs on the stopping service.
        disposeSubscriptions();
        stopService();
    }

    private void disposeSubscriptions() {
        // Also removes the auth listener, so later sign-in changes no longer reach this instance.
        iAuth.removeAuthStateListener(iAuthStateListener);
        // Cleared so that a location result arriving late is ignored.
        iUserGroupUid = "";
        iUserSubscription.dispose();
        iLocationSubscription.dispose();
    }

    private void stopService() {
        // true also removes the notification.
        stopForeground(true);
        stopSelf();
    }

    private void handleLocationResult(@NonNull Location location) {
        Timber.v("locations: %s, %s", iUserGroupUid, location);
        if (Strings.isNullOrEmpty(iUserGroupUid)) {
            return;
        }
        // The fix is stored locally first, whatever happens to the upload.
        LocationsHelper.saveCurrentLocation(getApplicationContext(), location);

        // Each new fix cancels the pending save of the previous one.
        iSaveLocationSubscription.dispose();
        // Success needs no action; on failure the fix is handed to SyncAdapter.performSync.
        iSaveLocationSubscription = getUsersService()
                .saveLocation(iUserGroupUid, location)
                .subscribe(() -> {
                        },
                        e -> SyncAdapter.performSync(this, location));
    }

    /**
     * The updates have ended, so the service stops instead of showing its notification on.
     */
    private void handleLocationError(@NonNull Throwable throwable) {
        Timber.v(throwable, "Error while retrieving location updates");
        disposeAndStopService();
    }

    protected final boolean isLocationPermissionsGranted() {
        // Both coarse and fine location must be granted.
        return ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                &&
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Broadcast receiver which starts the location polling service if the application has been
     * upgraded.
     */
    public static class UpdateHandler extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Other actions are ignored.
            if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
                BalancedAccuracyLocationPollingService.startService(context);
                System.out.println(Intent.ACTION_MY_PACKAGE_REPLACED);
            }
        }
    }

    /**
     * Broadcast receiver which starts the location polling service if the device has been booted.
     */
    public static class BootHandler extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Other actions are ignored.
            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                BalancedAccuracyLocationPollingService.startService(context);
            }
        }
    }

    /**
     * Holds the two polling intervals in seconds. Defaults are read from remote config when the
     * object is built, and fromEnvironment may override them from system properties.
     */
    private static class Configuration {

        private static final String KEY_ENV_MINIMUM_INTERVAL = ".balanced.min.interval";

        private static final String KEY_ENV_NORMAL_INTERVAL = ".balanced.norm.interval";

        private FirebaseRemoteConfig iRemoteConfig = FirebaseRemoteConfig.getInstance();

        public int iMinimumIntervalInSeconds = (int) iRemoteConfig.getLong(FirebaseRemoteConfiguration.LOCATION_POLLING_FREQUENCY_FASTEST);

        public int iNormalIntervalInSeconds = (int) iRemoteConfig.getLong(FirebaseRemoteConfiguration.LOCATION_POLLING_FREQUENCY);

        /**
         * For each interval, a property value above zero replaces the default. Example: "30" gives
         * 30; "0" passes getSecondsFromProperty but fails the > 0 check, so the default is kept,
         * as it is for missing, negative or non-numeric values.
         */
        @NonNull
        public static Configuration fromEnvironment(@NonNull String aEnv) {

            final Configuration configuration = new Configuration();

            final String minLocIntervalKey = aEnv + KEY_ENV_MINIMUM_INTERVAL;
            Optional<Integer> seconds = getSecondsFromProperty(minLocIntervalKey);
            if (seconds.isPresent() && seconds.get() > 0) {
                configuration.iMinimumIntervalInSeconds = seconds.get();
                Timber.i("Using given %d for '%s'", seconds.get(), minLocIntervalKey);
            } else {
                Timber.i("Using default %d for '%s'", configuration.iMinimumIntervalInSeconds, minLocIntervalKey);
            }

            final String normLocIntervalKey = aEnv + KEY_ENV_NORMAL_INTERVAL;
            seconds = getSecondsFromProperty(normLocIntervalKey);
            if (seconds.isPresent() && seconds.get() > 0) {
                configuration.iNormalIntervalInSeconds = seconds.get();
                Timber.i("Using given %d for '%s'", seconds.get(), normLocIntervalKey);
            } else {
                Timber.i("Using default %d for '%s'", configuration.iNormalIntervalInSeconds, normLocIntervalKey);
            }

            return configuration;
        }

        @NonNull
        private static Optional<Integer> getSecondsFromProperty(@NonNull String aPropertyName) {
            final Optional<String> propOpt = getSystemProperty(aPropertyName);
            if (!propOpt.isPresent()) {
                return Optional.absent();
            }

            // Ints.tryParse returns null for non-numeric text or values outside the int range.
            Integer secs = Ints.tryParse(propOpt.get());
            if (secs == null || secs < 0) {
                return Optional.absent();
            }

            return Optional.of(secs);
        }

        @SuppressLint("PrivateApi")
        @NonNull
        private static Optional<String> getSystemProperty(@NonNull String aPropertyName) {
            try {
                // Reads android.os.SystemProperties.get(String) through reflection, invoking the
                // static method with a null receiver; an empty result is treated as absent.
                final Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
                final Method method = systemPropertiesClass.getDeclaredMethod("get", String.class);
                final Object result = method.invoke(null, aPropertyName);
                return Optional.fromNullable(Strings.emptyToNull((String) result));
            } catch (ReflectiveOperationException e) {
                e.printStackTrace();
                return Optional.absent();
            }
        }
    }

}
