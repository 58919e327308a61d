/*
 * Receives parsed websocket messages for the machine, acts on them and reports results to the
 * backend. processWebSocketMsg dispatches on "msg_type": machine-control commands go to the motor
 * handler, and most other types first store the message's orderId in a field that the upload
 * methods then read. Each upload builds a JSON "data" object and sends it through
 * uploadRunningData with one shared result listener. init must run before any message arrives,
 * because it supplies the Activity and that listener. A network-status request is split across
 * threads: it resets signalIntensity, pings on a worker thread, waits for setSignalIntensity, then
 * uploads on the UI thread.
 */
package com.caltevex.velrabex.handler;

import android.app.Activity;
import android.os.SystemClock;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.caltevex.velrabex.ClientConstant;
import com.caltevex.velrabex.handler.logic.LogHandler;
import com.caltevex.velrabex.http.L88HttpMethods;
import com.caltevex.velrabex.manager.LocalConfigManager;
import com.caltevex.velrabex.utils.DeviceUtil;
import com.caltevex.yyyiotlib.entity.PeripheralStatusEntity;
import com.caltevex.yyyiotlib.serial.manager.CmdHelper;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloader;

import eu.velrabex.base.logging.RvmLogger;

import java.io.File;

import caltevex.velrabex.base.common.Constants;
import caltevex.velrabex.base.entity.DeviceUploadTypeEnum;
import caltevex.velrabex.base.http.subscribers.ProgressSubscriber;
import caltevex.velrabex.base.http.subscribers.SubscriberOnNextListener2;
import caltevex.velrabex.base.utils.DataSourceOperator;
import caltevex.velrabex.base.utils.DateUtil;
import caltevex.velrabex.base.utils.DeviceInfoUtils;
import caltevex.velrabex.base.utils.FileUtil;
import caltevex.velrabex.base.utils.PingUtil;
import caltevex.velrabex.base.utils.ThreadManager;
import caltevex.velrabex.pocvideo.ipcutil.MonitorDisplayManager;
import caltevex.velrabex.pocvideo.ipcutil.OnvifUtil;

public class WebSocketMsgHandler {
    /**
     * Set by init. It is passed to every ProgressSubscriber, and it is the Activity whose UI
     * thread runs the network upload.
     */
    private Activity mContext;
    /**
     * Order id of the most recent message that carries one. It is overwritten by each such message
     * and read later by the upload methods and snapshot callbacks.
     */
    private String orderId;
    /**
     * Built on the worker thread in getNetworkStatusInfo and read by uploadNetworkStatus once that
     * thread hands off to the UI thread.
     */
    private JsonObject webSiteTest;
    private String simNo;
    /**
     * -1 means "not yet reported". getNetworkStatusInfo resets it to -1 and polls until
     * setSignalIntensity stores another value.
     */
    private int signalIntensity;

    public String getSimNo() {
        return simNo;
    }

    /**
     * One listener, created in initRequestOnNext, shared by every upload. It only logs success or
     * failure.
     */
    private SubscriberOnNextListener2<JsonObject> uploadDevStatusInfoOnNext;

