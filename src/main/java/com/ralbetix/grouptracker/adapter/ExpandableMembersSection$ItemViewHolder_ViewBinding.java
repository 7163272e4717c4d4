/*
 * Fills the member row holder's name text, avatar image and location button fields from the row
 * view when constructed, and nulls them on unbind; a second unbind throws because target is
 * cleared first.
 */
package com.ralbetix.grouptracker.adapter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ralbetix.grouptracker.R;

public class ExpandableMembersSection$ItemViewHolder_ViewBinding implements Unbinder {
  private ExpandableMembersSection.ItemViewHolder target;

  @UiThread
  public ExpandableMembersSection$ItemViewHolder_ViewBinding(ExpandableMembersSection.ItemViewHolder target,
      View source) {
    this.target = target;

    target.iMemberName = Utils.findRequiredViewAsType(source, R.id.item_member_name_text, "field 'iMemberName'", TextView.class);
    target.iMemberImage = Utils.findRequiredViewAsType(source, R.id.item_member_image, "field 'iMemberImage'", ImageView.class);
    // The location view must be an ImageButton; any other widget type under this id makes the
    // lookup throw.
    target.iMemberLocation = Utils.findRequiredViewAsType(source, R.id.member_location, "field 'iMemberLocation'", ImageButton.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ExpandableMembersSection.ItemViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.iMemberName = null;
    target.iMemberImage = null;
    target.iMemberLocation = null;
  }
}
