/*
 * Fills the header holder's arrow image, divider and title fields from the row view when
 * constructed, and nulls all three on unbind so the holder no longer references those views.
 */
package com.ralbetix.grouptracker.adapter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ralbetix.grouptracker.R;

public class ExpandableMembersSection$HeaderViewHolder_ViewBinding implements Unbinder {
  private ExpandableMembersSection.HeaderViewHolder target;

  @UiThread
  public ExpandableMembersSection$HeaderViewHolder_ViewBinding(ExpandableMembersSection.HeaderViewHolder target,
      View source) {
    this.target = target;

    // Each lookup throws if the id is missing or the view is not of the requested type, for
    // example a title view that is not a TextView.
    target.iExpandImage = Utils.findRequiredViewAsType(source, R.id.expand_image, "field 'iExpandImage'", ImageView.class);
    target.iDivider = Utils.findRequiredView(source, R.id.divider, "field 'iDivider'");
    target.iItemTitleText = Utils.findRequiredViewAsType(source, R.id.expand_title_text, "field 'iItemTitleText'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ExpandableMembersSection.HeaderViewHolder target = this.target;
    // Unbinding twice throws because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.iExpandImage = null;
    target.iDivider = null;
    target.iItemTitleText = null;
  }
}
