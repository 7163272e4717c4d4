/*
 * Robolectric tests of the map screen, built on data written straight into Firestore before or
 * after the app opens. groupWithMembers signs up, creates a group and seeds members and locations,
 * and sets the shared fields iGroup and iMe, which addMember and request need. So it must run
 * before them. Tests then read the fragment's private map and marker list through reflection, find
 * a member's marker by its tag (the member uid), and check camera targets, request documents,
 * blink alpha and icon colours.
 */
package com.ralbetix.grouptracker;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Pair;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.common.collect.ImmutableMap;
import com.google.firebase.Timestamp;
import com.ralbetix.grouptracker.helpers.ImageHelper;
import com.ralbetix.grouptracker.logic.data.models.User;
import com.ralbetix.grouptracker.view.MainActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Members in the drawer and the map, then the marker rules.
 */
public class MapMembersTest extends AppTest {

    /**
     * Group uid set by groupWithMembers; addMember and request build their document paths from it.
     */
    private String iGroup;
    /**
     * Uid of the signed-up user; it keys the request origins and tags the user's own marker.
     */
    private String iMe;

    /**
     * Members are listed under a header that starts collapsed. Tapping Ann centres the camera on
     * her location, and her location button writes a request only for her, so only her marker
     * blinks.
     */
    @Test
    public void drawerMemberTapCentresTheMapAndLocationButtonAsksForTheLocation() {
        MainActivity activity = mapWithMembers();
        // Both markers must exist before the drawer opens, so the member rows have data behind
        // them.
        waitFor("Ann's marker", () -> marker(activity, "u2") != null && marker(activity, "u3") != null);
        openDrawer(activity);
        View header = row(activity, activity.getString(R.string.navigation_drawer_navigation_group_members));
        // Ann's row is absent until the members header is tapped.
        assertNull(findRow(activity, "Ann"));
        header.performClick();

        row(activity, "Ann").performClick();
        assertEquals(new LatLng(48.0, 2.0), map(activity).getCameraPosition().target);

        View location = row(activity, "Ann").findViewById(R.id.member_location);
        // Paused before the tap, so the blink that follows is watched frame by frame and not run
        // to its end.
        framesFollowTheClock();
        location.performClick();
        waitFor("the request", () -> document("groups/" + iGroup + "/requests/u2").exists());
        // "origins." plus the uid is a field path into the nested origins map, whose value must be
        // a Timestamp.
        assertTrue(document("groups/" + iGroup + "/requests/u2").get("origins." + iMe) instanceof Timestamp);
        assertFalse(document("groups/" + iGroup + "/requests/u3").exists());
        // Alpha under 0.9 means the blink is running; Bob's marker stays at exactly 1.
        waitFor("Ann's marker to blink", () -> marker(activity, "u2").getAlpha() < 0.9f);
        assertEquals(1f, marker(activity, "u3").getAlpha(), 0f);
    }

    @Test
    public void mapShowsMarkersFitsAllAndLocatesMembers() {
        MainActivity activity = mapWithMembers();
        // Three markers: the user, Ann and Bob; Dan has no location.
        waitFor("the first markers", () -> markers(activity).size() == 3);
        // Added after the map is open, so the marker shows that live location updates reach the
        // map.
        addMember("u4", "Cid", location(-33.9, 151.2));
        waitFor("a marker per member with a location", () -> marker(activity, "u4") != null);
        assertEquals(4, markers(activity).size());
        assertNotNull(marker(activity, iMe));
        assertEquals("Ann", marker(activity, "u2").getTitle());
        assertEquals(new LatLng(48.0, 2.0), marker(activity, "u2").getPosition());

        menu(activity, R.id.action_fit_all);
        LatLng target = map(activity).getCameraPosition().target;
        // Fit-all centres on the bounds of every marker. Latitudes run from -33.9 (Cid) to 52.5
        // (the user), so the midpoint is 9.3. Longitudes run from -3.7 (Bob) to 151.2 (Cid), so
        // the midpoint is 73.75.
        assertEquals((52.5 - 33.9) / 2, target.latitude, 1e-9);
        assertEquals((-3.7 + 151.2) / 2, target.longitude, 1e-9);

        framesFollowTheClock();
        menu(activity, R.id.action_locate_members);
        // Dan (u5) has no location but still gets a request. The loop then checks all four other
        // members, and no request is written for the user.
        waitFor("the requests", () -> document("groups/" + iGroup + "/requests/u5").exists());
        for (String member : new String[] {"u2", "u3", "u4", "u5"}) {
            assertTrue(document("groups/" + iGroup + "/requests/" + member).get("origins." + iMe) instanceof Timestamp);
        }
        assertFalse(document("groups/" + iGroup + "/requests/" + iMe).exists());
        waitFor("Cid's marker to blink", () -> marker(activity, "u4").getAlpha() < 0.9f);
        assertEquals(1f, marker(activity, iMe).getAlpha(), 0f);
    }

