/*
 * Binds the group-item holder's name text and radio button from the inflated layout, and nulls
 * both references on unbind.
 */
package com.ralbetix.grouptracker.adapter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ralbetix.grouptracker.R;

public class ExpandableGroupsSection$ItemViewHolder_ViewBinding implements Unbinder {
  private ExpandableGroupsSection.ItemViewHolder target;

  @UiThread
  public ExpandableGroupsSection$ItemViewHolder_ViewBinding(
      ExpandableGroupsSection.ItemViewHolder target, View source) {
    this.target = target;

    // Throws if the layout has no view with this id, or if that view is not of the requested type.
    target.iGroupName = Utils.findRequiredViewAsType(source, R.id.group_name_text, "field 'iGroupName'", TextView.class);
    target.iRadioButton = Utils.findRequiredViewAsType(source, R.id.radio_button, "field 'iRadioButton'", RadioButton.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ExpandableGroupsSection.ItemViewHolder target = this.target;
    // A second unbind throws, because the target was already set to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.iGroupName = null;
    target.iRadioButton = null;
  }
}
