/*
 * Binds the footer holder's divider to the view with the divider id in the inflated layout, and
 * clears that reference on unbind.
 */
package com.ralbetix.grouptracker.adapter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ralbetix.grouptracker.R;

public class ExpandableGroupsSection$FooterViewHolder_ViewBinding implements Unbinder {
  private ExpandableGroupsSection.FooterViewHolder target;

  @UiThread
  public ExpandableGroupsSection$FooterViewHolder_ViewBinding(
      ExpandableGroupsSection.FooterViewHolder target, View source) {
    this.target = target;

    // findRequiredView throws if the layout has no view with this id, and the message names the
    // field.
    target.iDivider = Utils.findRequiredView(source, R.id.divider, "field 'iDivider'");
  }

  @Override
  @CallSuper
  public void unbind() {
    ExpandableGroupsSection.FooterViewHolder target = this.target;
    // Unbinding a second time throws, because the first unbind nulls the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.iDivider = null;
  }
}
