package com.ralbetix.grouptracker;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.common.collect.ImmutableMap;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.ralbetix.grouptracker.helpers.QrHelper;
import com.ralbetix.grouptracker.logic.RecentGroupsRepository;
import com.ralbetix.grouptracker.view.InteractiveEditText;
import com.ralbetix.grouptracker.view.JoinGroupFragment;
import com.ralbetix.grouptracker.view.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class JoinLeaveTest extends AppTest {

    private static final String JOIN_FAILURE = "Could not join the group. Please try again.";

    /** A typed code, confirmed with the keyboard's Done, joins; the map follows. */
    @Test
    public void typedInviteCodeJoinsTheGroupAndOpensTheMap() {
        String groupUid = serverGroup("AB12CD");
        MainActivity activity = signUp();
        openJoinScreen(activity);
        EditText code = activity.findViewById(R.id.qr_code_edit);
        code.setText("AB12CD");
        code.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitForScreen(activity, "map_fragment");
        assertEquals(groupUid, user().getString("groupUid"));
        assertTrue(document("groups/" + groupUid + "/members/" + uid()).exists());
    }

    /** The camera hands the scanned invite link to the join screen. */
    @Test
    public void scannedInviteLinkJoinsTheGroup() throws Exception {
        String groupUid = serverGroup("QR34EF");
        MainActivity activity = signUp();
        openJoinScreen(activity);
        Field field = JoinGroupFragment.class.getDeclaredField("iBarcodeCallback");
        field.setAccessible(true);
        BarcodeCallback camera =
                (BarcodeCallback) field.get(fragment(activity, "join_group_fragment"));
        camera.barcodeResult(new BarcodeResult(
                new Result(link("QR34EF"), null, null, BarcodeFormat.QR_CODE), null));
        waitForScreen(activity, "map_fragment");
        assertEquals(groupUid, user().getString("groupUid"));
    }

    /** An invite link opened from outside, by a user in no group, joins it. */
    @Test
    public void openedInviteLinkJoinsTheGroup() {
        String groupUid = serverGroup("LK56GH");
        signUp();
        // A link that holds no invite still opens the app.
        launch(linkIntent("https://links.grouptracker.example/?link=" + Uri.encode("mailto:ann@example.com")));
        MainActivity activity = launch(linkIntent(link("LK56GH"))).get();
        waitForScreen(activity, "map_fragment");
        assertEquals(groupUid, user().getString("groupUid"));
    }

    /** The drawer lists this device's recent groups; tapping one switches to it. */
    @Test
    public void recentGroupInTheDrawerLeavesTheCurrentOneAndJoinsIt() {
        String recent = serverGroup("RC90MN");
        MainApplication.from(iApp).getRecentGroupsRepository().addGroupToRecent(recent);
        MainActivity activity = signUp();
        String own = createGroup(activity);
        String ownCode = text(activity, R.id.qr_code_selectable_text);
        openDrawer(activity);
        row(activity, "Recent groups").performClick();
        row(activity, ownCode); // listed too, as the current group
        row(activity, "RC90MN").performClick();
        AlertDialog dialog = dialog("Leave your current group and join the selected group?");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForScreen(activity, "map_fragment");
        assertEquals(recent, user().getString("groupUid"));
        assertFalse(document("groups/" + own + "/members/" + uid()).exists());
    }

    /** Leave in the drawer, confirmed, leaves the group; the group screen follows. */
    @Test
    public void leaveFromTheDrawerReturnsToTheGroupScreen() {
        MainActivity activity = signUp();
        String groupUid = createGroup(activity);
        openDrawer(activity);
        row(activity, "Leave group").performClick();
        AlertDialog dialog = dialog("Do you really want to leave this group?");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the group screen", () -> current(activity) != null
                && "group_fragment".equals(current(activity).getTag()));
        assertNull(user().getString("groupUid"));
        assertFalse(document("groups/" + groupUid + "/members/" + uid()).exists());
    }

    /** An invite link on a first start: the code waits until the profile is saved, then joins. */
    @Test
    public void linkOnFirstStartJoinsOnceTheProfileIsSaved() {
        String groupUid = serverGroup("FS12PQ");
        grantPermissions();
        MainActivity activity = launch(linkIntent(link("FS12PQ"))).get();
        waitFor("the profile screen", () -> fragment(activity, "user_profile_fragment") != null
                && !text(activity, R.id.profile_name_edit).isEmpty());
        runFor(300);
        assertNull(user().getString("groupUid")); // pending until the profile is saved
        menu(activity, R.id.action_save_user_profile);
        waitForScreen(activity, "map_fragment");
        assertEquals(groupUid, user().getString("groupUid"));
    }

    /** A link to the user's own group gives an error dialog; to another, leave-and-join. */
    @Test
    public void linkWhileInAGroupGivesAnErrorForItAndLeaveAndJoinForAnother() {
        String other = serverGroup("SW78JK");
        MainActivity first = signUp();
        String own = createGroup(first);
        String ownCode = text(first, R.id.qr_code_selectable_text);

        // the same group, its code in lower case
        launch(linkIntent(link(ownCode.toLowerCase())));
        AlertDialog error = dialog(null);
        assertEquals("You are already a member of this group.",
                ((TextView) error.findViewById(R.id.alertTitle)).getText().toString());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(own, user().getString("groupUid"));

        MainActivity activity = launch(linkIntent(link("SW78JK"))).get();
        dialog("Leave your current group and join the selected group?")
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the other group", () -> other.equals(user().getString("groupUid")));
        waitForScreen(activity, "map_fragment");
        assertFalse(document("groups/" + own + "/members/" + uid()).exists());
    }

    /** A pasted code is tried at once; an unknown one gives a toast and the join screen stays. */
    @Test
    public void pastedUnknownCodeShowsAFailureAndStaysOnTheJoinScreen() {
        MainActivity activity = signUp();
        openJoinScreen(activity);
        ClipboardManager clipboard =
                (ClipboardManager) iApp.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("code", "ZZ99ZZ"));
        InteractiveEditText code = activity.findViewById(R.id.qr_code_edit);
        code.onTextContextMenuItem(android.R.id.paste);
        waitFor("the failure toast", () -> JOIN_FAILURE.equals(ShadowToast.getTextOfLatestToast()));
        runFor(300);
        assertEquals("join_group_fragment", current(activity).getTag());
        assertNull(user().getString("groupUid"));
    }

    /** The server's "User has joined a group already" on create counts as success. */
    @Test
    public void alreadyJoinedErrorOnCreateOpensTheInviteScreen() {
        MainActivity activity = signUp();
        String groupUid = serverGroup("AJ34RS");
        joinOnServer(groupUid);
        assertEquals(groupUid, createGroup(activity));
        assertEquals("AJ34RS", text(activity, R.id.qr_code_selectable_text));
    }

    /** The server's "User has joined a group already" on join counts as success. */
    @Test
    public void alreadyJoinedErrorOnJoinOpensTheMap() {
        serverGroup("AJ56TU");
        MainActivity activity = signUp();
        openJoinScreen(activity);
        String groupUid = serverGroup("AJ78VW");
        joinOnServer(groupUid);
        EditText code = activity.findViewById(R.id.qr_code_edit);
        code.setText("AJ56TU");
        code.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitForScreen(activity, "map_fragment");
        assertEquals(groupUid, user().getString("groupUid"));
    }

    /** The code parameter wins over the fragment; no code gives ""; malformed links are refused. */
    @Test
    public void inviteLinksGiveTheirCode() {
        assertEquals("AB12", QrHelper.getInviteCodeFromLink(
                Uri.parse("https://grouptracker.example/invite?code=AB12#/invite/cd34")));
        assertEquals("ab12", QrHelper.getInviteCodeFromLink(
                Uri.parse("https://grouptracker.example/#/invite/ab12")));
        assertEquals("", QrHelper.getInviteCodeFromLink(
                Uri.parse("https://grouptracker.example/about")));
        assertTrue(QrHelper.createUri(link("AB12")).isPresent());
        assertFalse(QrHelper.createUri("https://grouptracker.example/invite?code=a b").isPresent());
    }

    /** At most ten recent groups; adding one already there changes nothing. */
    @Test
    public void recentGroupsKeepAtMostTenAndIgnoreOneAlreadyThere() {
        RecentGroupsRepository recent = MainApplication.from(iApp).getRecentGroupsRepository();
        for (int i = 0; i < 12; i++) {
            recent.addGroupToRecent("group" + i);
        }
        List<String> groups = recent.getRecentGroups();
        assertEquals(10, groups.size());
        assertTrue(groups.contains("group11"));
        recent.addGroupToRecent(groups.get(0));
        assertEquals(new HashSet<>(groups), new HashSet<>(recent.getRecentGroups()));
    }

    /**
     * A group another user made, written as the backend writes one: the group document and the
     * backend's index from invite code to group.
     */
    private static String serverGroup(String code) {
        String groupUid = "group" + code;
        write("groups/" + groupUid, ImmutableMap.of("shortCode", code, "dynamicLink", link(code),
                "creationDate", new Timestamp(new Date())));
        write("inviteCodes/" + code, ImmutableMap.of("groupUid", groupUid));
        return groupUid;
    }

    /**
     * The user joins the group elsewhere (another device), as the backend records it.
     */
    private static void joinOnServer(String groupUid) {
        FirebaseFirestore.getInstance().collection("users").document(uid())
                .update(ImmutableMap.of("groupUid", groupUid));
        write("groups/" + groupUid + "/members/" + uid(), ImmutableMap.of());
    }

    /**
     * The group's dynamic link, as the backend makes it.
     */
    private static String link(String code) {
        return "https://links.grouptracker.example/?link="
                + Uri.encode("https://grouptracker.example/invite?code=" + code);
    }

    private static Intent linkIntent(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    }

    private static void openJoinScreen(MainActivity activity) {
        activity.findViewById(R.id.join_group_button).performClick();
        waitFor("the join screen", () -> fragment(activity, "join_group_fragment") != null
                && fragment(activity, "join_group_fragment").isResumed());
    }
    /**
     * The dialog showing now, with the message if one is given.
     */
    private static AlertDialog dialog(String message) {
        waitFor("a dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && (message == null || message.contentEquals(((TextView) ShadowDialog
                        .getLatestDialog().findViewById(android.R.id.message)).getText())));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
