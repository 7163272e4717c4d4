/*
 * Builds the navigation drawer list from four single-row menu sections and two expandable
 * sections, and turns their events into RecyclerView change notices. Taps from the four menu
 * sections are merged into one stream that first moves the highlight and then reaches the caller's
 * consumer; clearSubscription ends that stream. The members and groups sections call back here
 * when they toggle or get new data, and this adapter answers with range, footer or full refresh
 * notices. The highlight methods find menu sections by their MenuItemType name.
 */
package com.ralbetix.grouptracker.adapter;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.common.collect.Lists;
import com.ralbetix.grouptracker.R;
import com.ralbetix.grouptracker.logic.data.models.Group;
import com.ralbetix.grouptracker.logic.data.models.User;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;
import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

public class NavigationSectionedAdapter extends SectionedRecyclerViewAdapter
		implements ExpandableMembersSection.OnExpandableSectionClickedListener,
		ExpandableGroupsSection.OnExpandableSectionClickedListener {

	private ExpandableMembersSection iMembersExpandableSection;

	private ExpandableGroupsSection iExpandableGroupsSection;

	/**
	 * Starts as an empty disposable so clearSubscription never meets null; the constructor
	 * replaces it with the merged tap stream.
	 */
	@NonNull
	private Disposable iDisposable = Disposables.empty();

	public NavigationSectionedAdapter(@NonNull final Consumer<? super MenuItemType> onMenuItemClicked,
			@NonNull final ExpandableMembersSection.OnMemberSelectedListener onMemberListener,
			@NonNull final ExpandableGroupsSection.OnGroupSelectedListener onGroupListener) {

		// Init global sections
		iMembersExpandableSection = new ExpandableMembersSection(Lists.newArrayList(), this, onMemberListener);
		iExpandableGroupsSection = new ExpandableGroupsSection(Lists.newArrayList(), this, onGroupListener);

		final NavigationSection mapSection = new NavigationSection(R.string.navigation_drawer_navigation_item_map,
				MenuItemType.Map);
		final NavigationSection inviteSection = new NavigationSection(
				R.string.navigation_drawer_navigation_item_invite, MenuItemType.Invite);
		final NavigationSection leaveSection = new NavigationSection(R.string.navigation_drawer_navigation_item_leave,
				MenuItemType.Leave);
		final NavigationSection aboutSection = new NavigationSection(
				R.string.navigation_drawer_navigation_item_about, MenuItemType.About);

		// Observable.fromPublisher subscribes to each section here, and each section stores that
		// subscriber for its row's taps.
		iDisposable = Observable.fromPublisher(mapSection)
				.mergeWith(Observable.fromPublisher(inviteSection))
				.mergeWith(Observable.fromPublisher(leaveSection))
				.mergeWith(Observable.fromPublisher(aboutSection))
				.doOnNext(menuItemType -> {
					// Leave taps still reach the consumer but leave the current highlight
					// unchanged.
					if (!menuItemType.equals(MenuItemType.Leave)) {
						highlightMenuItem(menuItemType);
					}
				})
				.subscribe(onMenuItemClicked);
		// Insertion order is display order: Map, Invite, Leave, members, groups, About. Only the
		// four menu sections get a tag, so only they can be found with getSection(name).
		addSection(MenuItemType.Map.name(), mapSection);
		addSection(MenuItemType.Invite.name(), inviteSection);
		addSection(MenuItemType.Leave.name(), leaveSection);
		addSection(iMembersExpandableSection);
		addSection(iExpandableGroupsSection);
		addSection(MenuItemType.About.name(), aboutSection);

	}

	public void highlightMenuItem(@NonNull final MenuItemType aMenuItem) {
		clearHighlightedState();

		if (getSection(aMenuItem.name()) != null) {
			highlightItem(aMenuItem, true);
		}

		notifyDataSetChanged();
	}

	@Nullable
	public MenuItemType getHighlightedMenuItem() {
		for (final MenuItemType menuItemType : MenuItemType.values()) {

			// The cast holds because every MenuItemType value has a NavigationSection registered
			// under its name; the first highlighted one in enum order is returned.
			if (((NavigationSection) getSection(menuItemType.name())).isHighlighted()) {
				return menuItemType;
			}

		}

		return null;
	}

	private void clearHighlightedState() {
		for (final MenuItemType menuItemType : MenuItemType.values()) {
			highlightItem(menuItemType, false);
		}
	}

	private void highlightItem(final MenuItemType aMenuItem, final boolean aShouldHighlighted) {
		((NavigationSection) getSection(aMenuItem.name())).highlightItem(aShouldHighlighted);
	}

	/**
	 * Sets the members into the UI.
	 *
	 * @param aMembers The list of user that should be set.
	 */
	public void setMembers(@NonNull final List<User> aMembers) {
		// updateMembers triggers onMembersUpdated, a full refresh; an empty list then hides the
		// whole section, header included.
		iMembersExpandableSection.updateMembers(aMembers);
		iMembersExpandableSection.setVisible(!aMembers.isEmpty());
	}

	/**
	 * Sets the groups into the UI.
	 *
	 * @param aGroups The list of groups that should be set.
	 */
	public void setGroups(@NonNull final List<Group> aGroups) {
		iExpandableGroupsSection.updateGroups(aGroups);
		iExpandableGroupsSection.setVisible(!aGroups.isEmpty());
	}

	/**
	 * Sets a new group or refreshes an existing one.
	 *
	 * @param aGroup The group that should be updated.
	 */
	public void updateGroup(@NonNull final Group aGroup) {

		// Works on a copy, so the section's current list is untouched until updateGroups receives
		// the finished one.
		final List<Group> newGroups = new ArrayList<>(iExpandableGroupsSection.getGroups());

		Group existingGroup = null;
		int existingIndex = -1;

		for (int i = 0; i < newGroups.size(); i++) {
			final Group group = newGroups.get(i);
			// Groups are matched by uid, not by object identity.
			if (group.getUid().equals(aGroup.getUid())) {
				existingGroup = group;
				existingIndex = i;
				break;
			}
		}

		if (existingGroup != null) {
			// The new group takes the old one's index, so replacing the group at index 2 keeps it
			// at index 2; an unknown uid is appended at the end.
			newGroups.remove(existingGroup);
			newGroups.add(existingIndex, aGroup);
		} else {
			newGroups.add(aGroup);
		}

		// If the replaced group is the selected one, the selection moves to the new object too.
		if (iExpandableGroupsSection.getSelectedGroup() != null
				&& aGroup.getUid().equals(iExpandableGroupsSection.getSelectedGroup().getUid())) {
			iExpandableGroupsSection.setSelectedGroup(aGroup);
		}

		iExpandableGroupsSection.updateGroups(newGroups);
	}

	/**
	 * Removes an existing group.
	 *
	 * @param aGroup The group that should be removed.
	 */
	public void removeGroup(@Nullable final Group aGroup) {
		iExpandableGroupsSection.removeGroup(aGroup);
	}

	/**
	 * Gets the current selected group.
	 *
	 * @return The selected group, or <code>null</code>.
	 */
	@Nullable
	public Group getSelectedGroup() {
		return iExpandableGroupsSection.getSelectedGroup();
	}

	/**
	 * Sets the current selected group and notifies about new data.
	 *
	 * @param aSelectedGroup The selected group.
	 */
	public void setSelectedGroup(@Nullable final Group aSelectedGroup) {
		iExpandableGroupsSection.setSelectedGroup(aSelectedGroup);
		notifyDataSetChanged();
	}

	// Members
	@Override
	public void onExpanded(@NonNull final ExpandableMembersSection section, final int numItems) {
		// Rows 0 to numItems-1 of the section are announced as inserted, and the footer is rebound
		// so its divider reads the new expanded flag; 3 members insert rows 0, 1 and 2.
		notifyItemRangeInsertedInSection(section, 0, numItems);
		notifyFooterChangedInSection(section);
	}

	@Override
	public void onCollapsed(@NonNull final ExpandableMembersSection section, final int numItems) {
		// Mirrors onExpanded: the same range is announced as removed, and the rebound footer hides
		// its divider.
		notifyItemRangeRemovedFromSection(section, 0, numItems);
		notifyFooterChangedInSection(section);
	}

	@Override
	public void onMembersUpdated() {
		notifyDataSetChanged();
	}

	// Groups
	@Override
	public void onExpanded(@NonNull final ExpandableGroupsSection section, final int numItems) {
		notifyItemRangeInsertedInSection(section, 0, numItems);
		notifyFooterChangedInSection(section);
	}

	@Override
	public void onCollapsed(@NonNull final ExpandableGroupsSection section, final int numItems) {
		notifyItemRangeRemovedFromSection(section, 0, numItems);
		notifyFooterChangedInSection(section);
	}

	@Override
	public void onGroupsUpdated() {
		notifyDataSetChanged();
	}

	public void clearSubscription() {
		// Disposing cancels each section's subscription, which clears its stored subscriber, so
		// later menu taps reach no one.
		iDisposable.dispose();
	}
}
