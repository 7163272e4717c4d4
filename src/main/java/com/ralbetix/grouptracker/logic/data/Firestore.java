/*
 * Holds Firestore collection and field names, and builds document references from them. The paths
 * are users/{userUid}, groups/{groupUid}, groups/{groupUid}/locations/{locationId} and
 * groups/{groupUid}/requests/{ownerUid}. The class is abstract and has only static members, so it
 * is never instantiated.
 */
package com.ralbetix.grouptracker.logic.data;

import android.support.annotation.NonNull;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;

/**
 * A helper class containing metadata about the remote application database.
 */
public abstract class Firestore {
    public static final String USERS_COLLECTION = "users";
    public static final String GROUPS_COLLECTION = "groups";

    /**
     * Field names inside a document of the users collection.
     */
    public interface User {
        String USER_GROUP_ID = "groupUid";
        String USER_PREDEFINED_AVATAR = "predefinedAvatarId";
        String USER_DISPLAY_NAME = "displayName";
        /**
         * The stored field name differs from the constant's name, so queries must use the
         * constant.
         */
        String USER_FCM_TOKENS = "notificationTokens";
    }

    /**
     * Names of subcollections and fields under a document in the groups collection.
     */
    public interface Group {
        // Subcollection names.
        String MEMBERS_COLLECTION = "members";
        String REQUESTS_COLLECTION = "requests";
        String LOCATIONS_COLLECTION = "locations";

        // Field names.
        String NAME = "name";
        String REQUESTS_ORIGINS = "origins";
        String CREATION_DATE = "creationDate";
        /**
         * The invite code is stored under "shortCode", and the invite link under "dynamicLink".
         */
        String INVITE_CODE = "shortCode";
        String INVITE_LINK = "dynamicLink";
    }

    /**
     * Field names inside a document of a group's locations subcollection.
     */
    public interface Location {
        String LATITUDE = "latitude";
        String LONGITUDE = "longitude";
        String DATE = "date";
        String STALE = "stale";
    }

    @NonNull
    public static DocumentReference getLocationRef(
            @NonNull FirebaseFirestore firestore, @NonNull String groupUid, @NonNull String locationId) {
        return firestore.collection(Firestore.GROUPS_COLLECTION).document(groupUid)
                .collection(Group.LOCATIONS_COLLECTION).document(locationId);
    }

    public static DocumentReference getGroupRef(
            @NonNull FirebaseFirestore firestore, @NonNull String groupUid) {
        return firestore.collection(Firestore.GROUPS_COLLECTION).document(groupUid);
    }

    /**
     * A group's requests subcollection holds one document per owner, keyed by the owner's uid.
     */
    @NonNull
    public static DocumentReference getLocationRequestsRef(
            @NonNull FirebaseFirestore firestore, @NonNull String groupUid, @NonNull String ownerUid) {
        return firestore.collection(Firestore.GROUPS_COLLECTION).document(groupUid)
                .collection(Firestore.Group.REQUESTS_COLLECTION).document(ownerUid);
    }

    @NonNull
    public static DocumentReference getUserRef(
            @NonNull FirebaseFirestore firestore, @NonNull String userUid) {
        return firestore.collection(Firestore.USERS_COLLECTION).document(userUid);
    }
}
