/*
 * Connects an ImageViewHolder to its row layout. The constructor finds the view with id image in
 * the source view and stores it in the holder's iImage field as an ImageView. unbind releases that
 * reference again.
 */
package com.ralbetix.grouptracker.adapter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ralbetix.grouptracker.R;

public class UserProfileImageAdapter$ImageViewHolder_ViewBinding implements Unbinder {
  private UserProfileImageAdapter.ImageViewHolder target;

  @UiThread
  public UserProfileImageAdapter$ImageViewHolder_ViewBinding(UserProfileImageAdapter.ImageViewHolder target, View source) {
    this.target = target;

    target.iImage = Utils.findRequiredViewAsType(source, R.id.image, "field 'iImage'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    UserProfileImageAdapter.ImageViewHolder target = this.target;
    // unbind may run only once: a second call finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.iImage = null;
  }
}
