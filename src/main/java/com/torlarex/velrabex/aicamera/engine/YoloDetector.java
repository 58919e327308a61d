/*
 * Runs a single shared object-detection engine over bitmap frames and hands each frame's results
 * to a listener on the main thread in the order the frames were fed. init builds a bounded frame
 * queue and a fixed pool of worker threads, loads the model, and starts one polling loop per
 * worker. feedFrame stamps each accepted frame with a rising sequence number. Each worker infers
 * on whatever frame it takes and passes the outcome to publishResultInOrder, which parks results
 * in a sorted map and releases them only in sequence order. release stops the workers, recycles
 * queued and parked frames, and frees the detector; init calls it itself when run a second time.
 */
package com.torlarex.velrabex.aicamera.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.torlarex.domain.hardware.DeviceMetrics;
import com.torlarex.rvmai.DetectionInfo;
import com.torlarex.rvmai.RvmAiDetector;
import com.torlarex.rvmai.SdkVersion;
import com.torlarex.rvmai.utils.AssetHelper;
import com.torlarex.velrabex.aicamera.AiConfig;
import com.torlarex.velrabex.aicamera.AiLog;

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

/**
 * RVM AI 检测统一对外入口（单例 + 配置驱动）。
 *
 * <p>调用方 {@link #init} 一次性拉起内部 {@link RvmAiDetector} 并启动消费循环；生产线程调
 * {@link #feedFrame(Bitmap)} 投递帧（非阻塞、队列满丢弃当前帧），推理线程在
 * {@code AiConfig.getInferenceThreads()} 数量的池上消费。结果按 sequence 序号排队，乱序推理
 * 也保证对外回调顺序（见 {@link #publishResultInOrder}）。
 *
 * <p>Bitmap 所有权：{@link #feedFrame(Bitmap)} 接管调用方传入的 bitmap，若投递失败会 recycle；
 * release 时队列中积压的帧由 {@link #clearFrameQueue()} recycle。推理完成后回调拿到的
 * bitmap 由回调方负责 recycle。
 */
public class YoloDetector {
    private static final String TAG = "YoloDetector";
    // 线程池大小由运行时计算
    private static int THREAD_POOL_SIZE = 1;
    /**
     * With three slots, a fourth frame fed while three still wait is recycled by feedFrame and
     * rejected rather than blocking the producer.
     */
    private static final int QUEUE_SIZE = 3;  // 帧处理队列容量
    private static final String LABELS_ASSET = "coco_80_labels_list.txt";
    // 等序队列上限：超过将强制推进以防积压导致回调停滞
    private static final int MAX_PENDING_ORDERED_RESULTS = 6;

    // 带序号的帧包装类（保证帧顺序）
    private static final class FrameTask {
        final long sequence;
        final Bitmap frame;

        FrameTask(long sequence, Bitmap frame) {
            this.sequence = sequence;
            this.frame = frame;
        }
    }

    private static final class DetectionResult {
        final long sequence;
        final Bitmap frame;
        final List<DetectionInfo> results;
        final List<Bitmap> bitmapList;
        final long startTime;

