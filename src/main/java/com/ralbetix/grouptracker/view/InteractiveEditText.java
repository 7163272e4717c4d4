/*
 * Hooks onTextContextMenuItem: the superclass handles the menu action first, and for paste the
 * whole field text is then handed to the listener set through setTextInteractionListener.
 */
package com.ralbetix.grouptracker.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

/**
 * An AppCompatEditText implementation with the ability to notify a subscribed listener when text is pasted.
 */
public final class InteractiveEditText extends AppCompatEditText {

    public interface OnTextInteractionListener {

        void onPasted(String message);
    }

    @Nullable
    private OnTextInteractionListener iTextInteractionListener;

    public InteractiveEditText(Context context) {
        super(context);
    }

    public InteractiveEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InteractiveEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Only one listener is kept; passing null stops notifications.
     */
    public void setTextInteractionListener(@Nullable OnTextInteractionListener listener) {

        iTextInteractionListener = listener;
    }

    @Override
    public boolean onTextContextMenuItem(int id) {

        // Calling super first means getText below already contains the pasted content.
        boolean result = super.onTextContextMenuItem(id);

        if (id == android.R.id.paste && iTextInteractionListener != null) {

            // The listener receives the full field text, not just the pasted piece; with "ab"
            // present and "cd" pasted at the end, it gets "abcd".
            iTextInteractionListener.onPasted(getText().toString());
        }
        return result;
    }
}
