/*
 * Frames go into a YOLO detector through feedFrame, which gives each one a rising sequence number
 * and puts it in a small bounded queue. Two pool threads poll that queue and run inference under a
 * shared lock. Each result goes to publishResultInOrder, which holds out-of-order results in a map
 * sorted by sequence and posts them to the listener on the main thread in ascending sequence
 * order. init must run before feedFrame, because the queue, pool, handler and model are created
 * there; release stops the pool, recycles queued bitmaps and frees the model.
 */
package com.caltevex.velrabex.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.brametec.rknn_yolov5.YoloDetector.DetectionInfo;
import com.brametec.rknn_yolov5.YoloV5Detect;
import com.brametec.rknn_yolov5.utils.AssetHelper;

import eu.velrabex.base.logging.RvmLogger;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import caltevex.velrabex.base.strategy.DevManagerUtil;

/**
 * 支持帧序保序的 YOLOv5 检测工具类
 * 核心：保证检测结果回调的顺序与帧入队顺序一致
 */
public class YoloDetector {
    private static final String TAG = "YoloDetector";

    /**
     * The JVM initializes this holder class on the first getInstance call, so the instance is
     * created lazily and only once, without explicit locking.
     */
    private static final class YoloDetectorHolder {  //延迟加载单例
        static final YoloDetector INSTANCE = new YoloDetector();
    }
    // 单例模式
    public static YoloDetector getInstance() {
        return YoloDetector.YoloDetectorHolder.INSTANCE;
    }

    // 核心组件
    private YoloV5Detect yolov5Detect;
    private ExecutorService inferenceExecutor;
    private Handler mainHandler; // 主线程回调（保证回调顺序）
    private LinkedBlockingQueue<FrameTask> frameQueue;
    private Context context;
    private String boardInfo;

    /**
     * With capacity 3, at most three frames wait for inference; if a fourth feedFrame arrives
     * before any frame is polled, it returns false and its bitmap is recycled rather than blocking
     * the caller.
     */
    private static final int QUEUE_SIZE = 3;
    private static final int THREAD_POOL_SIZE = 2;
    private static final String LABELS_ASSET = "coco_80_labels_list.txt";
    /**
     * When more than this many results are waiting in pendingOrderedResults, publishing skips
     * ahead past missing sequences instead of waiting for them.
     */
    private static final int MAX_PENDING_ORDERED_RESULTS = 6;

    // 帧序保序核心字段
    private final AtomicLong frameSequence = new AtomicLong(0); // 帧入队序号（全局自增）
    /**
     * Starts at 1 because feedFrame calls incrementAndGet on frameSequence, which starts at 0, so
     * the first frame fed gets sequence 1.
     */
    private final AtomicLong nextExpectedSequence = new AtomicLong(1); // 期望回调的帧序号
    /**
     * A sorted map, so firstKey gives the earliest waiting result; both pool threads insert into
     * it concurrently.
     */
    private final ConcurrentSkipListMap<Long, DetectionResult> pendingOrderedResults = new ConcurrentSkipListMap<>();

    // 状态管理
    private final AtomicBoolean isFrameProcessing = new AtomicBoolean(false);
    private volatile boolean isInitialized = false;
    private AtomicBoolean isProcessingLoopStarted = new AtomicBoolean(false);
    private final Object inferenceLock = new Object();
    /**
     * frameQueueLock makes the capacity check, the sequence assignment and the offer one step, so
     * tasks enter the queue in increasing sequence order even with several feeders.
     */
    private final Object frameListLock = new Object();
    private final Object frameQueueLock = new Object();

    // 回调接口
    public interface OnDetectionListener {
        /**
         * Runs on the main thread; startTime is a System.nanoTime value, so elapsed time must be
         * measured against nanoTime, not wall-clock time.
         */
        void onDetection(Bitmap bitmap, List<DetectionInfo> detections, List<Bitmap> bitmapList, Long startTime);
    }
    private OnDetectionListener listener;

    // 保序结果类
    private static final class DetectionResult {
        final long sequence; // 帧序号
        final Bitmap frame; // 原始帧
        final List<DetectionInfo> results; // 检测结果
        final List<Bitmap> bitmapList; // 业务侧bitmap列表
        final long startTime; // 推理开始时间（nanoTime）

        DetectionResult(long sequence, Bitmap frame, List<DetectionInfo> results, List<Bitmap> bitmapList, long startTime) {
            this.sequence = sequence;
            this.frame = frame;
            this.results = results;
            this.bitmapList = bitmapList;
            this.startTime = startTime;
        }
    }

