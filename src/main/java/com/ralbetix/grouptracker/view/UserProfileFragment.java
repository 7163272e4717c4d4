/*
 * Shows and edits the signed-in user's display name and avatar, and the group name when the user
 * belongs to a group. Once the view exists, it reads the current user once through the users
 * service and fills the name and avatar views. For a user with a group uid, it then reads the
 * joined group to fill the group field. A horizontal avatar list lets the user pick another
 * avatar, and its left and right buttons step it one item and hide at either end. A shared edited
 * flag decides whether picking an avatar renames the profile and whether saving sends the typed
 * name or null. The host activity must implement both the listener and the service locator.
 */
package com.ralbetix.grouptracker.view;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.ralbetix.grouptracker.R;
import com.ralbetix.grouptracker.adapter.UserProfileImageAdapter;
import com.ralbetix.grouptracker.helpers.ImageHelper;
import com.ralbetix.grouptracker.logic.FragmentTraits;
import com.ralbetix.grouptracker.logic.SettingsHelper;
import com.ralbetix.grouptracker.logic.data.IServiceLocator;
import com.ralbetix.grouptracker.logic.data.UsersService;
import com.ralbetix.grouptracker.logic.data.models.User;

import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.MaybeTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;

public class UserProfileFragment extends BaseFragment {

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so the chosen avatar
     * and the edited flag survive recreation.
     */
    private static final String AVATAR_ID_KEY = "avatar_id";
    private static final String IS_PROFILE_EDITED_KEY = "is_profile_edited";

    private Unbinder iUnbinder;

    @BindView(R.id.profile_name_edit)
    protected EditText iProfileName;

    @BindView(R.id.profile_image)
    protected ImageView iProfileImage;

    @BindView(R.id.image_list)
    protected RecyclerView iImageList;

    @BindView(R.id.slide_left_button)
    protected ImageButton iSlideLeftButton;

    @BindView(R.id.slide_right_button)
    protected ImageButton iSlideRightButton;

    @BindView(R.id.profile_container)
    protected View iProfileContainer;

    @BindView(R.id.group_name_container)
    protected View iGroupNameContainer;

    @BindView(R.id.group_name_edit)
    protected EditText iGroupNameEdit;

    @BindView(R.id.main_parent)
    protected ViewGroup iMainParent;

    private FirebaseAuth iAuth;

    /**
     * Avatar currently shown; set from the loaded user, from a list pick or from saved state, and
     * sent with the profile on save.
     */
    private String iAvatarId;

    private FragmentListener iListener;
    private SettingsHelper iSettingsHelper;

    /**
     * True once the name counts as the user's own: set by any text change in either field while
     * resumed, or when the loaded user already has a display name. While false, avatar picks
     * overwrite the name and saving sends a null display name.
     */
    private boolean iIsProfileEdited;
    private UsersService iUsersService;

    /**
     * Each subscription starts as an empty disposable so dispose() can be called before the first
     * real subscription; all three are disposed in onDestroyView.
     */
    private Disposable iUserSubscription = Disposables.empty();
    private Disposable iGroupSubscription = Disposables.empty();
    private Disposable iSaveGroupNameSubscription = Disposables.empty();

