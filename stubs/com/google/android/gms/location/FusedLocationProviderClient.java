// Stand-in for Google Play services' FusedLocationProviderClient (the fused provider lives in the
// Google Play services app, which these machines don't have): hands each request on to
// android.location.LocationManager. PRIORITY_HIGH_ACCURACY uses GPS_PROVIDER and any other
// priority NETWORK_PROVIDER, with the request's interval and smallest displacement. Fixes reach
// the callback on the given looper as a LocationResult. Updates stop after the expiration
// duration, if one was set, or on removeLocationUpdates. Without a location permission the
// returned Task fails with a SecurityException instead of throwing.
package com.google.android.gms.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {
    private final Context iContext;
    private final LocationManager iLocationManager;
    private final Map<LocationCallback, Registration> iRegistrations = new HashMap<>();

    public FusedLocationProviderClient(@NonNull Context context) {
        iContext = context;
        iLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Registering a callback again replaces its earlier request. */
    @NonNull
    public synchronized Task<Void> requestLocationUpdates(@NonNull LocationRequest request,
                                                         @NonNull LocationCallback callback,
                                                         @NonNull Looper looper) {
        removeLocationUpdates(callback);
        String provider = request.iPriority == LocationRequest.PRIORITY_HIGH_ACCURACY
            ? LocationManager.GPS_PROVIDER
            : LocationManager.NETWORK_PROVIDER;
        Registration registration = new Registration(callback, new Handler(looper));
        try {
            if (!hasLocationPermission()) {
                throw new SecurityException("Client must have ACCESS_COARSE_LOCATION or "
                    + "ACCESS_FINE_LOCATION permission to request location updates.");
            }
            iLocationManager.requestLocationUpdates(provider, request.iInterval,
                request.iSmallestDisplacement, registration, looper);
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
        iRegistrations.put(callback, registration);
        if (request.iExpirationTime != Long.MAX_VALUE) {
            long delay = Math.max(0, request.iExpirationTime - SystemClock.elapsedRealtime());
            registration.iHandler.postDelayed(registration, delay);
        }
        return Tasks.forResult(null);
    }

    @NonNull
    public synchronized Task<Void> removeLocationUpdates(@NonNull LocationCallback callback) {
        Registration registration = iRegistrations.remove(callback);
        if (registration != null) {
            registration.iHandler.removeCallbacks(registration);
            iLocationManager.removeUpdates(registration);
        }
        return Tasks.forResult(null);
    }

    private synchronized boolean isRegistered(@NonNull Registration registration) {
        return iRegistrations.get(registration.iCallback) == registration;
    }

    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(iContext, Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(iContext, Manifest.permission.ACCESS_COARSE_LOCATION)
            == PackageManager.PERMISSION_GRANTED;
    }

    /** The LocationManager listener of one callback; run() is its expiration. */
    private final class Registration implements LocationListener, Runnable {
        private final LocationCallback iCallback;
        private final Handler iHandler;

        Registration(@NonNull LocationCallback callback, @NonNull Handler handler) {
            iCallback = callback;
            iHandler = handler;
        }

        @Override
        public void onLocationChanged(@NonNull Location location) {
            onLocationChanged(Collections.singletonList(location));
        }

        @Override
        public void onLocationChanged(@NonNull List<Location> locations) {
            // A fix already queued on the looper is dropped once the callback was removed.
            if (!locations.isEmpty() && isRegistered(this)) {
                iCallback.onLocationResult(new LocationResult(locations));
            }
        }

        @Override
        public void run() {
            if (isRegistered(this)) {
                removeLocationUpdates(iCallback);
            }
        }
    }
}
