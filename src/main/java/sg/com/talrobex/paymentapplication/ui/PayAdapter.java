/*
 * Adapts a list of PayModel to grid views. It builds each tile as a TextView with the name as its
 * text and the logo as its top drawable.
 */
package sg.com.talrobex.paymentapplication.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * The payment tiles of the grid: each shows its logo above its name.
 */
public class PayAdapter extends BaseAdapter {

    private final Context context;
    private final List<PayModel> list;

    public PayAdapter(Context context, List<PayModel> list) {
        this.context = context;
        // The list is held by reference, so later changes show only after the adapter is told the
        // data changed.
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public PayModel getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it does not follow an item when the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled TextView is reused. Gravity, text and drawable are all set again below, so a
        // reused tile keeps nothing from its old row.
        TextView tile = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        PayModel payModel = getItem(position);
        tile.setGravity(Gravity.CENTER);
        tile.setText(payModel.getmPayName());
        // The zeros mean no drawable on the left, right or bottom, which puts the logo above the
        // text.
        tile.setCompoundDrawablesWithIntrinsicBounds(0, payModel.getmPayPath(), 0, 0);
        return tile;
    }
}
