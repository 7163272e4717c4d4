/*
 * Registers the single app-specific account that the sync framework needs and schedules hourly
 * background syncs for the content authority.
 */
package com.ralbetix.grouptracker.logic.network.background;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncRequest;
import android.os.Build;
import android.os.Bundle;

import com.ralbetix.grouptracker.R;

public final class AccountGeneral {

    /**
     * Built from string resources, so every call yields an Account equal to the one registered;
     * SyncAdapter.performSync relies on this to target it.
     */
    public static Account getAccount(Context context) {
        return new Account(context.getString(R.string.app_name), context.getString(R.string.account_type));
    }

    public static void createSyncAccount(Context context) {
        Account account = getAccount(context);
        AccountManager manager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        // addAccountExplicitly returns false when the account already exists, so sync settings and
        // the periodic schedule are set up only on the first successful add.
        if (manager.addAccountExplicitly(account, null, null)) {
            String authority = context.getString(R.string.content_authority);
            ContentResolver.setIsSyncable(account, authority, 1);
            ContentResolver.setSyncAutomatically(account, authority, true);
            Bundle extras = new Bundle();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // From KitKat on, a SyncRequest takes both an interval and a flex window; here
                // both are 3600 seconds, one hour.
                ContentResolver.requestSync(
                        new SyncRequest.Builder()
                                .syncPeriodic(3600, 3600)
                                .setSyncAdapter(account, authority)
                                .setExtras(new Bundle())
                                .build());
            } else {
                // Older versions take only the period, in seconds.
                ContentResolver.addPeriodicSync(account, authority, extras, 3600L);
            }
        }
    }
}
