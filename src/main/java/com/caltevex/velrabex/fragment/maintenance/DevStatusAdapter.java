/*
 * Shows each UnitEntity as a name and value row, and gives the row an abnormal background when its
 * value signals a fault for its kind.
 */
package com.caltevex.velrabex.fragment.maintenance;

import android.content.Context;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.caltevex.velrabex.R;

import java.util.List;

import caltevex.velrabex.base.entity.UnitEntity;

public class DevStatusAdapter extends BaseQuickAdapter<UnitEntity, BaseViewHolder> {

    public DevStatusAdapter(int layoutResId, List<UnitEntity> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder holder, UnitEntity item) {
        Context context = holder.itemView.getContext();
        holder.setText(R.id.tvKey, item.getUnit_name());
        holder.setText(R.id.tvValue, item.getValue());
        // Registers the row container so taps on it reach the adapter's item-child click listener.
        holder.addOnClickListener(R.id.llDevStatus);

        // Values are compared with localized strings, so they must hold the same translated text:
        // unit_no 1 is abnormal when on or open, unit_no 0 when off, and resource id 0 removes the
        // background. Other unit_no values leave the background unchanged.
        if (item.getUnit_no() == 1){
            if (item.getValue().equals(context.getString(R.string.ON)) || item.getValue().equals(context.getString(R.string.Open))){
                holder.getView(R.id.llDevStatus).setBackgroundResource(R.drawable.shape_abnormal);
            }else {
                holder.getView(R.id.llDevStatus).setBackgroundResource(0);
            }
        } else if (item.getUnit_no() == 0) {
            if (item.getValue().equals(context.getString(R.string.OFF))){
                holder.getView(R.id.llDevStatus).setBackgroundResource(R.drawable.shape_abnormal);
            }else {
                holder.getView(R.id.llDevStatus).setBackgroundResource(0);
            }
        }
    }
}
