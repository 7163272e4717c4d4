/*
 * Connects AboutFragment's annotated fields to views in its layout. The constructor looks up each
 * id in the given source view, requires it to exist with the expected type, and stores it on the
 * target fragment. unbind nulls those fields and drops the target reference, so it may run only
 * once per binding.
 */
package com.ralbetix.grouptracker.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ralbetix.grouptracker.R;

public class AboutFragment_ViewBinding implements Unbinder {
  private AboutFragment target;

  @UiThread
  public AboutFragment_ViewBinding(AboutFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType throws when the id is missing or has another type, and the quoted
    // field name is used in that error message.
    target.iLogoImage = Utils.findRequiredViewAsType(source, R.id.image_logo, "field 'iLogoImage'", ImageView.class);
    target.iApplicationNameText = Utils.findRequiredViewAsType(source, R.id.application_name, "field 'iApplicationNameText'", TextView.class);
    target.iLinkText = Utils.findRequiredViewAsType(source, R.id.application_link, "field 'iLinkText'", TextView.class);
    target.iDescriptionText = Utils.findRequiredViewAsType(source, R.id.company_name_text, "field 'iDescriptionText'", TextView.class);
    target.iVersionText = Utils.findRequiredViewAsType(source, R.id.version_name, "field 'iVersionText'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AboutFragment target = this.target;
    // The target reference is cleared just below, so any second unbind call ends here with an
    // exception.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.iLogoImage = null;
    target.iApplicationNameText = null;
    target.iLinkText = null;
    target.iDescriptionText = null;
    target.iVersionText = null;
  }
}
