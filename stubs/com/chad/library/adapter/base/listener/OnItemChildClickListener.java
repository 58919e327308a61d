// Stand-in for BRVAH 2.x (com.github.CymChad:BaseRecyclerViewAdapterHelper 2.9.x, JitPack only): an
// item touch listener added to a RecyclerView; a tap on a child view that the holder registered with
// addOnClickListener is reported as onSimpleItemChildClick(adapter, view, position).
package com.chad.library.adapter.base.listener;

import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

public abstract class OnItemChildClickListener implements RecyclerView.OnItemTouchListener {

    private GestureDetector gestureDetector;
    private RecyclerView recyclerView;

    public abstract void onSimpleItemChildClick(BaseQuickAdapter adapter, View view, int position);

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        if (recyclerView != rv || gestureDetector == null) {
            recyclerView = rv;
            gestureDetector = new GestureDetector(rv.getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent ev) {
                    return dispatchChildClick(ev);
                }
            });
        }
        gestureDetector.onTouchEvent(e);
        return false;
    }

    private boolean dispatchChildClick(MotionEvent e) {
        View itemView = recyclerView.findChildViewUnder(e.getX(), e.getY());
        if (itemView == null || !(recyclerView.getAdapter() instanceof BaseQuickAdapter)) {
            return false;
        }
        RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(itemView);
        if (!(holder instanceof BaseViewHolder)) {
            return false;
        }
        int position = holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) {
            return false;
        }
        for (Integer id : ((BaseViewHolder) holder).getChildClickViewIds()) {
            View child = itemView.findViewById(id);
            if (child != null && child.isShown() && inView(child, e)) {
                onSimpleItemChildClick((BaseQuickAdapter) recyclerView.getAdapter(), child, position);
                return true;
            }
        }
        return false;
    }

    private static boolean inView(View child, MotionEvent e) {
        int[] location = new int[2];
        child.getLocationOnScreen(location);
        Rect rect = new Rect(location[0], location[1], location[0] + child.getWidth(), location[1] + child.getHeight());
        return rect.width() == 0 || rect.contains((int) e.getRawX(), (int) e.getRawY());
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(e);
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
