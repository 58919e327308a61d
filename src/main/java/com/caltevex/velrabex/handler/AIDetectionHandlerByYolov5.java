/*
 * Wraps an object detector as a lazily created singleton: init binds it once and registers a
 * callback that receives each processed frame with its detections and tracks. Camera buffers enter
 * through addFrame, become bitmaps and go to the inference engine. The callback feeds the display
 * listener, the fraud and barcode checks, the direction check, the frame processor and the event
 * bus. Exceptions from those checks become transaction flags and rejects. While fraud detection is
 * active, frame copies are written by a bounded single-thread save queue, and deleteFraudFrames
 * removes accepted attempts' folders on a purge thread that first waits behind that queue.
 */
package com.caltevex.velrabex.handler;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.brametec.rknn_yolov5.YoloDetector;
import com.caltevex.velrabex.ClientConstant;
import com.caltevex.velrabex.handler.enums.Processing;
import com.caltevex.velrabex.handler.logic.AiBarcodeFraudHandler;
import com.caltevex.velrabex.handler.logic.FraudDetectionHandler;
import com.caltevex.velrabex.handler.logic.HardwareSettingHandler;
import com.caltevex.velrabex.handler.logic.L88InitHandler;
import com.caltevex.velrabex.handler.logic.LogHandler;
import com.caltevex.velrabex.handler.logic.RejectReason;
import com.caltevex.velrabex.handler.logic.TransactionHandler;
import com.caltevex.velrabex.handler.logic.exception.EntryFraudException;
import com.caltevex.velrabex.handler.logic.exception.FraudException;
import com.caltevex.velrabex.handler.logic.exception.HandFoundException;
import com.caltevex.velrabex.handler.logic.exception.NoBarcodeException;
import com.caltevex.velrabex.handler.logic.exception.TooManyObjectsException;
import com.caltevex.velrabex.http.out.L88ThrHttpMethods;
import com.caltevex.velrabex.utils.AiDetectionProcessor;
import com.caltevex.velrabex.utils.ZTL_YoloV8_app;
import com.caltevex.velrabex.utils.ZTL_YoloV8_infer;

import eu.velrabex.base.logging.RvmLogger;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import caltevex.velrabex.base.common.Constants;
import caltevex.velrabex.base.common.EventType.BasicEvent;
import caltevex.velrabex.base.common.EventType.RVMEvent;
import caltevex.velrabex.base.entity.MonitorImgEntity;
import caltevex.velrabex.base.eventbus.BasicMessageEvent;
import caltevex.velrabex.base.http.OssUploadFile;
import caltevex.velrabex.base.utils.DataSourceOperator;
import caltevex.velrabex.base.utils.DateUtil;
import caltevex.velrabex.base.utils.FileUtil;
import caltevex.velrabex.base.utils.ImageUtil;
import caltevex.velrabex.base.websocket.core.WebSocketDataManager;

import org.greenrobot.eventbus.EventBus;

public class AIDetectionHandlerByYolov5 {
    /**
     * Static bind flag: set at the end of init's binding pass and cleared by release; while it is
     * true, init skips the whole binding.
     */
    public static boolean bound = false;
    Context context;
    private Handler mainHandler;
    private Yolov5OnDetectionListener listener;
    /**
     * Last frame handed over by the detection callback, replaced on every frame and passed to the
     * frame processor.
     */
    private Bitmap currentDisplayBitmap;
    /**
     * Running number in saveBitmap image names; it grows only after a row has been inserted, so
     * names within one order stay distinct.
     */
    private int detectIndex = 0;
    /**
     * Counter that gives every {@link #saveBitmapWithPrefix} file a unique suffix,
     * so calls within the same millisecond do not overwrite each other.
     */
    private final AtomicInteger prefixedBitmapIndex = new AtomicInteger(0);
    /**
     * One-shot request flag: DetectionIndexToBus sets it, the callback checks it, and
     * getDetectionToBus clears it once a non-empty detection list arrives. The setter can swap in
     * an AtomicBoolean shared with a caller.
     */
    AtomicBoolean getDetectionIndexToBus = new AtomicBoolean(false);
    /**
     * Set by DetectionIndex; the callback keeps passing frames to AiDetectionProcessor until
     * processFrame returns true, which clears it.
     */
    private final AtomicBoolean getDetectionIndex = new AtomicBoolean(false);