    /**
     * "machine_control" and "watch_poc_video" are matched case-insensitively and return before the
     * orderId lookup, because their "data" is not an object holding "orderId" ("watch_poc_video"
     * carries the order number as a plain string). The switch below is case-sensitive, so a type
     * differing only in case falls to the default branch.
     */
    public void processWebSocketMsg(JsonObject jObj) {
        LogHandler.d("[WebSocketMsgHandler.processWebSocketMsg] " + jObj);
        String msgType = jObj.get("msg_type").getAsString();
        if ("machine_control".equalsIgnoreCase(msgType)) {
            processMachineRemoteControlCMD(jObj);
            return;
        } else if (msgType.equalsIgnoreCase("watch_poc_video")) {
            String orderNo = jObj.get("data").getAsString();
            CCTVVideoRecorder.getInstance().queryVideAndUpload(orderNo);
            return;
        }
        // Stored before dispatch so the upload methods, which take no order argument, attach their
        // report to this message's order.
        orderId = jObj.get("data").getAsJsonObject().get("orderId").getAsString();

        switch (msgType) {
            case "basicInfo":
                RvmLogger.i("[WebSocketMsgHandler.processWebSocketMsg] basic info");
                uploadBasicInfo();
                break;

            case "cameraVideo":
                RvmLogger.i("[WebSocketMsgHandler.processWebSocketMsg] camera video info");
                uploadCameraVideo();
                break;

            case "cameraPicture":
                RvmLogger.i("[WebSocketMsgHandler.processWebSocketMsg] camera picture info");
                uploadCameraPicture();
                break;

            case "downloadAdv":
                RvmLogger.i("[WebSocketMsgHandler.processWebSocketMsg] download ad");
                downloadAd(jObj.get("data").getAsJsonObject().get("adv_url").getAsString());
                break;

            case "advInfo":
                RvmLogger.i("[WebSocketMsgHandler.processWebSocketMsg] local ad info");
                uploadAdInfo();
                break;

            case "deleteAdv":
                RvmLogger.i("[WebSocketMsgHandler.processWebSocketMsg] delete ad");
                deleteAd(jObj.get("data").getAsJsonObject().get("adv_url").getAsString());
                break;

            case "refreshAllAdv":
                RvmLogger.i("[WebSocketMsgHandler.processWebSocketMsg] refresh ad");
                refreshAllAdd();
                break;

            case "network":
                RvmLogger.i("[WebSocketMsgHandler.processWebSocketMsg] network status");
                getNetworkStatusInfo();
                break;
            case "deviceEorrMsg":
                RvmLogger.i("[WebSocketMsgHandler.processWebSocketMsg] device error info");
                uploadDeviceErrorMsg(orderId);
                break;
            case "refreshConfig":
                RvmLogger.i("[WebSocketMsgHandler.processWebSocketMsg] refresh config info");
                BackendRequestHandler.getInstance().requestServerByID(BackendRequestHandler.RequestID.GET_CONFIG, "0000");
                break;

            // Any pocType other than "image" or "video" is ignored without a log line.
            case "poc_upload":
                String pocType = jObj.get("data").getAsJsonObject().get("pocType").getAsString();
                if ("image".equals(pocType)) {
                    RvmLogger.i("[WebSocketMsgHandler.processWebSocketMsg] camera picture info");
                    uploadCameraPicture();
                } else if ("video".equals(pocType)) {
                    RvmLogger.i("[WebSocketMsgHandler.processWebSocketMsg] camera video info");
                    uploadCameraVideo();
                }
                break;

            default:
                RvmLogger.i("[WebSocketMsgHandler.processWebSocketMsg] unknown message: " + msgType);
                break;
        }
    }

    /**
     * "funcId" picks the unit and "subFuncId" the action. For the conveyor, sorter, compactor and
     * "all" cases, a positive action is refused while the door is unlocked. Zero or a negative
     * action is passed on whatever the lock state, so a stop can always be sent. A funcId with no
     * case does nothing.
     */
    private void processMachineRemoteControlCMD(JsonObject jObj) {
        int subSystem = jObj.get("data").getAsJsonObject().get("funcId").getAsInt();
        int action = jObj.get("data").getAsJsonObject().get("subFuncId").getAsInt();
        switch (subSystem) {
            // conveyor unit
            case 0:
                if (action > 0 && !L88CheckStatusHandler.getInstance().isDoorLocked()) {
                    RvmLogger.i("[WebSocketMsgHandler.processMachineRemoteControlCMD] door not locked, start not allowed");
                } else {
                    L88MotorHandler.getInstance().setActionForConveyorUnit(action);
                }
                break;

            // sorter
            case 1:
                if (action > 0 && !L88CheckStatusHandler.getInstance().isDoorLocked()) {
                    RvmLogger.i("[WebSocketMsgHandler.processMachineRemoteControlCMD] door not locked, start not allowed");
                } else {
                    L88MotorHandler.getInstance().setActionForSorter(action);
                }
                break;

            // compactor
            case 2:
                if (action > 0 && !L88CheckStatusHandler.getInstance().isDoorLocked()) {
                    RvmLogger.i("[WebSocketMsgHandler.processMachineRemoteControlCMD] door not locked, start not allowed");
                } else {
                    L88MotorHandler.getInstance().setActionForCompactor(action);
                }
                break;

            // all units together
            case 4:
                if (action > 0 && !L88CheckStatusHandler.getInstance().isDoorLocked()) {
                    RvmLogger.i("[WebSocketMsgHandler.processMachineRemoteControlCMD] door not locked, start not allowed");
                } else {
                    // Maps one action to all three units. For example, action 3 gives conveyor 4,
                    // sorter 1 and compactor 1, while action 0 gives conveyor 0, sorter 2 and
                    // compactor 0.
                    L88MotorHandler.getInstance().setActionForConveyorUnit(action == 0 ? 0 : 4);
                    L88MotorHandler.getInstance().setActionForSorter(action != 0 ? 1 : 2);
                    L88MotorHandler.getInstance().setActionForCompactor(action == 0 ? 0 : 1);
                }
                break;

            // control board
            case 3:
                // The checks are independent ifs, so at most one matches. An action other than 0,
                // 1 or 2 does nothing.
                if (action == 0) {
                    L88MotorHandler.getInstance().resetServoFault();
                }
                if (action == 1) {
                    L88MotorHandler.getInstance().setActionForSorterToConfirmZeroPosition();
                }
                if (action == 2) {
                    // Action 2 only reads the peripheral status and logs it. Nothing is uploaded.
                    PeripheralStatusEntity devStatusInfo = CmdHelper.getInstance().getPeripheralStatusEntity();
                    if (devStatusInfo != null) {
                        RvmLogger.i("[WebSocketMsgHandler.processMachineRemoteControlCMD] control board status: " + devStatusInfo);
                    } else {
                        RvmLogger.i("[WebSocketMsgHandler.processMachineRemoteControlCMD] failed to read control board peripheral status.");
                    }
                }
                break;
        }
    }

