/*
 * Shows a live preview from the first attached UVC camera, decodes each MJPEG frame into a Bitmap
 * and feeds it to the shared ZTL_YoloV8_infer detector, whose mask results are drawn into an
 * ImageView. Opening the camera runs on one background thread after a camera permission check.
 * Frames fan out to a bounded worker pool, and each hand-off to the detector and each view update
 * happens on the UI thread. Six sliders map progress onto ranges the device reports, a text view
 * cycles the display transform, and a one-second timer logs how many detection callbacks arrived.
 * onDestroy sets a volatile flag that background steps check, so late work stops before it touches
 * the closed camera.
 */
package com.caltevex.velrabex.activity;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.brametec.rknn_yolov5.YoloDetector;
import com.caltevex.velrabex.R;
import com.caltevex.velrabex.handler.AiCameraHandler;
import com.caltevex.velrabex.handler.AppConfigHandler;
import com.caltevex.velrabex.utils.ZTL_YoloV8_infer;
import com.dalvanix.uvc.CameraUvcManager;
import com.dalvanix.uvc.camera.ICameraDevice;
import com.dalvanix.uvc.mode.IntRange;
import com.dalvanix.uvc.state.CameraDataFormat;
import com.dalvanix.uvc.state.CameraParameter;
import com.dalvanix.uvc.state.CameraPreviewFormat;
import com.dalvanix.uvc.state.CameraSupportParameters;
import com.dalvanix.uvc.state.DisplayTransformState;

import eu.velrabex.base.logging.RvmLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import caltevex.velrabex.base.utils.ImageUtil;
import caltevex.velrabex.base.utils.MjpegToBitmapUtils;

/**
 * Owns the camera device, the two executors, the detection timer and the slider ranges. All of
 * them are created or filled during onCreate and the background open step, and they are released
 * in onDestroy.
 */
public class CameraActivity extends AppCompatActivity {

    private SurfaceView surfaceView;
    /**
     * A single thread, so device enumeration, opening and configuration run one at a time and off
     * the UI thread. onDestroy shuts it down.
     */
    private ExecutorService backgroundExecutor;
    /**
     * Registered from onCreate. The Activity Result API requires a launcher to be registered
     * before the activity is started, which is why registration cannot wait until the permission
     * is first needed.
     */
    private ActivityResultLauncher<String> permissionCall;
    /**
     * Assigned only at the end of the background open step, after the device has been configured,
     * and cleared in onDestroy. onStart, onStop, the sliders and the rotation click each check it
     * for null first.
     */
    private ICameraDevice mCameraDevice;
    /**
     * addFrame passes these sizes to ImageUtil.byteBufferToBitmap. checkAndOpenCamera sets the
     * same 1920x1080 preview size as literals, so changing these fields does not change the size
     * the camera is asked for.
     */
    public static Integer DEFAULT_PREVIEW_WIDTH = 1920;
    public static Integer DEFAULT_PREVIEW_HEIGHT = 1080;
    private Handler mainHandler;
    private ImageView imageView;
    /**
     * Volatile because onDestroy writes it on the UI thread, while the background executor and
     * postToMainThread read it from other threads.
     */
    private volatile boolean isActivityDestroyed = false;
    private TextView tvExposureValue, tvBrightnessValue, tvContrastValue, tvGainValue, tvSaturationValue, tvWhiteBalanceValue;
    /**
     * Filled by initCameraParameters. A null range means the device did not report that parameter;
     * the matching slider then ignores user changes and skips its initial sync.
     */
    private IntRange mExposureRange, mBrightnessRange, mContrastRange, mGainRange, mSaturationRange, mWhiteBalanceRange;
    /**
     * Two core threads, a 30-slot queue and up to eight threads. Under ThreadPoolExecutor rules,
     * threads beyond the core two start only once the queue is full. When eight threads are busy
     * and 30 frames are waiting, DiscardOldestPolicy drops the longest-waiting task and queues the
     * new one, so backlog sheds old frames rather than new ones.
     */
    private final ExecutorService frameProcessExecutor = new ThreadPoolExecutor(
            2,
            8,
            60L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(30),
            new ThreadFactory() {
                // Starts at 1, so the workers are named frame-process-thread-1,
                // frame-process-thread-2 and so on.
                private final AtomicInteger count = new AtomicInteger(1);
                @Override public Thread newThread(Runnable r) {
                    return new Thread(r, "frame-process-thread-" + count.getAndIncrement());
                }
            },
            new ThreadPoolExecutor.DiscardOldestPolicy() // 丢弃最旧的任务
    );
    /**
     * Read and written only inside the runOnUiThread block of onNewDataReceived, so it needs no
     * synchronization.
     */
    private boolean firstFrameSaved = false;
    private Timer detectionTimer;
    /**
     * Atomic because the detection callback increments it while the Timer thread reads and resets
     * it.
     */
    private AtomicInteger detectionCount = new AtomicInteger(0);
    /**
     * Registered with the detector in initViews. Every callback is counted once, even when masks
     * is null. The ImageView is updated through runOnUiThread because this code does not fix which
     * thread delivers the callback.
     */
    ZTL_YoloV8_infer.OnDetectionListener listener = new ZTL_YoloV8_infer.OnDetectionListener() {
        @Override
        public void onDetection(Bitmap masks, List<YoloDetector.DetectionInfo> detectionInfo, List<Bitmap> leaf_mask_list, Long time) {
            // 1. 累加检测次数
            detectionCount.incrementAndGet();

            // 2. 处理传入的Bitmap并更新UI
            runOnUiThread(() -> {
                // Only the mask bitmap is displayed; detectionInfo, leaf_mask_list and time are
                // not used here.
                if (masks != null) {
                    // 直接将当前帧的Bitmap设置到ImageView上显示
                    imageView.setImageBitmap(masks);
                } else {
                    Log.e("CameraActivity", "Bitmap转换失败");
                }
            });
        }
    };

