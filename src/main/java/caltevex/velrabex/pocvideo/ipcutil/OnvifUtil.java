/*
 * Holds process-wide camera settings in static fields (camera addresses, optional per-camera
 * ports, the recorder snapshot URL, password and snapshot mode) and drives the shared OnvifDevice
 * singleton with them. findDev probes the camera in one slot and reports through the detect
 * callback. snapShot saves a JPEG, taken from the camera or from the recorder on a pool thread,
 * and by default passes the file to uploadPicToOss. That method compresses it to WEBP, stores a
 * database row, starts the OSS upload and notifies the upload callback. Every method reads the
 * static fields when it is called, so the setters must run before it.
 */
package caltevex.velrabex.pocvideo.ipcutil;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.caltevex.logger.Logger;
import com.caltevex.onvif.dev.OnvifDevice;

import id.zelory.compressor.Compressor;

import java.io.File;

import caltevex.velrabex.base.common.Constants;
import caltevex.velrabex.base.entity.MonitorImgEntity;
import caltevex.velrabex.base.http.OssUploadFile;
import caltevex.velrabex.base.utils.DataSourceOperator;
import caltevex.velrabex.base.utils.DeviceSetting;
import caltevex.velrabex.base.utils.FileUtil;
import caltevex.velrabex.base.utils.ThreadManager;

public class OnvifUtil {
    /**
     * Password passed to every discovery call; setParams replaces it.
     */
    private static String loginPwd = "<camera-password>";
    private static int port = 80;
    //端口全部都是80的情况， 端口可能出现不一样的情况
    public static String[] monitoringIp = {"192.168.2.112", "192.168.2.113", "192.168.2.114", "192.168.2.115", "192.168.2.116"};
    /**
     * Optional ports, one per entry of monitoringIp; while null, findDev keeps whatever port the
     * singleton already has.
     */
    public static int[] portS = null;
    //录像机截图地址 snapshot address of the video recorder
    public static String nvrSnapUrl = "http://192.168.2.63:80/NetworkSnap";
    /**
     * Each callback is a single static slot, so setting a new listener replaces the previous one.
     */
    private static OnUploadResultCallback onUploadResultCallback;
    private static OnDetectMonitorCallback onDetectMonitorCallback;
    public static int devType = 0;//0 连接单个摄像头，1 连接录像机，多个摄像头
    /**
     * findDev holds this lock only while it calls findOnvifDev.
     */
    public static final Object sycObject = new Object();

    public static void setDevType(int devType) {
        OnvifUtil.devType = devType;
    }

    public static void setMonitoringIp(String[] monitoringIp) {
        OnvifUtil.monitoringIp = monitoringIp;
    }

    public static void setPortS(int[] portS) {
        OnvifUtil.portS = portS;
    }

    public static void setNvrSnapUrl(String nvrSnapUrl) {
        OnvifUtil.nvrSnapUrl = nvrSnapUrl;
    }

    /**
     * The port goes straight to the OnvifDevice singleton and stays in effect for later calls
     * until findDev sets one from portS.
     */
    public static void setParams(int port, String loginPwd, boolean isNvrSnap) {
        OnvifUtil.loginPwd = loginPwd;
        OnvifDevice.getInstance().setPort(port);
        OnvifUtil.isNvrSnap = isNvrSnap;
    }

    /**
     * 是否通过nvr录像机截图
     */
    private static boolean isNvrSnap = false;

    /**
     * 截图上传结果回到接口
     */
    public interface OnUploadResultCallback {
        void onSuccess(String pathLocal, String pathRemote, int index);
    }

    /**
     * 检测到摄像头的回调结果
     */
    public interface OnDetectMonitorCallback {
        void onSuccess(int index, boolean isExist, String rtspUrl);
    }

    /**
     * 设置截图上传结果的回调接口
     *
     * @param onUploadResultCallBack 上传结果的回调接口
     */
    public static void setOnUploadResultCallback(OnUploadResultCallback onUploadResultCallBack) {
        onUploadResultCallback = onUploadResultCallBack;
    }

    /**
     * 设置检测到摄像头的结果回调接口
     *
     * @param callback /
     */
    public static void setOnDetectMonitorCallback(OnDetectMonitorCallback callback) {
        onDetectMonitorCallback = callback;
    }


    /**
     * 通过ip查找摄像头
     *
     * @param context 上下文
     * @param index   查找的IPC预留位置the reserved position of ipc that had been set already
     */
    public static void findDev(Context context, final int index) {
        // portS, when set, and monitoringIp must both have an entry at index, or an
        // ArrayIndexOutOfBoundsException is thrown.
        if (portS != null) OnvifDevice.getInstance().setPort(portS[index]);
        synchronized (sycObject) {
            OnvifDevice.getInstance().findOnvifDev(monitoringIp[index], loginPwd, entity -> {
                // A null entity or missing device information counts as no camera, so the callback
                // gets false and an empty RTSP URL.
                if (null == entity || null == entity.getOnvifDeviceInformation()) {
                    if (onDetectMonitorCallback != null)
                        onDetectMonitorCallback.onSuccess(index, false, "");
                    return;
                }
                if (onDetectMonitorCallback != null)
                    onDetectMonitorCallback.onSuccess(index, true, entity.getRtspUrl());
            });
        }
    }

