// Stand-in for com.bigkoo:convenientbanner 2.1.x (JCenter only): a banner view that shows the pages of a
// list in a horizontal RecyclerView, one page per item, each bound by a holder from CBViewHolderCreator.
// Pages change from code (setCurrentItem); automatic turning is not used by the project.
package com.bigkoo.convenientbanner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bigkoo.convenientbanner.holder.CBViewHolderCreator;
import com.bigkoo.convenientbanner.holder.Holder;

import java.util.ArrayList;
import java.util.List;

public class ConvenientBanner<T> extends RelativeLayout {

    private final RecyclerView pager;
    private List<T> datas = new ArrayList<>();
    private CBViewHolderCreator creator;
    private int currentItem;
    private boolean turning;

    public ConvenientBanner(Context context) {
        this(context, null);
    }

    public ConvenientBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new RecyclerView(context);
        pager.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public ConvenientBanner setPages(CBViewHolderCreator holderCreator, List<T> datas) {
        this.creator = holderCreator;
        this.datas = datas;
        this.currentItem = 0;
        pager.setAdapter(new PageAdapter());
        return this;
    }

    public ConvenientBanner setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        pager.setLayoutManager(layoutManager);
        return this;
    }

    public void notifyDataSetChanged() {
        if (pager.getAdapter() != null) {
            pager.getAdapter().notifyDataSetChanged();
        }
    }

    public ConvenientBanner setCurrentItem(int page, boolean smoothScroll) {
        currentItem = page;
        if (smoothScroll) {
            pager.smoothScrollToPosition(page);
        } else {
            pager.scrollToPosition(page);
        }
        return this;
    }

    /**
     * This is the page last passed to setPages or setCurrentItem; a swipe by hand doesn't change
     * it, unlike the library, which reports the page actually shown.
     */
    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Only the flag is set and autoTurningTime is ignored; unlike the library, no timer runs, so
     * pages never turn on their own.
     */
    public ConvenientBanner startTurning(long autoTurningTime) {
        turning = true;
        return this;
    }

    public void stopTurning() {
        turning = false;
    }

    public boolean isTurning() {
        return turning;
    }

    private class PageAdapter extends RecyclerView.Adapter<Holder> {
        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(creator.getLayoutId(), parent, false);
            itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
            return creator.createHolder(itemView);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onBindViewHolder(Holder holder, int position) {
            holder.updateUI(datas.get(position));
        }

        @Override
        public int getItemCount() {
            return datas == null ? 0 : datas.size();
        }
    }
}
