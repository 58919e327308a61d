/*
 * Connects the fragment's two settings images to its onViewClicked handler and removes that wiring
 * on unbind. The constructor keeps the target and both views so that unbind can clear exactly the
 * listeners it set. unbind may run only once per binding.
 */
package com.caltevex.velrabex.fragment.maintenance;

import android.view.View;


import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.caltevex.velrabex.R;

/**
 * Routes the two settings entries to onViewClicked.
 */
public class SysSettingsFragment_ViewBinding implements Unbinder {
  private SysSettingsFragment target;

  private View androidSettingsClick;

  private View serialPortClick;

  public SysSettingsFragment_ViewBinding(final SysSettingsFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView fails when the layout lacks the id and names the handler in its message, so
    // a renamed view id shows up at bind time instead of as a dead button.
    view = Utils.findRequiredView(source, R.id.ivAndroidSettings, "method 'onViewClicked'");
    androidSettingsClick = view;
    // DebouncingOnClickListener drops clicks that come in quick succession, so a double tap does
    // not open two dialogs.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.ivSerialPort, "method 'onViewClicked'");
    serialPortClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
  }

  @Override
  public void unbind() {
    // target doubles as the cleared marker: it is nulled here, so a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    // Removing the listeners drops the anonymous classes that hold the fragment, so the views no
    // longer keep it reachable.
    androidSettingsClick.setOnClickListener(null);
    androidSettingsClick = null;
    serialPortClick.setOnClickListener(null);
    serialPortClick = null;
  }
}
