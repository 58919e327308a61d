/*
 * Binds AdManagerFragment's view fields for ButterKnife. The constructor looks up each view by id
 * in the inflated layout and assigns it to the fragment's package-visible field; a missing view or
 * a wrong type fails at binding time. unbind nulls every field again.
 */
package com.caltevex.velrabex.fragment.maintenance;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.caltevex.velrabex.R;
import com.pili.pldroid.player.widget.PLVideoView;

public class AdManagerFragment_ViewBinding implements Unbinder {
  private AdManagerFragment target;

  public AdManagerFragment_ViewBinding(AdManagerFragment target, View source) {
    this.target = target;

    target.rgPicVideo = Utils.findRequiredViewAsType(source, R.id.rgPicVideo, "field 'rgPicVideo'", RadioGroup.class);
    target.rbPic = Utils.findRequiredViewAsType(source, R.id.rbPic, "field 'rbPic'", RadioButton.class);
    target.rbVideo = Utils.findRequiredViewAsType(source, R.id.rbVideo, "field 'rbVideo'", RadioButton.class);
    target.rvPicVideo = Utils.findRequiredViewAsType(source, R.id.rvPicVideo, "field 'rvPicVideo'", RecyclerView.class);
    target.ivAdImg = Utils.findRequiredViewAsType(source, R.id.iv_ad_img, "field 'ivAdImg'", ImageView.class);
    target.flVideo = Utils.findRequiredViewAsType(source, R.id.fl_video, "field 'flVideo'", FrameLayout.class);
    target.plAdVideo = Utils.findRequiredViewAsType(source, R.id.pl_ad_video, "field 'plAdVideo'", PLVideoView.class);
    target.coverView = Utils.findRequiredViewAsType(source, R.id.coverView, "field 'coverView'", ImageView.class);
  }

  @Override
  public void unbind() {
    AdManagerFragment target = this.target;
    // A second unbind throws instead of silently doing nothing, because target is cleared on the
    // first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first stops this binding from keeping the fragment reachable after
    // unbinding.
    this.target = null;

    target.rgPicVideo = null;
    target.rbPic = null;
    target.rbVideo = null;
    target.rvPicVideo = null;
    target.ivAdImg = null;
    target.flVideo = null;
    target.plAdVideo = null;
    target.coverView = null;
  }
}
