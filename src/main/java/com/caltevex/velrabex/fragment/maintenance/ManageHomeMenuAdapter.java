/*
 * Binds each menu entry to a cell with its name and an icon, and registers the cell for item-child
 * clicks.
 */
package com.caltevex.velrabex.fragment.maintenance;

import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.caltevex.velrabex.R;

import java.util.List;

import caltevex.velrabex.base.entity.UnitEntity;
import caltevex.velrabex.base.http.glide.GlideApp;

public class ManageHomeMenuAdapter extends BaseQuickAdapter<UnitEntity, BaseViewHolder> {

    public ManageHomeMenuAdapter(int layoutResId, List<UnitEntity> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder holder, UnitEntity item) {

        holder.setText(R.id.tvItemName, item.getUnit_name());
        holder.addOnClickListener(R.id.clMenu);
        // The numeric unit_no is handed to Glide, which loads an Integer as a resource id, so this
        // field must hold a drawable or mipmap id.
        GlideApp.with(mContext)
                .load(item.getUnit_no())
                .into((ImageView) holder.getView(R.id.ivIcon));
    }
}
