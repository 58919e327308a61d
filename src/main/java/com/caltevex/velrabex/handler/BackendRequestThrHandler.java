/*
 * Sends requests to the third-party server, runs the periodic machine-status check and saves
 * downloaded barcode lists, all through one shared instance returned by getInstance.
 * initRequestOnNext must run before any request: it creates the Gson instance and every response
 * callback that requestServerByID, postAppStatus and postUserData later hand to the HTTP layer.
 * Barcode responses, from either the Rx listeners or the Retrofit download callbacks, replace the
 * shared barcodeEntity and then start saveBarcodeList on a new thread, which writes the list to
 * the database and stores its version. startRecursiveTwoHourTimer runs runStatusCheck on a fixed
 * cadence; each run combines the PLC, board, third-server and lock checks, may start a self-test,
 * publishes screen events, logs a standing fault and walks a stranded screen back to the start
 * screen. Image and AI-file uploads run on a two-thread pool and are deduplicated per object key
 * through UploadInFlightGuard.
 */
package com.caltevex.velrabex.handler;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.caltevex.velrabex.ClientConstant;
import com.caltevex.velrabex.entity.BarcodeEntity;
import com.caltevex.velrabex.entity.LocalConfigEntity;
import com.caltevex.velrabex.entity.ThrBarcodeEntity;
import com.caltevex.velrabex.handler.logic.L88InitHandler;
import com.caltevex.velrabex.handler.logic.LogHandler;
import com.caltevex.velrabex.handler.logic.VoucherIdHandler;
import com.caltevex.velrabex.http.L88HttpMethods;
import com.caltevex.velrabex.http.out.L88ThrHttpMethods;
import com.caltevex.velrabex.manager.LocalConfigManager;
import com.serenegiant.utils.UIThreadHelper;

import eu.velrabex.base.logging.RvmLogger;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import caltevex.velrabex.base.common.Constants;
import caltevex.velrabex.base.common.EventType.RVMEvent;
import caltevex.velrabex.base.entity.BarCodeInfo;
import caltevex.velrabex.base.entity.DeviceInfo;
import caltevex.velrabex.base.entity.ThrFileUploadEntity;
import caltevex.velrabex.base.entity.ThrFileUploadItemEntity;
import caltevex.velrabex.base.entity.TransactionStatus;
import caltevex.velrabex.base.eventbus.BasicMessageEvent;
import caltevex.velrabex.base.http.subscribers.ProgressSubscriber;
import caltevex.velrabex.base.http.subscribers.SubscriberOnNextListener2;
import caltevex.velrabex.base.utils.DataSourceOperator;
import caltevex.velrabex.base.utils.DatabaseUtil;
import caltevex.velrabex.base.utils.FileUtil;
import caltevex.velrabex.base.utils.ThreadManager;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 後端請求處理 - 第三方服務器請求處理
 */

public class BackendRequestThrHandler {
    /**
     * Numbers the upload threads from 1, so the first thread is BackendUpload-1; getAndIncrement
     * is atomic, so two threads created at the same moment still get distinct names.
     */
    private final AtomicInteger uploadThreadCounter = new AtomicInteger(1);

    /**
     * 上传图片/音频/问题类文件: 并发上传请求
     */
    ExecutorService executor = Executors.newFixedThreadPool(2, r -> {
        // The pool has two threads, so at most two uploads run at once and any further ones wait
        // in the pool's queue.
        Thread thread = new Thread(r);
        thread.setName("BackendUpload-" + uploadThreadCounter.getAndIncrement());
        return thread;
    });

    /**
     * Set by initRequestOnNext; handed to the ProgressSubscriber of the barcode-list requests and
     * to AppConfigHandler.getAiStatus.
     */
    private Context mContext;
    /**
     * Created in initRequestOnNext; every response callback parses with it, so it must exist
     * before the first response arrives.
     */
    private Gson gson;

    /**
     * Listener for routine barcode-list refreshes (GET_BARCODE_LIST); it only replaces and saves
     * the list.
     */
    private SubscriberOnNextListener2<JsonObject> getBarcodeListOnNext;
    /**
     * Listener for the start-up barcode fetch; besides saving the list it records whether the
     * third server answered and updates the init flags.
     */
    private SubscriberOnNextListener2<JsonObject> getFirstBarcodeListOnNext;
    private SubscriberOnNextListener2<JsonObject> uploadImageOnNext;   // 上传图片的结果
    private SubscriberOnNextListener2<JsonObject> postUserDataOnNext;   // 上传用户数据的结果
    private SubscriberOnNextListener2<JsonObject> sendLiveDataOnNext;   // 设备心跳包上传结果
    private SubscriberOnNextListener2<JsonObject> sendAppStatusOnNext;  // 设备状态上传结果

    // 定时器
    private Disposable timerDisposable;
    /**
     * Handle of the two-minute version-check timer built by initOurTimer; disposed before each
     * rebuild and in releaseTimerResource.
     */
    private Disposable ourTimerDisposable;

    /**
     * Gate for runStatusCheck: a run clears it while measuring and sets it back when done, so a
     * tick or an immediate check that arrives meanwhile returns at once instead of measuring in
     * parallel.
     */
    private boolean isStartCheck = true;
    /** Set when a status check is skipped (checks closed or maintenance mode); causes one
     *  grace-period re-initialisation of the peripheral timestamps on resume. */
    private static boolean checkWasSkipped = false;

    /**
     * Shared by the response callbacks and the saveBarcodeList runnable; the runnable reads this
     * field when it runs, not when it is created, so a newer response that lands first decides
     * what is saved.
     */
    ThrBarcodeEntity barcodeEntity = new ThrBarcodeEntity();

    // Callbacks for the barcode JSON download
    private Callback<ResponseBody> downLoadJsonOnNex;
    /**
     * Retrofit callbacks for the barcode JSON download; created in initRequestOnNext and passed by
     * requestServerByID to downLoadJson.
     */
    private Callback<ResponseBody> firstDownLoadJsonOnNex;

    public void setBarcodeEntity(ThrBarcodeEntity barcodeEntity) {
        this.barcodeEntity = barcodeEntity;
    }

    public void setDownLoadJsonOnNex(Callback<ResponseBody> downLoadJsonOnNex) {
        this.downLoadJsonOnNex = downLoadJsonOnNex;
    }

    /**
     * Uploads submitted after this call go to the new pool; tasks already queued stay on the old
     * one, which this setter does not shut down.
     */
    public void setExecutor(ExecutorService executor) {
        this.executor = executor;
    }

    public void setFirstDownLoadJsonOnNex(Callback<ResponseBody> firstDownLoadJsonOnNex) {
        this.firstDownLoadJsonOnNex = firstDownLoadJsonOnNex;
    }

    public void setGetBarcodeListOnNext(SubscriberOnNextListener2<JsonObject> getBarcodeListOnNext) {
        this.getBarcodeListOnNext = getBarcodeListOnNext;
    }

