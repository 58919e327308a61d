/*
 * Wires MainActivity's layout views into the activity's fields and sends clicks on seven of them
 * to a single handler, `target.onViewClick`. The constructor looks up each view by resource id and
 * assigns it to the matching field on the activity. For clickable views, the same View is also
 * stored here and given a listener. `unbind()` reverses this: it nulls the activity's fields,
 * detaches the seven listeners and drops the activity reference. After that, a second `unbind()`
 * throws.
 */
package com.caltevex.velrabex.activity;

import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.bigkoo.convenientbanner.ConvenientBanner;
import com.caltevex.velrabex.R;

public class MainActivity_ViewBinding implements Unbinder {
  /**
   * Reference to the bound activity; `unbind()` sets it to null, and a null value is how a
   * repeated unbind is detected.
   */
  private MainActivity target;

  /**
   * The seven click-view fields below exist only so `unbind()` can remove the listeners it
   * attached; the activity never reads them.
   */
  private View iconTextClick;

  private View dateClick;

  private View flag01Click;

  private View flag02Click;

  private View flag03Click;

  private View flag04Click;

  private View serverNoClick;

  public MainActivity_ViewBinding(MainActivity target) {
    // Uses the window's decor view as the search root, so the activity's content view must already
    // be set when this runs or the required lookups fail.
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Each required lookup throws if its id is missing from `source` or the view has a different
   * type, so a layout change breaks binding at construction rather than later.
   */
  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    View view;
    target.tvMessageHint = Utils.findRequiredViewAsType(source, R.id.tvMessageHint, "field 'tvMessageHint'", TextView.class);
    target.tvWeek = Utils.findRequiredViewAsType(source, R.id.tvWeek, "field 'tvWeek'", TextView.class);
    target.tvDay = Utils.findRequiredViewAsType(source, R.id.tvDay, "field 'tvDay'", TextView.class);
    target.tvMouth = Utils.findRequiredViewAsType(source, R.id.tvMouth, "field 'tvMouth'", TextView.class);
    target.ivStatus = Utils.findRequiredViewAsType(source, R.id.ivStatus, "field 'ivStatus'", ImageView.class);
    target.cBanner = Utils.findRequiredViewAsType(source, R.id.cBanner, "field 'cBanner'", ConvenientBanner.class);
    // Clickable views take two steps: find the untyped View once, then cast it for the field. The
    // field and the listener therefore refer to the same instance.
    view = Utils.findRequiredView(source, R.id.tvIconText, "field 'tvIconText' and method 'onViewClick'");
    target.tvIconText = Utils.castView(view, R.id.tvIconText, "field 'tvIconText'", TextView.class);
    iconTextClick = view;
    // The listener filters rapid repeat clicks. All seven listeners call the same `onViewClick`,
    // so the activity must tell the sources apart by the id of the view passed in.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClick(p0);
      }
    });
    target.tvTimer = Utils.findRequiredViewAsType(source, R.id.tvTimer, "field 'tvTimer'", TextView.class);
    target.llTimer = Utils.findRequiredViewAsType(source, R.id.llTimer, "field 'llTimer'", LinearLayout.class);
    target.aiCameraOne = Utils.findRequiredViewAsType(source, R.id.aiCameraOne, "field 'aiCameraOne'", SurfaceView.class);
    target.ivLogo = Utils.findRequiredViewAsType(source, R.id.ivLogo, "field 'ivLogo'", ImageView.class);
    target.llTime = Utils.findRequiredViewAsType(source, R.id.llTime, "field 'llTime'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.llDate, "field 'llDate' and method 'onViewClick'");
    target.llDate = Utils.castView(view, R.id.llDate, "field 'llDate'", LinearLayout.class);
    dateClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClick(p0);
      }
    });
    target.clBottom = Utils.findRequiredViewAsType(source, R.id.clBottom, "field 'clBottom'", ConstraintLayout.class);
    view = Utils.findRequiredView(source, R.id.ivFlag01, "field 'ivFlag01' and method 'onViewClick'");
    target.ivFlag01 = Utils.castView(view, R.id.ivFlag01, "field 'ivFlag01'", ImageView.class);
    flag01Click = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.ivFlag02, "field 'ivFlag02' and method 'onViewClick'");
    target.ivFlag02 = Utils.castView(view, R.id.ivFlag02, "field 'ivFlag02'", ImageView.class);
    flag02Click = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.ivFlag03, "field 'ivFlag03' and method 'onViewClick'");
    target.ivFlag03 = Utils.castView(view, R.id.ivFlag03, "field 'ivFlag03'", ImageView.class);
    flag03Click = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.ivFlag04, "field 'ivFlag04' and method 'onViewClick'");
    target.ivFlag04 = Utils.castView(view, R.id.ivFlag04, "field 'ivFlag04'", ImageView.class);
    flag04Click = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClick(p0);
      }
    });
    target.initImageView = Utils.findRequiredViewAsType(source, R.id.initImageView, "field 'initImageView'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.tvServerNo, "field 'tvServerNo' and method 'onViewClick'");
    target.tvServerNo = Utils.castView(view, R.id.tvServerNo, "field 'tvServerNo'", TextView.class);
    serverNoClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClick(p0);
      }
    });
    target.tvTimePeriod = Utils.findRequiredViewAsType(source, R.id.tvTimePeriod, "field 'tvTimePeriod'", TextView.class);
    target.tvImageSize = Utils.findRequiredViewAsType(source, R.id.tvImageSize, "field 'tvImageSize'", TextView.class);
    target.tvTip = Utils.findRequiredViewAsType(source, R.id.tv_tip, "field 'tvTip'", TextView.class);
  }

  @Override
  public void unbind() {
    // Copying to a local and clearing the field before any other work makes a second call fail at
    // the null check instead of touching views again.
    MainActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulls every field set in the constructor, including the seven clickable ones, so the
    // activity no longer holds these views after unbinding.
    target.tvMessageHint = null;
    target.tvWeek = null;
    target.tvDay = null;
    target.tvMouth = null;
    target.ivStatus = null;
    target.cBanner = null;
    target.tvIconText = null;
    target.tvTimer = null;
    target.llTimer = null;
    target.aiCameraOne = null;
    target.ivLogo = null;
    target.llTime = null;
    target.llDate = null;
    target.clBottom = null;
    target.ivFlag01 = null;
    target.ivFlag02 = null;
    target.ivFlag03 = null;
    target.ivFlag04 = null;
    target.initImageView = null;
    target.tvServerNo = null;
    target.tvTimePeriod = null;
    target.tvImageSize = null;
    target.tvTip = null;

    // Listeners are removed through this class's own click-view fields, not the activity's fields,
    // which were nulled just above.
    iconTextClick.setOnClickListener(null);
    iconTextClick = null;
    dateClick.setOnClickListener(null);
    dateClick = null;
    flag01Click.setOnClickListener(null);
    flag01Click = null;
    flag02Click.setOnClickListener(null);
    flag02Click = null;
    flag03Click.setOnClickListener(null);
    flag03Click = null;
    flag04Click.setOnClickListener(null);
    flag04Click = null;
    serverNoClick.setOnClickListener(null);
    serverNoClick = null;
  }
}
