/*
 * Keeps one registry of camera streams, each a StreamEntity pairing a camera index with an RTSP
 * URL and its own libVLC MediaPlayer. setMonitorStatus sets the per-index flag in MONITOR_STATUS
 * and adds or tears down the matching entry. Every list change republishes the current indexes
 * through IPCameraUtil.setCameraIndexes. The open and close methods find an entry by camera index
 * or by list position, then bind its player to a caller's SurfaceView or stop it. A stream must
 * therefore be enabled and registered before it can be opened, and all of this state lives in the
 * instance returned by getInstance.
 */
package caltevex.velrabex.pocvideo.ipcutil;

import android.net.Uri;
import android.text.TextUtils;
import android.view.SurfaceView;

import com.caltevex.logger.Logger;
import com.caltevex.velrabex.manager.LocalConfigManager;

import java.util.ArrayList;
import java.util.List;

import caltevex.velrabex.base.common.Constants;
import caltevex.velrabex.pocvideo.entity.StreamEntity;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

public class MonitorDisplayManager {
    private static MonitorDisplayManager monitorDisplayManager;

    /**
     * Entries stay in insertion order, which the position-based methods rely on; setMonitorStatus
     * adds an entry only when none has the same camera index.
     */
    private List<StreamEntity> streamEntityList = new ArrayList<StreamEntity>();

    public List<StreamEntity> getStreamEntityList() {
        return streamEntityList;
    }





    public static MonitorDisplayManager getInstance() {
        if (monitorDisplayManager == null) {
            monitorDisplayManager = new MonitorDisplayManager();
        }
        return monitorDisplayManager;
    }

    /**
     * One enabled flag per camera index 0 to 9, read by the open and close methods; an index
     * outside that range throws ArrayIndexOutOfBoundsException wherever the array is indexed.
     */
    public boolean[] MONITOR_STATUS = {false, false, false, false, false, false, false, false, false, false};

    /**
     * Enabling adds a stream for index i once; a duplicate enable is ignored. Disabling removes
     * the entry and stops and releases its MediaPlayer.
     */
    public void setMonitorStatus(int i, boolean status) {
        // The flag is written before any early return, so disabling an index that has no entry
        // still clears its flag.
        MONITOR_STATUS[i] = status;

        if (status) {
            if (streamEntityList.size() > 0) {
                for (StreamEntity streamEntity : streamEntityList) {
                    if (streamEntity.getStreamIndex() == i) {
                        return;
                    }
                }
                // Reached only when the loop found no entry for i; the empty stream makes
                // addNewStream build the default URL.
                addNewStream(i, "");
            } else {
                addNewStream(i, "");
            }
        } else {
            if (streamEntityList.size() > 0) {
                for (StreamEntity streamEntity : streamEntityList) {
                    if (streamEntity.getStreamIndex() == i) {
                        Logger.i("【Monitor】No." + i + " cut");
                        // The entry is removed inside the for-each, and the return right after
                        // keeps the iterator from advancing over the changed list.
                        streamEntity.getMediaPlayer().stop();
                        streamEntity.getMediaPlayer().release();
                        streamEntityList.remove(streamEntity);
                        updateCameraIndexes();
                        return;
                    }
                }
            } else {
                return;
            }
        }
    }

    /**
     * Same as the two-argument form, except that a new entry uses the given URL, falling back to
     * the default when stream is null or empty. An existing entry keeps its old URL, so a new URL
     * takes effect only after a disable then enable.
     */
    public void setMonitorStatus(int i, boolean status, String stream) {
        MONITOR_STATUS[i] = status;

        if (status) {
            if (streamEntityList.size() > 0) {
                for (StreamEntity streamEntity : streamEntityList) {
                    if (streamEntity.getStreamIndex() == i) {
                        return;
                    }
                }
                addNewStream(i, stream);
            } else {
                addNewStream(i, stream);
            }
        } else {
            if (streamEntityList.size() > 0) {
                for (StreamEntity streamEntity : streamEntityList) {
                    if (streamEntity.getStreamIndex() == i) {
                        Logger.i("【Monitor】No." + i + " cut");
                        streamEntity.getMediaPlayer().stop();
                        streamEntity.getMediaPlayer().release();
                        streamEntityList.remove(streamEntity);
                        updateCameraIndexes();
                        return;
                    }
                }
            } else {
                return;
            }
        }
    }

    /**
     * Appends an entry with status 0 and a fresh player on the shared VLC instance without looking
     * for an existing entry of that index, then republishes the indexes.
     */
    public void addNewStream(int index, String stream) {
        Logger.i("【Monitor】No." + index + " link");
        StreamEntity streamEntity = new StreamEntity();
        streamEntity.setStreamIndex(index);
        streamEntity.setStreamStatus(0);
        if (TextUtils.isEmpty(stream)) {
            // Default URL is built from the camera password of the local configuration and
            // Constants.monitoringIp[index], so that array must have an entry for index.
            streamEntity.setStreamUrl("rtsp://admin:" + LocalConfigManager.getInstance().getLocalConfigEntity().getCameraPassword()
                    + "@" + Constants.monitoringIp[index] + "/stream1");
        } else {
            streamEntity.setStreamUrl(stream);
        }
        streamEntity.setMediaPlayer(new MediaPlayer(VLCInstance.get()));

        streamEntityList.add(streamEntity);

        updateCameraIndexes();
    }

    /**
     * Lists indexes in registry order, e.g. entries for cameras 3 then 1 give [3, 1].
     */
    private void updateCameraIndexes() {
        List<Integer> cameraIndexes = new ArrayList<>();

        for (StreamEntity streamEntity : streamEntityList) {
            cameraIndexes.add(streamEntity.getStreamIndex());
        }

        IPCameraUtil.setCameraIndexes(cameraIndexes);
    }