    public void setGetFirstBarcodeListOnNext(SubscriberOnNextListener2<JsonObject> getFirstBarcodeListOnNext) {
        this.getFirstBarcodeListOnNext = getFirstBarcodeListOnNext;
    }

    public void setGson(Gson gson) {
        this.gson = gson;
    }

    public void setMContext(Context mContext) {
        this.mContext = mContext;
    }

    public void setOurTimerDisposable(Disposable ourTimerDisposable) {
        this.ourTimerDisposable = ourTimerDisposable;
    }

    public void setPostUserDataOnNext(SubscriberOnNextListener2<JsonObject> postUserDataOnNext) {
        this.postUserDataOnNext = postUserDataOnNext;
    }

    public void setSendAppStatusOnNext(SubscriberOnNextListener2<JsonObject> sendAppStatusOnNext) {
        this.sendAppStatusOnNext = sendAppStatusOnNext;
    }

    public void setSendLiveDataOnNext(SubscriberOnNextListener2<JsonObject> sendLiveDataOnNext) {
        this.sendLiveDataOnNext = sendLiveDataOnNext;
    }

    /**
     * These setters write the standing-fault and stranded-screen trackers directly, bypassing the
     * clocks that logStandingFault and recoverIfStrandedScreen keep.
     */
    public void setStandingFaultLoggedMs(long standingFaultLoggedMs) {
        this.standingFaultLoggedMs = standingFaultLoggedMs;
    }

    public void setStandingFaultSinceMs(long standingFaultSinceMs) {
        this.standingFaultSinceMs = standingFaultSinceMs;
    }

    /**
     * Setting false makes every runStatusCheck return before measuring until it is set true again.
     */
    public void setStartCheck(boolean startCheck) {
        isStartCheck = startCheck;
    }

    public void setStrandedSinceMs(long strandedSinceMs) {
        this.strandedSinceMs = strandedSinceMs;
    }

    public void setStrandedState(ClientConstant.WorkFlow strandedState) {
        this.strandedState = strandedState;
    }

    public void setTimerDisposable(Disposable timerDisposable) {
        this.timerDisposable = timerDisposable;
    }

    public void setUploadImageOnNext(SubscriberOnNextListener2<JsonObject> uploadImageOnNext) {
        this.uploadImageOnNext = uploadImageOnNext;
    }

    interface ERROR_CODE {
        int GET_CONFIG_TIMEOUT = 312262;
        int CHECK_CONTAINER_TIMEOUT = 312263;
    }

    /**
     * The IDs requestServerByID switches on; any other value reaches the default branch and does
     * nothing.
     */
    public interface RequestID {
        int GET_BARCODE_LIST = 54;
        int FIRST_GET_BARCODE_LIST = 55;
        int GET_VOUCHER_LIST = 56;
        int Down_Load_Json = 57;
        int First_Down_Load_Json = 58;
    }

    public Callback<ResponseBody> getDownLoadJsonOnNex() {
        return downLoadJsonOnNex;
    }

    public Callback<ResponseBody> getFirstDownLoadJsonOnNex() {
        return firstDownLoadJsonOnNex;
    }

    public boolean isStartCheck() {
        return isStartCheck;
    }

    public Context getMContext() {
        return mContext;
    }

    public SubscriberOnNextListener2<JsonObject> getGetBarcodeListOnNext() {
        return getBarcodeListOnNext;
    }

    public SubscriberOnNextListener2<JsonObject> getGetFirstBarcodeListOnNext() {
        return getFirstBarcodeListOnNext;
    }

    public SubscriberOnNextListener2<JsonObject> getUploadImageOnNext() {
        return uploadImageOnNext;
    }

    public SubscriberOnNextListener2<JsonObject> getPostUserDataOnNext() {
        return postUserDataOnNext;
    }

    public SubscriberOnNextListener2<JsonObject> getSendAppStatusOnNext() {
        return sendAppStatusOnNext;
    }

    public SubscriberOnNextListener2<JsonObject> getSendLiveDataOnNext() {
        return sendLiveDataOnNext;
    }

    public Gson getGson() {
        return gson;
    }