    private void getNetworkStatusInfo() {
        // Cleared before the router query so the wait loop below can tell when a fresh value has
        // been stored through setSignalIntensity.
        signalIntensity = -1;
        SystemFuncHandler.getInstance().getTD4GRouterInfo();
        ThreadManager.getThreadPollProxy().execute(() -> {
            // Three average round-trip times are measured in sequence on a pool thread, off the UI
            // thread. Each result is marked "y" when above zero and "n" otherwise.
            int baiduRTT = PingUtil.getAvgRTT("https://www.baidu.com", 3, 5);
            int googleRTT = PingUtil.getAvgRTT("https://www.google.com", 3, 3);
            int serverRTT = PingUtil.getAvgRTT(Constants.BASE_URL, 3, 3);

            webSiteTest = new JsonObject();
            JsonObject baidu = new JsonObject();
            baidu.addProperty("pingDelay", baiduRTT);
            baidu.addProperty("status", baiduRTT > 0 ? "y" : "n");

            JsonObject google = new JsonObject();
            google.addProperty("pingDelay", googleRTT);
            google.addProperty("status", googleRTT > 0 ? "y" : "n");

            JsonObject server = new JsonObject();
            server.addProperty("pingDelay", serverRTT);
            server.addProperty("status", serverRTT > 0 ? "y" : "n");

            webSiteTest.add("baidu", baidu);
            webSiteTest.add("google", google);
            webSiteTest.add("server", server);

            long start = System.currentTimeMillis();
            // Polls every 100 ms for at most 8 seconds and stops early once signalIntensity is no
            // longer -1. If nothing arrives in time, -1 is uploaded.
            while (signalIntensity == -1 && System.currentTimeMillis() - start < 1000 * 8) {
                SystemClock.sleep(100);
            }
            // The upload is posted to the Activity's UI thread. This is why init must have set
            // mContext first.
            mContext.runOnUiThread(WebSocketMsgHandler.this::uploadNetworkStatus);
        });
    }

    private void initRequestOnNext() {
        // Created only once, so repeated init calls keep the same listener.
        if (uploadDevStatusInfoOnNext == null) {
            uploadDevStatusInfoOnNext = new SubscriberOnNextListener2<JsonObject>() {
                @Override
                public void onNext(JsonObject jsonObject) {
                    RvmLogger.i("[WebSocketMsgHandler.uploadDevStatusInfoOnNext] data upload success: " + jsonObject);
                }

                @Override
                public void onError(String msg) {
                    RvmLogger.i("[WebSocketMsgHandler.uploadDevStatusInfoOnNext] data upload error: " + msg);
                }
            };
        }
    }

    public void init(Activity context) {
        mContext = context;
        initRequestOnNext();
    }

