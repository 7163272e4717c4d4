// Stand-in for SectionedRecyclerViewAdapter's StatelessSection (the library is not available
// here): a Section with no loading/failed/empty states, which the app's sections extend.
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.support.annotation.NonNull;

public abstract class StatelessSection extends Section {
    public StatelessSection(@NonNull SectionParameters parameters) {
        super(parameters);
    }
}
