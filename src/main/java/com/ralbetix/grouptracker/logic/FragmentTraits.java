/*
 * Stores a fragment's title and navigation settings in its arguments bundle and reads them back.
 * The title lookup tries four sources in order: a fragment that supplies its own title stream, a
 * stored string resource id, a stored literal title, and finally the app name. Each setter merges
 * into the existing arguments instead of replacing them.
 */
package com.ralbetix.grouptracker.logic;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;

import com.ralbetix.grouptracker.R;

import io.reactivex.Observable;

public final class FragmentTraits {

    private static final String ARG_TITLE_ID = "traits_title_id";
    private static final String ARG_TITLE_VALUE = "traits_title_value";
    private static final String ARG_NAVIGATION_TYPE = "traits_navigation_type";

    private FragmentTraits() {
    }

    @NonNull
    public static Observable<CharSequence> getTitleFromFragment(@NonNull final Fragment pFragment) {
        // A dynamic-title fragment takes priority over any title stored in its arguments.
        if (pFragment instanceof IDynamicTitleFragment) {
            final IDynamicTitleFragment dynamicTitleFragment = (IDynamicTitleFragment) pFragment;
            return dynamicTitleFragment.getTitle();
        }

        final Bundle args = pFragment.getArguments();
        // If both a resource id and a literal title were set, the resource id wins.
        if (args != null && args.containsKey(ARG_TITLE_ID)) {
            @StringRes final int resid = args.getInt(ARG_TITLE_ID);
            return Observable.just(pFragment.getResources().getText(resid));
        }

        if (args != null && args.containsKey(ARG_TITLE_VALUE)) {
            final CharSequence value = args.getCharSequence(ARG_TITLE_VALUE);
            // A null or empty literal gives an empty stream rather than the app name, so the
            // caller receives no title.
            if (value != null && value.length() != 0)
                return Observable.just(value);
            return Observable.empty();
        }

        return Observable.just(pFragment.getResources().getText(R.string.app_name));
    }

    public static void setTitleIdToFragment(@NonNull final Fragment pFragment, @StringRes final int pResid) {
        // Reusing the existing bundle keeps other arguments; setArguments is still needed when a
        // new bundle was created.
        final Bundle args = pFragment.getArguments() == null ? new Bundle() : pFragment.getArguments();
        args.putInt(ARG_TITLE_ID, pResid);
        pFragment.setArguments(args);
    }

    public static void setTitleToFragment(@NonNull final Fragment pFragment, @NonNull final CharSequence pTitle) {
        final Bundle args = pFragment.getArguments() == null ? new Bundle() : pFragment.getArguments();
        args.putCharSequence(ARG_TITLE_VALUE, pTitle);
        pFragment.setArguments(args);
    }

    public static void setNavigationType(@NonNull final Fragment pFragment, @NonNull final NavigationType pType) {
        final Bundle args = pFragment.getArguments() == null ? new Bundle() : pFragment.getArguments();
        // The enum is stored by ordinal, so reordering NavigationType constants changes how saved
        // values decode.
        args.putInt(ARG_NAVIGATION_TYPE, pType.ordinal());
        pFragment.setArguments(args);
    }

    public static NavigationType getNavigationType(@NonNull final Fragment pFragment) {
        final Bundle args = pFragment.getArguments();
        if (args != null && args.containsKey(ARG_NAVIGATION_TYPE)) {
            // The stored int is the ordinal written by setNavigationType and maps back to its
            // constant.
            return NavigationType.values()[args.getInt(ARG_NAVIGATION_TYPE)];
        }
        // A fragment with no stored type gets a back button.
        return NavigationType.BackButton;
    }

    public enum NavigationType {
        NavigationDrawer,
        BackButton,
        Close,
        Disabled,
    }

    public interface IDynamicTitleFragment {
        @NonNull
        Observable<CharSequence> getTitle();
    }
}
