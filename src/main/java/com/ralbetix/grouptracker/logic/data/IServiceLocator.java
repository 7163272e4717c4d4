/*
 * Gives access to the users service and the recent-groups repository. Neither getter may return
 * null.
 */
package com.ralbetix.grouptracker.logic.data;

import android.support.annotation.NonNull;

import com.ralbetix.grouptracker.logic.RecentGroupsRepository;

public interface IServiceLocator {

    @NonNull
    UsersService getUsersService();

    @NonNull
    RecentGroupsRepository getRecentGroupsRepository();
}
