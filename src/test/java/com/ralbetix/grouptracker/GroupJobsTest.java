package com.ralbetix.grouptracker;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.ralbetix.grouptracker.view.MainActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 1 (start), 3 (create a group) and 4 (the invite screen).
 */
public class GroupJobsTest extends AppTest {

    @Test
    public void firstStartSignsInAnonymouslyAndOpensTheProfile() {
        grantPermissions();
        MainActivity activity = launch().get();
        waitForScreen(activity, "user_profile_fragment");
        waitFor("the profile's title", () -> "Profile".contentEquals(activity.getTitle()));
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(user().exists());
    }

    @Test
    public void createGroupMakesTheUserItsMemberAndOpensTheInviteScreen() {
        MainActivity activity = signUp();
        String groupUid = createGroup(activity);
        assertNotNull(groupUid);
        assertTrue(document("groups/" + groupUid).exists());
        assertTrue(document("groups/" + groupUid + "/members/" + uid()).exists());
        assertEquals("Invite", activity.getTitle().toString());
    }

    @Test
    public void inviteScreenShowsTheCodeAndQrAndSharesTheLink() {
        MainActivity activity = signUp();
        DocumentSnapshot group = document("groups/" + createGroup(activity));
        assertEquals(group.getString("shortCode"), text(activity, R.id.qr_code_selectable_text));
        ImageView qr = activity.findViewById(R.id.qr_code_image);
        assertTrue(qr.getDrawable() instanceof BitmapDrawable);
        waitFor("share in the menu", () -> menuItem(activity, R.id.action_share) != null
                && menuItem(activity, R.id.action_share).isVisible());
        menu(activity, R.id.action_share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(group.getString("dynamicLink"), share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
