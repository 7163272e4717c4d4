/*
 * Robolectric tests of the profile screen, the navigation drawer and the about screen, driven
 * through real views and menu items. Each test either starts fresh into the profile screen
 * (firstStartProfile) or signs up and creates a group, then checks Firestore documents and what
 * the views show. pickAvatar relies on the avatar list's adapter order matching AVATARS, and waits
 * until the profile image shows the picked avatar. drawerClosed steps the drawer's scroll by hand,
 * so waits that need a closed drawer go through it.
 */
package com.ralbetix.grouptracker;

import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.ralbetix.grouptracker.helpers.ImageHelper;
import com.ralbetix.grouptracker.view.MainActivity;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The profile, the navigation drawer and the about screen, and the profile's save rules.
 */
public class ProfileDrawerTest extends AppTest {

    /**
     * Keys of IMAGES_MAP_24DP in that map's iteration order; pickAvatar indexes this list by
     * adapter position, so the avatar list must use the same order.
     */
    private static final List<String> AVATARS = Lists.newArrayList(ImageHelper.IMAGES_MAP_24DP.keySet());

    /**
     * On the first avatars the left slide button is hidden and the right one shown. One slide
     * right reveals the left button. The typed name is saved together with a newly picked avatar.
     */
    @Test
    public void profilePicksAvatarWithSlideButtonsAndSavesTypedName() {
        MainActivity activity = firstStartProfile();
        View left = activity.findViewById(R.id.slide_left_button);
        View right = activity.findViewById(R.id.slide_right_button);
        assertEquals(View.INVISIBLE, left.getVisibility());
        assertEquals(View.VISIBLE, right.getVisibility());
        right.performClick();
        // The slide is animated, so the button only changes once the wait has advanced the clock.
        waitFor("the list to slide right", () -> left.getVisibility() == View.VISIBLE);

        String avatar = pickAvatar(activity);
        ((EditText) activity.findViewById(R.id.profile_name_edit)).setText("Ann");
        menu(activity, R.id.action_save_user_profile);

        // With no group yet, saving leads to the group screen.
        waitFor("the group screen", () -> "group_fragment".equals(current(activity).getTag()));
        // The Firestore write completes later than the screen change, so it is awaited separately.
        waitFor("the saved profile", () -> "Ann".equals(user().getString("displayName")));
        assertEquals(avatar, user().getString("predefinedAvatarId"));
    }

    @Test
    public void drawerShowsHeaderAndSwitchesScreensWithHighlight() {
        MainActivity activity = signUp();
        String groupUid = createGroup(activity);
        String avatar = user().getString("predefinedAvatarId");
        openDrawer(activity);

        // The header is expected to show the avatar's name as the user's name, and the group's
        // short code as the group name.
        assertEquals(activity.getString(ImageHelper.getAvatarNameByAvatarId(avatar)),
                text(activity, R.id.user_profile_name_text));
        assertEquals(document("groups/" + groupUid).getString("shortCode"),
                text(activity, R.id.user_group_name_text));
        assertEquals(ImageHelper.getAvatarImageResourceId(avatar, ImageHelper.ImageSize.Dp96),
                shadowOf(((ImageView) activity.findViewById(R.id.user_profile_image)).getDrawable()).getCreatedFromResId());
        assertEquals(activity.getResources().getColor(ImageHelper.getAvatarColorId(avatar)),
                ((ColorDrawable) activity.findViewById(R.id.navigation_header).getBackground()).getColor());
        // A freshly created group lands on the invite screen, so its drawer row is the highlighted
        // one.
        assertTrue(highlighted(activity, R.string.navigation_drawer_navigation_item_invite));

        row(activity, activity.getString(R.string.navigation_drawer_navigation_item_map)).performClick();
        // Waiting on drawerClosed also advances the closing animation to its end.
        waitFor("the map", () -> "map_fragment".equals(current(activity).getTag()) && drawerClosed(activity));
        assertEquals("Map", activity.getTitle().toString());
        openDrawer(activity);
        assertTrue(highlighted(activity, R.string.navigation_drawer_navigation_item_map));
        assertFalse(highlighted(activity, R.string.navigation_drawer_navigation_item_invite));

        row(activity, activity.getString(R.string.navigation_drawer_navigation_item_invite)).performClick();
        waitFor("the invite screen", () -> "invite_fragment".equals(current(activity).getTag()));
        openDrawer(activity);
        assertTrue(highlighted(activity, R.string.navigation_drawer_navigation_item_invite));

        // Back closes an open drawer first, then returns to the map.
        activity.onBackPressed();
        // The first back press only closes the drawer; the invite screen stays.
        waitFor("the drawer to close", () -> drawerClosed(activity));
        assertEquals("invite_fragment", current(activity).getTag());
        activity.onBackPressed();
        waitFor("the map", () -> "map_fragment".equals(current(activity).getTag()));
        // The second back press goes to the map and does not finish the activity.
        assertFalse(activity.isFinishing());
        openDrawer(activity);
        assertTrue(highlighted(activity, R.string.navigation_drawer_navigation_item_map));
    }

    @Test
    public void aboutEntryOpensAboutScreen() {
        MainActivity activity = signUp();
        createGroup(activity);
        openDrawer(activity);
        row(activity, activity.getString(R.string.navigation_drawer_navigation_item_about)).performClick();

        waitFor("the about screen", () -> "about_fragment".equals(current(activity).getTag())
                && current(activity).isResumed());
        assertEquals("About", activity.getTitle().toString());
        assertEquals("Group Tracker", text(activity, R.id.application_name));
        assertEquals("Ralbetix", text(activity, R.id.company_name_text));
        assertEquals("https://grouptracker.example", text(activity, R.id.application_link));
        assertEquals("v. 1.01.049", text(activity, R.id.version_name));
        openDrawer(activity);
        assertTrue(highlighted(activity, R.string.navigation_drawer_navigation_item_about));
    }

