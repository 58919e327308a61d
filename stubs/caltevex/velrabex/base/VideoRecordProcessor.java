package caltevex.velrabex.base;

import com.caltevex.velrabex.handler.CCTVVideoRecorder;

/**
 * Stand-in for the front of the FFmpeg CCTV recorder that OnvifService and PocVideoService ask
 * (the FFmpeg library is neither in the tree nor served). There is no FFmpeg in this build, so
 * there is no recorder: getIfFmpegHandler() answers null and the services fetch the delivery
 * video from the camera's own recordings (IPCameraUtil.getHistoryVideoPaths), their branch for
 * "no recorder". queryVideAndUpload hands on to the RVM app's recorder upload, which uploads the
 * clip recorded for the order.
 */
public class VideoRecordProcessor {
    private static final VideoRecordProcessor INSTANCE = new VideoRecordProcessor();

    public static VideoRecordProcessor getInstance() {
        return INSTANCE;
    }

    /** The FFmpeg recorder handler; none without the FFmpeg library. */
    public Object getIfFmpegHandler() {
        return null;
    }

    public boolean queryVideAndUpload(int cameraIndex, String order) {
        return CCTVVideoRecorder.getInstance().queryVideAndUpload(order);
    }
}