    public AtomicInteger getUploadThreadCounter() {
        return uploadThreadCounter;
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    public Disposable getOurTimerDisposable() {
        return ourTimerDisposable;
    }

    public Disposable getTimerDisposable() {
        return timerDisposable;
    }

    public ThrBarcodeEntity getBarcodeEntity() {
        return barcodeEntity;
    }

    /**
     * The JVM initialises this holder class once, on the first getInstance call, so the shared
     * instance is created lazily and only once even when several threads ask at the same time.
     */
    private static final class BackendRequestHandlerHolder {
        static final BackendRequestThrHandler octopusLogicHandler =
                new BackendRequestThrHandler();
    }

    public static BackendRequestThrHandler getInstance() {
        return BackendRequestHandlerHolder.octopusLogicHandler;
    }

    /**
     * 上传设备状态
     *
     * @param transactionStatus
     */
    public void postAppStatus(TransactionStatus transactionStatus, boolean isReportException) {
        // When the third-party API is switched off the status is not posted at all and no callback
        // fires.
        if (!L88ThrHttpMethods.getInstance().checkOpenThirdApi()) {
            return;
        }
        // The outcome goes to sendAppStatusOnNext, which marks the third server as present on
        // success; that listener is null until initRequestOnNext has run.
        L88ThrHttpMethods.getInstance().postAppStatus(new ProgressSubscriber<>(sendAppStatusOnNext)
                , transactionStatus, isReportException);
    }

    /**
     * Records an exception in StatusHandler, then posts a fresh TransactionStatus with
     * isReportException false; because the API check comes first, nothing is recorded while the
     * third-party API is off.
     */
    public void reportExceptionData(String reportId, String fromModule, String errorCode
            , String imageUrl) {
        if (!L88ThrHttpMethods.getInstance().checkOpenThirdApi()) {
            return;
        }

        // The flag and the detail are stored before the post is issued.
        StatusHandler.getInstance().setHasException(true);
        StatusHandler.getInstance().setExceptionDetail(new StatusHandler.StatusException(reportId, fromModule, errorCode
                , imageUrl));
        postAppStatus(new TransactionStatus(), false);
    }

    /**
     * Every two minutes, with the first tick after two minutes, asks BackendRequestHandler to
     * check the barcode list version against the stored one; calling this again restarts the timer
     * rather than adding a second one.
     */
    public void initOurTimer() {

        if (ourTimerDisposable != null) {
            // 先取消之前的定时器，以免发起多个定时
            if (!ourTimerDisposable.isDisposed()) {
                ourTimerDisposable.dispose();
            }
        }
        // retry sits upstream of the consumer, so an exception thrown inside the tick lambda is
        // not retried: it reaches the error consumer and the timer stays stopped until
        // initOurTimer is called again.
        ourTimerDisposable = Observable.interval(2, TimeUnit.MINUTES)
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .retry()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(aLong -> {
                            // Ticks are skipped while a bottle is being detected or while any page
                            // other than 0 is shown; a skipped tick is not made up, the next
                            // chance is two minutes later.
                            if (L88LogicHandler.getInstance().isBottleDetecting()) return;
                            if (ClientConstant.CUR_PAGE != 0) return;
                            // The stored version goes along with the request so the check can
                            // compare it with the server's.
                            String version = LocalConfigManager.getInstance().getLocalConfigEntity().getBarcodeListVersion();
                            BackendRequestHandler.getInstance().requestServerByID(BackendRequestHandler.RequestID.Check_Barcode_Update_Version, version);
                        },
                        e -> {
                            RvmLogger.e("[系统]initOurTimer 定时器错误：" + e, e);
                        });
    }

    /**
     * 释放定时器资源
     */
    public void releaseTimerResource() {
        // Stops the version-check timer, then StatusHandler's timers, then the status-check timer;
        // the disposables are left in their fields, already disposed.
        if (ourTimerDisposable != null) {
            // 先取消之前的定时器，以免发起多个定时
            if (!ourTimerDisposable.isDisposed()) {
                ourTimerDisposable.dispose();
            }
        }
        StatusHandler.getInstance().releaseTimerResource();
        if (timerDisposable != null) {
            // 先取消之前的定时器，以免发起多个定时
            if (!timerDisposable.isDisposed()) {
                timerDisposable.dispose();
            }
        }
    }

    /**
     * Uploads a monitoring image on the pool; ossObjectKey identifies the file both for
     * deduplication and for the database record removed on success.
     */
    public void uploadImage(String img, final String ossObjectKey) {
        if (!L88ThrHttpMethods.getInstance().checkOpenThirdApi()) {
            return;
        }
        // A null image returns before any key is claimed, so nothing is left held.
        if (img == null) return;
        // When no device code is in memory and the device-info file exists, that file's JSON is
        // parsed and given to handlerDeviceInfo before the upload is queued; without the file the
        // upload goes ahead anyway.
        if (Constants.DEVICE_CODE == null || Constants.DEVICE_CODE.equals("")) {
            // 如果内存中没有序列号，从设备信息文件读取序列号
            if (new File(Constants.CLIENT_DEVICE_INFO).exists()) {
                DeviceInfo deviceInfo = JSON.parseObject(FileUtil.readFileSdcardFile(Constants.CLIENT_DEVICE_INFO), DeviceInfo.class);
                BackendRequestHandler.getInstance().handlerDeviceInfo(deviceInfo, true);
            }
        }
        // One upload per file: several callers can ask for the same file close
        // together; only the first claim is sent.
        if (!UploadInFlightGuard.getInstance().claim(ossObjectKey)) {
            LogHandler.info("[BackendRequestThrHandler.uploadImage] already in flight,"
                    + " not sent twice: " + ossObjectKey);
            return;
        }
        // The caller returns at once; the HTTP call is started from one of the two pool threads.
        executor.execute(() -> {
            L88ThrHttpMethods.getInstance().uploadImage(
                    new ProgressSubscriber<JsonObject>(new SubscriberOnNextListener2<JsonObject>() {
                        @Override
                        public void onError(String error) {
                            LogHandler.error("[BackendRequestThrHandler.uploadImage] onError："
                                    + error
                                    + " Constants.DEVICE_CODE："
                                    + Constants.DEVICE_CODE);
                            // Releasing on error lets a later call claim the same key and send the
                            // file again.
                            UploadInFlightGuard.getInstance().release(ossObjectKey);
                        }

                        @Override
                        public void onNext(JsonObject data) {
                            LogHandler.info("[BackendRequestThrHandler.uploadImage]" +
                                    " onNext: The photo was uploaded successfully:" + data);
                            // Only a successful upload removes the monitor-image record for this
                            // key; after an error the record is kept.
                            DataSourceOperator.getInstance().getMonitorImgDao()
                                    .queryAndDeleteMonitorImgEntityFromDb(ossObjectKey, true);
                            // Released after the database delete, so a repeat request for the same
                            // key cannot be sent while the record is still being removed.
                            UploadInFlightGuard.getInstance().release(ossObjectKey);
                        }
                    })
                    , img);
        });
    }

    /**
     * 上传检测音频文件和问题反馈图片
     *
     * @param aiFile
     */
    public void uploadAiFile(String aiFile, final String ossObjectKey) {
        // Unlike uploadImage, this does not consult checkOpenThirdApi and does not test aiFile for
        // null before claiming the key.
        if (Constants.DEVICE_CODE == null || Constants.DEVICE_CODE.equals("")) {
            // 如果内存中没有序列号，从设备信息文件读取序列号
            if (new File(Constants.CLIENT_DEVICE_INFO).exists()) {
                DeviceInfo deviceInfo = JSON.parseObject(FileUtil.readFileSdcardFile(Constants.CLIENT_DEVICE_INFO), DeviceInfo.class);
                BackendRequestHandler.getInstance().handlerDeviceInfo(deviceInfo, true);
            }
        }
        // One upload per file (see uploadImage above).
        if (!UploadInFlightGuard.getInstance().claim(ossObjectKey)) {
            LogHandler.info("[BackendRequestThrHandler.uploadAiFile] already in flight,"
                    + " not sent twice: " + ossObjectKey);
            return;
        }
        // Same two-thread pool as uploadImage, so image and AI-file uploads share the two slots.
        executor.execute(() -> {
            L88ThrHttpMethods.getInstance().uploadAiFile(
                    new ProgressSubscriber<JsonObject>(new SubscriberOnNextListener2<JsonObject>() {
                        @Override
                        public void onError(String error) {
                            LogHandler.error("[BackendRequestThrHandler.uploadAiImage] onError："
                                    + error
                                    + " Constants.DEVICE_CODE："
                                    + Constants.DEVICE_CODE);
                            UploadInFlightGuard.getInstance().release(ossObjectKey);
                        }

                        @Override
                        public void onNext(JsonObject data) {
                            LogHandler.info("[BackendRequestThrHandler.uploadAiFile]" +
                                    " onNext: The photo was uploaded successfully:" + data);
                            DataSourceOperator.getInstance().getMonitorImgDao()
                                    .queryAndDeleteMonitorImgEntityFromDb(ossObjectKey, true);
                            // The key is released on both outcomes, as in uploadImage.
                            UploadInFlightGuard.getInstance().release(ossObjectKey);
                        }
                    })
                    , aiFile);
        });
    }

    /**
     * Re-measure the machine status straight away instead of waiting for the next timer tick.
     *
     * @param reason what just happened, for the log
     */
    public void requestImmediateStatusCheck(String reason) {
        // The check runs on ThreadManager's pool, not on the caller's thread; if a check is
        // already running, isStartCheck makes this one return without measuring, and while checks
        // are paused it only sets checkWasSkipped.
        RvmLogger.i("[BackendRequestThrHandler.requestImmediateStatusCheck]"
                + " re-measuring machine status now — " + reason);
        ThreadManager.getThreadPollProxy().execute(this::runStatusCheck);
    }

    /**
     * 定时进行设备状态检测
     */
    public void startRecursiveTwoHourTimer() {
        // The receive timestamps are stamped first, so the immediate first check measures
        // peripheral silence from now.
        initReceiveTime();
        // Observable.interval emits on RxJava's computation scheduler and subscribeOn only moves
        // the subscription, so runStatusCheck runs every five seconds, starting at once, on a
        // computation thread; a Throwable that escapes it reaches the error consumer and ends the
        // timer.
        RvmLogger.i("startRecursiveTwoHourTimer");
        //每隔5秒发射一个事件
        timerDisposable = Observable.interval(0, 5, TimeUnit.SECONDS).
                //用来指定subscribe（）发生的线程，也就是观察者创建和订阅的发生的线程
                        subscribeOn(AndroidSchedulers.mainThread()).
                //订阅
                        subscribe(
                        (Long aLong) -> runStatusCheck(),
                        (Throwable throwable) -> {
                            // runStatusCheck catches every Exception itself, so only throwables
                            // outside that type get here.
                            RvmLogger.e("[系统]startRecursiveTwoHourTimer error" + throwable, throwable);
                        }
                );

    }

    /**
     * Start of the current out-of-service period (0 while in service) and the time it was
     * last logged; see {@link #logStandingFault}.
     */
    private long standingFaultSinceMs = 0;
    /**
     * Time of the last standing-fault log line; 0 together with standingFaultSinceMs means in
     * service.
     */
    private long standingFaultLoggedMs = 0;
    /**
     * Sixty seconds between repeated standing-fault lines.
     */
    private static final long STANDING_FAULT_LOG_INTERVAL_MS = 60_000;

    /**
     * One status measurement — what the periodic timer runs on a cadence, and what
     * {@link #requestImmediateStatusCheck} runs <em>now</em>.
     * {@link #isStartCheck} keeps one measurement at a time.
     */
    private void runStatusCheck() {
        try {
            // While checks are closed or the machine is in maintenance mode nothing is measured
            // and no state is stored; only the skip is remembered.
            if (L88LogicHandler.getInstance().isCloseCheckDevice() || ClientConstant.isRunInMaintenanceModel) {
                checkWasSkipped = true;
                return;
            } else if (checkWasSkipped) {
                checkWasSkipped = false;
                initReceiveTime();
                RvmLogger.i("[BackendRequestThrHandler.runStatusCheck]"
                        + " resuming after a paused check — peripheral timestamps"
                        + " given one grace period");
                return;
            }

            if (!isStartCheck) {
                return;
            }

            // Claimed before measuring; both the normal end and the Exception handler set it back.
            isStartCheck = false;
            // The other boards are checked only when the PLC answers, so after a PLC failure
            // ret_other_board stays false without being measured and the standing-fault log shows
            // otherBoards=false.
            boolean ret_plc = L88MotorHandler.getInstance().checkPLCStatus();
            boolean ret_other_board = false;
            if (ret_plc) ret_other_board = L88CheckStatusHandler.getInstance().CheckOtherBoardStatus();
            // Hardware counts as healthy only when the PLC, the other boards and the third server
            // all pass.
            boolean hardwareHealthy = ret_plc && ret_other_board
                    && L88CheckStatusHandler.getInstance().isExistThirdServers();
            // healthy hardware alone is not enough while the machine is locked
            boolean allNormal = hardwareHealthy && !L88LogicHandler.getInstance().isLockMachine();

            // Last cycle's stored verdict; the block below only runs on the move from not-normal
            // to healthy hardware, so the events it posts fire on a transition, not every tick.
            boolean nowMachineNormal = L88CheckStatusHandler.getInstance().isMachineNormal();

            if (!nowMachineNormal && hardwareHealthy) {
                // only initiate self-check when hardware checks pass
                ClientConstant.MACHINE_FAULT_CODE = L88LogicHandler.getInstance().faultForActiveLock();
                boolean alreadyDetecting = L88InitHandler.getInstance().isDetectRunning();
                // Only logged here; whether a self-test starts is decided by shouldStartSelfTest
                // below.
                if (alreadyDetecting) {
                    // A self-test is already running. Its result is the one to believe — do not
                    // start another.
                    LogHandler.i("[BackendRequestThrHandler.runStatusCheck] a self-test is"
                            + " already running — not starting another one; its result decides");
                }
                // When a self-test runs, its result plus the third-server check replaces the
                // PLC/board verdict and allNormal is recomputed from it; for example not running
                // and needing a full check starts it, while an already running test skips it
                // whatever needCheckAll says.
                if (shouldStartSelfTest(alreadyDetecting, L88CheckStatusHandler.getInstance().isNeedCheckALL())) {
                    hardwareHealthy = L88InitHandler.getInstance().startSyncDetect()
                            && L88CheckStatusHandler.getInstance().isExistThirdServers();
                    allNormal = hardwareHealthy && !L88LogicHandler.getInstance().isLockMachine();
                }
                // Nothing is published unless the machine is normal after the possible self-test.
                if (allNormal){
                    AppConfigHandler.getInstance().setFinishInit(false);
                    RvmLogger.i("[BackendRequestThrHandler] RVM state change, publish " +
                            "event notification MACHINE_FAULT_CODE:" + ClientConstant.MACHINE_FAULT_CODE);
                    // 重置绑定标志位
                    AIDetectionHandlerByYolov5.bound = false;
                    // After a full self-test the flag is cleared and the welcome screen is
                    // requested; otherwise a status-check-finished event carrying true is posted.
                    if (L88CheckStatusHandler.getInstance().isNeedCheckALL()) {
                        // 自检完成 更新所有界面
                        L88CheckStatusHandler.getInstance().setNeedCheckALL(false);
                        EventBus.getDefault().post(new BasicMessageEvent(RVMEvent.WELCOME_CODE));
                    } else {
                        EventBus.getDefault().post(new BasicMessageEvent(RVMEvent.RVM_STATUS_CHECK_FINISHED, true));
                    }
                }
            }

            // Both verdicts are stored on every measured cycle, whether or not the transition
            // block ran.
            L88CheckStatusHandler.getInstance().setHardwareHealthy(hardwareHealthy);
            L88CheckStatusHandler.getInstance().setMachineNormal(allNormal);
            logStandingFault(allNormal, ret_plc, ret_other_board);

            // Recovery is judged on hardware health; an active lock is tested separately inside,
            // through faultForActiveLock.
            recoverIfStrandedScreen(hardwareHealthy);

            isStartCheck = true;
        } catch (Exception e) {
            // Re-opening the gate here keeps one failed run from blocking all later checks.
            isStartCheck = true;
            RvmLogger.e("[BackendRequestThrHandler.runStatusCheck]"
                    + " status check failed: " + e, e);
        }
    }

    public long getStandingFaultSinceMs() {
        return standingFaultSinceMs;
    }

    public long getStandingFaultLoggedMs() {
        return standingFaultLoggedMs;
    }

    public ClientConstant.WorkFlow getStrandedState() {
        return strandedState;
    }

    public long getStrandedSinceMs() {
        return strandedSinceMs;
    }

    /**
     * null means no stranded state is being tracked; strandedSinceMs then holds 0.
     */
    private ClientConstant.WorkFlow strandedState = null;
    /**
     * Wall-clock time at which the current tracked state was first seen.
     */
    private long strandedSinceMs = 0;

    /**
     * How long the screen must sit in {@code Accessing_server}/{@code FAULT} with a clean hardware
     * check, no active fault and no deposit underway before it is walked back to the start screen.
     */
    static final long STRANDED_SCREEN_MAX_MILLIS = 3L * 60 * 1_000L;

    /**
     * Walk a stranded screen back to the start screen, once the hardware has had
     * {@link #STRANDED_SCREEN_MAX_MILLIS} to agree there is nothing wrong.
     *
     * <p>It fires only when every one of these holds:
     * <ul>
     *   <li>the state has been continuously unchanged for {@link #STRANDED_SCREEN_MAX_MILLIS};</li>
     *   <li>no active-lock fault is set right now;</li>
     *   <li>the hardware checks return as healthy;</li>
     *   <li>no deposit is underway ({@link L88LogicHandler#isDepositUnfinished()}).</li>
     * </ul>
     *
     * @param hardwareHealthy whether the sensor/board checks of this cycle came back normal
     */
    private void recoverIfStrandedScreen(boolean hardwareHealthy) {
        // Called once per measured status cycle, so the stranded time advances in steps of that
        // cadence.
        long now = System.currentTimeMillis();
        ClientConstant.WorkFlow state = ClientConstant.currentWorkFlow;

        // Any other workflow state drops the tracking, so leaving the screen even for one cycle
        // restarts the three-minute count.
        if (!isStrandableState(state)) {
            // not a state the screen can be stranded in — reset the clock
            strandedState = null;
            strandedSinceMs = 0;
            return;
        }
        // The first sighting only starts the clock and returns, and a switch between
        // Accessing_server and FAULT also starts it again, so recovery needs at least two cycles
        // in the same state.
        if (strandedState != state) {
            // just entered (or came back into) this state — start counting from here
            strandedState = state;
            strandedSinceMs = now;
            return;
        }
        // Entered at t = 0 with five-second cycles: at 175 s strandedMs is 175000, below 180000,
        // so nothing happens; at 180 s it equals the limit and may recover.
        long strandedMs = now - strandedSinceMs;

        // An active fault means faultForActiveLock is not NO_ERROR at the moment of this call.
        boolean mayRecover = shouldRecoverFromStrandedScreen(state, strandedMs, hardwareHealthy,
                L88LogicHandler.getInstance().isDepositUnfinished(),
                L88LogicHandler.getInstance().faultForActiveLock() != ClientConstant.FaultCode.NO_ERROR);
        if (!mayRecover) {
            return;
        }

        RvmLogger.i("[BackendRequestThrHandler.recoverIfStrandedScreen] the screen has been on "
                + state + " for " + (strandedMs / 1000) + " s with healthy hardware — "
                + "restoring the start screen (fault code was " + ClientConstant.MACHINE_FAULT_CODE
                + ")");

        // Tracking is cleared so the next cycle starts counting afresh if the screen lands in a
        // strandable state again.
        strandedState = null;
        strandedSinceMs = 0;
        // Reset the fault code together with the screen.
        ClientConstant.MACHINE_FAULT_CODE = L88LogicHandler.getInstance().faultForActiveLock();
        // The welcome event is posted after the fault code is reset, so handlers see the new code.
        EventBus.getDefault().post(new BasicMessageEvent(RVMEvent.WELCOME_CODE));
    }

    /** The two states a screen can be stranded in. */
    private static boolean isStrandableState(ClientConstant.WorkFlow state) {
        // Only Accessing_server and FAULT count; every other workflow state resets the stranded
        // clock.
        return state == ClientConstant.WorkFlow.Accessing_server
                || state == ClientConstant.WorkFlow.FAULT;
    }

    /**
     * Whether a stranded screen may be restored now. Pure, so the conditions are tested on their own.
     *
     * @param state              the workflow state the screen is parked in
     * @param strandedMillis     how long it has been in that state, uninterrupted
     * @param hardwareHealthy    every sensor/board check came back normal this cycle
     * @param depositUnfinished  {@link L88LogicHandler#isDepositUnfinished()} — a deposit is in progress
     * @param hasActiveFault     some fault code is currently set
     */
    static boolean shouldRecoverFromStrandedScreen(ClientConstant.WorkFlow state,
                                                   long strandedMillis,
                                                   boolean hardwareHealthy,
                                                   boolean depositUnfinished,
                                                   boolean hasActiveFault) {
        // Checked again here so the decision holds on its own, independent of the caller's earlier
        // check.
        if (!isStrandableState(state)) {
            return false;
        }
        // Strictly below the limit waits, so exactly 180000 ms already qualifies.
        if (strandedMillis < STRANDED_SCREEN_MAX_MILLIS) {
            // Not yet.
            return false;
        }
        // One unhealthy cycle blocks recovery only for that cycle; the stranded time keeps growing
        // as long as the state is unchanged.
        if (!hardwareHealthy) {
            return false;
        }
        if (depositUnfinished) {
            // A deposit is still being processed; do not interrupt it.
            return false;
        }
        // Fault still active: keep the fault screen.
        return !hasActiveFault;
    }

    /**
     * Logged once on entering the standing fault, then once per minute — each line giving the
     * standing time and the checks that are standing — and once more when back in service.
     */
    private void logStandingFault(boolean allNormal, boolean plcOk, boolean otherBoardsOk) {
        // Driven once per measured status cycle; 0 in standingFaultSinceMs marks in service.
        long nowMs = System.currentTimeMillis();
        // Back in service: one line with the total downtime, then both timestamps are zeroed; if
        // the machine was never out of service nothing is logged.
        if (allNormal) {
            if (standingFaultSinceMs != 0) {
                RvmLogger.i("[BackendRequestThrHandler.logStandingFault] back in service after "
                        + ((nowMs - standingFaultSinceMs) / 1000) + " s");
                standingFaultSinceMs = 0;
                standingFaultLoggedMs = 0;
            }
            return;
        }
        // The first out-of-service cycle records the start and falls through to log at once; later
        // cycles log only when 60 s have passed since the last line, so with five-second cycles a
        // fault at t = 0 logs at 0 s and 60 s and is silent between.
        if (standingFaultSinceMs == 0) {
            standingFaultSinceMs = nowMs;
        } else if (nowMs - standingFaultLoggedMs < STANDING_FAULT_LOG_INTERVAL_MS) {
            return;
        }
        standingFaultLoggedMs = nowMs;
        // The third-server and lock values in this line are read again at log time and can differ
        // from the ones the check used.
        RvmLogger.i("[BackendRequestThrHandler.logStandingFault] out of service for "
                + ((nowMs - standingFaultSinceMs) / 1000) + " s — fault "
                + ClientConstant.MACHINE_FAULT_CODE
                + ", failing checks: " + L88CheckStatusHandler.getInstance().failingChecks()
                + ", plc=" + plcOk + ", otherBoards=" + otherBoardsOk
                + ", thirdServer=" + L88CheckStatusHandler.getInstance().isExistThirdServers()
                + ", lock=" + L88LogicHandler.getInstance().faultForActiveLock());
    }

    /**
     * Stamps the last-receive times of the mother board, the weight sensor and both distance
     * sensors with the current time, so any check that measures silence from those times counts
     * from now; each value comes from its own clock read.
     */
    private static void initReceiveTime() {
        // 临时预设值
        L88CheckStatusHandler.getInstance().setLastMotherBoardReceiveTime(System.currentTimeMillis());
        L88CheckStatusHandler.getInstance().setLastWeightSensorReceiveTime(System.currentTimeMillis());
        L88CheckStatusHandler.getInstance().setLastLeftDistanceReceiveTime(System.currentTimeMillis());
        L88CheckStatusHandler.getInstance().setLastRightDistanceReceiveTime(System.currentTimeMillis());
    }

    /**
     * Gated by checkOpenThirdApi, whereas requestServerByID with GET_VOUCHER_LIST calls the same
     * update without that check.
     */
    public void getVoucherIdList() {
        if (!L88ThrHttpMethods.getInstance().checkOpenThirdApi()) {
            return;
        }
        VoucherIdHandler.getInstance().updateVoucherList();
    }

    /**
     * 上传完成付款信息
     */
    public void postUserData(String body) {
        // Not gated by checkOpenThirdApi; the outcome goes to postUserDataOnNext, which retires
        // the transaction on both success and failure.
        L88ThrHttpMethods.getInstance().postUserData(
                new ProgressSubscriber<>(postUserDataOnNext)
                , body);
    }

    /**
     * 上传设备数据
     *
     * @param inv
     */
    public void sendMachineData(String inv) {

        if (!L88ThrHttpMethods.getInstance().checkOpenThirdApi()) {
            return;
        }

    }

    /**
     * 上传设备初始化请求
     */
    public void sendInitRequest() {
        if (!L88ThrHttpMethods.getInstance().checkOpenThirdApi()) {
            return;
        }

        // The outcome is only logged; no state changes on either result.
        L88ThrHttpMethods.getInstance().rvmInitStart(new ProgressSubscriber<JsonObject>(new SubscriberOnNextListener2<JsonObject>() {
            @Override
            public void onError(String error) {
                RvmLogger.i("[ThirdPartyRequest] RVM-Init：" + error);
            }

            @Override
            public void onNext(JsonObject data) {
                LogHandler.d("[ThirdPartyRequest] sendInitRequest: " + data.toString());
            }
        }));
    }

    /**
     * Must run before any request: it stores the context, builds gson and replaces every callback
     * field, while requests already issued keep the listener they were given.
     */
    public void initRequestOnNext(Context mContext) {
        this.mContext = mContext;
        gson = new Gson();
        /**************************************第三方请求结果回掉处理**********************************************/
        /**
         * 条码列表下载返回
         */
        downLoadJsonOnNex = new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                // result stays null when the response has no body or reading it fails.
                String result = null;
                try {
                    ResponseBody body = response.body();
                    if (body != null) {
                        result = body.string();
                    }
                } catch (IOException e) {
                }

                // The shared entity is emptied before parsing; with a null result Gson yields
                // null, the entity stays empty, and saveBarcodeList still runs, finds a null list
                // and only sets the updated flags.
                barcodeEntity = new ThrBarcodeEntity();
                BarcodeEntity data = gson.fromJson(result, BarcodeEntity.class);

                if (data != null) {
                    barcodeEntity.setCount(data.getCount());
                    barcodeEntity.setList(data.getList());
                    barcodeEntity.setVersion(data.getVersion());

                    // The version is read when the UI runnable runs, which can be before the save
                    // thread has written the new one.
                    UIThreadHelper.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            RvmLogger.i("上传版本" + LocalConfigManager.getInstance().getLocalConfigEntity().getBarcodeListVersion());
                            BackendRequestHandler.getInstance().requestServerByID(BackendRequestHandler.RequestID.Upload_Barcode_Version
                                    , LocalConfigManager.getInstance().getLocalConfigEntity().getBarcodeListVersion());
                        }
                    });
                }
                // Started whether or not the body parsed, unlike the first-download callback
                // below.
                new Thread(saveBarcodeList()).start();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        };
        /**
         * 首次条码列表下载返回
         */
        firstDownLoadJsonOnNex = new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // The version upload is posted before parsing and whatever the body holds; the
                // save runs only when data parsed, and getAiStatus runs in every case.
                RvmLogger.i("firstDownLoadJsonOnNex");
                String result = null;
                try {
                    ResponseBody body = response.body();
                    if (body != null) {
                        result = body.string();
                    }
                } catch (IOException e) {
                }
                UIThreadHelper.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        RvmLogger.i("上传版本" + LocalConfigManager.getInstance().getLocalConfigEntity().getBarcodeListVersion());
                        BackendRequestHandler.getInstance().requestServerByID(BackendRequestHandler.RequestID.Upload_Barcode_Version
                                , LocalConfigManager.getInstance().getLocalConfigEntity().getBarcodeListVersion());
                    }
                });

                barcodeEntity = new ThrBarcodeEntity();
                BarcodeEntity data = gson.fromJson(result, BarcodeEntity.class);

                if (data != null) {
                    barcodeEntity.setCount(data.getCount());
                    barcodeEntity.setList(data.getList());
                    barcodeEntity.setVersion(data.getVersion());

                    new Thread(saveBarcodeList()).start();
                }
                AppConfigHandler.getInstance().getAiStatus(mContext, false);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        };
        /**
         * 第三方 条码列表请求返回
         */
        getBarcodeListOnNext = new SubscriberOnNextListener2<JsonObject>() {

            @Override
            public void onError(String error) {
                RvmLogger.i("[系统]条码列表配置错误：" + error);
            }

            @Override
            public void onNext(JsonObject data) {

                // The entity is replaced even when the bottle check below skips the save; the next
                // save that runs will use it.
                barcodeEntity = gson.fromJson(data, ThrBarcodeEntity.class);	// 会抛異常

                if (L88LogicHandler.getInstance().isBottleDetecting()) {
                    return;
                }

                new Thread(saveBarcodeList()).start();
            }
        };
        /**
         * 第三方 首次条码列表请求返回
         */
        getFirstBarcodeListOnNext = new SubscriberOnNextListener2<JsonObject>() {

            @Override
            public void onError(String error) {
                // On failure init is first marked unfinished, a missing-server fault is raised
                // only during detection, the finished event carries false, the server is marked
                // absent, and init is marked finished last.
                AppConfigHandler.getInstance().setFinishInit(false);
                // Returns an abnormal response
                if (L88InitHandler.getInstance().isDetecting()) {
                    L88CheckStatusHandler.getInstance().changeMachineFaultCode(ClientConstant.FaultCode.NOT_EXIST_THIRD_SERVERS);
                }
                EventBus.getDefault().post(new BasicMessageEvent(RVMEvent.RVM_STATUS_CHECK_FINISHED, false));
                L88CheckStatusHandler.getInstance().setExistThirdServers(false);
                AppConfigHandler.getInstance().setFinishInit(true);
                RvmLogger.i("[系统]条码列表配置错误：" + error);
            }

            @Override
            public void onNext(JsonObject data) {
                RvmLogger.i("getFirstBarcodeListOnNext");
                // Marked present before parsing, so a parse exception still leaves the server
                // marked as present.
                L88CheckStatusHandler.getInstance().setExistThirdServers(true);
                barcodeEntity = gson.fromJson(data, ThrBarcodeEntity.class);	// 会抛異常
                RvmLogger.i("[系统]第三方条码配置成功" + barcodeEntity.getVersion());

                // During bottle detection both getAiStatus and the save are skipped for this
                // response.
                if (L88LogicHandler.getInstance().isBottleDetecting()) {
                    return;
                }

                AppConfigHandler.getInstance().getAiStatus(mContext, false);
                new Thread(saveBarcodeList()).start();
            }
        };

        /**
         * 第三方 上传图片请求返回
         */
        uploadImageOnNext = new SubscriberOnNextListener2<JsonObject>() {
            @Override
            public void onError(String error) {
                RvmLogger.i("[系统]uploadImageOnNext 失败：" + error);
            }

            @Override
            public void onNext(JsonObject jsonObject) {
                // The audit log is sent before the file list is checked, so it is sent even when
                // the list is empty.
                ThrFileUploadEntity fileUploadResult = gson.fromJson(jsonObject, ThrFileUploadEntity.class);

                L88ThrHttpMethods.getInstance().sendAuditLog("info", "The photo was uploaded successfully."
                        + ":" + jsonObject, false);
                RvmLogger.i("[系统]uploadImageOnNext：" + jsonObject);
                List<ThrFileUploadItemEntity> list = fileUploadResult.getFileNames();
                String imagePath;
                if (list == null || list.size() == 0) {
                    RvmLogger.i("[系统]uploadImageOnNext：文件列表为空");
                    return;
                }
                for (int i = 0; i < list.size(); i++) {
                    imagePath = list.get(i).getUrl();
                    // Each returned url is joined to the compress directory and deleted only if it
                    // resolves inside it.
                    imagePath = Constants.POC_COMPRESS_DIR + File.separator + imagePath;
                    // For example "a.jpg" resolves to a file inside the directory and is deleted,
                    // while "x/../../b.jpg" resolves outside and is skipped.
                    if (!isInsideDir(new File(Constants.POC_COMPRESS_DIR), new File(imagePath))) {
                        RvmLogger.i("[系统]uploadImageOnNext：文件不在目录内，跳过：" + imagePath);
                        continue;
                    }
                    RvmLogger.i("[系统]uploadImageOnNext：删除文件：" + imagePath);
                    FileUtil.deleteSingleFileAsync(imagePath);
                }
            }
        };
        /**
         * 第三方 交易信息上传
         */
        postUserDataOnNext = new SubscriberOnNextListener2<JsonObject>() {
            @Override
            public void onError(String error) {
                // A failed post still retires the transaction, with no record to delete.
                RvmLogger.i("[系统]交易 失败：" + error);
                finishTransactionPosting(null);
            }

            @Override
            public void onNext(JsonObject jsonObject) {
                RvmLogger.i("[系统]交易 结果：" + jsonObject);
                // The response must carry a voucherId member; JsonObject.get returns null when it
                // is absent.
                finishTransactionPosting(jsonObject.get("voucherId").getAsString());
            }
        };
        /**
         * 第三方 设备心跳接口
         *
         */
        sendLiveDataOnNext = new SubscriberOnNextListener2<JsonObject>() {
            @Override
            public void onError(String error) {

            }

            @Override
            public void onNext(JsonObject data) {

            }
        };
        /**
         * 第三方 设备状态接口
         */
        sendAppStatusOnNext = new SubscriberOnNextListener2<JsonObject>() {
            @Override
            public void onError(String error) {
                RvmLogger.i("[BackendRequestThrHandler.senAppStatusOnNext] Status sent successfully/Failed: " + error);
            }

            @Override
            public void onNext(JsonObject data) {
                // Only a successful status post sets the server present; an error leaves the flag
                // as it was.
                RvmLogger.i("[BackendRequestThrHandler.senAppStatusOnNext] Status sent successfully: " + data.toString());
                // 第三方服务器连接正常，
                L88CheckStatusHandler.getInstance().setExistThirdServers(true);
            }
        };
    }


    /**
     * Complete the process of invoking the API upload transaction.
     * <p>
     * Deletes the posted delivery record and clears the voucher id — unless a deposit is still
     * unfinished ({@link L88LogicHandler#isDepositUnfinished()}), in which case the reset is
     * postponed until {@link #runDeferredVoucherIdReset()}.
     *
     * @param voucherId the voucher id the transaction was posted under, or {@code null} when the
     *     post failed — the call is retired either way
     */
    private void finishTransactionPosting(String voucherId) {
        // TextUtils.isEmpty covers both null and "", so a failed post deletes no record.
        if (!TextUtils.isEmpty(voucherId)) {
            DataSourceOperator.getInstance().queryAndDeleteDeliveryRecordFromDbByOrderId(voucherId);
        }

        // While a deposit is unfinished the voucher id stays set and only the pending flag is
        // raised; the delivery record above is already deleted.
        if (L88LogicHandler.getInstance().isDepositUnfinished()) {
            // Hand the reset over rather than lose it.
            pendingVoucherIdReset = true;
            RvmLogger.i("[BackendRequestThrHandler.finishTransactionPosting] transaction posted while"
                    + " the receipt is still pending (workflow " + ClientConstant.currentWorkFlow
                    + ") — deferring the voucher-id reset until the deposit is over");
            return;
        }
        // Cleared only when no deposit is underway.
        L88LogicHandler.voucherId = null;
    }

    /**
     * Clear a voucher id that {@link #finishTransactionPosting} had to leave alone because a
     * deposit was still unfinished. A no-op when nothing is pending, and safe to call twice.
     */
    public void runDeferredVoucherIdReset() {
        // The flag is static, so a reset deferred through this instance is seen by any caller.
        if (!pendingVoucherIdReset) {
            return;
        }
        // Lowered before the id is cleared, so a second call finds nothing pending.
        pendingVoucherIdReset = false;
        L88LogicHandler.voucherId = null;
        RvmLogger.i("[BackendRequestThrHandler.runDeferredVoucherIdReset] deposit over"
                + " — voucher id cleared");
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing; the trailing separator
     * stops a sibling such as dir2 from matching dir, and the directory itself does not count as
     * inside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String path = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.startsWith(prefix);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside, so its file is skipped rather than
            // deleted.
            return false;
        }
    }

    /** Raised when a voucher-id reset has to wait for the deposit to end. */
    private static volatile boolean pendingVoucherIdReset = false;
    /**
     * Twenty seconds for the database session to appear before the update is given up.
     */
    private static final long BARCODE_DB_WAIT_MILLIS = 20_000L;

    /**
     * Logs when the runnable is built, not when it runs; callers start it on a new thread.
     */
    public Runnable saveBarcodeList() {
        LogHandler.i("saveBarcodeList");
        return () -> {
            // The outcome is always recorded: barcodeDatabaseUpdateFailed tells whether
            // the update finished.
            boolean succeeded = false;
            try {
                // Wait boundedly for the database session.
                if (DatabaseUtil.getInstance().awaitDaoSession(BARCODE_DB_WAIT_MILLIS) == null) {
                    throw new IllegalStateException("no database session after "
                            + BARCODE_DB_WAIT_MILLIS + " ms");
                }

                LocalConfigEntity localConfigEntity = LocalConfigManager.getInstance().getLocalConfigEntity();
                LogHandler.i("saveBarcodeList: CurrentVersion: " + localConfigEntity.getBarcodeListVersion() + " NewVersion: " + barcodeEntity.getVersion());

                // A null new version never equals the stored one, so it takes the update path; a
                // null stored version throws here and the update is recorded as failed.
                if (localConfigEntity.getBarcodeListVersion().equalsIgnoreCase(barcodeEntity.getVersion())) {
                    LogHandler.d("saveBarcodeList: no new barcodes found");
                } else {
                    LogHandler.d("saveBarcodeList: Update to: " + barcodeEntity.getVersion());
                    HashMap<String, BarCodeInfo> barcodeDb = new HashMap<>();

                    // A null list deletes nothing and saves no version, yet the run still counts
                    // as succeeded.
                    if (barcodeEntity.getList() != null) {
                        // The old barcodes and DM codes are deleted before the new ones are
                        // written, so during the import the table holds only the part inserted so
                        // far.
                        DataSourceOperator.getInstance().deleteBarcode();
                        DataSourceOperator.getInstance().deleteBarcodeDmCodes();

                        int total = barcodeEntity.getList().size();
                        // Barcodes are inserted in one chunked call, then DM codes barcode by
                        // barcode in the loop.
                        DataSourceOperator.getInstance().insertOrReplaceBarcodesChunked(barcodeEntity.getList());
                        int count = 0;
                        for (BarCodeInfo info : barcodeEntity.getList()) {
                            count++;
                            barcodeDb.put(info.getBarcode(), info);	// not read afterwards
                            DataSourceOperator.getInstance().insertDmCodesForBarcode(
                                    info.getBarcode(), info.getListOfDMCodes());
                            // Progress every 1000 entries; a list of 2500 logs at 1000 and 2000
                            // only.
                            if (count % 1000 == 0)
                                LogHandler.i("Barcode import progress: " + count + " / " + total);
                        }
                        LogHandler.d("Barcode updated: "
                                + barcodeEntity.getList().size());

                        // The version is saved only after the inserts, so if an insert fails the
                        // old version stays and the next download of this version retries it.
                        if (!(barcodeEntity.getVersion() == null)) {
                            // Written only when the new version is not null; otherwise the stored
                            // version stays and the next download of that list updates again.
                            localConfigEntity.setBarcodeListVersion(barcodeEntity.getVersion());
                            LocalConfigManager.getInstance().saveClientConfigToLocal();
                        }
                    }

                }

                // Reached only when no step threw.
                succeeded = true;
                RvmLogger.i("设置setCheckBarcodeDatabaseUpdated 为true");
                // Both database-updated flags are raised on every successful run, including the
                // no-new-version path.
                L88InitHandler.getInstance().setCheckThirdBarcodeDatabaseUpdated(true);
                L88InitHandler.getInstance().setCheckBarcodeDatabaseUpdated(true);
            } catch (Throwable e) {
                RvmLogger.e("[BackendRequestThrHandler.saveBarcodeList] barcode update failed: " + e, e);
            } finally {
                // Written in finally, so every run that starts records its outcome, whether it
                // ended normally or by any Throwable.
                L88InitHandler.getInstance().barcodeDatabaseUpdateFailed = !succeeded;
            }
        };
    }



    /**
     * The four network cases read params[0], so they need at least one argument; GET_VOUCHER_LIST
     * ignores params.
     */
    public void requestServerByID(int requestId,  String... params){
        switch (requestId){
            case RequestID.FIRST_GET_BARCODE_LIST:
                // The first and routine barcode requests differ only in the listener given to the
                // subscriber.
                L88ThrHttpMethods.getInstance().getBarCodeList(
                        new ProgressSubscriber<JsonObject>(getFirstBarcodeListOnNext, mContext)
                        , params[0]);
                break;
            case RequestID.GET_BARCODE_LIST:

                L88ThrHttpMethods.getInstance().getBarCodeList(
                        new ProgressSubscriber<JsonObject>(getBarcodeListOnNext, mContext)
                        , params[0]);
                break;
            case RequestID.GET_VOUCHER_LIST:
                // 获取voucherId
                VoucherIdHandler.getInstance().updateVoucherList();
                break;
            case RequestID.Down_Load_Json:
                // Both download cases go through L88HttpMethods with a Retrofit callback instead
                // of an Rx subscriber.
                L88HttpMethods.getInstance().downLoadJson(downLoadJsonOnNex, params[0]);
                break;
            case RequestID.First_Down_Load_Json:
                L88HttpMethods.getInstance().downLoadJson(firstDownLoadJsonOnNex, params[0]);
                break;
            default:
                break;
        }
    }

    /* package-private */ static boolean shouldStartSelfTest(boolean detectRunning, boolean needCheckAll) {
        // Starts a self-test only when none is running and a full check is needed: false, true
        // gives true; true, true gives false; false, false gives false.
        return !detectRunning && needCheckAll;
    }
}
