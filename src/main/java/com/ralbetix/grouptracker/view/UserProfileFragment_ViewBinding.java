/*
 * Fills the fragment's view fields from views found by id under the given root, and clears them
 * again on unbind. The constructor looks up all nine views with required lookups, which raise an
 * error when a view is missing or of the wrong type, and writes them straight into the fragment's
 * protected fields. unbind works once: it clears the stored fragment first, so a second call
 * throws IllegalStateException, and then nulls every bound field.
 */
package com.ralbetix.grouptracker.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ralbetix.grouptracker.R;

public class UserProfileFragment_ViewBinding implements Unbinder {
  /**
   * Kept until unbind; null afterwards marks the bindings as already cleared.
   */
  private UserProfileFragment target;

  @UiThread
  public UserProfileFragment_ViewBinding(UserProfileFragment target, View source) {
    this.target = target;

    target.iProfileName = Utils.findRequiredViewAsType(source, R.id.profile_name_edit, "field 'iProfileName'", EditText.class);
    target.iProfileImage = Utils.findRequiredViewAsType(source, R.id.profile_image, "field 'iProfileImage'", ImageView.class);
    target.iImageList = Utils.findRequiredViewAsType(source, R.id.image_list, "field 'iImageList'", RecyclerView.class);
    target.iSlideLeftButton = Utils.findRequiredViewAsType(source, R.id.slide_left_button, "field 'iSlideLeftButton'", ImageButton.class);
    target.iSlideRightButton = Utils.findRequiredViewAsType(source, R.id.slide_right_button, "field 'iSlideRightButton'", ImageButton.class);
    target.iProfileContainer = Utils.findRequiredView(source, R.id.profile_container, "field 'iProfileContainer'");
    target.iGroupNameContainer = Utils.findRequiredView(source, R.id.group_name_container, "field 'iGroupNameContainer'");
    target.iGroupNameEdit = Utils.findRequiredViewAsType(source, R.id.group_name_edit, "field 'iGroupNameEdit'", EditText.class);
    target.iMainParent = Utils.findRequiredViewAsType(source, R.id.main_parent, "field 'iMainParent'", ViewGroup.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    UserProfileFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields, so a repeated unbind fails at the check above instead of running
    // again.
    this.target = null;

    // After this the fragment's view fields are null, so any later access in the fragment gets
    // null instead of views from the destroyed hierarchy.
    target.iProfileName = null;
    target.iProfileImage = null;
    target.iImageList = null;
    target.iSlideLeftButton = null;
    target.iSlideRightButton = null;
    target.iProfileContainer = null;
    target.iGroupNameContainer = null;
    target.iGroupNameEdit = null;
    target.iMainParent = null;
  }
}
