/*
 * Binds a list of UnitEntity rows to buttons through BaseQuickAdapter, which calls convert for
 * every row it shows.
 */
package com.caltevex.velrabex.fragment.maintenance;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.caltevex.velrabex.R;

import java.util.List;

import caltevex.velrabex.base.entity.UnitEntity;

/**
 * Buttons of the test and cleaning panels: one per unit, showing its name. Clicks on the button
 * are reported through the adapter's child click listener with the unit's position.
 */
public class UnitAdapter extends BaseQuickAdapter<UnitEntity, BaseViewHolder> {

    public UnitAdapter(int layoutResId, List<UnitEntity> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder holder, UnitEntity item) {
        // convert runs again whenever a recycled holder gets a new row, so the name and the click
        // registration are set here rather than once per holder.
        holder.setText(R.id.tv_unit_name, item.getUnit_name());
        holder.addOnClickListener(R.id.ll_type_root);
    }
}
