/*
 * Drives one USB UVC camera for the machine's AI pipeline: it opens the first attached camera,
 * applies fixed image settings and receives MJPEG preview frames through dataCallBackOne. Each
 * frame is copied, published as the latest frame for snapshot and bitmap requests, and handed to a
 * thread pool where processFrame routes it to whichever of six entrance switches are set and to
 * transaction video storage. Entrances 1, 2, 5 and 6 clear their own switch after taking one
 * frame, while entrances 3 and 4 act on every frame while set. While video recording is enabled, a
 * watchdog restarts the preview or fully reopens the device when frames stop, and flags the camera
 * unrecoverable after 30 s of failed reopens. initAiObject must run first, with an activity and a
 * SurfaceView, before preview control, snapshots or the watchdog have a device to act on.
 */
package com.caltevex.velrabex.handler;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.os.SystemClock;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;
import com.caltevex.onvif.dev.OnvifDevice;
import com.caltevex.velrabex.handler.logic.FraudDetectionHandler;
import com.caltevex.velrabex.handler.logic.L88InitHandler;
import com.caltevex.velrabex.handler.logic.LogHandler;
import com.caltevex.velrabex.http.out.L88ThrHttpMethods;
import com.dalvanix.uvc.CameraUvcManager;
import com.dalvanix.uvc.camera.ICameraDevice;
import com.dalvanix.uvc.listener.IFrameListener;
import com.dalvanix.uvc.mode.CameraSize;
import com.dalvanix.uvc.state.CameraDataFormat;
import com.dalvanix.uvc.state.CameraParameter;
import com.dalvanix.uvc.state.CameraPreviewFormat;
import com.dalvanix.uvc.state.CameraSupportParameters;
import com.serenegiant.utils.UIThreadHelper;

import eu.velrabex.base.logging.RvmLogger;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import caltevex.velrabex.base.common.Constants;
import caltevex.velrabex.base.entity.MonitorImgEntity;
import caltevex.velrabex.base.service.ContainersCallback;
import caltevex.velrabex.base.utils.DataSourceOperator;
import caltevex.velrabex.base.utils.DateUtil;
import caltevex.velrabex.base.utils.FileUtil;
import caltevex.velrabex.base.utils.ImageUtil;
import caltevex.velrabex.base.utils.ThreadManager;

/**
 * Process-wide singleton holding the camera device, the latest frame, the entrance switches and
 * the watchdog state; these fields are touched from the background executor, the SDK frame
 * callback, the frame pool, the watchdog thread and ThreadManager pool threads.
 */
public class AiCameraHandler {
    /**
     * Public and mutable; this pair sets both the requested preview size and the dimensions every
     * frame is decoded at, so changing it changes both together.
     */
    public static Integer DEFAULT_PREVIEW_WIDTH = 1920;
    public static Integer DEFAULT_PREVIEW_HEIGHT = 1080;
    private static final float[] BANDWIDTH_FACTORS = {0.5f, 0.5f};
    /**
     * Written by initParameter and by applyDefaultCameraProfile; AI_LIGHT_BRIGHT sets exposure 35,
     * brightness 8, contrast 68, gain 64 and saturation 55.
     */
    private static final CameraProfile DEFAULT_CAMERA_PROFILE = CameraProfile.AI_LIGHT_BRIGHT;
    private SurfaceView surfaceView;
    private TextView textView;
    private ImageView imageView; // 手动AI测试图片展示
    private ICameraDevice mCameraDevice;
     ContainersCallback callback;

    private enum CameraProfile {
        AI_LOW_NOISE,
        AI_BALANCED,
        AI_BRIGHT,
        AI_LIGHT_BRIGHT
    }
    /**
     * The holder class is initialised on the first call, and JVM class initialisation makes
     * creating the single instance thread-safe without explicit locking.
     */
    public static AiCameraHandler getInstance() {
        return AiCameraHandlerHolder.appConfigHandler;
    }
    public ICameraDevice getMCameraDevice() {
        return mCameraDevice;
    }
    public void setTextView(TextView textView) {
        this.textView = textView;
    }
    private static final class AiCameraHandlerHolder {
        static final AiCameraHandler appConfigHandler = new AiCameraHandler();
    }

    /**
     * Single-thread executor that runs initAiObject's camera open off the caller's thread.
     */
    private ExecutorService backgroundExecutor;

    // 用于初始化后台线程
    public void initBackgroundExecutorAndHandler() {
        // A new executor replaces the field on each call; shutting one down is done by onDestroy.
        backgroundExecutor = Executors.newSingleThreadExecutor();
    }


    private ComponentActivity mainActivity;
    /**
     * Set false at the start of each initAiObject run and true on every delivered frame, so it
     * reports whether frames have flowed since the last init.
     */
    boolean isReady = false; // false 初始化
    /**
     * Switches for entrances 1 to 6, stored at index boxCode - 1: per the comments in
     * processFrame, 1 cloud photo, 2 test display, 3 YOLO single-frame, 4 YOLO multi-frame, 5
     * sorter image, 6 error image.
     */
    private boolean[] entranceStatus  = new boolean[ ]{false,false,false,false,false,false};
    /**
     * Gates both per-frame storage to TransactionVideoHandler and the watchdog's stall checks.
     */
    private AtomicBoolean storeTransactionVideo = new AtomicBoolean(false);
    Gson gson =new Gson();


