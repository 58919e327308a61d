/*
 * Chooses the video view or the image view for each bound item from its path, shows that view and
 * hides the other, and reports through Callback when the page may turn. The play count and,
 * optionally, the ad list are fixed at construction, and played is reset on every bind so that a
 * reused holder counts afresh.
 */
package com.caltevex.velrabex;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.bigkoo.convenientbanner.holder.Holder;

import eu.velrabex.base.logging.RvmLogger;

import java.util.List;

import caltevex.velrabex.base.entity.AdEntity;
import caltevex.velrabex.base.http.glide.GlideApp;

/**
 * One banner page (layout banner_item): shows an ad image, a bundled picture given by its resource
 * id, or plays an mp4 video. When the item has been shown for its time (an image) or played to the
 * end (a video), the callback reports the position and how long to wait before turning the page.
 */
public class LocalVImageHolderView extends Holder<AdEntity> {
    /**
     * How long an image stays before the next page.
     */
    private static final long IMAGE_HOLD_ON_TIME = 10_000L;

    /**
     * onTurn gets the item's position and the wait: IMAGE_HOLD_ON_TIME for images and video
     * errors, or 0 after the last play of a video.
     */
    public interface Callback {
        void onTurn(int position, long holdOnTime);
    }

    private ImageView ivBannerImage;
    private VideoView vvBannerVideo;
    private Callback callback;
    private List<AdEntity> ads;
    /**
     * How many times a video plays before the page turns.
     */
    private int playTimes = 1;
    private int played;

    public LocalVImageHolderView(View itemView) {
        super(itemView);
    }

    /**
     * Only the first array element is used, and only if it is positive: {3} plays a video three
     * times, while null, {} or {0} keep the single play.
     */
    public LocalVImageHolderView(View itemView, int[] playTimes) {
        super(itemView);
        if (playTimes != null && playTimes.length > 0 && playTimes[0] > 0) {
            this.playTimes = playTimes[0];
        }
    }

    /**
     * With the full ad list, the position reported is the item's index in that list (the holder
     * is not inside a RecyclerView then).
     */
    public LocalVImageHolderView(View itemView, List<AdEntity> ads) {
        super(itemView);
        this.ads = ads;
    }

    @Override
    protected void initView(View itemView) {
        ivBannerImage = itemView.findViewById(R.id.ivBannerImage);
        vvBannerVideo = itemView.findViewById(R.id.vvBannerVideo);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void updateUI(AdEntity data) {
        // indexOf matches by equals and returns the first match, or -1 when the item is not in the
        // list.
        final int position = ads != null ? ads.indexOf(data) : getAdapterPosition();
        String path = TextUtils.isEmpty(data.getLocalCache()) ? data.getImgHref() : data.getLocalCache();
        // The ending test is case-sensitive, so a path ending in ".MP4" takes the image branch.
        if (path != null && path.endsWith(".mp4")) {
            ivBannerImage.setVisibility(View.GONE);
            vvBannerVideo.setVisibility(View.VISIBLE);
            played = 0;
            // With playTimes 2, the first completion sets played to 1 and restarts the video; the
            // second sets it to 2 and turns with no wait.
            vvBannerVideo.setOnCompletionListener(mp -> {
                played++;
                if (played < playTimes) {
                    vvBannerVideo.start();
                } else {
                    turn(position, 0);
                }
            });
            vvBannerVideo.setOnErrorListener((mp, what, extra) -> {
                RvmLogger.e("[LocalVImageHolderView] video error " + what + " " + path);
                turn(position, IMAGE_HOLD_ON_TIME);
                // Returning true marks the error as handled, so VideoView neither shows its own
                // error dialog nor calls the completion listener.
                return true;
            });
            vvBannerVideo.setVideoPath(path);
            vvBannerVideo.start();
            return;
        }
        // A holder that showed a video before must stop it before it shows an image.
        stopVideo();
        vvBannerVideo.setVisibility(View.GONE);
        ivBannerImage.setVisibility(View.VISIBLE);
        // isDigitsOnly is true for an empty string, which is why the isEmpty check is needed; a
        // number beyond int range makes parseInt throw.
        if (path != null && TextUtils.isDigitsOnly(path) && !path.isEmpty()) {
            // A bundled picture, e.g. R.mipmap.ad written as its number.
            ivBannerImage.setImageResource(Integer.parseInt(path));
        } else if (!TextUtils.isEmpty(path)) {
            GlideApp.with(ivBannerImage).load(path).into(ivBannerImage);
        }
        // An image reports as soon as its load has started, and the wait is left to the callback.
        turn(position, IMAGE_HOLD_ON_TIME);
    }

    private void turn(int position, long holdOnTime) {
        if (callback != null) {
            callback.onTurn(position, holdOnTime);
        }
    }

    public void stopVideo() {
        if (vvBannerVideo != null && vvBannerVideo.isPlaying()) {
            vvBannerVideo.stopPlayback();
        }
    }
}
