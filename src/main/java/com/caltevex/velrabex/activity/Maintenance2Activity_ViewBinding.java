/*
 * Binds the views of Maintenance2Activity's layout to its fields and sends clicks on the return,
 * refresh and two flag images to its onViewClicked, using ButterKnife's Utils lookups. The
 * constructor must run after the layout is set, because each required lookup throws if the id is
 * missing or has the wrong type. The four clickable views are also kept here so that unbind can
 * detach their listeners. unbind then clears the activity's fields and can run only once.
 */
package com.caltevex.velrabex.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.tabs.TabLayout;
import com.caltevex.velrabex.R;

public class Maintenance2Activity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, and a null value marks the bindings as already cleared.
   */
  private Maintenance2Activity target;

  /**
   * Clickable views are kept apart from the activity's typed fields so that unbind can still
   * remove their listeners after the target's fields are nulled.
   */
  private View ivReturnView;

  private View ivRefreshView;

  private View ivFlag02View;

  private View ivFlag01View;

  public Maintenance2Activity_ViewBinding(Maintenance2Activity target) {
    // Uses the window's decor view as the search root, so every id below is looked up across the
    // whole activity window.
    this(target, target.getWindow().getDecorView());
  }

  public Maintenance2Activity_ViewBinding(final Maintenance2Activity target, View source) {
    this.target = target;

    target.tabLayout = Utils.findRequiredViewAsType(source, R.id.tabLayout, "field 'tabLayout'", TabLayout.class);
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.viewPager, "field 'viewPager'", ViewPager2.class);
    View view;
    // Looked up as a plain View first, because the same view is both cast into the field and given
    // the click listener.
    view = Utils.findRequiredView(source, R.id.ivReturn, "field 'ivReturn' and method 'onViewClicked'");
    target.ivReturn = Utils.castView(view, R.id.ivReturn, "field 'ivReturn'", ImageView.class);
    ivReturnView = view;
    // DebouncingOnClickListener suppresses rapid repeated clicks, so a quick double tap reaches
    // onViewClicked once. All four images share that one handler, which tells them apart by the
    // View passed in.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.ivRefresh, "field 'ivRefresh' and method 'onViewClicked'");
    target.ivRefresh = Utils.castView(view, R.id.ivRefresh, "field 'ivRefresh'", ImageView.class);
    ivRefreshView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.ivFlag02, "field 'ivFlag02' and method 'onViewClicked'");
    target.ivFlag02 = Utils.castView(view, R.id.ivFlag02, "field 'ivFlag02'", ImageView.class);
    ivFlag02View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.ivFlag01, "field 'ivFlag01' and method 'onViewClicked'");
    target.ivFlag01 = Utils.castView(view, R.id.ivFlag01, "field 'ivFlag01'", ImageView.class);
    ivFlag01View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.tvBrand = Utils.findRequiredViewAsType(source, R.id.tvBrand, "field 'tvBrand'", TextView.class);
  }

  @Override
  public void unbind() {
    // Reads the target into a local before nulling the field, so a second call hits the
    // IllegalStateException instead of repeating the clearing.
    Maintenance2Activity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tabLayout = null;
    target.viewPager = null;
    target.ivReturn = null;
    target.ivRefresh = null;
    target.ivFlag02 = null;
    target.ivFlag01 = null;
    target.tvBrand = null;

    // Listeners are detached because each anonymous listener holds the activity, which would
    // otherwise stay reachable through the views.
    ivReturnView.setOnClickListener(null);
    ivReturnView = null;
    ivRefreshView.setOnClickListener(null);
    ivRefreshView = null;
    ivFlag02View.setOnClickListener(null);
    ivFlag02View = null;
    ivFlag01View.setOnClickListener(null);
    ivFlag01View = null;
  }
}