    /**
     * Background worker that saves raw frames while fraud-frame collection
     * is active, one frame at a time in FIFO order, off the detection callback.
     */
    private ExecutorService fraudFrameSaveExecutor = createFraudFrameSaveExecutor();
    /**
     * Bound of the save queue; when it is full, further frames are rejected and counted instead of
     * blocking the detection callback.
     */
    private static final int FRAUD_FRAME_QUEUE_CAPACITY = 120;
    /**
     * Total of rejected save tasks, never reset here; it drives the throttled warning in the
     * rejection handler.
     */
    private final AtomicLong fraudFrameDropCount = new AtomicLong();

    /**
     * Longest time a purge waits for queued saves before deleting anyway.
     */
    private static final long FRAUD_PURGE_BARRIER_TIMEOUT_MILLIS = 5000L;
    /**
     * Single background worker that deletes the saved fraud frames of
     * accepted attempts.
     */
    private ExecutorService fraudFramePurgeExecutor = null;

    /**
     * Receives each frame with its detections, from the detection callback and from
     * DetectionIndexByCCTV.
     */
    public interface Yolov5OnDetectionListener {
        void onDetection(Bitmap bitmap, List<YoloDetector.DetectionInfo> detectionInfoList);
    }

    /**
     * Holder idiom: the nested class's static field is built when first touched, and JVM class
     * initialisation makes that creation happen once even across threads.
     */
    public static AIDetectionHandlerByYolov5 getInstance(){
        return AISentinelDetectionHandler.ToAIDetectionHandler;
    }

    static final class AISentinelDetectionHandler{
        static final AIDetectionHandlerByYolov5 ToAIDetectionHandler = new AIDetectionHandlerByYolov5();
    }

    /**
     * Only one listener is kept; a later call replaces the earlier one, and null stops
     * notifications.
     */
    public void addYolov5OnDetectionListener(Yolov5OnDetectionListener listener){
        this.listener = listener;
    }

    public static boolean isBound() {
        return bound;
    }

