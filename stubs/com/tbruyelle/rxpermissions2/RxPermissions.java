// Stand-in for the RxPermissions library (not available here): request(..) emits true at once
// when every permission is already granted. Otherwise a headless RxPermissionsFragment asks the
// activity for them and the single emitted Boolean says whether all were granted.
package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;

import io.reactivex.Observable;

public class RxPermissions {
    static final String TAG = "RxPermissions";

    private final FragmentActivity iActivity;

    public RxPermissions(@NonNull FragmentActivity activity) {
        iActivity = activity;
    }

    /** Checks and asks on subscription, which must happen on the main thread. */
    @NonNull
    public Observable<Boolean> request(final String... permissions) {
        return Observable.defer(() -> isGranted(permissions)
            ? Observable.just(true)
            : getFragment().request(permissions));
    }

    private boolean isGranted(@NonNull String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(iActivity, permission)
                != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @NonNull
    private RxPermissionsFragment getFragment() {
        FragmentManager manager = iActivity.getSupportFragmentManager();
        RxPermissionsFragment fragment = (RxPermissionsFragment) manager.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new RxPermissionsFragment();
            try {
                manager.beginTransaction().add(fragment, TAG).commitNow();
            } catch (IllegalStateException e) {
                // The manager is running a transaction, e.g. this is called from a fragment's
                // onViewCreated. The fragment is then added right after it and asks once attached.
                manager.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
            }
        }
        return fragment;
    }
}
