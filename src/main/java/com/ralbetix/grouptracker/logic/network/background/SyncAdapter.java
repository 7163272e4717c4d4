/*
 * Background sync that uploads the device's current location. onPerformSync reads the location,
 * fetches the current user once, and saves the location under that user's group uid, blocking the
 * sync thread on a latch until the save completes or fails. performSync asks the framework for an
 * immediate manual sync of the app account, which leads back to onPerformSync. SyncService creates
 * the instance.
 */
package com.ralbetix.grouptracker.logic.network.background;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.location.Location;
import android.os.Bundle;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.ralbetix.grouptracker.R;
import com.ralbetix.grouptracker.helpers.LocationsHelper;
import com.ralbetix.grouptracker.logic.data.UsersService;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.concurrent.CountDownLatch;

import timber.log.Timber;

public class SyncAdapter extends AbstractThreadedSyncAdapter {

    private final UsersService iUsersService;

    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        // Firebase is initialised before the Firestore and Auth instances are requested, because
        // getInstance needs an initialised default app.
        FirebaseApp.initializeApp(context);
        iUsersService = new UsersService(context, FirebaseFirestore.getInstance(), FirebaseAuth.getInstance());
    }

    @Override
    public void onPerformSync(Account account, Bundle bundle, String authority, ContentProviderClient contentProvider, SyncResult syncResult) {
        // The framework treats a sync as finished once onPerformSync returns, so the latch holds
        // the thread until one of the callbacks counts down.
        final CountDownLatch counter = new CountDownLatch(1);
        final Location currentLoc = LocationsHelper.getCurrentLocation(getContext());
        // take(1) limits the chain to the first user emission so that it can complete. The user's
        // group uid selects where the location is saved.
        iUsersService.getCurrentUser(false)
                .take(1)
                .flatMapCompletable(user -> iUsersService.saveLocation(user.getGroupUid(), currentLoc))
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                            Timber.i("Sync success for lat:%s and long:%s", String.valueOf(currentLoc.getLatitude()),
                                    String.valueOf(currentLoc.getLongitude()));
                            syncResult.tooManyRetries = false;
                            counter.countDown();
                        },
                        throwable -> {
                            Timber.i("Sync failure for lat:%s and long:%s", String.valueOf(currentLoc.getLatitude()),
                                    String.valueOf(currentLoc.getLongitude()));
                            // A non-zero I/O exception count marks the result as a soft error, so
                            // the framework may retry later.
                            syncResult.stats.numIoExceptions++;
                            syncResult.stats.numConflictDetectedExceptions++;
                            counter.countDown();
                        });
        try {
            counter.await();
        } catch (InterruptedException e) {
            // If interrupted, the wait ends and the method returns, possibly before either
            // callback has recorded an outcome.
            Timber.e(e);
        }
    }

    /**
     * The location argument is only logged, and onPerformSync reads the current location again.
     * The manual and expedited flags ask the framework to run the sync now.
     */
    public static void performSync(Context context, Location location) {
        Timber.i("Sync requested for lat:%s and long:%s", String.valueOf(location.getLatitude()),
                String.valueOf(location.getLongitude()));
        Bundle settingsBundle = new Bundle();
        settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ContentResolver.requestSync(AccountGeneral.getAccount(context),
                context.getString(R.string.content_authority),
                settingsBundle);
    }
}