    /**
     * Every call stores the context and a new main-looper Handler, even when already bound. The
     * binding runs in this order: loading event, engine init, callback registration, a
     * barcode-list load on the calling thread, the AI-started mark, the welcome event, then the
     * bound flag.
     */
    public void init(Context context) {
        LogHandler.d("[AiDetectionHandlerByYolov5.init()] init AI. isBound: " + bound +" FaultCode: "+ ClientConstant.MACHINE_FAULT_CODE);
        this.context = context;
        this.mainHandler = new Handler(Looper.getMainLooper());
        // the detector is bound only once
        if (!bound) {
            if (ClientConstant.MACHINE_FAULT_CODE == ClientConstant.FaultCode.NO_ERROR){
                if (L88InitHandler.getInstance().isDetecting()) {
                    EventBus.getDefault().post(new BasicMessageEvent(RVMEvent.Loading_AI_model));
                }
            }
            // The callback holds the context only weakly; once it is collected, each later frame
            // returns at once and every step below is skipped.
            WeakReference wr = new WeakReference(context);
            ZTL_YoloV8_infer.getInstance().init(context);
            ZTL_YoloV8_infer.getInstance().setOnDetectionListener((bitmap, detections, tracks, timestamp) -> {
                Context ctx = (Context) wr.get();
                if (ctx == null) {
                    return;
                }
                // Reading the listener once into a local means a release() that nulls the field
                // between the check and the call cannot cause a NullPointerException.
                Yolov5OnDetectionListener listener = this.listener;
                if (listener != null) {
                    listener.onDetection(bitmap, detections);
                }
                try {
                    // The multithreading setting gates the fraud and barcode checks; anything they
                    // throw that is not handled inside stops only that step, not the rest of the
                    // callback.
                    if (HardwareSettingHandler.checkMultithreading()){
                        FraudDetectionDetection(bitmap, detections);
                    }
                }catch (Exception e){

                }
                try {
                    // The direction check runs only when both direction judgment and fraud
                    // handling are on; it reports problems by throwing.
                    if (L88CheckStatusHandler.getInstance().isDirectionJudgment() && HardwareSettingHandler.openFraudHandling()) {
                        ZTL_YoloV8_app.getInstance().detectionByYolov5(bitmap, detections, tracks, timestamp);
                    }
                } catch (FraudException e) {
                    if (!detections.isEmpty()) {
                        // The error image is named after the first detection's track id, or "0"
                        // when the list is empty.
                        FileUtil.saveErrorBitmap(bitmap, String.valueOf(((YoloDetector.DetectionInfo) detections.get(0)).getTrackId()));
                    }else {
                        FileUtil.saveErrorBitmap(bitmap, "0");
                    }
                    RvmLogger.d("[ZTL_YoloV8_app] fraud detected");
                    TransactionHandler.getInstance().setAIResultFraud(true);
                    // The fraud flag is always set; trowFraud decides whether a reject is actually
                    // issued.
                    if (TransactionHandler.getInstance().trowFraud()) {
                        L88LogicHandler.getInstance().doReject(ClientConstant.WorkFlow.REJECT_FRAUD, TransactionHandler.FRAUD, RejectReason.FRAUD_DIRECTION);
                    }
                } catch (TooManyObjectsException e) {
                    if (!detections.isEmpty()) {
                        FileUtil.saveErrorBitmap(bitmap, String.valueOf(((YoloDetector.DetectionInfo) detections.get(0)).getTrackId()));
                    }else {
                        FileUtil.saveErrorBitmap(bitmap, "0");
                    }
                    RvmLogger.d("[YOLO] too many objects ABORT");
                    // Once a valid container is in the transaction, surplus objects
                    // are only logged; the transaction is not rejected.
                    if (TransactionHandler.getInstance().hasValidContainer()) {
                        RvmLogger.d("[YOLO] too many objects after door open — accepting the first inserted container");
                    } else {
                        TransactionHandler.getInstance().setAIResultFraud(true);
                        if (TransactionHandler.getInstance().trowFraud()) {
                            L88LogicHandler.getInstance().doReject(ClientConstant.WorkFlow.REJECT_TOO_MANY_OBJECTS, TransactionHandler.OTHER_ERROR);
                            L88LogicHandler.getInstance().changeProcessing(Processing.WAIT_BOTTLE_OUT);
                        }
                    }

                }

                recycleCurrentBitmap();
                currentDisplayBitmap = bitmap;
                // A frame is processed while either the request flag is set or the processor
                // reports itself active; only a true result clears the request flag.
                if (getDetectionIndex.get()||AiDetectionProcessor.getInstance().isActive()) {
                    if (AiDetectionProcessor.getInstance().processFrame(currentDisplayBitmap,detections)) {
                        getDetectionIndex.set(false);
                    }
                }
                if (getDetectionIndexToBus.get()) {
                    getDetectionToBus(detections,bitmap);
                }
            });
            RvmLogger.i("YoloDetector initialized successfully: "+ClientConstant.MACHINE_FAULT_CODE);
            RvmLogger.i("saveBarcodeList");
            // run() executes on the calling thread, so init waits for the barcode list before
            // marking AI as started.
            BackendRequestThrHandler.getInstance().saveBarcodeList().run();

            L88InitHandler.getInstance().setCheckAIStarted(true);
            if (ClientConstant.MACHINE_FAULT_CODE == ClientConstant.FaultCode.NO_ERROR){
                if (L88InitHandler.getInstance().isDetecting()) {
                    RvmLogger.i("[AiDetectionHandlerByYoloV5] WELCOME_CODE");
                    EventBus.getDefault().post(new BasicMessageEvent(RVMEvent.WELCOME_CODE));
                }
            }
            // Set last, so if an earlier step throws, the flag stays false and the next init call
            // runs the binding again.
            bound = true;
        }
    }

