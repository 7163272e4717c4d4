/*
 * Connects JoinGroupFragment's view fields to views in a given layout by ID and clears them again
 * on unbind. The constructor looks up each required view through ButterKnife's Utils, which fails
 * if an ID is missing or has the wrong type. unbind nulls the stored target before clearing the
 * fields, so it can run successfully only once.
 */
package com.ralbetix.grouptracker.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.ralbetix.grouptracker.R;

public class JoinGroupFragment_ViewBinding implements Unbinder {
  private JoinGroupFragment target;

  @UiThread
  public JoinGroupFragment_ViewBinding(JoinGroupFragment target, View source) {
    this.target = target;

    target.iBarcodeText = Utils.findRequiredViewAsType(source, R.id.qr_code_edit, "field 'iBarcodeText'", InteractiveEditText.class);
    target.iScannerView = Utils.findRequiredViewAsType(source, R.id.view_barcode, "field 'iScannerView'", CompoundBarcodeView.class);
    target.iProgressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'iProgressBar'", ProgressBar.class);
    target.iContainer = Utils.findRequiredView(source, R.id.container, "field 'iContainer'");
  }

  @Override
  @CallSuper
  public void unbind() {
    JoinGroupFragment target = this.target;
    // A second unbind finds the target already null and throws instead of clearing anything twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.iBarcodeText = null;
    target.iScannerView = null;
    target.iProgressBar = null;
    target.iContainer = null;
  }
}
