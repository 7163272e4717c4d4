/*
 * Shared base for the app's activities. It obtains the FirebaseAuth instance on create and hands
 * out the users service and recent groups repository from MainApplication to fragments that look
 * them up through IServiceLocator. On every start, activities implementing
 * ILocationPermissionRequester ask for fine and coarse location through RxPermissions. When
 * granted, the location polling service is bound; when refused, a toast is shown and the activity
 * finishes. onStop disposes the pending request and unbinds the service, so each start and stop
 * cycle requests and binds anew.
 */
package com.ralbetix.grouptracker.view;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.ralbetix.grouptracker.MainApplication;
import com.ralbetix.grouptracker.R;
import com.ralbetix.grouptracker.logic.LocationPollingService;
import com.ralbetix.grouptracker.logic.RecentGroupsRepository;
import com.ralbetix.grouptracker.logic.data.IServiceLocator;
import com.ralbetix.grouptracker.logic.data.UsersService;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;

@SuppressWarnings("WeakerAccess")
abstract class BaseActivity extends AppCompatActivity implements IServiceLocator {

    /**
     * Starts as an empty disposable so onStop and requestPermissionsIfNeeded can dispose it
     * without a null check, including in activities that never request permissions.
     */
    @NonNull
    private Disposable iPermissionsRequestSubscription = Disposables.empty();

    /**
     * Non-null only while the service is bound; onStop relies on this to skip unbinding when no
     * binding was made.
     */
    @Nullable
    private ServiceConnection iLocationPollingServiceConnection;

    protected FirebaseAuth iAuth;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        iAuth = FirebaseAuth.getInstance();
    }

    @Override
    protected void onStart() {

        super.onStart();
        requestPermissionsIfNeeded();
    }

    @Override
    protected void onStop() {

        // Stop location polling service if it was bound.
        iPermissionsRequestSubscription.dispose();

        // Android rejects unbinding a connection that is not registered, so the field is checked
        // here and nulled right after unbinding.
        if(iLocationPollingServiceConnection != null) {
            unbindService(iLocationPollingServiceConnection);
            iLocationPollingServiceConnection = null;
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    @Override
    @NonNull
    public UsersService getUsersService() {

        return MainApplication.from(this).getUsersService();
    }

    @Override
    @NonNull
    public RecentGroupsRepository getRecentGroupsRepository() {

        return MainApplication.from(this).getRecentGroupsRepository();
    }

    /**
     * Returns the support action bar and throws IllegalStateException instead of returning null
     * when none exists, so callers can use the result directly.
     */
    @NonNull
    protected final ActionBar requireActionBar() {

        ActionBar actionBar = getSupportActionBar();

        if(actionBar == null) {
            throw new IllegalStateException("Action bar is null");
        }
        return actionBar;
    }

    private void startLocationPollingService() {

        // Both callbacks are empty: the binding with BIND_AUTO_CREATE creates the service and
        // keeps it alive while bound, and the returned binder is not used here.
        iLocationPollingServiceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {

            }

            @Override
            public void onServiceDisconnected(ComponentName className) {

            }
        };
        bindService(new Intent(this, LocationPollingService.class), iLocationPollingServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void requestPermissionsIfNeeded() {

        // Only activities marked as location permission requesters ask for location permissions.
        if (!(this instanceof ILocationPermissionRequester)) {

            return;
        }
        // Disposes any earlier request so a restart does not leave two permission flows subscribed
        // at once.
        iPermissionsRequestSubscription.dispose();

        // RxPermissions emits one boolean for both permissions together. flatMap turns false into
        // an error so that refusal and other failures both reach the error branch.
        iPermissionsRequestSubscription = new RxPermissions(this)
                .request(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                .flatMap(granted -> {

                    if (granted) {

                        return Observable.just(true);
                    }
                    else {

                        return Observable.error(new RuntimeException("Location permissions are not granted"));
                    }
                })
                .subscribe(granted -> {

                    startLocationPollingService();
                }, error -> {

                    // Without location permissions the activity cannot work, so it is closed.
                    Toast.makeText(this, R.string.error_runtime_permissions_revoked, Toast.LENGTH_LONG).show();
                    finish();
                });
    }
}