    /**
     * Converts the buffer at the camera's default preview size. A null buffer, a failed conversion
     * or a recycled bitmap is skipped silently, and other exceptions are logged, so a bad frame
     * never reaches the engine.
     */
    public void addFrame(ByteBuffer byteBuffer, long timestamp) {
        if (byteBuffer == null) {
            return;
        }
        try {
            Bitmap bitmap = ImageUtil.byteBufferToBitmap(byteBuffer, AiCameraHandler.DEFAULT_PREVIEW_WIDTH, AiCameraHandler.DEFAULT_PREVIEW_HEIGHT);
            if (bitmap == null) {
                return;
            }
            if (bitmap.isRecycled() == true){
                return;
            }
            ZTL_YoloV8_infer.getInstance().addFrame(bitmap, timestamp);
        } catch (Exception e) {
            RvmLogger.e("Unexpected error" + JSON.toJSONString(e));
        }
    }

    /**
     * Drops the reference only; recycle() is not called, so the bitmap itself is left to whoever
     * else holds it.
     */
    private void recycleCurrentBitmap() {
        if (currentDisplayBitmap != null && !currentDisplayBitmap.isRecycled()) {
            currentDisplayBitmap = null;
        }
    }

    /**
     * Runs one synchronous detection on a supplied image outside the camera stream and only
     * notifies the listener; no fraud, direction or processor steps run.
     */
    public void DetectionIndexByCCTV(Bitmap input) {
        try {
            List<YoloDetector.DetectionInfo> detectionInfoList = ZTL_YoloV8_infer.getInstance().detectWithResults(input);
            Yolov5OnDetectionListener listener = this.listener;
            if (listener != null) {
                listener.onDetection(input, detectionInfoList);
            }
        } catch (Exception e) {
            Log.e("TAG", "Unexpected error", e);
        }


    }

    public void setGetDetectionIndexToBus(AtomicBoolean getDetectionIndexToBus) {
        this.getDetectionIndexToBus = getDetectionIndexToBus;
    }

    public AtomicBoolean getGetDetectionIndexToBus() {
        return getDetectionIndexToBus;
    }

    /**
     * The input is only null-checked; the frame actually reported is the next one from the camera
     * stream.
     */
    public void DetectionIndexToBus(Bitmap input) {
        if (input == null){
            return;
        }

        getDetectionIndexToBus.set(true);

    }