    /**
     * 截图
     *
     * @param monitorIndex 录像机摄像头通道 device channel
     * @param devParams    设备唯一标识/垃圾桶唯一标识 device unique identification/trash unique identification
     * @param position     执行任务时的摄像头序号the reserved position of ipc that had been set already
     */
    public static void snapShot(int position, String devParams, String monitorIndex, OnvifDevice.OnGetSnapShotPath getSnapShotPath) {
        // For example, channel "1" and device "A7" give POC_CAMERA_DIR/1_A7.jpg, so the same
        // channel and device always map to the same path.
        String snapPath = Constants.POC_CAMERA_DIR + File.separator + monitorIndex + "_" + devParams + ".jpg";
        if (!isNvrSnap) {
            //snapshot by ipc | 通过ipc截图
            if (getSnapShotPath == null) {
                OnvifDevice.getInstance()
                        .getSnapShot(monitoringIp[position], snapPath, pathStr -> {
                            if (!TextUtils.isEmpty(pathStr)) {
                                Logger.i("【截图上传】 snap picture success: " + pathStr);
                                uploadPicToOss(position, pathStr, devParams);
                            } else {
                                Logger.i("【截图上传】 error(snap): " + pathStr);
                            }
                        });
            } else {
                OnvifDevice.getInstance().getSnapShot(monitoringIp[position], snapPath, getSnapShotPath);
            }
        } else {
            //snapshot by nvr | 通过nvr截图
            ThreadManager.getThreadPollProxy().execute(() -> {
                try {
                    String snapUrl = nvrSnapUrl;
                    OnvifDevice.getInstance().getSnapShotPic(snapUrl, position, snapPath, pathStr -> {
                        if (!TextUtils.isEmpty(pathStr)) {
                            Logger.i("【截图上传】 snap picture success: " + pathStr);
                            uploadPicToOss(position, pathStr, devParams);
                        } else {
                            Logger.i("【截图上传】 error(snap): " + pathStr);
                        }
                    });
                } catch (Exception e) {
                    // Exceptions thrown while starting the recorder snapshot are only logged.
                    Logger.i("【截图上传】 exception(snap): " + e.getMessage());
                }
            });
        }
    }

    /**
     * Compresses a saved snapshot, records it in the database, starts its OSS upload and reports
     * the original path with the remote URL; position must be a valid index into monitoringIp.
     */
    public static void uploadPicToOss(int position, String nativePath, String deviceNum) {
        File originFile = new File(nativePath);
        if (!originFile.exists()) {
            Logger.i("【截图上传】 file not exist: " + nativePath);
            return;
        }
        // For example, device "A7" and file "1_A7.jpg" give
        // poc_video/<YYY_DEVICE_ID>/A7/picture/1_A7.jpg, and the same key is stored in the row and
        // used for the upload.
        String ossObjectKey = "poc_video/" + Constants.YYY_DEVICE_ID + "/" + deviceNum + "/picture/" + originFile.getName();
        String remoteUrl = OssUploadFile.getInstance().getRemoteUrl(ossObjectKey);
        String compressDir = Constants.POC_CAMERA_DIR + "/compress";
        FileUtil.createDir(compressDir);
        try {
            // Scales the image to fit within 1920x1080 and writes it as WEBP at quality 60 into
            // compressDir.
            File compressedImageFile = new Compressor(DeviceSetting.context)
                    .setMaxWidth(1920)
                    .setMaxHeight(1080)
                    .setQuality(60)
                    .setCompressFormat(Bitmap.CompressFormat.WEBP)
                    .setDestinationDirectoryPath(compressDir)
                    .compressToFile(originFile);

            MonitorImgEntity entity = new MonitorImgEntity();
            entity.setOrderId(deviceNum);
            entity.setMonitorAddress(monitoringIp[position]);
            entity.setOssObjectKey(ossObjectKey);
            entity.setImgLocalSavePath(compressedImageFile.getAbsolutePath());
            // The row id is the current time in milliseconds.
            entity.setId(System.currentTimeMillis());
            // The row is stored before the upload starts and points at the compressed file.
            DataSourceOperator.getInstance().getMonitorImgDao().insertMonitorImgEntityToDb(entity);
            IPCameraUtil.uploadMonitorImgByOss(compressedImageFile.getAbsolutePath(), ossObjectKey, true);

            // The upload callback runs for every position, including 0.
            // It returns the original path, not the compressed one.
            if (position >= 0 & onUploadResultCallback != null)
                onUploadResultCallback.onSuccess(nativePath, remoteUrl, position);
        } catch (Exception e) {
            // Any failure in compressing, storing or starting the upload skips the callback and is
            // only logged.
            Logger.i("【截图上传】 error(compress): " + e.getMessage());
            e.printStackTrace();
        }
    }
}
