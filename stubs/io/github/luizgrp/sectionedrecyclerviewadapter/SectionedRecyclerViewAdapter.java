// Stand-in for SectionedRecyclerViewAdapter (the library is not available here): shows its
// visible sections one after another, in the order they were added. Each section gets three view
// types (header, item, footer), so onCreateViewHolder knows which section and which kind of row
// to inflate. The notify...InSection methods turn section positions into adapter positions.
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * This stub uses three view types per section; the library reserves six per section, the other
     * three for its loading, failed and empty states, which this stub lacks.
     */
    private static final int VIEW_TYPES_PER_SECTION = 3;
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_ITEM = 1;
    private static final int VIEW_TYPE_FOOTER = 2;

    /** In display order; a section's index times VIEW_TYPES_PER_SECTION is its first view type. */
    private final List<Section> iSections = new ArrayList<>();
    private final Map<String, Section> iSectionsByTag = new HashMap<>();

    /** A section added again under a used tag takes the old one's place. */
    public void addSection(@NonNull String tag, @NonNull Section section) {
        Section replaced = iSectionsByTag.put(tag, section);
        if (replaced != null) {
            iSections.set(iSections.indexOf(replaced), section);
        } else {
            iSections.add(section);
        }
    }

    @NonNull
    public String addSection(@NonNull Section section) {
        String tag = UUID.randomUUID().toString();
        addSection(tag, section);
        return tag;
    }

    @Nullable
    public Section getSection(@NonNull String tag) {
        return iSectionsByTag.get(tag);
    }

    public void notifyItemRangeInsertedInSection(@NonNull Section section, int positionStart, int itemCount) {
        notifyItemRangeInserted(getItemPositionInAdapter(section, positionStart), itemCount);
    }

    public void notifyItemRangeRemovedFromSection(@NonNull Section section, int positionStart, int itemCount) {
        notifyItemRangeRemoved(getItemPositionInAdapter(section, positionStart), itemCount);
    }

    public void notifyFooterChangedInSection(@NonNull Section section) {
        if (!section.hasFooter()) {
            throw new IllegalStateException("Section has no footer");
        }
        notifyItemChanged(getSectionPosition(section) + section.getSectionItemsTotal() - 1);
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (Section section : iSections) {
            if (section.isVisible()) {
                count += section.getSectionItemsTotal();
            }
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int index = getSectionIndex(position);
        Section section = iSections.get(index);
        int offset = position - getSectionPosition(section);
        // Here every row that is neither header nor footer is an item; the library instead picks a
        // loading, failed, empty or loaded-item type from the section's state.
        int kind;
        if (section.hasHeader() && offset == 0) {
            kind = VIEW_TYPE_HEADER;
        } else if (section.hasFooter() && offset == section.getSectionItemsTotal() - 1) {
            kind = VIEW_TYPE_FOOTER;
        } else {
            kind = VIEW_TYPE_ITEM;
        }
        return index * VIEW_TYPES_PER_SECTION + kind;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Section section = iSections.get(viewType / VIEW_TYPES_PER_SECTION);
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType % VIEW_TYPES_PER_SECTION) {
        case VIEW_TYPE_HEADER:
            return section.getHeaderViewHolder(
                inflater.inflate(section.iParameters.iHeaderResourceId, parent, false));
        case VIEW_TYPE_FOOTER:
            return section.getFooterViewHolder(
                inflater.inflate(section.iParameters.iFooterResourceId, parent, false));
        default:
            return section.getItemViewHolder(
                inflater.inflate(section.iParameters.iItemResourceId, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Section section = iSections.get(getSectionIndex(position));
        int offset = position - getSectionPosition(section);
        if (section.hasHeader() && offset == 0) {
            section.onBindHeaderViewHolder(holder);
        } else if (section.hasFooter() && offset == section.getSectionItemsTotal() - 1) {
            section.onBindFooterViewHolder(holder);
        } else {
            section.onBindItemViewHolder(holder, offset - (section.hasHeader() ? 1 : 0));
        }
    }

    /** Index in iSections of the visible section that holds the adapter position. */
    private int getSectionIndex(int position) {
        int start = 0;
        for (int i = 0; i < iSections.size(); i++) {
            Section section = iSections.get(i);
            if (!section.isVisible()) {
                continue;
            }
            start += section.getSectionItemsTotal();
            if (position < start) {
                return i;
            }
        }
        throw new IndexOutOfBoundsException("Invalid position " + position);
    }

    /** Adapter position of the section's first row; the section must be added and visible. */
    private int getSectionPosition(@NonNull Section section) {
        int start = 0;
        for (Section candidate : iSections) {
            if (!candidate.isVisible()) {
                continue;
            }
            if (candidate == section) {
                return start;
            }
            start += candidate.getSectionItemsTotal();
        }
        throw new IllegalArgumentException("Section is not added or not visible");
    }

    private int getItemPositionInAdapter(@NonNull Section section, int position) {
        return getSectionPosition(section) + (section.hasHeader() ? 1 : 0) + position;
    }
}
