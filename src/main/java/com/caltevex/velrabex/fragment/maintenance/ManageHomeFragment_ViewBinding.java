/*
 * Looks up the RecyclerView for the menu grid in a ManageHomeFragment's layout and stores it in
 * the fragment, throwing IllegalStateException if it is missing; unbind nulls it and refuses a
 * second call.
 */
package com.caltevex.velrabex.fragment.maintenance;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.caltevex.velrabex.R;

public class ManageHomeFragment_ViewBinding implements Unbinder {
  private ManageHomeFragment target;

  public ManageHomeFragment_ViewBinding(ManageHomeFragment target, View source) {
    this.target = target;

    target.rvDevMenu = Utils.findRequiredViewAsType(source, R.id.rvDevMenu, "field 'rvDevMenu'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    ManageHomeFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rvDevMenu = null;
  }
}
