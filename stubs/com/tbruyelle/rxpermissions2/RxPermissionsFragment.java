// Stand-in for the RxPermissions library's headless fragment (the library is not available
// here): it calls requestPermissions with its own request code for each request and completes
// that request's subject from onRequestPermissionsResult. The host FragmentActivity routes
// activity.onRequestPermissionsResult to it.
package com.tbruyelle.rxpermissions2;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.SparseArray;

import io.reactivex.Observable;
import io.reactivex.subjects.AsyncSubject;

public class RxPermissionsFragment extends Fragment {
    private final SparseArray<AsyncSubject<Boolean>> iResults = new SparseArray<>();
    /** Requests made before the fragment was attached, asked for in onAttach. */
    private final SparseArray<String[]> iWaitingRequests = new SparseArray<>();
    /** Fragment request codes must fit in 16 bits. */
    private int iNextRequestCode = 1;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pending requests survive a configuration change.
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        for (int i = 0; i < iWaitingRequests.size(); i++) {
            requestPermissions(iWaitingRequests.valueAt(i), iWaitingRequests.keyAt(i));
        }
        iWaitingRequests.clear();
    }

    @NonNull
    Observable<Boolean> request(@NonNull String[] permissions) {
        int requestCode = iNextRequestCode;
        iNextRequestCode = iNextRequestCode % 0xffff + 1;
        AsyncSubject<Boolean> result = AsyncSubject.create();
        iResults.put(requestCode, result);
        if (isAdded()) {
            requestPermissions(permissions, requestCode);
        } else {
            iWaitingRequests.put(requestCode, permissions);
        }
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        AsyncSubject<Boolean> result = iResults.get(requestCode);
        if (result == null) {
            return;
        }
        iResults.remove(requestCode);
        // Empty results mean the request was interrupted, which counts as not granted.
        boolean granted = grantResults.length > 0;
        for (int grantResult : grantResults) {
            granted &= grantResult == PackageManager.PERMISSION_GRANTED;
        }
        result.onNext(granted);
        result.onComplete();
    }
}