    /**
     * Holder idiom: the single instance is built by JVM class initialization on the first
     * getInstance call.
     */
    private static final class WebSocketMsgHandlerHolder {
        static final WebSocketMsgHandler webSocketMsgHandler = new WebSocketMsgHandler();
    }

    public static WebSocketMsgHandler getInstance() {
        return WebSocketMsgHandler.WebSocketMsgHandlerHolder.webSocketMsgHandler;
    }

    /**
     * Clears the contents of the video cache directory, then asks the backend for the ad list
     * again.
     */
    private void refreshAllAdd() {
        FileUtil.deleteDirectory(Constants.VIDEO_CACHE_DIR, false);
        BackendRequestHandler.getInstance().requestServerByID(BackendRequestHandler.RequestID.MACHINE_AD);
    }

    /**
     * The local path comes from the URL. A file already at that path is kept and nothing is
     * downloaded, so a partially written file with the same name would also be kept.
     */
    private void downloadAd(String url) {
        String filepath = SystemFuncHandler.getInstance().getLocalFilePath(url);
        if (new File(filepath).exists()) {
            RvmLogger.i("[WebSocketMsgHandler.downloadAd] local ad exists: " + filepath);
        } else {
            BaseDownloadTask task = FileDownloader.getImpl().create(url).setPath(filepath);
            task.start();
        }
    }

    /**
     * 机器上传异常信息接口
     */
    public void uploadDeviceErrorMsg(String orderId) {
        RvmLogger.i("[WebSocketMsgHandler.uploadDeviceErrorMsg] orderId=" + orderId);

        // Without an order id, a fixed key built from the device id is used instead. For example,
        // an empty orderId and device id "D1" give "deviceUpload:errorInfo:D1".
        String deviceOrderId = TextUtils.isEmpty(orderId) ? "deviceUpload:errorInfo:" + Constants.YYY_DEVICE_ID : orderId;
        String errorInfoType = DeviceUploadTypeEnum.errorInfo.name();

        JsonObject dataParams = new JsonObject();
        // The reported code and English message come from the shared MACHINE_FAULT_CODE value, not
        // from this call's arguments.
        dataParams.addProperty("errorCode", ClientConstant.MACHINE_FAULT_CODE.getErrorCode());
        dataParams.addProperty("errorMsg", ClientConstant.MACHINE_FAULT_CODE.getErrorMsgEn());

        L88HttpMethods.getInstance().uploadRunningData(new ProgressSubscriber<>(uploadDevStatusInfoOnNext, mContext),
                deviceOrderId, errorInfoType, dataParams.toString());
    }

    private void deleteAd(String url) {
        String filepath = SystemFuncHandler.getInstance().getLocalFilePath(url);
        // Only an empty path is treated as missing. A non-empty path is handed to deleteSingleFile
        // whether or not the file exists.
        if (TextUtils.isEmpty(filepath)) {
            RvmLogger.i("[WebSocketMsgHandler.deleteAd] local ad missing: " + url);
        } else {
            FileUtil.deleteSingleFile(filepath);
            RvmLogger.i("[WebSocketMsgHandler.deleteAd] deleted: " + url);
        }
    }

