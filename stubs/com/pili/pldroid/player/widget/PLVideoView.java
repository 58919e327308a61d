package com.pili.pldroid.player.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.pili.pldroid.player.AVOptions;
import com.pili.pldroid.player.PLOnCompletionListener;
import com.pili.pldroid.player.PLOnErrorListener;

/**
 * Stand-in for PLDroidPlayer's video view (Qiniu PLDroidPlayer, not served): hands playback to
 * the platform's VideoView, which it holds, and forwards completion and errors to the PL listeners.
 */
public class PLVideoView extends FrameLayout {
    private final VideoView videoView;
    private AVOptions avOptions;

    public PLVideoView(Context context) {
        this(context, null);
    }

    public PLVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        videoView = new VideoView(context);
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * The options are only stored here and are never applied, while PLDroidPlayer applies them to
     * its player.
     */
    public void setAVOptions(AVOptions options) {
        this.avOptions = options;
    }

    public void setVideoPath(String path) {
        videoView.setVideoPath(path);
    }

    public void start() {
        videoView.start();
    }

    public void stopPlayback() {
        videoView.stopPlayback();
    }

    /**
     * This and setDisplayAspectRatio do nothing here, unlike PLDroidPlayer, which sets the volume
     * and the aspect ratio.
     */
    public void setVolume(float left, float right) {
    }

    public void setDisplayAspectRatio(int ratio) {
    }

    public void setMediaController(MediaController controller) {
        videoView.setMediaController(controller);
    }

    public void setOnCompletionListener(PLOnCompletionListener listener) {
        videoView.setOnCompletionListener(mp -> listener.onCompletion());
    }

    public void setOnErrorListener(PLOnErrorListener listener) {
        videoView.setOnErrorListener((mp, what, extra) -> listener.onError(what));
    }
}
