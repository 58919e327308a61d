/*
 * Drives one UVC USB camera as an app-wide singleton: it opens the first attached camera onto a
 * SurfaceView or a raw Surface, applies a fixed lighting profile, and receives each preview frame
 * in frameListener. Each frame is copied into a direct buffer, stored as the latest frame, and
 * handed to a bounded pool where at most one processFrame runs past its gate at a time.
 * processFrame sends the frame to one-shot or continuous jobs chosen by six entranceStatus flags.
 * The snapshot methods poll that latest frame and convert it through AiImages. While video
 * recording is on, a watchdog moves from a preview restart to a full reopen and then to an
 * unrecoverable flag.
 */
package com.torlarex.velrabex.aicamera.camera;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;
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
import com.dalvanix.uvc.CameraUvcManager;
import com.dalvanix.uvc.camera.ICameraDevice;
import com.dalvanix.uvc.listener.IFrameListener;
import com.dalvanix.uvc.mode.CameraSize;
import com.dalvanix.uvc.state.CameraDataFormat;
import com.dalvanix.uvc.state.CameraParameter;
import com.dalvanix.uvc.state.CameraPreviewFormat;
import com.dalvanix.uvc.state.CameraSupportParameters;
import com.torlarex.velrabex.aicamera.AiConfig;
import com.torlarex.velrabex.aicamera.AiFramePolicy;
import com.torlarex.velrabex.aicamera.AiImages;
import com.torlarex.velrabex.aicamera.AiLog;
import com.torlarex.velrabex.aicamera.AiRuntime;
import com.serenegiant.utils.UIThreadHelper;

import java.io.File;
import java.nio.Buffer;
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

public class AiCameraHandler {
    /**
     * Public and mutable: the same pair sets the requested preview size and the size every frame
     * is converted at by AiImages, so changing one changes both.
     */
    public static Integer DEFAULT_PREVIEW_WIDTH = 1920;
    public static Integer DEFAULT_PREVIEW_HEIGHT = 1080;
    private static final float[] BANDWIDTH_FACTORS = {0.5f, 0.5f};
    /**
     * How long initAiObject waits for the SurfaceView to become usable before it attaches anyway.
     */
    private static final long SURFACE_WAIT_MS = 5_000;
    private static final CameraProfile DEFAULT_CAMERA_PROFILE = CameraProfile.AI_LIGHT_BRIGHT;
    private static final long CAMERA_FAULT_THRESHOLD_MS = 30_000; // frames missing this long and reopen failing = camera unrecoverable
    /**
     * Watchdog timing, traced: frames stop at t=0; a check runs every 500 ms; at about 1 s of
     * silence the preview is restarted; further restarts wait at least 2 s; from 5 s a full reopen
     * is tried; from 30 s a failed reopen sets aiCameraUnrecoverable.
     */
    private static final long CAMERA_WATCHDOG_INITIAL_DELAY_MS = 500;
    private static final long CAMERA_WATCHDOG_PERIOD_MS = 500;
    private static final long CAMERA_FRAME_TIMEOUT_MS = 1_000;
    private static final long CAMERA_RESTART_MIN_INTERVAL_MS = 2_000;
    private static final long CAMERA_REOPEN_THRESHOLD_MS = 5_000;
    /**
     * Time of the last unrecoverable log line, so that message appears at most once per
     * CAMERA_FAULT_THRESHOLD_MS.
     */
    private volatile long lastCameraFaultLogTimestamp = 0;
    /**
     * Set only by the watchdog and cleared only by a successful full reopen; volatile because
     * isAiCameraUnrecoverable reads it from other threads.
     */
    private volatile boolean aiCameraUnrecoverable = false;
    private volatile ScheduledExecutorService cameraWatchdogExecutor;
    /**
     * Keeps startCameraWatchdog and stopCameraWatchdog idempotent: a repeated start or stop is a
     * no-op.
     */
    private final AtomicBoolean cameraWatchdogRunning = new AtomicBoolean(false);
    /**
     * Shared by the soft restart and the full reopen, so only one recovery touches mCameraDevice
     * at a time.
     */
    private final AtomicBoolean cameraPreviewRestartRunning = new AtomicBoolean(false);
    /**
     * Written on every frame and reset when the watchdog starts or a reopen succeeds; the watchdog
     * measures frame age from it.
     */
    private volatile long lastCameraFrameTimestamp = 0;
    /**
     * Also written before each restart attempt, so even a failed attempt delays the next one by
     * CAMERA_RESTART_MIN_INTERVAL_MS.
     */
    private volatile long lastCameraPreviewRestartTimestamp = 0;
    boolean isReady = false;
    Bitmap currentBitmap;
    /**
     * One flag per boxCode 1 to 6, stored at index boxCode - 1; processFrame reads them to choose
     * which jobs get the frame.
     */
    private boolean[] entranceStatus = new boolean[]{false, false, false, false, false, false};
    /**
     * True while recording: frames are then copied to storeVideoFrame, and the watchdog acts only
     * while this is set.
     */
    private AtomicBoolean storeTransactionVideo = new AtomicBoolean(false);
    private SurfaceView surfaceView;
    private ImageView imageView;
    private TextView textView;
    Bitmap entranceOneBitmap;
    private ComponentActivity mainActivity;
    private ICameraDevice mCameraDevice;
    private ExecutorService backgroundExecutor;
    private Surface displaySurface;
    /**
     * Used only to turn parameter lists into JSON for log lines.
     */
    Gson gson = new Gson();
    /**
     * Latest camera frame (NV21 or MJPEG bytes, as the preview listener was configured); null
     * until the first frame and after onDestroy; same object that processFrame received for that
     * frame.
     */
    ByteBuffer nv21Data = null;

