/*
 * Connects a ConfigFragment to the views of its inflated layout and later disconnects them. The
 * constructor looks up twenty views by id in the given root view and stores them straight into the
 * fragment's fields, two as ConstraintLayout and the rest as TextView, and unbind sets the same
 * fields back to null. No click handlers are attached here, so the fragment only reads and writes
 * these views. Construction must come before any use of the fields, and unbind may be called only
 * once per binding.
 */
package com.caltevex.velrabex.fragment.maintenance;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.caltevex.velrabex.R;

public class ConfigFragment_ViewBinding implements Unbinder {
  /**
   * The bound fragment, or null once unbind has run; unbind uses this null to refuse a second
   * call.
   */
  private ConfigFragment target;

  /**
   * Each lookup throws IllegalStateException if the id is absent from source or the view is not of
   * the requested class, with the quoted field name in the message, so the layout must contain
   * every one of these ids with a matching view type.
   */
  public ConfigFragment_ViewBinding(ConfigFragment target, View source) {
    this.target = target;

    target.clThrHttpServiceAddress = Utils.findRequiredViewAsType(source, R.id.clThrHttpServiceAddress, "field 'clThrHttpServiceAddress'", ConstraintLayout.class);
    target.clThrApiSet = Utils.findRequiredViewAsType(source, R.id.clThrApiSet, "field 'clThrApiSet'", ConstraintLayout.class);
    target.tvPriceInfo = Utils.findRequiredViewAsType(source, R.id.tvPriceInfo, "field 'tvPriceInfo'", TextView.class);
    target.tvServerNo = Utils.findRequiredViewAsType(source, R.id.tvServerNo, "field 'tvServerNo'", TextView.class);
    target.tvSensorInstalledHeight = Utils.findRequiredViewAsType(source, R.id.tvSensorInstalledHeight, "field 'tvSensorInstalledHeight'", TextView.class);
    target.tvBinHeight = Utils.findRequiredViewAsType(source, R.id.tvBinHeight, "field 'tvBinHeight'", TextView.class);
    target.tvSensor2InstalledHeight = Utils.findRequiredViewAsType(source, R.id.tvSensor2InstalledHeight, "field 'tvSensor2InstalledHeight'", TextView.class);
    target.tvBin2Height = Utils.findRequiredViewAsType(source, R.id.tvBin2Height, "field 'tvBin2Height'", TextView.class);
    target.tvReturnStyle = Utils.findRequiredViewAsType(source, R.id.tvReturnStyle, "field 'tvReturnStyle'", TextView.class);
    target.tvLanS = Utils.findRequiredViewAsType(source, R.id.tvLanS, "field 'tvLanS'", TextView.class);
    target.tvCurrency = Utils.findRequiredViewAsType(source, R.id.tvCurrency, "field 'tvCurrency'", TextView.class);
    target.tvTimeZone = Utils.findRequiredViewAsType(source, R.id.tvTimeZone, "field 'tvTimeZone'", TextView.class);
    target.tvLoginStyle = Utils.findRequiredViewAsType(source, R.id.tvLoginStyle, "field 'tvLoginStyle'", TextView.class);
    target.tvApiSet = Utils.findRequiredViewAsType(source, R.id.tvApiSet, "field 'tvApiSet'", TextView.class);
    target.tvHttpServerAddressTitle = Utils.findRequiredViewAsType(source, R.id.tvHttpServerAddressTitle, "field 'tvHttpServerAddressTitle'", TextView.class);
    target.tvHttpAddress = Utils.findRequiredViewAsType(source, R.id.tvHttpAddress, "field 'tvHttpAddress'", TextView.class);
    target.tvFillLevelLimit = Utils.findRequiredViewAsType(source, R.id.tvFillLevelLimit, "field 'tvFillLevelLimit'", TextView.class);
    target.tvFillLevelRight = Utils.findRequiredViewAsType(source, R.id.tvFillLevelRight, "field 'tvFillLevelRight'", TextView.class);
    target.tvBoxNo1 = Utils.findRequiredViewAsType(source, R.id.tvBoxNo1, "field 'tvBoxNo1'", TextView.class);
    target.tvBoxNo2 = Utils.findRequiredViewAsType(source, R.id.tvBoxNo2, "field 'tvBoxNo2'", TextView.class);
  }

  @Override
  public void unbind() {
    ConfigFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields so that any later unbind call hits the check above instead of
    // touching the fragment again.
    this.target = null;

    // Dropping the view references lets the old view tree be collected while the fragment instance
    // itself lives on.
    target.clThrHttpServiceAddress = null;
    target.clThrApiSet = null;
    target.tvPriceInfo = null;
    target.tvServerNo = null;
    target.tvSensorInstalledHeight = null;
    target.tvBinHeight = null;
    target.tvSensor2InstalledHeight = null;
    target.tvBin2Height = null;
    target.tvReturnStyle = null;
    target.tvLanS = null;
    target.tvCurrency = null;
    target.tvTimeZone = null;
    target.tvLoginStyle = null;
    target.tvApiSet = null;
    target.tvHttpServerAddressTitle = null;
    target.tvHttpAddress = null;
    target.tvFillLevelLimit = null;
    target.tvFillLevelRight = null;
    target.tvBoxNo1 = null;
    target.tvBoxNo2 = null;
  }
}
