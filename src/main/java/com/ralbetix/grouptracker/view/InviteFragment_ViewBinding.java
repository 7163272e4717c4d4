/*
 * Binds InviteFragment's five view fields from the given layout root by id, requiring each view to
 * exist and, except for the container, to match its declared type. unbind clears all five fields
 * and the target, so it can run only once. InviteFragment calls it in onDestroyView before
 * disposing its load.
 */
package com.ralbetix.grouptracker.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ralbetix.grouptracker.R;

public class InviteFragment_ViewBinding implements Unbinder {
  private InviteFragment target;

  @UiThread
  public InviteFragment_ViewBinding(InviteFragment target, View source) {
    this.target = target;

    target.iQrImageView = Utils.findRequiredViewAsType(source, R.id.qr_code_image, "field 'iQrImageView'", ImageView.class);
    target.iShortCodeText = Utils.findRequiredViewAsType(source, R.id.short_code_text, "field 'iShortCodeText'", TextView.class);
    target.iCodeSelectable = Utils.findRequiredViewAsType(source, R.id.qr_code_selectable_text, "field 'iCodeSelectable'", TextView.class);
    // The container is declared as a plain View, so only its presence is checked, not its type.
    target.iContainer = Utils.findRequiredView(source, R.id.container, "field 'iContainer'");
    target.iProgress = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'iProgress'", ProgressBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    InviteFragment target = this.target;
    // After the first unbind the target is null, so a second call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.iQrImageView = null;
    target.iShortCodeText = null;
    target.iCodeSelectable = null;
    target.iContainer = null;
    target.iProgress = null;
  }
}
