/*
 * Shows the current group's members as avatar markers on a Google map and lets the user fit the
 * camera to them or ask the other members for a fresh location. Once the map is ready, onMapReady
 * subscribes to a merged stream of members, locations, pending requests and the current user. Each
 * emission clears the map, rebuilds every marker through placeMarkers and stores the snapshot in
 * iUserData. Markers whose location request is under five minutes old blink through one shared
 * AnimatorSet, which pauses and resumes with the fragment. A location request first redraws from a
 * copied snapshot with new pending timestamps, and redraws from iUserData again if saving the
 * request fails.
 */
package com.ralbetix.grouptracker.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.annotation.UiThread;
import android.support.design.widget.Snackbar;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.util.ArrayMap;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.firebase.Timestamp;
import com.google.maps.android.ui.IconGenerator;
import com.ralbetix.grouptracker.R;
import com.ralbetix.grouptracker.helpers.ImageHelper;
import com.ralbetix.grouptracker.logic.FragmentTraits;
import com.ralbetix.grouptracker.logic.data.IServiceLocator;
import com.ralbetix.grouptracker.logic.data.UsersService;
import com.ralbetix.grouptracker.logic.data.models.User;
import com.ralbetix.grouptracker.logic.data.models.UserLocation;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class MapFragment extends BaseFragment implements OnMapReadyCallback {
    /**
     * Bundle key for iFirstCentered, so the camera centers itself automatically only once, even
     * when the fragment is recreated.
     */
    private static final String FIRST_CENTERED_KEY = "first_centered";
    /**
     * Marker icon size in dp; createCameraUpdateForBounds scales it by 1.15 to get the camera
     * padding in pixels.
     */
    private static final int MARKER_ICON_SIZE = 48;
    /**
     * Fixed zoom used when there is a single position, or when bounds cannot be fitted to the
     * view's size.
     */
    private static final float MINIMAL_SCALE_ZOOM_LEVEL = 15f;
    /**
     * Age after which a location request no longer counts as pending; a request older than this
     * makes the member's location count as stale.
     */
    private static final long LOCATION_REQUEST_EXPIRED_INTERVAL = TimeUnit.MINUTES.toMillis(5);
    private final List<Marker> iMarkers = Lists.newArrayList();
    /**
     * Locations of the members that currently have a marker, replaced on every placeMarkers call;
     * the fit-all action and centerMembers read from it.
     */
    private final List<UserLocation> iUserLocations = Lists.newArrayList();

    protected SupportMapFragment iMapFragment;
    private GoogleMap iMap;
    /**
     * Both disposables start as empty ones, so they can be disposed before any subscription has
     * been made.
     */
    private Disposable iMembersSubscription = Disposables.empty();
    private Disposable iSaveLocationRequestSubscription = Disposables.empty();
    private boolean iFirstCentered = false;
    private AnimatorSet iMarkerAnimator;
    /**
     * Last snapshot received from the stream; null until the first emission arrives.
     */
    @Nullable private UserDataHolder iUserData;
    /**
     * Snapshot with extra pending timestamps added by startAnimatingMembers; it is cleared by the
     * next stream emission or by rollBackMarkersState.
     */
    @Nullable private UserDataHolder iUserDataWithUpdatedPendingMembers;
    private UsersService iUsersService;

    @NonNull
    public static MapFragment newInstance() {
        MapFragment fragment = new MapFragment();
        FragmentTraits.setTitleIdToFragment(fragment, R.string.map_fragment_title);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must supply the services; any other host fails here with
        // IllegalArgumentException.
        Preconditions.checkArgument(context instanceof IServiceLocator,
            "%s must implement %s", context.getClass(), IServiceLocator.class);
        iUsersService = ((IServiceLocator) context).getUsersService();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (savedInstanceState != null) {
            iFirstCentered = savedInstanceState.getBoolean(FIRST_CENTERED_KEY, false);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_map, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The map lives in a child fragment; getMapAsync later calls onMapReady with the ready
        // map.
        iMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map_view);
        iMapFragment.getMapAsync(this);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the blinking that onPause stopped, from where it left off.
        if (iMarkerAnimator != null) {
            iMarkerAnimator.resume();
        }
    }

    @Override
    public void onPause() {
        if (iMarkerAnimator != null) {
            iMarkerAnimator.pause();
        }
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(FIRST_CENTERED_KEY, iFirstCentered);
    }

    @Override
    public void onDestroyView() {
        // Stopping both streams here keeps their callbacks from touching the map or markers once
        // the view is gone.
        iMembersSubscription.dispose();
        iSaveLocationRequestSubscription.dispose();
        releaseBlinkingMarkers();
        iMarkers.clear();
        iMapFragment = null;
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        iUsersService = null;
        super.onDetach();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_map, menu);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Fit-all needs at least one known location. The locate action needs someone besides the
        // current user, because the current user is always appended to iGroupMembers.
        menu.findItem(R.id.action_fit_all).setEnabled(!iUserLocations.isEmpty());
        boolean canSendLocationRequests = iUserData != null && iUserData.iGroupMembers.size() > 1;
        menu.findItem(R.id.action_locate_members).setVisible(canSendLocationRequests);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
        case R.id.action_fit_all:
            centerAllMembers();
            return true;
        case R.id.action_locate_members:
            requestLocationForAllMembers();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onMapReady(final GoogleMap map) {
        iMap = map;
        // Drops any earlier subscription in case the map becomes ready again.
        iMembersSubscription.dispose();
        //noinspection CheckResult
        iMembersSubscription = getCurrentUserData()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(userData -> {
                // Every emission rebuilds all markers from scratch. Clearing the temporary
                // snapshot lets the stream's own pending data replace the pending timestamps added
                // locally.
                iMap.clear();
                iMarkers.clear();
                iUserData = userData;
                iUserDataWithUpdatedPendingMembers = null;
                iMarkers.addAll(placeMarkers(userData));
                // Centers on the first non-empty set of markers only; later updates leave the
                // camera where the user put it.
                if (!iMarkers.isEmpty() && !iFirstCentered) {
                    centerMarkers(iMarkers);
                    iFirstCentered = true;
                }
                // The menu state depends on iUserData and iUserLocations, which have just changed.
                requireActivity().invalidateOptionsMenu();
            });
    }

    @NonNull
    private Flowable<UserDataHolder> getCurrentUserData() {
        // combineLatest emits only after all four sources have emitted at least once, and then
        // again whenever any of them changes.
        return Flowable.combineLatest(
            iUsersService.getCurrentGroupMembers(),
            iUsersService.getCurrentGroupLocations(),
            iUsersService.getCurrentGroupPendingRequests(),
            iUsersService.getCurrentUser(true),
            (members, locations, pending, currentUser) -> {
                UserDataHolder holder = new UserDataHolder();
                holder.iGroupMembers = members;
                holder.iGroupLocations = locations;
                holder.iPendingMembers = pending;
                holder.iCurrentUser = currentUser;
                return holder;
            })
            .map(userData -> {
                // Appends the current user so that it gets a marker and counts toward the member
                // total; two other members give a list of three.
                userData.iGroupMembers = FluentIterable
                    .from(userData.iGroupMembers)
                    .append(userData.iCurrentUser)
                    .toList();
                return userData;
            });
    }

    /**
     * Collects the last known location of each given member, skips members without one, and fits
     * the camera to the rest. Maps.uniqueIndex throws if two locations share a user uid.
     */
    public void centerMembers(@NonNull List<User> members) {
        List<UserLocation> locations = new ArrayList<>();
        List<String> uids = FluentIterable.from(members).transform(User::getUid).toList();
        ImmutableMap<String, UserLocation> locationsMap = Maps.uniqueIndex(
            iUserLocations,
            UserLocation::getUserUid);
        for (String uid : uids) {
            if (locationsMap.containsKey(uid)) {
                locations.add(locationsMap.get(uid));
            }
        }
        List<LatLng> positions = FluentIterable
            .from(locations)
            .transform(input ->
                new LatLng(input.getLatitude(), input.getLongitude()))
            .toList();
        centerLocations(positions);
    }

    @NonNull
    private Drawable getMarkerBackgroundDrawable(@ColorRes int markerBackgroundColorId) {
        Drawable background = ResourcesCompat.getDrawable(
            getResources(), R.drawable.ic_location_background, requireActivity().getTheme());
        @ColorInt int backgroundTint = ResourcesCompat.getColor(
            getResources(), markerBackgroundColorId, requireActivity().getTheme());
        // The drawable is wrapped so the tint can be applied to it.
        background = DrawableCompat.wrap(background);
        DrawableCompat.setTint(background, backgroundTint);
        return background;
    }

    @NonNull
    private Drawable getMarkerForegroundDrawable(@NonNull String predefinedAvatarId) {
        @DrawableRes int markerIconId = ImageHelper.getAvatarMarkerId(predefinedAvatarId);
        return ResourcesCompat.getDrawable(getResources(), markerIconId, requireActivity().getTheme());
    }

    @NonNull
    private Drawable getMarkerDrawableForMember(@NonNull User memberData,
                                                boolean isStale,
                                                boolean isPending) {
        // A stale or pending location gets the unknown-location color; any other member gets the
        // shared other-members color.
        @ColorRes int markerBackgroundColorId =
            isStale || isPending ? R.color.marker_unknown_location : R.color.marker_other_members;
        Drawable background = getMarkerBackgroundDrawable(markerBackgroundColorId);
        Drawable foreground = getMarkerForegroundDrawable(memberData.getPredefinedAvatarId());
        return new LayerDrawable(new Drawable[]{background, foreground});
    }

    @NonNull
    private Drawable getMarkerDrawableForCurrentUser(@NonNull User currentUserData) {
        // The current user's background color comes from its avatar id, and stale or pending state
        // is ignored.
        @ColorRes int markerBackgroundColorId =
            ImageHelper.getAvatarColorId(currentUserData.getPredefinedAvatarId());
        Drawable background = getMarkerBackgroundDrawable(markerBackgroundColorId);
        Drawable foreground = getMarkerForegroundDrawable(currentUserData.getPredefinedAvatarId());
        return new LayerDrawable(new Drawable[]{background, foreground});
    }

    @NonNull
    @UiThread
    private Pair<Map<String, MarkerOptions>, Collection<UserLocation>> createMarkersAndLocations(
        @NonNull User currentUserData,
        @NonNull List<User> members,
        @NonNull Map<String, UserLocation> locations,
        @NonNull Map<String, Timestamp> pendingMembers) {
        // Both maps are keyed by uid, so a uid listed twice keeps only its last entry. Members
        // without a location are skipped, and the values of locationsMap become iUserLocations.
        ArrayMap<String, MarkerOptions> markersMap = new ArrayMap<>();
        ArrayMap<String, UserLocation> locationsMap = new ArrayMap<>();
        for (User member : members) {
            UserLocation locationData = getMemberLocation(member.getUid(), locations);
            if (locationData == null) {
                continue;
            }

            boolean isMemberPending = isMemberLocationPending(member.getUid(), pendingMembers);
            // With a request pending, staleness depends on the request's age rather than on the
            // location's own flag.
            boolean isMemberStale = isMemberLocationStale(member.getUid(), locations, pendingMembers);
            // The current user is recognised by uid and drawn in its own colors.
            Drawable markerDrawable = currentUserData.getUid().equals(member.getUid())
                ? getMarkerDrawableForCurrentUser(member)
                : getMarkerDrawableForMember(member, isMemberStale, isMemberPending);
            String memberName = getMemberName(member);
            MarkerOptions marker = createMarker(
                new LatLng(locationData.getLatitude(), locationData.getLongitude()),
                markerDrawable,
                memberName);
            markersMap.put(member.getUid(), marker);
            locationsMap.put(member.getUid(), locationData);
        }
        return new Pair<>(markersMap, locationsMap.values());
    }

    @NonNull
    @UiThread
    private List<Marker> placeMarkers(@NonNull UserDataHolder userData) {
        Pair<Map<String, MarkerOptions>, Collection<UserLocation>> markersAndLocations =
            createMarkersAndLocations(
                userData.iCurrentUser,
                userData.iGroupMembers,
                userData.iGroupLocations,
                userData.iPendingMembers);
        List<Marker> markers = Lists.newArrayList();
        List<Animator> pendingMarkersAnimatorList = new ArrayList<>();
        for (Map.Entry<String, MarkerOptions> markerEntry : markersAndLocations.first.entrySet()) {
            Marker marker = iMap.addMarker(markerEntry.getValue());
            // Tags each marker with its member's uid so the marker can be mapped back to the
            // member.
            marker.setTag(markerEntry.getKey());
            // Uses the snapshot's own pending map, so the same five-minute rule decides which
            // markers blink.
            if (isMemberLocationPending(markerEntry.getKey(), userData.iPendingMembers)) {
                pendingMarkersAnimatorList.add(prepareBlinkAnimationForPendingMarker(marker));
            }
            markers.add(marker);
        }
        // Called even with an empty list, so any earlier blinking is always released and replaced.
        startBlinkingMarkers(pendingMarkersAnimatorList);
        iUserLocations.clear();
        iUserLocations.addAll(markersAndLocations.second);
        return markers;
    }

    /**
     * Marks the given users as pending at the current time and redraws at once, before the server
     * confirms the request. It needs iUserData and iMap to be set.
     */
    public void startAnimatingMembers(@NonNull Collection<User> users) {
        if (users.isEmpty()) {
            return;
        }
        ImmutableList<String> ids =
            FluentIterable.from(users)
                .transform(User::getUid)
                .toList();
        ImmutableMap<String, Timestamp> requestTimestampMap =
            FluentIterable.from(ids)
                .toMap(input -> new Timestamp(new Date()));
        // The copy is changed instead of iUserData, so rollBackMarkersState can still redraw from
        // the unchanged data.
        iUserDataWithUpdatedPendingMembers = UserDataHolder.copy(iUserData);
        iUserDataWithUpdatedPendingMembers.iPendingMembers.putAll(requestTimestampMap);
        iMap.clear();
        iMarkers.clear();
        iMarkers.addAll(placeMarkers(iUserDataWithUpdatedPendingMembers));
    }

    /**
     * Drops the temporary pending timestamps and redraws from the last snapshot the stream
     * delivered.
     */
    public void rollBackMarkersState() {
        iUserDataWithUpdatedPendingMembers = null;
        iMap.clear();
        iMarkers.clear();
        iMarkers.addAll(placeMarkers(iUserData));
    }

    /**
     * Checks the temporary snapshot when one exists, otherwise iUserData, which must then be
     * non-null.
     */
    public boolean isMemberLocationPending(@NonNull String userUid) {
        return isMemberLocationPending(userUid,
            iUserDataWithUpdatedPendingMembers == null
                ? iUserData.iPendingMembers
                : iUserDataWithUpdatedPendingMembers.iPendingMembers);
    }

    /**
     * No location means stale. Without a pending request the location's own flag decides. With a
     * pending request, the location is stale once that request is more than five minutes old; a
     * request made seven minutes ago counts as stale and no longer as pending.
     */
    private boolean isMemberLocationStale(@NonNull String userUid,
                                          @NonNull Map<String, UserLocation> locations,
                                          @NonNull Map<String, Timestamp> pendingMembers) {
        if (!locations.containsKey(userUid)) {
            return true;
        }
        UserLocation userLocation = locations.get(userUid);
        if (!pendingMembers.containsKey(userUid)) {
            return userLocation.isStale();
        }
        Timestamp pendingTimestamp = pendingMembers.get(userUid);
        Timestamp expiryTimestamp = new Timestamp(
            new Date(System.currentTimeMillis() - LOCATION_REQUEST_EXPIRED_INTERVAL));
        //noinspection CompareToZero
        return pendingTimestamp.compareTo(expiryTimestamp) < 0;
    }

    /**
     * Pending means the request time is at or after now minus five minutes. A request made three
     * minutes ago is pending, and one exactly five minutes old still counts.
     */
    private boolean isMemberLocationPending(@NonNull String userUid,
                                            @NonNull Map<String, Timestamp> pendingMembers) {
        if (!pendingMembers.containsKey(userUid)) {
            return false;
        }

        Timestamp expiryTimestamp = new Timestamp(
            new Date(System.currentTimeMillis() - LOCATION_REQUEST_EXPIRED_INTERVAL));
        //noinspection CompareToZero
        return pendingMembers.get(userUid).compareTo(expiryTimestamp) >= 0;
    }

    @NonNull
    private MarkerOptions createMarker(@NonNull LatLng position,
                                       @NonNull Drawable icon,
                                       @NonNull String title) {
        // The marker layout is inflated with the fragment's view as parent for layout parameters
        // but is not attached. IconGenerator then renders it to a bitmap with no rotation and no
        // bubble background.
        View content = getLayoutInflater().inflate(R.layout.marker_with_icon,
            (ViewGroup) getView(), false);
        ImageView iconImageView = content.findViewById(R.id.user_icon_img);
        iconImageView.setImageDrawable(icon);
        IconGenerator iconGenerator = new IconGenerator(getContext());
        iconGenerator.setRotation(0);
        iconGenerator.setBackground(null);
        iconGenerator.setContentView(content);
        return new MarkerOptions()
            .position(position)
            .title(title)
            .icon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon()));
    }

    private void centerMarkers(@NonNull List<Marker> markers) {
        List<LatLng> positions = FluentIterable.from(markers).transform(Marker::getPosition).toList();
        centerLocations(positions);
    }

    private void centerLocations(@NonNull List<LatLng> positions) {
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        // Returning here on empty input also keeps build() from being called with no points, which
        // throws.
        if (positions.isEmpty()) {
            return;
        }
        for (LatLng position : positions) {
            boundsBuilder.include(position);
        }
        LatLngBounds bounds = boundsBuilder.build();
        // A single point has zero-size bounds, so it is shown at a fixed zoom; two or more points
        // are fitted with padding.
        if (positions.size() > 1) {
            iMap.animateCamera(createCameraUpdateForBounds(bounds));
        } else {
            iMap.animateCamera(createCameraUpdateForScale(bounds));
        }
    }

    @NonNull
    private CameraUpdate createCameraUpdateForScale(@NonNull LatLngBounds bounds) {
        return CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), MINIMAL_SCALE_ZOOM_LEVEL);
    }

    @NonNull
    private CameraUpdate createCameraUpdateForBounds(@NonNull LatLngBounds bounds) {
        // newLatLngBounds with an explicit size needs a laid-out, non-zero view, so each of these
        // cases falls back to the fixed-zoom update.
        View view = getView();
        if (view == null) {
            return createCameraUpdateForScale(bounds);
        }
        if (isInLayout()) {
            return createCameraUpdateForScale(bounds);
        }
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            return createCameraUpdateForScale(bounds);
        }
        // At density 2, the 48 dp icon becomes 96 px and the padding 96 × 1.15 = 110.4, truncated
        // to 110 px.
        final int iconSizePx = (int)(TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            MARKER_ICON_SIZE,
            getResources().getDisplayMetrics()) * 1.15);
        return CameraUpdateFactory.newLatLngBounds(
            bounds,
            view.getWidth(),
            view.getHeight(),
            iconSizePx);
    }

    private void centerAllMembers() {
        List<LatLng> positions = FluentIterable
            .from(iUserLocations)
            .transform(input -> new LatLng(input.getLatitude(), input.getLongitude()))
            .toList();
        centerLocations(positions);
    }

    private void requestLocationForAllMembers() {
        // Does nothing before the first snapshot or when the current user is alone in the group.
        if (iUserData == null || iUserData.iGroupMembers.size() <= 1) {
            return;
        }

        //noinspection CodeBlock2Expr
        Collection<User> members = FluentIterable
            .from(iUserData.iGroupMembers)
            .filter((input) -> !iUserData.iCurrentUser.getUid().equals(input.getUid()))
            .filter((input) -> !isMemberLocationPending(input.getUid()))
            .toList();
        // Does nothing when every other member already has a request pending.
        if (members.isEmpty()) {
            return;
        }

        // Markers blink right away. The previous save is disposed, and on failure the markers are
        // redrawn from iUserData and a network error is shown.
        startAnimatingMembers(members);
        iSaveLocationRequestSubscription.dispose();
        iSaveLocationRequestSubscription = iUsersService
            .saveLocationRequestForMembers(members)
            .subscribe(
                () -> {},
                e -> {
                    rollBackMarkersState();
                    showSnackBar(R.string.error_network);
                });
    }

    private void showSnackBar(@StringRes int messageRid) {
        // Needs the fragment's view to still exist.
        Snackbar.make(getView(), messageRid, Snackbar.LENGTH_SHORT).show();
    }

    @NonNull
    private String getMemberName(@NonNull User member) {
        // Without a display name, the member's avatar name string is used instead.
        if (Strings.isNullOrEmpty(member.getDisplayName())) {
            int resId = ImageHelper.getAvatarNameByAvatarId(member.getPredefinedAvatarId());
            return requireContext().getString(resId);
        } else {
            return member.getDisplayName();
        }
    }

    @Nullable
    private UserLocation getMemberLocation(@NonNull String memberUid,
                                           @NonNull Map<String, UserLocation> locations) {
        return locations.get(memberUid);
    }

    private void startBlinkingMarkers(@NonNull List<Animator> animatorList) {
        // Releasing the previous set first means only one blinking animation runs at a time.
        releaseBlinkingMarkers();
        iMarkerAnimator = new AnimatorSet();
        iMarkerAnimator.playTogether(animatorList);
        // Sets 600 ms on each child animation, which is one fade in one direction; each child
        // repeats endlessly and reverses.
        iMarkerAnimator.setDuration(600);
        iMarkerAnimator.start();
    }

    private void releaseBlinkingMarkers() {
        if (iMarkerAnimator != null) {
            // Cancel stops the running animations, and end completes the set so nothing stays
            // half-applied.
            iMarkerAnimator.cancel();
            iMarkerAnimator.end();
            iMarkerAnimator = null;
        }
    }

    private ObjectAnimator prepareBlinkAnimationForPendingMarker(@NonNull Marker marker) {
        // Animates the marker's alpha through its setter by name, between fully opaque and 0.4.
        ObjectAnimator blinkAnimation = ObjectAnimator.ofFloat(marker, "alpha", 1f, 0.4f);
        blinkAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        blinkAnimation.setRepeatCount(ValueAnimator.INFINITE);
        blinkAnimation.setRepeatMode(ValueAnimator.REVERSE);
        return blinkAnimation;
    }

    /**
     * One combined snapshot of the current user, the group members, their locations keyed by uid,
     * and the pending request times keyed by uid.
     */
    private static class UserDataHolder {
        private User iCurrentUser;
        private List<User> iGroupMembers;
        private Map<String, UserLocation> iGroupLocations;
        private Map<String, Timestamp> iPendingMembers;

        /**
         * Makes new lists and maps, so adding to the copy's pending map leaves the original
         * untouched; the elements are shared except the current user, which is rebuilt.
         */
        public static UserDataHolder copy(@NonNull UserDataHolder userData) {
            UserDataHolder userDataCopy = new UserDataHolder();
            User user = userData.iCurrentUser;
            userDataCopy.iCurrentUser = new User(user.getUid(), user.getDisplayName(),
                user.getPredefinedAvatarId(), user.getGroupUid());
            userDataCopy.iGroupMembers = Lists.newArrayList(userData.iGroupMembers);
            userDataCopy.iPendingMembers = Maps.newHashMap(userData.iPendingMembers);
            userDataCopy.iGroupLocations = Maps.newHashMap(userData.iGroupLocations);
            return userDataCopy;
        }
    }
}
