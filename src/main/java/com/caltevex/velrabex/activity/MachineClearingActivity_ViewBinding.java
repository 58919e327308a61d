/*
 * Wires MachineClearingActivity's annotated fields to views in its layout and routes clicks on the
 * four buttons to its onViewClicked. The constructor looks up each view by id and fails with a
 * descriptive exception if a required view is missing or has the wrong type. It keeps each
 * clickable view so unbind can detach it. unbind may be called only once: it clears the activity's
 * fields, then removes the listeners.
 */
package com.caltevex.velrabex.activity;

import android.view.View;
import android.widget.ImageView;

import androidx.viewpager2.widget.ViewPager2;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.tabs.TabLayout;
import com.caltevex.velrabex.R;

public class MachineClearingActivity_ViewBinding implements Unbinder {
  /**
   * Non-null while bound; unbind sets it to null and uses that to detect a second call.
   */
  private MachineClearingActivity target;

  private View returnClickView;

  private View refreshClickView;

  private View flag02ClickView;

  private View flag01ClickView;

  public MachineClearingActivity_ViewBinding(MachineClearingActivity target) {
    // Uses the window's decor view as the search root, so views are found anywhere in the
    // activity's content.
    this(target, target.getWindow().getDecorView());
  }

  public MachineClearingActivity_ViewBinding(MachineClearingActivity target, View source) {
    this.target = target;

    target.tabLayout = Utils.findRequiredViewAsType(source, R.id.tabLayout, "field 'tabLayout'", TabLayout.class);
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.viewPager, "field 'viewPager'", ViewPager2.class);
    View view;
    view = Utils.findRequiredView(source, R.id.ivReturn, "field 'ivReturn' and method 'onViewClicked'");
    target.ivReturn = Utils.castView(view, R.id.ivReturn, "field 'ivReturn'", ImageView.class);
    returnClickView = view;
    // DebouncingOnClickListener ignores further clicks until the main thread has handled the
    // current one, so a fast double tap reaches onViewClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.ivRefresh, "field 'ivRefresh' and method 'onViewClicked'");
    target.ivRefresh = Utils.castView(view, R.id.ivRefresh, "field 'ivRefresh'", ImageView.class);
    refreshClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.ivFlag02, "field 'ivFlag02' and method 'onViewClicked'");
    target.ivFlag02 = Utils.castView(view, R.id.ivFlag02, "field 'ivFlag02'", ImageView.class);
    flag02ClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.ivFlag01, "field 'ivFlag01' and method 'onViewClicked'");
    target.ivFlag01 = Utils.castView(view, R.id.ivFlag01, "field 'ivFlag01'", ImageView.class);
    flag01ClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
  }

  @Override
  public void unbind() {
    MachineClearingActivity target = this.target;
    // A second unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tabLayout = null;
    target.viewPager = null;
    target.ivReturn = null;
    target.ivRefresh = null;
    target.ivFlag02 = null;
    target.ivFlag01 = null;

    // Removing the listeners stops later clicks from calling onViewClicked on an activity whose
    // view fields are now null.
    returnClickView.setOnClickListener(null);
    returnClickView = null;
    refreshClickView.setOnClickListener(null);
    refreshClickView = null;
    flag02ClickView.setOnClickListener(null);
    flag02ClickView = null;
    flag01ClickView.setOnClickListener(null);
    flag01ClickView = null;
  }
}
