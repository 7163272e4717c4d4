/*
 * Shows the group's members as a collapsible block in the drawer list: a header row with title and
 * arrow, one row per member while expanded, and a footer divider. The expanded flag is the state
 * every bind reads: the item total, both dividers and the arrow follow it. Tapping the header
 * flips the flag first and then passes the member count to the listener, so the adapter's insert
 * or remove notice matches the total the section now reports. Member and location taps go to a
 * second listener with the bound User.
 */
package com.ralbetix.grouptracker.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.annotation.NonNull;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.ImageViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.common.base.Strings;
import com.ralbetix.grouptracker.R;
import com.ralbetix.grouptracker.helpers.ImageHelper;
import com.ralbetix.grouptracker.logic.data.models.User;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters;
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection;

import java.util.List;

/**
 * The expandable section of the members which is shown in the navigation drawer.
 */

public class ExpandableMembersSection extends StatelessSection {

    /**
     * Callbacks the owning adapter implements to turn section changes into RecyclerView
     * notifications; numItems is the member count at the moment of the toggle.
     */
    public interface OnExpandableSectionClickedListener {

        /**
         * Gets called when the members are updated and all data in the
         * section should be refreshed.
         */
        void onMembersUpdated();

        /**
         * Gets called when the content of the section should expand.
         *
         * @param section  The current section.
         * @param numItems The number of current items.
         */
        void onExpanded(@NonNull ExpandableMembersSection section, int numItems);

        /**
         * Gets called when the content of the section should collapse.
         *
         * @param section  The current section.
         * @param numItems The number of the current items.
         */
        void onCollapsed(@NonNull ExpandableMembersSection section, int numItems);
    }

    /**
     * Receives taps on a member row, with the User bound to it, and on that row's location button.
     */
    public interface OnMemberSelectedListener {
        void onMemberSelected(User member);

        void onMemberLocationSelected(User member);
    }

    /**
     * Held by reference, not copied, and replaced wholesale by updateMembers; indexed by item
     * position when rows are bound.
     */
    private List<User> iMembers;

    /**
     * Starts collapsed, so no member rows exist until the header is tapped.
     */
    private boolean iExpanded = false;

    @NonNull
    private final OnExpandableSectionClickedListener iExpandedListener;

    @NonNull
    private final OnMemberSelectedListener iOnMemberSelectedListener;

    ExpandableMembersSection(@NonNull final List<User> members,
            @NonNull final OnExpandableSectionClickedListener expandedListener,
            @NonNull final OnMemberSelectedListener onMemberSelectedListener) {

        // Item, header and footer layouts are all set, so the section has a header row and a
        // footer row besides the member rows.
        super(SectionParameters.builder()
                .itemResourceId(R.layout.member_navigation_item)
                .headerResourceId(R.layout.navigation_header_item)
                .footerResourceId(R.layout.header_layout_divider)
                .build());
        iMembers = members;
        iExpandedListener = expandedListener;
        iOnMemberSelectedListener = onMemberSelectedListener;
    }