    // 帧任务类
    private static final class FrameTask {
        final long sequence; // 帧序号
        final Bitmap frame;
        FrameTask(long sequence, Bitmap frame) {
            this.sequence = sequence;
            this.frame = frame;
        }
    }

    private AtomicInteger detectionCount = new AtomicInteger(0);
    private Timer detectionTimer = new Timer();
    private boolean startFaurd = false;
    /**
     * This one list instance is passed as bitmapList in every DetectionResult, so all callbacks
     * see the same shared list; clearFrameQueue recycles its bitmaps and empties it.
     */
    private List<Bitmap> framelist = new CopyOnWriteArrayList<Bitmap>();

    // 初始化
    public void init(Context context, String boardInfo) {
        // The whole setup runs under inferenceLock, the same lock the pool threads take around
        // inference.
        synchronized (inferenceLock) {
            if (isInitialized) {
                RvmLogger.w("YoloDetector已初始化，先释放旧资源再重新初始化");
                // Java monitors are reentrant, so release can take inferenceLock again here;
                // inside release, Thread.holdsLock is then true, so the wait for the old pool to
                // finish is skipped on this path.
                release();
            }

            // Cleared so that startProcessingLoop's compareAndSet succeeds for the new pool.
            isProcessingLoopStarted.set(false);
            // 重置帧序保序字段
            frameSequence.set(0);
            nextExpectedSequence.set(1);
            pendingOrderedResults.clear();

            // 初始化队列
            frameQueue = new LinkedBlockingQueue<>(QUEUE_SIZE);

            this.context = context.getApplicationContext();
            this.boardInfo = boardInfo;

            // A Handler on the main looper runs posted callbacks one by one in post order, so
            // results are delivered in the order publishResultInOrder posts them.
            mainHandler = new Handler(Looper.getMainLooper());
            // A fixed pool of two threads at maximum priority; both threads get the same name.
            inferenceExecutor = Executors.newFixedThreadPool(THREAD_POOL_SIZE, r -> {
                Thread t = new Thread(r, "YoloInferenceThread");
                t.setPriority(Thread.MAX_PRIORITY);
                return t;
            });

            // The model is loaded before the loop starts; a loop thread that ran without a model
            // would get empty lists from detectWithResults.
            initModel(context);
            startProcessingLoop();
            isInitialized = true;
        }
    }

    // 模型初始化
    private void initModel(Context context) {
        try {
            yolov5Detect = new YoloV5Detect();
            String boardModelInfo = getBoardModel();
            // getBoardModel returns null if the reflection call fails, and that also leads to the
            // Toast branch, so the model is loaded only when the property equals this one value.
            if (boardModelInfo!=null && "rk3576".equals(boardModelInfo)) {
                final String rvm_RK3576_YOLOV8S_MODEL_FILE = "ztl_things_rec_rk3576_yolov8s_int8_2026.7.15_1850.rknn";
                RvmLogger.i("[YoloDetector.initModel] model asset=" + rvm_RK3576_YOLOV8S_MODEL_FILE
                        + " aiVersion=" + "2026.7.15_1850");
                if(!yolov5Detect.init(
                        AssetHelper.assetFilePath(context, rvm_RK3576_YOLOV8S_MODEL_FILE),
                        AssetHelper.assetFilePath(context, LABELS_ASSET), false)) {
                    // An init failure is only logged, not thrown, so init still starts the
                    // processing loop and sets isInitialized.
                    RvmLogger.e("YoloV5Detect Init failed for model " + rvm_RK3576_YOLOV8S_MODEL_FILE);
                }
            }else {
                Toast.makeText(context, "There are same issues with the mother board.PLS check the HW!", Toast.LENGTH_LONG).show();
            }
        } catch (IOException e) {
            // The IOException from asset lookup is logged and swallowed; init goes on with the
            // rest of its setup.
            RvmLogger.e("YoloDetector Error reading assets — model asset 'ztl_things_rec_rk3576_yolov8s_int8_2026.7.15_1850.rknn' missing or unreadable? Detection will not run.", e);
        }
    }