    /**
     * Reads the cached ad config as a JSON array. Each entry whose local file exists is listed,
     * and any missing file sets updateStatus to "n". For example, 3 entries with 1 missing upload
     * a list of 2 and "n". An empty or unreadable-to-empty config uploads an empty list with "y".
     */
    private void uploadAdInfo() {
        String configJson = FileUtil.readFileSdcardFile(Constants.AD_CACHE_DIR);
        boolean isFullUpload = true;
        JsonArray list = new JsonArray();
        String updateTime = DateUtil.getTimeByFormat("yyyy-MM-dd HH:mm:ss");
        if (!TextUtils.isEmpty(configJson)) {
            // Each entry must hold "imgHref", "module", "advertType" and "advertName" as strings.
            // A missing key or non-array JSON throws out of this method, and nothing is uploaded.
            JsonArray jsonArray = new JsonParser().parse(configJson).getAsJsonArray();
            for (int i = 0; i < jsonArray.size(); i++) {
                JsonObject advDataObj = jsonArray.get(i).getAsJsonObject();
                String url = advDataObj.get("imgHref").getAsString();
                String filepath = SystemFuncHandler.getInstance().getLocalFilePath(url);
                if (new File(filepath).exists()) {
                    String module = advDataObj.get("module").getAsString();
                    String advertType = advDataObj.get("advertType").getAsString();
                    String advertName = advDataObj.get("advertName").getAsString();
                    JsonObject obj = new JsonObject();
                    obj.addProperty("module", module);
                    obj.addProperty("advertType", advertType);
                    obj.addProperty("imgHref", url);
                    obj.addProperty("advertName", advertName);
                    list.add(obj);
                } else {
                    isFullUpload = false;
                    RvmLogger.i("[WebSocketMsgHandler.uploadAdInfo] local ad missing: " + url);
                }
            }
        }

        String advInfoType = DeviceUploadTypeEnum.advInfo.name();
        JsonObject dataParams = new JsonObject();
        dataParams.addProperty("updateStatus", isFullUpload ? "y" : "n");
        dataParams.addProperty("updateTime", updateTime);
        dataParams.add("list", list);

        RvmLogger.i("[WebSocketMsgHandler.uploadAdInfo] upload device ad info params: " + dataParams);
        L88HttpMethods.getInstance().uploadRunningData(new ProgressSubscriber<>(uploadDevStatusInfoOnNext, mContext),
                orderId, advInfoType, dataParams.toString());
    }

    public void setSimNo(String simNo) {
        this.simNo = simNo;
    }

    public void setSignalIntensity(int signalIntensity) {
        this.signalIntensity = signalIntensity;
    }

    private void uploadCameraPicture() {
        // Slot 0 is the external camera and slot 1 the internal one. The internal snapshot starts
        // inside the external snapshot's callback, so the two run one after the other, not at
        // once.
        if (MonitorDisplayManager.getInstance().MONITOR_STATUS[0]) {
            // The callbacks read the orderId field when they run, not when the snapshot was
            // requested. A message arriving in between changes the order they upload under.
            OnvifUtil.snapShot(0, orderId, "CCTV_" + OnvifUtil.monitoringIp[0], externalPath -> {
                if (!TextUtils.isEmpty(externalPath)) {
                    uploadCCTVPicture(orderId, externalPath);
                } else {
                    RvmLogger.i("[WebSocketMsgHandler.uploadCameraPicture] external camera snapshot failed: " + externalPath);
                }

                if (MonitorDisplayManager.getInstance().MONITOR_STATUS[1]) {
                    OnvifUtil.snapShot(1, orderId, "CCTV_" + OnvifUtil.monitoringIp[1], internalPath -> {
                        if (!TextUtils.isEmpty(internalPath)) {
                            uploadCCTVPicture(orderId, internalPath);
                        } else {
                            RvmLogger.i("[WebSocketMsgHandler.uploadCameraPicture] internal camera snapshot failed: " + internalPath);
                        }
                    });
                } else {
                    RvmLogger.i("[WebSocketMsgHandler.uploadCameraPicture] no internal camera detected.");
                }
            });
        } else {
            RvmLogger.i("[WebSocketMsgHandler.uploadCameraPicture] no external camera detected.");
            if (MonitorDisplayManager.getInstance().MONITOR_STATUS[1]) {
                // Without an external camera, the internal snapshot is logged and uploaded, as in
                // the branch above.
                OnvifUtil.snapShot(1, orderId, "CCTV_" + OnvifUtil.monitoringIp[1], localPath -> {
                    RvmLogger.i("[WebSocketMsgHandler.uploadCameraPicture] internal camera snapshot local path: " + localPath);
                    if (!TextUtils.isEmpty(localPath)) {
                        uploadCCTVPicture(orderId, localPath);
                    }
                });
            } else {
                RvmLogger.i("[WebSocketMsgHandler.uploadCameraPicture] no internal camera detected.");
            }
        }
    }

    /**
     * Builds the storage key from the device id, the order number and the snapshot's file name.
     * For example, device "D1", order "O9" and path "/x/snap.jpg" give
     * "poc_video/D1/O9/picture/snap.jpg".
     */
    private void uploadCCTVPicture(String orderNo, String externalSnapshotPath) {
        String bucketName = "poc_video/";
        String objKey = bucketName + Constants.YYY_DEVICE_ID + "/" + orderNo + "/picture/" + new File(externalSnapshotPath).getName();
        BackendRequestHandler.getInstance().uploadMonitorImgByOss(externalSnapshotPath, objKey, true);
    }

