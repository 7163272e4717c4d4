/*
 * Bound service that exposes the account authenticator to the system. The authenticator is created
 * in onCreate, which the platform runs before onBind, so onBind finds it already set.
 */
package com.ralbetix.grouptracker.logic.network.background;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

public class AuthenticatorService extends Service {

    private AccountAuthenticator iAuthenticator;

    @Override
    public void onCreate() {
        iAuthenticator = new AccountAuthenticator(this);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return iAuthenticator.getIBinder();
    }
}