    /**
     * Shared by both name fields and attached only between onResume and onPause, so text set by
     * code outside that window does not mark the profile edited.
     */
    private final TextWatcher iProfileNameTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Nothing to do
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            iIsProfileEdited = true;
            // Re-runs onPrepareOptionsMenu so the save item's visibility follows the new text.
            requireActivity().invalidateOptionsMenu();
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Nothing to do
        }
    };

    /**
     * Keeps the slide buttons' visibility in step with the list's scroll position.
     */
    private RecyclerView.OnScrollListener iOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            updateButtons(recyclerView);
        }
    };

    public static UserProfileFragment newInstance() {
        UserProfileFragment fragment = new UserProfileFragment();
        FragmentTraits.setTitleIdToFragment(fragment, R.string.user_profile_title);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws IllegalArgumentException at attach time if the host lacks either interface,
        // rather than failing later on a cast.
        Preconditions.checkArgument(context instanceof FragmentListener,
                "%s must implement %s", context.getClass(), FragmentListener.class);
        iListener = (FragmentListener) context;

        Preconditions.checkArgument(context instanceof IServiceLocator,
                "%s must implement %s", context.getClass(), IServiceLocator.class);
        iUsersService = ((IServiceLocator) context).getUsersService();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Restores these before the view is built, because setupView draws the avatar from
        // iAvatarId straight away on recreation.
        if (savedInstanceState != null) {
            iIsProfileEdited = savedInstanceState.getBoolean(IS_PROFILE_EDITED_KEY);
            iAvatarId = savedInstanceState.getString(AVATAR_ID_KEY);
        }

        iAuth = FirebaseAuth.getInstance();
        iSettingsHelper = new SettingsHelper(getContext());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_profile, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Binding has to come before setupView, which uses every bound view; the returned unbinder
        // is released in onDestroyView.
        iUnbinder = ButterKnife.bind(this, view);
        setupView(savedInstanceState != null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_user_profile, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Save shows only when the user name has a non-whitespace character and the group name
        // does too, or the group field's container is GONE.
        menu.findItem(R.id.action_save_user_profile).setVisible(verifyGroupName() && verifyUserName());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save_user_profile) {
            // Disable edit fields while saving
            iProfileName.setEnabled(false);
            iGroupNameEdit.setEnabled(false);
            iProfileName.setFocusable(false);
            iGroupNameEdit.setFocusable(false);

            // The profile write is only started here, not awaited; only the group save below is
            // awaited before the listener hears of it.
            saveProfile();

            // Drops any group save still pending from an earlier tap before a new one may start.
            iSaveGroupNameSubscription.dispose();
            // When this is not the first launch, the first-launch flag is cleared and the listener
            // notified only after the group name write completes. On first launch both happen at
            // once and the group is not touched.
            if (!iSettingsHelper.isFirstLaunch()) {
                iSaveGroupNameSubscription = saveGroup()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(() -> {
                            iSettingsHelper.setFirstLaunch(false);
                            iListener.onUserProfileChangesSaved();
                        });
            } else {
                iSettingsHelper.setFirstLaunch(false);
                iListener.onUserProfileChangesSaved();
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the removal in onPause, so the watcher is attached exactly while the
        // fragment is resumed.
        iProfileName.addTextChangedListener(iProfileNameTextWatcher);
        iGroupNameEdit.addTextChangedListener(iProfileNameTextWatcher);
    }

    @Override
    public void onPause() {
        super.onPause();
        iProfileName.removeTextChangedListener(iProfileNameTextWatcher);
        iGroupNameEdit.removeTextChangedListener(iProfileNameTextWatcher);
    }

    @Override
    public void onDestroyView() {
        // Disposing before unbinding stops pending callbacks from writing to views that are about
        // to be nulled.
        iUserSubscription.dispose();
        iGroupSubscription.dispose();
        iSaveGroupNameSubscription.dispose();

        iImageList.removeOnScrollListener(iOnScrollListener);
        iMainParent.removeAllViews();
        iUnbinder.unbind();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        // Clears the references taken from the activity in onAttach, so the detached fragment
        // holds none.
        iListener = null;
        iUsersService = null;
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(IS_PROFILE_EDITED_KEY, iIsProfileEdited);
        outState.putString(AVATAR_ID_KEY, iAvatarId);
    }

    /**
     * Builds the avatar list first in every case, because the slide buttons read its adapter's
     * item count.
     */
    private void setupView(boolean savedInstanceStateExists) {
        UserProfileImageAdapter imageAdapter = prepareAdapter();
        iImageList.setAdapter(imageAdapter);

        if (savedInstanceStateExists) {
            iProfileImage.setImageResource(
                    ImageHelper.getAvatarImageResourceId(iAvatarId, ImageHelper.ImageSize.Dp128));
            iProfileContainer.setBackgroundColor(
                    getResources().getColor(ImageHelper.getAvatarColorId(iAvatarId)));
        } else if (iAuth.getCurrentUser() == null) {
            // With no saved state and no signed-in user, nothing is loaded and neither the scroll
            // listener nor the slide buttons are set up.
            return;
        }

        iUserSubscription.dispose();
        // take(1).singleElement() turns the user stream into a Maybe of its first user. flatMap
        // then either ends with that user, when there is no group uid, or chains one read of the
        // joined group.
        iUserSubscription = iUsersService.getCurrentUser(true)
                .take(1)
                .singleElement()
                .flatMap(user -> {
                    String userName = user.getDisplayName();
                    iAvatarId = user.getPredefinedAvatarId();
                    updateUserProfileViews(userName, iAvatarId);
                    if (Strings.isNullOrEmpty(user.getGroupUid())) {
                        return Maybe.just(user);
                    }
                    return iUsersService.getCurrentJoinedGroup(false)
                            .take(1)
                            .singleElement()
                            .doOnSuccess(group -> {
                                iGroupNameContainer.setVisibility(View.VISIBLE);
                                // Falls back to the invite code when the group name is null or
                                // empty; a group with no name and invite code X shows X.
                                iGroupNameEdit.setText(Strings.isNullOrEmpty(group.getGroupName()) ?
                                        group.getInviteCode() : group.getGroupName());
                            });
                })
                .compose(iListener.getLoadingToggler())
                .subscribe();

        setupListeners();
    }

    private void setupListeners() {
        iSlideLeftButton.setOnClickListener(view -> {
            // Scrolls to the item left of the first fully visible one. Nothing happens at position
            // 0, or at -1 when no item is fully visible.
            int leftItemPosition = getRecyclerViewLeftVisibleItemPosition(iImageList);
            if (leftItemPosition > 0) {
                iImageList.smoothScrollToPosition(leftItemPosition - 1);
            }
        });

        iSlideRightButton.setOnClickListener(view -> {
            int rightItemPosition = getRecyclerViewRightVisibleItemPosition(iImageList);
            // With 10 avatars and item 9 fully visible, 9 < 9 fails and no scroll happens;
            // otherwise the list scrolls to the next item.
            if (rightItemPosition < getCountOfItems(iImageList) - 1) {
                iImageList.smoothScrollToPosition(rightItemPosition + 1);
            }
        });

        iImageList.addOnScrollListener(iOnScrollListener);

        // Sets the initial button state, before any scroll event has fired.
        updateButtons(iImageList);
    }

    private void updateButtons(RecyclerView recyclerView) {
        // A button hides only when its end item is fully visible; while that item is only partly
        // shown, the button stays visible.
        if (getRecyclerViewLeftVisibleItemPosition(recyclerView) == 0) {
            iSlideLeftButton.setVisibility(View.INVISIBLE);
        } else {
            iSlideLeftButton.setVisibility(View.VISIBLE);
        }

        if (getRecyclerViewRightVisibleItemPosition(recyclerView) == getCountOfItems(recyclerView) - 1) {
            iSlideRightButton.setVisibility(View.INVISIBLE);
        } else {
            iSlideRightButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Updates profile name and avatar in UI.
     */
    private void updateUserProfileViews(@Nullable String userName, @NonNull String avatarId) {
        // An empty stored name is replaced by the avatar's predefined name and leaves the edited
        // flag false, so later picks keep renaming. A stored name sets the flag instead.
        if (TextUtils.isEmpty(userName)) {
            userName = requireContext().getString(ImageHelper.getAvatarNameByAvatarId(avatarId));
        } else {
            iIsProfileEdited = true;
        }
        setPredefinedOrSavedUserName(userName);

        iProfileImage.setImageResource(ImageHelper
                .getAvatarImageResourceId(avatarId, ImageHelper.ImageSize.Dp128));
        iProfileContainer.setBackgroundColor(getResources().getColor(
                ImageHelper.getAvatarColorId(avatarId)));
        requireActivity().invalidateOptionsMenu();
    }

    private UserProfileImageAdapter prepareAdapter() {
        // One list item per key of the 24dp image map; picking an item calls handleAvatarSelected.
        UserProfileImageAdapter imageAdapter =
                new UserProfileImageAdapter(ImageHelper.IMAGES_MAP_24DP.keySet());
        imageAdapter.setOnItemSelectedListener(this::handleAvatarSelected);
        return imageAdapter;
    }

    public void saveProfile() {
        FirebaseUser firebaseUser = iAuth.getCurrentUser();
        // With no signed-in user nothing is written, yet the caller still goes on to notify the
        // listener.
        if (firebaseUser == null) {
            return;
        }
        User user = new User(firebaseUser.getUid(), iAvatarId);
        // An unedited name is sent as null, not as the avatar name shown in the field.
        if (iIsProfileEdited) {
            user.setDisplayName(iProfileName.getText().toString());
        } else {
            user.setDisplayName(null);
        }
        iUsersService.saveCurrentUserName(user);
    }

    private Completable saveGroup() {
        // Reads the joined group once and writes the new name. An empty field rewrites the group's
        // current name, and ignoreElements turns the chain into a Completable that completes after
        // that write.
        return iUsersService.getCurrentJoinedGroup(true)
                .take(1)
                .doOnNext(group -> {
                    String newGroupName = iGroupNameEdit.getText().toString().isEmpty() ?
                            group.getGroupName() : iGroupNameEdit.getText().toString();
                    iUsersService.saveGroupName(group.getUid(), newGroupName);
                })
                .ignoreElements();
    }

    private void handleAvatarSelected(@NonNull String avatarId) {
        iAvatarId = avatarId;

        iProfileImage.setImageResource(
                ImageHelper.getAvatarImageResourceId(iAvatarId, ImageHelper.ImageSize.Dp128));
        iProfileContainer.setBackgroundColor(
                getResources().getColor(ImageHelper.getAvatarColorId(iAvatarId)));

        // If profile wasn't edited by user we assign the selected avatar name as user name.
        if (!iIsProfileEdited) {
            setPredefinedOrSavedUserName(getString(ImageHelper.getAvatarNameByAvatarId(iAvatarId)));
        }

        // The name text may have changed, so the save item's visibility is recomputed.
        requireActivity().invalidateOptionsMenu();
    }

    private void setPredefinedOrSavedUserName(@NonNull String userName) {
        // The watcher is removed around setText so text set by code does not set the edited flag.
        // It is re-added only when resumed, since otherwise onResume adds it later.
        iProfileName.removeTextChangedListener(iProfileNameTextWatcher);
        iProfileName.setText(userName);
        if (isResumed()) {
            iProfileName.addTextChangedListener(iProfileNameTextWatcher);
        }
        // Puts the cursor after the last character of the new name.
        iProfileName.setSelection(iProfileName.getText().length());
    }

    private int getRecyclerViewLeftVisibleItemPosition(@NonNull RecyclerView recyclerView) {
        // The list must use a LinearLayoutManager, or this cast throws; -1 comes back when no item
        // is fully visible.
        return ((LinearLayoutManager) recyclerView.getLayoutManager())
                .findFirstCompletelyVisibleItemPosition();
    }

    private int getRecyclerViewRightVisibleItemPosition(@NonNull RecyclerView recyclerView) {
        return ((LinearLayoutManager) recyclerView.getLayoutManager())
                .findLastCompletelyVisibleItemPosition();
    }

    private int getCountOfItems(@NonNull RecyclerView recyclerView) {
        // Relies on setupView having set the adapter before any button or scroll callback runs.
        return recyclerView.getAdapter().getItemCount();
    }

    private boolean verifyUserName() {
        // Removes all whitespace, so a name of only spaces becomes "" and fails the check.
        String name = iProfileName.getText().toString().replaceAll("\\s+","").trim();
        return !name.isEmpty();
    }

    private boolean verifyGroupName() {
        String name = iGroupNameEdit.getText().toString().replaceAll("\\s+","").trim();
        // Only GONE skips the check; a container that is merely INVISIBLE still needs a non-blank
        // group name.
        return iGroupNameContainer.getVisibility() == View.GONE || !name.isEmpty();
    }

    /**
     * Host contract: told once a save finishes, and supplies the transformer applied to the
     * profile load.
     */
    public interface FragmentListener {
        void onUserProfileChangesSaved();

        <T> MaybeTransformer<T, T> getLoadingToggler();
    }
}
