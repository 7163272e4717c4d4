/*
 * Hides or shows the soft keyboard for a given view through the system InputMethodManager. It does
 * nothing when the view is null or the service is unavailable.
 */
package com.ralbetix.grouptracker.helpers;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardHelper {
    public static void hideSoftKeyboard(@Nullable final View view) {
        if (view == null) {
            return;
        }

        final InputMethodManager manager = (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null && manager.isActive()) {
            // HIDE_IMPLICIT_ONLY hides only a keyboard that was not explicitly requested. If that
            // returns false, the call is retried with HIDE_NOT_ALWAYS, which also hides an
            // explicitly opened keyboard unless it was forced.
            if (!manager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY))
                manager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public static void showSoftKeyboard(@NonNull final View view) {
        final InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
