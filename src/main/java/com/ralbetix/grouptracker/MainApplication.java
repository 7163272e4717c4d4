/*
 * Sets up the app-wide services when the process starts and hands them to the rest of the app
 * through the service locator and lifecycle interfaces. onCreate does nothing in the LeakCanary
 * analyzer process. Otherwise it applies Firestore settings, then builds the users service, the
 * recent-groups repository, the activity lifecycle handler, the service starter and the remote
 * configuration, and finally creates the sync account. The nested ActivityLifecycleHandler counts
 * started and stopped activities to publish whether the app is in the background, and the service
 * starter receives that same handler instance. All getters return fields that stay null until
 * onCreate assigns them.
 */
package com.ralbetix.grouptracker;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.multidex.MultiDexApplication;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreSettings;
import com.ralbetix.grouptracker.helpers.LogbackFileTimberTree;
import com.ralbetix.grouptracker.logic.BalancedServiceStarter;
import com.ralbetix.grouptracker.logic.FirebaseRemoteConfiguration;
import com.ralbetix.grouptracker.logic.RecentGroupsRepository;
import com.ralbetix.grouptracker.logic.data.IServiceLocator;
import com.ralbetix.grouptracker.logic.data.UsersService;
import com.ralbetix.grouptracker.logic.network.background.AccountGeneral;
import com.ralbetix.grouptracker.view.IApplicationLifecycleHandler;
import com.squareup.leakcanary.LeakCanary;

import io.reactivex.Observable;
import io.reactivex.subjects.ReplaySubject;

import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class MainApplication extends MultiDexApplication implements  IServiceLocator,
        IApplicationLifecycleHandler {
    private UsersService iUsersService;
    private RecentGroupsRepository iRecentGroupsRepository;
    private ActivityLifecycleHandler iActivityLifecycleHandler;
    private BalancedServiceStarter iBalancedServiceStarter;
    private FirebaseRemoteConfiguration iConfiguration;

    /**
     * Casts the application context, so it throws ClassCastException if the running Application is
     * not a MainApplication.
     */
    public static MainApplication from(@NonNull Context ctx) {
        return (MainApplication) ctx.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Returning here leaves every service field null in the analyzer process.
        if (LeakCanary.isInAnalyzerProcess(this)) {
            // This process is dedicated to LeakCanary for heap analysis.
            // You should not init your app in this process.
            return;
        }
        LeakCanary.install(this);
        if (BuildConfig.TIMBER_LOGGING_ENABLED) {
            Timber.plant(new LogbackFileTimberTree(this));
        }

        // Runs before UsersService receives the Firestore instance, so timestamp and
        // offline-persistence settings are in place before any Firestore use.
        configureFirestore();

        iUsersService = new UsersService(this,
                FirebaseFirestore.getInstance(),
                FirebaseAuth.getInstance());

        iRecentGroupsRepository = new RecentGroupsRepository(this);

        iActivityLifecycleHandler = new ActivityLifecycleHandler();
        // The starter shares the same lifecycle handler that is registered below, so it sees the
        // same background state the getters expose.
        iBalancedServiceStarter = new BalancedServiceStarter(this, FirebaseAuth.getInstance(), iUsersService,
                iActivityLifecycleHandler);
        // Registration must happen here, or the start/stop counters would never change and the
        // background flag would stay at its initial true.
        registerActivityLifecycleCallbacks(iActivityLifecycleHandler);

        iBalancedServiceStarter.start();

        iConfiguration = new FirebaseRemoteConfiguration();
        registerActivityLifecycleCallbacks(iActivityLifecycleHandler);
        iConfiguration.fetchConfigCached();

        AccountGeneral.createSyncAccount(this);
    }

    @NonNull
    @Override
    public UsersService getUsersService() {
        return iUsersService;
    }

    @NonNull
    @Override
    public RecentGroupsRepository getRecentGroupsRepository() {
        return iRecentGroupsRepository;
    }

    @NonNull
    @Override
    public Observable<Boolean> isApplicationInBackgroundObservable() {
        return iActivityLifecycleHandler.isApplicationInBackgroundObservable();
    }

    @NonNull
    public FirebaseRemoteConfiguration getConfiguration() {
        return iConfiguration;
    }

    private static void configureFirestore() {
        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder()
                .setTimestampsInSnapshotsEnabled(true)
                .setPersistenceEnabled(true)
                .build();
        firestore.setFirestoreSettings(settings);
    }

    /**
     * The app counts as in the background exactly when started and stopped counts are equal.
     * Example: A starts (1,0) false; B starts (2,0) false; A stops (2,1) false; B stops (2,2)
     * true. The counters only ever grow, so only their equality matters.
     */
    public static class ActivityLifecycleHandler implements Application.ActivityLifecycleCallbacks {
        /**
         * A size-one replay keeps just the latest flag, so a new subscriber gets the current state
         * at once.
         */
        private final ReplaySubject<Boolean> iIsAppInBackgroundSubject = ReplaySubject.createWithSize(1);
        private int iNumberOfStartedActivities;
        private int iNumberOfStoppedActivities;

        public ActivityLifecycleHandler() {
            // Both counters are zero here, so the first value emitted is true.
            iIsAppInBackgroundSubject.onNext(iNumberOfStartedActivities == iNumberOfStoppedActivities);
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {
            ++iNumberOfStartedActivities;
            iIsAppInBackgroundSubject.onNext(iNumberOfStartedActivities == iNumberOfStoppedActivities);
        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
            ++iNumberOfStoppedActivities;
            iIsAppInBackgroundSubject.onNext(iNumberOfStartedActivities == iNumberOfStoppedActivities);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }

        @NonNull
        public Observable<Boolean> isApplicationInBackgroundObservable() {
            // throttleLast emits only the last flag in each 100 ms window, on RxJava's computation
            // scheduler by default, so brief flips during activity transitions are smoothed.
            // distinctUntilChanged drops repeats. replay(1).refCount shares one upstream among all
            // subscribers while at least one stays subscribed.
            return iIsAppInBackgroundSubject
                    .throttleLast(100, TimeUnit.MILLISECONDS)
                    .distinctUntilChanged()
                    .replay(1)  // Sharing the last value across subscribers and inform the values immediately.
                    .refCount();
        }
    }
}