    private String getCPUSerial() {
        Class<?> c = null;
        try {
            // 3 首先得到SystemProperties的class对象
            c = Class.forName("android.os.SystemProperties");
            // 4 获取该类里面的get(String)方法
            Method get = c.getMethod("get", String.class);
            // 5 执行方法
            // 特别注意，这里要传两个参数，一个参数是这个方法的调用者，一个参数是这个方法里面的参数信息
            return (String) get.invoke(null, "ro.serialno");

        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException |
                 InvocationTargetException e) {
            RvmLogger.e("Exception:" ,e);
        }
        return null;
    }

    /**
     * android.os.SystemProperties is not in the public SDK, so it is reached through reflection;
     * get(String) is static, hence the null receiver in invoke. Any reflection failure is logged
     * and returns null.
     */
    private String getBoardModel() {
        Class<?> c = null;
        try {
            // 3 首先得到SystemProperties的class对象
            c = Class.forName("android.os.SystemProperties");
            // 4 获取该类里面的get(String)方法
            Method get = c.getMethod("get", String.class);
            // 5 执行方法
            // 特别注意，这里要传两个参数，一个参数是这个方法的调用者，一个参数是这个方法里面的参数信息
            return (String)get.invoke(null, "ro.ztl.model");

        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException |
                 InvocationTargetException e) {
            RvmLogger.e("Exception:" ,e);
        }
        return null;
    }


    /**
     * Returns an empty list, not null, when the bitmap is null, recycled or has zero size, when
     * there is no model, or when inference throws. The processing loop calls this while already
     * holding inferenceLock, and the nested synchronized simply reenters.
     */
    public List<DetectionInfo> detectWithResults(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            RvmLogger.e("detectWithResults: 输入frame无效（null/已回收/宽高为0）");
            return new ArrayList<>();
        }