    /**
     * Pool sized to the CPU count with a SynchronousQueue and DiscardPolicy: a frame is handed
     * straight to an idle thread, and when every thread is busy the submit silently drops it
     * instead of queuing; threads run at MAX_PRIORITY.
     */
    private final ExecutorService preProcessExecutor = new ThreadPoolExecutor(
            Runtime.getRuntime().availableProcessors(),
            Runtime.getRuntime().availableProcessors(),
            60L, TimeUnit.SECONDS,
            new SynchronousQueue<>(),
            new ThreadFactory() {
                private final AtomicInteger count = new AtomicInteger(1);

                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "frame-pre-process-" + count.getAndIncrement());
                    thread.setPriority(Thread.MAX_PRIORITY);
                    return thread;
                }
            },
            new ThreadPoolExecutor.DiscardPolicy()
    );

    /**
     * Lets only one processFrame run at a time; a frame arriving while another is being processed
     * is dropped and counted in probeDroppedFrames.
     */
    private final AtomicBoolean isProcessing = new AtomicBoolean(false);
    private final AtomicInteger probeDroppedFrames = new AtomicInteger();

    public void setReady(boolean ready) {
        this.isReady = ready;
    }
    public boolean isReady() {
        return isReady;
    }

    public void setImageView(ImageView imageView) {
        this.imageView = imageView;
    }

    /**
     * 设置是否开启YOLO 程序
     * @param multiThreadedExecution
     */
    public void setYoloMultiThreadedStatus(boolean multiThreadedExecution) {
        // Box code 3 maps to entranceStatus[2], which processFrame treats as the YOLO single-frame
        // entrance.
        setEntranceStatus(3,  multiThreadedExecution);
    }

    public void setEntranceStatus(int boxCode, boolean status) {
        RvmLogger.d("[AiCamerHandler.setEntranceStatus] boxCode: "+boxCode +" entranceStatus: "+status);
        // boxCode is 1-based, so box 1 is index 0; values outside 1..6 throw
        // ArrayIndexOutOfBoundsException.
        entranceStatus[boxCode - 1] = status;
    }
    public boolean getEntranceStatus(int boxCode){
        return entranceStatus[boxCode - 1];
    }
    public void setCallback(ContainersCallback callback) {
        this.callback = callback;
    }


    private ActivityResultLauncher<String> permissionCall;

    /**
     * 注册申请摄像头权限的回调
     */
    private void registerPermissionLauncher() {
        // AndroidX requires registerForActivityResult to be called before the activity is started.
        // On grant it reruns initAiObject with the stored activity and surface; on denial it only
        // shows a toast.
        permissionCall = mainActivity.registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>() {
            @Override
            public void onActivityResult(Boolean isGranted) {
                if (isGranted) {
                    AiCameraHandler.getInstance().initAiObject(mainActivity, surfaceView);

                } else {
                    Toast.makeText(mainActivity, "请检查摄像头权限", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private ActivityResultLauncher<String> requestCameraPermissionLauncher;

    /**
     * Returns at once; the open runs on the background executor. It also restarts the one-second
     * frame counter. A null surfaceView or no USB camera leaves no device open, and an open
     * exception or null device returns before any preview setup.
     */
    public void initAiObject(ComponentActivity mainActivity, SurfaceView surfaceView) {
        initBackgroundExecutorAndHandler(); // 初始化后台线程
        // 定时重置帧计数
        printDetectionCountPeriodically();
        backgroundExecutor.submit(new Runnable() {
            @Override
            public void run() {
                RvmLogger.i("[系统]AI Camera initAiObject...");
                // Cleared so isReady turns true only after a frame from the device opened by this
                // run.
                isReady =false;
                // Closes any device and drops the latest frame left by a previous init before a
                // new device is opened.
                AiCameraHandler.this.onDestroy();//防止多次初始化导致内存泄露
                AiCameraHandler.this.mainActivity = mainActivity;
                if (surfaceView == null){
                    RvmLogger.i("surfaceView is null");
                }else{
                    AiCameraHandler.this.surfaceView = surfaceView;

                    List<UsbDevice> usbDevices = CameraUvcManager.getCameraDevices();
                    // Only the first listed USB camera is used; isCorrectDev and
                    // checkTheCameraIdIsNotSame are not applied here.
                    if (usbDevices != null && !usbDevices.isEmpty()) {
                        RvmLogger.i("usbDevices"+JSON.toJSONString(usbDevices));
                        AiCameraHandler.this.firstHaveGetPermission = true;
                        UsbDevice usbDevice = usbDevices.get(0);
                        try {
                            AiCameraHandler.this.mCameraDevice = CameraUvcManager.openCamera(usbDevice );
                        } catch (Exception e) {

                            return;
                        }
                        if(  AiCameraHandler.this.mCameraDevice == null) {
                            RvmLogger.i("mCameraDevice is null");
                            return;
                        }

                        // Camera settings are applied before the preview size, surface and
                        // listener are set.
                        initParameter( AiCameraHandler.this.mCameraDevice);

                        RvmLogger.i(surfaceView.getVisibility() + "AI Camera initAiObject success." + surfaceView.getWidth() + "--" + surfaceView.getHeight());
                        CameraSize[] previewSize =  AiCameraHandler.this.mCameraDevice.getSupportedParameter(CameraSupportParameters.PREVIEW_SIZE);
                        // The format comes from the first supported size entry, falling back to
                        // MJPEG when the list is empty; the size itself is always
                        // DEFAULT_PREVIEW_WIDTH x DEFAULT_PREVIEW_HEIGHT whatever the list holds.
                        CameraPreviewFormat format = CameraPreviewFormat.MJPEG;
                        if (previewSize.length>0){
                            RvmLogger.i("Support Camera-Preview-Size:分辨率列表:" + gson.toJson(previewSize));
                            format = previewSize[0].getFormat();
                        }
                        AiCameraHandler.this.mCameraDevice.setPreviewSize(DEFAULT_PREVIEW_WIDTH,DEFAULT_PREVIEW_HEIGHT, format);

                        AiCameraHandler.this.mCameraDevice.setDisplaySurface(AiCameraHandler.this.surfaceView);
                        // Frames are requested as MJPEG and delivered to dataCallBackOne; starting
                        // the preview is left to openAndCloseAiCamera or the watchdog.
                        AiCameraHandler.this.mCameraDevice.setPreviewListener(dataCallBackOne,CameraDataFormat.MJPEG);

                    }
                }

            }
        });
    }

    /**
     * 初始化参数
     * @param mCameraDevice 摄像头对象
     */
    private void initParameter(ICameraDevice mCameraDevice) {
        // Auto exposure is switched off before the profile writes its fixed EXPOSURE value.
        mCameraDevice.setParameter(CameraParameter.AUTO_EXPOSURE, false);
        applyCameraProfile(mCameraDevice, DEFAULT_CAMERA_PROFILE);

        // Logged after the profile is applied, so the current values read back below show what the
        // device reports after the writes.
        LogHandler.d("Support Camera-Exposure:曝光度列表:"+gson.toJson((Object) mCameraDevice.getSupportedParameter(CameraSupportParameters.EXPOSURE)));
        LogHandler.d("Support Camera-Brightness:亮度列表:"+gson.toJson((Object) mCameraDevice.getSupportedParameter(CameraSupportParameters.BRIGHTNESS)));
        LogHandler.d("Support Camera-Contrast:对比度列表:"+gson.toJson((Object) mCameraDevice.getSupportedParameter(CameraSupportParameters.CONTRAST)));
        LogHandler.d("Support Camera-Gain:增益值列表:"+gson.toJson((Object) mCameraDevice.getSupportedParameter(CameraSupportParameters.GAIN)));
        LogHandler.d("Support Camera-Saturation:增益值列表:"+gson.toJson((Object) mCameraDevice.getSupportedParameter(CameraSupportParameters.SATURATION)));
        LogHandler.d("Support Camera-Preview-Size:分辨率列表:"+gson.toJson((Object) mCameraDevice.getSupportedParameter(CameraSupportParameters.PREVIEW_SIZE)));
        LogHandler.d("Camera-AUTO_EXPOSURE:当前自动曝光状态:"+mCameraDevice.getParameter(CameraParameter.AUTO_EXPOSURE));
        LogHandler.d("Camera-EXPOSURE:当前曝光度:"+mCameraDevice.getParameter(CameraParameter.EXPOSURE));
        LogHandler.d("Camera-BRIGHTNESS:当前亮度:"+mCameraDevice.getParameter(CameraParameter.BRIGHTNESS));
        LogHandler.d("Camera-CONTRAST:对比度:"+mCameraDevice.getParameter(CameraParameter.CONTRAST));
        LogHandler.d("Camera-GAIN:当前增益值:"+mCameraDevice.getParameter(CameraParameter.GAIN));
        LogHandler.d("Camera-SATURATION:当前增益值:"+mCameraDevice.getParameter(CameraParameter.SATURATION));
    }

    /**
     * Each branch writes the same five parameters; for example AI_BRIGHT uses exposure 36 and gain
     * 72, while AI_LOW_NOISE uses 31 and 60 with saturation 50. Auto exposure is not touched here.
     */
    private void applyCameraProfile(ICameraDevice camera, CameraProfile profile) {
        switch (profile) {
            case AI_LIGHT_BRIGHT:
                LogHandler.d("[AiCameraHandler] Applying camera profile: AI_LIGHT_BRIGHT");
                camera.setParameter(CameraParameter.EXPOSURE, 35);
                camera.setParameter(CameraParameter.BRIGHTNESS, 8);
                camera.setParameter(CameraParameter.CONTRAST, 68);
                camera.setParameter(CameraParameter.GAIN, 64);
                camera.setParameter(CameraParameter.SATURATION, 55);
                break;
            case AI_BRIGHT:
                LogHandler.d("[AiCameraHandler] Applying camera profile: AI_BRIGHT");
                camera.setParameter(CameraParameter.EXPOSURE, 36);
                camera.setParameter(CameraParameter.BRIGHTNESS, 9);
                camera.setParameter(CameraParameter.CONTRAST, 66);
                camera.setParameter(CameraParameter.GAIN, 72);
                camera.setParameter(CameraParameter.SATURATION, 55);
                break;
            case AI_BALANCED:
                LogHandler.d("[AiCameraHandler] Applying camera profile: AI_BALANCED");
                camera.setParameter(CameraParameter.EXPOSURE, 33);
                camera.setParameter(CameraParameter.BRIGHTNESS, 7);
                camera.setParameter(CameraParameter.CONTRAST, 68);
                camera.setParameter(CameraParameter.GAIN, 66);
                camera.setParameter(CameraParameter.SATURATION, 55);
                break;
            case AI_LOW_NOISE:
            default:
                LogHandler.d("[AiCameraHandler] Applying camera profile: AI_LOW_NOISE");
                camera.setParameter(CameraParameter.EXPOSURE, 31);
                camera.setParameter(CameraParameter.BRIGHTNESS, 6);
                camera.setParameter(CameraParameter.CONTRAST, 70);
                camera.setParameter(CameraParameter.GAIN, 60);
                camera.setParameter(CameraParameter.SATURATION, 50);
                break;
        }
    }

    /**
     * Reapplies the default profile to the open device; with no device it only logs a warning.
     */
    public void applyDefaultCameraProfile() {
        if (mCameraDevice == null) {
            RvmLogger.w("[AiCameraHandler] applyDefaultCameraProfile skipped: mCameraDevice is null");
            return;
        }
        applyCameraProfile(mCameraDevice, DEFAULT_CAMERA_PROFILE);
    }

    /**
     * 打开摄像头
     * @param mainActivity  主页面
     * @param isOpen  是否打开
     */
    public void openAndCloseAiCamera(Context mainActivity,boolean isOpen) {
        // Each call starts a new thread and returns immediately; the caller gets no result, only a
        // log of the boolean from startPreview or stopPreview. The Context argument is not read.
        new Thread(() -> {

            if (mCameraDevice==null){
                RvmLogger.i("打开摄像头失败");
                return;
            }
            RvmLogger.i("openAndCloseAiCamera"+isOpen);
            boolean connected = isOpen
                    ? mCameraDevice.startPreview()
                    : mCameraDevice.stopPreview();
            RvmLogger.i("openAndCloseAiCamera result:" + connected);
        }).start();

    }


    /**
     * Runs at the start of every initAiObject task as well as at teardown.
     */
    public void onDestroy() {
        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
        if(nv21Data!=null){
            // Dropping the latest frame makes takeBitmap, getCurrentBitmap, takePicture and
            // snapShot wait for a frame from the next device.
            nv21Data = null;
        }

        if (backgroundExecutor != null) {
            // shutdownNow interrupts the running task; the wait is bounded to 1 s and a timeout is
            // only logged. An interrupt during the wait is re-asserted so the caller can still see
            // it.
            backgroundExecutor.shutdownNow();
            try {
                if(!backgroundExecutor.awaitTermination(1, TimeUnit.SECONDS)) {
                    RvmLogger.w("[AiCamerHandler.onDestory] The background thread pool was not closed in time");
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    // 每秒收到的帧数
    private AtomicInteger detectionCount  = new AtomicInteger(0);
    // 每秒重置帧计数的定时器
    private Timer detectionTimer = new Timer();
    /**
     * Cancels any earlier timer so repeated inits keep a single reset task; the new timer resets
     * detectionCount immediately and then every 1000 ms, so the counter holds the frames received
     * in the current second.
     */
    private void printDetectionCountPeriodically() {
        if (detectionTimer != null) {
            detectionTimer.cancel();
        }
        detectionTimer = new Timer();
        // 每秒重置一次帧计数
        detectionTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                detectionCount.getAndSet(0);
            }
        }, 0, 1000);
    }

    /**
     * Start and stop of the watchdog are guarded by compare-and-set, so repeated enable or disable
     * calls are harmless.
     */
    public void enableVideoRecording(  ) {
        storeTransactionVideo.set(true);
        startCameraWatchdog();
    }

    public void disableVideoRecording(  ) {
        storeTransactionVideo.set(false);
        stopCameraWatchdog();
    }

    /**
     * Timing traced from the moment frames stop: ticks come every 500 ms, a gap of about 1 s
     * triggers a preview restart, later attempts are at least 2 s apart, and once the gap reaches
     * 5 s each allowed tick does a full reopen instead. Failed reopens flag the camera
     * unrecoverable once the gap reaches 30 s.
     */
    private static final long CAMERA_WATCHDOG_INITIAL_DELAY_MS = 500L;
    private static final long CAMERA_WATCHDOG_PERIOD_MS = 500L;
    private static final long CAMERA_FRAME_TIMEOUT_MS = 1000L;
    private static final long CAMERA_RESTART_MIN_INTERVAL_MS = 2000L;
    // Long gap with no frames = preview is wedged. Restart first; if it never
    // recovers, fully close + reopen the USB camera device.
    private static final long CAMERA_REOPEN_THRESHOLD_MS = 5000L;
    // If a full reopen still yields no frames for this long, the camera is
    // marked unrecoverable (it cannot detect the container).
    private static final long CAMERA_FAULT_THRESHOLD_MS = 30000L;

    /**
     * Last time the unrecoverable alarm was logged; starting at 0 lets the first alarm always log.
     */
    private volatile long lastCameraFaultLogTimestamp = 0L;
    /**
     * Set only when a reopen fails with a gap of at least 30 s, and cleared only by a successful
     * reopen; starting the watchdog does not clear it.
     */
    private volatile boolean aiCameraUnrecoverable = false;

    private volatile ScheduledExecutorService cameraWatchdogExecutor;
    private final AtomicBoolean cameraWatchdogRunning = new AtomicBoolean(false);
    /**
     * Shared guard for restartCameraPreviewSafely and reopenCameraDeviceSafely, so a preview
     * restart and a device reopen never overlap.
     */
    private final AtomicBoolean cameraPreviewRestartRunning = new AtomicBoolean(false);
    /**
     * Advanced by every frame, by a successful reopen and by starting the watchdog; the watchdog
     * measures the stall gap from it.
     */
    private volatile long lastCameraFrameTimestamp = 0L;
    private volatile long lastCameraPreviewRestartTimestamp = 0L;

    public boolean isAiCameraUnrecoverable() {
        return aiCameraUnrecoverable;
    }

    private void startCameraWatchdog() {
        // Only the caller that flips false to true creates an executor, so one watchdog runs at
        // most.
        if (!cameraWatchdogRunning.compareAndSet(false, true)) {
            return;
        }
        // Resets the gap so time before recording began does not trigger an immediate restart on
        // the first tick.
        lastCameraFrameTimestamp = System.currentTimeMillis();
        cameraWatchdogExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "ai-camera-watchdog");
            // Daemon thread, so the watchdog never keeps the process alive.
            thread.setDaemon(true);
            return thread;
        });
        // Fixed delay means a slow reopen pushes the next tick back instead of letting ticks pile
        // up; exceptions are caught because an uncaught exception cancels all later runs of a
        // scheduled task.
        cameraWatchdogExecutor.scheduleWithFixedDelay(() -> {
            try {
                checkCameraFramesAndRestartPreviewIfNeeded();
            } catch (Exception e) {
                RvmLogger.e("[AiCameraHandler] camera watchdog failed: " + JSON.toJSONString(e));
            }
        }, CAMERA_WATCHDOG_INITIAL_DELAY_MS, CAMERA_WATCHDOG_PERIOD_MS, TimeUnit.MILLISECONDS);
        RvmLogger.i("[AiCameraHandler] camera watchdog started.");
    }

    private void stopCameraWatchdog() {
        if (!cameraWatchdogRunning.compareAndSet(true, false)) {
            return;
        }
        // The field is cleared before shutdown so the next start builds a fresh executor.
        ScheduledExecutorService executor = cameraWatchdogExecutor;
        cameraWatchdogExecutor = null;
        if (executor != null) {
            executor.shutdownNow();
        }
        RvmLogger.i("[AiCameraHandler] camera watchdog stopped.");
    }

    private void checkCameraFramesAndRestartPreviewIfNeeded() {
        // Covers a tick already running when recording was disabled.
        if (!storeTransactionVideo.get()) {
            return;
        }

        long now = System.currentTimeMillis();
        long frameGapMs = now - lastCameraFrameTimestamp;
        // Example: last frame at 10000 ms and now 10600 gives a gap of 600 < 1000, so nothing
        // happens.
        if (frameGapMs < CAMERA_FRAME_TIMEOUT_MS) {
            return;
        }
        // Applies to both restart and reopen: after an attempt stamped at T, nothing more is tried
        // before T + 2000.
        if (now - lastCameraPreviewRestartTimestamp < CAMERA_RESTART_MIN_INTERVAL_MS) {
            return;
        }

        // Example: a gap of 6000 ms is at least 5000, so a reopen is tried; if it fails at a gap
        // of 12000, the flag is left unchanged because 12000 < 30000.
        if (frameGapMs >= CAMERA_REOPEN_THRESHOLD_MS) {
            RvmLogger.e("[AiCameraHandler] no camera frames for " + frameGapMs + "ms - preview restart not recovering, doing a full USB camera reopen");
            // Stamped before the reopen so a failed reopen still counts toward the 2 s spacing.
            lastCameraPreviewRestartTimestamp = now;
            boolean reopened = reopenCameraDeviceSafely();
            if (reopened) {
                aiCameraUnrecoverable = false;
            } else if (frameGapMs >= CAMERA_FAULT_THRESHOLD_MS) {
                aiCameraUnrecoverable = true;
                // Throttle the alarm to once per fault-check interval so the log
                // does not spam every watchdog tick.
                if (now - lastCameraFaultLogTimestamp >= CAMERA_FAULT_THRESHOLD_MS) {
                    lastCameraFaultLogTimestamp = now;
                    RvmLogger.e("[AiCameraHandler] AI camera UNRECOVERABLE for " + frameGapMs + "ms - the machine cannot detect containers (reopen keeps failing). Out of service.");
                }
            }
            return;
        }

        RvmLogger.e("[AiCameraHandler] no camera frames for " + frameGapMs + "ms. Restarting camera preview. " + "timeout=" + CAMERA_FRAME_TIMEOUT_MS + "ms, restartMinInterval=" + CAMERA_RESTART_MIN_INTERVAL_MS + "ms");
        // Gaps from 1 s up to 5 s get only a stop and start of the preview on the same device.
        restartCameraPreviewSafely();
    }

    private boolean reopenCameraDeviceSafely() {
        // If a restart or reopen is already running this returns false at once, which the caller
        // treats like a failed reopen.
        if (!cameraPreviewRestartRunning.compareAndSet(false, true)) {
            return false;
        }
        try {
            try {
                if (mCameraDevice != null) {
                    try {
                        // A stopPreview failure is only logged so close still runs.
                        mCameraDevice.stopPreview();
                    } catch (Exception e) {
                        RvmLogger.w("[AiCameraHandler.reopen] stopPreview on old device failed: " + e.getMessage());
                    }
                    mCameraDevice.close();
                }
            } catch (Exception e) {
                RvmLogger.w("[AiCameraHandler.reopen] close old device failed: " + e.getMessage());
            }
            // Cleared even when close threw, so the old device is dropped either way.
            mCameraDevice = null;
            List<UsbDevice> cameras = CameraUvcManager.getCameraDevices();
            if (cameras == null || cameras.isEmpty()) {
                RvmLogger.e("[AiCameraHandler.reopen] no USB camera devices found");
                return false;
            }
            try {
                mCameraDevice = CameraUvcManager.openCamera(cameras.get(0));
            } catch (Exception e) {
                RvmLogger.e("[AiCameraHandler.reopen] openCamera failed: " + e.getMessage());
                return false;
            }
            if (mCameraDevice == null) {
                RvmLogger.e("[AiCameraHandler.reopen] openCamera returned null");
                return false;
            }
            // Repeats initAiObject's setup: profile, preview size with the first listed format,
            // the surface if one was set and the MJPEG listener, then starts the preview directly.
            initParameter(mCameraDevice);
            CameraSize[] previewSize = mCameraDevice.getSupportedParameter(CameraSupportParameters.PREVIEW_SIZE);
            CameraPreviewFormat format = CameraPreviewFormat.MJPEG;
            if (previewSize != null && previewSize.length > 0) {
                format = previewSize[0].getFormat();
            }
            mCameraDevice.setPreviewSize(DEFAULT_PREVIEW_WIDTH, DEFAULT_PREVIEW_HEIGHT, format);
            if (surfaceView != null) {
                mCameraDevice.setDisplaySurface(surfaceView);
            }
            mCameraDevice.setPreviewListener(dataCallBackOne, CameraDataFormat.MJPEG);
            boolean started = mCameraDevice.startPreview();
            RvmLogger.w("[AiCameraHandler.reopen] full USB camera reopen done, startPreview=" + started);
            if (started) {
                // Give it a fresh window before the next stall check considers
                // the gap again.
                lastCameraFrameTimestamp = System.currentTimeMillis();
            }
            // True only when startPreview reports success, so a device that opens but does not
            // start counts as a failed reopen.
            return started;
        } catch (Exception e) {
            RvmLogger.e("[AiCameraHandler.reopen] failed: " + JSON.toJSONString(e));
            return false;
        } finally {
            // Released in finally so a failure can never leave later restarts and reopens blocked.
            cameraPreviewRestartRunning.set(false);
        }
    }

    private void restartCameraPreviewSafely() {
        if (!cameraPreviewRestartRunning.compareAndSet(false, true)) {
            return;
        }

        try {
            // Stamped before the null check, so even a skipped restart delays the next attempt by
            // 2 s.
            lastCameraPreviewRestartTimestamp = System.currentTimeMillis();
            if (mCameraDevice == null) {
                RvmLogger.w("[AiCameraHandler] camera preview restart skipped: mCameraDevice is null.");
                return;
            }

            try {
                mCameraDevice.stopPreview();
            } catch (Exception e) {
                RvmLogger.w("[AiCameraHandler] stopPreview failed during watchdog restart: " + e.getMessage());
            }

            // Gives the device 300 ms between stop and start; the watchdog thread is blocked for
            // that time.
            SystemClock.sleep(300L);

            try {
                boolean started = mCameraDevice.startPreview();
                RvmLogger.i("[AiCameraHandler] watchdog camera preview restart result=" + started);
                // lastCameraFrameTimestamp is not advanced here; only a real frame advances it,
                // so a restart that yields no frames leaves the gap growing toward the reopen
                // threshold.
            } catch (Exception e) {
                RvmLogger.e("[AiCameraHandler] startPreview failed during watchdog restart: " + JSON.toJSONString(e));
            }
        } finally {
            cameraPreviewRestartRunning.set(false);
        }
    }

    /**
     * Latest frame copy, replaced on every frame and read by the snapshot and bitmap methods;
     * frameTimestamp holds its arrival time in ms.
     */
    ByteBuffer nv21Data  = null ;
    Long frameTimestamp = null;
    private final AtomicBoolean isReleased = new AtomicBoolean(false);
    private final Object releaseLock = new Object();
    private final Object mFrameLock = new Object();
    /**
     * Frame entry point from the UVC SDK. Each call refreshes the watchdog timestamp, makes a
     * private direct copy, publishes it as the latest frame and hands the same copy to the pool,
     * so the SDK thread does no decoding.
     */
    IFrameListener dataCallBackOne = new IFrameListener() {
        @Override
        public void onFrame(int width, int height, ByteBuffer previewData) {
            isReady = true;
            detectionCount.incrementAndGet();
            lastCameraFrameTimestamp = System.currentTimeMillis();

            // Copy the frame into our own buffer so asynchronous consumers
            // do not depend on the SDK's callback buffer.
            previewData.rewind();
            // Rewinding first makes remaining() cover everything up to the limit, wherever the SDK
            // left the position.
            ByteBuffer frameCopy = ByteBuffer.allocateDirect(previewData.remaining());
            frameCopy.put(previewData);
            frameCopy.rewind();

            long currentFrameTimestamp = System.currentTimeMillis();
            // 使用 mFrameLock 以线程安全的方式更新共享变量
            synchronized (mFrameLock) {
                nv21Data = frameCopy;
                frameTimestamp = currentFrameTimestamp;
            }

            // With every pool thread busy, DiscardPolicy drops this task silently; such drops are
            // not counted in probeDroppedFrames, which counts only processFrame's own drops.
            preProcessExecutor.submit(() -> processFrame(frameCopy, currentFrameTimestamp));
        }

        // Runs on a pool thread and handles entrances 1 to 6 and then video storage, all reading
        // the same buffer; a frame is handled only if no other frame is in progress.
        private void processFrame(ByteBuffer previewData, long frameTimestamp) {
            // Drop (not queue) the frame if the previous callback is still running.
            if (!isProcessing.compareAndSet(false, true)) {
                int dropped = probeDroppedFrames.incrementAndGet();
                // Logs on every 30th drop, at totals 30, 60, 90 and so on; the counter is never
                // reset.
                if ((dropped % 30) == 0) {
                    RvmLogger.w("[AiCameraHandler] camera frame dropped (callback still busy) total=" + dropped);
                }
                return;
            }
            try {
                // 入口1 触发拍照并且上传图片到云平台, 使用当前帧
                // Log when uploadImgToCloud holds isProcessing for a long time.
                if (entranceStatus[0] && (AppConfigHandler.getInstance().enabledImageUpload() || AppConfigHandler.getInstance().enabledAiCheck())) {
                    long t = System.nanoTime();
                    uploadImgToCloud(1, previewData);
                    long elapsedMs = (System.nanoTime() - t) / 1_000_000L;
                    // The measured time covers decode, save and detection, all while this frame
                    // holds isProcessing, so frames arriving meanwhile are dropped.
                    if (elapsedMs > 50L) RvmLogger.w("[AiCameraHandler] uploadImgToCloud " + elapsedMs + "ms (holds isProcessing)");
                }
                // Entrance 2 is one-shot; detectionTest clears its switch.
                if (entranceStatus[1]) {
                    detectionTest(2, previewData);
                }
                // 入口3 YOLO单帧AI检测
                if (entranceStatus[2]&&AppConfigHandler.getInstance().enabledAiCheck()) {
                    // Entrances 3 and 4 are not cleared here, so they act on every processed frame
                    // while set and AI check is on; the buffer handed over is this frame's own
                    // copy, so later frames do not overwrite it.
                    AIDetectionHandlerByYolov5.getInstance().addFrame(previewData,frameTimestamp);
                }
                // 入口4 YOLO多帧分析检测
                if (entranceStatus[3]&&AppConfigHandler.getInstance().enabledAiCheck()) {
                    detectionTestByCCTVV(previewData);
                }
                //入口5 分拣图片上传
                if (entranceStatus[4]) {
                    uploadToTomSorterPicture(5, previewData);
                }

                // 入口6 错误图片上传
                if (entranceStatus[5]) {
                    uploadErrorImage(6, previewData);
                }

                // 存储视频帧
                if (storeTransactionVideo.get()) {
                    // Copies from position 0 of the whole buffer, wherever the decoders above left
                    // its position, so the video store gets a separate buffer ready to read.
                    ByteBuffer storedFrame = createRewoundFrameCopy(previewData);
                    if (storedFrame != null) {
                        TransactionVideoHandler.getInstance().storeVideoFrame(storedFrame);
                    }
                }

            } finally {
                // Released in finally so an exception from any entrance does not block every later
                // frame.
                isProcessing.set(false);
            }
        }
    };


    /**
     * The duplicate shares content but has its own position and limit, so the source is untouched;
     * clear sets position 0 and limit to capacity, and flip leaves the copy at position 0 with
     * limit at the copied length. Null input returns null.
     */
    private ByteBuffer createRewoundFrameCopy(ByteBuffer source) {
        if (source == null) {
            return null;
        }
        ByteBuffer duplicate = source.duplicate();
        duplicate.clear();
        ByteBuffer frameCopy = ByteBuffer.allocateDirect(duplicate.remaining());
        frameCopy.put(duplicate);
        frameCopy.flip();
        return frameCopy;
    }

    /**
     * In this two-argument form the first argument becomes the image file name and the file goes
     * to the compress directory.
     */
    public void snapShot(String path, OnvifDevice.OnGetSnapShotPath onGetSnapShotPath) {
        snapShot(path, "compress", onGetSnapShotPath);
    }

    /**
     * Acts only when the third-party API is enabled: captures a photo named after the waybill into
     * the compress directory, records it in the monitor image table with OSS key
     * poc_video/picture/<waybillId>.jpg and toService 1, then posts the upload to the UI thread.
     */
    public void createAttemptImage(String waybillId) {
        if (L88ThrHttpMethods.getInstance().checkOpenThirdApi()){
            getInstance().takePicture(waybillId, "compress", result -> {
                RvmLogger.i("[AiCameraHandler] createAttemptImage: "+result);
                String objectName = "poc_video/picture/"+waybillId+".jpg" ;
                MonitorImgEntity monitorImgEntity = new MonitorImgEntity();
                // The order id is the local time in yyyyMMddHHmmss followed by the epoch seconds;
                // the entity id is the epoch milliseconds.
                monitorImgEntity.setOrderId(DateUtil.getTimeByFormat("yyyyMMddHHmmss")+System.currentTimeMillis()/1000);
                monitorImgEntity.setMonitorAddress("");
                monitorImgEntity.setOssObjectKey(objectName);
                monitorImgEntity.setImgLocalSavePath(result);
                monitorImgEntity.setId(System.currentTimeMillis());
                monitorImgEntity.setToService(1);

                DataSourceOperator.getInstance().getMonitorImgDao().insertMonitorImgEntityToDb(monitorImgEntity);

                UIThreadHelper.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BackendRequestThrHandler.getInstance().uploadImage(result,objectName);
                    }
                });
            });
        }
    }


    /**
     * Runs on the ThreadManager pool and polls, up to 200 ms per wait with no overall limit, until
     * a frame has been published; the callback runs while the handler's monitor is held and
     * receives null on any exception.
     */
    public void takeBitmap(FraudDetectionHandler.OnGetBitmap onGetBitmap) {
        RvmLogger.d("[AiCameraHandler] take bitmap");
        ThreadManager.getThreadPollProxy().execute(() -> {
            try {
                synchronized (AiCameraHandler.this) {
                    while (nv21Data == null) {
                        AiCameraHandler.this.wait(200);
                    }
                    // Logs how old the frame being used is.
                    RvmLogger.d("[AiCameraHandler] Bitmap timestamp-difference in ms:" + (System.currentTimeMillis() - frameTimestamp));
                    Bitmap currentBitmap = getNv21DataBitmap();
                    onGetBitmap.onResult(currentBitmap);
                }
            } catch (Exception e) {
                RvmLogger.e(e.getStackTrace().toString());
                onGetBitmap.onResult(null);
            }
        });
    }

    /**
     * Same wait as takeBitmap but on the calling thread, which stays blocked until a frame exists;
     * returns null on any exception.
     */
    public Bitmap getCurrentBitmap(){
        try {
            synchronized (AiCameraHandler.this) {
                while (nv21Data == null) {
                    AiCameraHandler.this.wait(200);
                }
                RvmLogger.d("[AiCameraHandler.getCurrentBitmap] Bitmap timestamp-difference in ms:" + (System.currentTimeMillis() - frameTimestamp));
                return getNv21DataBitmap();
            }
        } catch (Exception e) {
            RvmLogger.e(e.getStackTrace().toString());
            return null;
        }
    }

    /**
     * Rewinds the shared latest-frame buffer and decodes it at the default size; returns null
     * before any frame has arrived.
     */
    public Bitmap getNv21DataBitmap() {
        if(nv21Data!=null) {
            nv21Data.rewind();
            return ImageUtil.byteBufferToBitmap(nv21Data, DEFAULT_PREVIEW_WIDTH, DEFAULT_PREVIEW_HEIGHT);

        } else {
            return null;
        }
    }

    /**
     * The second argument is forwarded as folderName, with quality 85.
     */
    public void takePicture(String fileName, String md5, OnvifDevice.OnGetSnapShotPath onGetSnapShotPath) {
        takePicture(fileName, md5, 85, onGetSnapShotPath);
    }


    /**
     * 获取快照
     * @param fileName 文件名称
     * @param folderName  文件夹路径
     * @param quality  图片质量
     * @param onGetSnapShotPath 回调
     */
    public void takePicture(String fileName, String folderName, int quality, OnvifDevice.OnGetSnapShotPath onGetSnapShotPath) {
        // Runs on the ThreadManager pool; the result path, or null on any exception, is delivered
        // through onGetSnapShotPath while the handler's monitor is held.
        RvmLogger.d("[AiCameraHandler] take picture: " + fileName+" folder:"+folderName+" quality:"+quality);
        ThreadManager.getThreadPollProxy().execute(()->{
            try {
                synchronized (AiCameraHandler.this) {
                    Bitmap currentBitmap = null;
                    // Loops until a frame decodes, so a missing frame or one that fails to decode
                    // keeps it waiting for the next.
                    while (currentBitmap == null) {
                        currentBitmap = getNv21DataBitmap();
                        if (currentBitmap==null) {
                            AiCameraHandler.this.wait(200);
                        }
                    }
                    RvmLogger.d("[AiCameraHandler] Picture timestamp-difference in ms:" + (System.currentTimeMillis() - frameTimestamp));
                    String savePath ;
                    // "compress" selects the compress directory; any other value becomes a
                    // subfolder of the camera directory resolved to a writable location. Example:
                    // fileName "A1" with folder "compress" gives POC_COMPRESS_DIR/A1.jpg.
                    if ("compress".equals(folderName)) {
                        savePath = Constants.POC_COMPRESS_DIR;
                    } else {
                        savePath = FileUtil.resolveWritableRecordingDir(Constants.POC_CAMERA_DIR + "/" + folderName);
                    }

                    FileUtil.createDir(savePath);
                    String imgFilePath = savePath + File.separator + fileName + ".jpg";
                    // 保存图片
                    FileUtil.saveBitmapKR(imgFilePath,currentBitmap,quality);
                    onGetSnapShotPath.onResult(imgFilePath);
                }
            }catch(Exception e){
                RvmLogger.e(JSON.toJSONString(e));
                onGetSnapShotPath.onResult(null);
            }
        });
    }



    /**
     * Polls every 200 ms with no limit until a frame exists; metaData is the file name and path
     * picks the directory as in takePicture. The image is saved with saveBitmapKR's default
     * quality, and there is no exception handling here.
     */
    public void snapShot(String metaData, String path, OnvifDevice.OnGetSnapShotPath onGetSnapShotPath) {
        ThreadManager.getThreadPollProxy().execute(()->{
            while (nv21Data==null) {
                //初始化时，无预览，等待
                SystemClock.sleep(200);
            }
            // Only the exact string "USB02" counts as not the first entrance; a null metaData
            // throws here.
            boolean isFirstMotorEntrance = !metaData.equals("USB02");

            // entranceOneBitmap is allocated once, as a 1920x1080 ARGB_8888 bitmap at the default
            // size, on the first call that is not USB02, and kept afterwards.
            if(entranceOneBitmap==null && isFirstMotorEntrance) {
                entranceOneBitmap = Bitmap.createBitmap(DEFAULT_PREVIEW_WIDTH, DEFAULT_PREVIEW_HEIGHT, Bitmap.Config.ARGB_8888);
            }
            Bitmap isFirstBitmap = getNv21DataBitmap();

            String savePath ;
            if ("compress".equals(path)) {
                savePath = Constants.POC_COMPRESS_DIR;
            } else {
                savePath = FileUtil.resolveWritableRecordingDir(Constants.POC_CAMERA_DIR + "/" + path);
            }

            FileUtil.createDir(savePath);
            String imgFilePath = savePath + File.separator + metaData + ".jpg";
            // 保存图片
            FileUtil.saveBitmapKR(imgFilePath,isFirstBitmap);
            onGetSnapShotPath.onResult(imgFilePath);
        });
    }

    // 检查相机设备是否不同
    // Check whether the camera devices differ
    private boolean checkTheCameraIdIsNotSame(UsbDevice usbDeviceFirst, UsbDevice nowUsDevice) {
        // Returns true when the current device is absent, has another product ID, or shares the
        // product ID but has a different serial from a known first serial. Example: same product
        // ID and a null first serial gives false, so both count as the same camera.
        if(nowUsDevice==null){
            return true;
        }
        if(usbDeviceFirst.getProductId()!=nowUsDevice.getProductId()){
            return true;
        }
        // Same product ID: differ only if the first serial number is known and does not match
        String serialNumberFirst = usbDeviceFirst.getSerialNumber();
        String serialNumberNow = nowUsDevice.getSerialNumber();

        return serialNumberFirst != null && !serialNumberFirst.equals(serialNumberNow);
    }
    // 检查相机设备是否正确
    private boolean isCorrectDev(UsbDevice usbDevice) {
        // Accepts product ID 1 or 2, otherwise a serial of exactly "01", "001" or "0001"; any
        // exception, such as from reading the serial number, gives false.
        if(null==usbDevice){
            return  false;
        }
        try {
            if (usbDevice.getProductId() == 1|| usbDevice.getProductId() == 2) {
                return true;
            }
            if(usbDevice.getSerialNumber()!=null
                    && (usbDevice.getSerialNumber().equals("01")
                        || usbDevice.getSerialNumber().equals("001")
                        || usbDevice.getSerialNumber().equals("0001"))){
                return true;
            } else{
                return false;
            }
        } catch (Exception e) {
            RvmLogger.i("[系统]AI Camera  error: " + e.getMessage());
            return false;
        }
    }


    // 检查摄像头权限
    // Check camera permission
    private boolean hasCameraPermission() {
        // Needs mainActivity, which only initAiObject sets.
        return ContextCompat.checkSelfPermission(mainActivity,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    // 请求摄像头权限
    // Request camera permission
    private void requestCameraPermission() {
        requestCameraPermissionLauncher.launch(Manifest.permission.CAMERA);
    }

    boolean firstHaveGetPermission = false;
    int cameraCount  = 0;

    // 获取相机数量
    public int getCameraCount() {
         // Counts every camera the UVC manager lists; throws if that list is null.
         return CameraUvcManager.getCameraDevices().size();
    }

    // 判断是否首次获取相机权限
    public boolean isFirstHaveGetPermission() {
        // Recomputes the flag from the live camera count on each call, so it becomes false again
        // when no camera is attached.
        firstHaveGetPermission =  getCameraCount() >= 1;
        return firstHaveGetPermission;
    }

    public void onStart() {

    }

    public void onStop() {

    }

    /**
     * Public so other code can serialise with uploadImgToCloud.
     */
    public final ReentrantLock imageLock  = new ReentrantLock();

    /**
     * 拍照并上传图片
     * @param boxCode
     * @param previewData
     */
    public boolean uploadImgToCloud(int boxCode, ByteBuffer previewData) {
        // The lock serialises cloud uploads; another caller may clear the switch after
        // processFrame checked it, so it is checked again under the lock. Returns true after
        // acting and false when the switch was already off.
        imageLock.lock();
        try {
            if (getEntranceStatus(boxCode)) {
            //关闭该开关
            getInstance().setEntranceStatus(boxCode, false);
            Bitmap currentBitmap = ImageUtil.byteBufferToBitmap(previewData, DEFAULT_PREVIEW_WIDTH, DEFAULT_PREVIEW_HEIGHT);
            RvmLogger.i("[系统]Camera NO.1 取帧时间：" + System.currentTimeMillis());
            // 保存图片
            if (AppConfigHandler.getInstance().enabledImageUpload()) {
                UserOrderHandler.getInstance().saveBitmap(currentBitmap, boxCode, true,"");
            }

            // 如果开启了AI检测，则进行AI检测,否则直接设置AI结果为0；
            if (AppConfigHandler.getInstance().enabledAiCheck()) {
                AIDetectionHandlerByYolov5.getInstance().DetectionIndex(currentBitmap);
            } else {
                // With AI check off the AI result is set to 0 directly, so order logic still gets
                // a result.
                L88LogicHandler.getInstance().setAiResult(0);
            }
            return true;
        }
        } finally {
            imageLock.unlock();
        }
        return false;
    }
    /**
     * One-shot: the switch is cleared before decoding; the saved image is always marked for AI
     * check and the method always returns true.
     */
    public boolean uploadToTomSorterPicture(int boxCode, ByteBuffer previewData) {
        //关闭该开关
        getInstance().setEntranceStatus(boxCode, false);
        Bitmap currentBitmap = ImageUtil.byteBufferToBitmap(previewData, DEFAULT_PREVIEW_WIDTH, DEFAULT_PREVIEW_HEIGHT);
        RvmLogger.i("[系统]uploadToTomSorterPicture 取帧时间：" + System.currentTimeMillis());
        boolean isAiCheck = true;
        // 保存图片
        UserOrderHandler.getInstance().saveBitmapBySorterPicture(currentBitmap, boxCode, isAiCheck);
        return true;
    }

    /**
     * 进行AI 服务检测测试
     * @param boxCode 开关
     * @param previewData 帧数据
     */
    public void detectionTest(int boxCode, ByteBuffer previewData ) {
        // Decodes first, then clears the switch, and marks the camera as connected since a frame
        // arrived.
        Bitmap resizedBitmap = ImageUtil.byteBufferToBitmap(previewData, DEFAULT_PREVIEW_WIDTH, DEFAULT_PREVIEW_HEIGHT);
        getInstance().setEntranceStatus(boxCode, false);
        RvmLogger.i("[系统]detectionTest 取帧时间：" + System.currentTimeMillis());
        L88InitHandler.getInstance().setCheckCameraConnected(true);

        // View changes are posted to the UI thread; the text shows the decoded size, for example
        // "1920*1080".
        UIThreadHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (imageView != null&&resizedBitmap!=null) {
                    imageView.setImageBitmap(resizedBitmap);
                    imageView.setVisibility(View.VISIBLE);
                    textView.setVisibility(View.VISIBLE);
                    textView.setText(resizedBitmap.getWidth()+"*"+resizedBitmap.getHeight());
                }
            }
        });


    }
    /**
     * Called for every processed frame while entrance 4 is on; it decodes even with AI off, but
     * processFrame only calls it when AI check is enabled.
     */
    public void detectionTestByCCTVV(ByteBuffer previewData ) {
        Bitmap currentBitmap = ImageUtil.byteBufferToBitmap(previewData, DEFAULT_PREVIEW_WIDTH, DEFAULT_PREVIEW_HEIGHT);
        // 如果开启了AI检测，则进行AI检测
        if (AppConfigHandler.getInstance().enabledAiCheck()) {
            AIDetectionHandlerByYolov5.getInstance().DetectionIndexByCCTV(currentBitmap);
        }

    }


    Bitmap currentBitmap;
    Bitmap entranceOneBitmap ;
    /**
     * One-shot like entrances 1, 2 and 5; when image upload is enabled the frame is saved with an
     * "ERROR-" prefix and its path handed to L88CheckStatusHandler. Returns true even when nothing
     * is saved.
     */
    public boolean uploadErrorImage(int boxCode, ByteBuffer previewData) {
        //关闭该开关
        getInstance().setEntranceStatus(boxCode, false);
        Bitmap currentBitmap = ImageUtil.byteBufferToBitmap(previewData, DEFAULT_PREVIEW_WIDTH, DEFAULT_PREVIEW_HEIGHT);
        RvmLogger.i("[系统]Camera NO.1 取帧时间：" + System.currentTimeMillis());
        if (AppConfigHandler.getInstance().enabledImageUpload()) {
            String imgPath  = UserOrderHandler.getInstance().saveBitmap(currentBitmap, boxCode, true,"ERROR-");
            L88CheckStatusHandler.getInstance().setImageUrl(imgPath);
        }

        return true;
    }



}
