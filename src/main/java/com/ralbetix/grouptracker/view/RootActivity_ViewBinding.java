/*
 * Connects RootActivity's toolbar field to the view with the toolbar id, and clears that field
 * when unbound.
 */
package com.ralbetix.grouptracker.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ralbetix.grouptracker.R;

public class RootActivity_ViewBinding implements Unbinder {
    private RootActivity target;

    @UiThread
    public RootActivity_ViewBinding(RootActivity target) {
        // Looks the view up under the activity window's decor view.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public RootActivity_ViewBinding(RootActivity target, View source) {
        this.target = target;

        // Fails when no view has that id or it is not a Toolbar.
        target.iToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'iToolbar'", Toolbar.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        RootActivity target = this.target;
        // Unbinding twice throws, because the target is cleared on the first call.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.iToolbar = null;
    }
}
