/*
 * Fills the navigation row holder's background view and title text fields from the row view when
 * constructed, and nulls both on unbind; a second unbind throws.
 */
package com.ralbetix.grouptracker.adapter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ralbetix.grouptracker.R;

public class NavigationSection$ItemViewHolder_ViewBinding implements Unbinder {
  private NavigationSection.ItemViewHolder target;

  @UiThread
  public NavigationSection$ItemViewHolder_ViewBinding(NavigationSection.ItemViewHolder target,
      View source) {
    this.target = target;

    // The background is looked up as a plain View, so any widget with this id works, while the
    // title must be a TextView or the lookup throws.
    target.iBackground = Utils.findRequiredView(source, R.id.background, "field 'iBackground'");
    target.iItemTitleText = Utils.findRequiredViewAsType(source, R.id.navigation_title_text, "field 'iItemTitleText'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    NavigationSection.ItemViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.iBackground = null;
    target.iItemTitleText = null;
  }
}
