/*
 * Shows the ads stored on the device in a three-column grid beside a preview pane that plays a
 * video or shows an image. initData takes the banner list from BackendRequestHandler, keeps only
 * entries whose file exists locally, and splits them into picture and video lists by advert type.
 * The radio group then chooses which of the two lists is copied into unitEntities, the list the
 * adapter draws from. A grid tap moves the selection flag (unit_no 1) to the tapped item and
 * previews it. initView must run before initData, because initData notifies the adapter and uses
 * the Glide manager that initView creates.
 */
package com.caltevex.velrabex.fragment.maintenance;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.caltevex.velrabex.R;
import com.caltevex.velrabex.handler.BackendRequestHandler;
import com.caltevex.velrabex.handler.SystemFuncHandler;
import com.pili.pldroid.player.widget.PLVideoView;

import eu.velrabex.base.logging.RvmLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import caltevex.velrabex.base.BaseFragment;
import caltevex.velrabex.base.entity.AdEntity;
import caltevex.velrabex.base.entity.UnitEntity;
import caltevex.velrabex.base.http.glide.GlideApp;

public class AdManagerFragment extends BaseFragment implements RadioGroup.OnCheckedChangeListener {

    /**
     * 卡片中的图片或者视频来源
     */
    List<UnitEntity> unitEntities = new ArrayList<>();

    /**
     * Entries whose advert type is exactly "img" and whose local file exists, rebuilt on every
     * initData.
     */
    List<UnitEntity> picUnitEntities = new ArrayList<>();

    /**
     * Entries of every other advert type whose local file exists, rebuilt on every initData.
     */
    List<UnitEntity> videoUnitEntities = new ArrayList<>();

    @BindView(R.id.rgPicVideo)
    RadioGroup rgPicVideo;
    @BindView(R.id.rbPic)
    RadioButton rbPic;
    @BindView(R.id.rbVideo)
    RadioButton rbVideo;
    @BindView(R.id.rvPicVideo)
    RecyclerView rvPicVideo;
    @BindView(R.id.iv_ad_img)
    ImageView ivAdImg;
    @BindView(R.id.fl_video)
    FrameLayout flVideo;
    @BindView(R.id.pl_ad_video)
    PLVideoView plAdVideo;
    @BindView(R.id.coverView)
    ImageView coverView;

    MediaResAdapter mediaResAdapter;

    private RequestManager mGlideRequestManager;

    /**
     * Index in unitEntities of the item whose unit_no is 1. It is reset to 0 whenever the list is
     * rebuilt, because each rebuild flags item 0.
     */
    private int lostSelectPosition = 0;

    @Override
    protected int getContentLayoutId() {
        return R.layout.fragment_ad_manager;
    }

    @Override
    protected void initView(View view) {

        // Listener and adapter setup runs only once, even if initView is called again. The Glide
        // manager below is still re-created on every call.
        if (mediaResAdapter == null) {

            rgPicVideo.setOnCheckedChangeListener(this);

            // The adapter is given the same unitEntities object, so later clear and addAll calls
            // change its data directly.
            mediaResAdapter = new MediaResAdapter(R.layout.item_media, unitEntities, this);
            rvPicVideo.setLayoutManager(new GridLayoutManager(getContext(), 3));
            rvPicVideo.addItemDecoration(new RecycleGridDivider(16));
            rvPicVideo.setAdapter(mediaResAdapter);
            rvPicVideo.addOnItemTouchListener(new OnItemChildClickListener() {
                @Override
                public void onSimpleItemChildClick(BaseQuickAdapter adapter, View view, int position) {

                    // Tapping the item that is already selected does nothing.
                    if (position == lostSelectPosition) return;

                    // unit_no acts as a selection flag. For example, if item 0 is selected and
                    // item 2 is tapped, item 2 becomes 1, item 0 becomes 0, and lostSelectPosition
                    // becomes 2.
                    unitEntities.get(position).setUnit_no(1);

                    unitEntities.get(lostSelectPosition).setUnit_no(0);

                    displayMediaRes(position);

                    lostSelectPosition = position;

                    // A full refresh redraws both the old and the new selected cell.
                    mediaResAdapter.notifyDataSetChanged();

                }
            });

        }

        mGlideRequestManager = GlideApp.with(requireContext());
    }

    private void displayMediaRes(int mPosition) {

        // The choice between video and image is made by the "mp4" substring in the path, not by
        // advert type. The video branch leaves view visibility as onCheckedChanged last set it.
        if (unitEntities.get(mPosition).getValue().contains("mp4")) {
            plAdVideo.setVideoPath(unitEntities.get(mPosition).getValue());
            plAdVideo.start();
        } else {
            ivAdImg.setVisibility(View.VISIBLE);
            flVideo.setVisibility(View.GONE);
            mGlideRequestManager.load(unitEntities.get(mPosition).getValue())
                    .apply(RequestOptions.bitmapTransform(new RoundedCorners(10)))
                    .into(ivAdImg);
        }
    }