        synchronized (inferenceLock) {
            if (yolov5Detect == null) {
                RvmLogger.e("detectWithResults: yolov5Detect未初始化");
                return new ArrayList<>();
            }

            try {
                int[] checkPixel = new int[1];
                // Reads one pixel at (0,0) before inference; if the bitmap was recycled in the
                // meantime, getPixels throws, and the catch blocks below turn that into an empty
                // list.
                bitmap.getPixels(checkPixel, 0, 1, 0, 0, 1, 1);
                return yolov5Detect.detectWithResults(bitmap);
            } catch (Exception e) {
                RvmLogger.e("detectWithResults: 推理过程发生异常", e);
                return new ArrayList<>();
            } catch (Throwable t) {
                RvmLogger.e("detectWithResults: 推理过程发生严重错误", t);
                return new ArrayList<>();
            }
        }
    }

    // 每秒打印一次检测触发次数
    private void printDetectionCountPeriodically() {
        if (detectionTimer != null) {
            detectionTimer.cancel();
        }
        detectionTimer = new Timer();
        detectionTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                RvmLogger.d("AI检测后每秒触发次数：" + detectionCount.getAndSet(0) + "次/秒");
            }
        }, 0, 1000);
    }

    public void setStartFaurd(boolean startFaurd) {
        this.startFaurd = startFaurd;
    }

    public boolean isStartFaurd() {
        return startFaurd;
    }

    // 保序推理线程启动
    private void startProcessingLoop() {
        // compareAndSet lets only one caller start the loop threads; init clears this flag first.
        if (!isProcessingLoopStarted.compareAndSet(false, true)) {
            RvmLogger.w("YoloDetector处理循环已启动，无需重复执行");
            return;
        }
        // 多线程并发推理循环
        for (int i = 0; i < THREAD_POOL_SIZE; i++) {
            final int threadId = i;
            inferenceExecutor.execute(() -> {
                while (true) {
                    try {
                        // A null task after the 10 ms timeout, or a task whose frame is missing or
                        // recycled, leads to a 2 ms sleep and another poll. Such a task's sequence
                        // is never published, so later results wait in pendingOrderedResults until
                        // the overflow skip moves past it.
                        FrameTask task = frameQueue.poll(10, TimeUnit.MILLISECONDS);
                        if (task == null || task.frame == null || task.frame.isRecycled()) {
                            Thread.sleep(2);
                            continue;
                        }

                        // 推理计时
                        long inferenceStart = System.nanoTime();
                        List<DetectionInfo> results;
                        // Both threads take this lock, so only one inference runs at a time.
                        synchronized (inferenceLock) {
                            if (Thread.currentThread().isInterrupted()) {
                                // The frame is recycled here because this task will never reach
                                // publishResultInOrder.
                                safeRecycleBitmap(task.frame);
                                break;
                            }
                            results = detectWithResults(task.frame);
                        }
                        long inferenceEnd = System.nanoTime();
                        // Integer division turns nanoseconds into whole milliseconds: for example,
                        // 45,600,000 ns becomes 45 ms, which is over 33 and gets logged.
                        long inferenceTimeMs = (inferenceEnd - inferenceStart) / 1000000;
                        // 推理耗时过长时记录
                        if(inferenceTimeMs > 33) {
                            RvmLogger.w("YoloDetector ThreadID: " +
                                    threadId + " " +
                                    "sequence: " + task.sequence + " " +
                                    "inferenceTimeMs: " + inferenceTimeMs + "ms"
                            );
                        }

                        // 每 30 帧打印一次推理耗时和待推理队列深度（q > 0 说明检测赶不上进帧）
                        if (task.sequence % 30 == 0) {
                            RvmLogger.d("[YoloDetector] infer seq=" + task.sequence + " tid=" + threadId + " ms=" + inferenceTimeMs
                                    + " q=" + frameQueue.size());
                        }
                        // 多线程推理完成后，交给保序逻辑处理（顺序回调）
                        publishResultInOrder(new DetectionResult(task.sequence, task.frame, results, framelist, inferenceStart));
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        RvmLogger.w("YoloDetector推理线程" + threadId + "被中断，准备退出");
                        break;
                    } catch (Exception e) {
                        // Any other exception is logged and the loop keeps polling; the sequence
                        // of the failed task is then not published.
                        RvmLogger.e("YoloDetector推理线程" + threadId + "异常: " + e.getMessage(), e);
                    }
                }
            });
        }
    }

    // 顺序发布检测结果
    private void publishResultInOrder(DetectionResult result) {
        // 存入待发布队列
        pendingOrderedResults.put(result.sequence, result);

        // 防止推理偶发长尾导致乱序结果无限积压；超限时快进，避免无预期回调顺序。
        if (pendingOrderedResults.size() > MAX_PENDING_ORDERED_RESULTS) {
            // Example: expected is 5 and the map holds sequences 7 to 13 (seven entries, more than
            // six). earliest is 7 and skipped is 2, so 5 and 6 are removed if present and their
            // frames recycled, nextExpectedSequence becomes 7, and the loop below publishes from 7
            // onward.
            long earliest = pendingOrderedResults.firstKey();
            long expected = nextExpectedSequence.get();
            long skipped = earliest - expected;
            if (skipped > 0) {
                for (long seq = expected; seq < earliest; seq++) {
                    DetectionResult skippedResult = pendingOrderedResults.remove(seq);
                    if (skippedResult != null) {
                        safeRecycleBitmap(skippedResult.frame);
                    }
                }
                nextExpectedSequence.set(earliest);
                RvmLogger.w("YoloDetector Skipped " + skipped + " sequences (backlog overflow), fast-forwarding to " + earliest
                        + " | cpu=" + (double) DevManagerUtil.getZtlManager().getCPUUsage() + "%"
                 );
            }
        }

        // 检查队列头部是否是期望的帧序号，若是则发布
        while (true) {
            long expectedSeq = nextExpectedSequence.get();
            // remove returns null while the expected frame is still being inferred; the loop then
            // stops, and a later publish call picks up from the same expected sequence.
            DetectionResult pendingResult = pendingOrderedResults.remove(expectedSeq);
            if (pendingResult == null) {
                break; // 等待前序帧推理完成
            }
            // 序号+1
            nextExpectedSequence.incrementAndGet();
            // 发布结果
            mainHandler.post(() -> {
                // The listener is read when the callback runs on the main thread, not when it is
                // posted. The frame bitmap is not recycled after this callback anywhere in this
                // class.
                OnDetectionListener currentListener = listener;
                if (currentListener != null) {
                    currentListener.onDetection(
                            pendingResult.frame,
                            pendingResult.results,
                            pendingResult.bitmapList,
                            pendingResult.startTime
                    );
                }
            });
        }
    }

    // 安全回收Bitmap
    void safeRecycleBitmap(Bitmap bitmap) {
        // Skips null and already recycled bitmaps, so calling this twice on the same bitmap is
        // harmless; exceptions from recycle are logged.
        if (bitmap != null && !bitmap.isRecycled()) {
            try {
                bitmap.recycle();
            } catch (Exception e) {
                RvmLogger.e("回收Bitmap失败", e);
            }
        }
    }

    // 设置回调
    public void setOnDetectionListener(OnDetectionListener listener) {
        this.listener = listener;
    }

    // 帧入队并分配sequence
    public boolean feedFrame(Bitmap frame) {
        // Null or already recycled input returns false and nothing is recycled.
        if (frame == null || frame.isRecycled()) {
            return false;
        }

        synchronized (frameQueueLock) {
            // Before init, frameQueue is null. From here on, every false return recycles the
            // caller's bitmap, so the caller must not use it again after a rejection.
            if (frameQueue == null || frameQueue.remainingCapacity() <= 0) {
                safeRecycleBitmap(frame);
                return false;
            }

            // 分配帧序号（全局自增）
            long seq = frameSequence.incrementAndGet();
            boolean offerSuccess = frameQueue.offer(new FrameTask(seq, frame));
            if (!offerSuccess) {
                safeRecycleBitmap(frame);
                return false;
            }
            // 每 30 帧记录一次入队序号和队列深度
            if (seq % 30 == 0) {
                RvmLogger.d("[YoloDetector] feedFrame seq=" + seq + " q=" + frameQueue.size());
            }
            return true;
        }
    }

    // 清空帧队列
    private void clearFrameQueue() {
        // Drains the queue and recycles every frame in it, then the frames of pending results,
        // then the shared framelist bitmaps.
        synchronized (frameQueueLock) {
            if (frameQueue != null) {
                FrameTask task;
                while ((task = frameQueue.poll()) != null) {
                    safeRecycleBitmap(task.frame);
                }
            }
        }
        // 清理待发布的结果
        for (DetectionResult result : pendingOrderedResults.values()) {
            safeRecycleBitmap(result.frame);
        }
        pendingOrderedResults.clear();

        synchronized (frameListLock) {
            for (Bitmap bmp : framelist) {
                safeRecycleBitmap(bmp);
            }
            framelist.clear();
        }
    }

    // 释放资源
    public void release() {
        // The pool is shut down before the queue is cleared and the model released, so every
        // thread has been interrupted before the model is released.
        ExecutorService oldExecutor = null;
        synchronized (inferenceLock) {
            isInitialized = false;
            isProcessingLoopStarted.set(false);
            // 重置保序字段
            frameSequence.set(0);
            nextExpectedSequence.set(1);
            pendingOrderedResults.clear();

            // 释放定时器
            if (detectionTimer != null) {
                // purge removes the cancelled tasks and the field is set to null.
                detectionTimer.cancel();
                detectionTimer.purge();
                detectionTimer = null;
            }

            // 关闭线程池
            if (inferenceExecutor != null) {
                // shutdownNow interrupts the pool threads, which ends their loops. A pool thread
                // checks its interrupt under inferenceLock, so none starts inference after the
                // model is released below.
                inferenceExecutor.shutdownNow();
                oldExecutor = inferenceExecutor;
                inferenceExecutor = null;
            }

            // 清空帧队列
            clearFrameQueue();

            // 释放推理模型
            if (yolov5Detect != null) {
                yolov5Detect.release();
                yolov5Detect = null;
            }

            // 移除Handler消息
            if (mainHandler != null) {
                // Passing null removes every pending callback, so results already posted but not
                // yet run on the main thread are never delivered.
                mainHandler.removeCallbacksAndMessages(null);
            }

            detectionCount.set(0);
            // The listener is cleared, so after a new init, setOnDetectionListener must be called
            // again to receive results.
            listener = null;
            context = null;
        }

        // Waits outside the lock so pool threads blocked on inferenceLock can take it, see the
        // interrupt and exit; skipped when the caller still holds the lock, as in init's reentrant
        // call.
        if (oldExecutor != null && !Thread.holdsLock(inferenceLock)) {
            try {
                if (!oldExecutor.awaitTermination(3, TimeUnit.SECONDS)) {
                    // After 3 seconds without termination, the threads are interrupted again and
                    // release returns without waiting further.
                    oldExecutor.shutdownNow();
                }
            } catch (InterruptedException e) {
                // If the wait itself is interrupted, the pool is interrupted again and the
                // caller's interrupt flag is set again.
                oldExecutor.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }
    }

    private String md5(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] messageDigest = digest.digest(s.getBytes());
            StringBuilder builder = new StringBuilder();
            for (byte b : messageDigest) {
                builder.append(String.format("%02x", b));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            RvmLogger.e("Exception:" ,e);
        }
        return null;
    }
}