        DetectionResult(long sequence, Bitmap frame, List<DetectionInfo> results, List<Bitmap> bitmapList, long startTime) {
            this.sequence = sequence;
            this.frame = frame;
            this.results = results;
            this.bitmapList = bitmapList;
            this.startTime = startTime;
        }
    }
     /**
      * Holds the last sequence handed out; starting at 0 makes the first accepted frame sequence
      * 1, which matches the initial value of nextExpectedSequence below.
      */
     private final AtomicLong frameSequence = new AtomicLong(0);
     // 下一个期望回调的sequence，确保out-of-order结果也按送入顺序输出
     private final AtomicLong nextExpectedSequence = new AtomicLong(1);
     // 暂存尚未到达队头期望的结果（乱序完成的帧）
     private final ConcurrentSkipListMap<Long, DetectionResult> pendingOrderedResults = new ConcurrentSkipListMap<>();
    //YoloDetector 主要职责是利用 Rvm AI SDK 推理能力，结合任务队列和工作线程，处理来自摄像头等输入源的图像帧，并通过回调将结果返回给上层。
    private RvmAiDetector detector;
    private LinkedBlockingQueue<FrameTask> frameQueue;  // 队列存储FrameTask
    private ExecutorService inferenceExecutor;
    private OnDetectionListener listener;
    private Context context;
    private Handler mainHandler;  // 回调到主线程
    private final AtomicBoolean isFrameProcessing = new AtomicBoolean(false);
    private volatile boolean isInitialized = false;
    private AtomicBoolean isProcessingLoopStarted = new AtomicBoolean(false);
    // 推理统计：推理线程累加，snapshotInferenceStats() 读取后归零
    private final AtomicLong statInferCount = new AtomicLong();
    private final AtomicLong statInferMsSum = new AtomicLong();
    // inferenceLock: 非并行模式下串行化调用 detector.detectWithResults()，并保护 init/release。
    private final Object inferenceLock = new Object();
    /**
     * Guards the bulk recycle-and-clear of framelist in clearFrameQueue.
     */
    private final Object frameListLock = new Object();  // 保护 framelist 线程安全
    /**
     * Makes the capacity check, sequence stamping and offer in feedFrame one step, and keeps
     * clearFrameQueue from draining the queue while a frame is being added.
     */
    private final Object frameQueueLock = new Object();  // 保护队列
    // 每秒触发识别次数统计
    private AtomicInteger detectionCount = new AtomicInteger(0);// 每秒触发次数
    private Timer detectionTimer = new Timer();//每秒触发次数计时器
    private boolean startFaurd = false;
    /**
     * The same list instance is attached to every DetectionResult and passed to every callback,
     * and clearFrameQueue recycles and empties it on release.
     */
    private List<Bitmap> framelist = new CopyOnWriteArrayList<>();


    private static final class YoloDetectorHolder {
        /**
         * Built on first access to the holder class, so the JVM's class initialisation makes
         * creation lazy and happens once even with concurrent callers.
         */
        static final YoloDetector INSTANCE = new YoloDetector();
    }

    // 获取单例
    public static YoloDetector getInstance() {
        return YoloDetectorHolder.INSTANCE;
    }

    // 初始化方法（需在Application或Activity中调用）
    public void init(Context context, String boardInfo) {
        // Shares its monitor with release and serial-mode inference, so a reinit cannot run while
        // a serialised inference holds the detector; release can be called here because Java
        // monitors are reentrant.
        synchronized (inferenceLock) {
            // 清理已有资源
            if (isInitialized) {
                AiLog.get().w("YoloDetector already initialized, releasing old resources before reinitializing");
                release();
            }

            // 重置状态标志
            isProcessingLoopStarted.set(false);
            // Sequence counters are reset together so the first frame after init (sequence 1) is
            // exactly what the ordering logic expects next.
            frameSequence.set(0);
            nextExpectedSequence.set(1);
            pendingOrderedResults.clear();

            // The pool size must be read before the executor is built, because startProcessingLoop
            // submits exactly THREAD_POOL_SIZE endless loops and a smaller pool would leave some
            // of them never running.
            THREAD_POOL_SIZE = AiConfig.getInferenceThreads();
            frameQueue = new LinkedBlockingQueue<>(QUEUE_SIZE);
            this.context = context.getApplicationContext(); // 避免内存泄漏
            this.boardInfo = boardInfo;
            this.mainHandler = new Handler(Looper.getMainLooper()); // 主线程回调
            // 自定义线程池，线程数为 THREAD_POOL_SIZE
            inferenceExecutor = Executors.newFixedThreadPool(THREAD_POOL_SIZE, r -> {
                Thread t = new Thread(r, "YoloInferenceThread");
                t.setPriority(Thread.MAX_PRIORITY);
                return t;
            });


            // The model is loaded before the loops start; workers that poll before it finishes
            // still get empty result lists from runInference while detector is null.
            initModel(context); // 初始化模型
            startProcessingLoop();
            isInitialized = true;
        }
    }

