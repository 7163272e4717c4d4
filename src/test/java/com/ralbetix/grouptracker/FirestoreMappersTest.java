/*
 * Checks how the Group, User and UserLocation FirestoreMapper turn stored documents into models;
 * each document is written with AppTest.write and read back, so the mappers get real
 * DocumentSnapshots. For every required field the document is written again with just that field
 * left out, and the mapper must throw IllegalStateException. Optional fields come back null, and
 * the document id becomes the model's uid.
 */
package com.ralbetix.grouptracker;

import com.google.common.collect.ImmutableMap;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.ralbetix.grouptracker.logic.data.models.Group;
import com.ralbetix.grouptracker.logic.data.models.User;
import com.ralbetix.grouptracker.logic.data.models.UserLocation;

import org.junit.Test;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The model mappers' rules for documents the server wrote: required fields, and the "stale" field
 * of a location.
 */
public class FirestoreMappersTest extends AppTest {

    /**
     * The keys here drive the missing-field loop below, so any field added to this map is also
     * checked as required.
     */
    private static final Map<String, Object> GROUP = ImmutableMap.of("shortCode", "AB12CD",
            "dynamicLink", "https://links.example/?link=x", "creationDate", new Timestamp(new Date()));
    /**
     * Same for a location: each of these three keys is left out in turn below.
     */
    private static final Map<String, Object> LOCATION = ImmutableMap.of("latitude", 1.5,
            "longitude", 2.5, "date", new Timestamp(new Date()));

    @Test
    public void groupNeedsCodeLinkAndCreationDate() {
        Group group = Group.FirestoreMapper.map(written("groups/g1", GROUP, null));
        assertEquals("AB12CD", group.getInviteCode());
        // GROUP has no name field, so a group without one still maps with a null name.
        assertNull(group.getGroupName());
        Locale locale = Locale.getDefault();
        // Under a Turkish locale a locale-dependent uppercase of "i" gives a dotted capital I, so
        // getting "AB12CI" shows the code is uppercased independently of the default locale;
        // finally restores the locale for later tests.
        Locale.setDefault(new Locale("tr"));
        try {
            Map<String, Object> lowerCase = new HashMap<>(GROUP);
            lowerCase.put("shortCode", "ab12ci");
            assertEquals("AB12CI", Group.FirestoreMapper.map(written("groups/g3", lowerCase, null)).getInviteCode());
        } finally {
            Locale.setDefault(locale);
        }
        // Each round writes to g2 again, replacing the previous round's document with a different
        // field left out.
        for (String field : GROUP.keySet()) {
            assertMissing(field, Group.FirestoreMapper::map, written("groups/g2", GROUP, field));
        }
    }

    @Test
    public void userNeedsAnAvatarOnly() {
        User user = User.FirestoreMapper.map(written("users/u1",
                ImmutableMap.of("predefinedAvatarId", "avatar3"), null));
        assertEquals("u1", user.getUid());
        assertNull(user.getGroupUid());
        // A display name and groupUid without predefinedAvatarId are not enough.
        assertMissing("predefinedAvatarId", User.FirestoreMapper::map,
                written("users/u2", ImmutableMap.of("displayName", "Ann", "groupUid", "g"), null));
    }

    @Test
    public void locationNeedsPositionAndDateAndIsStaleOnlyWithTheStaleField() {
        assertFalse(UserLocation.FirestoreMapper.map(written("groups/g/locations/u1", LOCATION, null)).isStale());
        Map<String, Object> stale = new HashMap<>(LOCATION);
        // Any timestamp in "stale" marks the location stale; its value is not compared.
        stale.put("stale", new Timestamp(new Date()));
        UserLocation location = UserLocation.FirestoreMapper.map(written("groups/g/locations/u2", stale, null));
        assertTrue(location.isStale());
        assertEquals("u2", location.getUserUid());
        for (String field : LOCATION.keySet()) {
            assertMissing(field, UserLocation.FirestoreMapper::map,
                    written("groups/g/locations/u3", LOCATION, field));
        }
    }

    /**
     * Writes the document without the left-out field, then reads it back.
     */
    private static DocumentSnapshot written(String path, Map<String, Object> data, String leftOut) {
        Map<String, Object> document = new HashMap<>(data);
        // With leftOut null, HashMap.remove finds no null key and changes nothing, so every field
        // is written.
        document.remove(leftOut);
        write(path, document);
        return document(path);
    }

    private static void assertMissing(String field, Function<DocumentSnapshot, ?> mapper, DocumentSnapshot doc) {
        try {
            mapper.apply(doc);
            // fail throws an AssertionError, which this catch does not take, so a mapper that
            // accepts the document fails the test; other exception types propagate too.
            fail("mapped without " + field);
        } catch (IllegalStateException expected) {
            // the field is required
        }
    }
}
