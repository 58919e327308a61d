/*
 * Runs a heartbeat loop on the main looper that keeps the app connected, recovers from lost
 * networking and does periodic housekeeping. init stores the activity, creates the heartbeat
 * handler and binds the guard service, which also posts the first heartbeat 25 s later. Each
 * heartbeat calls the remote API and the check methods in a fixed order, then schedules the next
 * one a minute later, so the loop goes on until unbindGuardService clears the handler's queue. The
 * methods share state through fields: a tick counter gates the slower tasks, and the reboot fields
 * carry the no-network recovery across ticks. Log cleanup, clip deletion and voucher printing run
 * off the main thread, and atomic flags stop a second run from starting while one is still going.
 */
package com.caltevex.velrabex.handler;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.text.format.DateFormat;

import androidx.fragment.app.FragmentActivity;

import com.alibaba.fastjson.JSON;
import com.caltevex.logger.LoggerConfig;
import com.caltevex.velrabex.ClientConstant;
import com.caltevex.velrabex.activity.MainActivity;
import com.caltevex.velrabex.handler.logic.LogHandler;
import com.caltevex.velrabex.handler.thirdpary.ThrTransactionHandler;
import com.caltevex.velrabex.service.GuardService;
import com.caltevex.velrabex.service.IRemoteApi;
import com.caltevex.velrabex.utils.DeviceUtil;

import eu.velrabex.base.logging.RvmLogger;

import java.io.File;
import java.util.Calendar;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import caltevex.velrabex.base.RemoteDataManager;
import caltevex.velrabex.base.common.Constants;
import caltevex.velrabex.base.common.EventType.BasicEvent;
import caltevex.velrabex.base.entity.DeviceInfo;
import caltevex.velrabex.base.eventbus.BasicMessageEvent;
import caltevex.velrabex.base.http.OssUploadFile;
import caltevex.velrabex.base.utils.DateUtil;
import caltevex.velrabex.base.utils.DeviceSetting;
import caltevex.velrabex.base.utils.FileUtil;
import caltevex.velrabex.base.utils.NetworkUtil;
import caltevex.velrabex.base.utils.SharedPreferencesUtils;
import caltevex.velrabex.base.utils.ThreadManager;
import caltevex.velrabex.base.websocket.WebSocketHelper;
import caltevex.velrabex.base.websocket.core.HeartbeatManager;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

public class BackTaskHandler {

    /**
     * The action and package used for the second binding; only a connection from a package other
     * than commonServicePackageName becomes mRemoteApi.
     */
    private static final String serviceIntentName = "android.intent.action.com.caltevex.hkcommonservice.remoteservice";
    private static final String commonServicePackageName = "com.caltevex.hkcommonservice";
    private FragmentActivity context;
    private IRemoteApi mRemoteApi;
    private ServiceConnection mServiceConnection;
    /**
     * Local token passed to join and leave on the remote API, so both calls refer to the same
     * client.
     */
    private Binder mBinder = new Binder();
    /**
     * Heartbeat tick counter, raised once per heartbeat; the checks for modulo 5 and 10 make some
     * tasks run only on every 5th or 10th tick.
     */
    int lastUpdateDistanceTime = 0;
    public boolean isTryToRecoverNet = false;
    /**
     * Start of the current no-network recovery window, set by checkIfNeedRebootSys and read by
     * rebootSysWhenNoNet.
     */
    private long startRebootTime = 0;
    /**
     * Reboots already done without network, loaded from the "reboot_count" preference so the count
     * survives a system reboot.
     */
    int haveRebootCount = 0;
    private int hasToSpecifiedTime = 0;
    // The recorded-clip cleanup runs on a worker thread so the heartbeat is not blocked;
    // the flag rejects a new cleanup while the previous one is still running.
    private final java.util.concurrent.atomic.AtomicBoolean deleteVideoRunning =
            new java.util.concurrent.atomic.AtomicBoolean(false);

    // A log cleanup that takes at least this long, or one that frees space, is logged
    // (see worthLogging).
    static final long LOG_CLEANUP_SLOW_MILLIS = 1_000L;

