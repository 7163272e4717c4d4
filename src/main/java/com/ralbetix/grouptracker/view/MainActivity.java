/*
 * Hosts the app's single screen: a navigation drawer plus one container that swaps between the
 * map, group, invite, join-group, about and user-profile fragments. On create it binds the views,
 * builds the drawer menu adapter and then either signs in anonymously, opens the profile editor on
 * first launch, or starts the chain of live subscriptions that feed the drawer header and menu.
 * Invite codes come from the launch intent, deep links or fragments and end up in a join or
 * leave-and-rejoin request. The progress spinner, drawer lock and toolbar icon follow the current
 * fragment. Every subscription is kept in a field so each restart disposes the previous one and
 * onDestroy disposes them all.
 */
package com.ralbetix.grouptracker.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.crashlytics.android.Crashlytics;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.iid.FirebaseInstanceId;
import com.ralbetix.grouptracker.R;
import com.ralbetix.grouptracker.adapter.ExpandableMembersSection;
import com.ralbetix.grouptracker.adapter.MenuItemType;
import com.ralbetix.grouptracker.adapter.NavigationSectionedAdapter;
import com.ralbetix.grouptracker.helpers.ImageHelper;
import com.ralbetix.grouptracker.helpers.QrHelper;
import com.ralbetix.grouptracker.helpers.RxFirebaseHelper;
import com.ralbetix.grouptracker.logic.FragmentTraits;
import com.ralbetix.grouptracker.logic.FragmentTraits.NavigationType;
import com.ralbetix.grouptracker.logic.SettingsHelper;
import com.ralbetix.grouptracker.logic.data.models.Group;
import com.ralbetix.grouptracker.logic.data.models.User;
import com.ralbetix.grouptracker.logic.network.GroupsService;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.MaybeTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.subjects.CompletableSubject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import retrofit2.Response;

import timber.log.Timber;

import static java.util.Collections.singletonList;

/**
 * Implements the listener interfaces of the profile, group and join-group fragments, so those
 * screens report finished actions back here and this class decides which screen to show next.
 */
