/*
 * Shows one tappable menu row and publishes its menu type to a single Reactive Streams subscriber
 * on each tap. Title and highlight colors are read from fields at bind time, so highlightItem
 * takes effect only once the adapter rebinds the row. subscribe stores the subscriber that the
 * click listener reads, and cancelling that subscription detaches it.
 */
package com.ralbetix.grouptracker.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ralbetix.grouptracker.R;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters;
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection;

import org.reactivestreams.Publisher;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

public class NavigationSection extends StatelessSection implements Publisher<MenuItemType> {

    /**
     * Null before any subscription and after cancellation; taps in those states are dropped.
     */
    @Nullable
    private Subscriber<? super MenuItemType> iSubscriber;

    @StringRes
    private int iTitleId;

    private boolean iIsHighlighted;

    /**
     * The value sent on every tap; fixed for the life of the section.
     */
    private final MenuItemType iMenuType;

    public NavigationSection(@StringRes final int titleId, final MenuItemType aMenuType) {
        super(SectionParameters.builder().itemResourceId(R.layout.navigation_item).build());
        iTitleId = titleId;
        iMenuType = aMenuType;
    }

    @Override
    public int getContentItemsTotal() {
        // Always exactly one row: the menu entry itself.
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder getItemViewHolder(final View view) {
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindItemViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        final ItemViewHolder itemViewHolder = (ItemViewHolder) viewHolder;

        itemViewHolder.iItemTitleText.setText(iTitleId);

        // iSubscriber is read when the row is tapped, not at bind time, so a subscriber set later
        // still gets taps from rows already bound.
        itemViewHolder.itemView.setOnClickListener(view -> {
            if (iSubscriber != null) {
                iSubscriber.onNext(iMenuType);
            }
        });

        final Context context = itemViewHolder.itemView.getContext();

        if (iIsHighlighted) {
            itemViewHolder.iBackground
                    .setBackgroundColor(context.getResources().getColor(R.color.navigation_item_active_background_color));
            itemViewHolder.iItemTitleText
                    .setTextColor(context.getResources().getColor(R.color.navigation_item_active_text_color));
        } else {
            // Zero is a fully transparent color, which clears the active background from a
            // recycled row.
            itemViewHolder.iBackground.setBackgroundColor(0);
            itemViewHolder.iItemTitleText
                    .setTextColor(context.getResources().getColor(R.color.navigation_item_text_color));
        }
    }


    public boolean isHighlighted() {
        return iIsHighlighted;
    }

    @Override
    public void subscribe(@NonNull final Subscriber<? super MenuItemType> s) {
        // Replaces any earlier subscriber instead of adding to it. Cancelling, as disposing does,
        // stops the taps reaching it.
        iSubscriber = s;
        s.onSubscribe(new Subscription() {
            @Override
            public void request(final long n) {
            }

            @Override
            public void cancel() {
                // Only the subscription's own subscriber is cleared, so cancelling an older,
                // replaced subscription leaves the current one attached.
                if (iSubscriber == s) {
                    iSubscriber = null;
                }
            }
        });
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.background)
        View iBackground;

        @BindView(R.id.navigation_title_text)
        TextView iItemTitleText;

        ItemViewHolder(final View view) {
            super(view);

            ButterKnife.bind(this, view);
        }
    }

    /**
     * Only stores the flag; nothing is redrawn until the adapter calls a notify method, as
     * highlightMenuItem does.
     */
    public void highlightItem(final boolean aIsHighlighted) {
        iIsHighlighted = aIsHighlighted;
    }
}
