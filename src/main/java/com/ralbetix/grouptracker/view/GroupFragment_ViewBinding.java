/*
 * Assigns GroupFragment's two button fields from the layout by id, failing if either view is
 * missing or is not a Button. unbind nulls them once and throws if called again. GroupFragment
 * triggers unbind by clearing its disposables.
 */
package com.ralbetix.grouptracker.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ralbetix.grouptracker.R;

public class GroupFragment_ViewBinding implements Unbinder {
  private GroupFragment target;

  @UiThread
  public GroupFragment_ViewBinding(GroupFragment target, View source) {
    this.target = target;

    target.iCreateGroupButton = Utils.findRequiredViewAsType(source, R.id.create_group_button, "field 'iCreateGroupButton'", Button.class);
    target.iJoinGroupButton = Utils.findRequiredViewAsType(source, R.id.join_group_button, "field 'iJoinGroupButton'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    GroupFragment target = this.target;
    // Makes a repeated unbind an error instead of a silent no-op.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.iCreateGroupButton = null;
    target.iJoinGroupButton = null;
  }
}
