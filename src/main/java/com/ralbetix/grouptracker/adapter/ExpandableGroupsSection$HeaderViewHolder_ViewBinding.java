/*
 * Binds the header holder's expand arrow, divider and title text from the inflated layout, and
 * nulls all three references on unbind.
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

public class ExpandableGroupsSection$HeaderViewHolder_ViewBinding implements Unbinder {
  private ExpandableGroupsSection.HeaderViewHolder target;

  @UiThread
  public ExpandableGroupsSection$HeaderViewHolder_ViewBinding(
      ExpandableGroupsSection.HeaderViewHolder target, View source) {
    this.target = target;

    // findRequiredViewAsType throws when the view is missing, and also when it is not an
    // ImageView.
    target.iExpandImage = Utils.findRequiredViewAsType(source, R.id.expand_image, "field 'iExpandImage'", ImageView.class);
    target.iDivider = Utils.findRequiredView(source, R.id.divider, "field 'iDivider'");
    target.iItemTitleText = Utils.findRequiredViewAsType(source, R.id.expand_title_text, "field 'iItemTitleText'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ExpandableGroupsSection.HeaderViewHolder target = this.target;
    // The target is nulled before the fields are cleared, so a second unbind call throws instead
    // of running again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.iExpandImage = null;
    target.iDivider = null;
    target.iItemTitleText = null;
  }
}
