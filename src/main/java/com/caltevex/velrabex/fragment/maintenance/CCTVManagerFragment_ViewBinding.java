/*
 * Binds CCTVManagerFragment's views and click handlers for ButterKnife. The constructor resolves
 * each required view by id and assigns it to the fragment's fields. It also wires two click
 * listeners that call fragment methods and keeps those clicked views in its own fields. unbind
 * nulls every field and detaches both listeners, so it must follow the constructor and may run
 * only once.
 */
package com.caltevex.velrabex.fragment.maintenance;

import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.caltevex.velrabex.R;

import caltevex.velrabex.base.widget.GridOverlayView;

public class CCTVManagerFragment_ViewBinding implements Unbinder {
  private CCTVManagerFragment target;

  /**
   * Holds the grid-toggle view, so unbind can remove its listener after the fragment field is
   * cleared.
   */
  private View view7f090463;

  /**
   * Holds the clear view. It has no fragment field, so this is the only reference kept to it.
   */
  private View view7f0903d5;

  public CCTVManagerFragment_ViewBinding(final CCTVManagerFragment target, View source) {
    this.target = target;

    View view;
    target.rgPicVideo = Utils.findRequiredViewAsType(source, R.id.rgPicVideo, "field 'rgPicVideo'", RadioGroup.class);
    target.sfvCamera = Utils.findRequiredViewAsType(source, R.id.sfv_camera, "field 'sfvCamera'", SurfaceView.class);
    target.sfvCameraB = Utils.findRequiredViewAsType(source, R.id.sfv_cameraB, "field 'sfvCameraB'", SurfaceView.class);
    target.aiCamera = Utils.findRequiredViewAsType(source, R.id.ai_camera, "field 'aiCamera'", SurfaceView.class);
    target.gridOverlay = Utils.findRequiredViewAsType(source, R.id.grid_overlay, "field 'gridOverlay'", GridOverlayView.class);
    // The description names both the field and the method, so an error for a missing view says
    // which binding needed it.
    view = Utils.findRequiredView(source, R.id.tv_toggle_grid, "field 'tvToggleGrid' and method 'onToggleGridClick'");
    target.tvToggleGrid = Utils.castView(view, R.id.tv_toggle_grid, "field 'tvToggleGrid'", TextView.class);
    view7f090463 = view;
    // The debouncing listener drops rapid repeat clicks, so onToggleGridClick does not fire
    // several times for one burst of taps.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onToggleGridClick();
      }
    });
    target.rvCCTV = Utils.findRequiredViewAsType(source, R.id.rvCCTV, "field 'rvCCTV'", RecyclerView.class);
    target.ctList = Utils.findRequiredViewAsType(source, R.id.ctList, "field 'ctList'", ConstraintLayout.class);
    target.ivAiImg = Utils.findRequiredViewAsType(source, R.id.iv_ai_img, "field 'ivAiImg'", ImageView.class);
    target.slDebugInfo = Utils.findRequiredViewAsType(source, R.id.slDebugInfo, "field 'slDebugInfo'", ScrollView.class);
    target.tv_result_info = Utils.findRequiredViewAsType(source, R.id.tv_result_info, "field 'tv_result_info'", TextView.class);
    target.cctv_list = Utils.findRequiredViewAsType(source, R.id.cctv_list, "field 'cctv_list'", TextView.class);
    target.tvZl = Utils.findRequiredViewAsType(source, R.id.tv_zl, "field 'tvZl'", TextView.class);
    target.tvFx = Utils.findRequiredViewAsType(source, R.id.tv_fx, "field 'tvFx'", TextView.class);
    target.tvGy = Utils.findRequiredViewAsType(source, R.id.tv_gy, "field 'tvGy'", TextView.class);
    // The sensor status view is bound as a plain View, with no type cast or type check.
    target.sensorStatussView = Utils.findRequiredView(source, R.id.SensorStatus, "field 'sensorStatussView'");
    target.InsertBarcodeControl = Utils.findRequiredViewAsType(source, R.id.InsertBarcodeControl, "field 'InsertBarcodeControl'", RecyclerView.class);
    // tv_clear is bound only for its click method and is never stored on the fragment.
    view = Utils.findRequiredView(source, R.id.tv_clear, "method 'onViewClick'");
    view7f0903d5 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // The clicked view is passed on, so onViewClick can tell its source by id.
        target.onViewClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    CCTVManagerFragment target = this.target;
    // Calling unbind twice throws, because target is nulled on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rgPicVideo = null;
    target.sfvCamera = null;
    target.sfvCameraB = null;
    target.aiCamera = null;
    target.gridOverlay = null;
    target.tvToggleGrid = null;
    target.rvCCTV = null;
    target.ctList = null;
    target.ivAiImg = null;
    target.slDebugInfo = null;
    target.tv_result_info = null;
    target.cctv_list = null;
    target.tvZl = null;
    target.tvFx = null;
    target.tvGy = null;
    target.sensorStatussView = null;
    target.InsertBarcodeControl = null;

    // Removing the listeners breaks the link from the views to the anonymous listeners, which
    // capture the fragment.
    view7f090463.setOnClickListener(null);
    view7f090463 = null;
    view7f0903d5.setOnClickListener(null);
    view7f0903d5 = null;
  }
}
