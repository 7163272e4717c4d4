// Stand-in for SectionedRecyclerViewAdapter's SectionParameters (the library is not available
// here): the layout ids a Section's rows are inflated from. 0 means the section has no such row.
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;

public final class SectionParameters {
    /**
     * Ids are plain ints here, with 0 meaning no such row; the library keeps them as nullable
     * Integer fields, with null meaning none.
     */
    @LayoutRes final int iItemResourceId;
    @LayoutRes final int iHeaderResourceId;
    @LayoutRes final int iFooterResourceId;

    private SectionParameters(@NonNull Builder builder) {
        iItemResourceId = builder.iItemResourceId;
        iHeaderResourceId = builder.iHeaderResourceId;
        iFooterResourceId = builder.iFooterResourceId;
    }

    @NonNull
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private int iItemResourceId;
        private int iHeaderResourceId;
        private int iFooterResourceId;

        private Builder() {
        }

        @NonNull
        public Builder itemResourceId(@LayoutRes int resourceId) {
            iItemResourceId = resourceId;
            return this;
        }

        @NonNull
        public Builder headerResourceId(@LayoutRes int resourceId) {
            iHeaderResourceId = resourceId;
            return this;
        }

        @NonNull
        public Builder footerResourceId(@LayoutRes int resourceId) {
            iFooterResourceId = resourceId;
            return this;
        }

        @NonNull
        public SectionParameters build() {
            return new SectionParameters(this);
        }
    }
}
