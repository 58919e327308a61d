/*
 * Shows failed detection items in a RecyclerView, one text row each, numbered "n/total" with its
 * error code and a localized description. updateData copies a new list and posts a full refresh to
 * the UI thread. The language is checked on every bind, so rows follow the current view language
 * whenever they are rebound.
 */
package com.caltevex.velrabex.manager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.caltevex.velrabex.R;
import com.caltevex.velrabex.handler.AppConfigHandler;
import com.caltevex.velrabex.handler.logic.L88InitHandler;
import com.caltevex.velrabex.handler.thirdpary.ThrMachineInfo;
import com.serenegiant.utils.UIThreadHelper;

import eu.velrabex.base.logging.RvmLogger;

import java.util.ArrayList;
import java.util.List;

public class FailedDetectItemAdapter extends RecyclerView.Adapter<FailedDetectItemAdapter.ViewHolder> {

    private Context mContext;
    private List<L88InitHandler.FailedDetectItem> mFailedItems;

    /**
     * Keeps the caller's list reference as is, so later changes the caller makes to it appear
     * after the next refresh. Null is allowed, and getItemCount treats it as empty.
     */
    public FailedDetectItemAdapter(Context context, List<L88InitHandler.FailedDetectItem> items) {
        mContext = context;
        mFailedItems = items;
    }

    @Override
    public void onViewRecycled(@NonNull ViewHolder holder) {
        super.onViewRecycled(holder);
        holder.tvFailedItemName.setText("");
    }

    public void updateData(List<L88InitHandler.FailedDetectItem> items) {
        // Copies the list so later changes to the caller's list no longer reach the adapter. A
        // null argument throws here.
        mFailedItems = new ArrayList<>(items);

        // notifyDataSetChanged must run on the main thread, so it is posted there, while the field
        // itself is replaced on the calling thread.
        UIThreadHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_failed_detect, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Guards against a position outside the current list, such as one left over from before
        // updateData shrank it.
        if (position < 0 || position >= mFailedItems.size()) {
            return;
        }
        L88InitHandler.FailedDetectItem item = mFailedItems.get(position);
        // Defaults to English when the language lookup throws; Chinese is chosen when the language
        // name contains 中文.
        boolean chinese = false;
        try {
            chinese = AppConfigHandler.getInstance().getViewLanguages().getLanguageName().contains("中文");
        } catch (Exception e) {
            RvmLogger.e("Exception:", e);
        }

        // the fault description is localized by ThrMachineInfo
        String desc = ThrMachineInfo.localizedFaultMessage(item.getFaultCode(), chinese);
        // Position is zero-based, hence the +1. For example, the first of three items with error
        // code E01 yields "1/3 Error Code: E01 " followed by the description.
        String detailText = (position + 1) + "/" + mFailedItems.size() +
                (chinese ? " 故障码： " : " Error Code: ") + item.getFaultCode().getErrorCode() + " " + desc;
        RvmLogger.e("FailedDetectItemAdapter" + detailText);
        holder.tvFailedItemName.setText(detailText);
    }

    @Override
    public int getItemCount() {
        return mFailedItems == null ? 0 : mFailedItems.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        TextView tvFailedItemName;

        public ViewHolder(View view) {
            super(view);
            tvFailedItemName = view.findViewById(R.id.tvFailedItemName);
        }
    }
}
