/*
 * Attaches a MachineStatusFragment to its layout: status text fields, two fill-level wave views, a
 * scroll view of debug output and six plain status views are looked up by id and stored in the
 * fragment, and three views get click handlers. All three handlers call the fragment's single
 * onViewClick with the clicked view, so that method must tell them apart by view id. unbind
 * reverses both steps and can run only once; a second call throws IllegalStateException.
 */
package com.caltevex.velrabex.fragment.maintenance;

import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.caltevex.velrabex.R;

import caltevex.velrabex.base.widget.HorizontalWaveProgressView;

public class MachineStatusFragment_ViewBinding implements Unbinder {
  /**
   * The bound fragment, set to null by unbind so that a repeated unbind fails fast.
   */
  private MachineStatusFragment target;

  /**
   * These three references exist so unbind can remove the click listeners; printPreViewView is the
   * only handle to its view, since the fragment gets no field for it.
   */
  private View detectAgainView;

  private View flushedPrintInfoView;

  private View printPreViewView;

  /**
   * target is final because the anonymous listeners below capture it; every required lookup throws
   * IllegalStateException if its id is missing from source or the view has the wrong type.
   */
  public MachineStatusFragment_ViewBinding(final MachineStatusFragment target, View source) {
    this.target = target;

    // Reused for each clickable view: it holds the raw lookup so the same object can be cast into
    // a field, remembered for unbind and given a listener.
    View view;
    target.tvSimNo = Utils.findRequiredViewAsType(source, R.id.tvSimNo, "field 'tvSimNo'", TextView.class);
    target.tvDevMac = Utils.findRequiredViewAsType(source, R.id.tvDevMac, "field 'tvDevMac'", TextView.class);
    target.tvDevCode = Utils.findRequiredViewAsType(source, R.id.tvDevCode, "field 'tvDevCode'", TextView.class);
    target.tvUpdateTime = Utils.findRequiredViewAsType(source, R.id.tvUpdateTime, "field 'tvUpdateTime'", TextView.class);
    target.tvAppVer = Utils.findRequiredViewAsType(source, R.id.tvAppVer, "field 'tvAppVer'", TextView.class);
    target.tvFWVer = Utils.findRequiredViewAsType(source, R.id.tvFWVer, "field 'tvFWVer'", TextView.class);
    target.tvWeightDiff = Utils.findRequiredViewAsType(source, R.id.tvWeightDiff, "field 'tvWeightDiff'", TextView.class);
    target.tvThrService = Utils.findRequiredViewAsType(source, R.id.tvThrService, "field 'tvThrService'", TextView.class);
    target.tvDetectCondition = Utils.findRequiredViewAsType(source, R.id.tvDetectCondition, "field 'tvDetectCondition'", TextView.class);
    target.tvPrinterVer = Utils.findRequiredViewAsType(source, R.id.tvPrinterVer, "field 'tvPrinterVer'", TextView.class);
    target.tvPrintStatus = Utils.findRequiredViewAsType(source, R.id.tvPrintStatus, "field 'tvPrintStatus'", TextView.class);
    target.tvBaidu = Utils.findRequiredViewAsType(source, R.id.tvBaidu, "field 'tvBaidu'", TextView.class);
    target.tvGoogle = Utils.findRequiredViewAsType(source, R.id.tvGoogle, "field 'tvGoogle'", TextView.class);
    target.tvGoogleId = Utils.findRequiredViewAsType(source, R.id.tvGoogleId, "field 'tvGoogleId'", TextView.class);
    target.tvServer = Utils.findRequiredViewAsType(source, R.id.tvServer, "field 'tvServer'", TextView.class);
    // The description names both the field and the method, so a missing view reports both uses in
    // its error; castView then checks that the view really is an ImageView despite the tv prefix.
    view = Utils.findRequiredView(source, R.id.tvDetectAgain, "field 'tvDetectAgain' and method 'onViewClick'");
    target.tvDetectAgain = Utils.castView(view, R.id.tvDetectAgain, "field 'tvDetectAgain'", ImageView.class);
    detectAgainView = view;
    // DebouncingOnClickListener ignores further clicks until a runnable it posts to the main
    // thread re-enables it, so a quick double tap calls onViewClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tvFlushedPrintInfo, "field 'tvFlushedPrintInfo' and method 'onViewClick'");
    target.tvFlushedPrintInfo = Utils.castView(view, R.id.tvFlushedPrintInfo, "field 'tvFlushedPrintInfo'", ImageView.class);
    flushedPrintInfoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClick(p0);
      }
    });
    target.tvBin1FillLevel = Utils.findRequiredViewAsType(source, R.id.tvBin1FillLevel, "field 'tvBin1FillLevel'", TextView.class);
    target.tvBin2FillLevel = Utils.findRequiredViewAsType(source, R.id.tvBin2FillLevel, "field 'tvBin2FillLevel'", TextView.class);
    target.tvBin1 = Utils.findRequiredViewAsType(source, R.id.tvBin1, "field 'tvBin1'", TextView.class);
    target.tvBin2 = Utils.findRequiredViewAsType(source, R.id.tvBin2, "field 'tvBin2'", TextView.class);
    // These two lookups request the custom HorizontalWaveProgressView type, so the layout must use
    // that class for these ids or binding fails.
    target.fillLevelLeft = Utils.findRequiredViewAsType(source, R.id.fillLevelLeft, "field 'fillLevelLeft'", HorizontalWaveProgressView.class);
    target.fillLevelRight = Utils.findRequiredViewAsType(source, R.id.fillLevelRight, "field 'fillLevelRight'", HorizontalWaveProgressView.class);
    target.tvBarcodeVersion = Utils.findRequiredViewAsType(source, R.id.tvBarcodeVersion, "field 'tvBarcodeVersion'", TextView.class);
    target.tvBarcodeNum = Utils.findRequiredViewAsType(source, R.id.tvBarcodeNum, "field 'tvBarcodeNum'", TextView.class);
    target.tvDmcodeNum = Utils.findRequiredViewAsType(source, R.id.tvDmcodeNum, "field 'tvDmcodeNum'", TextView.class);
    target.tvEnvironment = Utils.findRequiredViewAsType(source, R.id.tvEnvironment, "field 'tvEnvironment'", TextView.class);
    target.tvAiStatus = Utils.findRequiredViewAsType(source, R.id.tvAiStatus, "field 'tvAiStatus'", TextView.class);
    target.slDebugInfo = Utils.findRequiredViewAsType(source, R.id.slDebugInfo, "field 'slDebugInfo'", ScrollView.class);
    // Bound as plain View with no type check, so the layout may use any view class for these six
    // ids; note that the ids start with a capital letter, unlike the field names.
    target.doorStatusView = Utils.findRequiredView(source, R.id.DoorStatus, "field 'doorStatusView'");
    target.doorLockStatusView = Utils.findRequiredView(source, R.id.DoorLockStatus, "field 'doorLockStatusView'");
    target.compressorStatusView = Utils.findRequiredView(source, R.id.CompressorStatus, "field 'compressorStatusView'");
    target.sensorStatussView = Utils.findRequiredView(source, R.id.SensorStatus, "field 'sensorStatussView'");
    target.weightSensorView = Utils.findRequiredView(source, R.id.WeightSensor, "field 'weightSensorView'");
    target.distanceStatusView = Utils.findRequiredView(source, R.id.DistanceStatus, "field 'distanceStatusView'");
    // Bound only for its click; the method-only description means a missing view reports that
    // onViewClick had nothing to attach to.
    view = Utils.findRequiredView(source, R.id.tvPrintPreView, "method 'onViewClick'");
    printPreViewView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    MachineStatusFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared first so that a repeat call hits the check above.
    this.target = null;

    // Nulling the fields lets the old view tree be collected once the fragment's view is
    // destroyed.
    target.tvSimNo = null;
    target.tvDevMac = null;
    target.tvDevCode = null;
    target.tvUpdateTime = null;
    target.tvAppVer = null;
    target.tvFWVer = null;
    target.tvWeightDiff = null;
    target.tvThrService = null;
    target.tvDetectCondition = null;
    target.tvPrinterVer = null;
    target.tvPrintStatus = null;
    target.tvBaidu = null;
    target.tvGoogle = null;
    target.tvGoogleId = null;
    target.tvServer = null;
    target.tvDetectAgain = null;
    target.tvFlushedPrintInfo = null;
    target.tvBin1FillLevel = null;
    target.tvBin2FillLevel = null;
    target.tvBin1 = null;
    target.tvBin2 = null;
    target.fillLevelLeft = null;
    target.fillLevelRight = null;
    target.tvBarcodeVersion = null;
    target.tvBarcodeNum = null;
    target.tvDmcodeNum = null;
    target.tvEnvironment = null;
    target.tvAiStatus = null;
    target.slDebugInfo = null;
    target.doorStatusView = null;
    target.doorLockStatusView = null;
    target.compressorStatusView = null;
    target.sensorStatussView = null;
    target.weightSensorView = null;
    target.distanceStatusView = null;

    // Removing the listeners means those views no longer hold the fragment through the anonymous
    // listener classes.
    detectAgainView.setOnClickListener(null);
    detectAgainView = null;
    flushedPrintInfoView.setOnClickListener(null);
    flushedPrintInfoView = null;
    printPreViewView.setOnClickListener(null);
    printPreViewView = null;
  }
}