    /**
     * Native graphics give real pixels to the bitmaps that markerColours counts.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void markerColourAndBlinkFollowTheStaleAndPendingRules() throws Exception {
        groupWithMembers();
        // Bob's location carries a "stale" timestamp next to its coordinates.
        write("groups/" + iGroup + "/locations/u3", ImmutableMap.<String, Object>builder()
                .putAll(location(40.4, -3.7)).put("stale", new Timestamp(new Date())).build());
        addMember("u4", "Cid", location(-33.9, 151.2));
        // A 1-minute-old request is expected to count as pending (blinking, grey). A 6-minute-old
        // one is expected to count as expired: grey but not blinking.
        request("u4", 1);
        addMember("u6", "Eve", location(35.7, 139.7));
        request("u6", 6);
        // Paused before the app opens, so a blink that starts with the first data is still seen.
        framesFollowTheClock();
        MainActivity activity = openMap();
        // Five markers: the user, u2, u3, u4 and u6; Dan has none.
        waitFor("the markers", () -> markers(activity).size() == 5);
        assertNull("no location, no marker", marker(activity, "u5"));
        waitFor("the pending marker to blink", () -> marker(activity, "u4").getAlpha() < 0.9f);
        for (String notPending : new String[] {iMe, "u2", "u3", "u6"}) {
            assertEquals(notPending, 1f, marker(activity, notPending).getAlpha(), 0f);
        }

        Map<String, Integer> colours = markerColours(activity);
        // The user's own marker takes the colour of the user's avatar, not the shared member
        // colour.
        assertEquals(colour(activity, ImageHelper.getAvatarColorId(user().getString("predefinedAvatarId"))),
                colours.get(iMe));
        assertEquals("fresh", colour(activity, R.color.marker_other_members), colours.get("u2"));
        Integer grey = colour(activity, R.color.marker_unknown_location);
        assertEquals("stale", grey, colours.get("u3"));
        assertEquals("pending", grey, colours.get("u4"));
        assertEquals("expired request", grey, colours.get("u6"));
    }

    private MainActivity mapWithMembers() {
        groupWithMembers();
        return openMap();
    }

    /**
     * Signs up and creates a group with the user's own location, Ann (u2) and Bob (u3) with
     * locations and Dan (u5) without one.
     */
    private void groupWithMembers() {
        // Signing up must come first: createGroup needs the activity it returns, and uid() needs
        // the signed-in user.
        iGroup = createGroup(signUp());
        iMe = uid();
        write("groups/" + iGroup + "/locations/" + iMe, location(52.5, 13.4));
        addMember("u2", "Ann", location(48.0, 2.0));
        addMember("u3", "Bob", location(40.4, -3.7));
        // With a null location only the user and member documents are written.
        addMember("u5", "Dan", null);
    }

    /**
     * Re-opens the app, which shows the map for a user in a group.
     */
    private MainActivity openMap() {
        MainActivity activity = launch().get();
        waitFor("the map", () -> fragment(activity, "map_fragment") != null && map(activity) != null);
        return activity;
    }

    /**
     * Writes the user document (fixed avatar, name, group), an empty member document and, if
     * given, a location document.
     */
    private void addMember(String memberUid, String name, Map<String, Object> location) {
        write("users/" + memberUid, ImmutableMap.of("predefinedAvatarId", "avatar3",
                "displayName", name, "groupUid", iGroup));
        write("groups/" + iGroup + "/members/" + memberUid, ImmutableMap.of());
        if (location != null) {
            write("groups/" + iGroup + "/locations/" + memberUid, location);
        }
    }

