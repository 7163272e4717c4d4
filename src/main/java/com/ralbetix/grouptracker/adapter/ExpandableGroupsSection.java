/*
 * Shows the groups as one expandable section in a sectioned RecyclerView adapter: a header with a
 * rotating arrow, one radio-button row per group, and a footer divider. The item count is zero
 * while collapsed, so only the header and footer appear. A header click flips the expanded flag
 * and reports it, with the group count, through OnExpandableSectionClickedListener. The section
 * never notifies the adapter itself. The selected group is set from outside. Clicking any other
 * row reports that group through OnGroupSelectedListener, and binding checks only the row whose
 * group equals the selection.
 */
package com.ralbetix.grouptracker.adapter;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ralbetix.grouptracker.R;
import com.ralbetix.grouptracker.logic.data.models.Group;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters;
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection;

import java.util.List;

public class ExpandableGroupsSection extends StatelessSection {

    @NonNull
    private final OnExpandableSectionClickedListener iExpandedListener;
    private final OnGroupSelectedListener iOnGroupSelectedListener;
    /**
     * Holds the radio button that was checked most recently, so binding a newly selected row can
     * uncheck the old one.
     */
    private RadioButton iLastChecked;
    @Nullable
    private Group iSelectedGroup;
    /**
     * Starts collapsed, so no group rows show until the header is clicked.
     */
    private boolean iExpanded = false;
    /**
     * The caller's list is stored by reference, not copied, so removeGroup also changes the
     * caller's list.
     */
    private List<Group> iGroups;

    ExpandableGroupsSection( @NonNull List<Group> groups,
                             @NonNull OnExpandableSectionClickedListener expandedListener,
                             @NonNull OnGroupSelectedListener onGroupSelectedListener) {
        super(SectionParameters.builder().itemResourceId(R.layout.group_navigation_item)
                .headerResourceId(R.layout.navigation_header_item)
                .footerResourceId(R.layout.header_layout_divider)
                .build());

        iGroups = groups;
        iExpandedListener = expandedListener;
        iOnGroupSelectedListener = onGroupSelectedListener;
    }

    @Override
    public int getContentItemsTotal() {
        // Example: with 3 groups this returns 0 while collapsed and 3 once expanded.
        return iExpanded ? iGroups.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder getItemViewHolder(View view) {
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ItemViewHolder itemHolder = (ItemViewHolder) holder;
        final Group group = iGroups.get(position);
        String name = group.getGroupName();
        // Falls back to the invite code when the group has no name.
        itemHolder.iGroupName.setText(name != null ? name : group.getInviteCode());
        // The listeners are set again on every bind because holders are recycled and may have
        // shown a different group.
        itemHolder.itemView.setOnClickListener(v -> {
            // Clicked on the selected item.
            if (group.equals(iSelectedGroup)) return;
            iOnGroupSelectedListener.onGroupSelected(group);
        });

        // This listener is installed before the setChecked calls below, so checking the selected
        // row records its button in iLastChecked.
        itemHolder.iRadioButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                iLastChecked = (RadioButton) buttonView;
            }
        });

        // If no group is selected, this check fails for every row, so all rows are shown
        // unchecked.
        if (iSelectedGroup != null && iSelectedGroup.equals(group)) {
            if (iLastChecked != null) {
                iLastChecked.setChecked(false);
            }
            itemHolder.iRadioButton.setChecked(true);
        } else {
            itemHolder.iRadioButton.setChecked(false);
        }
    }

    /**
     * Replaces the list but keeps the expanded flag and the selection, so a selected group missing
     * from the new list stays selected.
     */
    public void updateGroups(@NonNull List<Group> groups) {
        iGroups = groups;
        iExpandedListener.onGroupsUpdated();
    }

    public void removeGroup(@Nullable Group group) {
        // List.remove removes the first element equal to the argument and leaves the list
        // unchanged if there is none.
        iGroups.remove(group);
        iExpandedListener.onGroupsUpdated();
    }

    public List<Group> getGroups() {
        return iGroups;
    }

    @Nullable
    public Group getSelectedGroup() {
        return iSelectedGroup;
    }

    // Pass null here if no group is selected
    public void setSelectedGroup(@Nullable Group selectedGroup) {
        iSelectedGroup = selectedGroup;
    }

    @Override
    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        return new HeaderViewHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
        final HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
        headerHolder.iItemTitleText.setText(R.string.navigation_drawer_navigation_groups);
        // The header divider is visible only while expanded, matching the footer divider.
        headerHolder.iDivider.setVisibility(iExpanded ? View.VISIBLE : View.GONE);
        if (iGroups.isEmpty()) {
            // nothing to expand, display simple text
            enableExpandImage(headerHolder, false);
        } else {
            enableExpandImage(headerHolder, true);
            // The click listener is attached only when there is something to expand.
            headerHolder.itemView.setOnClickListener(v -> {
                // The flag is flipped before the listener is called, so getContentItemsTotal
                // already returns the new count when the listener runs.
                iExpanded = !iExpanded;
                if (iExpanded) {
                    iExpandedListener.onExpanded(ExpandableGroupsSection.this, iGroups.size());
                } else {
                    iExpandedListener.onCollapsed(ExpandableGroupsSection.this, iGroups.size());
                }
                switchImage(headerHolder, iExpanded);
                headerHolder.iDivider.setVisibility(iExpanded ? View.VISIBLE : View.GONE);
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder getFooterViewHolder(View view) {
        return new FooterViewHolder(view);
    }

    @Override
    public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
        super.onBindFooterViewHolder(holder);
        FooterViewHolder footerHolder = (FooterViewHolder) holder;
        // Matches the header divider, so both dividers appear and disappear together.
        footerHolder.iDivider.setVisibility(iExpanded ? View.VISIBLE : View.GONE);
    }

    private void enableExpandImage(HeaderViewHolder holder, boolean enable) {
        holder.iExpandImage.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    /**
     * Rotates the arrow to 180 degrees when expanded and back to 0 when collapsed, animating over
     * 300 ms.
     */
    private void switchImage(HeaderViewHolder holder, boolean expanded) {
        if (expanded) {
            holder.iExpandImage.animate().rotation(180).setDuration(300).start();
        } else {
            holder.iExpandImage.animate().rotation(0).setDuration(300).start();
        }
    }

    /**
     * Each holder binds its views with ButterKnife in its constructor, through the matching
     * binding class.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.group_name_text)
        TextView iGroupName;

        @BindView(R.id.radio_button)
        RadioButton iRadioButton;

        ItemViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }

    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.expand_image)
        ImageView iExpandImage;

        @BindView(R.id.divider)
        View iDivider;

        @BindView(R.id.expand_title_text)
        TextView iItemTitleText;

        HeaderViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }

    static class FooterViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.divider)
        View iDivider;

        FooterViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }

    /**
     * Receives list changes and expand/collapse toggles. itemsCount is the number of groups at the
     * time of the toggle.
     */
    public interface OnExpandableSectionClickedListener {
        void onGroupsUpdated();
        void onExpanded(@NonNull ExpandableGroupsSection section, int itemsCount);
        void onCollapsed(@NonNull ExpandableGroupsSection section, int itemsCount);
    }

    public interface OnGroupSelectedListener {
        /**
         * Called only for a group that differs from the current selection.
         */
        void onGroupSelected(@NonNull Group selectedGroup);
    }
}
