/*
 * Fills the footer holder's divider field from the row view when constructed and nulls it on
 * unbind.
 */
package com.ralbetix.grouptracker.adapter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ralbetix.grouptracker.R;

public class ExpandableMembersSection$FooterViewHolder_ViewBinding implements Unbinder {
  private ExpandableMembersSection.FooterViewHolder target;

  @UiThread
  public ExpandableMembersSection$FooterViewHolder_ViewBinding(ExpandableMembersSection.FooterViewHolder target,
      View source) {
    this.target = target;

    // Throws if the row has no view with the divider id, so the footer layout must contain one.
    target.iDivider = Utils.findRequiredView(source, R.id.divider, "field 'iDivider'");
  }

  @Override
  @CallSuper
  public void unbind() {
    ExpandableMembersSection.FooterViewHolder target = this.target;
    // Target is nulled first, so a repeated unbind fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.iDivider = null;
  }
}
