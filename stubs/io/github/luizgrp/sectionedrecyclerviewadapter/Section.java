// Stand-in for SectionedRecyclerViewAdapter's Section (the library is not available here): one
// block of rows in a SectionedRecyclerViewAdapter: an optional header, getContentItemsTotal()
// items and an optional footer. An invisible section takes no rows at all.
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class Section {
    final SectionParameters iParameters;
    private boolean iVisible = true;

    Section(@NonNull SectionParameters parameters) {
        iParameters = parameters;
    }

    public final void setVisible(boolean visible) {
        iVisible = visible;
    }

    public final boolean isVisible() {
        return iVisible;
    }

    final boolean hasHeader() {
        return iParameters.iHeaderResourceId != 0;
    }

    final boolean hasFooter() {
        return iParameters.iFooterResourceId != 0;
    }

    /** Rows taken while visible: header, items and footer. */
    final int getSectionItemsTotal() {
        return (hasHeader() ? 1 : 0) + getContentItemsTotal() + (hasFooter() ? 1 : 0);
    }

    public abstract int getContentItemsTotal();

    public abstract RecyclerView.ViewHolder getItemViewHolder(View view);

    /** position is relative to the section's first item. */
    public abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position);

    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        throw new UnsupportedOperationException(
            "getHeaderViewHolder must be overridden when a headerResourceId is set");
    }

    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
    }

    public RecyclerView.ViewHolder getFooterViewHolder(View view) {
        throw new UnsupportedOperationException(
            "getFooterViewHolder must be overridden when a footerResourceId is set");
    }

    public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
    }
}
