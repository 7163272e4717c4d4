/*
 * Drives the first run and group creation through the UI, from launch and the profile screen to
 * the create button and the invite screen, then checks the store as the server holds it. A failing
 * create is made by stopping the backend and holding its port with a ServerSocket that never
 * answers, so requests wait instead of being refused.
 */
package com.ralbetix.grouptracker;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.ralbetix.grouptracker.view.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;

import backend.GroupsBackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start, creating a group and the invite screen.
 */
public class GroupJobsTest extends AppTest {

    @Test
    public void firstStartSignsInAnonymouslyAndOpensTheProfile() {
        grantPermissions();
        MainActivity activity = launch().get();
        waitForScreen(activity, "user_profile_fragment");
        waitFor("the profile's title", () -> "Profile".contentEquals(activity.getTitle()));
        // First launch leaves a signed-in user and a user record in the store.
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(user().exists());
    }

    @Test
    public void createGroupMakesTheUserItsMemberAndOpensTheInviteScreen() throws IOException {
        MainActivity activity = signUp();
        // A tap while a create waits for the server is skipped, and the button still works after.
        GroupsBackend.stop();
        URI server = URI.create(BuildConfig.SERVER_URL);
        // The socket on the server's host and port takes connections but never replies, so the
        // create request waits instead of failing at once.
        try (ServerSocket silent = new ServerSocket(server.getPort(), 50, InetAddress.getByName(server.getHost()))) {
            activity.findViewById(R.id.create_group_button).performClick();
            // 600 ms of real time with the first create pending; the second tap falls in this
            // wait.
            runFor(600);
            activity.findViewById(R.id.create_group_button).performClick();
            runFor(600);
        }
        // Closing the socket at the end of the try ends the waiting request, which then fails and
        // shows the failure toast.
        waitFor("the create to fail", () -> iApp.getString(R.string.group_activity_create_group_failure_message)
                .equals(ShadowToast.getTextOfLatestToast()));
        // With the backend back, the same button creates a group normally.
        GroupsBackend.start();
        String groupUid = createGroup(activity);
        assertNotNull(groupUid);
        assertTrue(document("groups/" + groupUid).exists());
        // Membership is a members document keyed by the user's uid.
        assertTrue(document("groups/" + groupUid + "/members/" + uid()).exists());
        assertEquals("Invite", activity.getTitle().toString());
    }

    @Test
    public void inviteScreenShowsTheCodeAndQrAndSharesTheLink() {
        MainActivity activity = signUp();
        DocumentSnapshot group = document("groups/" + createGroup(activity));
        // The code shown as selectable text is the group's shortCode.
        assertEquals(group.getString("shortCode"), text(activity, R.id.qr_code_selectable_text));
        ImageView qr = activity.findViewById(R.id.qr_code_image);
        assertTrue(qr.getDrawable() instanceof BitmapDrawable);
        // Polled, as the share item shows only once the invite screen's menu is built.
        waitFor("share in the menu", () -> menuItem(activity, R.id.action_share) != null
                && menuItem(activity, R.id.action_share).isVisible());
        menu(activity, R.id.action_share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the group's dynamicLink.
        assertEquals(group.getString("dynamicLink"), share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
