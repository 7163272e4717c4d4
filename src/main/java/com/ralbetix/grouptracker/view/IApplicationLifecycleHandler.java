/*
 * Exposes a stream of booleans reporting whether the application is in the background.
 */
package com.ralbetix.grouptracker.view;

import android.support.annotation.NonNull;

import io.reactivex.Observable;

public interface IApplicationLifecycleHandler {

    @NonNull Observable<Boolean> isApplicationInBackgroundObservable();
}