    // Preview-switch executor (start/stopPreview funnelled through one thread).
    private final ExecutorService previewSwitch = Executors.newSingleThreadExecutor(runnable -> {
        // Daemon thread, so this executor never keeps the JVM alive by itself; its single thread
        // runs start/stop requests in submission order.
        Thread thread = new Thread(runnable, "camera-preview-switch");
        thread.setDaemon(true);
        return thread;
    });
    // Callback-path pool. Each camera frame is handed off here so the UVC
    // driver callback can return fast. DiscardPolicy + single in-flight frame = drop overflow.
    private final ExecutorService preProcessExecutor = new ThreadPoolExecutor(
            Runtime.getRuntime().availableProcessors(),
            Runtime.getRuntime().availableProcessors(),
            60L, TimeUnit.SECONDS,
            new SynchronousQueue<>(),
            new ThreadFactory() {
                // Numbers the pool threads from 1, for example frame-pre-process-1; these threads
                // are non-daemon and run at maximum priority.
                private final AtomicInteger count = new AtomicInteger(1);
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "frame-pre-process-" + count.getAndIncrement());
                    thread.setPriority(Thread.MAX_PRIORITY);
                    return thread;
                }
            },
            new ThreadPoolExecutor.DiscardPolicy()
    );
    /**
     * Gate inside processFrame: pool threads that find it already set return at once, so frame
     * jobs never run in parallel.
     */
    private final java.util.concurrent.atomic.AtomicBoolean isProcessing =
            new java.util.concurrent.atomic.AtomicBoolean(false);
    /**
     * Counts only frames turned away by isProcessing; tasks the pool's DiscardPolicy drops are not
     * counted anywhere.
     */
    private final java.util.concurrent.atomic.AtomicInteger probeDroppedFrames =
            new java.util.concurrent.atomic.AtomicInteger();
    /**
     * Frames received since the last reset; the detection timer zeroes it every second, so it
     * holds a rough per-second rate.
     */
    private AtomicInteger detectionCount = new AtomicInteger(0);
    private Timer detectionTimer = new Timer();

    public ICameraDevice getMCameraDevice(){
        return mCameraDevice;
    }
    /**
     * detectionTest writes the frame size into this view; the view is set to visible only when
     * imageView is also set.
     */
    public void setTextView(TextView textView) {
        this.textView = textView;
    }

    /**
     * Becomes true on the first frame and is reset to false at the start of every attach or
     * openOnSurface.
     */
    public boolean isReady() {
        return isReady;
    }

    public void setReady(boolean ready) {
        isReady = ready;
    }

    public void setImageView(ImageView imageView) {
        this.imageView = imageView;
    }

    /**
     *  设置是否需要执行yolo多线程识别
     *
     * set whether yolo multi-threaded recognition is needed
     */
    public void setYoloMultiThreadedStatus(boolean status) {
        // boxCode 3 maps to index 2, the flag that, together with aiCheckEnabled, sends frames to
        // submitFrame.
        setEntranceStatus(3, status);
    }

    /**
     * set the camera status
     */
    public void setEntranceStatus(int boxCode, boolean status) {
        AiLog.get().d("[AiCamerHandler.setEntranceStatus] boxCode: " + boxCode + " entranceStatus: " + status);
        // boxCode must be 1 to 6; any other value throws ArrayIndexOutOfBoundsException.
        entranceStatus[boxCode - 1] = status;
    }

    /**
     * get the camera status
     */
    public boolean getEntranceStatus(int boxCode) {
        return entranceStatus[boxCode - 1];
    }

    /**
     * Holder-class idiom: the JVM creates the instance when AiCameraHandlerHolder is first used,
     * and class initialisation makes that creation thread-safe.
     */
    public static AiCameraHandler getInstance() {
        return AiCameraHandlerHolder.appConfigHandler;
    }

    public void initBackgroundExecutorAndHandler() {
        // Each call replaces the field with a new single-thread executor; the attach or open task
        // submitted right after runs on it.
        backgroundExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * takeBitmap delivers null through this callback when decoding or waiting fails.
     */
    public interface OnGetBitmap {
        void onResult(final Bitmap bitmap);
    }

    private static final class AiCameraHandlerHolder {
        static final AiCameraHandler appConfigHandler = new AiCameraHandler();
    }

    // 注册摄像头权限请求
    private void registerPermissionLauncher() {
        // AndroidX requires registerForActivityResult before the activity reaches STARTED, and
        // mainActivity must already be set here.
        permissionCall = mainActivity.registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                new ActivityResultCallback<Boolean>() {
                    @Override
                    public void onActivityResult(Boolean isGranted) {
                        // On grant, the attach runs again with the stored activity and surface
                        // view; on denial, only a toast is shown and nothing is retried.
                        if (isGranted) {
                            // 权限被允许，初始化相机
                            AiCameraHandler.getInstance().initAiObject(mainActivity, surfaceView);
                        } else {
                            // 权限被拒绝，提示用户打开权限
                            Toast.makeText(mainActivity,
                                    "请检查摄像头权限", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    private ActivityResultLauncher<String> permissionCall;
    private ActivityResultLauncher<String> requestCameraPermissionLauncher;

    /**
     * Entry point for a SurfaceView: attaches right away if the surface is usable, otherwise waits
     * for a surface callback or the 5 s fallback, whichever comes first.
     */
    public void initAiObject(ComponentActivity activity, final SurfaceView surfaceView) {
        if (surfaceView == null) {
            AiLog.get().i("[AiCameraHandler.initAiObject] surfaceView is null");
            return;
        }
        // Runs on the UI thread because view size and holder callbacks must be read and registered
        // there.
        UIThreadHelper.runOnUiThread(() -> {
            final SurfaceHolder holder = surfaceView.getHolder();
            if (isSurfaceUsable(surfaceView)) {
                AiLog.get().i("[AiCameraHandler.initAiObject] surface ready "
                        + surfaceView.getWidth() + "x" + surfaceView.getHeight());
                startCameraAttach(activity, surfaceView);
                return;
            }
            AiLog.get().i("[AiCameraHandler.initAiObject] surface not laid out yet — waiting for it");
            // Shared by the holder callback and the delayed fallback; compareAndSet lets only the
            // first of them start the attach, so the camera is never attached twice from one call.
            final AtomicBoolean attached = new AtomicBoolean(false);
            final SurfaceHolder.Callback callback = new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    tryStart();
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    tryStart();
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                }

                // Both surfaceCreated and surfaceChanged land here, since a created surface may
                // still have zero size until a later change.
                private void tryStart() {
                    if (isSurfaceUsable(surfaceView) && attached.compareAndSet(false, true)) {
                        AiLog.get().i("[AiCameraHandler.initAiObject] surface became ready "
                                + surfaceView.getWidth() + "x" + surfaceView.getHeight());
                        // Unregisters itself, so later surface changes do not try to attach again.
                        holder.removeCallback(this);
                        startCameraAttach(activity, surfaceView);
                    }
                }
            };
            // Both the callback and the fallback are armed; the fallback also removes the callback
            // when it wins.
            holder.addCallback(callback);
            // Safety net: start anyway if the surface is still not usable after the wait.
            surfaceView.postDelayed(() -> {
                // If the callback already attached, this does nothing; otherwise it attaches with
                // whatever surface exists after SURFACE_WAIT_MS.
                if (attached.compareAndSet(false, true)) {
                    AiLog.get().w("[AiCameraHandler.initAiObject] surface still not ready after "
                            + SURFACE_WAIT_MS + "ms — attaching anyway");
                    holder.removeCallback(callback);
                    startCameraAttach(activity, surfaceView);
                }
            }, SURFACE_WAIT_MS);
        });
    }

    /**
     * Opens the camera onto a bare Surface with no SurfaceView or activity; the preview stays
     * stopped until openAndCloseAiCamera(..., true) is called.
     */
    public void openOnSurface(Surface surface) {
        if (surface == null || !surface.isValid()) {
            AiLog.get().i("[AiCameraHandler.openOnSurface] no valid surface");
            return;
        }
        // A new background executor and a new per-second counter timer are created before the open
        // task is queued.
        initBackgroundExecutorAndHandler();
        printDetectionCountPeriodically();
        backgroundExecutor.submit(() -> {
            AiLog.get().i("[AiCameraHandler.openOnSurface] opening the AI camera on the machine's surface");
            // isReady stays false until the first frame arrives in frameListener.
            isReady = false;
            // Closes any previously opened device first, so two opens never hold the camera at
            // once.
            onDestroy();
            this.displaySurface = surface;
            // Clearing surfaceView makes reopenCameraDeviceSafely fall back to displaySurface;
            // clearing mainActivity leaves no activity for permission checks.
            this.surfaceView = null;
            this.mainActivity = null;
            // Only the first listed USB camera is opened, here and in every other open path.
            List<UsbDevice> usbDevices = CameraUvcManager.getCameraDevices();
            if (usbDevices == null || usbDevices.isEmpty()) {
                AiLog.get().w("[AiCameraHandler.openOnSurface] no USB camera found");
                return;
            }
            // Marks that a camera device was found before the open is attempted;
            // isFirstHaveGetPermission later recomputes it from the device count.
            this.firstHaveGetPermission = true;
            try {
                mCameraDevice = CameraUvcManager.openCamera(usbDevices.get(0));
            } catch (Exception e) {
                AiLog.get().w("[AiCameraHandler.openOnSurface] open failed: " + e);
                return;
            }
            if (mCameraDevice == null) {
                AiLog.get().w("[AiCameraHandler.openOnSurface] the camera did not open");
                return;
            }
            initParameter(mCameraDevice);
            CameraSize[] sizes = mCameraDevice.getSupportedParameter(CameraSupportParameters.PREVIEW_SIZE);
            // The format chosen from AiConfig applies only when the camera reports no preview
            // sizes; otherwise the first reported size's format wins.
            CameraPreviewFormat previewFormat = AiConfig.isNv21Preview()
                    ? CameraPreviewFormat.NV21 : CameraPreviewFormat.MJPEG;
            if (sizes != null && sizes.length > 0) {
                previewFormat = sizes[0].getFormat();
            }
            mCameraDevice.setPreviewSize(DEFAULT_PREVIEW_WIDTH, DEFAULT_PREVIEW_HEIGHT, previewFormat);
            mCameraDevice.setDisplaySurface(displaySurface);
            // The listener's data format follows AiConfig alone, even when the preview format came
            // from the camera's first reported size.
            mCameraDevice.setPreviewListener(frameListener, AiConfig.isNv21Preview()
                    ? CameraDataFormat.NV21 : CameraDataFormat.MJPEG);
            // The preview is not started here; openAndCloseAiCamera starts it on previewSwitch.
            AiLog.get().i("[AiCameraHandler.openOnSurface] preview " + AiConfig.getPreviewFormat()
                    + " " + DEFAULT_PREVIEW_WIDTH + "x" + DEFAULT_PREVIEW_HEIGHT + " — waiting for the start");
        });
    }

    /**
     * Usable means laid out with non-zero width and height and backed by a valid Surface; a
     * freshly inflated view usually fails the size test.
     */
    private static boolean isSurfaceUsable(SurfaceView surfaceView) {
        return surfaceView.getWidth() > 0 && surfaceView.getHeight() > 0
                && surfaceView.getHolder() != null
                && surfaceView.getHolder().getSurface() != null
                && surfaceView.getHolder().getSurface().isValid();
    }

    /**
     * Does the actual SurfaceView attach on the background executor: closes any old device, opens
     * the first USB camera, applies parameters and sets the preview target and listener, but does
     * not start the preview.
     */
    private void startCameraAttach(ComponentActivity activity, final SurfaceView surfaceView) {
        initBackgroundExecutorAndHandler();
        printDetectionCountPeriodically();
        backgroundExecutor.submit(new Runnable() {
            @Override
            public void run() {
                AiLog.get().i("[System]AI Camera initAiObject...");
                isReady = false;
                // Runs onDestroy before the new activity and view are stored, so the old device is
                // closed first.
                onDestroy(); // 先销毁现有相机，防止重复打开
                mainActivity = activity;
                if (surfaceView == null) {
                    AiLog.get().i("surfaceView is null");
                    return;
                }
                AiCameraHandler.this.surfaceView = surfaceView;
                List<UsbDevice> usbDevices = CameraUvcManager.getCameraDevices();
                // 判断设备是否存在
                if (usbDevices == null || usbDevices.isEmpty()) {
                    return;
                }
                AiLog.get().i("usbDevices" + JSON.toJSONString(usbDevices));
                // Set as soon as a USB camera is listed, before the open, exactly as in
                // openOnSurface.
                firstHaveGetPermission = true;
                try {
                    mCameraDevice = CameraUvcManager.openCamera(usbDevices.get(0));
                } catch (Exception e) {
                    return;
                }
                //打开摄像头失败，停止运行
                if (mCameraDevice == null) {
                    AiLog.get().i("mCameraDevice is null");
                    return;
                }
                initParameter(mCameraDevice);
                AiLog.get().i(surfaceView.getVisibility() + "AI Camera initAiObject success." + surfaceView.getWidth() + "--" + surfaceView.getHeight());
                CameraSize[] previewSize = mCameraDevice.getSupportedParameter(CameraSupportParameters.PREVIEW_SIZE);
                CameraPreviewFormat defaultFormat = AiConfig.isNv21Preview()
                        ? CameraPreviewFormat.NV21 : CameraPreviewFormat.MJPEG;
                // Same rule as openOnSurface: the first reported size's format replaces the
                // AiConfig default when any size is reported.
                if (previewSize.length > 0) {
                    AiLog.get().i("Support Camera-Preview-Size:resolution list:" + gson.toJson(previewSize));
                    defaultFormat = previewSize[0].getFormat();
                }
                mCameraDevice.setPreviewSize(DEFAULT_PREVIEW_WIDTH, DEFAULT_PREVIEW_HEIGHT, defaultFormat);
                //开始显示预览
                mCameraDevice.setDisplaySurface(AiCameraHandler.this.surfaceView);
                //启动视频流
                mCameraDevice.setPreviewListener(frameListener, AiConfig.isNv21Preview()
                        ? CameraDataFormat.NV21 : CameraDataFormat.MJPEG);
                AiLog.get().i("[AiCameraHandler] preview format " + AiConfig.getPreviewFormat() + " "
                        + DEFAULT_PREVIEW_WIDTH + "x" + DEFAULT_PREVIEW_HEIGHT);
            }
        });
    }

    /**
     * Sets manual exposure and applies DEFAULT_CAMERA_PROFILE; the debug logs after it record the
     * ranges the camera supports and the values it reports once the profile is set.
     */
    private void initParameter(ICameraDevice cameraDevice) {
        // Parameters (auto-exposure off, exposure, brightness, contrast, saturation, gain) are applied
        // from a profile — see applyCameraProfile(). The default AI_LIGHT_BRIGHT is
        // brighter than the balanced defaults.
        cameraDevice.setParameter(CameraParameter.AUTO_EXPOSURE, false);
        applyCameraProfile(cameraDevice, DEFAULT_CAMERA_PROFILE);
        AiLog.get().d("Support Camera-Exposure:exposure list:" + gson.toJson(cameraDevice.getSupportedParameter(CameraSupportParameters.EXPOSURE)));
        AiLog.get().d("Support Camera-Brightness:brightness list:" + gson.toJson(cameraDevice.getSupportedParameter(CameraSupportParameters.BRIGHTNESS)));
        AiLog.get().d("Support Camera-Contrast:contrast list:" + gson.toJson(cameraDevice.getSupportedParameter(CameraSupportParameters.CONTRAST)));
        AiLog.get().d("Support Camera-Gain:gain list:" + gson.toJson(cameraDevice.getSupportedParameter(CameraSupportParameters.GAIN)));
        AiLog.get().d("Support Camera-Saturation:gain list:" + gson.toJson(cameraDevice.getSupportedParameter(CameraSupportParameters.SATURATION)));
        AiLog.get().d("Support Camera-Preview-Size:resolution list:" + gson.toJson(cameraDevice.getSupportedParameter(CameraSupportParameters.PREVIEW_SIZE)));
        AiLog.get().d("Camera-AUTO_EXPOSURE:current auto-exposure state:" + String.valueOf(cameraDevice.getParameter(CameraParameter.AUTO_EXPOSURE)));
        AiLog.get().d("Camera-EXPOSURE:current exposure:" + String.valueOf(cameraDevice.getParameter(CameraParameter.EXPOSURE)));
        AiLog.get().d("Camera-BRIGHTNESS:current brightness:" + String.valueOf(cameraDevice.getParameter(CameraParameter.BRIGHTNESS)));
        AiLog.get().d("Camera-CONTRAST:contrast:" + String.valueOf(cameraDevice.getParameter(CameraParameter.CONTRAST)));
        AiLog.get().d("Camera-GAIN:current gain:" + String.valueOf(cameraDevice.getParameter(CameraParameter.GAIN)));
        AiLog.get().d("Camera-SATURATION:current gain:" + String.valueOf(cameraDevice.getParameter(CameraParameter.SATURATION)));
    }

    /** Camera lighting profile presets. */
    private enum CameraProfile {
        AI_LOW_NOISE,
        AI_BALANCED,
        AI_BRIGHT,
        AI_LIGHT_BRIGHT
    }

    /**
     * Writes exposure, brightness, contrast, gain and saturation in that order; AI_BALANCED shares
     * its branch with default, so any profile without its own case gets the balanced values.
     */
    private void applyCameraProfile(ICameraDevice cameraDevice, CameraProfile profile) {
        switch (profile) {
            case AI_LOW_NOISE:
                AiLog.get().d("[AiCameraHandler] Applying camera profile: AI_LOW_NOISE");
                cameraDevice.setParameter(CameraParameter.EXPOSURE, 31);
                cameraDevice.setParameter(CameraParameter.BRIGHTNESS, 6);
                cameraDevice.setParameter(CameraParameter.CONTRAST, 70);
                cameraDevice.setParameter(CameraParameter.GAIN, 60);
                cameraDevice.setParameter(CameraParameter.SATURATION, 50);
                break;
            case AI_BRIGHT:
                AiLog.get().d("[AiCameraHandler] Applying camera profile: AI_BRIGHT");
                cameraDevice.setParameter(CameraParameter.EXPOSURE, 36);
                cameraDevice.setParameter(CameraParameter.BRIGHTNESS, 9);
                cameraDevice.setParameter(CameraParameter.CONTRAST, 66);
                cameraDevice.setParameter(CameraParameter.GAIN, 72);
                cameraDevice.setParameter(CameraParameter.SATURATION, 55);
                break;
            case AI_LIGHT_BRIGHT:
                AiLog.get().d("[AiCameraHandler] Applying camera profile: AI_LIGHT_BRIGHT");
                cameraDevice.setParameter(CameraParameter.EXPOSURE, 35);
                cameraDevice.setParameter(CameraParameter.BRIGHTNESS, 8);
                cameraDevice.setParameter(CameraParameter.CONTRAST, 68);
                cameraDevice.setParameter(CameraParameter.GAIN, 64);
                cameraDevice.setParameter(CameraParameter.SATURATION, 55);
                break;
            case AI_BALANCED:
            default:
                AiLog.get().d("[AiCameraHandler] Applying camera profile: AI_BALANCED");
                cameraDevice.setParameter(CameraParameter.EXPOSURE, 33);
                cameraDevice.setParameter(CameraParameter.BRIGHTNESS, 7);
                cameraDevice.setParameter(CameraParameter.CONTRAST, 68);
                cameraDevice.setParameter(CameraParameter.GAIN, 66);
                cameraDevice.setParameter(CameraParameter.SATURATION, 55);
                break;
        }
    }

    /**
     * Re-apply the default camera profile to the open camera.
     */
    public void applyDefaultCameraProfile() {
        // Works on a local copy of mCameraDevice, so a concurrent close that nulls the field after
        // this read does not change which device is used.
        ICameraDevice device = mCameraDevice;
        if (device == null) {
            AiLog.get().w("[AiCameraHandler] applyDefaultCameraProfile skipped: mCameraDevice is null");
            return;
        }
        applyCameraProfile(device, DEFAULT_CAMERA_PROFILE);
    }

    /**
     * 启动或停止摄像头预览（由 previewSwitch 串行化）
     */
    public void openAndCloseAiCamera(Context context, boolean isOpen) {
        // Start and stop run on the previewSwitch thread in call order; mCameraDevice is read when
        // the task runs, so a request queued before an open finishes only logs and does nothing.
        previewSwitch.execute(() -> {
            ICameraDevice device = mCameraDevice;
            if (device == null) {
                AiLog.get().i("[AiCameraHandler.openAndCloseAiCamera] no camera device — nothing to "
                        + (isOpen ? "start" : "stop"));
                return;
            }
            // The boolean result is only logged; a failed start or stop is not retried here,
            // though the watchdog may restart the preview later while recording.
            boolean ok = isOpen ? device.startPreview() : device.stopPreview();
            AiLog.get().i("[AiCameraHandler.openAndCloseAiCamera] preview "
                    + (isOpen ? "started" : "stopped") + ": " + ok);
        });
    }

    /**
     * No work on start or stop; the camera lifetime is handled by the attach and open paths and by
     * onDestroy.
     */
    public void onStart() {
    }

    public void onStop() {
    }

    /**
     * Closes and forgets the current device, drops the latest frame, then shuts down the executor
     * the field points to and waits up to 1 s for it.
     */
    public void onDestroy() {
        ICameraDevice device = mCameraDevice;
        if (device != null) {
            device.close();
            mCameraDevice = null;
        }
        if (nv21Data != null) {
            nv21Data = null;
        }
        // Reads the field into a local, so a replacement executor set meanwhile is not the one
        // shut down.
        ExecutorService executor = backgroundExecutor;
        if (executor != null) {
            executor.shutdownNow();
            try {
                if (!backgroundExecutor.awaitTermination(1, TimeUnit.SECONDS)) {
                    AiLog.get().w("[AiCamerHandler.onDestory] The background thread pool was not closed in time");
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag so callers further up can still see the
                // interruption.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Cancels any previous timer first, so re-initialising never leaves two timers zeroing the
     * counter; the new one fires at once and then every 1000 ms.
     */
    private void printDetectionCountPeriodically() {
        if (detectionTimer != null) detectionTimer.cancel();
        detectionTimer = new Timer();
        detectionTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                detectionCount.getAndSet(0);
            }
        }, 0, 1000);
    }

    /**
     * The flag is set before the watchdog starts, so its first check already sees recording as
     * active.
     */
    public void enableVideoRecording() {
        storeTransactionVideo.set(true);
        startCameraWatchdog();
    }

    /**
     * Clearing the flag also makes any check still in progress return early.
     */
    public void disableVideoRecording() {
        storeTransactionVideo.set(false);
        stopCameraWatchdog();
    }

    public boolean isAiCameraUnrecoverable() {
        return aiCameraUnrecoverable;
    }

    /**
     * Resets the frame timestamp first, so a stale value from before recording cannot trigger a
     * restart on the first tick.
     */
    private void startCameraWatchdog() {
        if (!cameraWatchdogRunning.compareAndSet(false, true)) return;
        lastCameraFrameTimestamp = System.currentTimeMillis();
        cameraWatchdogExecutor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "ai-camera-watchdog");
            thread.setDaemon(true);
            return thread;
        });
        // The try/catch keeps the schedule alive, because a ScheduledExecutorService stops a
        // fixed-delay task after it throws.
        cameraWatchdogExecutor.scheduleWithFixedDelay(() -> {
            try {
                checkCameraFramesAndRestartPreviewIfNeeded();
            } catch (Exception e) {
                AiLog.get().e("[AiCameraHandler] camera watchdog failed: " + JSON.toJSONString(e));
            }
        }, CAMERA_WATCHDOG_INITIAL_DELAY_MS, CAMERA_WATCHDOG_PERIOD_MS, TimeUnit.MILLISECONDS);
        AiLog.get().i("[AiCameraHandler] camera watchdog started.");
    }

    private void stopCameraWatchdog() {
        // Clears the field before shutdownNow, so no other code reaches an executor that is
        // shutting down.
        if (!cameraWatchdogRunning.compareAndSet(true, false)) return;
        ScheduledExecutorService executor = cameraWatchdogExecutor;
        cameraWatchdogExecutor = null;
        if (executor != null) executor.shutdownNow();
        AiLog.get().i("[AiCameraHandler] camera watchdog stopped.");
    }

    /**
     * Called every 500 ms: does nothing while frames are under 1 s old or a restart happened under
     * 2 s ago; from 5 s of silence it reopens the device, otherwise it restarts the preview.
     */
    private void checkCameraFramesAndRestartPreviewIfNeeded() {
        if (!storeTransactionVideo.get()) return;
        long now = System.currentTimeMillis();
        long lastFrameAgeMs = now - lastCameraFrameTimestamp;
        if (lastFrameAgeMs < CAMERA_FRAME_TIMEOUT_MS) return;
        if (now - lastCameraPreviewRestartTimestamp < CAMERA_RESTART_MIN_INTERVAL_MS) return;
        if (lastFrameAgeMs >= CAMERA_REOPEN_THRESHOLD_MS) {
            // Soft preview restart is NOT recovering — escalate to a FULL USB camera reopen
            // (close/open + re-init + startPreview), a deeper recovery than stopPreview/startPreview.
            AiLog.get().e("[AiCameraHandler] no camera frames for " + lastFrameAgeMs
                    + "ms - preview restart not recovering, doing a full USB camera reopen");
            // The reopen attempt is stamped, so failed reopens are retried at most every 2 s.
            lastCameraPreviewRestartTimestamp = now;
            // A false result also comes back when another recovery holds
            // cameraPreviewRestartRunning, and that counts as a failed reopen here.
            if (reopenCameraDeviceSafely()) {
                aiCameraUnrecoverable = false; // recovered
            } else if (lastFrameAgeMs >= CAMERA_FAULT_THRESHOLD_MS) {
                aiCameraUnrecoverable = true;
                if (now - lastCameraFaultLogTimestamp >= CAMERA_FAULT_THRESHOLD_MS) {
                    lastCameraFaultLogTimestamp = now;
                    AiLog.get().e("[AiCameraHandler] AI camera UNRECOVERABLE for " + lastFrameAgeMs
                            + "ms - the machine cannot detect containers (reopen keeps failing). Out of service.");
                }
            }
            return;
        }
        AiLog.get().e("[AiCameraHandler] no camera frames for " + lastFrameAgeMs
                + "ms. Restarting camera preview. timeout=" + CAMERA_FRAME_TIMEOUT_MS
                + "ms, restartMinInterval=" + CAMERA_RESTART_MIN_INTERVAL_MS + "ms");
        // Frame age is between 1 s and 5 s here, so only the lighter stop/start restart is tried.
        restartCameraPreviewSafely();
    }

    /**
     * Full UVC camera reopen, used when stopPreview/startPreview no longer recovers the AI camera.
     * Reuses the configured surfaceView or displaySurface + frameListener.
     * Serialized via cameraPreviewRestartRunning.
     */
    private boolean reopenCameraDeviceSafely() {
        // Returns false at once if a soft restart or another reopen is already running, without
        // touching the device.
        if (!cameraPreviewRestartRunning.compareAndSet(false, true)) return false;
        try {
            try {
                ICameraDevice oldDevice = mCameraDevice;
                if (oldDevice != null) {
                    try {
                        oldDevice.stopPreview();
                    } catch (Exception e) {
                        AiLog.get().w("[AiCameraHandler.reopen] stopPreview on old device failed: " + e.getMessage());
                    }
                    mCameraDevice.close();
                }
            } catch (Exception e) {
                AiLog.get().w("[AiCameraHandler.reopen] close old device failed: " + e.getMessage());
            }
            // The field is nulled even if close threw, so the failed device is never reused.
            mCameraDevice = null;

            List<UsbDevice> usbDevices = CameraUvcManager.getCameraDevices();
            if (usbDevices == null || usbDevices.isEmpty()) {
                AiLog.get().e("[AiCameraHandler.reopen] no USB camera devices found");
                return false;
            }
            try {
                mCameraDevice = CameraUvcManager.openCamera(usbDevices.get(0));
            } catch (Exception e) {
                AiLog.get().e("[AiCameraHandler.reopen] openCamera failed: " + e.getMessage());
                return false;
            }
            if (mCameraDevice == null) {
                AiLog.get().e("[AiCameraHandler.reopen] openCamera returned null");
                return false;
            }

            initParameter(mCameraDevice);
            CameraSize[] sizes = mCameraDevice.getSupportedParameter(CameraSupportParameters.PREVIEW_SIZE);
            CameraPreviewFormat format = AiConfig.isNv21Preview()
                    ? CameraPreviewFormat.NV21 : CameraPreviewFormat.MJPEG;
            if (sizes != null && sizes.length > 0) {
                format = sizes[0].getFormat();
            }
            mCameraDevice.setPreviewSize(DEFAULT_PREVIEW_WIDTH, DEFAULT_PREVIEW_HEIGHT, format);
            // The display target is the SurfaceView when one was attached, else the raw Surface if
            // still valid; if neither is available the preview starts without a display target.
            if (surfaceView != null) {
                mCameraDevice.setDisplaySurface(surfaceView);
            } else if (displaySurface != null && displaySurface.isValid()) {
                mCameraDevice.setDisplaySurface(displaySurface);
            }
            mCameraDevice.setPreviewListener(frameListener, AiConfig.isNv21Preview()
                    ? CameraDataFormat.NV21 : CameraDataFormat.MJPEG);
            boolean started = mCameraDevice.startPreview();
            AiLog.get().w("[AiCameraHandler.reopen] full USB camera reopen done, startPreview=" + started);
            // Resetting the frame clock on success gives the reopened camera a fresh 1 s before
            // the watchdog acts again.
            if (started) lastCameraFrameTimestamp = System.currentTimeMillis();
            return started;
        } catch (Exception e) {
            AiLog.get().e("[AiCameraHandler.reopen] failed: " + JSON.toJSONString(e));
            return false;
        } finally {
            // Released in finally, so an early return or exception never blocks later recoveries.
            cameraPreviewRestartRunning.set(false);
        }
    }

    private void restartCameraPreviewSafely() {
        // Skipped silently when a reopen or restart is already running on the shared flag.
        if (!cameraPreviewRestartRunning.compareAndSet(false, true)) return;
        try {
            // Stamped before the attempt, so even a skipped or failed restart holds off the next
            // one for 2 s.
            lastCameraPreviewRestartTimestamp = System.currentTimeMillis();
            if (mCameraDevice == null) {
                AiLog.get().w("[AiCameraHandler] camera preview restart skipped: mCameraDevice is null.");
                return;
            }
            try {
                mCameraDevice.stopPreview();
            } catch (Exception e) {
                AiLog.get().w("[AiCameraHandler] stopPreview failed during watchdog restart: " + e.getMessage());
            }
            // Pauses the watchdog thread for 300 ms between stopPreview and startPreview; no other
            // check runs during that time.
            SystemClock.sleep(300);
            try {
                boolean started = mCameraDevice.startPreview();
                AiLog.get().i("[AiCameraHandler] watchdog camera preview restart result=" + started);
                // A successful start moves the stamp forward again, so the 2 s wait counts from
                // the restart, not from the attempt.
                if (started) lastCameraPreviewRestartTimestamp = System.currentTimeMillis();
            } catch (Exception e) {
                AiLog.get().e("[AiCameraHandler] startPreview failed during watchdog restart: " + JSON.toJSONString(e));
            }
        } finally {
            cameraPreviewRestartRunning.set(false);
        }
    }

    /**
     * Returns a new direct buffer holding the source's full capacity, whatever its current
     * position, ready to read from byte 0; null in gives null out.
     */
    private ByteBuffer createRewoundFrameCopy(ByteBuffer frame) {
        if (frame == null) return null;
        // A duplicate shares the bytes but has its own position and limit, so clear() here does
        // not disturb other readers of the frame.
        ByteBuffer duplicate = frame.duplicate();
        duplicate.clear();
        ByteBuffer copy = ByteBuffer.allocateDirect(duplicate.remaining());
        copy.put(duplicate);
        // flip sets limit to the bytes written and position to 0, so the consumer sees the whole
        // frame.
        copy.flip();
        return copy;
    }

    boolean firstHaveGetPermission = false;
    int cameraCount = 0;
    /** Latest-frame slot: guards nv21Data + frameTimestamp written by the frame callback. */
    private final Object mFrameLock = new Object();
    /**
     * Capture time of nv21Data, written together with it under mFrameLock; snapshot methods
     * subtract it from now to log the frame's age.
     */
    Long frameTimestamp = null;
    private final AtomicBoolean isReleased = new AtomicBoolean(false);
    private final Object releaseLock = new Object();



    /**
     * Called by the UVC driver per frame: marks the camera ready, bumps the counter and watchdog
     * clock, copies the frame, publishes it as the latest, then hands it to the pool.
     */
    IFrameListener frameListener = new IFrameListener() {
        @Override
        public void onFrame(int width, int height, ByteBuffer frame) {
            isReady = true;
            detectionCount.incrementAndGet();
            lastCameraFrameTimestamp = System.currentTimeMillis();

            // Copy the camera buffer, then hand the copy off on the pool.
            frame.rewind();
            // The copy's capacity equals the frame's remaining bytes after rewind, so the whole
            // frame is copied into memory this class owns.
            ByteBuffer buffer = ByteBuffer.allocateDirect(frame.remaining());
            buffer.put(frame);
            // Rewinds the copy so every reader starts at byte 0.
            buffer.rewind();
            final long capturedAt = System.currentTimeMillis();

            // Store the latest frame under mFrameLock.
            synchronized (mFrameLock) {
                // The same buffer object is both stored here and passed to processFrame, so
                // snapshot readers and frame jobs share it.
                nv21Data = buffer;
                frameTimestamp = capturedAt;
            }

            // Heavy work runs off the UVC callback thread; the pool discards frames when all threads are busy.
            preProcessExecutor.submit(() -> processFrame(buffer, capturedAt));
        }

        // processFrame on the callback-path pool, so the UVC callback returns immediately.
        private void processFrame(ByteBuffer buffer, long capturedAt) {
            // Single in-flight gate — drop the frame while a previous one is still processed.
            if (!isProcessing.compareAndSet(false, true)) {
                // Example: the 30th, 60th, 90th gated drop each log one warning; other drops are
                // only counted.
                int dropped = probeDroppedFrames.incrementAndGet();
                if (dropped % 30 == 0) {
                    AiLog.get().w("[AiCameraHandler] camera frame dropped (callback still busy) total=" + dropped);
                }
                return;
            }
            try {
                // Entrance 1 (boxCode 1) runs when image upload OR AI check is on.
                if (entranceStatus[0]
                        && (AiFramePolicy.Holder.get().imageUploadEnabled()
                            || AiFramePolicy.Holder.get().aiCheckEnabled())) {
                    // Upload time is measured because the whole time holds isProcessing, and every
                    // frame arriving meanwhile is dropped.
                    long uploadStartNanos = System.nanoTime();
                    uploadImgToCloud(1, buffer);
                    long uploadCostMs = (System.nanoTime() - uploadStartNanos) / 1_000_000L;
                    if (uploadCostMs > 50) {
                        AiLog.get().w("[AiCameraHandler] uploadImgToCloud " + uploadCostMs + "ms (holds isProcessing)");
                    }
                }
                // detectionTest clears this flag, so a preview test shows one frame per request.
                if (entranceStatus[1]) {
                    detectionTest(2, buffer);
                }
                // boxCode 3 frames go to submitFrame when AI check is on, or always during self-test.
                if (entranceStatus[2] && AiFramePolicy.Holder.get().aiCheckEnabled() || AiConfig.isSelfTest()) {
                    AiFramePolicy.Holder.get().submitFrame(buffer, capturedAt);
                }
                // Flag 4 is never cleared by detectionTestByCCTVV, so CCTV detection runs on every
                // processed frame while it is on.
                if (entranceStatus[3] && AiFramePolicy.Holder.get().aiCheckEnabled()) {
                    detectionTestByCCTVV(buffer);
                }
                // uploadToTomSorterPicture clears flag 5, so one sorter picture is saved per
                // request.
                if (entranceStatus[4]) {
                    uploadToTomSorterPicture(5, buffer);
                }
                // uploadErrorImage clears flag 6, so one error image is taken per request.
                if (entranceStatus[5]) {
                    uploadErrorImage(6, buffer);
                }
                if (storeTransactionVideo.get()) {
                    // The video store gets its own copy, so later rewinds of the shared buffer do
                    // not move its position.
                    ByteBuffer frameForVideo = createRewoundFrameCopy(buffer);
                    if (frameForVideo != null) AiFramePolicy.Holder.get().storeVideoFrame(frameForVideo);
                }
            } finally {
                // Released in finally, so a job that throws does not block all later frames.
                isProcessing.set(false);
            }
        }
    };

    /**
     * Public lock serialising uploadImgToCloud; other code may hold it to keep entrance 1 uploads
     * out of the way.
     */
    public final ReentrantLock imageLock = new ReentrantLock();

    /** Camera device permission state
     * @noinspection BooleanMethodIsAlwaysInverted*/
    public boolean isFirstHaveGetPermission() {
        // Overwrites firstHaveGetPermission with whether at least one UVC camera is attached right
        // now; it never asks for any permission.
        int count = getCameraCount();
        firstHaveGetPermission = count >= 1;
        return firstHaveGetPermission;
    }
    public int getCameraCount() {
        return CameraUvcManager.getCameraDevices().size();
    }

    /**
     * One-shot handler: under imageLock it re-checks the entrance flag, clears it, converts the
     * frame, saves it if upload is on, and then runs detection or reports noAiResult.
     */
    public boolean uploadImgToCloud(int entranceType, ByteBuffer nv21Data) {
        imageLock.lock();
        boolean isSave = false;
        try {
            // The re-check inside the lock lets only one caller use a given request; a caller that
            // finds the flag cleared gets false.
            if (!getEntranceStatus(entranceType)) {
                return isSave;
            }
            getInstance().setEntranceStatus(entranceType, false);
            Bitmap bitmap = AiImages.Holder.get().toBitmap(nv21Data, DEFAULT_PREVIEW_WIDTH, DEFAULT_PREVIEW_HEIGHT);
            AiLog.get().i("[System]Camera NO.1 frame capture time: " + System.currentTimeMillis());
            // Image upload and AI check are independent. The upload is gated by
            // `imageUploadEnabled`; detection is gated by `aiCheckEnabled`, and
            // without AI check noAiResult() is reported instead.
            if (AiFramePolicy.Holder.get().imageUploadEnabled()) {
                AiFramePolicy.Holder.get().saveEntranceImage(bitmap, entranceType, "");
            }
            if (AiFramePolicy.Holder.get().aiCheckEnabled()) {
                AiFramePolicy.Holder.get().detectEntranceImage(bitmap);
            } else {
                AiFramePolicy.Holder.get().noAiResult();
            }
        } finally {
            imageLock.unlock();
        }
        // Every path that passes the flag check returns true, whatever save or detection did.
        return true;
    }

    /**
     * Clears the flag before converting, so a frame arriving during conversion does not trigger a
     * second save; not guarded by imageLock.
     */
    public boolean uploadToTomSorterPicture(int entranceType, ByteBuffer nv21Data) {
        getInstance().setEntranceStatus(entranceType, false);
        Bitmap bitmap = AiImages.Holder.get().toBitmap(nv21Data, DEFAULT_PREVIEW_WIDTH, DEFAULT_PREVIEW_HEIGHT);
        AiLog.get().i("[System]uploadToTomSorterPicture frame capture time: " + System.currentTimeMillis());
        AiFramePolicy.Holder.get().saveSorterImage(bitmap, entranceType);
        return true;
    }

    /**
     * Converts first and clears the flag afterwards, then marks the camera connected and shows the
     * frame and its size on the UI thread.
     */
    public void detectionTest(int entranceType, ByteBuffer nv21Data) {
        Bitmap bitmap = AiImages.Holder.get().toBitmap(nv21Data, DEFAULT_PREVIEW_WIDTH, DEFAULT_PREVIEW_HEIGHT);
        getInstance().setEntranceStatus(entranceType, false);
        AiLog.get().i("[System]detectionTest frame capture time: " + System.currentTimeMillis());
        AiRuntime.cameraConnected();
        UIThreadHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (imageView != null && bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                    imageView.setVisibility(View.VISIBLE);
                    textView.setVisibility(View.VISIBLE);
                    textView.setText(bitmap.getWidth() + "*" + bitmap.getHeight());
                }
            }
        });
    }

    /**
     * Called only after processFrame already checked aiCheckEnabled; the second check here covers
     * direct callers and a setting that changed in between.
     */
    public void detectionTestByCCTVV(ByteBuffer nv21Data) {
        Bitmap bitmap = AiImages.Holder.get().toBitmap(nv21Data, DEFAULT_PREVIEW_WIDTH, DEFAULT_PREVIEW_HEIGHT);
        // CCTV detection gated by `aiCheckEnabled` (independent of image upload).
        if (AiFramePolicy.Holder.get().aiCheckEnabled()) {
            AiFramePolicy.Holder.get().detectCctvImage(bitmap);
        }
    }
    /**
     * One-shot: clears the flag, converts, and if upload is on saves with the "ERROR-" prefix and
     * reports the resulting path; returns true either way.
     */
    public boolean uploadErrorImage(int entranceType, ByteBuffer nv21Data){
        getInstance().setEntranceStatus(entranceType, false);
        Bitmap bitmap = AiImages.Holder.get().toBitmap(nv21Data, DEFAULT_PREVIEW_WIDTH, DEFAULT_PREVIEW_HEIGHT);
        AiLog.get().i("[System]Camera NO.1 frame capture time: "+System.currentTimeMillis());
        // errorImage upload gated by `imageUploadEnabled` (independent of AI check).
        if (AiFramePolicy.Holder.get().imageUploadEnabled()) {
            String path = AiFramePolicy.Holder.get().saveEntranceImage(bitmap, entranceType, "ERROR-");
            AiFramePolicy.Holder.get().reportErrorImagePath(path);
        }
        return true;
    }

    /**
     * Asynchronous on the AiRuntime pool: holds the handler's monitor, re-checks every 200 ms
     * until a frame exists, then passes the converted bitmap to the callback.
     */
    public void takeBitmap(OnGetBitmap callback) {
        AiLog.get().d("[AiCameraHandler] take bitmap");
        AiRuntime.pool().execute(() -> {
            try {
                synchronized (this) {
                    //Preview Screen time may be different to the time of Bitmap generation
                    while (this.nv21Data == null) {
                        // wait(200) frees the monitor while sleeping and comes back after at most
                        // 200 ms to re-check; it does not depend on any notify.
                        wait(200);
                    }
                    AiLog.get().d("[AiCameraHandler] Bitmap timestamp-difference in ms:"
                        + (System.currentTimeMillis() - frameTimestamp));
                    callback.onResult(getNv21DataBitmap());
                }
            } catch (Exception e) {
                AiLog.get().e(e.getStackTrace().toString());
                // Any exception, including an interrupt during the wait, reaches the callback as
                // null.
                callback.onResult(null);
            }
        });
    }

    /**
     * Synchronous form of takeBitmap: it blocks the calling thread until a frame exists and
     * returns null on any exception.
     */
    public Bitmap getCurrentBitmap() {
        try {
            synchronized (this) {
                //Preview Screen time may be different to the time of Bitmap generation
                while (this.nv21Data == null) {
                    wait(200);
                }
                AiLog.get().d("[AiCameraHandler.getCurrentBitmap] Bitmap timestamp-difference in ms:"
                    + (System.currentTimeMillis() - frameTimestamp));
                return getNv21DataBitmap();
            }
        } catch (Exception ex) {
            AiLog.get().e(ex.getStackTrace().toString());
            return null;
        }
    }

    /**
     * Rewinds the shared latest-frame buffer to position 0 and converts it at the default preview
     * size; returns null before the first frame.
     */
    public Bitmap getNv21DataBitmap() {
        if (this.nv21Data != null) {
            nv21Data.rewind();
            return AiImages.Holder.get().toBitmap(nv21Data, DEFAULT_PREVIEW_WIDTH, DEFAULT_PREVIEW_HEIGHT);
        } else {
            return null;
        }
    }

    /**
     * Waits on the handler's monitor until a frame converts, then writes it as JPEG under the
     * folder resolved by AiImages and calls back with the path.
     */
    public void takePicture(String fileName, String folder, OnvifDevice.OnGetSnapShotPath callback) {
        AiLog.get().d("[AiCameraHandler] take picture: " + fileName + " folder:" + folder);
        AiRuntime.pool().execute(() -> {
            try {
                synchronized (this) {
                    //Preview Screen time may be different to the time of Bitmap generation
                    Bitmap uploadBitmap = null;
                    // Loops on the conversion result, not on nv21Data, so a conversion that
                    // returns null is also retried every 200 ms.
                    while(uploadBitmap == null) {
                        uploadBitmap = this.getNv21DataBitmap();
                        if (uploadBitmap == null) {
                            wait(200);
                        }
                    }
                    AiLog.get().d("[AiCameraHandler] Picture timestamp-difference in ms:"
                        + (System.currentTimeMillis() - frameTimestamp));
                    String photoDir = AiImages.Holder.get().resolveImageDir(folder);
                    // Example: fileName "box1" gives "<resolved dir>/box1.jpg".
                    String savePath = photoDir + File.separator + fileName + ".jpg";
                    AiImages.Holder.get().saveBitmap(savePath, uploadBitmap);
                    callback.onResult(savePath);
                }
            } catch (Exception e) {
                AiLog.get().e(JSON.toJSONString(e));
                callback.onResult(null);
            }
        });
    }


    /**
     * Uses the folder name "compress".
     */
    public void snapShot(String cameraId, final OnvifDevice.OnGetSnapShotPath onGetSnapShotPath) {
        this.snapShot(cameraId, "compress", onGetSnapShotPath);
    }

    /**
     * Polls the latest frame every 200 ms without the handler's monitor, then saves it as
     * <cameraId>.jpg and calls back with that path.
     */
    public void snapShot(String cameraId, String folder, final OnvifDevice.OnGetSnapShotPath onGetSnapShotPath) {
        AiRuntime.pool().execute(() -> {
            while (nv21Data == null) {
                SystemClock.sleep(200);
            }
            // Only "USB02" maps to entrance 2; any other id, including unknown ones, maps to 1.
            int curEntranceId = cameraId.equals("USB02") ? 2 : 1;
            // Allocated once at the default preview size in ARGB_8888 for entrance 1 and kept for
            // later calls.
            if (AiCameraHandler.this.entranceOneBitmap == null && curEntranceId == 1) {
                AiCameraHandler.this.entranceOneBitmap = Bitmap.createBitmap(
                        AiCameraHandler.DEFAULT_PREVIEW_WIDTH,
                        AiCameraHandler.DEFAULT_PREVIEW_HEIGHT,
                        Bitmap.Config.ARGB_8888);
            }
            Bitmap uploadBitmap = getNv21DataBitmap();
            String photoDir = AiImages.Holder.get().resolveImageDir(folder);
            String savePath = photoDir + File.separator + cameraId + ".jpg";
            AiImages.Holder.get().saveBitmap(savePath, uploadBitmap);
            onGetSnapShotPath.onResult(savePath);
        });
    }

    /**
     * Different product IDs mean different cameras. With equal product IDs they differ only when
     * the first device has a serial that does not equal the second's; a null serial counts as the
     * same camera. A null otherDevice counts as different.
     */
    private boolean checkTheCameraIdIsNotSame(UsbDevice device, UsbDevice otherDevice) {
        // Example: equal product IDs, serials "A" and "B" gives true; serial null on the first
        // device gives false.
        if (otherDevice == null) return true;
        if (device.getProductId() != otherDevice.getProductId()) {
            return true;
        } else return device.getSerialNumber() != null && !device.getSerialNumber().equals(otherDevice.getSerialNumber());
    }

    /**
     * Matches on product ID 1 or 2, or on serial "01", "001" or "0001"; a null device, no match,
     * or any exception while reading the IDs gives false.
     */
    private boolean isCorrectDev(UsbDevice device) {
        if (device == null) {
            return false;
        }
        try {
            // 通过设备的 PID（产品 ID）进行匹配
            if (device.getProductId() == 1 || device.getProductId() == 2) {
                return true;
            }
            // 或者通过设备的序列号进行匹配
            if (device.getSerialNumber() != null) {
                if (device.getSerialNumber().equals("01") || device.getSerialNumber().equals("001") || device.getSerialNumber().equals("0001")) {
                    return true;
                }
            }
        } catch (Exception e) {
            AiLog.get().i("[System]AI Camera  error: "+e.getMessage() );
        }

        return false;
    }

    //判断是否已授权
    private boolean hasCameraPermission() {
        // Needs mainActivity to be set; openOnSurface clears it to null.
        return ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestCameraPermission() {
        // Launches the CAMERA runtime permission request; requestCameraPermissionLauncher must
        // already be registered or this call throws.
        requestCameraPermissionLauncher.launch(Manifest.permission.CAMERA);
    }

}
