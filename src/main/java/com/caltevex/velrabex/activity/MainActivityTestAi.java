/*
 * A test screen that shows camera preview beside AI detection output. Preview frames from camera 0
 * are converted from NV21 to a Bitmap on a single background thread and queued into
 * ZTL_YoloV8_infer with a timestamp. Meanwhile, a listener registered with
 * AIDetectionHandlerByYolov5 receives bitmaps and detection lists and shows them on the main
 * thread. The camera lives between surfaceCreated and surfaceDestroyed, and a Timer logs how many
 * detection callbacks arrived each second.
 */
package com.caltevex.velrabex.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.brametec.rknn_yolov5.YoloDetector;
import com.caltevex.velrabex.R;
import com.caltevex.velrabex.handler.AIDetectionHandlerByYolov5;
import com.caltevex.velrabex.utils.ZTL_YoloV8_infer;

import eu.velrabex.base.logging.RvmLogger;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class MainActivityTestAi extends AppCompatActivity implements Camera.PreviewCallback, SurfaceHolder.Callback {
    private SurfaceView surfaceView;
    private ImageView resultImageView;
    private TextView detectionInfoTv,detectionInfoTv2;
    private Camera camera;
    private SurfaceHolder surfaceHolder;
    private Bitmap currentDisplayBitmap;
    /**
     * A single thread, so frames are converted one at a time in arrival order; onDestroy shuts it
     * down and sets it to null.
     */
    private ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
    private Timer detectionTimer;
    /**
     * Each detection callback increments this, and the timer reads and resets it once per second.
     */
    private AtomicInteger detectionCount = new AtomicInteger(0);

    private void recycleCurrentBitmap() {
        // The field is cleared only when a live bitmap is recycled; the caller stores the new
        // bitmap either way.
        if (currentDisplayBitmap != null && !currentDisplayBitmap.isRecycled()) {
            currentDisplayBitmap.recycle();
            currentDisplayBitmap = null;
        }
    }

    private void printDetectionCountPeriodically() {
        detectionTimer = new Timer();
        detectionTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // getAndSet(0) reads and resets in one step, so a callback landing between read
                // and reset is not lost. For example, 12 callbacks since the last tick log 12, and
                // the next count starts from 0. The first run is immediate because the delay is 0.
                int count = detectionCount.getAndSet(0);
                RvmLogger.d("每秒触发次数：" + count + "次/秒");
            }
        }, 0, 1000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ai);

        printDetectionCountPeriodically();

        // 初始化SurfaceView和Holder
        surfaceView = findViewById(R.id.surfaceView);
        resultImageView = findViewById(R.id.resultImageView);
        detectionInfoTv = findViewById(R.id.detectionInfoTv);
        detectionInfoTv2 = findViewById(R.id.detectionInfoTv2);
        // 添加Surface回调
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);

        // The callback looks the activity up through this weak reference and returns early once
        // the activity is gone or finishing.
        WeakReference<MainActivityTestAi> weakActivity = new WeakReference<>(this);

        // AI检测监听器
        AIDetectionHandlerByYolov5.getInstance().init(this);
        AIDetectionHandlerByYolov5.Yolov5OnDetectionListener detectionListener =
                new AIDetectionHandlerByYolov5.Yolov5OnDetectionListener() {
                    @Override
                    public void onDetection(Bitmap bitmap, List<YoloDetector.DetectionInfo> detectInfos) {
                        MainActivityTestAi activity = weakActivity.get();
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }

                        // Counted before the UI post, so the per-second log counts callbacks
                        // received, not frames drawn.
                        detectionCount.incrementAndGet();
                        // 更新UI
                        runOnUiThread(() -> {
                            // 回收旧Bitmap并缓存新Bitmap
                            // The old bitmap is recycled on the UI thread, where it is replaced
                            // before the view draws again.
                            recycleCurrentBitmap();
                            currentDisplayBitmap = bitmap;
                            resultImageView.setImageBitmap(bitmap);
                            // Each target is copied into a DetectionInfo and formatted, and the
                            // same text goes to both TextViews.
                            if (detectInfos != null && !detectInfos.isEmpty()) {
                                StringBuilder infoBuilder = new StringBuilder();
                                infoBuilder.append("检测到 ").append(detectInfos.size()).append(" 个目标：\n");

                                // 遍历检测信息
                                for (YoloDetector.DetectionInfo info : detectInfos) {
                                    DetectionInfo myInfo = new DetectionInfo(
                                            info.getClassName(),
                                            info.getConfidence(),
                                            info.getLeft(),
                                            info.getTop(),
                                            info.getRight(),
                                            info.getBottom()
                                    );
                                    infoBuilder.append(myInfo.getInfo()).append("\n");
                                }
                                // 设置到TextView
                                detectionInfoTv.setText(infoBuilder.toString());
                                detectionInfoTv2.setText(infoBuilder.toString());
                            } else {
                                // 无检测结果时的提示
                                detectionInfoTv.setText("这是Yolov8_Det二次开发参考设计，请接入USB摄像头，用摄像头对着待识别的目标，测试AI是否检测到的目标。\n检测信息：未检测到目标");
                                detectionInfoTv2.setText("这是Yolov8_Det二次开发参考设计，请接入USB摄像头，用摄像头对着待识别的目标，测试AI是否检测到的目标。\n检测信息：未检测到目标");
                            }
                        });
                    }
                };
        AIDetectionHandlerByYolov5.getInstance().addYolov5OnDetectionListener(detectionListener);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // 将帧数据提交到后台线程处理
        backgroundExecutor.submit(() -> {
            // The size is read inside the task from the camera passed to the callback. The NV21
            // buffer is compressed to JPEG at quality 100 and decoded back into a Bitmap of the
            // preview size.
            Camera.Size previewSize = camera.getParameters().getPreviewSize();
            YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21,
                    previewSize.width, previewSize.height, null);

            ByteArrayOutputStream os = new ByteArrayOutputStream();
            yuvImage.compressToJpeg(new Rect(0, 0,
                    previewSize.width, previewSize.height), 100, os);
            byte[] jpegData = os.toByteArray();

            Bitmap bitmap = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length);
            bitmap = Bitmap.createScaledBitmap(bitmap, previewSize.width, previewSize.height, false);
            // Each frame is stamped with the wall-clock time at the end of conversion, not the
            // time the camera delivered it.
            ZTL_YoloV8_infer.getInstance().addFrame(bitmap, System.currentTimeMillis());
        });
    }

    private void initCamera() {
        try {
            // Display and callback are set before the parameters and startPreview, so frames reach
            // onPreviewFrame as soon as preview starts; any failure is only logged.
            camera = Camera.open(0);
            // 设置预览显示到我们的SurfaceHolder
            camera.setPreviewDisplay(surfaceHolder);
            // 设置预览回调
            camera.setPreviewCallback(this);

            Camera.Parameters parameters = camera.getParameters();

            // 自动选择最接近640x640的尺寸
            List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
            // 640x640 is a target, not a requirement: the nearest supported size is used.
            Camera.Size bestSize = findClosestSize(sizes, 640, 640);

            parameters.setPreviewSize(bestSize.width, bestSize.height);
            parameters.setPreviewFormat(ImageFormat.NV21);
            camera.setParameters(parameters);

            camera.startPreview();
        } catch (Exception e) {
            RvmLogger.e("Exception:",e);
        }
    }

    private Camera.Size findClosestSize(List<Camera.Size> sizes, int targetWidth, int targetHeight) {
        Camera.Size bestSize = sizes.get(0);
        int bestDiff = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            // Distance is the sum of the width and height differences. Against 640x640, 640x480
            // scores 160 and 1280x720 scores 720, so 640x480 wins. Ties keep the earlier size
            // because the test is strict, and an empty list throws at sizes.get(0), which
            // initCamera's catch logs.
            int diff = Math.abs(size.width - targetWidth) + Math.abs(size.height - targetHeight);
            if (diff < bestDiff) {
                bestDiff = diff;
                bestSize = size;
            }
        }
        return bestSize;
    }

    private void releaseCamera() {
        if (camera != null) {
            // The callback is cleared first so no frame is submitted during stopPreview and
            // release. Setting camera to null makes a second call, such as onDestroy after
            // surfaceDestroyed, do nothing.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        initCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Restarts preview after a surface change, but only if the camera opened successfully.
        if (camera != null) {
            camera.startPreview();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The detection handler stops calling the listener that onCreate gave it.
        AIDetectionHandlerByYolov5.getInstance().addYolov5OnDetectionListener(null);
        // The camera is released before the executor is shut down and nulled, so no preview
        // callback tries to submit to it afterwards.
        releaseCamera();
        // 停止计数定时器
        if (detectionTimer != null) {
            detectionTimer.cancel();
            detectionTimer = null;
        }
        // 关闭线程池
        backgroundExecutor.shutdownNow();
        // shutdownNow, just above, interrupts any running conversion and drops queued frames.
        backgroundExecutor = null;
    }

    /**
     * An immutable copy of one detection for display. With confidence 0.876 and box
     * (10,20)-(110,220), getInfo gives "<name> (87.6%) 坐标:(10,20)-(110,220)".
     */
    public static class DetectionInfo {
        // 使用简单的POJO类，不继承任何特殊类
        private final String className;
        private final float confidence;
        private final int left;
        private final int top;
        private final int right;
        private final int bottom;

        // 使用普通构造函数复制数据
        public DetectionInfo(String className, float confidence, int left, int top, int right, int bottom) {
            this.className = className;
            this.confidence = confidence;
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        // 格式化输出的方法
        public String getInfo() {
            // String.format uses the default locale, so after a language switch the decimal
            // separator can be a comma, as in 87,6%.
            return String.format(
                    "%s (%.1f%%) 坐标:(%d,%d)-(%d,%d)",
                    className,
                    confidence * 100,
                    left, top, right, bottom
            );
        }
    }
}
