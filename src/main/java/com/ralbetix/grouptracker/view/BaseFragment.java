/*
 * Base for the app's fragments that hides the soft keyboard from the activity's focused view
 * whenever a fragment detaches.
 */
package com.ralbetix.grouptracker.view;

import android.support.v4.app.Fragment;

import com.ralbetix.grouptracker.helpers.KeyboardHelper;

public class BaseFragment extends Fragment {

    @Override
    public void onDetach() {

        KeyboardHelper.hideSoftKeyboard(requireActivity().getCurrentFocus());
        super.onDetach();
    }
}
