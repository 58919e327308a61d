/*
 * Android service that keeps the IP camera clocks in sync on a timer and answers five broadcast
 * actions that request camera videos or snapshots for an order. onCreate starts the clock sync,
 * clears the camera folder and registers the receiver, and onDestroy undoes all three. Each
 * broadcast is routed by its action to a handler that reads the order and time-range extras and
 * asks IPCameraUtil for history video or snapshots, one camera index at a time. Some handlers
 * write static IPCameraUtil fields such as indexCheckCount, videoId and serverId, so each new
 * request replaces the values set by the one before it.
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

import org.greenrobot.eventbus.EventBus;

public class PocVideoService extends Service {

    public static final String YYY_ACTION_POC_REMOTE_VIDEO = "YYY_ACTION_POC_REMOTE_VIDEO";
    public static final String YYY_ACTION_POC_REMOTE_IMG = "YYY_ACTION_POC_REMOTE_IMG";
    public static final String YYY_ACTION_POC_RECORD_VIDEO = "YYY_ACTION_POC_RECORD_VIDEO";
    public static final String YYY_ACTION_POC_RECORD_VIDEO2 = "YYY_ACTION_POC_RECORD_VIDEO2";
    public static final String KD_ACTION_POC_RECORD_VIDE0 = "KD_ACTION_POC_RECORD";

    /**
     * Serves as both the sync period in seconds and the number of early runs. The sync first runs
     * every 15 s, and after 15 runs it is rescheduled to start after 300 s and repeat every 120 s.
     */
    private static final long INIT_LOOP_TIME = 15;
    /**
     * Only mRunnable reads and writes these two fields, and the single-thread scheduler runs it.
     */
    boolean isInitSysC = true;
    int initCount = 0;

    /**
     * Static, and mRunnable swaps it for a new executor during the switch to the slower schedule,
     * so onDestroy always shuts down the current one.
     */
    private static ScheduledExecutorService mExecutorService;

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.e("Start poc monitor service");
        PackageManager packageManager = getPackageManager();
        // 定时同步摄像机时间
        mExecutorService = Executors.newScheduledThreadPool(1);
        mExecutorService.scheduleAtFixedRate(mRunnable, INIT_LOOP_TIME, INIT_LOOP_TIME, TimeUnit.SECONDS);
        // getPackageInfo throws NameNotFoundException when the package is absent, so the catch
        // branch is the not-installed case. When the package is present, entries matching compress
        // and mp4 are kept; when it is absent, only compress is kept.
        try {
            PackageInfo info = packageManager.getPackageInfo("com.caltevex.commonservice", 0);
            if (info != null) {
                Logger.i("【监控服务】 删除文件：安装安卓录制服务");
                FileUtil.deleteDirectoryContentExcept(Constants.POC_CAMERA_DIR, new String[]{"compress", "mp4"});
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.i("【监控服务】 删除文件：未安装安卓录制服务");
            FileUtil.deleteDirectoryContentExcept(Constants.POC_CAMERA_DIR, "compress");
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(YYY_ACTION_POC_REMOTE_IMG);
        intentFilter.addAction(YYY_ACTION_POC_REMOTE_VIDEO);
        intentFilter.addAction(YYY_ACTION_POC_RECORD_VIDEO);
        intentFilter.addAction(YYY_ACTION_POC_RECORD_VIDEO2);
        intentFilter.addAction(KD_ACTION_POC_RECORD_VIDE0);
        // Registered here and removed in onDestroy, so the receiver lives exactly as long as the
        // service.
        registerReceiver(broadcastReceiver, intentFilter);
    }


    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast with no action throws NullPointerException here. Actions missing from
            // the switch are ignored.
            String action = Objects.requireNonNull(intent.getAction());
            switch (action) {
                case YYY_ACTION_POC_RECORD_VIDEO:
                    uploadDeliveryVideo(intent, false);
                    break;
                case YYY_ACTION_POC_REMOTE_VIDEO:
                    uploadDeliveryVideo(intent, true);
                    break;
                case YYY_ACTION_POC_REMOTE_IMG:
                    uploadMonitorImage(intent);
                    break;
                case YYY_ACTION_POC_RECORD_VIDEO2:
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
     * Runs on the receiver's thread, not the pool. It sets the static videoId and serverId before
     * any checks, so they change even when the request is rejected. videoName is built by
     * concatenation and is never null, so the check below only rejects bad times.
     */
    private void uploadKdVideo(Intent intent) {
        IPCameraUtil.indexCheckCount = 0;
        long startTime = intent.getLongExtra("start_time", 0);
        long endTime = intent.getLongExtra("end_time", 0);
        IPCameraUtil.videoId = intent.getStringExtra("order");
        String videoName = "KD-" + IPCameraUtil.videoId;
        IPCameraUtil.serverId = intent.getStringExtra("serverNo");
        if (startTime <= 0 || endTime <= 0 || videoName == null) {
            Logger.e("参数不合法");
        } else {
            if (IPCameraUtil.getCameraIndexes() == null) {
                Logger.i("【KD Video】 no detect monitor");
                return;
            }

            // Asks every detected camera index for channel 1 over the same window, all under the
            // one KD- name.
            for (Integer ip : IPCameraUtil.getCameraIndexes()) {
                IPCameraUtil.getHistoryVideoPaths(ip, 1, videoName, startTime, endTime, null);
                Logger.i("【KD Video】 start to check video");

            }
        }
    }


    /**
     * Runs on the thread pool because it blocks for at least 3 s. Each camera is queried for the
     * gross-weight window, and then, after the pause, for the second window.
     */
    private void uploadWeightVideo(Intent intent) {
        ThreadManager.getThreadPollProxy().execute(new Runnable() {
            @Override
            public void run() {
                long startTime = intent.getLongExtra("start_time", 0);
                long endTime = intent.getLongExtra("end_time", 0);

                long startTime2 = intent.getLongExtra("second_start_time", 0);
                long endTime2 = intent.getLongExtra("second_end_time", 0);

                String videoId = intent.getStringExtra("order");
                Logger.e("视频订单ID：" + videoId + "  毛重起始时间：" + startTime + "  毛重结束时间" + endTime);

                if (IPCameraUtil.getCameraIndexes() == null) {
                    return;
                }

                if (startTime <= 0 || endTime <= 0 || videoId == null || videoId.length() <= 1) {
                    Logger.e("参数不合法");
                } else {
                    if (Constants.CONFIG_POC_VIDEO) {
                        // Only camera 0's connection is checked, yet the request then goes to
                        // every index.
                        if (!IPCameraUtil.getCameraConnectState(0)) {
                            return;
                        }
                        for (Integer ip : IPCameraUtil.getCameraIndexes()) {
                            IPCameraUtil.getHistoryVideoPaths2(ip, 1, videoId, startTime, endTime, null);
                        }
                        // Spaces out the first batch of requests from the second.
                        SystemClock.sleep(3000);
                        for (Integer ip : IPCameraUtil.getCameraIndexes()) {
                            IPCameraUtil.getHistoryVideoPaths2(ip, 1, videoId, startTime2, endTime2, null);
                        }
                    }

                }
            }
        });
    }


    /**
     * isRemote false is the local request. For example, with indexes [0,1,2,3] only 0 and 1 are
     * processed and indexCheckCount starts at internalCameraCount. If an ffmpeg handler exists, a
     * local request uses queryVideAndUpload and a remote one skips the index. Otherwise both fetch
     * history video, and the times are checked once per index.
     */
    private void uploadDeliveryVideo(Intent intent, boolean isRemote) {
        IPCameraUtil.indexCheckCount = 0;
        long startTime = intent.getLongExtra("start_time", 0);
        long endTime = intent.getLongExtra("end_time", 0);

        String videoId = intent.getStringExtra("order");
        if (videoId == null || videoId.length() <= 1) {
            Logger.e("参数不合法");
        } else {
            if (IPCameraUtil.getCameraIndexes() == null) {
                return;
            }
            if (!isRemote) {
                IPCameraUtil.indexCheckCount = IPCameraUtil.internalCameraCount;
            }
            for (Integer ip : IPCameraUtil.getCameraIndexes()) {
                if (!isRemote && ip > 1) {
                    continue;
                }
                if (VideoRecordProcessor.getInstance().getIfFmpegHandler() != null) {
                    if (!isRemote) {
                        VideoRecordProcessor.getInstance().queryVideAndUpload(ip, videoId);
                    }
                } else {
                    if (startTime <= 0 || endTime <= 0) {
                        Logger.e("参数不合法");
                    } else {
                        IPCameraUtil.getHistoryVideoPaths(ip, 1, videoId, startTime, endTime, null);
                    }

                }
            }
        }
    }

    /**
     * Reads the order before handing off so the lambda captures a plain string.
     */
    private void uploadMonitorImage(Intent intent) {
        String order = intent.getStringExtra("order");
        ThreadManager.getThreadPollProxy().execute(() -> {
            for (int i = 0; i < Constants.monitoringIp.length; i++) {
                if (IPCameraUtil.getCameraConnectState(i)) {
                    // Indexes 0 and 1 get an empty suffix, and higher indexes are numbered from
                    // box1: i=2 gives box1, i=3 gives box2.
                    if (i < 2) {
                        IPCameraUtil.snapshot2(Constants.monitoringIp[i], 1, order, i, "", null);
                    } else {
                        IPCameraUtil.snapshot2(Constants.monitoringIp[i], 1, order, i, "box" + (i - 1), null);
                    }
                }
                // The 1 s wait applies to every index, connected or not, and event 61 is posted
                // only after all of them.
                SystemClock.sleep(1000);
            }
            EventBus.getDefault().post(new BasicMessageEvent(61));
        });
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Used as a started service, so binding returns no interface.
        return null;
    }

    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {

            // The cameras are updated 800 ms apart, so four cameras take about 3.2 s per run.
            for (int i = 0; i < Constants.monitoringIp.length; i++) {

                IPCameraUtil.updateCameraTime(Constants.monitoringIp[i], i);             // 更新摄像机时间
                SystemClock.sleep(800);
            }

            initCount++;
            // Reached on the 15th run, about 225 s after start. isInitSysC ensures the switch
            // happens only once.
            if (isInitSysC && initCount == INIT_LOOP_TIME) {
                isInitSysC = false;
                // Calling shutdown from inside the running task lets this run finish but stops any
                // further runs on the old executor.
                mExecutorService.shutdown();
                mExecutorService = Executors.newScheduledThreadPool(1);
                mExecutorService.scheduleAtFixedRate(mRunnable, INIT_LOOP_TIME * 20, INIT_LOOP_TIME * 8, TimeUnit.SECONDS);
            }


        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(broadcastReceiver);
        mExecutorService.shutdown();
        mExecutorService = null;
        mRunnable = null;
    }
}