public class MainActivity extends BaseActivity
        implements UserProfileFragment.FragmentListener,
                    GroupFragment.FragmentListener,
                    JoinGroupFragment.FragmentListener,
                    ILocationPermissionRequester {

    /**
     * Bundle key for the ordinal of the highlighted drawer item, written in onSaveInstanceState
     * and read in onRestoreInstanceState.
     */
    private static final String CURRENT_NAVIGATION_KEY = "navigation_key";
    /**
     * Intent extra that carries an invite code from createIntent to
     * getInviteCodeFromIntentAndClean.
     */
    private static final String INVITE_CODE_ARG = "invite_code";
    /**
     * Matched with contains() against the error text of a failed create or join response; a match
     * is handled as success and moves on to the group's first page.
     */
    private static final String ERROR_CODE_USER_ALREADY_JOINED = "User has joined a group already";
    /**
     * Holds whichever sign-in, create-group or join-group request is running; each new request
     * disposes it first, so only one of these runs at a time.
     */
    private Disposable iResponseSubscription = Disposables.empty();
    @SuppressWarnings("WeakerAccess")
    @BindView(R.id.drawer_layout)
    protected DrawerLayout iDrawerLayout;

    @SuppressWarnings("WeakerAccess")
    @BindView(R.id.nav_view)
    protected NavigationView iNavigationView;

    @SuppressWarnings("WeakerAccess")
    @BindView(R.id.container)
    protected FrameLayout iContainerLayout;

    @SuppressWarnings("WeakerAccess")
    @BindView(R.id.toolbar)
    protected Toolbar iToolbar;

    @SuppressWarnings("WeakerAccess")
    @BindView(R.id.progress_bar)
    protected ProgressBar iProgressBar;

    /**
     * Subscription of getUserData, restarted from onResume whenever an invite code arrives or user
     * data has not been loaded yet.
     */
    private Disposable iUserSubscription = Disposables.empty();
    /**
     * Stream of current group members feeding the drawer's member section; restarted by
     * subscribeToUpdates.
     */
    private Disposable iMembersSubscription = Disposables.empty();
    /**
     * Live current-user stream that sets iGroupUid and the drawer header and then starts the group
     * subscriptions.
     */
    private Disposable iProfileUpdatesSubscription = Disposables.empty();
    /**
     * Leave-group request; also disposed in onPause, so leaving stops when the activity goes to
     * the background.
     */
    private Disposable iLeaveGroupSubscription = Disposables.empty();
    private Disposable iLocationRequestServiceSubscription = Disposables.empty();
    /**
     * One location-request save for a single member; a new request from the drawer replaces a
     * still running one.
     */
    private Disposable iSaveLocationRequestSubscription = Disposables.empty();
    // Keeps the highlighted menu item so it can be restored when the activity is recreated, e.g. on rotation
    private int iSelectedMenuItem = -1;
    /**
     * Last started action mode, cleared in onActionModeFinished only when the same mode ends, so a
     * newer mode is never cleared by an older one finishing.
     */
    @Nullable
    private ActionMode iActiveActionMode = null;

    private Unbinder iUnbinder;
    /**
     * Drawer menu adapter; created in initializeNavigationView during onCreate, so onResume,
     * onPause and onDestroy rely on it being non-null.
     */
    private NavigationSectionedAdapter iSectionAdapter;
    /**
     * Drives the toolbar icon; the navigation helpers switch it between the drawer indicator and
     * back or close icons.
     */
    private ActionBarDrawerToggle iToggle;
    private SettingsHelper iSettingsHelper;
    /**
     * Listens to every recent group after the recent list has been pruned to groups that still
     * exist.
     */
    private Disposable iGroupsUpdatesSubscription = Disposables.empty();
    /**
     * Updates of the user's own group, keyed by iGroupUid.
     */
    private Disposable iCurrentGroupSubscription = Disposables.empty();
    /**
     * Pending invite code waiting for the user to be signed in and past first launch; onResume,
     * openScreenAfterSignIn and onUserProfileChangesSaved consume it and then set it to null.
     */
    @Nullable
    private String iInviteCode;
    /**
     * Group uid taken from the latest current-user update; null or empty means the user has no
     * group, which onUserProfileChangesSaved uses to tell a first profile save from a later edit.
     */
    private String iGroupUid;

    /**
     * Becomes true once getUserData has resolved the current group or the first profile is saved;
     * until then onResume keeps requesting user data and onBackPressed does not redirect to the
     * map.
     */
    private boolean iUserDataRetrieved;
    /**
     * At most one dialog is kept; each show method dismisses the previous one first.
     */
    @Nullable
    private Dialog iDialog;

    private static final String FRAGMENT_TAG_ABOUT = "about_fragment";
    private static final String FRAGMENT_TAG_GROUP = "group_fragment";
    private static final String FRAGMENT_TAG_INVITE = "invite_fragment";
    private static final String FRAGMENT_TAG_JOIN_GROUP = "join_group_fragment";
    private static final String FRAGMENT_TAG_MAP = "map_fragment";
    private static final String FRAGMENT_TAG_USER_PROFILE = "user_profile_fragment";
    /**
     * Every fragment tag this activity uses; showGroup removes each fragment found under these
     * tags before adding the group screen.
     */
    private static final String[] FRAGMENT_TAGS = {
            FRAGMENT_TAG_ABOUT,
            FRAGMENT_TAG_GROUP,
            FRAGMENT_TAG_INVITE,
            FRAGMENT_TAG_JOIN_GROUP,
            FRAGMENT_TAG_MAP,
            FRAGMENT_TAG_USER_PROFILE
    };

    /**
     * Back stack pops change the visible fragment without a start callback, so title and toolbar
     * navigation are refreshed here; the iUnbinder check skips this until the views are bound.
     */
    private final FragmentManager.OnBackStackChangedListener iOnBackStackChangedListener = () -> {
        if (iUnbinder != null) {
            updateTitleForCurrentFragment();
            updateNavigationForCurrentFragment();
        }
    };

    /**
     * Refreshes title and navigation each time a fragment starts, covering screens shown through
     * showFragment; the drawer check skips calls made before view binding.
     */
    private final FragmentManager.FragmentLifecycleCallbacks iFragmentLifecycleListener = new FragmentManager.FragmentLifecycleCallbacks() {
        @Override
        public void onFragmentStarted(FragmentManager fm, Fragment fragment) {
            super.onFragmentStarted(fm, fragment);
            if (iDrawerLayout != null) {
                updateTitleForCurrentFragment();
                updateNavigationForCurrentFragment();
            }
        }
    };

    /**
     * Builds an intent that clears any activity above this one and reuses a running instance,
     * which then receives it through onNewIntent instead of being recreated.
     */
    @NonNull
    public static Intent createIntent(@NonNull Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    /**
     * Adds the invite code as an extra and also as the intent data, so intents with different
     * codes are not equal under Intent.filterEquals and do not collapse into one pending intent.
     */
    @NonNull
    public static Intent createIntent(@NonNull Context context,
                                      @NonNull String inviteCode) {
        Intent intent = createIntent(context);
        intent.putExtra(INVITE_CODE_ARG, inviteCode);
        intent.setData(Uri.parse(String.format(Locale.ENGLISH, "filepath:%s", inviteCode)));
        return intent;
    }

    /**
     * Order matters: views are bound before the toolbar and toggle use them, the adapter exists
     * before fragment callbacks can touch it, and checkAuthAndProceed runs last because it may
     * show fragments right away.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_navigation);

        iUnbinder = ButterKnife.bind(this);

        setSupportActionBar(iToolbar);
        getSupportActionBar().setDisplayOptions(
                ActionBar.DISPLAY_HOME_AS_UP
                | ActionBar.DISPLAY_SHOW_TITLE
                | ActionBar.DISPLAY_SHOW_HOME
        );

        iToggle = new ActionBarDrawerToggle(
                this, iDrawerLayout, iToolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        // With the drawer indicator disabled, the toolbar icon acts as back or close, so it goes
        // through onBackPressed like the system back key.
        iToggle.setToolbarNavigationClickListener(view -> onBackPressed());

        iDrawerLayout.addDrawerListener(iToggle);
        iDrawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Clears focus, for example from an edit field in the current fragment, when the
                // drawer opens.
                @Nullable View currentFocus = getCurrentFocus();
                if (currentFocus != null) {
                    currentFocus.clearFocus();
                }
            }
        });
        iToggle.syncState();
        iSettingsHelper = new SettingsHelper(this);

        initializeDrawerLayout();

        initializeNavigationView();

        getSupportFragmentManager().addOnBackStackChangedListener(iOnBackStackChangedListener);
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(iFragmentLifecycleListener, false);

        checkAuthAndProceed();
    }

    /**
     * Stores the new intent so the next onResume can read an invite code from it; createIntent's
     * single-top flag routes repeat launches here.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    protected void onRestoreInstanceState(@Nullable Bundle state) {
        super.onRestoreInstanceState(state);
        if (state != null && state.containsKey(CURRENT_NAVIGATION_KEY)) {
            iSelectedMenuItem = state.getInt(CURRENT_NAVIGATION_KEY);
        }
    }

    /**
     * Restores the saved highlight with a bounds check, since -1 means none was saved. An invite
     * code from the intent overrides any stored one. With a signed-in user past first launch,
     * getUserData runs when a code is present, or when user data was never fetched; for example, a
     * second resume with no code and iUserDataRetrieved true does nothing.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateTitleForCurrentFragment();
        updateNavigationForCurrentFragment();
        if (iSelectedMenuItem >= 0 && iSelectedMenuItem < MenuItemType.values().length) {
            iSectionAdapter.highlightMenuItem(
                    MenuItemType.values()[iSelectedMenuItem]);
        }
        @Nullable String inviteCode = getInviteCodeFromIntentAndClean();
        if (!Strings.isNullOrEmpty(inviteCode)) {
            iInviteCode = inviteCode;
        }

        FirebaseUser currentUser = iAuth.getCurrentUser();

        boolean isFirstLaunch = iSettingsHelper.isFirstLaunch();

        if (currentUser != null && !isFirstLaunch) {
            boolean hasInviteCode = !Strings.isNullOrEmpty(iInviteCode);
            boolean requestUserData = !iUserDataRetrieved && !hasInviteCode;

            if (hasInviteCode || requestUserData) {
                getUserData(iInviteCode);
                // The code is handed to getUserData and cleared so a later resume does not process
                // it twice.
                iInviteCode = null;
            }
        }
    }

    /**
     * Remembers the highlighted drawer item as an ordinal for onSaveInstanceState and the next
     * onResume; a null highlight keeps the previous value.
     */
    @Override
    protected void onPause() {
        super.onPause();

        @Nullable MenuItemType highlightedMenuItem = iSectionAdapter.getHighlightedMenuItem();
        if (highlightedMenuItem != null) {
            iSelectedMenuItem = highlightedMenuItem.ordinal();
        }
        iLeaveGroupSubscription.dispose();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(CURRENT_NAVIGATION_KEY, iSelectedMenuItem);
    }

    /**
     * Disposes every subscription before unbinding views so no callback touches a released view;
     * the unregister and removal of fragment listeners keep them from firing during teardown.
     */
    @Override
    protected void onDestroy() {
        iLocationRequestServiceSubscription.dispose();
        iResponseSubscription.dispose();
        iProfileUpdatesSubscription.dispose();
        iUserSubscription.dispose();
        iMembersSubscription.dispose();
        iSectionAdapter.clearSubscription();
        iLeaveGroupSubscription.dispose();
        iSaveLocationRequestSubscription.dispose();
        iGroupsUpdatesSubscription.dispose();
        iCurrentGroupSubscription.dispose();
        dismissAnyDialog();

        getSupportFragmentManager().unregisterFragmentLifecycleCallbacks(iFragmentLifecycleListener);
        getSupportFragmentManager().removeOnBackStackChangedListener(iOnBackStackChangedListener);
        iUnbinder.unbind();
        super.onDestroy();
    }

    /**
     * Back first closes an open drawer. On a root screen, other than the map or group screen, with
     * user data loaded and first launch done, it replaces the screen with the map instead of
     * leaving the activity; otherwise default handling pops the back stack or finishes.
     */
    @Override
    public void onBackPressed() {
        if (iDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            iDrawerLayout.closeDrawer(GravityCompat.START);
        } else if (getSupportFragmentManager().getBackStackEntryCount() == 0
                && iUserDataRetrieved
                && !iSettingsHelper.isFirstLaunch()
                && !(getCurrentFragment() instanceof MapFragment)
                // the group screen is not replaced by the map
                && !(getCurrentFragment() instanceof GroupFragment)) {

            showMap(true);
            iSectionAdapter.highlightMenuItem(MenuItemType.Map);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        super.onActionModeStarted(mode);
        iActiveActionMode = mode;
    }
    @Override
    public void onActionModeFinished(ActionMode mode) {
        super.onActionModeFinished(mode);
        if (iActiveActionMode == mode) {
            iActiveActionMode = null;
        }
    }

    /**
     * Routes startup: no user leads to anonymous sign-in, a signed-in user on first launch gets
     * the profile editor, and anyone else starts the live subscriptions.
     */
    private void checkAuthAndProceed() {
        FirebaseUser currentUser = iAuth.getCurrentUser();
        boolean isFirstLaunch = iSettingsHelper.isFirstLaunch();
        if (currentUser == null) {
            signIn();
        } else if (isFirstLaunch) {
            showUserProfile(false);
        } else {
            subscribeToUpdates();
        }
    }

    /**
     * Starts the member list stream and then the current-user chain; members are moved to the main
     * thread because the adapter updates views.
     */
    private void subscribeToUpdates() {
        iMembersSubscription.dispose();

        Flowable<List<User>> members = getUsersService()
                .getCurrentGroupMembers()
                .observeOn(AndroidSchedulers.mainThread());

        iMembersSubscription = members.subscribe(iSectionAdapter::setMembers);

        subscribeToUserUpdates();
    }

    /**
     * Each emission of the current user refreshes the drawer header and restarts the group
     * subscription for the user's group uid at that moment.
     */
    private void subscribeToUserUpdates() {
        iProfileUpdatesSubscription.dispose();
        iProfileUpdatesSubscription = getUsersService()
                .getCurrentUser(false)
                .subscribe(
                        user -> {
                            iGroupUid = user.getGroupUid();
                            updateHeaderData(
                                    user.getPredefinedAvatarId(),
                                    user.getDisplayName()
                            );
                            subscribeToCurrentGroupUpdates();
                        }
                );
    }

    /**
     * Does nothing when the user has no group. The header shows the group name, or the invite code
     * when the name is null; the group is marked selected, added to the recent list and then all
     * recent groups are re-listened.
     */
    private void subscribeToCurrentGroupUpdates() {
        if (!Strings.isNullOrEmpty(iGroupUid)) {
            iCurrentGroupSubscription.dispose();
            iCurrentGroupSubscription = getUsersService()
                    .getGroupUpdates(iGroupUid, true)
                    .subscribe(
                            group -> {
                                updateHeaderGroupName(
                                        group.getGroupName() == null
                                        ? group.getInviteCode()
                                        : group.getGroupName()
                                );
                                iSectionAdapter.setSelectedGroup(group);
                                getRecentGroupsRepository().addGroupToRecent(group.getUid());
                                subscribeToGroupsUpdates();
                            }
                    );
        }
    }

    /**
     * Prunes the recent list, pushes the groups found to the adapter, then listens to every
     * remaining recent group. switchMap drops listeners from an older list whenever a new list
     * arrives, and each single group update goes to updateGroup.
     */
    private void subscribeToGroupsUpdates() {
        iGroupsUpdatesSubscription.dispose();

        Flowable<ArrayList<Group>> existingGroupsSource = filterExistGroups();

        Flowable<Group> groupsSource = existingGroupsSource.doOnNext(iSectionAdapter::setGroups)
                .switchMap(groups -> listenAllGroups(
                        getRecentGroupsRepository().getRecentGroups()));

        iGroupsUpdatesSubscription = groupsSource.subscribe(iSectionAdapter::updateGroup);
    }

    /**
     * Fetches groups for the stored recent uids and rewrites the stored list to the uids returned,
     * so a uid with no group, for example from a deleted group, drops out of the recent list.
     */
    private Flowable<ArrayList<Group>> filterExistGroups() {
        return getUsersService()
                .getGroups(getRecentGroupsRepository().getRecentGroups())
                .doOnNext(groups ->
                        getRecentGroupsRepository().setRecentGroups(
                                FluentIterable.from(groups)
                                        .transform(Group::getUid)
                                        .toList()));
    }

    /**
     * Merges the update streams of all given uids into one stream; an empty list completes without
     * emitting.
     */
    private Flowable<Group> listenAllGroups(@NonNull List<String> groupsUids) {
        return Flowable.fromIterable(groupsUids)
                .flatMap(uid -> getUsersService().getGroupUpdates(uid, true));
    }

    /**
     * Finds the user's current group, retrying getCurrentJoinedGroupIfAny with true if the first
     * call fails, and maps it to its invite code, where "" means no group. No group and no code
     * shows the group screen; no group with a code joins. A group with the same code, ignoring
     * case, shows an error; a different code asks to leave and rejoin. Only the join request emits
     * a response to handleJoinResponse.
     */
    private void getUserData(@Nullable String inviteCode) {
        iUserSubscription.dispose();
        iUserSubscription = getUsersService()
                .getCurrentJoinedGroupIfAny(false)
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorResumeNext((Throwable e) -> getUsersService().getCurrentJoinedGroupIfAny(true)
                        .observeOn(AndroidSchedulers.mainThread()))
                .map(Group::getInviteCode)
                .toSingle("")
                .flatMapMaybe(currentGroupInviteCode -> {
                    iUserDataRetrieved = true;
                    Maybe<Response<GroupsService.JoinGroupResponse>> joinGroupMaybe = Maybe.empty();
                    if (Strings.isNullOrEmpty(currentGroupInviteCode)) {
                        if (Strings.isNullOrEmpty(inviteCode)) {
                            showGroup();
                        } else {
                            joinGroupMaybe = getUsersService().joinCurrentUserToGroup(inviteCode).toMaybe();
                        }
                    } else {
                        // A user with a group sees the map, but only if nothing else is shown
                        // already.
                        showMapIfNeededByDefault();
                        if (!Strings.isNullOrEmpty(inviteCode)) {
                            if (inviteCode.compareToIgnoreCase(currentGroupInviteCode) == 0) {
                                showCurrentGroupJoinErrorDialog();
                            } else {
                                showLeaveGroupDialog(inviteCode);
                            }
                        }
                    }
                    return joinGroupMaybe;
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> showProgress(true))
                .doAfterTerminate(() -> showProgress(false))
                .subscribe(this::handleJoinResponse, this::handleJoinFailure);
    }

    /**
     * The adapter reports menu choices to onNavigationItemChanged, member taps to map centering or
     * location requests, and a group's leave action to the leave dialog with that group's invite
     * code, which then leaves and rejoins that group.
     */
    private void initializeNavigationView() {
        RecyclerView recyclerViewMenu = iNavigationView.findViewById(R.id.navigation_menu);
        iSectionAdapter = new NavigationSectionedAdapter(
                this::onNavigationItemChanged,
                new ExpandableMembersSection.OnMemberSelectedListener() {
                    @Override
                    public void onMemberSelected(User member) {
                        centerMemberOnMap(member);
                        iDrawerLayout.closeDrawer(GravityCompat.START);
                    }

                    @Override
                    public void onMemberLocationSelected(User member) {
                        requestLocationUpdateForMember(member);
                    }
                },
                group -> showLeaveGroupDialog(group.getInviteCode()));
        recyclerViewMenu.setAdapter(iSectionAdapter);
    }

    /**
     * Each drawer choice opens its screen without replacing the current one, except Leave, which
     * only asks for confirmation; the drawer closes in every case.
     */
    private void onNavigationItemChanged(MenuItemType newItem) {
        switch (newItem) {
            case Map:
                showMap(false);
                break;
            case Invite:
                showInvitationScreen(false);
                break;
            case Leave:
                showLeaveGroupDialog(null);
                break;
            case About:
                showAbout();
                break;
            default:
                break;
        }
        iDrawerLayout.closeDrawer(GravityCompat.START);
    }

    /**
     * After anonymous sign-in a first launch goes to the profile editor; otherwise a pending
     * invite code is joined and cleared, or the group screen appears.
     */
    private void openScreenAfterSignIn() {
        boolean isFirstLaunch = iSettingsHelper.isFirstLaunch();
        if (isFirstLaunch) {
            showUserProfile(false);
        } else {
            if (Strings.isNullOrEmpty(iInviteCode)) {
                showGroup();
            } else {
                onJoinGroupRequestedWithInviteCode(iInviteCode);
                iInviteCode = null;
            }
        }
    }

    /**
     * Throws IllegalArgumentException when a user is already signed in. Signs in anonymously, then
     * waits for the first current-user record; defer delays building that stream until sign-in has
     * finished. Only completion matters, so elements are ignored; success opens the next screen
     * and stores the push token, failure is logged and shown as a toast.
     */
    private void signIn() {
        Preconditions.checkArgument(iAuth.getCurrentUser() == null);

        iResponseSubscription.dispose();
        iResponseSubscription =

                RxFirebaseHelper
                        .completableFrom(iAuth.signInAnonymously())
                        .andThen(
                                Flowable.defer(
                                        () -> getUsersService().getCurrentUser(false).take(1)))
                        .ignoreElements()
                        .doOnSubscribe(disposable -> showProgress(true))
                        .doAfterTerminate(() -> showProgress(false))
                        .doOnError(Crashlytics::logException)
                        .subscribe(
                                () -> {
                                    openScreenAfterSignIn();
                                    saveNotificationToken();
                                },
                                error -> {
                                    Timber.e(error, "Authentication failed");
                                    Toast.makeText(
                                            this,
                                            R.string.group_activity_authentication_failure_message,
                                            Toast.LENGTH_LONG)
                                            .show();
                                });
    }

    /**
     * The reference is cleared only when the dialog was still showing; a dialog closed by the user
     * keeps its reference until the next call.
     */
    private void dismissAnyDialog() {
        if (iDialog != null && iDialog.isShowing()) {
            iDialog.dismiss();
            iDialog = null;
        }
    }

    /**
     * A null or empty code gives the plain leave message; a code gives the leave-and-rejoin
     * message and is passed on to requestLeaveGroup when the user confirms.
     */
    private void showLeaveGroupDialog(@Nullable String rejoinInviteCode) {
        dismissAnyDialog();
        int messageId = Strings.isNullOrEmpty(rejoinInviteCode)
                        ? R.string.main_leave_group_confirmation_message
                        : R.string.main_leave_rejoin_group_confirmation_message;
        iDialog = new AlertDialog.Builder(this)
                .setMessage(messageId)
                .setTitle(R.string.main_leave_group_confirmation_title)
                .setPositiveButton(
                        R.string.main_leave_group_confirmation_leave,
                        (dialogInterface, position) -> requestLeaveGroup(rejoinInviteCode))
                .setNegativeButton(R.string.main_leave_group_confirmation_cancel, null)
                .setOnDismissListener(null)
                .create();
        iDialog.show();
    }

    private void showCurrentGroupJoinErrorDialog() {
        dismissAnyDialog();

        iDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.join_group_error_message_same_group)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(null)
                .create();

        iDialog.show();
    }

    /**
     * While loading, the drawer is locked shut, the container hidden and the spinner shown; the
     * current fragment is also told it is not visible and its menu items are hidden. Hiding the
     * spinner restores the drawer lock and toolbar icon through updateNavigationForCurrentFragment
     * instead of simply unlocking.
     */
    private void showProgress(boolean visible) {
        if (visible) {
            iDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            updateNavigationForCurrentFragment();
        }
        iContainerLayout.setVisibility(visible ? View.GONE : View.VISIBLE);
        iProgressBar.setVisibility(visible ? View.VISIBLE : View.GONE);

        // the current fragment and its menu are hidden from the user while progress is shown
        Fragment fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.setUserVisibleHint(!visible);
            fragment.setMenuVisibility(!visible);
        }
    }

    /**
     * Back-arrow mode: the toggle icon is replaced by the back drawable and the drawer is locked
     * shut; syncState makes the toolbar show the new state.
     */
    private void enableBackNavigation() {
        requireActionBar().setDisplayOptions(
                ActionBar.DISPLAY_HOME_AS_UP
                | ActionBar.DISPLAY_SHOW_TITLE
                | ActionBar.DISPLAY_SHOW_HOME
        );

        iToggle.setDrawerIndicatorEnabled(false);
        iToggle.setHomeAsUpIndicator(R.drawable.ic_back);
        iDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        iToggle.syncState();
    }

    /**
     * Same as back mode but with the close drawable, used by the first-launch profile screen.
     */
    private void enableCloseNavigation() {
        requireActionBar().setDisplayOptions(
                ActionBar.DISPLAY_HOME_AS_UP
                | ActionBar.DISPLAY_SHOW_TITLE
                | ActionBar.DISPLAY_SHOW_HOME
        );

        iToggle.setDrawerIndicatorEnabled(false);
        iToggle.setHomeAsUpIndicator(R.drawable.ic_close);
        iDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        iToggle.syncState();
    }

    /**
     * Leaves only the title visible, with the drawer locked and no home icon.
     */
    private void disableNavigation() {
        iToggle.setDrawerIndicatorEnabled(false);
        iDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        iToggle.syncState();
        requireActionBar().setDisplayOptions(
                ActionBar.DISPLAY_SHOW_TITLE
        );
    }

    /**
     * Drawer mode shows the hamburger indicator and lets the drawer be swiped open.
     */
    private void enableNavigationDrawer() {
        requireActionBar().setDisplayOptions(
                ActionBar.DISPLAY_HOME_AS_UP
                | ActionBar.DISPLAY_SHOW_TITLE
                | ActionBar.DISPLAY_SHOW_HOME
        );

        iToggle.setDrawerIndicatorEnabled(true);
        iDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        iToggle.syncState();
    }

    /**
     * The invite screen keeps the drawer; replace is true only right after a group was created.
     */
    private void showInvitationScreen(boolean replace) {
        showFragment(() -> {
                    InviteFragment inviteFragment = InviteFragment.newInstance();
                    FragmentTraits.setNavigationType(
                            inviteFragment,
                            NavigationType.NavigationDrawer);
                    return inviteFragment;
                },
                FRAGMENT_TAG_INVITE,
                replace);
    }

    /**
     * Does nothing when the tagged fragment is already current and replace is false. An existing
     * fragment with the tag is reused, otherwise the supplier builds one. The current fragment is
     * removed when replace is true, or hidden and detached so it can be reattached later.
     * commitNow makes getCurrentFragment see the result at once, which centerMemberOnMap depends
     * on.
     */
    private void showFragment(@NonNull Supplier<Fragment> fragmentSupplier, @NonNull String tag, boolean replace) {
        @Nullable Fragment currentFragment = getCurrentFragment();
        if (!replace && currentFragment != null && tag.equals(currentFragment.getTag())) {
            return;
        }
        Fragment newFragment = getSupportFragmentManager().findFragmentByTag(tag);
        if (newFragment == null) {
            newFragment = fragmentSupplier.get();
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (currentFragment == null) {
            transaction.add(R.id.container, newFragment, tag);
        } else {
            if (replace) {
                transaction.remove(currentFragment);
            } else {
                transaction.hide(currentFragment).detach(currentFragment);
            }
            // A detached fragment is one this method stored earlier, so it is brought back rather
            // than added a second time.
            if (newFragment.isDetached()) {
                transaction.attach(newFragment).show(newFragment);
            } else {
                transaction.add(R.id.container, newFragment, tag);
            }
        }
        transaction.commitNowAllowingStateLoss();
    }

    /**
     * Looks up fragments by the known tags; any fragment added under another tag is not included.
     */
    @NonNull
    private Collection<Fragment> getAllFragments() {
        Collection<Fragment> fragments = Lists.newArrayListWithCapacity(FRAGMENT_TAGS.length);
        for (String tag : FRAGMENT_TAGS) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
            if (fragment != null) {
                fragments.add(fragment);
            }
        }
        return fragments;
    }

    /**
     * Maps the current fragment's navigation type to one of the four toolbar modes; an empty
     * container falls back to disabled navigation.
     */
    private void updateNavigationForCurrentFragment() {
        @Nullable Fragment currentFragment = getCurrentFragment();
        if (currentFragment != null) {
            NavigationType navigationType =
                    FragmentTraits.getNavigationType(currentFragment);
            switch (navigationType) {
                case Disabled:
                    disableNavigation();
                    break;
                case BackButton:
                    enableBackNavigation();
                    break;
                case Close:
                    enableCloseNavigation();
                    break;
                case NavigationDrawer:
                    enableNavigationDrawer();
                    break;
                default:
                    break;
            }
        } else {
            disableNavigation();
        }
    }

    /**
     * The map screen keeps the drawer; replace is true when back press or a finished join switches
     * to it.
     */
    private void showMap(boolean replace) {
        showFragment(() -> {
                    MapFragment mapFragment = MapFragment.newInstance();
                    FragmentTraits.setNavigationType(mapFragment, NavigationType.NavigationDrawer);
                    return mapFragment;
                },
                FRAGMENT_TAG_MAP,
                replace);
    }

    /**
     * Only fills an empty container, so a screen already shown, for example an invite screen
     * opened during startup, stays in place.
     */
    private void showMapIfNeededByDefault() {
        if (getCurrentFragment() == null) {
            showMap(false);
            iSectionAdapter.highlightMenuItem(MenuItemType.Map);
        }
    }

    /**
     * Sets the title from whatever the fragment's title source emits; with no fragment the app
     * name is shown.
     */
    @SuppressLint("CheckResult")
    private void updateTitleForCurrentFragment() {
        @Nullable Fragment currentFragment = getCurrentFragment();
        if (currentFragment != null) {
            FragmentTraits
                    .getTitleFromFragment(currentFragment)
                    .subscribe(this::setTitle);
        } else {
            setTitle(R.string.app_name);
        }
    }

    /**
     * The fragment currently in the container, or null before the first screen is added.
     */
    @Nullable
    private Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * The edit button in the drawer header opens the profile editor with a back-stack entry so
     * back returns to the previous screen.
     */
    private void initializeDrawerLayout() {
        Button editButton = iNavigationView.findViewById(R.id.user_profile_edit_button);
        editButton.setOnClickListener(view -> showUserProfile(true));
    }

    /**
     * The avatar id picks the header background color, the 96dp image and, when the display name
     * is null or empty, the name shown in its place.
     */
    private void updateHeaderData(@NonNull String avatarId, @Nullable String userDisplayName) {
        ViewGroup header = iNavigationView.findViewById(R.id.navigation_header);
        ImageView imageView = iNavigationView.findViewById(R.id.user_profile_image);
        TextView textView = iNavigationView.findViewById(R.id.user_profile_name_text);

        header.setBackgroundResource(ImageHelper.getAvatarColorId(avatarId));
        imageView.setImageResource(ImageHelper.getAvatarImageResourceId(avatarId,
                ImageHelper.ImageSize.Dp96));
        if (Strings.isNullOrEmpty(userDisplayName)) {
            textView.setText(ImageHelper.getAvatarNameByAvatarId(avatarId));
        } else {
            textView.setText(userDisplayName);
        }
    }

    /**
     * Accepts null, which requestLeaveGroup passes to clear the name.
     */
    private void updateHeaderGroupName(String groupName) {
        TextView textView = iNavigationView.findViewById(R.id.user_group_name_text);
        textView.setText(groupName);
    }

    /**
     * When the map is showing and already waits for this member's location, nothing is sent;
     * otherwise the map starts animating the member's marker and the request is stored. On a
     * failed save the map's markers are rolled back and a network error is shown. The drawer
     * closes either way.
     */
    private void requestLocationUpdateForMember(@NonNull User user) {
        boolean shouldSave = true;
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment instanceof MapFragment) {
            MapFragment mapFragment = (MapFragment) fragment;
            shouldSave = !mapFragment.isMemberLocationPending(user.getUid());
            if (shouldSave) {
                mapFragment.startAnimatingMembers(singletonList(user));
            }
        }

        if (shouldSave) {
            iSaveLocationRequestSubscription.dispose();
            iSaveLocationRequestSubscription = getUsersService()
                    .saveLocationRequestForMembers(singletonList(user))
                    .subscribe(
                            () -> {
                            },
                            error -> {
                                // The fragment captured before the request is used here, so
                                // rollback goes to the map that started animating.
                                if (fragment instanceof MapFragment) {
                                    ((MapFragment) fragment).rollBackMarkersState();
                                }
                                showSnackBar(R.string.error_network);
                            });
        }

        iDrawerLayout.closeDrawer(GravityCompat.START);
    }

    /**
     * Leave errors show a toast and finish empty, so no join follows. A successful leave clears
     * the selected group and header, stops the current group stream, pops one back-stack entry and
     * shows the group screen, then joins the rejoin code if given. doOnDispose hides the spinner
     * because onPause disposes this request, and doAfterTerminate does not run on disposal.
     */
    private void requestLeaveGroup(@Nullable String rejoinInviteCode) {
        iLeaveGroupSubscription.dispose();
        iLeaveGroupSubscription = getUsersService().leaveCurrentUserGroup()
                .observeOn(AndroidSchedulers.mainThread())
                .toMaybe()
                .onErrorResumeNext(
                        error -> {
                            Timber.e(error, "Failed to leave a group");
                            Toast.makeText(
                                    MainActivity.this,
                                    R.string.main_leave_group_failure_message,
                                    Toast.LENGTH_LONG).show();
                            return Maybe.empty();
                        })
                .flatMap(
                        response -> {
                            if (response.isSuccessful()) {
                                iSectionAdapter.setSelectedGroup(null);
                                iCurrentGroupSubscription.dispose();
                                getSupportFragmentManager().popBackStackImmediate();
                                showGroup();
                                updateHeaderGroupName(null);
                                if (!Strings.isNullOrEmpty(rejoinInviteCode)) {
                                    return getUsersService()
                                            .joinCurrentUserToGroup(rejoinInviteCode)
                                            .toMaybe();
                                }
                            }
                            return Maybe.empty();
                        })
                .doOnDispose(() -> showProgress(false))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> showProgress(true))
                .doAfterTerminate(() -> showProgress(false))
                .subscribe(this::handleJoinResponse, this::handleJoinFailure);
    }

    /**
     * If the map is not showing, the Map item is selected and the call repeats; showMap commits at
     * once, so the second pass finds the map and centers the member.
     */
    private void centerMemberOnMap(@NonNull User user) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment instanceof MapFragment) {
            ((MapFragment) fragment).centerMembers(singletonList(user));
        } else {
            onNavigationItemChanged(MenuItemType.Map);
            iSectionAdapter.highlightMenuItem(MenuItemType.Map);
            centerMemberOnMap(user);
        }
    }

    private boolean isFragmentExists(@NonNull String tag) {
        return getSupportFragmentManager().findFragmentByTag(tag) != null;
    }

    private void showAbout() {
        showFragment(
                () -> {
                    AboutFragment aboutFragment = AboutFragment.newInstance();
                    FragmentTraits.setNavigationType(aboutFragment, NavigationType.NavigationDrawer);
                    return aboutFragment;
                },
                FRAGMENT_TAG_ABOUT,
                false);
    }

    /**
     * Join-group replaces the current screen and goes on the back stack so back returns to the
     * group screen; an existing join screen prevents a second one.
     */
    private void showJoinGroup() {
        if (isFragmentExists(FRAGMENT_TAG_JOIN_GROUP)) {
            return;
        }

        getSupportFragmentManager()
                .beginTransaction()
                .replace(
                        R.id.container,
                        JoinGroupFragment.newInstance(),
                        FRAGMENT_TAG_JOIN_GROUP)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    /**
     * With no group uid this is the first profile save: the live streams start, the pending invite
     * code is joined or the group screen is shown, and user data counts as loaded so onResume does
     * not refetch. With a group, the profile was opened from the drawer, so its back-stack entry
     * is popped.
     */
    @Override
    public void onUserProfileChangesSaved() {
        if (Strings.isNullOrEmpty(iGroupUid)) {
            subscribeToUpdates();
            showCreateGroupOrJoin(iInviteCode);
            iInviteCode = null;
            iUserDataRetrieved = true;
        } else {
            getSupportFragmentManager().popBackStackImmediate();
        }
    }

    /**
     * Gives fragments the same spinner toggle used for this activity's own requests.
     */
    @Override
    public <T> MaybeTransformer<T, T> getLoadingToggler() {
        return toggleLoadingTransformer();
    }

    /**
     * Completes at once when nobody is signed in. On success the new group is added to recent
     * groups, set on the user, and its first update is awaited for at most 30 seconds; a timeout
     * or error still yields the original response. The returned completable finishes when the
     * request ends, whether it succeeded or failed, so the caller can react without seeing the
     * result.
     */
    @NonNull
    @Override
    public Completable onCreateGroupRequested() {
        if (iAuth.getCurrentUser() == null) {
            return Completable.complete();
        }
        CompletableSubject completableSubject = CompletableSubject.create();

        iResponseSubscription.dispose();
        iResponseSubscription =
                getUsersService()
                        .createGroupForCurrentUser()
                        .toMaybe()
                        .flatMap(response -> {
                            if (response.isSuccessful()) {
                                getRecentGroupsRepository()
                                        .addGroupToRecent(response.body().iGroupUid);
                                getUsersService()
                                        .setUserGroup(response.body().iGroupUid);
                                return getUsersService()
                                        .getGroupUpdates(response.body().iGroupUid, true)
                                        .take(1)
                                        .timeout(30, TimeUnit.SECONDS)
                                        .map(group -> response)
                                        .onErrorReturn(error -> response)
                                        .singleElement();
                            }
                            return Maybe.just(response);
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .compose(exposeCompletableTransformer(completableSubject))
                        .compose(toggleLoadingTransformer())
                        .subscribe(
                                response -> {
                                    if (response.isSuccessful()) {
                                        Timber.i(
                                                "Created new group %s",
                                                response.body().iGroupUid);
                                        updateHeaderGroupName(
                                                response.body().iShortCode);
                                        openFirstPageAfterCreatingGroup();
                                    } else {
                                        if (response.errorBody() != null) {
                                            handleErrorResponseOfCreateGroup(
                                                    response.errorBody());
                                        }
                                    }
                                },
                                this::handleCreateGroupFailure);

        return completableSubject;
    }

    /**
     * Only opens the join screen; there is no request, so the returned completable is already
     * complete.
     */
    @NonNull
    @Override
    public Completable onJoinGroupRequested() {
        showJoinGroup();
        return Completable.complete();
    }

    /**
     * Fails at once when nobody is signed in. Otherwise joins with the code, shows the spinner
     * while it runs, and completes the returned completable when the request ends in either way.
     */
    @NonNull
    @Override
    public Completable onJoinGroupRequestedWithInviteCode(@NonNull String inviteCode) {
        if (iAuth.getCurrentUser() == null) {
            return Completable.error(new IllegalStateException("User is not signed in"));
        }

        CompletableSubject completableSubject = CompletableSubject.create();

        iResponseSubscription.dispose();
        iResponseSubscription =
                getUsersService()
                        .joinCurrentUserToGroup(inviteCode)
                        .observeOn(AndroidSchedulers.mainThread())
                        .toMaybe()
                        .compose(toggleLoadingTransformer())
                        .compose(exposeCompletableTransformer(completableSubject))
                        .subscribe(this::handleJoinResponse, this::handleJoinFailure);

        return completableSubject;
    }

    /**
     * Fails when nobody is signed in and completes after a toast when the text is not a link. The
     * link is resolved through Firebase Dynamic Links; no link data completes empty with a failure
     * toast. A link without an invite code also ends with a toast, otherwise the code is joined.
     */
    @NonNull
    @Override
    public Completable onJoinGroupRequestedWithLink(@NonNull String link) {
        if (iAuth.getCurrentUser() == null) {
            return Completable.error(new IllegalStateException("User is not signed in"));
        }

        Optional<Uri> linkUri = QrHelper.createUri(link);
        if (!linkUri.isPresent()) {
            showToastAboutGroupJoinFailure();
            return Completable.complete();
        }

        CompletableSubject completableSubject = CompletableSubject.create();

        iResponseSubscription.dispose();
        iResponseSubscription =
                RxFirebaseHelper
                        .maybeFrom(
                                FirebaseDynamicLinks.getInstance()
                                        .getDynamicLink(linkUri.get()))
                        .doOnError(Crashlytics::logException)
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnComplete(this::showToastAboutConnectivityFail)
                        .flatMap(
                                dynamicLinkData -> {
                                    String inviteCode = QrHelper.getInviteCodeFromLink(
                                            dynamicLinkData.getLink());
                                    if (Strings.isNullOrEmpty(inviteCode)) {
                                        showToastAboutGroupJoinFailure();
                                        return Maybe.empty();
                                    }
                                    return Maybe.just(inviteCode);
                                })
                        .flatMapSingleElement(inviteCode -> getUsersService()
                                .joinCurrentUserToGroup(inviteCode))
                        .observeOn(AndroidSchedulers.mainThread())
                        .compose(toggleLoadingTransformer())
                        .compose(exposeCompletableTransformer(completableSubject))
                        .subscribe(this::handleJoinResponse, this::handleJoinFailure);

        return completableSubject;
    }

    /**
     * Links a Maybe to the given subject: the subject is marked subscribed when the Maybe is, and
     * completed after it ends by success, empty completion or error, so the subject itself never
     * signals an error.
     */
    @NonNull
    private <T> MaybeTransformer<T, T> exposeCompletableTransformer(
            @NonNull CompletableSubject completableSubject) {
        return maybe -> maybe
                .doOnSubscribe(disposable -> completableSubject.onSubscribe(Disposables.empty()))
                .doAfterTerminate(completableSubject::onComplete);
    }

    /**
     * Spinner on while subscribed, off after the Maybe ends.
     */
    @NonNull
    private <T> MaybeTransformer<T, T> toggleLoadingTransformer() {
        return maybe -> maybe
                .doOnSubscribe(disposable -> showProgress(true))
                .doAfterTerminate(() -> showProgress(false));
    }

    private void showToastAboutGroupJoinFailure() {
        Toast.makeText(
                this,
                getString(R.string.group_activity_join_group_failure_message),
                Toast.LENGTH_LONG).show();
    }

    private void showToastAboutConnectivityFail() {
        Toast.makeText(
                this,
                R.string.group_activity_join_group_failure_message,
                Toast.LENGTH_LONG).show();
    }

    /**
     * A failed HTTP response still arrives here as a response; only transport errors reach
     * handleJoinFailure.
     */
    private void handleJoinResponse(@NonNull Response<GroupsService.JoinGroupResponse> response) {
        if (response.isSuccessful()) {
            openFirstPageAfterJoiningGroup();
        } else {
            handleErrorResponseOfJoinGroup(response.errorBody());
        }
    }

    private void handleJoinFailure(@NonNull Throwable error) {
        Timber.e(error, "Failed to join group");
        Toast.makeText(
                this,
                R.string.group_activity_join_group_failure_message,
                Toast.LENGTH_LONG).show();
    }

    /**
     * After creating a group the invite screen replaces the current one so the new code can be
     * shared.
     */
    private void openFirstPageAfterCreatingGroup() {
        showInvitationScreen(true);
        iSectionAdapter.highlightMenuItem(MenuItemType.Invite);
    }

    /**
     * Pops the join-group entry if any, then puts the map in place of whatever is left.
     */
    private void openFirstPageAfterJoiningGroup() {
        getSupportFragmentManager().popBackStackImmediate();
        showMap(true);
        iSectionAdapter.highlightMenuItem(MenuItemType.Map);
    }

    /**
     * Parses the error body into the create response type; a parse failure is logged and leaves it
     * null. An error text holding the already-joined message is treated like success.
     */
    private void handleErrorResponseOfCreateGroup(@NonNull ResponseBody errorBody) {
        GroupsService.CreateGroupResponse responseWithError = null;
        try {
            Moshi moshi = new Moshi.Builder().build();
            JsonAdapter<GroupsService.CreateGroupResponse>
                    errorAdapter = moshi.adapter(GroupsService.CreateGroupResponse.class);
            responseWithError = errorAdapter.fromJson(errorBody.source());
        } catch (IOException exception) {
            Timber.e(exception, "Failed to create group and parse error");
        }

        if (responseWithError != null) {
            Timber.e("Failed to create group: %s", responseWithError.iError);
            if (responseWithError.iError != null
                    && responseWithError.iError.contains(ERROR_CODE_USER_ALREADY_JOINED)) {
                openFirstPageAfterCreatingGroup();
            }
        }
    }

    /**
     * Always shows the failure toast first; when the parsed error says the user already joined a
     * group, the map still opens afterwards.
     */
    private void handleErrorResponseOfJoinGroup(@NonNull ResponseBody errorBody) {
        Toast.makeText(
                this,
                getString(R.string.group_activity_join_group_failure_message),
                Toast.LENGTH_LONG).show();
        GroupsService.JoinGroupResponse responseWithError = null;
        try {
            Moshi moshi = new Moshi.Builder().build();
            JsonAdapter<GroupsService.JoinGroupResponse>
                    errorAdapter = moshi.adapter(GroupsService.JoinGroupResponse.class);
            responseWithError = errorAdapter.fromJson(errorBody.source());
        } catch (IOException exception) {
            Timber.e(exception, "Failed to join group and parse error");
        }

        if (responseWithError != null) {
            Timber.e("Failed to join group: %s", responseWithError.iError);
            if (responseWithError.iError != null
                    && responseWithError.iError.contains(ERROR_CODE_USER_ALREADY_JOINED)) {
                openFirstPageAfterJoiningGroup();
            }
        }
    }

    /**
     * An empty code leads to the group screen, otherwise the code is joined.
     */
    private void showCreateGroupOrJoin(@Nullable String inviteCode) {
        if (Strings.isNullOrEmpty(inviteCode)) {
            showGroup();
        } else {
            onJoinGroupRequestedWithInviteCode(inviteCode);
        }
    }

    /**
     * Skipped if the profile screen already exists. On first launch it gets a close icon, later a
     * back arrow. Only the drawer's edit button adds a back-stack entry; at startup the profile
     * simply replaces the container content.
     */
    private void showUserProfile(boolean showBackButton) {
        if (isFragmentExists(FRAGMENT_TAG_USER_PROFILE)) {
            return;
        }

        UserProfileFragment userProfileFragment = UserProfileFragment.newInstance();

        FragmentTraits.setNavigationType(
                userProfileFragment,
                iSettingsHelper.isFirstLaunch()
                        ? NavigationType.Close
                        : NavigationType.BackButton);

        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, userProfileFragment, FRAGMENT_TAG_USER_PROFILE);
        if (showBackButton) {
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .addToBackStack(null);
        }
        transaction.commitAllowingStateLoss();
    }

    /**
     * FirebaseInstanceId.getToken returns null while no token has been generated, so nothing is
     * saved then, nor when the user is signed out.
     */
    private void saveNotificationToken() {
        String token = FirebaseInstanceId.getInstance().getToken();
        if (!Strings.isNullOrEmpty(token) && iAuth.getCurrentUser() != null) {
            getUsersService().saveNotificationToken(token);
        }
    }

    /**
     * The group screen becomes the only fragment: all known tagged fragments are removed,
     * including detached ones kept by showFragment, and it is added without a back-stack entry and
     * with navigation disabled.
     */
    private void showGroup() {
        GroupFragment groupFragment = GroupFragment.newInstance();

        FragmentTraits.setNavigationType(groupFragment, NavigationType.Disabled);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        for (Fragment fragment : getAllFragments()) {
            transaction.remove(fragment);
        }

        transaction
                .add(R.id.container, groupFragment, FRAGMENT_TAG_GROUP)
                .commitNowAllowingStateLoss();
    }

    /**
     * Returns null when the intent has no invite code or the activity was relaunched from recents,
     * where the old extras would come back. In both launched cases the intent is then cleaned so
     * the same code is not handled again on a later resume.
     */
    @Nullable
    private String getInviteCodeFromIntentAndClean() {
        @Nullable Intent intent = getIntent();
        if (intent == null || getIntent().getStringExtra(INVITE_CODE_ARG) == null) {
            return null;
        }
        @Nullable String inviteCode =
                (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0
                ? getIntent().getStringExtra(INVITE_CODE_ARG)
                : null;
        cleanSavedIntent(intent);
        return inviteCode;
    }

    /**
     * cloneFilter copies the intent without its extras; action and data are then cleared, so the
     * stored intent keeps no trace of the invite link.
     */
    private void cleanSavedIntent(@NonNull Intent intent) {
        Intent cleanedIntent = intent.cloneFilter();
        cleanedIntent.setAction(null);
        cleanedIntent.setData(null);
        cleanedIntent.removeExtra(INVITE_CODE_ARG);
        setIntent(cleanedIntent);
    }

    private void handleCreateGroupFailure(@NonNull Throwable e) {
        Timber.e(e, "Failed to create group");
        Toast.makeText(
                this,
                R.string.group_activity_create_group_failure_message,
                Toast.LENGTH_LONG).show();
    }

    /**
     * Short snackbar attached to the fragment container.
     */
    private void showSnackBar(@StringRes int id) {
        Snackbar.make(iContainerLayout, id, Snackbar.LENGTH_SHORT).show();
    }

}
