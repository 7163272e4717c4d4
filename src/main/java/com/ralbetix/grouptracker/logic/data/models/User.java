/*
 * Holds a user's profile: the uid, an optional display name, an avatar id, and the uid of the
 * group the user belongs to, if any. The nested mapper builds one from a Firestore document, using
 * the document ID as the uid and requiring only the avatar field. The display name, avatar and
 * group can be changed later through setters. The avatar id must be non-empty at construction and
 * on every set, while the name and group may be set to null. Equality is not overridden, so two
 * instances are equal only when they are the same object.
 */
package com.ralbetix.grouptracker.logic.data.models;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.firebase.firestore.DocumentSnapshot;

public final class User {

    @NonNull
    private String iUid;

    @Nullable
    private String iDisplayName;

    @NonNull
    private String iPredefinedAvatarId;

    @Nullable
    private String iGroupUid;

    /**
     * Creates a user with no display name and no group.
     */
    public User(@NonNull String uid, @NonNull String predefinedAvatarId) {
        this(uid, null, predefinedAvatarId, null);
    }

    public User(@NonNull String uid, @Nullable String displayName, @NonNull String predefinedAvatarId,
                @Nullable String groupUid) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(uid));
        Preconditions.checkArgument(!Strings.isNullOrEmpty(predefinedAvatarId));
        iUid = uid;
        iDisplayName = displayName;
        iPredefinedAvatarId = predefinedAvatarId;
        iGroupUid = groupUid;
    }

    @NonNull
    public String getUid() {
        return iUid;
    }

    @Nullable
    public String getDisplayName() {
        return iDisplayName;
    }

    public void setDisplayName(@Nullable String displayName) {
        iDisplayName = displayName;
    }

    @NonNull
    public String getPredefinedAvatarId() {
        return iPredefinedAvatarId;
    }

    public void setPredefinedAvatarId(@NonNull String predefinedAvatarId) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(predefinedAvatarId));
        iPredefinedAvatarId = predefinedAvatarId;
    }

    @Nullable
    public String getGroupUid() {
        return iGroupUid;
    }

    public void setGroupUid(@Nullable String groupUid) {
        iGroupUid = groupUid;
    }


    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("avatar", iPredefinedAvatarId)
                .add("name", iDisplayName)
                .add("group", iGroupUid)
                .toString();
    }

    public static class FirestoreMapper {

        @NonNull
        public static User map(@NonNull DocumentSnapshot doc) {
            String predefinedAvatarId = doc.getString("predefinedAvatarId");
            if (Strings.isNullOrEmpty(predefinedAvatarId)) {
                throw new IllegalStateException("Avatar ID is missing");
            } else {
                String displayName = doc.getString("displayName");
                String groupUid = doc.getString("groupUid");
                return new User(doc.getId(), displayName, predefinedAvatarId, groupUid);
            }
        }
    }
}