    /**
     * Without typing, the name field holds the picked avatar's name. Saving writes the avatar but
     * leaves no displayName field at all.
     */
    @Test
    public void uneditedProfileSavesNoNameButTheAvatar() {
        MainActivity activity = firstStartProfile();
        String avatar = pickAvatar(activity);
        assertEquals(activity.getString(ImageHelper.getAvatarNameByAvatarId(avatar)),
                text(activity, R.id.profile_name_edit));
        menu(activity, R.id.action_save_user_profile);

        waitFor("the group screen", () -> "group_fragment".equals(current(activity).getTag()));
        waitFor("the saved avatar", () -> avatar.equals(user().getString("predefinedAvatarId")));
        assertFalse(user().contains("displayName"));
    }

    /**
     * Opened from the drawer while in a group, the profile also shows a group name field, filled
     * with the short code. Save is hidden whenever either field is blank, including whitespace
     * only.
     */
    @Test
    public void profileInGroupEditsGroupNameAndHidesSaveWhileANameIsBlank() {
        MainActivity activity = signUp();
        String groupUid = createGroup(activity);
        openDrawer(activity);
        activity.findViewById(R.id.user_profile_edit_button).performClick();
        waitFor("the group name field", () -> fragment(activity, "user_profile_fragment") != null
                && activity.findViewById(R.id.group_name_container).getVisibility() == View.VISIBLE);
        assertEquals(document("groups/" + groupUid).getString("shortCode"), text(activity, R.id.group_name_edit));

        EditText name = activity.findViewById(R.id.profile_name_edit);
        EditText groupName = activity.findViewById(R.id.group_name_edit);
        name.setText(" \t ");
        assertFalse(saveShown(activity));
        name.setText("Bo");
        assertTrue(saveShown(activity));
        groupName.setText("  ");
        assertFalse(saveShown(activity));
        groupName.setText("Hikers");
        // A typed name stays when another avatar is picked.
        String avatar = pickAvatar(activity);
        assertEquals("Bo", text(activity, R.id.profile_name_edit));
        menu(activity, R.id.action_save_user_profile);

        // Saving returns to the invite screen the drawer was opened from, and removes the profile
        // fragment.
        waitFor("back to the invite screen", () -> "invite_fragment".equals(current(activity).getTag())
                && fragment(activity, "user_profile_fragment") == null);
        waitFor("the header", () -> "Hikers".equals(text(activity, R.id.user_group_name_text))
                && "Bo".equals(text(activity, R.id.user_profile_name_text)));
        assertEquals("Hikers", document("groups/" + groupUid).getString("name"));
        assertEquals("Bo", user().getString("displayName"));
        assertEquals(avatar, user().getString("predefinedAvatarId"));
    }

    /**
     * A first start as far as the profile screen, with the user's avatar loaded.
     */
    private MainActivity firstStartProfile() {
        // Permissions are granted first so the launch goes straight on to the profile screen.
        grantPermissions();
        MainActivity activity = launch().get();
        waitFor("the profile screen", () -> fragment(activity, "user_profile_fragment") != null
                && fragment(activity, "user_profile_fragment").isResumed());
        // The name field is filled once the user's avatar has loaded, so a non-empty field marks
        // that point.
        waitFor("the user's avatar", () -> !text(activity, R.id.profile_name_edit).isEmpty());
        return activity;
    }

    /**
     * Taps the first shown avatar of the list that is not the user's current one; returns its id.
     */
    private String pickAvatar(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.image_list);
        // More than one child guarantees an avatar other than the current one; no pending layout
        // means positions are settled.
        waitFor("the avatar list", () -> list.getChildCount() > 1 && !list.isLayoutRequested());
        String current = user().getString("predefinedAvatarId");
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            // The child's adapter position indexes AVATARS to get its avatar id.
            String avatar = AVATARS.get(list.getChildAdapterPosition(child));
            if (!avatar.equals(current)) {
                child.performClick();
                // The pick is done when the profile image shows the 128dp image of that avatar.
                waitFor("the picked avatar", () -> shadowOf(((ImageView) activity.findViewById(R.id.profile_image))
                        .getDrawable()).getCreatedFromResId()
                        == ImageHelper.getAvatarImageResourceId(avatar, ImageHelper.ImageSize.Dp128));
                return avatar;
            }
        }
        // Reached only if every shown child is the current avatar.
        throw new AssertionError("no avatar to pick");
    }

    private static boolean saveShown(MainActivity activity) {
        // A short run lets the menu refresh after a text change before its visibility is read.
        runFor(50);
        return menuItem(activity, R.id.action_save_user_profile).isVisible();
    }

    /**
     * Moves a sliding drawer on as each drawn frame would (Robolectric draws no frames).
     */
    private static boolean drawerClosed(MainActivity activity) {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Each call moves the drawer one step; waitFor calls this repeatedly until the drawer is
        // no longer visible.
        drawer.computeScroll();
        return !drawer.isDrawerVisible(GravityCompat.START);
    }
    private static boolean highlighted(MainActivity activity, int titleId) {
        TextView title = row(activity, activity.getString(titleId)).findViewById(R.id.navigation_title_text);
        // A row counts as highlighted when its title uses the active navigation text colour.
        return title.getCurrentTextColor() == activity.getResources().getColor(R.color.navigation_item_active_text_color);
    }
}
