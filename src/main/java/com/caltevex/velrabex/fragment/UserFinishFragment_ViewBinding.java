/*
 * The constructor looks up each view of the finish page in the given root and stores it in the
 * fragment's fields. It also attaches a debounced click listener to four of them, all forwarding
 * to the same onViewClick, which tells them apart by the view passed in. unbind reverses both
 * steps: it nulls the fields and removes the listeners through the kept click views.
 */
package com.caltevex.velrabex.fragment;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.caltevex.velrabex.R;

/**
 * Binds the views of UserFinishFragment into its fields and routes its clicks to onViewClick;
 * unbind() must run once before the fragment's views are discarded.
 */
public class UserFinishFragment_ViewBinding implements Unbinder {
  /**
   * Null after unbind, which relies on that to refuse a second call.
   */
  private UserFinishFragment target;

  /**
   * The clickable views are kept only so that unbind can remove their listeners.
   */
  private View tvDonationView;

  private View tvPrintingView;

  private View llFinishView;

  private View tvSwipeCardView;

  public UserFinishFragment_ViewBinding(final UserFinishFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws IllegalStateException if the id is absent from source or the
    // view has another type; the quoted text names the field in that message.
    target.ivCompanyLogo = Utils.findRequiredViewAsType(source, R.id.ivCompanyLogo, "field 'ivCompanyLogo'", ImageView.class);
    target.ivQRCode = Utils.findRequiredViewAsType(source, R.id.ivQRCode, "field 'ivQRCode'", ImageView.class);
    target.tvCompanyName = Utils.findRequiredViewAsType(source, R.id.tvCompanyName, "field 'tvCompanyName'", TextView.class);
    target.llCarbonWallet = Utils.findRequiredViewAsType(source, R.id.llCarbonWallet, "field 'llCarbonWallet'", LinearLayout.class);
    target.normalLayout = Utils.findRequiredViewAsType(source, R.id.normalLayout, "field 'normalLayout'", LinearLayout.class);
    target.tvFinish = Utils.findRequiredViewAsType(source, R.id.tvFinish, "field 'tvFinish'", TextView.class);
    target.tvTimer = Utils.findRequiredViewAsType(source, R.id.tvTimer, "field 'tvTimer'", TextView.class);
    target.tvDonationTimer = Utils.findRequiredViewAsType(source, R.id.tvDonationTimer, "field 'tvDonationTimer'", TextView.class);
    target.tvPrintingTimer = Utils.findRequiredViewAsType(source, R.id.tvPrintingTimer, "field 'tvPrintingTimer'", TextView.class);
    target.tvDonationBlock = Utils.findRequiredViewAsType(source, R.id.tvDonationBlock, "field 'tvDonationBlock'", FrameLayout.class);
    target.tvPrintingBlock = Utils.findRequiredViewAsType(source, R.id.tvPrintingBlock, "field 'tvPrintingBlock'", FrameLayout.class);
    target.clBottom = Utils.findRequiredViewAsType(source, R.id.clBottom, "field 'clBottom'", ConstraintLayout.class);
    // tvDonation is needed both as a field and for clicks, so it is found once and then cast.
    view = Utils.findRequiredView(source, R.id.tvDonation, "field 'tvDonation' and method 'onViewClick'");
    target.tvDonation = Utils.castView(view, R.id.tvDonation, "field 'tvDonation'", TextView.class);
    tvDonationView = view;
    // The debouncing listener drops a click that arrives before the re-enable it posts to the main
    // thread, so a double tap calls onViewClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClick(p0);
      }
    });
    // tvPrinting and tvSwipeCard go through the same steps: find, cast, keep and attach a
    // listener.
    view = Utils.findRequiredView(source, R.id.tvPrinting, "field 'tvPrinting' and method 'onViewClick'");
    target.tvPrinting = Utils.castView(view, R.id.tvPrinting, "field 'tvPrinting'", TextView.class);
    tvPrintingView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClick(p0);
      }
    });
    // llFinish has no field, so llFinishView is its only reference and is kept for unbind.
    view = Utils.findRequiredView(source, R.id.llFinish, "method 'onViewClick'");
    llFinishView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tvSwipeCard, "field 'tvSwipeCard' and method 'onViewClick'");
    target.tvSwipeCard = Utils.castView(view, R.id.tvSwipeCard, "field 'tvSwipeCard'", TextView.class);
    tvSwipeCardView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    UserFinishFragment target = this.target;
    // A second call throws, because the first call cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields stops the fragment from holding views of a discarded layout.
    target.ivCompanyLogo = null;
    target.ivQRCode = null;
    target.tvCompanyName = null;
    target.llCarbonWallet = null;
    target.normalLayout = null;
    target.tvFinish = null;
    target.tvTimer = null;
    target.tvDonation = null;
    target.tvDonationTimer = null;
    target.tvPrinting = null;
    target.tvPrintingTimer = null;
    target.tvSwipeCard = null;
    target.tvDonationBlock = null;
    target.tvPrintingBlock = null;
    target.clBottom = null;

    // Removing the listeners stops those views from holding the fragment through their click
    // callbacks.
    tvDonationView.setOnClickListener(null);
    tvDonationView = null;
    tvPrintingView.setOnClickListener(null);
    tvPrintingView = null;
    llFinishView.setOnClickListener(null);
    llFinishView = null;
    tvSwipeCardView.setOnClickListener(null);
    tvSwipeCardView = null;
  }
}