    private String boardInfo;
    private void initModel(Context context){
        try {
            // The detector object is created before the board check, so it is non-null even when
            // the board does not match and its init is never called.
            detector = new RvmAiDetector();

            // 先读取板型
            String boardModel = getBoardModel();
            // Only a board property equal to "rk3576" loads the model and label assets; any other
            // value, or null from a failed lookup, shows a toast instead.
            if (boardModel != null && "rk3576".equals(boardModel)) {
                AiLog.get().i("[YoloDetector.initModel] model asset=" + AiConfig.getModelAsset() + " aiVersion=" + AiConfig.getAiVersion());
                String modelPath = AssetHelper.assetFilePath(context, AiConfig.getModelAsset());
                String labelsFilePath = AssetHelper.assetFilePath(context, LABELS_ASSET);
                // A false return is logged but not acted on; the detector stays assigned, so later
                // calls still reach it.
                if (!detector.init(modelPath, labelsFilePath, false)) {
                    AiLog.get().e("RvmAiDetector Init failed for model " + AiConfig.getModelAsset());
                }
                reportSdkState("after init");
            } else {
                Toast.makeText(context, "There are same issues with the mother board.PLS check the HW!", Toast.LENGTH_LONG).show();
            }
        } catch (IOException e) {
            AiLog.get().e("YoloDetector Error reading assets — model asset '" + AiConfig.getModelAsset() + "' missing or unreadable? Detection will not run.", e);
        }
    }

    /**
     * 打印一行 SDK 实测状态：版本、并发模式、线程数、初始化状态与活动上下文数。
     */
    private void reportSdkState(String stage) {
        // The mode text comes from the current config flag, the same flag detectWithResults checks
        // on every call.
        String parallelMode = AiConfig.isParallelInference() ? "parallel" : "serialised by our lock";
        AiLog.get().i("[YoloDetector.reportSdkState] " + SdkVersion.getFullVersion()
                + ", inference " + parallelMode
                + " over " + THREAD_POOL_SIZE + " thread(s)"
                + ", initialised=" + detector.isInitialized()
                + ", contexts=" + detector.getActiveThreads()
                + " (" + stage + ")");
    }
    // 获取 CPU 序列号
    private String getCPUSerial() {
        String serial = null;
        try {
            // android.os.SystemProperties is a hidden platform class, so it is reached through
            // reflection and any lookup failure is logged and yields null.
            Class<?> cls = Class.forName("android.os.SystemProperties");
            Method get = cls.getMethod("get", String.class);
            serial = (String) get.invoke(null, "ro.serialno");
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            AiLog.get().e("Exception:", e);
        }
        return serial;
    }

    // 获取板型
    private String getBoardModel() {
        String model = null;
        try {
            Class<?> cls = Class.forName("android.os.SystemProperties");
            Method get = cls.getMethod("get", String.class);
            // Same reflective lookup as getCPUSerial but for a different property key; a null
            // result sends initModel down its toast branch.
            model = (String) get.invoke(null, "ro.ztl.model");
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            AiLog.get().e("Exception:", e);
        }
        return model;

    }

    /**
     * 对单帧 Bitmap 执行推理，返回检测结果。
     *
     * <p>本方法<b>不接管 bitmap 所有权</b>；调用方负责 recycle。
     *
     * <p>并发策略：由 {@code AiConfig.isParallelInference()} 决定 —— flag=false 时在
     * inferenceLock 下串行推理；flag=true 时不加锁直接推理。
     */
    public List<DetectionInfo> detectWithResults(Bitmap inferenceBitmap) {

        // Rejects unusable input before any lock is taken, so an empty list, not an exception, is
        // returned for null, recycled or zero-sized frames.
        if(null == inferenceBitmap || inferenceBitmap.isRecycled() || 0 >= inferenceBitmap.getWidth() || 0 >= inferenceBitmap.getHeight()) {
            AiLog.get().e("detectWithResults: input frame invalid (null/recycled/width or height 0)");
            return new ArrayList<>();
        }

        // In parallel mode several workers call the detector at once with no lock; runInference
        // then performs the null check itself.
        if (AiConfig.isParallelInference()) {
            return runInference(inferenceBitmap);
        }
        // Serial mode funnels every worker through inferenceLock, the same monitor init and
        // release hold, so the detector cannot be released mid-inference.
        synchronized (inferenceLock) {
            if (detector == null) {
                AiLog.get().e("detectWithResults: detector not initialized");
                return new ArrayList<>();
            }
            return runInference(inferenceBitmap);
        }
    }