    // Minimum time between two log cleanups: 1 hour.
    static final long LOG_CLEANUP_INTERVAL_MILLIS = 60L * 60L * 1000L;
    /**
     * Set while a log cleanup is queued or running; cleared in the task's finally block or when
     * the executor refuses the task.
     */
    final java.util.concurrent.atomic.AtomicBoolean logCleanupRunning =
            new java.util.concurrent.atomic.AtomicBoolean(false);

    // Single low-priority daemon thread that runs the log cleanup off the heartbeat thread.
    Executor logCleanupExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "log-cleanup");
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    });

    /**
     * Starts at 0, so the first call to dueForLogCleanup is due.
     */
    long lastLogCleanupMillis = 0L;

    private int lastErrorCode = 0;

    /**
     * The last half of the day that was posted: 0 after "AM", 1 after "PM".
     */
    int lastTimeBaseFlag = 0;

    /**
     * How long the WELCOME screen must have been shown before pending vouchers are printed.
     */
    private static final long PENDING_VOUCHER_MIN_IDLE_MILLIS = 60_000L;

    /**
     * When the current WELCOME workflow began ({@link ClientConstant#currentWorkFlow});
     * <code>0</code> while off WELCOME.
     */
    private long welcomeSinceMillis = 0L;

    /**
     * Hands the log cleanup to {@link #logCleanupExecutor} if {@link #LOG_CLEANUP_INTERVAL_MILLIS}
     * has passed since the last run and no cleanup is still running.
     */
    void scheduleLogCleanup() {
        // The interval check runs first and records its time even when the running flag then skips
        // the cleanup, so a skipped run waits another full hour.
        if (!dueForLogCleanup(System.currentTimeMillis())) {
            return;
        }
        if (!logCleanupRunning.compareAndSet(false, true)) {
            RvmLogger.i("[BackTaskHandler.scheduleLogCleanup] previous log cleanup still running — skipped");
            return;
        }
        try {
            // The task clears logCleanupRunning in finally, so an exception from runLogCleanup
            // cannot block every later cleanup.
            logCleanupExecutor.execute(() -> {
                try {
                    runLogCleanup();
                } catch (Throwable cause) {
                    RvmLogger.w("[BackTaskHandler.scheduleLogCleanup] log cleanup failed: " + cause);
                } finally {
                    logCleanupRunning.set(false);
                }
            });
        } catch (RuntimeException cause) {
            // The executor refused the task; release the flag so later cleanups can still run.
            logCleanupRunning.set(false);
            RvmLogger.w("[BackTaskHandler.scheduleLogCleanup] not scheduled: " + cause);
        }
    }

    /**
     * Whether a log cleanup is due, recording the time if so.
     */
    boolean dueForLogCleanup(long nowMillis) {
        // Example: last run at 10:00:00 and now is 10:59:59, so 3,599,000 ms < 3,600,000 and
        // nothing runs; at 11:00:00 the run is due and 11:00:00 becomes the new reference.
        if (nowMillis - lastLogCleanupMillis < LOG_CLEANUP_INTERVAL_MILLIS) {
            return false;
        }
        lastLogCleanupMillis = nowMillis;
        return true;
    }

    /**
     * Removes old log files and logs how long it took and how much space it freed, when that is
     * worth a line.
     */
    void runLogCleanup() {
        File volume = new File(LoggerConfig.getLogRootPath());
        // Freed space is the change in usable bytes across the cleanup, so other writers to the
        // same volume during the run can shrink it, even below zero, or inflate it.
        long freeBefore = usableSpace(volume);
        long startMillis = System.currentTimeMillis();
        LoggerConfig.removeOldLogFile();
        long durationMillis = System.currentTimeMillis() - startMillis;
        long freedBytes = usableSpace(volume) - freeBefore;
        if (!worthLogging(durationMillis, freedBytes)) {
            return;
        }
        // kB uses integer division; retention divides longest_save_time by the milliseconds in a
        // day, so 604,800,000 prints "7 d".
        String message = "[BackTaskHandler.runLogCleanup] " + volume + " took " + durationMillis
                + " ms, freed " + freedBytes / 1024 + " kB"
                + ", retention " + LoggerConfig.longest_save_time / 86_400_000L + " d";
        // A run of 5 s or more logs a warning; a run that freed space, or took from 1 s up to
        // under 5 s, logs at info level.
        if (durationMillis >= 5000L) {
            RvmLogger.w(message + " — slow, the log volume is the bottleneck");
        } else {
            RvmLogger.i(message);
        }
    }

    /**
     * Whether a finished cleanup is worth a log line: it freed space or was slow.
     */
    static boolean worthLogging(long durationMillis, long freedBytes) {
        return freedBytes > 0 || durationMillis >= LOG_CLEANUP_SLOW_MILLIS;
    }

    /**
     * Usable bytes on the volume, or 0 when it is not a directory or cannot be read.
     */
    private static long usableSpace(File volume) {
        try {
            // A path that is not a directory gives 0 both before and after, so freedBytes is 0 and
            // only a slow run is logged.
            return volume.isDirectory() ? volume.getUsableSpace() : 0L;
        } catch (RuntimeException ignored) {
            return 0L;
        }
    }

    private void processOtherTask() {
        // The AM/PM event is posted only when the device uses the 12-hour format.
        if (DateFormat.is24HourFormat(context)) {
            return;
        }
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        // Hour 12 counts as AM here. The flag makes each change post once; because it starts at 0,
        // an afternoon start posts "PM" on the first tick and a morning start posts nothing.
        if (hour > 12 && lastTimeBaseFlag == 0) {
            lastTimeBaseFlag = 1;
            EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.TIME_BASE, "PM"));
        } else if (hour <= 12 && lastTimeBaseFlag == 1) {
            lastTimeBaseFlag = 0;
            EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.TIME_BASE, "AM"));
        }
    }

    /**
     *init
     */
    public void init(FragmentActivity activity) {
        context = activity;
        // The handler must exist before bindGuardService, which posts the first heartbeat on it.
        mHeartBeatHandler = new HeartBitHandler(Looper.getMainLooper());
        bindGuardService();
    }

    public void checkIfNeedRebootSys() {
        ThreadManager.getThreadPollProxy().execute(() -> {
            boolean isNetworkOnline = NetworkUtil.isNetworkOnline(4);
            // Being online resets the stored reboot count and ends any recovery window.
            if (isNetworkOnline) {
                Constants.NET_LEVEL = 2;
                SharedPreferencesUtils.put(context, "reboot_count", 0);
                isTryToRecoverNet = false;
            } else {
                Constants.NET_LEVEL = 0;
                haveRebootCount = (Integer) SharedPreferencesUtils.get(context, "reboot_count", 0);
                // Opens a recovery window only if fewer than 8 reboots have been done and no
                // window is already open, so later offline checks do not move startRebootTime.
                if (haveRebootCount < 8 && !isTryToRecoverNet) {
                    startRebootTime = System.currentTimeMillis();
                    isTryToRecoverNet = true;
                }
            }
        });
    }

    public void rebootSysWhenNoNet() {
        // The wait before a reboot, in minutes, grows with each reboot: count 0 gives 3 min, count
        // 2 gives 13, count 7 gives 38.
        int needRebootTime = 3 + haveRebootCount * 5;
        if (System.currentTimeMillis() - startRebootTime > needRebootTime * 60 * 1000L &&
                ClientConstant.CUR_PAGE == 0 &&
                isTryToRecoverNet &&
                Constants.NET_LEVEL == 0) {
            // The count is raised and stored before the reboot posted 3 s later, so the next boot
            // sees the higher count.
            SharedPreferencesUtils.put(context, "reboot_count", ++haveRebootCount);
            mHeartBeatHandler.postDelayed(() -> DeviceSetting.rebootSys(), 3000);
        }
    }

    public void rebootAppWhenNoLink() {
        // On page -1, every 5th tick restarts the app if the MAC address or firmware version is
        // still missing; on other ticks, or when both are known, it posts a device-info request
        // instead.
        if (lastUpdateDistanceTime % 5 == 0 &&
                (TextUtils.isEmpty(Constants.MAC_ADDRESS) || TextUtils.isEmpty(Constants.FIRMWARE_VERSION)) &&
                ClientConstant.CUR_PAGE == -1) {
            DeviceUtil.restartApp(context, "未获取到设备编号");
        } else if (ClientConstant.CUR_PAGE == -1) {
            EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.GET_DEVICE_INFO));
        }
    }

    /**
     * 广告界面运行的心跳业务
     */
    public void idleTaskWhenInAd() {
        // An expired STS credential asks for a new OSS token and skips the rest of this tick's
        // idle work.
        if (DateUtil.isStsExpired(ClientConstant.EXPIRATION_STS)) {
            LogHandler.i("[BackTaskHandler.idleTaskWhenInAd] GET_OSS_TOKEN StsExpired");
            BackendRequestHandler.getInstance().requestServerByID(BackendRequestHandler.RequestID.GET_OSS_TOKEN);
            return;
        } else if (StringUtils.isEmpty(Constants.DEVICE_TOKEN) && new File(Constants.CLIENT_DEVICE_INFO).exists()) {
            DeviceInfo deviceInfo = JSON.parseObject(FileUtil.readFileSdcardFile(Constants.CLIENT_DEVICE_INFO), DeviceInfo.class);
            BackendRequestHandler.getInstance().handlerDeviceInfo(deviceInfo, true);
        }
        L88LogicHandler.getInstance().checkToStopCompactor();
        if (ClientConstant.CUR_PAGE == 0 && mRemoteApi != null) {
            // Runs on every 10th tick, and only on page 0 with the remote API bound.
            if (lastUpdateDistanceTime % 10 == 0 ) {
                try {
                    mRemoteApi.startUploadDeliveryInfo(Constants.DEVICE_TOKEN, true);
                } catch (RemoteException e) {
                    RvmLogger.e("Exception:",e);
                }
                L88CheckStatusHandler.getInstance().getDistance();

                String yesterday = DateUtil.getYesterday("yyyyMMdd");
                String yesterdayInfo = Constants.LOGGER + File.separator + "request" + File.separatorChar + yesterday + ".txt";
                File file = new File(yesterdayInfo);
                // Yesterday's request log is uploaded if it exists; with no OSS client it requests
                // a token and returns, so clip cleanup also waits for a later tick.
                if (file.exists()) {
                    if (OssUploadFile.getInstance().getOss() == null) {
                        RvmLogger.i("error4");
                        LogHandler.i("[BackTaskHandler.idleTaskWhenInAd] GET_OSS_TOKEN");
                        BackendRequestHandler.getInstance().requestServerByID(BackendRequestHandler.RequestID.GET_OSS_TOKEN);
                        return;
                    } else {
                        RemoteDataManager.getInstance().uploadSystemLogger(yesterday, true);
                    }
                }
                // Recorded-clip cleanup runs on a worker thread so a slow delete does not
                // block the heartbeat; skipped while the previous cleanup is still running.
                if (deleteVideoRunning.compareAndSet(false, true)) {
                    ThreadManager.getThreadPollProxy().execute(() -> {
                        try {
                            CCTVVideoRecorder.getInstance().deleteVideoByRule();
                        } finally {
                            deleteVideoRunning.set(false);
                        }
                    });
                }
            }
        }
    }

    public void setOssEntity(String jsonContext) {
        if (mRemoteApi != null) {
            try {
                mRemoteApi.setOssEntity(jsonContext);
            } catch (RemoteException e) {
                RvmLogger.e("Exception:",e);
            }
        }
    }

    /**
     * Unbinds the guard service and restarts the app.
     */
    public void deInit(Context context) {
        // Unbinding first also stops the heartbeat; killProcess comes after startActivity so the
        // restart is already requested when the process ends.
        unbindGuardService();
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * 绑定防守服务，进行程序的守护
     */
    private void bindGuardService() {
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Both bindings share this connection object; a connection from
                // commonServicePackageName is not stored and does not join.
                if(!name.getPackageName().equals(commonServicePackageName)){
                    mRemoteApi = IRemoteApi.Stub.asInterface(service);
                    try {
                        mRemoteApi.join(mBinder);
                    } catch (RemoteException e) {
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                name.getPackageName().equals(commonServicePackageName);
            }
        };

        // A fresh binding starts outside any no-network recovery window.
        isTryToRecoverNet = false;
        Intent intent = new Intent(context, GuardService.class);
        context.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        // First heartbeat 25 s after binding; later ones reschedule themselves every 60 s.
        mHeartBeatHandler.sendEmptyMessageDelayed(1, 25 * 1000);

        Intent remoteIntent = new Intent();
        remoteIntent.setPackage(commonServicePackageName);
        remoteIntent.setAction(serviceIntentName);
        context.bindService(remoteIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void unbindGuardService() {
        if (mRemoteApi != null) {
            try {
                mRemoteApi.leave(mBinder);
            } catch (RemoteException e) {
            }
        }
        // Removing every callback and message stops the heartbeat loop and any reboot that is
        // still pending.
        context.unbindService(mServiceConnection);
        mHeartBeatHandler.removeCallbacksAndMessages(null);
    }

    /**
     * 确保与服务器中台进行联络
     * @param activity
     */
    public void enSureLinkToWebSocket(FragmentActivity activity) {
        // A new socket is opened only when none is open and a MAC address is known; the else
        // branch, which sends a ping, runs whenever either condition fails.
        if (!WebSocketHelper.getInstance().isWebSocketHaveOpen()
                && !TextUtils.isEmpty(Constants.MAC_ADDRESS)) {
            String connectUrl = Constants.WEB_SOCKET_URL +
                    "groupId=" + Constants.MAC_ADDRESS +
                    "&userId=" + Constants.MAC_ADDRESS +
                    "&module=recycling";
            WebSocketHelper.getInstance().initServerWebSocket(activity, connectUrl);
        } else {
            WebSocketHelper.getInstance().send("ping");
        }
    }

    /**
     * Prints pending vouchers on a new thread once the WELCOME workflow has been active for
     * {@link #PENDING_VOUCHER_MIN_IDLE_MILLIS}.
     */
    private void printPendingVouchersWhenIdle() {
        boolean onWelcomeIdle = ClientConstant.currentWorkFlow == ClientConstant.WorkFlow.WELCOME;
        if (!onWelcomeIdle) {
            welcomeSinceMillis = 0L;
            return;
        }
        long now = System.currentTimeMillis();
        // Example: the first WELCOME tick at time t sets the start, and printing begins at the
        // first tick at least 60 s later. The start is reset only when the workflow leaves
        // WELCOME, so every later WELCOME tick starts another print thread.
        if (welcomeSinceMillis == 0L) {
            welcomeSinceMillis = now;
        }
        if (now - welcomeSinceMillis < PENDING_VOUCHER_MIN_IDLE_MILLIS) {
            return;
        }
        new Thread(() -> {
            try {
                ThrTransactionHandler.getInstance().printPendingVouchers();
            } catch (Exception e) {
                LogHandler.e("[BackTaskHandler.printPendingVouchersWhenIdle] failed: " + e.getMessage());
            }
        }, "pending-voucher-print").start();
    }

    private void checkTheMachineIsNormal() {
    }

    private Handler mHeartBeatHandler;

    private class HeartBitHandler extends Handler {

        public HeartBitHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Remote failures are swallowed so the rest of the heartbeat still runs.
            try {
                if (mRemoteApi != null)
                    mRemoteApi.sendHeartbeat();
            } catch (RemoteException | NullPointerException ignored) {
            }
            L88MotorHandler.getInstance().sendHeartbeatToTcp();

            // Raised before the checks, so the checks for modulo 5 and 10 see the new tick count.
            lastUpdateDistanceTime += 1;

            checkTheMachineIsNormal();
            rebootAppWhenNoLink();
            rebootSysWhenNoNet();

            HeartbeatManager.getInstance().checkHeartbeatTimeout();

            idleTaskWhenInAd();

            enSureLinkToWebSocket(context);

            processOtherTask();

            // Periodic hooks of the storage tiering and upload handlers.
            StorageTieringHandler.getInstance().onHeartbeat();
            // The next heartbeat is posted one minute later, after these hooks and before the log
            // cleanup is scheduled.
            MachineFileUploadHandler.getInstance().onHeartbeat();
            PendingImageUploadHandler.getInstance().onHeartbeat();
            printPendingVouchersWhenIdle();

            // Next heartbeat in one minute.
            sendEmptyMessageDelayed(1, 60 * 1000);

            // Rate-limited inside scheduleLogCleanup().
            scheduleLogCleanup();
        }
    }
}
