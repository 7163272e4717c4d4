/*
 * Watches the sign-in state and starts the balanced accuracy polling service when a signed-in user
 * with a group has granted location permissions and the app goes to background. start registers an
 * auth listener, or calls it again if it is already registered, and its callback rebuilds the
 * subscription each time a user is signed in. stop removes the listener and disposes the
 * subscription; errors in the stream are only logged.
 */
package com.ralbetix.grouptracker.logic;

import android.Manifest;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;

import com.google.common.base.Strings;
import com.google.firebase.auth.FirebaseAuth;
import com.ralbetix.grouptracker.MainApplication;
import com.ralbetix.grouptracker.logic.data.UsersService;
import com.ralbetix.grouptracker.logic.data.models.User;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;

import timber.log.Timber;

/**
 * Class handler for balanced accuracy location service starting handling.
 */
public class BalancedServiceStarter {

    private final Context iContext;

    private final FirebaseAuth iAuth;

    private final UsersService iUsersService;

    /**
     * Null means not registered. registerAuthListener and unregisterAuthListener keep at most one
     * listener registered.
     */
    @Nullable
    private FirebaseAuth.AuthStateListener iAuthStateListener = null;

    private Disposable iLocationRequestServiceSubscription = Disposables.empty();

    private final MainApplication.ActivityLifecycleHandler iUiLifecycleHandler;

    public BalancedServiceStarter(@NonNull Context aContext,
                                  @NonNull FirebaseAuth auth,
                                  @NonNull UsersService usersService,
                                  @NonNull MainApplication.ActivityLifecycleHandler lifecycleHandler) {
        // Wrapped context, used for the permission checks and to start the service.
        iContext = new ContextWrapper(aContext);
        iAuth = auth;
        iUsersService = usersService;
        iUiLifecycleHandler = lifecycleHandler;
    }

    public void start() {
        registerAuthListener();
    }

    public void stop() {
        unregisterAuthListener();
        iLocationRequestServiceSubscription.dispose();
    }

    private void handleAuthenticationStateChanged() {
        if (iAuth.getCurrentUser() != null) {
            startBalancedAccuracyService();
        }
    }

    private void startBalancedAccuracyService() {
        Flowable<Boolean> backgroundFlowable =
                iUiLifecycleHandler.isApplicationInBackgroundObservable()
                        .filter(isInBackground -> isInBackground)
                        .toFlowable(BackpressureStrategy.LATEST);
        Flowable<User> currentUserFlowable = iUsersService.getCurrentUser(false);

        Flowable<User> locationServiceRequest = Flowable
                .combineLatest(currentUserFlowable, backgroundFlowable, (user, isInBackground) -> user);

        // Drops the earlier subscription so each sign-in callback leaves only one running.
        iLocationRequestServiceSubscription.dispose();
        iLocationRequestServiceSubscription = locationServiceRequest
                .filter(user -> !Strings.isNullOrEmpty(user.getGroupUid()))
                .filter(user -> areLocationPermissionsGranted())
                .subscribe(user ->  BalancedAccuracyLocationPollingService.startService(iContext),
                        error -> Timber.e(error, "Failed to get the user's group"));
    }

    private void registerAuthListener() {
        if (iAuthStateListener == null) {
            iAuthStateListener = auth -> handleAuthenticationStateChanged();
            iAuth.addAuthStateListener(iAuthStateListener);
        } else {
            // Already registered: calling the listener directly checks the current state again and
            // rebuilds the subscription if a user is signed in.
            iAuthStateListener.onAuthStateChanged(iAuth);
        }
    }

    private void unregisterAuthListener() {
        if (iAuthStateListener != null) {
            iAuth.removeAuthStateListener(iAuthStateListener);
            iAuthStateListener = null;
        }
    }

    private boolean areLocationPermissionsGranted() {
        return ContextCompat.checkSelfPermission(iContext,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                &&
                ContextCompat.checkSelfPermission(iContext,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
}