    private List<DetectionInfo> runInference(Bitmap inferenceBitmap) {
        if (detector == null) {
            AiLog.get().e("detectWithResults: detector not initialized");
            return new ArrayList<>();
        }
        List<DetectionInfo> detectResult;

        try {
            // 先读取一个像素，提前暴露不可用的 bitmap
            int[] pixelsNew = new int[1];
            // Reading one pixel throws on a bitmap recycled after the earlier validity check, so
            // that case lands in the catch below instead of reaching native code.
            inferenceBitmap.getPixels(pixelsNew, 0, 1, 0, 0, 1, 1);

            detectResult = detector.detectWithResults(inferenceBitmap);
            return detectResult;
        } catch (Exception e) {
            AiLog.get().e("detectWithResults: exception during inference", e);
            detectResult = new ArrayList<>();
        } catch (Throwable e) {
            AiLog.get().e("detectWithResults: serious error during inference", e);
            detectResult = new ArrayList<>();
        }
        return detectResult;
    }

    //线程检测识别次数统计
    private void printDetectionCountPeriodically() {
        if(detectionTimer != null) {
            detectionTimer.cancel(); // 取消之前的定时任务
        }
        detectionTimer = new Timer(); // 重新初始化
        detectionTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // getAndSet makes read-and-reset one atomic step, so increments between ticks are
                // counted exactly once.
                int count = detectionCount.getAndSet(0); // 获取并重置计数器
                AiLog.get().d( "AI detection triggers per second: " + count + "/s");
            }
        }, 0, 1000);
    }

    public void setStartFaurd(boolean startFaurd) {
        this.startFaurd = startFaurd;
    }

    public boolean isStartFaurd() {
        return startFaurd;
    }

    /**
     * 读取并重置推理耗时统计。
     *
     * @return long[2] { 本窗口内推理次数, 平均耗时(ms) }；若窗口内无推理则耗时为 0。
     */
    public long[] snapshotInferenceStats() {
        // Each counter is swapped separately; an inference finishing between the two swaps can
        // split its count and time across windows. Example: 3 runs of 40, 50 and 61 ms give sum
        // 151 and average 50 after integer division.
        long count = statInferCount.getAndSet(0);
        long sumMs = statInferMsSum.getAndSet(0);
        long avgMs = count > 0 ? sumMs / count : 0;
        return new long[]{count, avgMs};
    }

    /**
     * 当前推理线程数（即 THREAD_POOL_SIZE）。
     */
    public int getInferenceThreadCount() {
        return THREAD_POOL_SIZE;
    }

    /**
     * 运行时切换推理线程数。
     *
     * <p>做法：
     * <ol>
     *   <li>复位消费循环启动标志（{@code isProcessingLoopStarted.set(false)}）；</li>
     *   <li>重建 executor + 启动新一轮消费循环；</li>
     *   <li>{@code shutdownNow} 旧池，中断旧的消费线程。</li>
     * </ol>
     */
    public synchronized void applyInferenceThreads(int newThreads) {
        // Does nothing for sizes below 1, for the current size, or before init, so the live pool
        // is never replaced with an invalid or identical one.
        if (newThreads < 1 || newThreads == THREAD_POOL_SIZE || !isInitialized) return;
        AiLog.get().i("YoloDetector resizing inference pool " + THREAD_POOL_SIZE + " -> " + newThreads);

        ExecutorService oldExecutor = inferenceExecutor;
        // Clearing the flag first lets startProcessingLoop's compare-and-set succeed so the new
        // pool gets its own consumer loops.
        isProcessingLoopStarted.set(false);
        THREAD_POOL_SIZE = newThreads;

        inferenceExecutor = Executors.newFixedThreadPool(newThreads, r -> {
            Thread t = new Thread(r, "YoloInferenceThread");
            t.setPriority(Thread.MAX_PRIORITY);
            return t;
        });
        startProcessingLoop();

        // The old pool is interrupted only after the new loops are running, so the queue keeps
        // being drained; an old worker mid-inference still publishes its result before it exits at
        // its next poll.
        if (oldExecutor != null) oldExecutor.shutdownNow();
    }

    // 启动处理循环
    private void startProcessingLoop() {
        // 检查是否已经启动
        if (!isProcessingLoopStarted.compareAndSet(false, true)) {
            // Guards against a second set of loops on the same pool, which would hold pool threads
            // and compete for the queue.
            AiLog.get().w("YoloDetector processing loop already started, no need to run again");
            return;
        }

        // 启动 THREAD_POOL_SIZE 个消费线程
        for (int i = 0; i < THREAD_POOL_SIZE; i++) {
            int threadID = i;
            inferenceExecutor.execute(() -> {
                boolean received = false;
                // Each worker loops until interrupted; only the InterruptedException branch sets
                // received, so ordinary exceptions are logged and polling resumes.
                while (!received) {
                    try {
                        //取出来进行检测
                        FrameTask task = frameQueue.poll(10, TimeUnit.MILLISECONDS);  // 缩短超时时间
                        // A frame recycled while queued is skipped and its sequence is never
                        // published, leaving a gap that only the backlog fast-forward moves past.
                        if (task != null && task.frame != null && !task.frame.isRecycled()) {
                            long startTime = System.nanoTime();
                            List<DetectionInfo> detectResult = detectWithResults(task.frame);
                            // Elapsed nanoseconds are truncated to whole milliseconds, e.g.
                            // 139,900,000 ns becomes 139 ms and stays under the 140 ms warning
                            // threshold.
                            long inferenceTimeMs = (System.nanoTime() - startTime) / 1000000;
                            statInferCount.incrementAndGet();
                            statInferMsSum.addAndGet(inferenceTimeMs);
                            if (inferenceTimeMs >= 140) {
                                AiLog.get().w("YoloDetector ThreadID: " + threadID + " sequence: " + task.sequence + " inferenceTimeMs: " + inferenceTimeMs + "ms");
                            }
                            // 每 30 帧一次：seq + 推理耗时 + 队列深度 + 线程号
                            if (task.sequence % 30 == 0) {
                                AiLog.get().d("[YoloDetector] infer seq=" + task.sequence + " tid=" + threadID + " ms=" + inferenceTimeMs + " q=" + frameQueue.size());
                                // 有统计数据时输出 native 阶段耗时
                                String stageStats = RvmAiDetector.takeStageStats();
                                if (stageStats != null) AiLog.get().i("[YoloDetector.stages] " + stageStats);
                            }

                            // 使用序号排序把回调按送入顺序输出
                            DetectionResult result = new DetectionResult(task.sequence, task.frame, detectResult, framelist, startTime);
                            publishResultInOrder(result);
                        } else {
                            Thread.sleep(2);  // 短暂等待以提高吞吐量
                        }
                    } catch (InterruptedException e) {
                        // Restores the flag cleared by the exception so the pool sees the thread
                        // as interrupted while it exits.
                        Thread.currentThread().interrupt();  // 恢复中断状态
                        received = true;
                        AiLog.get().w("YoloDetectorinference thread " + threadID + " interrupted, preparing to exit");
                    } catch (Exception e) {
                        AiLog.get().e("YoloDetectorinference thread " + threadID + " exception: " + e.getMessage(), e);
                    }
                }
            });
        }
    }

    /** 将推理结果按序列号重排输出，确保上层收到的帧是按送入顺序 */
    private void publishResultInOrder(DetectionResult result) {
        // Every result is parked first, even the one expected next, so the release loop below
        // handles all cases the same way.
        pendingOrderedResults.put(result.sequence, result);
        // 迟到结果（序号已被快进跳过）不再等待，直接回收
        Long lateSeq;
        // Removes results whose sequence is already below the expected one, e.g. with next
        // expected 8 a result for 6 is parked, found by lowerKey and its frame recycled.
        while ((lateSeq = pendingOrderedResults.lowerKey(nextExpectedSequence.get())) != null) {
            DetectionResult late = pendingOrderedResults.remove(lateSeq);
            if (late != null) {
                safeRecycleBitmap(late.frame);
            }
        }

        // 若有帧被跳序，pendingOrderedResults 会越堆越多；
        // 超过上限时强制推进，清理已过期的序列，避免卡死和内存耗尽
        if (pendingOrderedResults.size() > MAX_PENDING_ORDERED_RESULTS) {
            // Example: next expected 5 with parked keys 7 to 13 (seven entries, over the limit of
            // six) gives oldest 7 and skipCount 2; sequences 5 and 6 are removed if present, next
            // expected becomes 7, and the loop below then publishes 7 through 13.
            long oldestSeq = pendingOrderedResults.firstKey();
            long expectedSeq = nextExpectedSequence.get();
            long skipCount = oldestSeq - expectedSeq;
            // skipCount is zero when the oldest parked result is the expected one; the publish
            // loop can then drain it, so no fast-forward is needed.
            if (skipCount > 0) {
                // 清理中间被跳过的帧，回收其 bitmap
                for (long s = expectedSeq; s < oldestSeq; s++) {
                    DetectionResult stale = pendingOrderedResults.remove(s);
                    if (stale != null) {
                        safeRecycleBitmap(stale.frame);
                    }
                }
                nextExpectedSequence.set(oldestSeq);
                double cpuUsage = DeviceMetrics.get().getCpuUsage();
                AiLog.get().w("YoloDetector Skipped " + skipCount + " sequences (backlog overflow), fast-forwarding to " + oldestSeq + " | cpu=" +cpuUsage + "%");
            }
        }

        // Publishes every consecutive sequence that is available, stopping at the first gap. A
        // late result for a sequence below nextExpectedSequence is never published; it is
        // recycled when it is parked above.
        while (true) {
            long expected = nextExpectedSequence.get();
            // Removing by the exact expected key means a result is published at most once even if
            // the same sequence was parked twice.
            DetectionResult toPublish = pendingOrderedResults.remove(expected);
            if (toPublish == null) {
                break;
            }
            nextExpectedSequence.incrementAndGet();
            // 回调到主线程
            mainHandler.post(() -> {
                // The listener is read when the task runs, not when it was posted, so a listener
                // set or cleared in between is the one that applies.
                OnDetectionListener currentListener = listener;
                if (currentListener != null) {
                    currentListener.onDetection(toPublish.frame, toPublish.results, toPublish.bitmapList, toPublish.startTime);
                }
            });
        }
    }

    /** 安全回收 Bitmap，避免内存泄漏 */
    void safeRecycleBitmap(Bitmap bitmap) {
        // Null and already-recycled bitmaps are ignored, so the several cleanup paths may hit the
        // same frame without failing.
        if (bitmap != null && !bitmap.isRecycled()) {
            try {
                bitmap.recycle();
            } catch (Exception e) {
                AiLog.get().e("failed to recycle Bitmap", e);
            }
        }
    }

    // 设置回调
    public void setOnDetectionListener(OnDetectionListener listener) {
        this.listener = listener;
    }

    // 外部调用：投递一帧 Bitmap
    public boolean feedFrame(Bitmap bitmap) {
        // 检查输入有效性
        if (bitmap == null || bitmap.isRecycled()) {
            return false;
        }

        synchronized (frameQueueLock) {
            // A null queue means init has not run yet; the frame is still recycled, so ownership
            // always passes to this method once it is called.
            if(null == frameQueue || frameQueue.remainingCapacity() <= 0) {
                safeRecycleBitmap(bitmap);  // 释放资源避免内存泄漏
                return false;
            }

            // 入队 - 非阻塞，失败时丢弃当前帧
            long nowSeq = frameSequence.incrementAndGet();
            boolean accepted = frameQueue.offer(new FrameTask(nowSeq, bitmap));  // 使用 offer 避免阻塞
            if (!accepted) {
                safeRecycleBitmap(bitmap);  // 释放资源避免内存泄漏
                return false;
            }

            // 每 30 帧一次：采样 feedFrame 队列深度 + 序列号
            if (nowSeq % 30 == 0) {
                AiLog.get().d("[YoloDetector] feedFrame seq=" + nowSeq + " q=" + frameQueue.size());
            }
            return true;
        }
    }

    /**
     * 清空帧队列、待排序结果与中间帧列表中的所有 bitmap，避免 release 时漏 recycle。
     */
    private void clearFrameQueue() {
        synchronized (frameQueueLock) {
            if (frameQueue != null) {
                FrameTask task;
                // Non-blocking poll drains until empty and recycles each queued frame, so no
                // bitmap stays referenced by the queue after release.
                while ((task = frameQueue.poll()) != null) {
                    safeRecycleBitmap(task.frame);
                }
            }
        }
        // 清理已完成推理但尚未按序输出的帧（队列中仍持有 bitmap 引用）
        for (DetectionResult r : pendingOrderedResults.values()) {
            safeRecycleBitmap(r.frame);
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
        // 加 inferenceLock 防止与串行推理中的 detectWithResults 并发调用 detector.release()。
        synchronized (inferenceLock) {
            // Flags and counters are reset first, so a later init starts sequence numbering from 1
            // again.
            isInitialized = false;
            isProcessingLoopStarted.set(false);
            frameSequence.set(0);
            nextExpectedSequence.set(1);
            pendingOrderedResults.clear();

            // 清理计时器
            if (detectionTimer != null) {
                detectionTimer.cancel();
                detectionTimer.purge();
                detectionTimer = null;
            }

            // 清理线程池（带超时）
            if (inferenceExecutor != null) {
                // shutdownNow interrupts each worker's poll or sleep; the wait of up to three
                // seconds lets an inference in progress finish before assets are freed.
                inferenceExecutor.shutdownNow();
                try {
                    if (!inferenceExecutor.awaitTermination(3, TimeUnit.SECONDS)) {
                        inferenceExecutor.shutdownNow();
                    }
                } catch (InterruptedException e) {
                    inferenceExecutor.shutdownNow();
                    Thread.currentThread().interrupt();
                }
                inferenceExecutor = null;
            }

            // 清空队列和列表，释放所有 bitmap
            clearFrameQueue();

            // 推理线程停止后再释放 detector
            if (detector != null) {
                // Released last, after workers have stopped, because a worker in parallel mode
                // calls the detector without the lock this method holds.
                detector.release();
                detector = null;
            }

            // 清理主线程消息
            if (mainHandler != null) {
                // Passing null removes every pending posted callback, so no listener call arrives
                // after release.
                mainHandler.removeCallbacksAndMessages(null);
            }

            // 重置状态
            detectionCount.set(0);
            listener = null;
            context = null;
        }
    }

    // 回调接口
    public interface OnDetectionListener {
        /**
         * startTime is the worker's System.nanoTime at inference start, boxed as Long; frame and
         * results belong to one sequence, while bitmapList is the same shared list on every call.
         */
        void onDetection(Bitmap frame, List<DetectionInfo> results, List<Bitmap> bitmapList, Long startTime);
    }

    // MD5 摘要方法
    private String md5(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so the digest of non-ASCII input depends
            // on it; MD5 gives 16 bytes, which become 32 lowercase hex characters.
            byte[] bytes = md.digest(input.getBytes());
            StringBuilder str = new StringBuilder();
            for (byte b : bytes) {
                str.append(String.format("%02x", b));
            }
            return str.toString();
        } catch (NoSuchAlgorithmException e) {
            AiLog.get().e("Exception:", e);
        }
        // null is returned only when the platform lacks the MD5 algorithm.
        return null;
    }
}
