/*
 * Represents a group read from a Firestore document. The nested mapper pulls the invite code,
 * invite link, creation timestamp and optional name from the document's fields, takes the document
 * ID as the uid, and passes them to the private constructor, which is the only way to build an
 * instance. The constructor rejects a null or empty code, link or uid, so the getters marked
 * non-null hold. Identity rests on the uid alone: two instances with the same uid are equal and
 * hash alike even when their other fields differ.
 */
package com.ralbetix.grouptracker.logic.data.models;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;

import java.util.Date;
import java.util.Locale;

public final class Group {

    @NonNull
    private String iInviteCode;

    @NonNull
    private String iInviteLink;

    /**
     * Milliseconds since the epoch, as the mapper converts them from the Firestore timestamp.
     */
    private long iCreationDate;

    @Nullable
    private String iGroupName;

    @NonNull
    private String iUid;

    private Group(@NonNull String inviteCode, @NonNull String inviteLink, @Nullable String groupName,
                  long creationDate, @NonNull String uid) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(inviteCode));
        Preconditions.checkArgument(!Strings.isNullOrEmpty(inviteLink));
        Preconditions.checkArgument(!Strings.isNullOrEmpty(uid));
        // Uppercasing with a fixed locale gives the same result on every device; under a Turkish
        // default locale, for instance, "i" would become a dotted capital instead of "I".
        iInviteCode = inviteCode.toUpperCase(Locale.ENGLISH);
        iInviteLink = inviteLink;
        iCreationDate = creationDate;
        iGroupName = groupName;
        iUid = uid;
    }

    @NonNull
    public String getInviteCode() {
        return iInviteCode;
    }

    @NonNull
    public String getInviteLink() {
        return iInviteLink;
    }

    public long getCreationDate() {
        return iCreationDate;
    }

    @Nullable
    public String getGroupName() {
        return iGroupName;
    }

    @NonNull
    public String getUid() {
        return iUid;
    }

    @Override
    public String toString() {
        // The uid is left out, and a null name prints as the text "null".
        return MoreObjects.toStringHelper(this)
                .add("code", iInviteCode)
                .add("link", iInviteLink)
                .add("date", new Date(iCreationDate))
                .add("name", String.valueOf(iGroupName))
                .toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null || !(obj instanceof Group)) {
            return false;
        } else {
            Group other = (Group) obj;
            return iUid.equals(other.iUid);
        }
    }

    @Override
    public int hashCode() {
        return iUid.hashCode();
    }

    public static class FirestoreMapper {

        @NonNull
        public static Group map(@NonNull DocumentSnapshot doc) {
            String inviteCode = doc.getString("shortCode");
            String inviteLink = doc.getString("dynamicLink");
            Timestamp timestamp = doc.getTimestamp("creationDate");
            String groupName = doc.getString("name");
            String groupUid = doc.getId();
            if (Strings.isNullOrEmpty(inviteCode)) {
                throw new IllegalStateException("Invite code is missing");
            } else if (Strings.isNullOrEmpty(inviteLink)) {
                throw new IllegalStateException("Invite link is missing");
            } else if (timestamp == null) {
                throw new IllegalStateException("Creation date is missing");
            } else {
                return new Group(inviteCode, inviteLink, groupName, timestamp.toDate().getTime(), groupUid);
            }
        }
    }
}
