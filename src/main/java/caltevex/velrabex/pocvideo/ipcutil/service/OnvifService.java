/*
 * Service that finds networked monitors and uploads their snapshots or recorded clips on request.
 * On creation it starts a single-thread scheduler that probes every monitor slot not yet marked
 * online, clears the camera directory and registers a receiver for five broadcast actions. Each
 * action goes to a handler that reads order id and time-window extras from the intent and hands
 * the work to IPCameraUtil, OnvifUtil or VideoRecordProcessor, writing shared statics in
 * IPCameraUtil such as indexCheckCount along the way. onDestroy unregisters the receiver and shuts
 * the scheduler down.
 */
package caltevex.velrabex.pocvideo.ipcutil.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.SystemClock;

import com.caltevex.logger.Logger;

import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import caltevex.velrabex.base.VideoRecordProcessor;
import caltevex.velrabex.base.common.Constants;
import caltevex.velrabex.base.eventbus.BasicMessageEvent;
import caltevex.velrabex.base.utils.FileUtil;
import caltevex.velrabex.base.utils.ThreadManager;
import caltevex.velrabex.pocvideo.ipcutil.IPCameraUtil;
import caltevex.velrabex.pocvideo.ipcutil.MonitorDisplayManager;
import caltevex.velrabex.pocvideo.ipcutil.OnvifUtil;

import org.greenrobot.eventbus.EventBus;

public class OnvifService extends Service {

    /**
     * Seconds between discovery rounds. The first round starts 15 seconds after onCreate.
     */
    private static final long INIT_LOOP_TIME = 10;
    /**
     * This is static, so it is shared by all instances. The discovery runnable shuts it down from
     * inside its own scheduled task.
     */
    private static ScheduledExecutorService mExecutorService;

    public static final String YYY_ACTION_POC_REMOTE_IMG = "YYY_ACTION_POC_REMOTE_IMG";
    public static final String YYY_ACTION_POC_REMOTE_VIDEO = "YYY_ACTION_POC_REMOTE_VIDEO";
    public static final String YYY_ACTION_POC_RECORD_VIDEO = "YYY_ACTION_POC_RECORD_VIDEO";
    public static final String YYY_ACTION_POC_RECORD_VIDEO2 = "YYY_ACTION_POC_RECORD_VIDEO2";

    public static final String KD_ACTION_POC_RECORD_VIDE0 = "KD_ACTION_POC_RECORD";

    boolean isInitSysC = true;
    /**
     * Counts finished discovery rounds, and mRunnable reads it to decide when to stop probing.
     */
    int initCount = 0;
    