    @Override
    protected void initData() {
        // The lists are emptied and the grid refreshed before the early returns, so a null or
        // empty banner list clears what was shown before.
        picUnitEntities.clear();
        videoUnitEntities.clear();
        unitEntities.clear();
        lostSelectPosition = 0;
        mediaResAdapter.notifyDataSetChanged();
        List<AdEntity> bannerList = BackendRequestHandler.getInstance().getBannerList();
        if (bannerList == null) {
            RvmLogger.w("[AdManagerFragment.initData] bannerList is null - backend has not delivered any ads yet");
            return;
        }

        RvmLogger.i("[AdManagerFragment.initData] bannerList size=" + bannerList.size());
        if (bannerList.isEmpty()) {
            RvmLogger.w("[AdManagerFragment.initData] bannerList is empty - backend returned no ads");
            return;
        }

        int missing = 0;
        for (AdEntity adEntity : bannerList) {
            // The ad's href is mapped to a local path, and whether that file exists decides if the
            // ad is used at all.
            String imgPath = SystemFuncHandler.getInstance().getLocalFilePath(adEntity.getImgHref());
            File f = new File(imgPath);
            boolean exists = f.exists();
            RvmLogger.i("[AdManagerFragment.initData] ad name=" + adEntity.getAdvertName() +
                    " type=" + adEntity.getAdvertType() +
                    " href=" + adEntity.getImgHref() +
                    " localPath=" + imgPath +
                    " exists=" + exists +
                    (exists ? " size=" + f.length() : ""));
            // Ads whose file is missing are counted for the summary log and skipped.
            if (!exists) {
                missing++;
                RvmLogger.w("[AdManagerFragment.initData] image/video not saved locally: " + adEntity.getImgHref() + " expected at " + imgPath);
                continue;
            }
            // Only the exact type "img" counts as a picture. Any other value, including null, goes
            // to the video list.
            if ("img".equals(adEntity.getAdvertType())) {
                picUnitEntities.add(new UnitEntity(0, adEntity.getAdvertName(), imgPath));
            } else {
                videoUnitEntities.add(new UnitEntity(0, adEntity.getAdvertName(), imgPath));
            }
        }

        RvmLogger.i("[AdManagerFragment.initData] result picCount=" + picUnitEntities.size() +
                " videoCount=" + videoUnitEntities.size() +
                " missingLocalFile=" + missing);

        if (picUnitEntities.isEmpty() && videoUnitEntities.isEmpty()) {
            RvmLogger.w("[AdManagerFragment.initData] no ads available to display - bannerList had " + bannerList.size() + " entries but none had a local file");
            return;
        }

        // If the video tab is already checked, the video list is loaded through the same path as a
        // manual tab switch, and the picture default below is skipped.
        if (rbVideo.isChecked()) {
            onCheckedChanged(rgPicVideo, R.id.rbVideo);
            return;
        }

        // Default picture view: the first picture is flagged and shown. With no pictures on this
        // tab, the grid stays empty.
        if (picUnitEntities.size() > 0) {
            picUnitEntities.get(0).setUnit_no(1);
            unitEntities.addAll(picUnitEntities);
            displayMediaRes(0);
            mediaResAdapter.setNewData(unitEntities);
        } else {
            RvmLogger.i("[AdManagerFragment.initData] no images available, only " + videoUnitEntities.size() + " videos");
        }
    }

    @Override
    public void onCheckedChanged(final RadioGroup group, final int checkedId) {

        // Each tab clears unitEntities and resets the selection before refilling from its own
        // list, so the tapped positions always index the visible list.
        switch (checkedId) {
            case R.id.rbPic:
                unitEntities.clear();
                lostSelectPosition = 0;
                ivAdImg.setVisibility(View.VISIBLE);
                flVideo.setVisibility(View.GONE);
                if (picUnitEntities.size() > 0) {
                    plAdVideo.stopPlayback();
                    // Flags left on entities by earlier taps are cleared first, so that only item
                    // 0 is marked.
                    for (UnitEntity entity : picUnitEntities) {
                        entity.setUnit_no(0);
                    }
                    picUnitEntities.get(0).setUnit_no(1);
                    unitEntities.addAll(picUnitEntities);
                    mediaResAdapter.setNewData(unitEntities);
                    mGlideRequestManager.load(unitEntities.get(0).getValue())
                            .apply(RequestOptions.bitmapTransform(new RoundedCorners(10)))
                            .into(ivAdImg);
                }
                break;
            case R.id.rbVideo:
                unitEntities.clear();
                lostSelectPosition = 0;
                // Playback is stopped before the video frame is shown, even when there are no
                // videos to load.
                plAdVideo.stopPlayback();
                ivAdImg.setVisibility(View.GONE);
                flVideo.setVisibility(View.VISIBLE);
                if (videoUnitEntities.size() > 0) {
                    videoUnitEntities.get(0).setUnit_no(1);
                    unitEntities.addAll(videoUnitEntities);
                    mediaResAdapter.setNewData(unitEntities);
                    plAdVideo.setVideoPath(unitEntities.get(0).getValue());
                    plAdVideo.start();
                }
                break;
        }

    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // Nothing happens while the list is empty. When shown again, item 0 is previewed whatever
        // lostSelectPosition holds.
        if (unitEntities.size() > 0) {
            if (menuVisible) {
                displayMediaRes(0);
            } else {
                plAdVideo.stopPlayback();
            }
        }
    }

    /**
     * Rebuilds everything from the current banner list, including clearing any selection.
     */
    public void refresh() {
        initData();
    }
}