    // 显示方向序号（0-11循环）
    private int currentRotation = 0;
    /**
     * Each debounced click on this view advances currentRotation and pushes the matching display
     * transform to the camera.
     */
    private TextView tvDisplay;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before initViews calls findViewById.
        setContentView(R.layout.activity_camera);
        Log.i("TAG", "onCreate: 213123" );
        initViews();
        initBackgroundExecutorAndHandler();
        registerPermissionLauncher();
        initEvent();
        // Runs after initViews, because surfaceView would still be null before it.
        AiCameraHandler.getInstance().initAiObject(this, surfaceView);
        // The lambda runs on the UI thread through surfaceView's message queue, 1400 ms after
        // onCreate.
        surfaceView.postDelayed(() -> {
            AiCameraHandler.getInstance().openAndCloseAiCamera(CameraActivity.this, true);
        },1400);
    }

    private void initViews() {
        surfaceView = findViewById(R.id.surfaceView);
        imageView = findViewById(R.id.imageView);
        tvDisplay = findViewById(R.id.tv_display);
        // The detector is initialized before its listener is set at the end of this method and
        // before any frame can reach addFrame.
        ZTL_YoloV8_infer.getInstance().init(CameraActivity.this);

        AiCameraHandler.getInstance().setEntranceStatus(3, true);
        AppConfigHandler.getInstance().setCheckConditions(new boolean[]{true, true, true, true});
        // Logging starts here, before any camera is open, so the first entries report 0 per
        // second.
        printDetectionCountPeriodically();
        ZTL_YoloV8_infer.getInstance().setOnDetectionListener(listener);
    }

    private void initBackgroundExecutorAndHandler() {
        backgroundExecutor = Executors.newSingleThreadExecutor();
        // Bound to the main looper, so posted tasks run on the UI thread whatever thread posts
        // them.
        mainHandler = new Handler(Looper.getMainLooper());
    }


    private void registerPermissionLauncher() {
        permissionCall = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>() {
            @Override
            public void onActivityResult(Boolean isGranted) {
                // A grant posts checkAndOpenCamera to the UI queue. It checks the permission
                // again, which now passes, and moves on to the background open.
                if (isGranted) {
                    surfaceView.post(() -> checkAndOpenCamera());
                } else {
                    // A denial only shows a toast. Calling checkAndOpenCamera again relaunches the
                    // request.
                    Toast.makeText(CameraActivity.this, "请检查摄像头权限", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Static, so one timestamp is shared by every view wired through singleClick and by every
     * instance of this activity. An accepted click on one view suppresses clicks on any other view
     * for the interval.
     */
    private static long lastClickTime = 0L;  // 上次点击时间
    private static final long CLICK_INTERVAL = 500 ;  // 防抖时间间隔（毫秒）
    /**
     * 防暴力点击（防抖动）
     */
    public static void singleClick(@NonNull View view, final View.OnClickListener onClickListener) {
        view.setOnClickListener(v -> {
            long curClickTime = System.currentTimeMillis();
            // The comparison is strict. With an accepted click at 1000 ms, clicks at 1400 ms (gap
            // 400) and 1500 ms (gap 500) are dropped and a click at 1600 ms (gap 600) goes
            // through; dropped clicks do not move lastClickTime.
            if ((curClickTime - lastClickTime) > CLICK_INTERVAL) {
                lastClickTime = curClickTime;
                onClickListener.onClick(v);
            }
        });
    }

    private void initEvent() {
        singleClick(tvDisplay, v -> {
            // 方向序号递增
            currentRotation += 1;
            // 超过11时重置为0
            if (currentRotation > 11) {
                // The index cycles 0, 1, …, 11, 0.
                currentRotation = 0;
            }
            // 设置UVC显示变换
            if (null != mCameraDevice) {
                // Sent only while a device is open. With no device, the index still advances but
                // nothing reaches the camera.
                mCameraDevice.setParameter(CameraParameter.DISPLAY_TRANSFORM, DisplayTransformState.orientationToState(currentRotation));

            }
        });
    }
    /**
     * 检查并打开摄像头（核心逻辑移到后台线程）
     */
    private void checkAndOpenCamera() {
        // Without permission, this launches the request and returns. The launcher callback calls
        // back in here after a grant.
        if (!checkCameraPermission()) {
            // 无权限则申请权限
            permissionCall.launch(android.Manifest.permission.CAMERA);
            return;
        }


        Log.i("TAG", "checkAndOpenCamera: 111" );
        // 核心逻辑放到后台线程处理（设备枚举、打开摄像头为耗时操作）
        backgroundExecutor.submit(new Runnable() {
            @Override
            public void run() {
                // 检查Activity是否已销毁（避免销毁后继续执行后台任务）

                Log.i("TAG", "checkAndOpenCamera: 222" );
                // First of two destroy checks. A task queued before onDestroy may still start,
                // because shutdownNow does not remove a task that is already running.
                if (isActivityDestroyed) {
                    return;
                }
                // 1. 获取UVC摄像头列表
                List<UsbDevice> cameraDevices = CameraUvcManager.getCameraDevices();
                // A null or empty device list ends the attempt after a log line; nothing retries.
                if (cameraDevices == null || cameraDevices.isEmpty()) {
                    postToMainThread(() -> Log.d("CameraActivity", "未检测到UVC摄像头"));
                    return;
                }

                // 2. 打开第一个UVC摄像头
                ICameraDevice cameraDevice;
                try {
                    // Only the first enumerated device is opened. An exception is logged through
                    // the main thread and ends the attempt.
                    cameraDevice = CameraUvcManager.openCamera(cameraDevices.get(0));
                } catch (Exception e) {
                    postToMainThread(() -> Log.e("CameraActivity", "打开摄像头失败", e));
                    return;
                }

                // 3. 空值校验，避免NPE
                if (cameraDevice == null) {
                    postToMainThread(() -> Log.d("CameraActivity", "摄像头初始化失败"));
                    return;
                }

                // Runs before setPreviewSize, so the current values it logs are the device's
                // values before this method configures it.
                initCameraParameters(cameraDevice);
                // 4. 配置摄像头参数（后台线程执行）
                if (isActivityDestroyed) {
                    return;
                }

                cameraDevice.getSupportedParameter(CameraSupportParameters.PREVIEW_SIZE);

                // MJPEG at 1920x1080, which matches the format the preview listener below asks for
                // and the decoding in onNewDataReceived.
                cameraDevice.setPreviewSize(1920, 1080, CameraPreviewFormat.MJPEG);
                Log.i("TAG", "checkAndOpenCamera: 3333" );
                cameraDevice.setDisplaySurface(surfaceView);
                // The callback only queues work and returns. MJPEG decoding and everything after
                // it runs on the frame pool, and under backlog the pool drops the oldest waiting
                // frame.
                cameraDevice.setPreviewListener((width, height, buffer) -> {
                    frameProcessExecutor.execute(() -> onNewDataReceived(buffer));
                }, CameraDataFormat.MJPEG);
                // 启动预览（需在主线程执行，通过post切换）
                surfaceView.postDelayed(cameraDevice::startPreview, 400);
                // Published last, so other code sees the device only after it is configured. The
                // startPreview posted above is bound to the local cameraDevice, not to this field.
                mCameraDevice = cameraDevice;
            }
        });
    }

    private void onNewDataReceived(ByteBuffer byteBuffer) {
        // Decoding runs on a frame-pool thread and gives null when the conversion fails.
        Bitmap mBitmap = MjpegToBitmapUtils.getInstance().convertByteBufferToBitmap(byteBuffer);
        // The detector hand-off, the first-frame save and its toast all run on the UI thread. The
        // timestamp is taken at that point, not when the frame was captured.
        runOnUiThread(() -> {
           if (mBitmap != null) {
                long currentTime = System.currentTimeMillis();
                ZTL_YoloV8_infer.getInstance().addFrame(mBitmap, currentTime);
                // firstFrameSaved is set after the first decoded frame, so only that one frame is ever
                // written to disk per activity instance.
                if (!firstFrameSaved) {
                    // The current time in milliseconds becomes the name stem; see
                    // saveImageToPrivateDir for the final file name.
                    saveImageToPrivateDir(mBitmap, System.currentTimeMillis() + "");
                    firstFrameSaved = true;
                }
            } else {
                Log.e("CameraActivity", "Bitmap转换失败");
            }
        });
    }

    /**
     *
     * @param bitmap  要保存的Bitmap对象
     * @param filename 保存的文件名
     * @return 保存后的绝对路径，失败时返回null
     */
    private String saveImageToPrivateDir(Bitmap bitmap, String filename) {
        // 私有目录的Pictures文件夹
        File directory = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // 注意：如果无法获取外部存储目录（如无SD卡），可通过以下备选方案获取内部存储目录
        if (directory == null) {
            // Falls back to a Pictures folder under the internal files directory when external app
            // storage is unavailable.
            directory = new File(getFilesDir(), Environment.DIRECTORY_PICTURES);
        }

        // 确保目录存在
        if (!directory.exists()) {
            // The mkdirs result is not checked. If the folder is still missing, FileOutputStream
            // throws FileNotFoundException, an IOException, which the catch below handles.
            directory.mkdirs();
        }

        // A filename argument of "123" gives error_123.jpg inside the chosen directory.
        String fileName = "error_" + filename + ".jpg";
        File file = new File(directory, fileName);
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(file);
            // Encodes as JPEG at quality 90 straight into the file stream.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.flush();
            String absolutePath = file.getAbsolutePath();
            Log.d("TAG", "saveImageToPrivateDir: " + absolutePath);
            // Toast needs a looper thread; the only caller shown runs this method on the UI
            // thread.
            Toast.makeText(this, "图片保存到私有目录：" + absolutePath, Toast.LENGTH_SHORT).show();
            return absolutePath;
        } catch (IOException e) {
            // On failure, the error is logged, a toast is shown and control falls through to
            // return null.
            RvmLogger.e("Exception:", e);
            Toast.makeText(this, "私有目录保存失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
        } finally {
            if (fos != null) {
                try {
                    // Closing happens in finally, so the stream is released on success and on
                    // failure alike.
                    fos.close();
                } catch (IOException e) {
                    RvmLogger.e("Exception:", e);
                }
            }
        }
        return null;
    }
    /**
     * Copies the buffer's readable bytes into an exactly sized direct buffer, decodes it at
     * DEFAULT_PREVIEW_WIDTH x DEFAULT_PREVIEW_HEIGHT and passes the Bitmap to the detector with
     * the caller's timestamp. A null buffer, a failed decode or a recycled Bitmap returns
     * silently.
     */
    public void addFrame(ByteBuffer buffer, long timestamp) {
        if (buffer == null) {
            return;
        }

        // 调整buffer指针到起始位置，确保从头开始读取
        buffer.rewind();

        // 计算有效数据的长度（limit - position）
        int dataSize = Math.min(buffer.remaining(), buffer.remaining());

        // 创建一个新的直接缓冲区，只存储有效数据
        ByteBuffer directBuffer = ByteBuffer.allocateDirect(dataSize);
        // After the rewind, dataSize is the buffer's limit. With a limit of 5000, a 5000-byte
        // direct buffer is allocated.
        directBuffer.clear();

        // 复制数据到直接缓冲区（只复制有效部分）
        ByteBuffer slicedBuffer = buffer.slice();
        // The slice starts at position 0 and shares the source's content. Limiting it to dataSize
        // means put copies exactly those bytes without changing the source buffer's own position.
        slicedBuffer.limit(dataSize);
        directBuffer.put(slicedBuffer);
        // put left the position at dataSize; rewinding resets it to 0 so the decoder reads from
        // the first byte.
        directBuffer.rewind();

        // 现在转换时只使用我们新创建的、精确大小的直接缓冲区
        Bitmap bitmap = ImageUtil.byteBufferToBitmap(directBuffer, DEFAULT_PREVIEW_WIDTH, DEFAULT_PREVIEW_HEIGHT);

        if (bitmap == null) {
            return;
        }

        // A recycled Bitmap cannot be drawn or read, so it is not passed on.
        if (bitmap.isRecycled()) {
            return;
        }

        ZTL_YoloV8_infer.getInstance().addFrame(bitmap, timestamp);
    }

    public void stopPreview(View view) {
        // The method reference is bound at once to the current mCameraDevice, so the field must be
        // non-null when this is called. The stop itself runs 400 ms later on the UI thread.
        surfaceView.postDelayed(mCameraDevice::stopPreview, 400);
    }

    public void startPreview(View view) {
        // Same rule as stopPreview: mCameraDevice must be set when this is called, and the start
        // runs 400 ms later.
        surfaceView.postDelayed(mCameraDevice::startPreview, 400);
    }

    // 检查摄像头权限
    private boolean checkCameraPermission() {
        // Compared against PERMISSION_GRANTED, so any other result counts as not granted.
        return checkSelfPermission(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }


    /**
     * 初始化摄像头参数配置
     */
    private void initCameraParameters(ICameraDevice cameraDevice) {
        // 1. 获取并打印支持的参数（方便调试设备支持的功能）
        cameraDevice.getSupportedParameter(CameraSupportParameters.PREVIEW_SIZE);
        // 自动曝光支持（布尔值参数）
        Boolean autoExposure = cameraDevice.getSupportedParameter(CameraSupportParameters.AUTO_EXPOSURE);
        // Each supported-parameter query is logged as it is read. The range queries print a
        // fallback label when the device gives no range.
        Log.i("TAG", "自动曝光支持:" + autoExposure);
        // 曝光度范围（IntRange）
        IntRange exposureRange = cameraDevice.getSupportedParameter(CameraSupportParameters.EXPOSURE);
        Log.i("TAG", "曝光度范围:" + (exposureRange != null ? exposureRange : "不支持"));

        // 人脸检测支持
        Boolean faceDetect = cameraDevice.getSupportedParameter(CameraSupportParameters.FACE_DETECT);
        Log.i("TAG", "人脸检测支持:" + faceDetect);

        // 亮度范围
        IntRange brightnessRange = cameraDevice.getSupportedParameter(CameraSupportParameters.BRIGHTNESS);
        Log.i("TAG", "亮度范围:" + (brightnessRange != null ? brightnessRange : "不支持"));

        // 对比度范围
        IntRange contrastRange = cameraDevice.getSupportedParameter(CameraSupportParameters.CONTRAST);
        Log.i("TAG", "对比度范围:" + (contrastRange != null ? contrastRange : "不支持"));

        // 增益值范围
        IntRange gainRange = cameraDevice.getSupportedParameter(CameraSupportParameters.GAIN);
        Log.i("TAG", "增益值范围:" + (gainRange != null ? gainRange : "不支持"));

        // 饱和度范围
        IntRange saturationRange = cameraDevice.getSupportedParameter(CameraSupportParameters.SATURATION);
        Log.i("TAG", "饱和度范围:" + (saturationRange != null ? saturationRange : "不支持"));

        // 缩放范围
        IntRange zoomRange = cameraDevice.getSupportedParameter(CameraSupportParameters.ZOOM);
        Log.i("TAG", "缩放范围:" + (zoomRange != null ? zoomRange : "不支持"));

        // 焦距范围
        IntRange focusRange = cameraDevice.getSupportedParameter(CameraSupportParameters.FOCUS);
        Log.i("TAG", "焦距范围:" + (focusRange != null ? focusRange : "不支持"));

        // 白平衡支持（IntRange）
        IntRange whiteBalanceRange = cameraDevice.getSupportedParameter(CameraSupportParameters.WHITE_BALANCE);
        Log.i("TAG", "白平衡支持:" + (whiteBalanceRange != null ? whiteBalanceRange : "不支持"));

        // 场景模式支持（范围）
        IntRange sceneModes = cameraDevice.getSupportedParameter(CameraSupportParameters.SCENE_MODE);
        Log.i("TAG", "场景模式支持:" + (sceneModes != null ? sceneModes : "不支持"));

        // 隐私模式支持
        Boolean privacy = cameraDevice.getSupportedParameter(CameraSupportParameters.PRIVACY);
        Log.i("TAG", "隐私模式支持:" + privacy);

        // 自动白平衡支持
        Boolean autoWhiteBalance = cameraDevice.getSupportedParameter(CameraSupportParameters.AUTO_WHITE_BALANCE);
        Log.i("TAG", "自动白平衡支持:" + autoWhiteBalance);

        // hue（色调）范围（IntRange）
        IntRange hueRange = cameraDevice.getSupportedParameter(CameraSupportParameters.HUE);
        Log.i("TAG", "hue支持:" + (hueRange != null ? hueRange : "不支持"));

        // 打印当前设置的参数值
        Object currentPreviewSize = cameraDevice.getParameter(CameraParameter.PREVIEW_SIZE);
        // Values read here are the device's current settings at open time.
        Log.i("TAG", "当前分辨率:" + (currentPreviewSize != null ? currentPreviewSize : "未知"));

        // 打印当前可获取的参数值
        Log.i("TAG", "自动曝光模式:" + cameraDevice.getParameter(CameraParameter.AUTO_EXPOSURE));
        Log.i("TAG", "曝光度:" + cameraDevice.getParameter(CameraParameter.EXPOSURE));
        Log.i("TAG", "亮度:" + cameraDevice.getParameter(CameraParameter.BRIGHTNESS));
        Log.i("TAG", "对比度:" + cameraDevice.getParameter(CameraParameter.CONTRAST));
        Log.i("TAG", "增益值:" + cameraDevice.getParameter(CameraParameter.GAIN));
        Log.i("TAG", "饱和度:" + cameraDevice.getParameter(CameraParameter.SATURATION));
        Log.i("TAG", "缩放:" + cameraDevice.getParameter(CameraParameter.ZOOM));

        // 保存范围信息
        mExposureRange = cameraDevice.getSupportedParameter(CameraSupportParameters.EXPOSURE);
        // The ranges are queried again and stored in the fields the slider listeners read. A null
        // result leaves that slider inactive.
        mBrightnessRange = cameraDevice.getSupportedParameter(CameraSupportParameters.BRIGHTNESS);
        mContrastRange = cameraDevice.getSupportedParameter(CameraSupportParameters.CONTRAST);
        mGainRange = cameraDevice.getSupportedParameter(CameraSupportParameters.GAIN);
        mSaturationRange = cameraDevice.getSupportedParameter(CameraSupportParameters.SATURATION);
        mWhiteBalanceRange = cameraDevice.getSupportedParameter(CameraSupportParameters.WHITE_BALANCE);

        // 初始化SeekBar监听器
        initSeekBarListeners();
    }

    /**
     * 初始化滑动条监听器
     */
    private void initSeekBarListeners() {
        // 获取控件
        SeekBar exposureSeekBar = findViewById(R.id.seekBar_exposure);
        // The value labels are kept in fields so the listeners can update them after each change.
        tvExposureValue = findViewById(R.id.tv_exposure_value);
        SeekBar brightnessSeekBar = findViewById(R.id.seekBar_brightness);
        tvBrightnessValue = findViewById(R.id.tv_brightness_value);
        SeekBar contrastSeekBar = findViewById(R.id.seekBar_contrast);
        tvContrastValue = findViewById(R.id.tv_contrast_value);
        SeekBar gainSeekBar = findViewById(R.id.seekBar_gain);
        tvGainValue = findViewById(R.id.tv_gain_value);
        SeekBar saturationSeekBar = findViewById(R.id.seekBar_saturation);
        tvSaturationValue = findViewById(R.id.tv_saturation_value);
        SeekBar whiteBalanceSeekBar = findViewById(R.id.seekBar_white_balance);
        tvWhiteBalanceValue = findViewById(R.id.tv_white_balance_value);

        // 曝光度滑动条
        exposureSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The fromUser test keeps the programmatic setProgress calls in
                // initSeekBarInitialProgress from writing back to the camera. The upper bound here
                // is the literal 200, not the device range's max; with a range min of 1 and
                // progress 50, the value is 1 + 199 × 0.5 = 100.5, cast to 100.
                if (fromUser && mCameraDevice != null && mExposureRange != null) {
                    int min = mExposureRange.min;
                    int max = 200;
                    int value = calculateParamValue(min, max, progress);

                    mCameraDevice.setParameter(CameraParameter.EXPOSURE, value);
                    tvExposureValue.setText(String.valueOf(value));
                    Log.d("CameraParams", "曝光度已设置：" + value);
                }
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // 亮度滑动条
        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Maps progress onto the device range. For a range of -64..64 and progress 25, the
                // value is -64 + 128 × 0.25 = -32.
                if (fromUser && mCameraDevice != null && mBrightnessRange != null) {
                    int min = mBrightnessRange.min;
                    int max = mBrightnessRange.max;
                    int value = calculateParamValue(min, max, progress);

                    mCameraDevice.setParameter(CameraParameter.BRIGHTNESS, value);
                    tvBrightnessValue.setText(String.valueOf(value));
                    Log.d("CameraParams", "亮度已设置：" + value);
                }
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // 对比度滑动条
        contrastSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Same mapping as brightness, using the contrast range reported at open time.
                if (fromUser && mCameraDevice != null && mContrastRange != null) {
                    int min = mContrastRange.min;
                    int max = mContrastRange.max;
                    int value = calculateParamValue(min, max, progress);

                    mCameraDevice.setParameter(CameraParameter.CONTRAST, value);
                    tvContrastValue.setText(String.valueOf(value));
                    Log.d("CameraParams", "对比度已设置：" + value);
                }
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // 增益值滑动条
        gainSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Same mapping, using the gain range; the label shows the value that was sent, not
                // one read back from the device.
                if (fromUser && mCameraDevice != null && mGainRange != null) {
                    int min = mGainRange.min;
                    int max = mGainRange.max;
                    int value = calculateParamValue(min, max, progress);

                    mCameraDevice.setParameter(CameraParameter.GAIN, value);
                    tvGainValue.setText(String.valueOf(value));
                    Log.d("CameraParams", "增益值已设置：" + value);
                }
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // 饱和度滑动条
        saturationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Same mapping, using the saturation range.
                if (fromUser && mCameraDevice != null && mSaturationRange != null) {
                    int min = mSaturationRange.min;
                    int max = mSaturationRange.max;
                    int value = calculateParamValue(min, max, progress);

                    mCameraDevice.setParameter(CameraParameter.SATURATION, value);
                    tvSaturationValue.setText(String.valueOf(value));
                    Log.d("CameraParams", "饱和度已设置：" + value);
                }
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // 白平衡滑动条
        whiteBalanceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Same mapping, using the white balance range.
                if (fromUser && mCameraDevice != null && mWhiteBalanceRange != null) {
                    int min = mWhiteBalanceRange.min;
                    int max = mWhiteBalanceRange.max;
                    int value = calculateParamValue(min, max, progress);

                    mCameraDevice.setParameter(CameraParameter.WHITE_BALANCE, value);
                    tvWhiteBalanceValue.setText(String.valueOf(value));
                    Log.d("CameraParams", "白平衡已设置：" + value);
                }
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // 初始化进度条状态
        initSeekBarInitialProgress(
                exposureSeekBar, tvExposureValue,
                brightnessSeekBar, tvBrightnessValue,
                contrastSeekBar, tvContrastValue,
                gainSeekBar, tvGainValue,
                saturationSeekBar, tvSaturationValue,
                whiteBalanceSeekBar, tvWhiteBalanceValue
        );
    }

    /**
     * 初始化进度条的初始状态，确保显示值与实际参数匹配
     */
    private void initSeekBarInitialProgress(Object... viewPairs) {
        // Expects views in pairs of SeekBar then TextView, in the fixed order exposure,
        // brightness, contrast, gain, saturation, white balance (indices 0 to 11). It returns
        // without touching any view when no device is set or the argument count is odd.
        if (mCameraDevice == null || viewPairs.length % 2 != 0) return;

        // 曝光度初始化
        SeekBar seekBarExposure = (SeekBar) viewPairs[0];
        TextView tvExposure = (TextView) viewPairs[1];
        if (mExposureRange != null) {
            // The cast expects getParameter to return an Integer for this parameter.
            Integer currentExposure = (Integer) mCameraDevice.getParameter(CameraParameter.EXPOSURE);
            int progress = calculateProgress(
                    mExposureRange.min,
                    mExposureRange.max,
                    currentExposure
            );
            // A programmatic setProgress reaches onProgressChanged with fromUser false, so the
            // listener does not send this value back to the camera.
            seekBarExposure.setProgress(progress);
            tvExposure.setText(String.valueOf(currentExposure));
        }

        // 亮度初始化
        SeekBar seekBarBrightness = (SeekBar) viewPairs[2];
        TextView tvBrightness = (TextView) viewPairs[3];
        if (mBrightnessRange != null) {
            Integer currentBrightness = (Integer) mCameraDevice.getParameter(CameraParameter.BRIGHTNESS);
            int progress = calculateProgress(
                    mBrightnessRange.min,
                    mBrightnessRange.max,
                    currentBrightness
            );
            seekBarBrightness.setProgress(progress);
            tvBrightness.setText(String.valueOf(currentBrightness));
        }

        // 对比度初始化
        SeekBar seekBarContrast = (SeekBar) viewPairs[4];
        TextView tvContrast = (TextView) viewPairs[5];
        if (mContrastRange != null) {
            Integer currentContrast = (Integer) mCameraDevice.getParameter(CameraParameter.CONTRAST);
            int progress = calculateProgress(
                    mContrastRange.min,
                    mContrastRange.max,
                    currentContrast
            );
            seekBarContrast.setProgress(progress);
            tvContrast.setText(String.valueOf(currentContrast));
        }

        // 增益值初始化
        SeekBar seekBarGain = (SeekBar) viewPairs[6];
        TextView tvGain = (TextView) viewPairs[7];
        if (mGainRange != null) {
            Integer currentGain = (Integer) mCameraDevice.getParameter(CameraParameter.GAIN);
            int progress = calculateProgress(
                    mGainRange.min,
                    mGainRange.max,
                    currentGain
            );
            seekBarGain.setProgress(progress);
            tvGain.setText(String.valueOf(currentGain));
        }

        // 饱和度初始化
        SeekBar seekBarSaturation = (SeekBar) viewPairs[8];
        TextView tvSaturation = (TextView) viewPairs[9];
        if (mSaturationRange != null) {
            Integer currentSaturation = (Integer) mCameraDevice.getParameter(CameraParameter.SATURATION);
            int progress = calculateProgress(
                    mSaturationRange.min,
                    mSaturationRange.max,
                    currentSaturation
            );
            seekBarSaturation.setProgress(progress);
            tvSaturation.setText(String.valueOf(currentSaturation));
        }

        // 白平衡初始化
        SeekBar seekBarWhiteBalance = (SeekBar) viewPairs[10];
        TextView tvWhiteBalance = (TextView) viewPairs[11];
        if (mWhiteBalanceRange != null) {
            Integer currentWhiteBalance = (Integer) mCameraDevice.getParameter(CameraParameter.WHITE_BALANCE);
            int progress = calculateProgress(
                    mWhiteBalanceRange.min,
                    mWhiteBalanceRange.max,
                    currentWhiteBalance
            );
            seekBarWhiteBalance.setProgress(progress);
            tvWhiteBalance.setText(String.valueOf(currentWhiteBalance));
        }
    }

    /**
     * 根据滑块进度（0-100）计算参数实际值
     */
    private int calculateParamValue(int min, int max, int progress) {
        // Equal bounds return min, which also covers a range with only one value.
        if (min == max) {
            return min;
        }
        // Uses float scaling, and the int cast truncates toward zero. For min -64, max 64 and
        // progress 30, the result is -64 + 38.4 = -25.6, which becomes -25; for min 0, max 10 and
        // progress 33, it is 3.3, which becomes 3.
        return (int) (min + (max - min) * (progress / 100f));
    }

    /**
     * 根据实际参数值计算滑块进度（0-100）
     */
    private int calculateProgress(int min, int max, int value) {
        // Equal bounds return 0, which also keeps the division below from dividing by zero.
        if (min == max) return 0;
        int clampedValue = Math.max(min, Math.min(max, value)); // 确保值在范围内
        // The value is clamped first, so out-of-range readings land at 0 or 100. For min -64, max
        // 64 and value 0, the result is 64 × 100 / 128 = 50; a value of 200 clamps to 64 and gives
        // 100.
        return (int) ((clampedValue - min) * 100.0F / (max - min));
    }

    private void postToMainThread(Runnable task) {
        // Once the activity is destroyed, the task is dropped rather than run or queued.
        if (isActivityDestroyed) {
            return;
        }
        // On the main thread the task runs inline; from any other thread it is posted to the main
        // looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            mainHandler.post(task);
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        // The preview resumes when the activity becomes visible again. On the first start no
        // device is open yet, so nothing happens.
        if (mCameraDevice != null) {
            mCameraDevice.startPreview();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mCameraDevice != null) {
            // The preview pauses while the activity is not visible; the device stays open until
            // onDestroy.
            mCameraDevice.stopPreview();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Set before anything is released, so background steps and postToMainThread that check it
        // stop early.
        isActivityDestroyed = true;
        // 关闭摄像头
        if (mCameraDevice != null) {
            // The field is cleared after closing, so later null checks treat the camera as gone.
            mCameraDevice.close();
            mCameraDevice = null;
        }
        if (backgroundExecutor != null) {
            // shutdownNow interrupts a running open task and discards any task still queued.
            backgroundExecutor.shutdownNow();
            try {
                // 等待1秒，确保线程终止
                if (!backgroundExecutor.awaitTermination(1, TimeUnit.SECONDS)) {
                    // The wait is capped at one second so onDestroy cannot block the UI thread
                    // indefinitely.
                    Log.w("CameraActivity", "后台线程池未及时关闭");
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag that the caught exception cleared.
                Thread.currentThread().interrupt(); // 恢复中断状态
            }
        }
        // 清理Handler消息（避免Handler持有外部类引用导致的内存泄漏）
        if (mainHandler != null) {
            // Passing null removes every pending callback and message, so tasks posted from
            // background work do not run after destruction.
            mainHandler.removeCallbacksAndMessages(null);
        }
        // 停止检测次数统计定时器
        if (detectionTimer != null) {
            // Cancelling stops the per-second logging task and ends the timer's thread.
            detectionTimer.cancel();
            detectionTimer = null;
        }
    }


    private void printDetectionCountPeriodically() {
        // Each Timer owns one background thread, on which the TimerTask below runs.
        detectionTimer = new Timer();
        detectionTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // getAndSet(0) reads the count and resets it in one atomic step, so a callback
                // that lands between the read and the reset is not lost. Firing every 1000 ms with
                // no initial delay, each log line reports the callbacks of the previous second.
                int count = detectionCount.getAndSet(0);
                Log.d("TAG", "每秒触发次数：" + count + "次/秒");
            }
        }, 0, 1000);
    }
}
