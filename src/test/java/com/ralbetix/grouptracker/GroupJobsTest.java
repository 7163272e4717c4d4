package com.ralbetix.grouptracker;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.google.firebase.firestore.DocumentSnapshot;
import com.ralbetix.grouptracker.view.MainActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GroupJobsTest extends AppTest {

    @Test
    public void firstStartSignsInAndOpensTheProfile() {
        MainActivity activity = signUp();
        DocumentSnapshot user = user();
        assertTrue(user.exists());
        assertNotNull(user.getString("predefinedAvatarId"));
    }

    @Test
    public void createGroupOpensInviteScreenWithCodeQrAndShare() {
        MainActivity activity = signUp();
        String groupUid = createGroup(activity);
        DocumentSnapshot group = document("groups/" + groupUid);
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
