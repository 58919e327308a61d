/*
 * A plain mutable holder that pairs a camera stream's index and RTSP address with its status and
 * the LibVLC MediaPlayer that renders it; nothing here checks or links the values.
 */
package caltevex.velrabex.pocvideo.entity;

import org.videolan.libvlc.MediaPlayer;

/**
 * One camera stream kept by MonitorDisplayManager: its index (the camera's position in
 * Constants.monitoringIp), RTSP address, status and the player that shows it.
 */
public class StreamEntity {
    private int streamIndex;
    private int streamStatus;
    private String streamUrl;
    private MediaPlayer mediaPlayer;

    public int getStreamIndex() {
        return streamIndex;
    }

    public void setStreamIndex(int streamIndex) {
        this.streamIndex = streamIndex;
    }

    public void setStreamStatus(int streamStatus) {
        this.streamStatus = streamStatus;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
    }

    /**
     * The player is whatever the owner last set and is null until setMediaPlayer is called.
     */
    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public void setMediaPlayer(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
    }
}