    /**
     * Restarts playback: a playing player is stopped, then rebound and given its media again.
     * Nothing happens when the list is empty, the index is disabled or no entry has it.
     */
    public void openMonitorByIndex(int index, SurfaceView mSfvCamera) {
        if (streamEntityList.size() == 0) {
            return;
        }

        if (MONITOR_STATUS[index]) {
            for (StreamEntity streamEntity : streamEntityList) {
                if (streamEntity.getStreamIndex() == index) {
                    if (streamEntity.getMediaPlayer().isPlaying()) {
                        streamEntity.getMediaPlayer().stop();
                    }
                    Logger.i("【Monitor】 play url: " + streamEntity.getStreamUrl().replaceFirst("//[^/@]*@", "//"));
                    play(streamEntity.getStreamUrl(), mSfvCamera, streamEntity.getMediaPlayer());
                    return;
                }
            }
        }
    }

    /**
     * Unlike the two-argument form, a player that is already playing is left running on its
     * current view, and zOrder is passed through to the surface.
     */
    public void openMonitorByIndex(int index, SurfaceView mSfvCamera, boolean zOrder) {
        if (streamEntityList.size() == 0) {
            return;
        }

        if (MONITOR_STATUS[index]) {
            for (StreamEntity streamEntity : streamEntityList) {
                if (streamEntity.getStreamIndex() == index) {
                    if (streamEntity.getMediaPlayer().isPlaying()) {
                        Logger.i("[Monitor] playing: " + index);
                        return;
                    }
                    play(streamEntity.getStreamUrl(), mSfvCamera, streamEntity.getMediaPlayer(), zOrder);
                    return;
                }
            }
        }
    }

    public boolean checkStreamIsPlaying(int index){
        for (StreamEntity streamEntity : streamEntityList) {
            if (streamEntity.getStreamIndex() == index) {
                if (streamEntity.getMediaPlayer().isPlaying()){
                    return true;
                }else {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Only stops the player and does not release it, so openMonitorByIndex can play the same entry
     * again.
     */
    public void closeMonitorByIndex(int index) {
        if (streamEntityList.size() == 0) {
            return;
        }

        if (MONITOR_STATUS[index]) {
            for (StreamEntity streamEntity : streamEntityList) {
                if (streamEntity.getStreamIndex() == index && streamEntity.getMediaPlayer().isPlaying()) {
                    streamEntity.getMediaPlayer().stop();
                    return;
                }
            }
        }
    }

    /**
     * Here i is a position in streamEntityList, not a camera index; the entry's camera index is
     * used to check its flag. E.g. with entries for cameras 3 and 5, i = 1 plays camera 5 if
     * MONITOR_STATUS[5] is set, without stopping it first.
     */
    public void openMonitor2ByIndex(int i, SurfaceView mSfvCamera) {
        if (streamEntityList.size() == 0) {
            return;
        }
        if (i >= streamEntityList.size()) {
            return;
        }

        int index = streamEntityList.get(i).getStreamIndex();

        if ((i < streamEntityList.size())
                && (MONITOR_STATUS[index])) {
            play(streamEntityList.get(i).getStreamUrl(), mSfvCamera, streamEntityList.get(i).getMediaPlayer());
        }
    }

    public void closeMonitor2ByIndex(int i) {
        if (streamEntityList.size() == 0) {
            return;
        }
        if (i >= streamEntityList.size()) {
            return;
        }

        int index = streamEntityList.get(i).getStreamIndex();

        if ((i < streamEntityList.size()) && (MONITOR_STATUS[index])) {
            streamEntityList.get(i).getMediaPlayer().stop();
        }
    }

    private void initMonitorService() {
    }

    /**
     * Detaching first lets a player move from an old surface to this one; then the view is set,
     * attached and kept awake. A new hardware-decoded Media is set on every call, play is started
     * only if not already running, and exceptions are logged rather than thrown.
     */
    private void play(String url, SurfaceView mSfvCamera, MediaPlayer mediaPlayer) {
        final IVLCVout VLCVout = mediaPlayer.getVLCVout();
        VLCVout.detachViews();
        mSfvCamera.setZOrderOnTop(true);
        mSfvCamera.getHolder().setFormat(0);
        VLCVout.setVideoView(mSfvCamera);
        VLCVout.attachViews();
        mSfvCamera.setKeepScreenOn(true);
        try {
            // Create a new media
            Media media = new Media(VLCInstance.get(), Uri.parse(url));
            media.setHWDecoderEnabled(true, true);
            mediaPlayer.setMedia(media);
            if (!mediaPlayer.isPlaying()) {
                mediaPlayer.play();
            }
        } catch (Exception e) {
            Logger.e("播放监控异常:" + e);
        }
    }

    private void play(String url, SurfaceView mSfvCamera, MediaPlayer mediaPlayer, boolean zOrder) {
        final IVLCVout VLCVout = mediaPlayer.getVLCVout();
        VLCVout.detachViews();
        mSfvCamera.setZOrderOnTop(zOrder);  //true: surfaceView显示在viewgroup最顶部，false: surfaceView显示在viewgroup中间，被viewgroup内的其它子view覆盖
        mSfvCamera.getHolder().setFormat(0);
        VLCVout.setVideoView(mSfvCamera);
        VLCVout.attachViews();
        mSfvCamera.setKeepScreenOn(true);
        try {
            // Create a new media
            Media media = new Media(VLCInstance.get(), Uri.parse(url));
            media.setHWDecoderEnabled(true, true);
            mediaPlayer.setMedia(media);
            if (!mediaPlayer.isPlaying()) {
                mediaPlayer.play();
            }
        } catch (Exception e) {
            Logger.e("播放监控异常:" + e.toString());
        }
    }

}
