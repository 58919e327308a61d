/*
 * Connects IdleFragment's view fields to the views in a source view and routes clicks on the
 * tap-to-start layout to onClickView. The constructor looks up each required id and casts it to
 * the field's type. It also keeps the clickable view so that unbind can later detach its listener.
 * unbind clears the target reference first, then every bound field, then the listener, so a second
 * call finds no target and throws.
 */
package com.caltevex.velrabex.fragment;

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

import caltevex.velrabex.base.widget.CustomConstraintLayout;

public class IdleFragment_ViewBinding implements Unbinder {
    /**
     * Doubles as the bound flag: null means unbind has already run.
     */
    private IdleFragment target;

    /**
     * Kept apart from target.clTapToStart because unbind nulls that field before it detaches the
     * listener.
     */
    private View clTapToStartView;

    public IdleFragment_ViewBinding(final IdleFragment target, View source) {
        this.target = target;
        target.ivNonOperatingTime = Utils.findRequiredViewAsType(source, R.id.ivNonOperatingTime, "field 'ivNonOperatingTime'", ImageView.class);
        // One lookup serves both the field and the click handler, so the error text names both.
        View view = Utils.findRequiredView(source, R.id.clTapToStart, "field 'clTapToStart' and method 'onClickView'");
        target.clTapToStart = Utils.castView(view, R.id.clTapToStart, "field 'clTapToStart'", CustomConstraintLayout.class);
        clTapToStartView = view;
        // ButterKnife's debouncing listener drops clicks that come in quick succession, so a rapid
        // double tap reaches onClickView once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onClickView(clickedView);
            }
        });
        target.clNonOperatingTime = Utils.findRequiredViewAsType(source, R.id.clNonOperatingTime, "field 'clNonOperatingTime'", ConstraintLayout.class);
        target.llIdleHint = Utils.findRequiredViewAsType(source, R.id.llIdleHint, "field 'llIdleHint'", LinearLayout.class);
        target.tvOperatingTime = Utils.findRequiredViewAsType(source, R.id.tvOperatingTime, "field 'tvOperatingTime'", TextView.class);
        target.cBanner = Utils.findRequiredViewAsType(source, R.id.cBanner, "field 'cBanner'", ConvenientBanner.class);
    }

    @Override
    public void unbind() {
        IdleFragment target = this.target;
        // Throwing here stops a second unbind from dereferencing the cleared fields.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.ivNonOperatingTime = null;
        target.clTapToStart = null;
        target.clNonOperatingTime = null;
        target.llIdleHint = null;
        target.tvOperatingTime = null;
        target.cBanner = null;

        // Detaching releases the fragment that the anonymous listener captured through the final
        // target parameter.
        clTapToStartView.setOnClickListener(null);
        clTapToStartView = null;
    }
}
