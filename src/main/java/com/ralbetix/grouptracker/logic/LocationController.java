/*
 * Turns fused location provider updates into RxJava streams. Each subscription builds a
 * LocationRequest, registers a callback on the main looper, and removes that callback when
 * disposed. requestLocation keeps streaming updates, while requestLocationOneShot adds a timeout
 * and ends after the first fix. Every callback also pushes its fix into a one-element replay
 * subject, which lastKnownLocation reads.
 */
package com.ralbetix.grouptracker.logic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;
import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.PermissionChecker;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.common.base.Preconditions;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.disposables.Disposables;
import io.reactivex.subjects.ReplaySubject;

import java.util.concurrent.TimeUnit;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;

public class LocationController {

    private final Context iContext;

    private final FusedLocationProviderClient iLocationProviderClient;

    private final ReplaySubject<Location> iLastKnownLocation;

    public LocationController(@NonNull final Context pContext) {
        // The wrapper is used only for permission checks; the provider client receives the
        // original context.
        iContext = new ContextWrapper(Preconditions.checkNotNull(pContext));

        iLocationProviderClient = LocationServices.getFusedLocationProviderClient(pContext);

        // Size 1 keeps only the most recent fix; getValue returns null until the first fix
        // arrives.
        iLastKnownLocation = ReplaySubject.createWithSize(1);
    }

    @SuppressLint("MissingPermission")
    @NonNull
    public Observable<Location> requestLocationOneShot(final long pInterval, int pPriority) {
        // without permission nothing is emitted and the timeout below reports the failure
        final Observable<Location> locationObservable = !isLocationPermissionGranted()
                ? Observable.never()
                : Observable.defer(() -> Observable.create(emitter -> {
            // The intervals are fixed at 5 s fastest and 15 s normal. The caller's interval only
            // sets how long the request lives; for example, 60000 expires it after one minute.
            final LocationRequest locationRequest = createLocationRequest(pPriority, 5, 15)
                    .setExpirationDuration(pInterval);

            final LocationCallback locationCallback = createLocationCallback(emitter);

            iLocationProviderClient.requestLocationUpdates(locationRequest,
                    locationCallback,
                    Looper.getMainLooper());

            // Whether disposal comes from completion, timeout or unsubscribe, the callback is
            // unregistered and no updates continue after the stream ends.
            emitter.setDisposable(Disposables.fromAction(() ->
                    iLocationProviderClient.removeLocationUpdates(locationCallback)));
        }));

        // The first fix completes the stream, which unregisters the updates. With pInterval 60000,
        // no fix within 60 s ends the stream with TimeoutException.
        return locationObservable.timeout(pInterval, TimeUnit.MILLISECONDS).take(1);
    }

    @SuppressLint("MissingPermission")
    @NonNull
    public Observable<Location> requestLocation(final int pPriority) {
        // Uses a 5 s fastest interval and a 15 s normal interval.
        return requestLocation(pPriority, 5, 15);
    }

    @SuppressLint("MissingPermission")
    @NonNull
    public Observable<Location> requestLocation(final int pPriority,
                                                final int pFastestIntervalSeconds,
                                                final int pIntervalSeconds) {

        // defer plus create runs the permission check and the registration for each subscriber at
        // subscribe time, not when this method is called.
        return Observable.defer(() -> Observable.create(emitter -> {
            // Unlike the one-shot variant, a missing permission fails the stream immediately.
            if (!isLocationPermissionGranted()) {
                emitter.onError(new IllegalArgumentException("Location permissions should be granted before start requesting location."));
                return;
            }

            final LocationRequest locationRequest = createLocationRequest(pPriority,
                    pFastestIntervalSeconds,
                    pIntervalSeconds);

            final LocationCallback locationCallback = createLocationCallback(emitter);

            iLocationProviderClient.requestLocationUpdates(locationRequest,
                    locationCallback,
                    Looper.getMainLooper());

            emitter.setDisposable(Disposables.fromAction(() ->
                    iLocationProviderClient.removeLocationUpdates(locationCallback)));
        }));
    }

    @NonNull
    private LocationRequest createLocationRequest(final int pPriority,
                                                  final int pFastestIntervalSeconds,
                                                  final int pIntervalSeconds) {
        // Seconds are converted to milliseconds (for example, 15 becomes 15000), and updates also
        // need at least 10 m of displacement.
        return LocationRequest.create()
                .setPriority(pPriority)
                .setFastestInterval(TimeUnit.SECONDS.toMillis(pFastestIntervalSeconds))
                .setInterval(TimeUnit.SECONDS.toMillis(pIntervalSeconds))
                .setSmallestDisplacement(10.0f);
    }

    @NonNull
    private LocationCallback createLocationCallback(@NonNull final ObservableEmitter<Location> emitter) {
        return new LocationCallback() {
            @Override
            public void onLocationResult(final LocationResult pLocationResult) {
                // Only the newest location in a delivered batch is used.
                Location location = pLocationResult.getLastLocation();
                // The subject is updated before emitting, so a subscriber that reads
                // lastKnownLocation inside onNext already sees this fix.
                iLastKnownLocation.onNext(location);
                emitter.onNext(location);
            }
        };
    }

    private boolean isLocationPermissionGranted() {
        // Only fine location is checked here, whereas both services require coarse and fine.
        return PermissionChecker.checkSelfPermission(iContext,
                ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @AnyThread
    @Nullable
    public Location lastKnownLocation() {
        return iLastKnownLocation.getValue();
    }
}
