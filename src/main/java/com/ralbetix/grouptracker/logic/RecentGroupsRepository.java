/*
 * Keeps up to ten recent group names in a private SharedPreferences file as one string set. Reads
 * copy the set into a list, and writes turn a list back into a HashSet. As a result, order is not
 * preserved and duplicate names collapse into one.
 */
package com.ralbetix.grouptracker.logic;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RecentGroupsRepository {
    private static final int MAX_GROUPS_COUNT = 10;
    private static final String RECENT_GROUPS = "recent_groups";
    private static final String RECENT_GROUPS_KEY = "recent";

    private final SharedPreferences iSharedPreferences;

    public RecentGroupsRepository(@NonNull Context context) {
        iSharedPreferences = context.getSharedPreferences(RECENT_GROUPS, Context.MODE_PRIVATE);
    }

    public List<String> getRecentGroups() {
        // When nothing has been stored yet, this returns an empty set, which produces an empty
        // list.
        Set<String> recentGroups = iSharedPreferences.getStringSet(RECENT_GROUPS_KEY, new HashSet<String>());
        // Copying into a new list means callers can change the list without touching the set
        // returned by preferences.
        return Lists.newArrayList(recentGroups);
    }

    public void setRecentGroups(List<String> recentGroups) {
        iSharedPreferences.edit()
                .putStringSet(RECENT_GROUPS_KEY, Sets.newHashSet(recentGroups))
                .apply();
    }

    public void addGroupToRecent(@NonNull String groupName) {
        List<String> recents = getRecentGroups();

        // A name that is already stored causes no write at all.
        if (recents.contains(groupName)) {
            return;
        }

        // At ten entries, this drops whichever name the set's iteration order puts last, so the
        // stored count stays at ten after the add.
        if (recents.size() == MAX_GROUPS_COUNT) {
            recents.remove(recents.get(recents.size() - 1));
        }

        recents.add(groupName);

        iSharedPreferences.edit()
                .putStringSet(RECENT_GROUPS_KEY, Sets.newHashSet(recents))
                .apply();
    }
}
