/*
 * The constructor fills the maintenance test page's fields from the given root: sixteen views
 * typed as plain View, a scroll view and two text views. It then gives the clear button a
 * debounced listener that calls onViewClick. unbind nulls every field and removes that one
 * listener.
 */
package com.caltevex.velrabex.fragment.maintenance;

import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.caltevex.velrabex.R;

/**
 * Binds the views of RvmTestFragment into its fields and routes its clicks to onViewClick;
 * unbind() must run once before the fragment's views are discarded.
 */
public class RvmTestFragment_ViewBinding implements Unbinder {
  /**
   * Null after unbind, which relies on that to refuse a second call.
   */
  private RvmTestFragment target;

  /**
   * The clear button has no field, so this is its only reference, kept so that unbind can remove
   * the listener.
   */
  private View tv_clearView;

  public RvmTestFragment_ViewBinding(final RvmTestFragment target, View source) {
    this.target = target;

    View view;
    // These sixteen views are requested as plain View, so the type check always passes when the id
    // exists; a missing id still throws IllegalStateException.
    target.compressorControlView = Utils.findRequiredViewAsType(source, R.id.cl_compressor_control, "field 'compressorControlView'", View.class);
    target.conveyorBeltControlView = Utils.findRequiredViewAsType(source, R.id.cl_conveyor_belt_control, "field 'conveyorBeltControlView'", View.class);
    target.conveyorBeltSpeedView = Utils.findRequiredViewAsType(source, R.id.cl_conveyor_belt_speed, "field 'conveyorBeltSpeedView'", View.class);
    target.doorLockControlView = Utils.findRequiredViewAsType(source, R.id.cl_door_lock_control, "field 'doorLockControlView'", View.class);
    target.insertBarcodeControlView = Utils.findRequiredViewAsType(source, R.id.cl_insert_barcode_control, "field 'insertBarcodeControlView'", View.class);
    target.ledControlView = Utils.findRequiredViewAsType(source, R.id.cl_led_control, "field 'ledControlView'", View.class);
    target.otherControlView = Utils.findRequiredViewAsType(source, R.id.cl_other_control, "field 'otherControlView'", View.class);
    target.ozoneControlView = Utils.findRequiredViewAsType(source, R.id.cl_ozone_control, "field 'ozoneControlView'", View.class);
    target.PayTestView = Utils.findRequiredViewAsType(source, R.id.cl_pay_test, "field 'PayTestView'", View.class);
    target.putterControlView = Utils.findRequiredViewAsType(source, R.id.cl_putter_control, "field 'putterControlView'", View.class);
    target.rangefinderView = Utils.findRequiredViewAsType(source, R.id.cl_rangefinder, "field 'rangefinderView'", View.class);
    target.scannerPowerSupplyView = Utils.findRequiredViewAsType(source, R.id.cl_scanner_power_supply, "field 'scannerPowerSupplyView'", View.class);
    target.SelfTestView = Utils.findRequiredViewAsType(source, R.id.cl_self_test, "field 'SelfTestView'", View.class);
    target.sortingMechanismControlView = Utils.findRequiredViewAsType(source, R.id.cl_sorting_mechanism_control, "field 'sortingMechanismControlView'", View.class);
    target.weightControlView = Utils.findRequiredViewAsType(source, R.id.cl_weight_control, "field 'weightControlView'", View.class);
    target.fanControlView = Utils.findRequiredViewAsType(source, R.id.cl_fan_control, "field 'fanControlView'", View.class);
    // slDebugInfo must be a ScrollView and the two text fields must be TextViews, or the lookup
    // throws.
    target.slDebugInfo = Utils.findRequiredViewAsType(source, R.id.slDebugInfo, "field 'slDebugInfo'", ScrollView.class);
    target.tv_dlz = Utils.findRequiredViewAsType(source, R.id.tv_dlz, "field 'tv_dlz'", TextView.class);
    target.tv_result_info = Utils.findRequiredViewAsType(source, R.id.tv_result_info, "field 'tv_result_info'", TextView.class);
    // The button is found without a type check, because only its click is needed.
    view = Utils.findRequiredView(source, R.id.tv_clear, "method 'onViewClick'");
    tv_clearView = view;
    // A click that arrives before the re-enable posted to the main thread is dropped, so a double
    // tap calls onViewClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    RvmTestFragment target = this.target;
    // unbind may run only once, and a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is cleared before the fields, so the reference is already gone if a later step fails.
    this.target = null;

    // Nulling the fields lets the discarded layout's views be collected while the fragment lives
    // on.
    target.compressorControlView = null;
    target.conveyorBeltControlView = null;
    target.conveyorBeltSpeedView = null;
    target.doorLockControlView = null;
    target.insertBarcodeControlView = null;
    target.ledControlView = null;
    target.otherControlView = null;
    target.ozoneControlView = null;
    target.PayTestView = null;
    target.putterControlView = null;
    target.rangefinderView = null;
    target.scannerPowerSupplyView = null;
    target.SelfTestView = null;
    target.sortingMechanismControlView = null;
    target.weightControlView = null;
    target.fanControlView = null;
    target.slDebugInfo = null;
    target.tv_dlz = null;
    target.tv_result_info = null;

    // Removing the listener drops the view's hold on the fragment through the click callback.
    tv_clearView.setOnClickListener(null);
    tv_clearView = null;
  }
}
