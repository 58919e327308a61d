/*
 * Binds media entries to cells that show a rounded thumbnail and a caption. Plain entries are
 * loaded by Glide straight from the path in value; entries whose value contains mp4 get a video
 * frame made on one background thread and posted back to the UI thread. The path is stored as a
 * tag on the item view, so a late thumbnail is applied only if the cell still shows that entry.
 * release shuts everything down and must be the last call.
 */
package com.caltevex.velrabex.fragment.maintenance;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.caltevex.velrabex.R;

import eu.velrabex.base.logging.RvmLogger;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import caltevex.velrabex.base.entity.UnitEntity;
import caltevex.velrabex.base.http.glide.GlideApp;

public class MediaResAdapter extends BaseQuickAdapter<UnitEntity, BaseViewHolder> {
    /**
     * Shared by all loads; corners are rounded with a 10 pixel radius.
     */
    private static final RequestOptions ROUNDED_CORNERS_OPTIONS = RequestOptions.bitmapTransform(new RoundedCorners(10));

    private final Fragment mFragment;
    private final RequestManager mGlideRequestManager;
    /**
     * One worker thread, so video thumbnails are made one at a time, in the order the cells were
     * bound.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private Future<?> mCurrentThumbnailTask;

    public MediaResAdapter(int layoutResId, List<UnitEntity> data, Fragment fragment) {
        super(layoutResId, data);
        this.mFragment = fragment;
        this.mGlideRequestManager = GlideApp.with(fragment);
    }

    @Override
    protected void convert(BaseViewHolder holder, UnitEntity item) {
        ImageView iv_type_icon = holder.getView(R.id.iv_type_icon);
        // Written before loading starts, so the check in the UI-thread callback compares against
        // the entry this cell was last bound to.
        holder.itemView.setTag(R.id.iv_type_icon, item.getValue());

        // Any path containing mp4, for example /sdcard/ad.mp4, takes the thumbnail route; the
        // match is case-sensitive and not limited to the extension.
        if (item.getValue().contains("mp4")) {
            Future<?> currentTask = mCurrentThumbnailTask;
            if (currentTask != null && !currentTask.isDone()) {
                currentTask.cancel(true);
            }
            mExecutor.execute(() -> {
                // The fragment may be gone by the time the worker runs, so a detached fragment or
                // a missing activity skips the work.
                if (mFragment.isDetached() || mFragment.getActivity() == null) {
                    return;
                }
                Bitmap bitmap;
                try {
                    // On failure the thumbnail stays null and is still passed on to the UI-thread
                    // step.
                    bitmap = ThumbnailUtils.createVideoThumbnail(item.getValue(), MediaStore.Video.Thumbnails.MINI_KIND);
                } catch (Exception e) {
                    RvmLogger.e("Exception:" , e);
                    bitmap = null;
                }
                final Bitmap thumbnail = bitmap;
                // Views may only be touched on the UI thread. The activity may have gone away
                // after the earlier check, so a null activity makes the task give up.
                Activity activity = mFragment.getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(() -> {
                    if (mFragment.isDetached()) {
                        return;
                    }
                    // Skip if the holder has been rebound to another item meanwhile
                    if (item.getValue().equals(holder.itemView.getTag(R.id.iv_type_icon))) {
                        mGlideRequestManager.load(thumbnail)
                                .apply(ROUNDED_CORNERS_OPTIONS)
                                .into(iv_type_icon);
                    }
                });
            });
        } else {
            mGlideRequestManager.load(item.getValue())
                    .apply(ROUNDED_CORNERS_OPTIONS)
                    .into(iv_type_icon);
        }

        holder.setText(R.id.tv_unit_name, item.getUnit_name());
        if (item.getUnit_no() == 0){
            holder.getView(R.id.tv_unit_name).setBackgroundResource(0);
        }else {
            holder.getView(R.id.tv_unit_name).setBackgroundResource(R.drawable.bg_ad_name);
        }
        holder.addOnClickListener(R.id.ll_type_root);
    }

    @Override
    public void onViewRecycled(BaseViewHolder holder) {
        super.onViewRecycled(holder);
        ImageView iv_type_icon = holder.getView(R.id.iv_type_icon);

        // Cancels any pending Glide load into this view and clears the tag, so a thumbnail that
        // finishes later fails the tag check and is dropped.
        mGlideRequestManager.clear(iv_type_icon);
        holder.itemView.setTag(R.id.iv_type_icon, null);
    }

    public void release() {
        Future<?> currentTask = mCurrentThumbnailTask;
        if (currentTask != null && !currentTask.isDone()) {
            currentTask.cancel(true);
        }
        // shutdownNow interrupts a running thumbnail job; afterwards execute throws
        // RejectedExecutionException, so no mp4 entry may be bound after release.
        mExecutor.shutdownNow();

        if (mGlideRequestManager != null) {
            mGlideRequestManager.onDestroy();
        }
    }
}