    @Override
    public int getContentItemsTotal() {
        // A collapsed section reports zero items even with members; for example 4 members give 4
        // rows when expanded and 0 when collapsed.
        return iExpanded ? iMembers.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder getItemViewHolder(final View view) {
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindItemViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {

        final Context context = viewHolder.itemView.getContext();

        final ItemViewHolder itemViewHolder = (ItemViewHolder) viewHolder;
        // Position counts only this section's member rows, starting at 0, so it indexes iMembers
        // directly.
        final User selectedMember = iMembers.get(position);
        final String displayName = selectedMember.getDisplayName();
        // A null or empty display name falls back to the name of the user's predefined avatar.
        if (Strings.isNullOrEmpty(displayName)) {
            itemViewHolder.iMemberName
                    .setText(ImageHelper.getAvatarNameByAvatarId(selectedMember.getPredefinedAvatarId()));
        } else {
            itemViewHolder.iMemberName.setText(displayName);
        }
        // The same avatar id also picks the grayscale image, which the tint below colors.
        itemViewHolder.iMemberImage
                .setImageResource(ImageHelper.getAvatarGrayscaleImageResourceId(selectedMember.getPredefinedAvatarId()));

        // Tint the avatar image
        final ColorStateList colorStateList = ResourcesCompat.getColorStateList(context.getResources(),
                R.color.navigation_item_image_tint, context.getTheme());
        ImageViewCompat.setImageTintList(itemViewHolder.iMemberImage, colorStateList);

        // The listeners capture the User bound now; setting them again on the next bind replaces
        // them, so taps go to the member last bound to this row.
        itemViewHolder.itemView.setOnClickListener(view ->
                iOnMemberSelectedListener.onMemberSelected(selectedMember));

        itemViewHolder.iMemberLocation.setOnClickListener(view ->
                iOnMemberSelectedListener.onMemberLocationSelected(selectedMember));
    }

    /**
     * Sets the current members and notifies the listener about the dataset change.
     *
     * @param members The list of current members.
     */
    public void updateMembers(@NonNull final List<User> members) {
        // iExpanded is left as it is, so an expanded section stays expanded and shows the new list
        // after the listener's refresh.
        iMembers = members;
        iExpandedListener.onMembersUpdated();
    }

    @Override
    public RecyclerView.ViewHolder getHeaderViewHolder(final View view) {
        return new HeaderViewHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(final RecyclerView.ViewHolder viewHolder) {
        final HeaderViewHolder headerViewHolder = (HeaderViewHolder) viewHolder;

        headerViewHolder.iItemTitleText.setText(R.string.navigation_drawer_navigation_group_members);
        headerViewHolder.iDivider.setVisibility(iExpanded ? View.VISIBLE : View.GONE);

        // With no members the expand arrow is hidden and any earlier tap listener is removed.
        if (iMembers.isEmpty()) {
            enableExpandImage(headerViewHolder, false);
            headerViewHolder.itemView.setOnClickListener(null);
        } else {
            enableExpandImage(headerViewHolder, true);
            headerViewHolder.itemView.setOnClickListener(view -> {
                // The flag flips before the callbacks so the item total already has its new value;
                // with 3 members, collapsed to expanded calls onExpanded(this, 3) while the total
                // has become 3.
                iExpanded = !iExpanded;
                if (iExpanded) {
                    iExpandedListener.onExpanded(ExpandableMembersSection.this, iMembers.size());
                } else {
                    iExpandedListener.onCollapsed(ExpandableMembersSection.this, iMembers.size());
                }
                // Arrow and header divider are updated here directly, because the adapter's
                // notices after a toggle cover the item rows and the footer, not this header.
                switchImage(headerViewHolder, iExpanded);
                headerViewHolder.iDivider.setVisibility(iExpanded ? View.VISIBLE : View.GONE);
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder getFooterViewHolder(final View view) {
        return new FooterViewHolder(view);
    }

    @Override
    public void onBindFooterViewHolder(final RecyclerView.ViewHolder viewHolder) {
        super.onBindFooterViewHolder(viewHolder);
        final FooterViewHolder footerViewHolder = (FooterViewHolder) viewHolder;
        // The adapter rebinds the footer after each toggle, so this divider follows iExpanded.
        footerViewHolder.iDivider.setVisibility(iExpanded ? View.VISIBLE : View.GONE);
    }

    private void enableExpandImage(final HeaderViewHolder headerViewHolder, final boolean enable) {
        // GONE rather than INVISIBLE, so the hidden arrow takes no space.
        final int value = enable ? View.VISIBLE : View.GONE;
        headerViewHolder.iExpandImage.setVisibility(value);
    }

    private void switchImage(final HeaderViewHolder headerViewHolder, final boolean isExpand) {
        if (isExpand) {
            // Rotation targets are absolute angles, 180 when expanded and 0 when collapsed, so
            // repeated taps swing between the two over 300 ms instead of adding up.
            headerViewHolder.iExpandImage.animate().rotation(180).setDuration(300)
                    .start();
        } else {
            headerViewHolder.iExpandImage.animate().rotation(0).setDuration(300)
                    .start();
        }
    }

    /**
     * ButterKnife.bind fills the annotated fields through the matching binding class, which throws
     * if a required view is missing.
     */
    static class HeaderViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.expand_title_text)
        TextView iItemTitleText;

        @BindView(R.id.expand_image)
        ImageView iExpandImage;

        @BindView(R.id.divider)
        View iDivider;

        HeaderViewHolder(final View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.item_member_name_text)
        TextView iMemberName;

        @BindView(R.id.item_member_image)
        ImageView iMemberImage;

        @BindView(R.id.member_location)
        ImageButton iMemberLocation;

        ItemViewHolder(final View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }

    static class FooterViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.divider)
        View iDivider;

        FooterViewHolder(final View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }
}