    /**
     * Any non-empty list clears the request. Example: [bottle 0.90] posts AI_RESULT, while [cup
     * 0.99] or [can 0.84] posts nothing but still ends the request. The 0.85 threshold is
     * inclusive, and each matching detection is posted separately. An empty list leaves the flag
     * set, so the next frame is tried.
     */
    private void getDetectionToBus(List<YoloDetector.DetectionInfo> detectionInfoList, Bitmap bitmap) {
        if (detectionInfoList == null || detectionInfoList.isEmpty()) {
            return;
        }
        getDetectionIndexToBus.set(false);
        for (YoloDetector.DetectionInfo detail : detectionInfoList){
            LogHandler.debug("[AIDetectionHandlerByYoloV5.getDetectionToBus] Identified objects:"+ JSON.toJSONString(detail),false);
            if (detail.getClassName().equals("bottle")||detail.getClassName().equals("can")){
                if (detail.getConfidence()>=0.85){
                    try {
                        EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.AI_RESULT, detail));
                        getDetectionIndexToBus.set(false);
                    }catch (Exception e){

                    }
                }
            }
        }
    }

    /**
     * Writes the frame, records a monitor-image row and, if uploadT, uploads it; all of this
     * happens only when the robot service check passes. A null bitmap returns "", the other paths
     * return null.
     */
    public String saveBitmap(Bitmap bitmap,boolean uploadT) {
        if (bitmap == null ) {
            return "";
        }
        String baseSaveDir = Constants.POC_COMPRESS_DIR;
        FileUtil.createDir(baseSaveDir);
        String orderId = UserOrderHandler.getInstance().getOrderId();
        if(TextUtils.isEmpty(orderId)) {
            // Without an order, the id becomes the formatted local time followed by epoch seconds,
            // so images saved in the same second share one order folder.
            orderId = DateUtil.getTimeByFormat("yyyyMMddHHmmss") + System.currentTimeMillis()/1000;
        }
        if (L88ThrHttpMethods.getInstance().checkOpenTomRobotsService()){
            // 文件名
            String imageName = "ai_box01_" + detectIndex + "_" + orderId + ".jpg";
            // 文件名变为路径
            String imgSavePath = baseSaveDir + File.separator + imageName;
            // 保存文件
            FileUtil.saveBitmapKR(imgSavePath, bitmap);
            RvmLogger.i("[系统]拍照路径: " + imgSavePath);
            // oss路径
            String ossObjectKey = "poc_video/" + Constants.YYY_DEVICE_ID +
                    "/" + orderId + "/picture/" + imageName;
            // 保存到表中
            MonitorImgEntity entity = new MonitorImgEntity();
            entity.setOrderId(orderId);
            entity.setMonitorAddress("");
            entity.setOssObjectKey(ossObjectKey);
            entity.setImgLocalSavePath(imgSavePath);
            // The row id comes from the current millisecond, so two saves in the same millisecond
            // produce the same id.
            entity.setId(System.currentTimeMillis());
            entity.setToService(0);
            DataSourceOperator.getInstance().getMonitorImgDao().insertMonitorImgEntityToDb(entity);
            // Example: successive saves for order X are named ai_box01_0_X.jpg, ai_box01_1_X.jpg,
            // and so on.
            detectIndex++;
            // When uploading, the image name is first attached to the monitor list and the
            // container record. Then the file is uploaded and its remote URL is pushed over the
            // websocket.
            if (uploadT){
                L88LogicHandler.getInstance().addMonitorImg(imageName);
                L88LogicHandler.getInstance().getContainers().setPicture(imageName);
                BackendRequestHandler.getInstance().uploadMonitorImgByOss(imgSavePath, ossObjectKey, true);
                String imgUrl = OssUploadFile.getInstance().getRemoteUrl(ossObjectKey);
                WebSocketDataManager.getInstance().sendPictureData(imgUrl);
            }
        }
        return null;
    }


    /**
     * With fraud handling off, this runs one synchronous detection on the input. If the processor
     * does not finish on it, entrance status 1 is set to true. In both cases it then sets the
     * flag, so following stream frames also go to the processor.
     */
    public void DetectionIndex(Bitmap input) {
        if (input == null) {
            return;
        }
        if (!HardwareSettingHandler.openFraudHandling()) {
            List<YoloDetector.DetectionInfo> detectionInfoList =
                    ZTL_YoloV8_infer.getInstance().detectWithResults(input);
            if (!AiDetectionProcessor.getInstance().processFrame(input, detectionInfoList)) {
                AiCameraHandler.getInstance().setEntranceStatus(1, true);
            }
        }
        LogHandler.d("DetectionIndex 设置为true");
        getDetectionIndex.set(true);
    }

    /**
     * Saves {@code bitmap} into the {@code subdirName} folder under
     * {@link Constants#POC_FRAUD_DIR} as
     * {@code <prefix>-<yyyyMMdd_HHmmss_SSS>-DI-<index>.jpg}.
     */
    public void saveBitmapWithPrefix(String subdirName,String prefix, Bitmap bitmapFlr) {
        if (bitmapFlr == null ) {
            return;
        }
        // A new formatter is made per call because SimpleDateFormat is not thread-safe, and this
        // method runs on the save worker.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US);
        String timeStamp = format.format(new Date());
        String saveDir = Constants.POC_FRAUD_DIR + "/" + subdirName;
        FileUtil.createDir(saveDir);
        // The counter starts at 1, so the seventh call yields FR-<time>-DI-7.jpg; it differs even
        // when the millisecond timestamp repeats.
        String imgName = prefix+"-"+timeStamp+"-DI-"+prefixedBitmapIndex.incrementAndGet()+".jpg";
        String imgSavePath = saveDir + File.separator + imgName;
        FileUtil.saveBitmapKR(imgSavePath,bitmapFlr);
    }

    /**
     * Shutdown still lets queued saves finish, and getFraudFrameSaveExecutor builds a new worker
     * on the next use. The purge worker is left running, and clearing bound lets the next init
     * bind again.
     */
    public void release() {
        listener = null;
        ExecutorService executor = fraudFrameSaveExecutor;
        if (executor != null) {
            executor.shutdown();
        }
        bound = false;
        RvmLogger.i("YoloDetector released successfully");
    }

    /**
     * The fraud handler has priority: the barcode handler sees frames only while fraud detection
     * is inactive. The frame copy is queued before processing, so it is kept even when
     * processNewFrame throws.
     */
    public void FraudDetectionDetection(Bitmap bitmap, List<YoloDetector.DetectionInfo> detectionInfoList) {
        try {
                if (FraudDetectionHandler.getInstance().isActiveFraudDetection()) {
                    saveFraudFrameAsync(bitmap);
                    RvmLogger.d("[L88LogicHandler.onDetection] START process Frame: " + detectionInfoList.size());
                    FraudDetectionHandler.getInstance().processNewFrame(detectionInfoList);
                    RvmLogger.d("[L88LogicHandler.onDetection] END process Frame: " + detectionInfoList.size());

                } else if (AiBarcodeFraudHandler.getInstance().isActiveFraudDetection()) {
                    if (!detectionInfoList.isEmpty()) {
                        RvmLogger.d("[L88LogicHandler.onDetection] START barcode Frame: " + detectionInfoList.size());
                    }
                    AiBarcodeFraudHandler.getInstance().processNewFrame(detectionInfoList);
                    if (!detectionInfoList.isEmpty()) {
                        RvmLogger.d("[L88LogicHandler.onDetection] END barcode Frame: " + detectionInfoList.size());
                    }
                }
        } catch (NoBarcodeException e) {
            LogHandler.d("[YOLO] no barcode detected");
            // A missing barcode leads to the no-barcode reject without setting the AI fraud flag.
            L88LogicHandler.getInstance().rejectNoBarcode();

        } catch (HandFoundException e) {
            LogHandler.d("[YOLO] hand found ABORT");
            TransactionHandler.getInstance().setAIResultFraud(true);
            if (TransactionHandler.getInstance().trowFraud()) {
                L88LogicHandler.getInstance().doReject(ClientConstant.WorkFlow.REJECT_HAND_FOUND, TransactionHandler.OTHER_ERROR);
                L88LogicHandler.getInstance().changeProcessing(Processing.WAIT_BOTTLE_OUT);
            }
        } catch (TooManyObjectsException e) {
            LogHandler.d("[YOLO] too many objects ABORT");
            // Same handling as the ZTL_YoloV8_app.detectionByYolov5 path in init():
            // surplus objects after a valid container are only logged.
            if (TransactionHandler.getInstance().hasValidContainer()) {
                LogHandler.d("[YOLO] too many objects after door open — accepting the first inserted container");
            } else {
                TransactionHandler.getInstance().setAIResultFraud(true);
                if (TransactionHandler.getInstance().trowFraud()) {
                    L88LogicHandler.getInstance().doReject(ClientConstant.WorkFlow.REJECT_TOO_MANY_OBJECTS, TransactionHandler.OTHER_ERROR);
                    L88LogicHandler.getInstance().changeProcessing(Processing.WAIT_BOTTLE_OUT);
                }
            }

        } catch (FraudException e) {
            LogHandler.d("[YOLO] fraud detected");
            TransactionHandler.getInstance().setAIResultFraud(true);
            if (TransactionHandler.getInstance().trowFraud()) {
                LogHandler.d("[YOLO] run doReject REJECT_FRAUD");
                L88LogicHandler.getInstance().doReject(ClientConstant.WorkFlow.REJECT_FRAUD, TransactionHandler.FRAUD);
            }else {
                LogHandler.d("[YOLO] not run doReject");
            }
        } catch (EntryFraudException e) {
            LogHandler.d("[YOLO] entryfraud detected");
            TransactionHandler.getInstance().setAIResultFraud(true);
            if (TransactionHandler.getInstance().trowFraud()) {
                LogHandler.d("[YOLO] run doReject REJECT_ENTRY_FRAUD");
                L88LogicHandler.getInstance().doReject(ClientConstant.WorkFlow.REJECT_ENTRY_FRAUD, TransactionHandler.FRAUD);
            }else {
                LogHandler.d("[YOLO] not run doReject");
            }
        }
    }

    /**
     * One worker thread with keep-alive 0 and a queue of 120. The thread is a daemon, so it never
     * keeps the process alive. Rejected tasks are only counted; a warning is logged on drop 1 and
     * every 50th drop (1, 50, 100…), while drops 2–49 stay silent.
     */
    private ExecutorService createFraudFrameSaveExecutor() {
        return new ThreadPoolExecutor(
                1, 1, 0L, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<Runnable>(FRAUD_FRAME_QUEUE_CAPACITY),
                runnable -> {
                    Thread thread = new Thread(runnable, "FraudFrameSaveExecutor");
                    thread.setDaemon(true);
                    return thread;
                },
                (runnable, executor) -> {
                    long dropped = fraudFrameDropCount.incrementAndGet();
                    if (dropped == 1L || dropped % 50L == 0L) {
                        RvmLogger.w("[AIDetectionHandlerByYolov5.fraudFrameSaveExecutor] save queue full, dropped fraud frame"
                                + " (total dropped=" + dropped + ") - disk too slow");
                    }
                });
    }

    /**
     * Synchronized so concurrent callers see one executor; it replaces an executor shut down by
     * release so saves resume after a later init.
     */
    private ExecutorService getFraudFrameSaveExecutor() {
        synchronized (this) {
            if (fraudFrameSaveExecutor == null
                    || fraudFrameSaveExecutor.isShutdown()
                    || fraudFrameSaveExecutor.isTerminated()) {
                fraudFrameSaveExecutor = createFraudFrameSaveExecutor();
            }
            return fraudFrameSaveExecutor;
        }
    }

    /**
     * The callback's bitmap can be reused after the callback returns, so the worker gets its own
     * copy, which it recycles in finally. getConfig() may return null for formats without a public
     * config, hence the ARGB_8888 fallback.
     */
    private void saveFraudFrameAsync(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        Bitmap.Config bitmapConfig = bitmap.getConfig();
        if (bitmapConfig == null) {
            bitmapConfig = Bitmap.Config.ARGB_8888;
        }
        Bitmap frameCopy;
        try {
            // The background writer works on its own copy of the frame.
            frameCopy = bitmap.copy(bitmapConfig, false);
        } catch (Exception e) {
            RvmLogger.e("[AIDetectionHandlerByYolov5] Could not copy fraud frame: "
                    + e.getMessage());
            return;
        }

        // The folder is fixed when the frame is queued, so a frame is filed under the day and
        // attempt in force when it was seen. A missing id files it under "unknown-attempt".
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        String attemptId = L88LogicHandler.getInstance().containers.getAttemptId();
        if (TextUtils.isEmpty(attemptId)) {
            attemptId = "unknown-attempt";
        }
        final String subdirName = day + File.separator + attemptId;

        getFraudFrameSaveExecutor().execute(() -> {
            try {
                saveBitmapWithPrefix(subdirName, "FR", frameCopy);
            } catch (Exception e) {
                RvmLogger.e("[AIDetectionHandlerByYolov5] Could not save fraud frame: "
                        + e.getMessage());
            } finally {
                if (!frameCopy.isRecycled()) {
                    frameCopy.recycle();
                }
            }
        });
    }

    /**
     * Lazily built single daemon thread at minimum priority, so purges run one at a time and yield
     * to detection work.
     */
    private synchronized ExecutorService getFraudFramePurgeExecutor() {
        if (fraudFramePurgeExecutor == null
                || fraudFramePurgeExecutor.isShutdown()
                || fraudFramePurgeExecutor.isTerminated()) {
            fraudFramePurgeExecutor = Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "FraudFramePurgeExecutor");
                thread.setDaemon(true);
                thread.setPriority(Thread.MIN_PRIORITY);
                return thread;
            });
        }
        return fraudFramePurgeExecutor;
    }

    /**
     * Deletes the fraud-frame folders of the given accepted attempts in the
     * background. The worker first waits for a no-op barrier through the save
     * queue (bounded by {@link #FRAUD_PURGE_BARRIER_TIMEOUT_MILLIS}) so frames
     * still being saved are purged too.
     */
    public void deleteFraudFrames(Collection<String> attemptIds) {
        // Null or empty input returns at once. The ids are copied, so later changes to the
        // caller's collection do not affect the purge.
        if (attemptIds == null || attemptIds.isEmpty()) {
            return;
        }
        final List<String> attempts = new ArrayList<>(attemptIds);
        getFraudFramePurgeExecutor().execute(() -> {
            // Runs before any deletion so saves for these attempts that are already queued land
            // first and are removed too.
            awaitPendingFraudFrameSaves();
            int deleted = 0;
            for (String attemptId : attempts) {
                // An empty id is skipped because new File(dateDir, "") resolves to the date folder
                // itself, which would then be deleted whole.
                if (TextUtils.isEmpty(attemptId)) {
                    continue;
                }
                try {
                    deleted += deleteFraudFrameFolders(attemptId);
                } catch (Exception e) {
                    RvmLogger.w("[AIDetectionHandlerByYolov5.deleteFraudFrames]"
                            + " could not purge attemptId=" + attemptId + ": " + e.getMessage());
                }
            }
            RvmLogger.i("[AIDetectionHandlerByYolov5.deleteFraudFrames]"
                    + " purged fraud frames of accepted attempts."
                    + " attempts=" + attempts.size() + ", filesDeleted=" + deleted);
        });
    }

    /**
     * A no-op submitted to the single-thread FIFO save queue finishes only after every save queued
     * before it. When the queue is full, the rejection handler drops this task and counts it as a
     * dropped frame, so the wait ends by timeout. On timeout the purge goes ahead.
     */
    private void awaitPendingFraudFrameSaves() {
        try {
            getFraudFrameSaveExecutor().submit(() -> {
            }).get(FRAUD_PURGE_BARRIER_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            RvmLogger.w("[AIDetectionHandlerByYolov5.awaitPendingFraudFrameSaves]"
                    + " barrier timed out after " + FRAUD_PURGE_BARRIER_TIMEOUT_MILLIS
                    + "ms, purging anyway");
        } catch (Exception e) {
            RvmLogger.w("[AIDetectionHandlerByYolov5.awaitPendingFraudFrameSaves]"
                    + " barrier failed: " + e.getMessage());
        }
    }

    /**
     * Searches every date folder, because one attempt's frames can sit under more than one day. A
     * date folder left empty is removed, and a missing root directory (listFiles returns null)
     * yields 0.
     */
    private int deleteFraudFrameFolders(String attemptId) {
        int deleted = 0;
        File[] dateDirs = new File(Constants.POC_FRAUD_DIR).listFiles(File::isDirectory);
        if (dateDirs == null) {
            return 0;
        }
        for (File dateDir : dateDirs) {
            File attemptDir = new File(dateDir, attemptId);
            if (!attemptDir.isDirectory()) {
                continue;
            }
            deleted += deleteRecursively(attemptDir);
            File[] remainingInDate = dateDir.listFiles();
            if (remainingInDate != null && remainingInDate.length == 0) {
                dateDir.delete();
            }
        }
        return deleted;
    }

    /**
     * Depth-first: children go before their parent because File.delete() fails on a non-empty
     * directory. isFile() is read before deleting, since it returns false afterwards. Only files
     * are counted, so a folder holding three images returns 3.
     */
    private int deleteRecursively(File target) {
        int deleted = 0;
        File[] children = target.listFiles();
        if (children != null) {
            for (File child : children) {
                deleted += deleteRecursively(child);
            }
        }
        boolean isFile = target.isFile();
        if (target.delete()) {
            if (isFile) {
                deleted++;
            }
        } else {
            RvmLogger.w("[AIDetectionHandlerByYolov5.deleteRecursively]"
                    + " could not delete " + target.getAbsolutePath());
        }
        return deleted;
    }

}