    /**
     * Sends whatever simNo, signalIntensity and webSiteTest currently hold. Before any network
     * test has run, webSiteTest is still unset.
     */
    public void uploadNetworkStatus() {
        String networkType = DeviceUploadTypeEnum.network.name();
        JsonObject dataParams = new JsonObject();
        dataParams.addProperty("simNo", simNo);
        dataParams.addProperty("signalIntensity", signalIntensity);
        dataParams.add("webSiteTest", webSiteTest);

        L88HttpMethods.getInstance().uploadRunningData(new ProgressSubscriber<>(uploadDevStatusInfoOnNext, mContext),
                orderId, networkType, dataParams.toString());
        RvmLogger.i("[WebSocketMsgHandler.uploadNetworkStatus] upload device network info params: " + dataParams);
    }

    private void uploadBasicInfo() {
        String basicInfoType = DeviceUploadTypeEnum.basicInfo.name();
        String barcodeListVersion = LocalConfigManager.getInstance().getLocalConfigEntity().getBarcodeListVersion();

        // Stays 0 if the barcode count query throws, so the upload still goes out.
        long count = 0;
        try {
            count = DataSourceOperator.getInstance().countBarCodeInfoDao();
        } catch (Exception e) {
            RvmLogger.e("[WebSocketMsgHandler.uploadBasicInfo] Exception:", e);
        }

        JsonObject dataParams = new JsonObject();
        dataParams.addProperty("mac", Constants.MAC_ADDRESS);
        dataParams.addProperty("deviceCode", Constants.DEVICE_CODE);
        dataParams.addProperty("firmwareVersion", Constants.FIRMWARE_VERSION);
        dataParams.addProperty("version", Constants.APP_VER);
        dataParams.addProperty("deviceAppConfigVersion", AppConfigHandler.getInstance().getDevConfigEntity().getVersion());
        dataParams.addProperty("deviceConfigVersion", DeviceUtil.getLocalIpAddress());
        dataParams.addProperty("machineTime", DateUtil.getTimeByFormat("yyyy-MM-dd HH:mm:ss"));
        dataParams.addProperty("timeZone", DeviceInfoUtils.getCurrentTimeZone());
        dataParams.addProperty("machineIP", DeviceInfoUtils.getDeviceIpAddress(mContext));
        dataParams.addProperty("barcodeVersion", barcodeListVersion);
        dataParams.addProperty("barcodeTotalNumber", count);

        RvmLogger.i("[WebSocketMsgHandler.uploadBasicInfo] upload device basic info params: " + dataParams);
        L88HttpMethods.getInstance().uploadRunningData(new ProgressSubscriber<>(uploadDevStatusInfoOnNext, mContext),
                orderId, basicInfoType, dataParams.toString());
    }

    private void uploadCameraVideo() {
    }

    /**
     * Takes the order id as a parameter instead of using the field. When the peripheral status
     * cannot be read, nothing is uploaded or logged.
     */
    public void uploadDoorStatus(String orderId) {
        PeripheralStatusEntity devStatusInfo = CmdHelper.getInstance().getPeripheralStatusEntity();
        if (devStatusInfo != null) {
            String networkType = DeviceUploadTypeEnum.doorStatus.name();
            JsonObject dataParams = new JsonObject();
            // Each door is reported as "close" when its flag is true and "open" otherwise.
            dataParams.addProperty("upperDoorStatus", devStatusInfo.isUpperDoorClosed() ? "close" : "open");
            dataParams.addProperty("lowerDoorStatus", devStatusInfo.isLowerDoorClosed() ? "close" : "open");
            dataParams.addProperty("backDoorStatus", devStatusInfo.isBackDoorStatus() ? "close" : "open");

            L88HttpMethods.getInstance().uploadRunningData(new ProgressSubscriber<>(uploadDevStatusInfoOnNext, mContext),
                    orderId, networkType, dataParams.toString());
            RvmLogger.i("[WebSocketMsgHandler.uploadDoorStatus] upload door status: "
                    + dataParams + (devStatusInfo.isBackDoorStatus()));
        }
    }
}
