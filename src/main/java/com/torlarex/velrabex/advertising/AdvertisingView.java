package com.torlarex.velrabex.advertising;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import com.torlarex.data.entity.AdEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * An advertising surface that plays a rotation of the playable images and videos of its
 * {@link AdvertisingSlot}, as listed by {@link AdvertisingRepository}. A still is shown for a
 * fixed time and a video until it ends, then the next entry follows. With an empty playlist the
 * view stays blank.
 * <p>
 * Call {@link #reload()} to pick up a new playlist and {@link #stop()} to halt playback.
 */
public final class AdvertisingView extends FrameLayout {

    /** A still image is shown this long before the rotation advances. */
    private static final long STILL_MILLIS = 8_000;
    /** Upper bound for a clip to become prepared before the rotation advances anyway. */
    private static final long VIDEO_START_TIMEOUT_MILLIS = 6_000;
    /**
     * inSampleSize 2 decodes every other pixel per axis, so a 1920x1080 file becomes 960x540 and
     * uses about a quarter of the memory.
     */
    private static final int DECODE_SAMPLE = 2; // decode images at half resolution

    /**
     * All playlist, index and callback state is touched only on the main looper, so no locking is
     * needed.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final List<AdEntity> playlist = new ArrayList<>();
    private final ImageView image;
    private final VideoView video;

    private AdvertisingSlot slot = AdvertisingSlot.BANNER;
    /**
     * Starts at -1 so the first next() lands on entry 0.
     */
    private int index = -1;
    private boolean running;
    /**
     * Holds the one scheduled advance; keeping the reference lets cancelPending remove exactly
     * that callback so two timers never race.
     */
    private Runnable pendingAdvance;

    public AdvertisingView(Context context, AdvertisingSlot slot) {
        super(context);
        // A null slot falls back to BANNER, so slot is never null when reload() reads slot.module.
        this.slot = slot == null ? AdvertisingSlot.BANNER : slot;

        image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setVisibility(GONE);
        addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        video = new VideoView(context);
        video.setVisibility(GONE);
        LayoutParams vlp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Centered so a clip whose aspect differs from the view is letterboxed in the middle.
        vlp.gravity = Gravity.CENTER;
        addView(video, vlp);
    }

    public AdvertisingView(Context context) {
        this(context, AdvertisingSlot.BANNER);
    }

    /** Re-reads the playable rotation for this slot off the UI thread and starts it when not empty. */
    public void reload() {
        new Thread(() -> {
            List<AdEntity> fresh = AdvertisingRepository.playable(slot);
            // The list is swapped on the main thread because next() and the timers read it there.
            ui.post(() -> {
                playlist.clear();
                playlist.addAll(fresh);
                // Reset so the new rotation begins at its first entry rather than continuing an
                // old position that may be past the new size.
                index = -1;
                AdLog.Holder.get().i("[AdvertisingView.reload] " + slot.module + ": "
                        + playlist.size() + " playable entries");
                if (playlist.isEmpty()) {
                    stop();
                } else {
                    running = true;
                    next();
                }
            });
        }, "advertising-playlist").start();
    }

    /** Stops playback and hides the video. The playlist is kept for a later {@link #reload()}. */
    public void stop() {
        running = false;
        cancelPending();
        // stopPlayback may throw when nothing was ever started; stopping must still finish hiding
        // the view.
        try { video.stopPlayback(); } catch (Throwable ignored) {}
        video.setVisibility(GONE);
    }

    /** The current rotation size (0 when empty). */
    public int count() { return playlist.size(); }

    /** Advances to the next entry (wrapping) while running. */
    private void next() {
        // Guards late callbacks (completion, error, timers) that fire after stop() or an empty
        // reload.
        if (!running || playlist.isEmpty()) return;
        cancelPending();
        // Wraps: with 3 entries the index runs 0, 1, 2, 0.
        index = (index + 1) % playlist.size();
        AdEntity e = playlist.get(index);
        String path = e.getLocalCache();
        // An entry with no cached file is skipped after a short pause instead of blocking the
        // rotation.
        if (path == null) { advanceIn(300); return; }
        // lastIndexOf returns -1 when there is no slash, so the whole path becomes the name.
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (AdvertisingRepository.isVideo(name)) {
            showVideo(path, name);
        } else {
            showImage(path, name);
        }
    }

    private void showImage(String path, String name) {
        // A still replaces any playing clip, so the clip is stopped first to keep its completion
        // callback from advancing early.
        try { video.stopPlayback(); } catch (Throwable ignored) {}
        video.setVisibility(GONE);
        Bitmap bmp = null;
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = DECODE_SAMPLE;
            bmp = BitmapFactory.decodeFile(path, opts);
        } catch (Throwable t) {
            AdLog.Holder.get().w("[AdvertisingView.showImage] cannot decode " + name + ": " + t);
        }
        // An undecodable file is skipped after 500 ms; the short delay avoids spinning if every
        // entry fails.
        if (bmp == null) { advanceIn(500); return; }
        image.setImageBitmap(bmp);         // overwrites — never stacks frames
        image.setVisibility(VISIBLE);
        advanceIn(STILL_MILLIS);
    }

    private void showVideo(String path, String name) {
        image.setVisibility(GONE);
        video.setVisibility(VISIBLE);
        try {
            video.setOnPreparedListener(mp -> {
                mp.setVolume(0f, 0f);       // play muted
                // Drops the start timeout; from here only completion or error moves the rotation
                // on.
                cancelPending();            // once prepared, the clip advances on completion
            });
            video.setOnCompletionListener(mp -> next());
            video.setOnErrorListener((mp, what, extra) -> {
                AdLog.Holder.get().w("[AdvertisingView.showVideo] failed (" + what + "/" + extra + "): " + name);
                advanceIn(300);
                // Returning true marks the error handled, so the completion listener is not also
                // called and the entry advances once.
                return true;
            });
            video.setVideoPath(path);
            video.start();
            // Fallback in case the clip is not prepared within the bound.
            advanceIn(VIDEO_START_TIMEOUT_MILLIS);
        } catch (Throwable t) {
            AdLog.Holder.get().w("[AdvertisingView.showVideo] cannot play " + name + ": " + t);
            advanceIn(300);
        }
    }

    private void advanceIn(long delayMillis) {
        cancelPending();
        // Each call replaces the previous pending advance, so at most one is ever queued.
        pendingAdvance = this::next;
        ui.postDelayed(pendingAdvance, delayMillis);
    }

    private void cancelPending() {
        if (pendingAdvance != null) {
            ui.removeCallbacks(pendingAdvance);
            pendingAdvance = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the clip and drops queued callbacks so nothing runs against a view that is off
        // screen.
        stop();
        super.onDetachedFromWindow();
    }

}