    /**
     * The user's location request to a member, made the given minutes ago, as the server holds it.
     */
    private void request(String memberUid, int minutesAgo) {
        // The long literal keeps the product in long arithmetic. For example, 6 minutes gives
        // 360000 ms, subtracted from now.
        Timestamp time = new Timestamp(new Date(System.currentTimeMillis() - minutesAgo * 60_000L));
        write("groups/" + iGroup + "/requests/" + memberUid,
                ImmutableMap.of("origins", ImmutableMap.of(iMe, time)));
    }

    /**
     * Coordinates plus the current time as the location's date.
     */
    private static Map<String, Object> location(double latitude, double longitude) {
        return ImmutableMap.of("latitude", latitude, "longitude", longitude,
                "date", new Timestamp(new Date()));
    }
    /**
     * Robolectric otherwise runs an animation to its end within one idle of the looper (and plays
     * an endless repeat once), so a blink would never be seen. Paused, the choreographer's frames
     * follow the clock that waitFor advances, and a blinking marker's alpha is seen to change.
     */
    private static void framesFollowTheClock() {
        ShadowChoreographer.setPaused(true);
    }

    /**
     * Reads the fragment's private iMap; it is null until the map is ready, which openMap waits
     * for.
     */
    private static GoogleMap map(MainActivity activity) {
        return (GoogleMap) field(fragment(activity, "map_fragment"), "iMap");
    }

    @SuppressWarnings("unchecked")
    private static List<Marker> markers(MainActivity activity) {
        // Copies the fragment's list, so the caller's loops work on a snapshot.
        return new ArrayList<>((List<Marker>) field(map(activity), "iMarkers"));
    }

    /**
     * Returns null when no marker is tagged with the uid, which lets waitFor poll for a marker to
     * appear.
     */
    private static Marker marker(MainActivity activity, String memberUid) {
        for (Marker marker : markers(activity)) {
            if (memberUid.equals(marker.getTag())) {
                return marker;
            }
        }
        return null;
    }

    /**
     * Resolves the colour against the activity's theme.
     */
    private static Integer colour(MainActivity activity, int colourId) {
        return activity.getResources().getColor(colourId, activity.getTheme());
    }

    /**
     * The main colour (the most frequent opaque pixel) of each member's marker icon. The Maps
     * stand-in's Marker keeps no icon, so the fragment makes the icons again from the data it
     * shows; drawn with native graphics.
     */
    private static Map<String, Integer> markerColours(MainActivity activity) throws Exception {
        // Recomputes the marker options from the fragment's iUserData: current user, members,
        // locations and pending members, passed in the order the private method declares.
        Object fragment = fragment(activity, "map_fragment");
        Object data = field(fragment, "iUserData");
        Method create = fragment.getClass().getDeclaredMethod("createMarkersAndLocations",
                User.class, List.class, Map.class, Map.class);
        create.setAccessible(true);
        Pair<?, ?> markers = (Pair<?, ?>) create.invoke(fragment, field(data, "iCurrentUser"),
                field(data, "iGroupMembers"), field(data, "iGroupLocations"), field(data, "iPendingMembers"));
        Map<String, Integer> colours = new HashMap<>();
        // The Pair's first element maps each member uid to its marker options; the bitmap sits in
        // the options' iIcon.
        for (Map.Entry<?, ?> marker : ((Map<?, ?>) markers.first).entrySet()) {
            Bitmap icon = (Bitmap) field(field(marker.getValue(), "iIcon"), "iBitmap");
            Map<Integer, Integer> counts = new HashMap<>();
            for (int x = 0; x < icon.getWidth(); x++) {
                for (int y = 0; y < icon.getHeight(); y++) {
                    // Only fully opaque pixels count, so transparent corners and anti-aliased
                    // edges do not outvote the fill.
                    if (Color.alpha(icon.getPixel(x, y)) == 255) {
                        counts.merge(icon.getPixel(x, y), 1, Integer::sum);
                    }
                }
            }
            // The colour with the highest count wins; Collections.max throws if an icon has no
            // opaque pixel.
            colours.put((String) marker.getKey(),
                    Collections.max(counts.entrySet(), Map.Entry.comparingByValue()).getKey());
        }
        return colours;
    }

    /**
     * getDeclaredField looks only at the object's runtime class, not its superclasses. Any
     * reflection failure becomes an AssertionError that fails the test with the cause.
     */
    private static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
