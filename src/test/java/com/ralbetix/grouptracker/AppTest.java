package com.ralbetix.grouptracker;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.ralbetix.grouptracker.view.MainActivity;
import com.ralbetix.grouptracker.view.RootActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.IOException;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.GroupsBackend;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as its users do, with the groups backend stand-in on loopback. Each test is a new
 * process: a new application, an empty store and no signed-in user.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Application iApp;
    /**
     * The MainActivity that launch() opened last.
     */
    protected ActivityController<MainActivity> iMain;

    @Before
    public void startBackend() throws IOException {
        GroupsBackend.start();
        iApp = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopBackend() {
        GroupsBackend.stop();
    }

    /**
     * Runs the main looper, in step with real time for the app's background threads, until the
     * condition holds; fails after ten seconds.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the app run for the given real time, e.g. to see that something does not happen.
     */
    public static void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitFor("time to pass", () -> System.currentTimeMillis() >= end);
    }

    protected void grantPermissions() {
        shadowOf(iApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
    }

    /**
     * Opens the app as the launcher (or a link) does: RootActivity, then the MainActivity it starts.
     */
    protected ActivityController<MainActivity> launch(Intent intent) {
        intent.setClassName(iApp, RootActivity.class.getName());
        ActivityController<RootActivity> root = Robolectric.buildActivity(RootActivity.class, intent).setup();
        waitFor("RootActivity to forward", root.get()::isFinishing);
        Intent next = shadowOf(root.get()).getNextStartedActivity();
        // The finished RootActivity goes, as Android takes it.
        root.pause().stop().destroy();
        iMain = Robolectric.buildActivity(MainActivity.class, next).setup();
        return iMain;
    }

    protected ActivityController<MainActivity> launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /**
     * A first start with permissions allowed, through the profile screen's save: the group screen
     * follows.
     */
    protected MainActivity signUp() {
        grantPermissions();
        MainActivity activity = launch().get();
        waitFor("the profile screen", () -> fragment(activity, "user_profile_fragment") != null
                && fragment(activity, "user_profile_fragment").isResumed()
                && activity.getTitle().toString().equals("Profile"));
        waitFor("the user's avatar", () -> !text(activity, R.id.profile_name_edit).isEmpty());
        menu(activity, R.id.action_save_user_profile);
        waitForScreen(activity, "group_fragment");
        waitFor("the group screen to resume", () -> current(activity).isResumed());
        return activity;
    }

    /**
     * Creates a group from the group screen's button; the invite screen follows.
     */
    protected String createGroup(MainActivity activity) {
        activity.findViewById(R.id.create_group_button).performClick();
        waitFor("the invite screen", () -> current(activity) != null
                && "invite_fragment".equals(current(activity).getTag())
                && !text(activity, R.id.qr_code_selectable_text).isEmpty());
        return user().getString("groupUid");
    }

    protected static void waitForScreen(AppCompatActivity activity, String tag) {
        waitFor("the screen " + tag, () -> current(activity) != null && tag.equals(current(activity).getTag()));
    }

    /**
     * Opens the navigation drawer without its slide: Robolectric draws no frames, so a slide never
     * ends.
     */
    protected static void openDrawer(AppCompatActivity activity) {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        RecyclerView menu = activity.findViewById(R.id.navigation_menu);
        waitFor("the drawer", () -> drawer.isDrawerOpen(GravityCompat.START)
                && !menu.isLayoutRequested() && menu.getChildCount() > 0);
    }

    /**
     * The open drawer's row showing this text, scrolled into view as a user would; null when there
     * is none.
     */
    protected static View findRow(AppCompatActivity activity, String text) {
        RecyclerView menu = activity.findViewById(R.id.navigation_menu);
        for (int position = 0; position < menu.getAdapter().getItemCount(); position++) {
            menu.scrollToPosition(position);
            waitFor("the drawer's rows", () -> !menu.isLayoutRequested());
            for (int i = 0; i < menu.getChildCount(); i++) {
                if (shows(menu.getChildAt(i), text)) {
                    return menu.getChildAt(i);
                }
            }
        }
        return null;
    }

    protected static View row(AppCompatActivity activity, String text) {
        View row = findRow(activity, text);
        assertNotNull("the drawer row " + text, row);
        return row;
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView) {
            return text.contentEquals(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    protected ShadowLocationManager locationManager() {
        return shadowOf((LocationManager) iApp.getSystemService(Context.LOCATION_SERVICE));
    }

    protected static Fragment current(AppCompatActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    protected static Fragment fragment(AppCompatActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    protected static String text(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view == null ? "" : ((TextView) view).getText().toString();
    }

    /**
     * The item of the toolbar's options menu, as the screen shows it now.
     */
    protected static MenuItem menuItem(AppCompatActivity activity, int itemId) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(itemId);
    }

    /**
     * Taps an item of the toolbar's options menu; it must be shown.
     */
    protected static void menu(AppCompatActivity activity, int itemId) {
        MenuItem item = menuItem(activity, itemId);
        assertTrue("menu item shown", item != null && item.isVisible() && item.isEnabled());
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(itemId, 0);
    }

    protected static String uid() {
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /**
     * Reads a document of the store as the server holds it.
     */
    protected static DocumentSnapshot document(String path) {
        String[] parts = path.split("/");
        com.google.firebase.firestore.DocumentReference reference =
                FirebaseFirestore.getInstance().collection(parts[0]).document(parts[1]);
        for (int i = 2; i < parts.length; i += 2) {
            reference = reference.collection(parts[i]).document(parts[i + 1]);
        }
        return FirebaseFirestore.getInstance().runTransaction(transactionGet(reference)).getResult();
    }

    protected static DocumentSnapshot user() {
        return document("users/" + uid());
    }

    /**
     * Writes a document as the server would (for other members of a group, say).
     */
    protected static void write(String path, Map<String, Object> data) {
        String[] parts = path.split("/");
        com.google.firebase.firestore.DocumentReference reference =
                FirebaseFirestore.getInstance().collection(parts[0]).document(parts[1]);
        for (int i = 2; i < parts.length; i += 2) {
            reference = reference.collection(parts[i]).document(parts[i + 1]);
        }
        final com.google.firebase.firestore.DocumentReference target = reference;
        FirebaseFirestore.getInstance().runTransaction(transaction -> {
            transaction.set(target, data);
            return null;
        }).getResult();
    }

    private static com.google.firebase.firestore.Transaction.Function<DocumentSnapshot> transactionGet(
            com.google.firebase.firestore.DocumentReference reference) {
        return transaction -> transaction.get(reference);
    }
}
