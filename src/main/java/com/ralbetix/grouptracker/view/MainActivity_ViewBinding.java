/*
 * Connects MainActivity's toolbar, drawer, navigation view, progress bar and container fields to
 * views in a layout by ID, and clears them on unbind. Each lookup goes through ButterKnife's Utils
 * and fails if the view is missing or has the wrong type. unbind nulls the stored target first, so
 * a second call throws IllegalStateException.
 */
package com.ralbetix.grouptracker.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ralbetix.grouptracker.R;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  @UiThread
  public MainActivity_ViewBinding(MainActivity target) {
    // With no source view given, the lookups search the activity window's decor view, so the
    // activity's content must already be set when this constructor runs.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MainActivity_ViewBinding(MainActivity target, View source) {
    this.target = target;

    target.iToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'iToolbar'", Toolbar.class);
    target.iDrawerLayout = Utils.findRequiredViewAsType(source, R.id.drawer_layout, "field 'iDrawerLayout'", DrawerLayout.class);
    target.iNavigationView = Utils.findRequiredViewAsType(source, R.id.nav_view, "field 'iNavigationView'", NavigationView.class);
    target.iProgressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'iProgressBar'", ProgressBar.class);
    target.iContainerLayout = Utils.findRequiredViewAsType(source, R.id.container, "field 'iContainerLayout'", FrameLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MainActivity target = this.target;
    // Guards against a repeated unbind after the target has already been released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.iToolbar = null;
    target.iDrawerLayout = null;
    target.iNavigationView = null;
    target.iProgressBar = null;
    target.iContainerLayout = null;
  }
}
