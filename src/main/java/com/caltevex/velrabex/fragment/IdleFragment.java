/*
 * Shows the idle screen's ad banner and turns it one page at a time from code. initView sets the
 * visibility flag and wires ConvenientBanner to the shared bannerList, using a layout manager that
 * blocks user swiping. Each page holder reports its position and hold time to handleAdTurn, which
 * waits that long and then moves to the next page, or only notifies the banner on the last page.
 * createAd refills bannerList in place, and onHiddenChanged keeps isAdVisible in step with the
 * fragment's hidden state so that no new turns are scheduled while the fragment is hidden.
 */
package com.caltevex.velrabex.fragment;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;

import butterknife.BindView;
import butterknife.OnClick;

import com.bigkoo.convenientbanner.ConvenientBanner;
import com.bigkoo.convenientbanner.holder.CBViewHolderCreator;
import com.bigkoo.convenientbanner.holder.Holder;
import com.caltevex.velrabex.LocalVImageHolderView;
import com.caltevex.velrabex.R;
import com.caltevex.velrabex.handler.BackendRequestHandler;

import java.util.ArrayList;
import java.util.List;

import caltevex.velrabex.base.BaseFragment;
import caltevex.velrabex.base.common.Constants;
import caltevex.velrabex.base.entity.AdEntity;
import caltevex.velrabex.base.utils.FileUtil;
import caltevex.velrabex.base.widget.CustomConstraintLayout;

public class IdleFragment extends BaseFragment {

    @BindView(R.id.ivNonOperatingTime)
    ImageView ivNonOperatingTime;

    @BindView(R.id.clTapToStart)
    CustomConstraintLayout clTapToStart;

    @BindView(R.id.clNonOperatingTime)
    ConstraintLayout clNonOperatingTime;

    @BindView(R.id.llIdleHint)
    LinearLayout llIdleHint;

    @BindView(R.id.tvOperatingTime)
    TextView tvOperatingTime;

    @BindView(R.id.cBanner)
    ConvenientBanner cBanner;

    /**
     * Read only when a holder calls back; while it is false, handleAdTurn posts nothing.
     */
    boolean isAdVisible;
    /**
     * This same instance is handed to setPages, so createAd must mutate it and notify rather than
     * assign a new list.
     */
    List<AdEntity> bannerList = new ArrayList<>();

    public IdleFragment() {
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.frgment_idle;
    }

    @Override
    protected void initView(View mMainView) {
        // Shown from the start, the banner turns until the page is first hidden.
        isAdVisible = !isHidden();
        initBanner();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() == R.id.clTapToStart) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (llIdleHint.getVisibility() == View.VISIBLE) {
                }
            }
        }

        return super.onTouch(v, event);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        isAdVisible = !hidden;
        if (!hidden) {
            initCurPageView();
        }
    }

    private void initCurPageView() {

    }

    private void initBanner() {
        // Holders are built by the banner through the creator below, so each page gets the turn
        // callback.
        LinearLayoutManager layoutManager = new LinearLayoutManager(requireActivity(),
            LinearLayoutManager.HORIZONTAL, false) {
            @Override
            public boolean canScrollHorizontally() {
                // Returning false disables horizontal drags, so pages change only through
                // setCurrentItem in handleAdTurn.
                return false;
            }
        };
        cBanner.setLayoutManager(layoutManager);
        cBanner.setPages(new CBViewHolderCreator() {
            @Override
            public Holder createHolder(View itemView) {
                LocalVImageHolderView holderView = new LocalVImageHolderView(itemView);
                // Each holder reports its position and how long to stay on it; this callback is
                // what drives the rotation.
                holderView.setCallback((currentPosition, holdOnTime) -> handleAdTurn(currentPosition, holdOnTime));
                return holderView;
            }

            @Override
            public int getLayoutId() {
                return R.layout.banner_item;
            }
        }, bannerList);
    }

    /**
     * Rebuilds the banner list from the banner ads the backend sent (event 1); without any, with
     * exactly one entry, for id 0 the first file in the tutorial cache folder.
     */
    public void createAd(int adId) {
        // Clearing instead of replacing keeps the list the adapter already holds.
        if (bannerList.size() > 0) {
            bannerList.clear();
        }
        bannerList.addAll(BackendRequestHandler.getInstance().getBannerList());
        // Backend banners take priority: once any arrive, the local fallback below is skipped.
        if (!bannerList.isEmpty()) {
            cBanner.notifyDataSetChanged();
            return;
        }

        // Stays empty for a non-zero id or an empty tutorial folder, so the fallback entry then
        // carries an empty path.
        String adLocalCache = "";
        // 本地图片
        if (adId == 0) {
            // Only index 0 is used, so the order FileUtil returns decides which tutorial image
            // shows.
            List<String> filePaths = FileUtil.getFilePaths(Constants.BASE_CACHE_DIR + "/ImgRes/tutorial");
            if (filePaths.size() > 0) {
                adLocalCache = filePaths.get(0);
            }
        }

        // The fallback uses id 0 and puts the same path into both the image link and the local
        // cache fields.
        AdEntity adEntity = new AdEntity();
        adEntity.setId(0);
        adEntity.setImgHref(adLocalCache);
        adEntity.setLocalCache(adLocalCache);
        bannerList.add(adEntity);

        cBanner.notifyDataSetChanged();
    }

    private void handleAdTurn(int currentPosition, long holdOnTime) {
        // Only new turns are blocked; a turn already posted still runs even if the fragment is
        // hidden before the delay ends.
        if (!isAdVisible) return;
        cBanner.postDelayed(() -> {
            // With 3 items, positions 0 and 1 advance to 1 and 2 without animation; at position 2,
            // or at 0 with a single item, the banner is only notified of a data change instead of
            // advancing.
            if (currentPosition < bannerList.size() - 1) {
                cBanner.setCurrentItem(currentPosition + 1, false);
            } else {
                cBanner.notifyDataSetChanged();
            }
        }, holdOnTime);
    }

    @OnClick({R.id.clTapToStart})
    public void onClickView(View view) {
        switch (view.getId()) {
            case R.id.clTapToStart:

                break;
        }
    }
}
