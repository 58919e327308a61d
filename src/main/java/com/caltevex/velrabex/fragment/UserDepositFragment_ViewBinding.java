/*
 * Binds the deposit screen's views to fields of a UserDepositFragment and sends clicks on the
 * finish row to the fragment's onViewClick, then releases all of it on unbind. The constructor
 * looks up each view by resource id under the source view and assigns it straight into the
 * fragment's fields. unbind nulls the same fields and detaches the click listener, and it may run
 * only once per binding.
 */
package com.caltevex.velrabex.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.caltevex.velrabex.R;

/**
 * Holds the fragment only between construction and unbind; a null target marks the binding as
 * already released.
 */
public class UserDepositFragment_ViewBinding implements Unbinder {
  private UserDepositFragment target;

  /**
   * Kept so that unbind can remove the click listener from the finish row, which has no field of
   * its own in the fragment.
   */
  private View llFinishView;

  public UserDepositFragment_ViewBinding(final UserDepositFragment target, View source) {
    this.target = target;

    // Each lookup is required: a missing id fails at bind time, with the quoted field name in its
    // message, instead of leaving a null field.
    target.tvRejectCount = Utils.findRequiredViewAsType(source, R.id.tvRejectCount, "field 'tvRejectCount'", TextView.class);
    target.tvTotallView = Utils.findRequiredViewAsType(source, R.id.tvTotallView, "field 'tvTotallView'", TextView.class);
    target.tvTotallFeeView = Utils.findRequiredViewAsType(source, R.id.tvTotallFeeView, "field 'tvTotallFeeView'", TextView.class);
    target.tvTotallView2 = Utils.findRequiredViewAsType(source, R.id.tvTotallView2, "field 'tvTotallView2'", TextView.class);
    target.tvTotallInfo = Utils.findRequiredViewAsType(source, R.id.tvTotallInfo, "field 'tvTotallInfo'", TextView.class);
    target.tvPlasticCount = Utils.findRequiredViewAsType(source, R.id.tvPlasticCount, "field 'tvPlasticCount'", TextView.class);
    target.tvCansCount = Utils.findRequiredViewAsType(source, R.id.tvCansCount, "field 'tvCansCount'", TextView.class);
    target.tvTimer = Utils.findRequiredViewAsType(source, R.id.tvTimer, "field 'tvTimer'", TextView.class);
    target.tvFinish = Utils.findRequiredViewAsType(source, R.id.tvFinish, "field 'tvFinish'", TextView.class);
    target.tvPlastic = Utils.findRequiredViewAsType(source, R.id.tvPlastic, "field 'tvPlastic'", TextView.class);
    target.tvCans = Utils.findRequiredViewAsType(source, R.id.tvCans, "field 'tvCans'", TextView.class);
    target.tvReject = Utils.findRequiredViewAsType(source, R.id.tvReject, "field 'tvReject'", TextView.class);
    target.ivBottle = Utils.findRequiredViewAsType(source, R.id.ivBottle, "field 'ivBottle'", ImageView.class);
    target.ivCans = Utils.findRequiredViewAsType(source, R.id.ivCans, "field 'ivCans'", ImageView.class);
    target.llBottle = Utils.findRequiredViewAsType(source, R.id.llBottle, "field 'llBottle'", LinearLayout.class);
    target.llCans = Utils.findRequiredViewAsType(source, R.id.llCans, "field 'llCans'", LinearLayout.class);
    target.tvBottleInfo = Utils.findRequiredViewAsType(source, R.id.tvBottleInfo, "field 'tvBottleInfo'", TextView.class);
    target.tvBottleWeight = Utils.findRequiredViewAsType(source, R.id.tvBottleWeight, "field 'tvBottleWeight'", TextView.class);
    View view = Utils.findRequiredView(source, R.id.llFinish, "method 'onViewClick'");
    llFinishView = view;
    // ButterKnife's debouncing listener drops a click that follows another too closely, then
    // passes the clicked view on to the fragment's onViewClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    UserDepositFragment target = this.target;
    // A second unbind finds the target already cleared and throws, instead of nulling the fields
    // twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvRejectCount = null;
    target.tvTotallView = null;
    target.tvTotallFeeView = null;
    target.tvTotallView2 = null;
    target.tvTotallInfo = null;
    target.tvPlasticCount = null;
    target.tvCansCount = null;
    target.tvTimer = null;
    target.tvFinish = null;
    target.tvPlastic = null;
    target.tvCans = null;
    target.tvReject = null;
    target.ivBottle = null;
    target.ivCans = null;
    target.llBottle = null;
    target.llCans = null;
    target.tvBottleInfo = null;
    target.tvBottleWeight = null;

    // The listener captures the fragment, so removing it means the view no longer refers to the
    // fragment after unbind.
    llFinishView.setOnClickListener(null);
    llFinishView = null;
  }
}
