/*
 * Checks the app's background sync and file logging. The first test inspects what app start left
 * behind: one sync account of the app's type, syncable, with one hourly periodic sync, and an
 * authenticator service the platform can bind to. The second test stores a GPS fix and requests a
 * sync through SyncAdapter.performSync. It then runs that sync as the system would, through
 * runSync, which binds SyncService and calls startSync on the hidden ISyncAdapter interface by
 * reflection, and waits for the location document. The third test plants a logging tree and waits
 * for a line in the log file, then uproots every tree and resets logback.
 */
package com.ralbetix.grouptracker;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.PeriodicSync;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Process;

import com.google.firebase.firestore.DocumentSnapshot;
import com.ralbetix.grouptracker.helpers.LocationsHelper;
import com.ralbetix.grouptracker.helpers.LogbackFileTimberTree;
import com.ralbetix.grouptracker.logic.network.background.AccountGeneral;
import com.ralbetix.grouptracker.logic.network.background.AuthenticatorService;
import com.ralbetix.grouptracker.logic.network.background.SyncAdapter;
import com.ralbetix.grouptracker.logic.network.background.SyncService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import ch.qos.logback.classic.LoggerContext;
import timber.log.Timber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Sync and file logging.
 */
public class SyncAndLoggingJobsTest extends AppTest {

    @Test
    public void syncAccountIsCreatedAtStartWithItsAuthenticator() throws Exception {
        // Nothing in this test creates the account, so the one found must come from app start.
        Account[] accounts = AccountManager.get(iApp).getAccountsByType(iApp.getString(R.string.account_type));
        assertEquals(1, accounts.length);
        String authority = iApp.getString(R.string.content_authority);
        // 1 means syncable; 0 would mean not syncable, and a negative value unknown.
        assertEquals(1, ContentResolver.getIsSyncable(accounts[0], authority));
        List<PeriodicSync> periodic = ContentResolver.getPeriodicSyncs(accounts[0], authority);
        assertEquals(1, periodic.size());
        // The period is in seconds, so 3600 is one hour.
        assertEquals(3600, periodic.get(0).period);

        // Resolving this action checks that the manifest declares AuthenticatorService for the
        // intent the account manager binds with.
        Intent bind = new Intent("android.accounts.AccountAuthenticator").setPackage(iApp.getPackageName());
        assertEquals(AuthenticatorService.class.getName(),
                iApp.getPackageManager().resolveService(bind, 0).serviceInfo.name);
        IBinder binder = Robolectric.buildService(AuthenticatorService.class, bind).create().get().onBind(bind);
        // This descriptor shows that onBind returned an account authenticator's binder, not null
        // or another interface.
        assertEquals("android.accounts.IAccountAuthenticator", binder.getInterfaceDescriptor());
    }

    @Test
    public void failedUploadRequestsASyncThatSavesTheLastStoredLocation() throws Exception {
        String groupUid = createGroup(signUp());
        Location fix = new Location("gps");
        // These values are compared with zero tolerance below, so they must pass through storage
        // and sync unchanged.
        fix.setLatitude(35.7);
        fix.setLongitude(139.7);
        fix.setTime(System.currentTimeMillis());
        // As the polling services do: the fix is stored, its upload fails, a sync is requested.
        LocationsHelper.saveCurrentLocation(iApp, fix);
        SyncAdapter.performSync(iApp, fix);
        String authority = iApp.getString(R.string.content_authority);
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(AccountGeneral.getAccount(iApp), authority);
        assertEquals(1, status.syncRequests);
        // The expedited extra asks the sync manager to run the sync at once.
        assertTrue(status.syncExtras.getBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED));

        // ShadowContentResolver only records requests and runs no adapter, so the test runs the
        // sync itself.
        runSync(authority);
        String path = "groups/" + groupUid + "/locations/" + uid();
        waitFor("the synced location", () -> document(path).exists());
        DocumentSnapshot location = document(path);
        assertEquals(35.7, location.getDouble("latitude"), 0);
        assertEquals(139.7, location.getDouble("longitude"), 0);
        // The stored date is the fix's own time in milliseconds, not the time of the sync.
        assertEquals(fix.getTime(), location.getTimestamp("date").toDate().getTime());
    }

    @Test
    public void fileLoggingIsOffInThisBuildAndAPlantedTreeWritesTheLogFile() throws Exception {
        // No tree is planted at start, which is what file logging being off in this build means
        // here.
        assertEquals(0, Timber.treeCount());

        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                iApp.getPackageName());
        Timber.plant(new LogbackFileTimberTree(iApp));
        try {
            // Used only as a call that logs "cached config fetched" through Timber.
            MainApplication.from(iApp).getConfiguration().fetchConfigCached();
            File log = new File(folder, "logs-latest.txt");
            waitFor("the app's line in the log file", () -> log.exists() && read(log).contains("cached config fetched"));
        } finally {
            // Uprooting keeps later tests at zero trees, as the first assertion of this test
            // expects, and the reset makes logback stop and drop its appenders.
            Timber.uprootAll();
            ((LoggerContext) org.slf4j.LoggerFactory.getILoggerFactory()).reset();
        }
    }

    /**
     * Runs a sync as the platform's sync manager does: a system call to SyncService's adapter
     * binder, which performs the sync on a sync thread.
     */
    private void runSync(String authority) throws Exception {
        // Makes the binder call appear to come from the system uid, as the sync manager's calls
        // do.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        IBinder binder = Robolectric.buildService(SyncService.class).create().get()
                .onBind(new Intent("android.content.SyncAdapter"));
        // ISyncAdapter is hidden from the SDK, so asInterface and startSync are reached by
        // reflection; for a binder in the same process asInterface returns the local
        // implementation.
        Object adapter = Class.forName("android.content.ISyncAdapter$Stub")
                .getMethod("asInterface", IBinder.class).invoke(null, binder);
        // startSync takes a sync context, the authority, the account and the extras; no sync
        // context is given here.
        adapter.getClass().getMethod("startSync", Class.forName("android.content.ISyncContext"),
                        String.class, Account.class, Bundle.class)
                .invoke(adapter, null, authority, AccountGeneral.getAccount(iApp), new Bundle());
    }

    private static String read(File file) {
        try {
            // A read failure becomes an AssertionError, so callers handle no checked exception.
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