    @Override
    public void onCreate() {
        super.onCreate();


        Logger.e("Start poc(onvif) monitor service");
        
        mExecutorService = Executors.newScheduledThreadPool(1);
        mExecutorService.scheduleAtFixedRate(mRunnable, 15, INIT_LOOP_TIME, TimeUnit.SECONDS);

        // The files kept during cleanup depend on whether the package below is installed. If it is
        // present, "compress" and "mp4" are passed as exceptions. If it is absent, getPackageInfo
        // throws and only "compress" is passed.
        PackageManager packageManager = getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo("com.caltevex.commonservice", 0);
            if (packageInfo != null) {
                Logger.i("【监控服务】 删除文件：安装安卓录制服务");
                FileUtil.deleteDirectoryContentExcept(Constants.POC_CAMERA_DIR, new String[]{"compress", "mp4"});
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.i("【监控服务】 删除文件：未安装安卓录制服务");
            FileUtil.deleteDirectoryContentExcept(Constants.POC_CAMERA_DIR, "compress");
        }

        IntentFilter filter = new IntentFilter();

        filter.addAction(YYY_ACTION_POC_REMOTE_IMG);
        filter.addAction(YYY_ACTION_POC_REMOTE_VIDEO);
        filter.addAction(YYY_ACTION_POC_RECORD_VIDEO);
        filter.addAction(YYY_ACTION_POC_RECORD_VIDEO2);
        filter.addAction(KD_ACTION_POC_RECORD_VIDE0);
        registerReceiver(broadcastReceiver, filter);
    }

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter admits only the five actions below, so a null action would make
            // requireNonNull throw rather than fall through the switch.
            switch (Objects.requireNonNull(intent.getAction())) {
                case YYY_ACTION_POC_REMOTE_IMG://拍照
                    uploadMonitorImage(intent);
                    break;
                case YYY_ACTION_POC_REMOTE_VIDEO://丢垃圾视频
                    uploadDeliveryVideo(intent, true);
                    break;
                case YYY_ACTION_POC_RECORD_VIDEO://丢垃圾视频
                    uploadDeliveryVideo(intent, false);
                    break;
                case YYY_ACTION_POC_RECORD_VIDEO2://称重环节视频
                    uploadWeightVideo(intent);
                    break;
                case KD_ACTION_POC_RECORD_VIDE0:
                    Logger.i("【KD Video】 开始查看视频");
                    uploadKdVideo(intent);
                    break;
            }
        }
    };

    /**
     * Runs on the thread that delivers the broadcast, unlike the image and weight handlers, which
     * use the thread pool. The order and server number are written into IPCameraUtil statics
     * before any history lookup starts.
     */
    private void uploadKdVideo(Intent intent) {
        IPCameraUtil.indexCheckCount = 0;
        long startTime = intent.getLongExtra("start_time", 0);
        long endTime = intent.getLongExtra("end_time", 0);
        IPCameraUtil.videoId = intent.getStringExtra("order");
        // Because the id is built by concatenation, a missing order extra gives "KD-null". The
        // check below therefore depends only on the two timestamps, which default to 0 when
        // absent.
        String orderId = "KD-" + IPCameraUtil.videoId;
        IPCameraUtil.serverId = intent.getStringExtra("serverNo");
        //如果参数合法，获取时间戳内的视频内容
        if (startTime > 0 && endTime > 0 && orderId != null) {
            if (IPCameraUtil.getCameraIndexes() == null) {
                Logger.i("【KD Video】 no detect monitor");
                return;
            }
            for (int cameraIndex : IPCameraUtil.getCameraIndexes()) {
                IPCameraUtil.getHistoryVideoPaths(cameraIndex, 1, orderId, startTime, endTime, null);
                Logger.i("【KD Video】 start to check video");
            }
        } else {
            Logger.e("参数不合法");
        }
    }

    private void uploadMonitorImage(Intent intent) {
        String order = intent.getStringExtra("order");
        ThreadManager.getThreadPollProxy().execute(() -> {
            // Camera labels depend on devType. With devType 1, index 0 is "camera0" and index 1 is
            // "box2". Otherwise indexes 0 and 1 are "camera0" and "camera1", and index 2 is
            // "box3".
            for (int i = 0; i < OnvifUtil.monitoringIp.length; i++) {
                if (MonitorDisplayManager.getInstance().MONITOR_STATUS[i]) {
                    int mDelayS = OnvifUtil.devType == 1 ? 1 : 2;
                    String camera = "box" + (i + 1);
                    if (i < mDelayS) {
                        camera = "camera" + i;
                    }
                    OnvifUtil.snapShot(i, order, camera, null);
                }
                // The 2-second pause follows every slot, online or not, so a sweep over n slots
                // takes about 2n seconds before event 61 is posted.
                SystemClock.sleep(2 * 1000);
            }

            EventBus.getDefault().post(new BasicMessageEvent(61));
        });
    }

    private void uploadWeightVideo(Intent intent) {
        ThreadManager.getThreadPollProxy().execute(new Runnable() {
            @Override
            public void run() {
                // Two windows are read here. The first one drives the validity check. The second
                // is requested 3 seconds after the first batch and has no check of its own.
                long start_s = intent.getLongExtra("start_time", 0);
                long end_s = intent.getLongExtra("end_time", 0);

                long second_start_s = intent.getLongExtra("second_start_time", 0);
                long second_end_s = intent.getLongExtra("second_end_time", 0);

                String order = intent.getStringExtra("order");

                Logger.e("视频订单ID：" + order + "  毛重起始时间：" + start_s + "  毛重结束时间" + end_s);
                // Returns silently when no cameras are detected, before the parameter check can
                // log anything.
                if (IPCameraUtil.getCameraIndexes() == null) return;

                //如果参数合法，获取时间戳内的视频内容
                if (start_s > 0 && end_s > 0 && order != null && order.length() > 1) {
                    // Both windows are skipped unless Constants.CONFIG_POC_VIDEO is true and
                    // camera 0 reports connected.
                    if (!Constants.CONFIG_POC_VIDEO || !IPCameraUtil.getCameraConnectState(0)) return;
                    for (int cameraIndex : IPCameraUtil.getCameraIndexes()) {
                        IPCameraUtil.getHistoryVideoPaths2(cameraIndex, 1, order, start_s, end_s, null);
                    }
                    SystemClock.sleep(3000);
                    for (int cameraIndex : IPCameraUtil.getCameraIndexes()) {
                        IPCameraUtil.getHistoryVideoPaths2(cameraIndex, 1, order, second_start_s, second_end_s, null);
                    }
                } else {
                    Logger.e("参数不合法");
                }
            }
        });
    }

    private void uploadDeliveryVideo(Intent intent, boolean isRemote) {
        // Reset here, then raised to internalCameraCount for local recordings before any camera is
        // processed.
        IPCameraUtil.indexCheckCount = 0;
        long start_s = intent.getLongExtra("start_time", 0);
        long end_s = intent.getLongExtra("end_time", 0);
        String order = intent.getStringExtra("order");
        //如果参数不合法
        if (order == null || order.length() <= 1) {
            Logger.e("参数不合法");
            return;
        }
        if (IPCameraUtil.getCameraIndexes() == null) return;
        if (!isRemote) IPCameraUtil.indexCheckCount = IPCameraUtil.internalCameraCount;
        for (int cameraIndex : IPCameraUtil.getCameraIndexes()) {
            // Local recordings only use camera indexes 0 and 1.
            if (!isRemote && cameraIndex > 1) continue;

            // With a recorder handler present, local clips are queried from the recorder, and
            // remote requests take no action in this branch. Without a handler, camera history is
            // searched for the window, and both timestamps must be positive.
            if (VideoRecordProcessor.getInstance().getIfFmpegHandler() != null) {
                if (!isRemote && IPCameraUtil.getCameraIndexes().size() >= 1) {
                    VideoRecordProcessor.getInstance().queryVideAndUpload(cameraIndex, order);
                    continue;
                }
            } else {//如果录制器为空
                if (start_s > 0 && end_s > 0) {
                    IPCameraUtil.getHistoryVideoPaths(cameraIndex, 1, order, start_s, end_s, null);
                } else {
                    Logger.e("参数不合法");
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service only runs when started and cannot be bound.
        return null;
    }

    /**
     * Each round probes every slot whose MONITOR_STATUS is false and waits 3 seconds after each
     * probe. Slots already online only set isFound.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            boolean isFound = false;
            for (int i = 0; i < OnvifUtil.monitoringIp.length; i++) {
                if (!MonitorDisplayManager.getInstance().MONITOR_STATUS[i]) {
                    OnvifUtil.findDev(OnvifService.this, i);
                    SystemClock.sleep(3 * 1000);
                } else {
                    Logger.i("【Monitor】 dev exist: " + i);
                    isFound = true;
                }
            }
            initCount++;
            // The scheduler stops only once at least one monitor is online and at least three
            // rounds have run. If none is found, probing goes on every 10 seconds.
            if (isFound && initCount >= 3) {
                mExecutorService.shutdown();
                Logger.i("【Monitor】 dev exist: close detect device.");
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(broadcastReceiver);

        // The static reference is cleared after shutdown, so the next onCreate builds a fresh
        // scheduler.
        mExecutorService.shutdown();
        mExecutorService = null;
        mRunnable = null;
    }
}
