/*
 * Binds each PocVideoEntity to a list row. The time flag is split into date and time labels, and
 * the status picks the status icon, label text and colour. Only LOADED rows get a clickable root
 * and a cover thumbnail built from the local video file. Clicks on cl_root are passed on through
 * the base adapter's child-click listener.
 */
package caltevex.velrabex.pocvideo.ipcutil;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chexiaoya.wukong.activation.R;

import java.util.List;

import caltevex.velrabex.base.glide.GlideApp;

public class VideoAdapter extends BaseQuickAdapter <PocVideoEntity, BaseViewHolder> {

    /**
     * Status codes compared with PocVideoEntity.getStatus(). Any other value matches no case, so
     * the icon, label and cover keep whatever the recycled view last showed.
     */
    public static final int WAIT_LOAD = 0;//未加载
    public static final int LOADING = 1;//正在加载
    public static final int LOADED = 2;//加载完成

    public VideoAdapter(int layoutResId, List<PocVideoEntity> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, final PocVideoEntity item) {
        // The time flag holds two parts joined by '&'. For "a&b", "a" goes to tv_date and "b" to
        // tv_time, and any further segments are ignored.
        String flags[] = item.getTime_flag().split("&");
        helper.setText(R.id.tv_date, flags[0]);
        helper.setText(R.id.tv_time, flags[1]);
        helper.addOnClickListener(R.id.cl_root);

        // This is set on every bind because rows are recycled, so a reused row from a loaded item
        // must not stay clickable.
        helper.getView(R.id.cl_root).setEnabled(item.getStatus() == LOADED);

        switch (item.getStatus()) {
            case WAIT_LOAD:
                GlideApp.with(mContext)
                        .load(R.mipmap.wait_load)
                        .into((ImageView) helper.getView(R.id.iv_load_flag));

                helper.setText(R.id.tv_load_status, "等待下载...");
                ((TextView)helper.getView(R.id.tv_load_status)).setTextColor(mContext.getResources().getColor(android.R.color.holo_red_light));
                break;
            case LOADING:
                GlideApp.with(mContext)
                        .load(R.mipmap.loading)
                        .into((ImageView) helper.getView(R.id.iv_load_flag));

                helper.setText(R.id.tv_load_status, "正在下载...");
                ((TextView)helper.getView(R.id.tv_load_status)).setTextColor(mContext.getResources().getColor(android.R.color.holo_orange_light));
                break;
            case LOADED:
                GlideApp.with(mContext)
                        .load(R.mipmap.player)
                        .into((ImageView) helper.getView(R.id.iv_load_flag));

                // The thumbnail is decoded from the local file every time this row is bound, and
                // iv_cover is only set in this branch.
                Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(item.getLocal_url(),
                        MediaStore.Images.Thumbnails.MINI_KIND);

                ((ImageView) helper.getView(R.id.iv_cover)).setImageBitmap(bitmap);

                helper.setText(R.id.tv_load_status, "已下载");
                ((TextView)helper.getView(R.id.tv_load_status)).setTextColor(mContext.getResources().getColor(android.R.color.holo_green_light));
                break;
        }
    }
}
