/*
 * Runs a machine self-test through one shared instance. init builds an ordered list of hardware
 * and software check items, and startSyncDetect walks that list on the calling thread, blocking
 * with sleeps and polling loops until each item passes or its timeout runs out. detectSingleItem
 * dispatches on each item's order number to a check method. Those methods poll the CmdHelper
 * peripheral status, PLC state in L88MotorHandler, or boolean flags raised through this class's
 * public setters. Progress lines go to the shared Current_Checklist_Items workflow step in the
 * configured language, and each failure is recorded and handed to L88CheckStatusHandler as the
 * machine fault. init must run before startSyncDetect, because the run reads mDetectItems and
 * mContext.
 */
package com.caltevex.velrabex.handler.logic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.caltevex.logger.Logger;
import com.caltevex.paymentterminal.PaymentTerminalFactory;
import com.caltevex.paymentterminal.definition.IPaymentTerminal;
import com.caltevex.velrabex.ClientConstant;
import com.caltevex.velrabex.ClientConstant.FaultCode;
import com.caltevex.velrabex.entity.DetectItem;
import com.caltevex.velrabex.handler.AiCameraHandler;
import com.caltevex.velrabex.handler.AppConfigHandler;
import com.caltevex.velrabex.handler.L88CheckStatusHandler;
import com.caltevex.velrabex.handler.L88LogicHandler;
import com.caltevex.velrabex.handler.L88MotorHandler;
import com.caltevex.velrabex.handler.thirdpary.ThrMachineInfo;
import com.caltevex.velrabex.service.AudioPlayer;
import com.caltevex.velrabex.utils.printer.PrinterManager;
import com.caltevex.yyyiotlib.entity.PeripheralStatusEntity;
import com.caltevex.yyyiotlib.serial.manager.CmdHelper;
import com.caltevex.yyyiotlib.serial.manager.helper.RvmHelper;
import com.caltevex.yyyiotlib.serial.manager.helper.SerialTestManager;

import eu.velrabex.base.logging.RvmLogger;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import caltevex.velrabex.base.BaseActivity;
import caltevex.velrabex.base.common.Constants;
import caltevex.velrabex.base.common.EventType.BasicEvent;
import caltevex.velrabex.base.entity.DevConfigEntity;
import caltevex.velrabex.base.eventbus.BasicMessageEvent;
import caltevex.velrabex.base.utils.DateUtil;
import caltevex.velrabex.base.utils.DeviceInfoUtils;

import org.greenrobot.eventbus.EventBus;

/**
 * Everything lives in instance fields of one shared object, and runSyncDetect resets only the
 * texts, the failure list and the two detect flags. The readiness flags, cached PLC results and
 * stored weight therefore carry over from one run to the next unless a setter changes them.
 */
public class L88InitHandler {


    /**
     * These readiness flags are written through the setters below and polled by the matching check
     * methods. Nothing in this class sets them to true and runSyncDetect does not clear them, so a
     * flag raised before or during an earlier run still satisfies its check.
     */
    public boolean checkRightDistanceStatus = false;
    public boolean checkLeftDistanceStatus = false;
    /**
     * -10000 is the sentinel for "no weight reading yet". getNowWeight keeps requesting until
     * setInitNowWeight stores another value, and item 31 then shows that stored value in grams.
     */
    public int initNowWeight = -10000;
    public boolean checkCameraConnected = false;
    public boolean checkServerConnected = false;
    public boolean checkTemplateUpdated = false;
    public boolean checkThirdServerConnected = false;
    public boolean checkBarcodeDatabaseUpdated = false;
    /**
     * Volatile, so the polling loop in checkBarcodeDatabaseUpdated sees a failure written on
     * another thread and can stop waiting before the timeout.
     */
    public volatile boolean barcodeDatabaseUpdateFailed = false;
    public boolean checkThirdBarcodeDatabaseUpdated = false;
    public boolean checkAIStarted = false;
    /**
     * These PLC results are cached through setters. When one is true, the matching item (14, 24 or
     * 25) passes without probing the PLC again.
     */
    private boolean isPlcConnected = false;
    private boolean isPLCStatus = false;
    private boolean PlcServoStatus = false;

    public void setBarcodeDatabaseUpdateFailed(boolean barcodeDatabaseUpdateFailed) { this.barcodeDatabaseUpdateFailed = barcodeDatabaseUpdateFailed; }

    public void setCheckAIStarted(boolean checkAIStarted) {
        this.checkAIStarted = checkAIStarted;
    }

    public void setCheckBarcodeDatabaseUpdated(boolean checkBarcodeDatabaseUpdated) {
        this.checkBarcodeDatabaseUpdated = checkBarcodeDatabaseUpdated;
    }

    public void setCheckCameraConnected(boolean checkCameraConnected) {
        this.checkCameraConnected = checkCameraConnected;
    }

    public void setCheckLeftDistanceStatus(boolean checkLeftDistanceStatus) {
        this.checkLeftDistanceStatus = checkLeftDistanceStatus;
    }

    public void setCheckRightDistanceStatus(boolean checkRightDistanceStatus) {
        this.checkRightDistanceStatus = checkRightDistanceStatus;
    }

    public void setCheckServerConnected(boolean checkServerConnected) {
        this.checkServerConnected = checkServerConnected;
    }

    public void setCheckTemplateUpdated(boolean checkTemplateUpdated) {
        this.checkTemplateUpdated = checkTemplateUpdated;
    }

    public void setCheckThirdBarcodeDatabaseUpdated(boolean checkThirdBarcodeDatabaseUpdated) {
        this.checkThirdBarcodeDatabaseUpdated = checkThirdBarcodeDatabaseUpdated;
    }

    public void setCheckThirdServerConnected(boolean checkThirdServerConnected) {
        this.checkThirdServerConnected = checkThirdServerConnected;
    }

    public void setChineseText(String chineseText) {
        this.chineseText = chineseText;
    }

    public void setCurrentInspectionItem(Integer currentInspectionItem) {
        CurrentInspectionItem = currentInspectionItem;
    }

    public void setDetecting(boolean detecting) {
        isDetecting = detecting;
    }

    public void setDisposable(Disposable disposable) {
        this.disposable = disposable;
    }

    public void setEnglishText(String englishText) {
        this.englishText = englishText;
    }

    public void setFailedDetectItems(List<FailedDetectItem> failedDetectItems) {
        this.failedDetectItems = failedDetectItems;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setInitNowWeight(int initNowWeight) {
        this.initNowWeight = initNowWeight;
    }

    public void setMContext(Context context) {
        mContext = context;
    }

    public void setMDetectItems(List<DetectItem> detectItems) {
        mDetectItems = detectItems;
    }

    public void setMDetectItemsSize(Integer detectItemsSize) {
        mDetectItemsSize = detectItemsSize;
    }

    public void setPLCStatus(boolean PLCStatus) {
        this.isPLCStatus = PLCStatus;
    }

    public void setPlcConnected(boolean plcConnected) {
        isPlcConnected = plcConnected;
    }

    public void setPlcServoStatus(boolean plcServoStatus) {
        PlcServoStatus = plcServoStatus;
    }

    public void setStartDetect(boolean startDetect) {
        isStartDetect = startDetect;
    }

    public boolean isCheckRightDistanceStatus() {
        return checkRightDistanceStatus;
    }

    public boolean isCheckLeftDistanceStatus() {
        return checkLeftDistanceStatus;
    }

    public int getInitNowWeight() {
        return initNowWeight;
    }

    public boolean isCheckCameraConnected() {
        return checkCameraConnected;
    }

    public boolean isCheckServerConnected() {
        return checkServerConnected;
    }

    public boolean isCheckTemplateUpdated() {
        return checkTemplateUpdated;
    }

    public boolean isCheckThirdServerConnected() {
        return checkThirdServerConnected;
    }

    public boolean isCheckBarcodeDatabaseUpdated() {
        return checkBarcodeDatabaseUpdated;
    }

    /** True when the barcode-database update reported a failure. */
    public boolean isBarcodeDatabaseUpdateFailed() {
        return barcodeDatabaseUpdateFailed;
    }

    public boolean isCheckThirdBarcodeDatabaseUpdated() {
        return checkThirdBarcodeDatabaseUpdated;
    }

    public boolean isCheckAIStarted() {
        return checkAIStarted;
    }

    public boolean isPlcConnected() {
        return isPlcConnected;
    }

    public boolean isPLCStatus() {
        return isPLCStatus;
    }

    public boolean isPlcServoStatus() {
        return PlcServoStatus;
    }

    /**
     * Returns the single instance, which the holder class creates lazily the first time it is
     * used. JVM class initialisation guarantees that this creation happens only once, even when
     * the first calls arrive at the same time.
     */
    public static L88InitHandler getInstance() {
        return L88CheckStatusHandlerHolder.ToDiLogicHandler;
    }

    private static final class L88CheckStatusHandlerHolder {
        static final L88InitHandler ToDiLogicHandler = new L88InitHandler();
    }

    private Context mContext;
    private List<DetectItem> mDetectItems;
    /**
     * A copy-on-write list, so callers of getFailedDetectItems can iterate it from another thread
     * while runSyncDetect appends failures. It is cleared at the start of every run, and
     * setFailedDetectItems can replace it outright.
     */
    private List<FailedDetectItem> failedDetectItems = new CopyOnWriteArrayList<>();//检测失败的设备列表
    //是否正在检测
    private boolean isDetecting = false;

    //是否启动检测
    public boolean isStartDetect = false;

    public Context getMContext() {
        return mContext;
    }

    public List<DetectItem> getMDetectItems() {
        return mDetectItems;
    }

    public List<FailedDetectItem> getFailedDetectItems() {
        return failedDetectItems;
    }
    /**
     * Reflects only the current or most recent run, because runSyncDetect empties the list before
     * it checks the first item.
     */
    public boolean hasFailedDetectItems() {
        return !failedDetectItems.isEmpty();
    }

    /**
     * Must be called before startSyncDetect. It stores the context that the camera check later
     * uses and rebuilds the whole item list, which also discards any item names rewritten during
     * an earlier run.
     */
    public void init(Context context) {
        mContext = context;
        initDetectItems();
    }

    /**
     * Items run in list position, not by order number: audio (order 29) runs first and the control
     * board (order 1) second. Each conditional item is decided once, here, from the hardware and
     * app settings as they are at init time. A later settings change does not alter the list until
     * init is called again.
     */
    private void initDetectItems() {

        mDetectItems = new ArrayList<>();
        mDetectItems.add(new DetectItem(29, "音频", "Audio Playing", "播放中", "OK", 30000L, 4000L));
        mDetectItems.add(new DetectItem(1, "主板", "Control Board", "连接成功", "Connected", 30000L, 4000L));
        mDetectItems.add(new DetectItem(15, "ai摄像头", "AI Camera", "连接成功", "Connected", 30000L, 4000L));
        mDetectItems.add(new DetectItem(2, "上门", "Upper Door", "已关闭", "Closed", 30000L, 4000L));
        mDetectItems.add(new DetectItem(3, "上门锁", "Upper Door", "已锁住", "Locked", 30000L, 4000L));
        mDetectItems.add(new DetectItem(4, "下门", "Lower Door", "已关闭", "Closed", 30000L, 4000L));
        mDetectItems.add(new DetectItem(5, "下门锁", "Lower Door", "已锁住", "Locked", 30000L, 4000L));
        mDetectItems.add(new DetectItem(6, "后门", "Back Door", "已关闭", "Closed", 30000L, 4000L));
        mDetectItems.add(new DetectItem(7, "左测距仪", "Left Fill Level Sensor", "连接成功", "Connected", 30000L, 4000L));

        // The status texts are empty because, when this item passes, detectSingleItem rewrites its
        // names to carry the fill level itself.
        mDetectItems.add(new DetectItem(38, "左测距仪测量成功：", "Left Bin Fil Level:  ", "", "", 30000L, 4000L));

        // The right sensor and its reading are checked only on two-bin machines.
        // checkDistanceRightStatus also passes outright whenever haveTwoBox is false.
        if (HardwareSettingHandler.haveTwoBox()) {
            mDetectItems.add(new DetectItem(8, "右测距仪", "Right Fill Level Sensor", "连接成功", "Connected", 30000L, 4000L));
            mDetectItems.add(new DetectItem(39, "右测距仪测量成功", "Right Bin Fill Level: ", "", "", 30000L, 4000L));
        }

        // Connection (9) and reading (31) are added as a pair, so the reading step always runs
        // right after the connection step, whether that step passed or failed.
        if (AppConfigHandler.getInstance().enabledWeightCheck()) {
            mDetectItems.add(new DetectItem(9, "称传感器", "Load Cell", "连接成功", "Connected", 30000L, 4000L));
            mDetectItems.add(new DetectItem(31, "称传感器测量成功:", "weight: ", "", "", 30000L, 4000L));
        }

        mDetectItems.add(new DetectItem(10, "金属探测主板", "Metal Detector Board", "连接成功", "Connected", 30000L, 4000L));

        //打印机
        if (HardwareSettingHandler.checkPrinter()) {
            mDetectItems.add(new DetectItem(11, "打印机", "Printer", "连接成功", "Connected", 30000L, 4000L));
        }

        if (AppConfigHandler.getInstance().enabledBarcodeCheck()) {
            // Scan boards get 60 s instead of 30 s. With the 4 s request spacing in
            // checkScanBoardA/B, that allows up to 15 requests per board: at 0, 4, …, 56 s.
            mDetectItems.add(new DetectItem(12, "读码版A", "A Barcode Reader Board", "连接成功", "Connected", 60000L, 4000L));
            mDetectItems.add(new DetectItem(13, "读码版B", "B Barcode Reader Board", "连接成功", "Connected", 60000L, 4000L));
        }
        // Items 14, 24 and 25 connect to the PLC, read its type and read its servo state. Every
        // sorter, stepper and compactor item after them judges success by
        // L88MotorHandler.checkPLCStatus.
        mDetectItems.add(new DetectItem(14, "PLC", "PLC", "连接成功", "Connected", 60000L, 4000L));
        mDetectItems.add(new DetectItem(24, "获取PLC型号", "Checking PLC Model", "成功", "Success", 30000L, 4000L));
        mDetectItems.add(new DetectItem(25, "获取PLC伺服状态", "Checking PLC Servo Status", "成功", "Success", 30000L, 4000L));
        // Sorting runs in the order 26, 28, 27. checkSortingRight sends sorter action 3,
        // checkSortingLeft action 1 and checkSortingCenter action 2, so the door ends the sequence
        // on action 2.
        mDetectItems.add(new DetectItem(26, "分拣门回到左边位置C", "Sorting door move to Left C", "成功", "Done", 30000L, 4000L));
        mDetectItems.add(new DetectItem(28, "分拣门回到原点位置A", "Sorting door move to Home A", "成功", "Done", 30000L, 4000L));
        mDetectItems.add(new DetectItem(27, "分拣门回到中间位置B", "Sorting door move to Mid B", "成功", "Done", 30000L, 4000L));
        mDetectItems.add(new DetectItem(16, "步进电机正转", "Stepper Motor Forward", "成功", "Done", 30000L, 4000L));
        mDetectItems.add(new DetectItem(32, "步进电机反转", "Stepper Motor Reverse", "成功", "Done", 30000L, 4000L));
        mDetectItems.add(new DetectItem(17, "漫反射光眼4", "Diffuse Sensor 4", "正常", "OK", 30000L, 4000L));
        mDetectItems.add(new DetectItem(18, "漫反射光眼3", "Diffuse Sensor 3", "正常", "OK", 30000L, 4000L));
        mDetectItems.add(new DetectItem(19, "漫反射光眼2", "Diffuse Sensor 2", "正常", "OK", 30000L, 4000L));
        mDetectItems.add(new DetectItem(20, "漫反射光眼1", "Diffuse Sensor 1", "正常", "OK", 30000L, 4000L));
        mDetectItems.add(new DetectItem(33, "压扁机限位微动", "Compactor Limit Microswitch", "正常", "OK", 30000L, 4000L));
        mDetectItems.add(new DetectItem(22, "压扁机电机正转", "Compactor Motor Forward", "成功", "Done", 30000L, 4000L));
        mDetectItems.add(new DetectItem(34, "压扁机电机反转", "Compactor Motor Reverse", "成功", "Done", 30000L, 4000L));

        // For these items detectSingleItem shows the finished line itself before switching the
        // light colour. For orders 35 and 37, runSyncDetect therefore only pauses instead of
        // calling sendFinish again.
        mDetectItems.add(new DetectItem(35, "状态灯 红色", "StatusLight Red", "正常", "Done", 30000L, 4000L));
        mDetectItems.add(new DetectItem(37, "状态灯 绿色", "StatusLight Green", "正常", "Done", 30000L, 4000L));
        mDetectItems.add(new DetectItem(36, "状态灯 蓝色", "StatusLight Blue", "正常", "Done", 30000L, 4000L));


        // EDC支付终端功能检测
        if (HardwareSettingHandler.getIsSwipeCardEnabled()) {
            // checkEDCTerminal tests this setting again at run time, so if card payment is turned
            // off after init, the item still passes.
            mDetectItems.add(new DetectItem(58, "EDC支付终端功", "Payment Terminal", "连接成功", "Connected", 30000L, 4000L));
        }

        // 软件类检测项目
        initSoftwareDetectItems();
    }


    /**
     * Appended last, so these run after every hardware item. Most wait up to 120 s for a flag
     * raised through one of the public setters; the network item instead polls
     * BaseActivity.isNetConnect.
     */
    private void initSoftwareDetectItems() {

        List<DetectItem> softwareItems = new ArrayList<>();

        // 网络检查
        softwareItems.add(new DetectItem(45, "网络", "Network", "连接成功", "Connected", 120000L, 4000L));

        // 服务器连接检查
        softwareItems.add(new DetectItem(43, "服务器", "Server", "连接成功", "Connected", 120000L, 4000L));

        // 模板检查
        softwareItems.add(new DetectItem(47, "模板", "Template", "更新成功", "Updated", 120000L, 4000L));

        // 条形码库检查
        softwareItems.add(new DetectItem(51, "条码库", "Barcode Database", "更新成功", "Updated", 120000L, 4000L));

        // 第三方服务器检查
        softwareItems.add(new DetectItem(49, "第三方服务器", "Third-party Server", "连接成功", "Connected", 120000L, 4000L));

        softwareItems.add(new DetectItem(53, "第三方条码库", "Third-party Barcode Database", "更新成功", "Updated", 120000L, 4000L));

        softwareItems.add(new DetectItem(55, "AI", "AI","启动成功","Started", 120000L, 4000L));

        // The placeholder names are replaced when the item runs, with the device's current time
        // zone and the clock time. This item cannot fail.
        softwareItems.add(new DetectItem(57, "时区时间：", "Time zone：UTC +8  20：00", "", "", 60000L, 4000L));

        mDetectItems.addAll(softwareItems);
    }


    public boolean isDetecting() {
        return isDetecting;
    }

    public boolean isStartDetect() {
        return isStartDetect;
    }


    public Integer getCurrentInspectionItem() {
        return CurrentInspectionItem;
    }

    public Integer getMDetectItemsSize() {
        return mDetectItemsSize;
    }

    /** True while a self-test is running. */
    private final AtomicBoolean detectRunning = new AtomicBoolean(false);

    /**
     * Returns the live guard object rather than its value, so outside code can read or change it.
     * startSyncDetect needs it to be false in order to start, and resets it in its finally block.
     */
    public AtomicBoolean getDetectRunning() {
        return detectRunning;
    }

    public boolean isDetectRunning() {
        return detectRunning.get();
    }

    /**
     * Synchronous self-test, guarded against reentry: a call made while a self-test
     * is already running returns false immediately.
     *
     * @return true only when every detect step passed; false when a step failed,
     *         maintenance mode stopped the test, or another self-test is already running.
     */
    public boolean startSyncDetect() {
        // compareAndSet performs the check and the claim as one atomic step, so two threads
        // calling at the same moment cannot both start a run.
        if (!detectRunning.compareAndSet(false, true)) {
            LogHandler.w("[L88InitHandler.startSyncDetect] a self-test is already running — ignoring this call. "
                    + "Item " + CurrentInspectionItem + "/" + mDetectItemsSize + " is in progress.");
            return false;
        }
        try {
            return runSyncDetect();
        } finally {
            // Cleared in finally, so an exception or the maintenance-mode return inside
            // runSyncDetect still lets the next call run.
            detectRunning.set(false);
        }
    }

    /**
     * Runs every item once, in list order, and does not stop at the first failure. A failed item
     * is recorded, reported as the machine fault and followed by a 3 s pause; a passing item is
     * followed by a 1 s pause. The whole run blocks the calling thread, so it must not run on the
     * main thread: snapAndShowPhoto posts work to the main looper and then waits for its effect.
     */
    private boolean runSyncDetect() {


        // Cleared so that changeDetectText never re-shows a line left over from the previous run.
        englishText = "";
        chineseText = "";

        failedDetectItems.clear();
        // The same event code is posted here at the start and again at the end, the second time
        // only when some item failed.
        EventBus.getDefault().post(new BasicMessageEvent(274));

        // mDetectItemsSize is a snapshot taken for callers that show progress as
        // CurrentInspectionItem of mDetectItemsSize. isStartDetect enables changeDetectText, and
        // isDetecting stays false until the run ends with no failures.
        mDetectItemsSize = mDetectItems.size();
        isDetecting = false;
        isStartDetect = true;

        // The printer manager receives a wrapped context whose registerReceiver logs each
        // receiver. From API 33 (TIRAMISU) it registers with RECEIVER_NOT_EXPORTED, so the
        // receiver gets no broadcasts from other apps. Earlier releases lack that flagged
        // overload, so they use the plain one.
        ContextWrapper contextWrapper = new ContextWrapper(mContext) {
            @Override
            public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
                if (receiver != null) {
                    LogHandler.d("[L88InitHandler.registerReceiver] " + receiver);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    return super.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    return super.registerReceiver(receiver, filter);
                }
            }
        };
        PrinterManager.getInstance().init(contextWrapper);

        //开始检测设备逻辑
        initSerialPortCommand();

        try {
            // i is 1-based because it doubles as the displayed item number and as
            // CurrentInspectionItem; the list index is i - 1.
            for (int i = 1; i <= mDetectItems.size(); i++) {
                // Stop the self-test while running in maintenance mode.
                if (ClientConstant.isRunInMaintenanceModel) {
                    // Returning here skips the closing bookkeeping: isDetecting stays false and no
                    // closing event is posted. The finally block below still logs any failures
                    // found so far.
                    isStartDetect = false;
                    return false;
                }
                DetectItem detectItem = mDetectItems.get(i - 1);

                // For the third default item, for example, this shows "3/N Checking... AI Camera"
                // before that item's check starts.
                sendChecking(i, detectItem);
                CurrentInspectionItem = i;

                DetectResult detectResult = detectSingleItem(i, detectItem);

                if (!detectResult.isSuccess()) {
                    FailedDetectItem failedItem = new FailedDetectItem(
                            detectItem,
                            detectResult.getFaultCode(),
                            detectResult.getFaultMsg()
                    );
                    failedDetectItems.add(failedItem);

                    // On failure, the device-check mode is switched off and this item's fault code
                    // becomes the machine fault. The 3 s sleep leaves the "Checking..." line in
                    // place before the next sendChecking replaces it.
                    L88LogicHandler.getInstance().setCloseCheckDevice(false);
                    L88CheckStatusHandler.getInstance().changeMachineFaultCode(detectResult.getFaultCode());
                    SystemClock.sleep(3000);
                } else {
                    // Orders 35 and 37 already called sendFinish inside detectSingleItem before
                    // changing the light, so here they only pause. Order 36 is not in this test,
                    // so it gets sendFinish a second time here.
                    if (detectItem.getOrder() == 35 || detectItem.getOrder() == 37) {
                        SystemClock.sleep(1000);
                    } else {
                        sendFinish(i, detectItem);
                        SystemClock.sleep(1000);
                    }
                }
            }

            if (hasFailedDetectItems()) {
                EventBus.getDefault().post(new BasicMessageEvent(274));
            }
            L88LogicHandler.getInstance().setCloseCheckDevice(false);
            // isDetecting ends true only for a run with no failures. After a run, it tells whether
            // every item passed.
            isDetecting = !hasFailedDetectItems();
            isStartDetect = false;

            return !hasFailedDetectItems();

        } finally {
            // Runs on every exit, including the maintenance-mode return and exceptions. It logs
            // the failure count, then each failed item's Chinese name and message.
            RvmLogger.i("检测完成，失败项数量：" + failedDetectItems.size());
            for (FailedDetectItem failedItem : failedDetectItems) {
                RvmLogger.i("失败项：" + failedItem.getDetectItem().getChineseName() +
                        "，故障：" + failedItem.getFaultMsg());
            }
        }

    }

    /**
     * Starts a separate thread that connects to the PLC, reads its type and checks its servo
     * state, logging each step that fails. It returns at once and does not update isPlcConnected,
     * isPLCStatus or PlcServoStatus; only the setters change those.
     */
    public void initPLC(){
        new  Thread(()-> {
            L88MotorHandler.getInstance().initModbusTcpConnectStatus();
            if (!L88MotorHandler.getInstance().isModbusTcpConnectStatus()) {
                Logger.i("PLC连接失败");
            }
            L88MotorHandler.getInstance().checkPlcType();
            if (!L88MotorHandler.getInstance().isFinishCheckPlcStatus()) {
                Logger.i("PLC状态获取失败");
            }
            if (!L88MotorHandler.getInstance().checkPlcServoStatus()) {
                Logger.i("PLC伺服故障");
            }
        }).start();
    }


    public String getEnglishText() {
        return englishText;
    }

    public String getChineseText() {
        return chineseText;
    }

    /**
     * Re-applies the current status line in the configured language while a run is active, for
     * example after the language changes; outside a run it does nothing. Any exception while
     * reading the language config is ignored, and English is used.
     */
    public void changeDetectText() {
        if (!this.isStartDetect){
            return;
        }
        Boolean isChinese = false;
        DevConfigEntity.AppViewConfig.ViewLanguages viewLanguages = null;
        try {
            viewLanguages = AppConfigHandler.getInstance().getViewLanguages();
        } catch (Exception ignored) {

        }
        if (viewLanguages != null) {
            isChinese = viewLanguages.getLanguageName().contains("中文");
        }
        if (isChinese) {
            ClientConstant.WorkFlow.Current_Checklist_Items.setDesc(chineseText);
        } else {

            ClientConstant.WorkFlow.Current_Checklist_Items.setDesc(englishText);
        }
        L88LogicHandler.getInstance().setWorkFlow(ClientConstant.WorkFlow.Current_Checklist_Items);

    }

    /**
     * 检测中
     */
    private void sendChecking(int itemNumber, DetectItem detectItem) {
        Boolean isChinese = false;
        DevConfigEntity.AppViewConfig.ViewLanguages viewLanguages = null;
        try {
            viewLanguages = AppConfigHandler.getInstance().getViewLanguages();
        } catch (Exception ignored) {

        }
        if (viewLanguages != null) {
            isChinese = viewLanguages.getLanguageName().contains("中文");
        }


        // Both language lines are always built, so changeDetectText can switch language in the
        // middle of an item. The format is item/total followed by the item name.
        chineseText = itemNumber + "/" + mDetectItems.size() + " 检测中... " + detectItem.getChineseName();
        englishText = itemNumber + "/" + mDetectItems.size() + " Checking... " + detectItem.getEnglishName();

        if (isChinese) {
            ClientConstant.WorkFlow.Current_Checklist_Items.setDesc(chineseText);
        } else {
            ClientConstant.WorkFlow.Current_Checklist_Items.setDesc(englishText);
        }
        // Logs the full item as JSON. This includes any name rewritten earlier, because the list
        // keeps rewritten names until init is called again.
        RvmLogger.i("当前检测项：" + JSON.toJSONString(detectItem));
        L88LogicHandler.getInstance().setWorkFlow(ClientConstant.WorkFlow.Current_Checklist_Items);
    }

    /**
     * 设置检测结果
     */
    private void sendFinish(int itemNumber, DetectItem detectItem) {
        Boolean isChinese = false;
        DevConfigEntity.AppViewConfig.ViewLanguages viewLanguages = null;
        try {
            viewLanguages = AppConfigHandler.getInstance().getViewLanguages();
        } catch (Exception ignored) {

        }
        if (viewLanguages != null) {
            isChinese = viewLanguages.getLanguageName().contains("中文");
        }

        // Shows the same line as sendChecking with the item's status text appended. For example,
        // the English line becomes "3/N Checking... AI Camera Connected"; the Chinese form joins
        // the status without a space.
        chineseText = itemNumber + "/" + mDetectItems.size() + " 检测中... " + detectItem.getChineseName() + detectItem.getChineseStatusName();
        englishText = itemNumber + "/" + mDetectItems.size() + " Checking... " + detectItem.getEnglishName() + " " + detectItem.getEnglishStatusName();

        if (isChinese) {
            ClientConstant.WorkFlow.Current_Checklist_Items.setDesc(chineseText);
        } else {
            ClientConstant.WorkFlow.Current_Checklist_Items.setDesc(englishText);
        }
        L88LogicHandler.getInstance().setWorkFlow("L88InitHandler.sendFinish", ClientConstant.WorkFlow.Current_Checklist_Items);
    }

    /**
     * Like sendFinish, but the caller supplies the status. startTrack uses it for its countdown,
     * e.g. "… Stepper Motor Forward 5s".
     */
    private void sendMessage(int itemNumber, DetectItem detectItem, String status) {
        Boolean isChinese = false;
        DevConfigEntity.AppViewConfig.ViewLanguages viewLanguages = null;
        try {
            viewLanguages = AppConfigHandler.getInstance().getViewLanguages();
        } catch (Exception ignored) {

        }
        if (viewLanguages != null) {
            isChinese = viewLanguages.getLanguageName().contains("中文");
        }

        chineseText = itemNumber + "/" + mDetectItems.size() + " 检测中... " + detectItem.getChineseName() + " "  + status;
        englishText = itemNumber + "/" + mDetectItems.size() + " Checking... " + detectItem.getEnglishName() + " " + status;

        if (isChinese) {
            ClientConstant.WorkFlow.Current_Checklist_Items.setDesc(chineseText);
        } else {
            ClientConstant.WorkFlow.Current_Checklist_Items.setDesc(englishText);
        }
        L88LogicHandler.getInstance().setWorkFlow("L88InitHandler.sendMessage", ClientConstant.WorkFlow.Current_Checklist_Items);
    }


    /**
     * Sent once per run, before the first item. It calls getDevIdAndEnableEntrance with false,
     * false, 0, 0, and turnOnOrOffScannerPower with false for scanners 1 and 2. Order 1 repeats
     * the same device-id request while it waits for MAC_ADDRESS.
     */
    private void initSerialPortCommand() {

        RvmHelper.getInstance().getDevIdAndEnableEntrance(false, false, 0, 0);
        RvmHelper.getInstance().turnOnOrOffScannerPower(1, false);
        RvmHelper.getInstance().turnOnOrOffScannerPower(2, false);

    }

    /**
     * Maps one item to a DetectResult by its order number. Each case calls a check method and
     * chooses the fault code and Chinese message used on failure. The peripheral status fetched up
     * front is used only by order 1; the other checks fetch their own. Some cases have side
     * effects on success, such as requesting a reading for the measurement item that follows or
     * rewriting the item's names to show a value.
     */
    private DetectResult detectSingleItem(int index, DetectItem detectItem) {


        long startTime = System.currentTimeMillis();

        boolean isSuccess = false;
        FaultCode faultCode = FaultCode.NO_ERROR;
        String errorMsg = "";

        PeripheralStatusEntity peripheralStatusEntity = CmdHelper.getInstance().getPeripheralStatusEntity();

        switch (detectItem.getOrder()) {
            case 1: // 检测主板
                // 等待MAC_ADDRESS返回
                while (TextUtils.isEmpty(Constants.MAC_ADDRESS) && System.currentTimeMillis() - startTime < detectItem.getTimeoutMs()) {
                    RvmHelper.getInstance().getDevIdAndEnableEntrance(false, false, 0, 0);
                    long send = System.currentTimeMillis();
                    // 等待单次请求返回及延迟时间
                    while (TextUtils.isEmpty(Constants.MAC_ADDRESS)) {
                        if (System.currentTimeMillis() - send >= detectItem.getRetryTime()) {
                            break; // 单次请求超时，退出
                        }
                        SystemClock.sleep(100);
                    }
                }
                // 检查外设状态
                while (peripheralStatusEntity == null && System.currentTimeMillis() - startTime < detectItem.getTimeoutMs()) {
                    SystemClock.sleep(100);
                    peripheralStatusEntity = CmdHelper.getInstance().getPeripheralStatusEntity();
                }
                // 统一判断
                isSuccess = !TextUtils.isEmpty(Constants.MAC_ADDRESS) && peripheralStatusEntity != null;
                errorMsg = isSuccess ? "" : "主板连接失败";
                faultCode = isSuccess ? FaultCode.NO_ERROR : FaultCode.MOTHERBOARD_CONNECTION_FAILED;
                break;
            case 2://上门
                isSuccess = checkUpperDoorClosed(detectItem);
                errorMsg = isSuccess ? "" : "上门未关闭";
                faultCode = isSuccess ? FaultCode.NO_ERROR : FaultCode.UPPER_DOOR_NOT_CLOSED;
                break;
            case 3://上门锁
                isSuccess = checkUpperDoorLocked(detectItem);
                errorMsg = isSuccess ? "" : "上门锁未锁住";
                RvmLogger.i("上门锁状态检测结果: " + isSuccess);
                faultCode = isSuccess ? FaultCode.NO_ERROR : FaultCode.UPPER_NOT_LOCKED;
                break;
            case 4://下门
                isSuccess = checkLowerDoorClosed(detectItem);
                errorMsg = isSuccess ? "" : "下门未关闭";
                faultCode = isSuccess ? FaultCode.NO_ERROR : FaultCode.LOWER_DOOR_NOT_CLOSED;
                break;
            case 5://下门锁
                isSuccess = checkLowerDoorLocked(detectItem);
                errorMsg = isSuccess ? "" : "下门锁未锁住";
                faultCode = isSuccess ? FaultCode.NO_ERROR : FaultCode.LOWER_NOT_LOCKED;
                break;
            case 6://后门
                isSuccess = checkBackDoorClosed(detectItem);
                errorMsg = isSuccess ? "" : "后门未关闭";
                faultCode = isSuccess ? FaultCode.NO_ERROR : FaultCode.BACK_DOOR_NOT_CLOSED;

                break;
            case 7://左测距仪
                isSuccess = checkDistanceLeftStatus(detectItem);
                if (isSuccess) {

                    // On success, a left distance request is sent now, so that a reading can
                    // already be on its way when order 38 runs.
                    RvmHelper.getInstance().getDistanceByDId(1);
                }
                errorMsg = isSuccess ? "" : "左测距仪连接失败";
                faultCode = isSuccess ? FaultCode.NO_ERROR : FaultCode.Distance_left_sensor_Failed;
                break;
            case 38://左测距仪
                isSuccess = DistanceLeftConnectSuccess(detectItem);
                // When the left bin is ignored, DistanceLeftConnectSuccess passes without
                // measuring, and the label says so instead of showing a percentage.
                if (isSuccess) {
                    if (ThrMachineInfo.ignoreBinLeft) {
                        // Sensor ignored: show that instead of a fill level.
                        detectItem.setChineseName("左测距仪已忽略");
                        detectItem.setEnglishName("Left Bin Fill Level: ignored (sensor masked)");
                    } else {

                        // getBinFillLevelS(0) supplies the left bin's level and
                        // getBinFillLevelS(1) the right bin's. The label then reads, for example,
                        // "Left Bin Fill Level: 40%".
                        detectItem.setChineseName("左测距仪测量成功: " + AppConfigHandler.getInstance().getBinFillLevelS(0) + "%");
                        detectItem.setEnglishName("Left Bin Fill Level: " + AppConfigHandler.getInstance().getBinFillLevelS(0) + "%");
                    }
                }
                errorMsg = isSuccess ? "" : "左测距仪测量失败";
                // A failed reading is reported with the FULL fault code, which the right bin's
                // reading uses as well.
                faultCode = isSuccess ? FaultCode.NO_ERROR : FaultCode.FULL;
                break;
            case 8://右测距仪
                isSuccess = checkDistanceRightStatus(detectItem);
                if (isSuccess) {

                    RvmHelper.getInstance().getDistanceByDId(2);
                }
                errorMsg = isSuccess ? "" : "测距仪连接失败";
                faultCode = isSuccess ? FaultCode.NO_ERROR : FaultCode.Distance_right_sensor_Failed;
                break;
            case 39://右测距仪
                isSuccess = DistanceRightConnectSuccess(detectItem);
                if (isSuccess) {
                    if (ThrMachineInfo.ignoreBinRight) {
                        detectItem.setChineseName("右测距仪已忽略");
                        detectItem.setEnglishName("Right Bin Fill Level: ignored (sensor masked)");
                    } else {
                        detectItem.setChineseName("右测距仪测量成功: " + AppConfigHandler.getInstance().getBinFillLevelS(1) + "%");
                        detectItem.setEnglishName("Right Bin Fill Level: " + AppConfigHandler.getInstance().getBinFillLevelS(1) + "%");
                    }
                }
                errorMsg = isSuccess ? "" : "右测距仪测量失败";
                faultCode = isSuccess ? FaultCode.NO_ERROR : FaultCode.FULL;
                break;
            case 9://称感器
                isSuccess = checkWeightStatus(detectItem);
                if (isSuccess) {
                    // Weight requests go to id 3 and then, 500 ms later, to id 1. getNowWeight
                    // later repeats only the id 1 request.
                    RvmHelper.getInstance().getWeightByWId(3);
                    SystemClock.sleep(500);
                    RvmHelper.getInstance().getWeightByWId(1);
                }
                errorMsg = isSuccess ? "" : "称连接失败";
                faultCode = isSuccess ? FaultCode.NO_ERROR : FaultCode.WEIGHT_Failed;
                break;
            case 31://称感器
                // The label shows whatever setInitNowWeight last stored, in grams, for example
                // "Weight: 0g".
                isSuccess = getNowWeight(detectItem);
                // Append the measured weight to the checklist line.
                if (isSuccess) {
                    detectItem.setChineseName("称传感器测量成功: " + initNowWeight + "g");
                    detectItem.setEnglishName("Weight: " + initNowWeight + "g");
                }
                errorMsg = isSuccess ? "" : "称重测量失败";
                faultCode = isSuccess ? FaultCode.NO_ERROR : FaultCode.WEIGHT_Failed;
                break;

            case 10://金属探测板
                isSuccess = checkMetalStatus(detectItem);
                if (isSuccess) {

                    // The metal detector frequency is set up only when the board has answered.
                    SerialTestManager.getInstance().initMetalDetectorFrequency();
                }
                errorMsg = isSuccess ? "" : "金属探测主板连接失败";
                faultCode = isSuccess ? FaultCode.NO_ERROR : FaultCode.METAL_BOARD_CONNECTION_FAILED;
                break;
            case 11://打印机
                // checkPrinter also rewrites the messages and error code of the shared
                // PRINTER_FAILED code, so the fault reported here carries the printer's own
                // status.
                isSuccess = checkPrinter();
                errorMsg = isSuccess ? "" : "打印机连接失败";
                faultCode = isSuccess ? FaultCode.NO_ERROR : FaultCode.PRINTER_FAILED;

                break;
            case 12: // 读码A
                isSuccess = checkScanBoardA(detectItem);
                errorMsg = isSuccess ? "" : "读码版A连接失败";
                faultCode = isSuccess ? FaultCode.NO_ERROR : FaultCode.SCAN_A_BOARD_CONNECTION_FAILED;
                break;
            case 13: // 读码B
                isSuccess = checkScanBoardB(detectItem);
                errorMsg = isSuccess ? "" : "读码版B连接失败";
                faultCode = isSuccess ? FaultCode.NO_ERROR : FaultCode.SCAN_B_BOARD_CONNECTION_FAILED;
                break;
            case 14://PLC
                // Skip the probe when the PLC is already known to be connected.
                isSuccess = isPlcConnected || checkPlcConnected(detectItem);
                errorMsg = isSuccess ? "" : "PLC连接失败";
                faultCode = isSuccess ? FaultCode.NO_ERROR : FaultCode.PLC_CONNECTION_FAILED;
                break;
            case 24://PLC型号
                // Skip the query when the PLC type is already known.
                isSuccess = isPLCStatus || checkPLCStatus(detectItem);
                errorMsg = isSuccess ? "" : "PLC类型查询失败";
                faultCode = isSuccess ? FaultCode.NO_ERROR : FaultCode.PLC_CONNECTION_FAILED;
                break;
            case 25://PLC伺服状态
                // Unlike items 14 and 24, this calls L88MotorHandler directly rather than through
                // a wrapper method in this class.
                isSuccess = PlcServoStatus || L88MotorHandler.getInstance().checkPlcServoStatus();
                errorMsg = isSuccess ? "" : "PLC伺服状态查询失败";
                faultCode = isSuccess ? FaultCode.NO_ERROR : FaultCode.PLC_FAILED;
                break;
            case 26://分拣门回到左边位置C
                isSuccess = checkSortingRight(detectItem);
                errorMsg = isSuccess ? "" : "分拣门故障";
                faultCode = isSuccess ? FaultCode.NO_ERROR : FaultCode.PLC_FAILED;

                break;
            case 27://分拣门回到中间位置B
                isSuccess = checkSortingCenter(detectItem);
                errorMsg = isSuccess ? "" : "分拣门故障";
                faultCode = isSuccess ? FaultCode.NO_ERROR : FaultCode.PLC_FAILED;

                break;
            case 28://分拣门回到原点位置A
                isSuccess = checkSortingLeft(detectItem);
                errorMsg = isSuccess ? "" : "分拣门故障";
                faultCode = isSuccess ? FaultCode.NO_ERROR : FaultCode.PLC_FAILED;

                break;
            case 29://音频
                // Audio always passes: the clip is started and 1 s is allowed before moving on,
                // with no check that it actually played.
                AudioPlayer.getInstance().playAudio();
                SystemClock.sleep(1000);
                isSuccess = true;
                errorMsg = "";
                faultCode = FaultCode.NO_ERROR;

                break;
            case 32://步进电机反转
                // Reverse and forward both block for about 5 s in startTrack's countdown before
                // checkPLCStatus decides the result.
                isSuccess = StepperMotorReverse(detectItem, index);
                if (isSuccess) {
                    errorMsg = "";
                } else {
                    errorMsg = "步进电机未就绪";
                }
                faultCode = isSuccess ? FaultCode.NO_ERROR : FaultCode.PLC_FAILED;

                break;
            case 16: // 步进电机正转
                isSuccess = checkStepperMotorHelper(detectItem, index);
                if (isSuccess) {
                    errorMsg = "";
                } else {
                    errorMsg = "步进电机未就绪";
                }
                faultCode = isSuccess ? FaultCode.NO_ERROR : FaultCode.PLC_FAILED;

                break;
            case 17://漫反射光眼4
                // Sensors are checked in the order 4, 3, 2, 1. Each check may run the conveyor for
                // up to about 26 s to clear its sensor.
                isSuccess = isDiffuseSensorOk(4);
                errorMsg = isSuccess ? "" : "漫反射光眼4异常";
                faultCode = isSuccess ? FaultCode.NO_ERROR : FaultCode.DIFFUSE_SENSOR_4_FAILED;
                break;
            case 18://漫反射光眼3
                isSuccess = isDiffuseSensorOk(3);
                errorMsg = isSuccess ? "" : "漫反射光眼3异常";
                faultCode = isSuccess ? FaultCode.NO_ERROR : FaultCode.DIFFUSE_SENSOR_3_FAILED;
                break;
            case 19://漫反射光眼2
                isSuccess = isDiffuseSensorOk(2);
                errorMsg = isSuccess ? "" : "漫反射光眼2异常";
                faultCode = isSuccess ? FaultCode.NO_ERROR : FaultCode.DIFFUSE_SENSOR_2_FAILED;
                break;
            case 20://漫反射光眼1
                isSuccess = isDiffuseSensorOk(1);
                errorMsg = isSuccess ? "" : "漫反射光眼1异常";
                faultCode = isSuccess ? FaultCode.NO_ERROR : FaultCode.DIFFUSE_SENSOR_1_FAILED;
                break;
            case 33://压扁机限位微动
                // CheckCompactorMicroswitch always returns true, so this item never fails.
                isSuccess = CheckCompactorMicroswitch(detectItem);
                errorMsg = isSuccess ? "" : "压扁微动异常";
                faultCode = isSuccess ? FaultCode.NO_ERROR : FaultCode.COMPACTOR_MICRO_SWITCH;

                break;
            case 35://状态灯 红色
                // The finished line is shown first. The light is set 500 ms later and held for 2
                // s. Colour argument 1 is used for the item named red, 2 for green and 3 for blue.
                sendFinish(index, detectItem);

                SystemClock.sleep(500);
                RvmHelper.getInstance().set360LedColor(1);
                SystemClock.sleep(2000);
                isSuccess = true;
                errorMsg = "";
                faultCode = FaultCode.NO_ERROR;

                break;
            case 37: // 状态灯 绿色
                sendFinish(index, detectItem);
                SystemClock.sleep(500);
                RvmHelper.getInstance().set360LedColor(2);
                SystemClock.sleep(2000);
                isSuccess = true;
                errorMsg = "";
                faultCode = FaultCode.NO_ERROR;

                break;
            case 36:// 状态灯 蓝色
                sendFinish(index, detectItem);
                SystemClock.sleep(500);
                RvmHelper.getInstance().set360LedColor(3);
                // Blue is held 1 s instead of 2 s. As the last light item, it is also followed by
                // sendFinish and a 1 s pause in runSyncDetect.
                SystemClock.sleep(1000);
                isSuccess = true;
                errorMsg = "";
                faultCode = FaultCode.NO_ERROR;

                break;
            case 15: // AI摄像头
                // Stop the compactor, sorter and conveyor before the camera check.
                L88MotorHandler.getInstance().setActionForCompactor(0);
                // Sorter action 2 is the same action checkSortingCenter sends.
                L88MotorHandler.getInstance().setActionForSorter(2);
                L88LogicHandler.getInstance().stopActionForConveyorUnit();
                isSuccess = checkCamera(detectItem);
                // Snap and show a test photo
                if (isSuccess) {
                    // A camera that opened but did not take a photo within the timeout still
                    // fails, with the camera connection fault code.
                    isSuccess = snapAndShowPhoto(detectItem);
                }
                errorMsg = isSuccess ? "" : "AI摄像头连接失败";
                faultCode = isSuccess ? FaultCode.NO_ERROR : FaultCode.CAMERA_CONNECTION_FAILED;
                break;
            case 43: // 服务器连接检查
                isSuccess = checkServerConnected(detectItem);
                errorMsg = isSuccess ? "" : "连接服务器失败";
                faultCode = isSuccess ? FaultCode.NO_ERROR : FaultCode.Server_Not_Connected;
                break;

            case 45: // 网络检查
                isSuccess = checkIsNetConnect(detectItem);
                errorMsg = isSuccess ? "" : "网络连接失败";
                faultCode = isSuccess ? FaultCode.NO_ERROR : FaultCode.Network_Connection_Failed;
                break;

            case 47: // 模板检查
                isSuccess = checkTemplateUpdated(detectItem);
                errorMsg = isSuccess ? "" : "模板更新失败";
                faultCode = isSuccess ? FaultCode.NO_ERROR : FaultCode.Template_Updated_Failed;

                break;

            case 49: // 第三方服务器检查
                isSuccess = checkThirdServerConnected(detectItem);
                errorMsg = isSuccess ? "" : "第三方服务器连接失败";
                faultCode = isSuccess ? FaultCode.NO_ERROR : FaultCode.Third_Server_Connection_Failed;
                break;

            case 51: // 条形码库检查
                isSuccess = checkBarcodeDatabaseUpdated(detectItem);
                errorMsg = isSuccess ? "" : "条码库更新失败";
                faultCode = isSuccess ? FaultCode.NO_ERROR : FaultCode.Barcode_Database_Update_Failed;
                break;

            case 53: // 第三方条形码库检查
                isSuccess = checkThirdBarcodeDatabaseUpdated(detectItem);
                errorMsg = isSuccess ? "" : "第三方条码库更新失败";
                faultCode = isSuccess ? FaultCode.NO_ERROR : FaultCode.Third_Barcode_Database_update_failed;
                break;
            case 55: // 启动AI检测
                isSuccess = checkAIStarted(detectItem);
                errorMsg = isSuccess ? "" : "ai启动失败";
                faultCode = isSuccess ? FaultCode.NO_ERROR : FaultCode.AI_Not_Started;

                break;
            case 57://时区时间：
                // errorMsg and faultCode keep their initial empty and NO_ERROR values. The label
                // shows the time zone and the HH:mm:ss time at which the item ran.
                String timeZone = DeviceInfoUtils.getCurrentTimeZone();
                detectItem.setChineseName("时区时间：" + timeZone + " " + DateUtil.getTimeByFormat("HH:mm:ss"));
                detectItem.setEnglishName("Time zone：" + timeZone + " " + DateUtil.getTimeByFormat("HH:mm:ss"));
                isSuccess = true;
                break;
            case 58: // EDC支付终端功能检测
                isSuccess = checkEDCTerminal(detectItem);
                errorMsg = isSuccess ? "" : "EDC支付终端连接失败";
                faultCode = isSuccess ? FaultCode.NO_ERROR : FaultCode.PAYMENT_TERMINAL_CONNECTION_FAILED;
                break;
            case 22: // 750W电机正转
                // check750WMotorReady sends compactor action 1 when given true and action 2 when
                // given false.
                isSuccess = check750WMotorReady(detectItem, true);
                errorMsg = isSuccess ? "" : "750W电机异常";
                faultCode = isSuccess ? FaultCode.NO_ERROR : FaultCode.PLC_FAILED;

                break;
            case 34: // 750W电机反转
                isSuccess = check750WMotorReady(detectItem, false);
                errorMsg = isSuccess ? "" : "750W电机异常";
                faultCode = isSuccess ? FaultCode.NO_ERROR : FaultCode.PLC_FAILED;

                break;
            // An order number with no case, such as an item added to the list without a matching
            // branch, fails with UNKNOWN_STATUS.
            default:
                faultCode = FaultCode.UNKNOWN_STATUS;
                isSuccess = false;
                errorMsg = "未知检测项目";
                break;
        }
        return new DetectResult(isSuccess, faultCode, errorMsg);
    }


    /**
     * Polls the peripheral status every 100 ms until it exists and reports the upper door closed,
     * or until the timeout passes. A status that is still null at the end counts as failure. The
     * lock, lower-door and weight checks below follow the same pattern with a different getter.
     */
    public boolean checkUpperDoorClosed(DetectItem detectItem) {
        long start = System.currentTimeMillis();
        PeripheralStatusEntity peripheralStatusEntity = CmdHelper.getInstance().getPeripheralStatusEntity();
        while ((peripheralStatusEntity == null || !peripheralStatusEntity.isUpperDoorClosed()) && System.currentTimeMillis() - start < detectItem.getTimeoutMs()) {

            SystemClock.sleep(100);
            peripheralStatusEntity = CmdHelper.getInstance().getPeripheralStatusEntity();
        }
        return peripheralStatusEntity != null && peripheralStatusEntity.isUpperDoorClosed();
    }


    /**
     * Waits in 100 ms steps for checkServerConnected to be raised through its setter; this method
     * never sends a request itself. The template, third-party server, third-party barcode and AI
     * checks below work the same way, each with its own flag.
     */
    public boolean checkServerConnected(DetectItem detectItem) {
        long startTime = System.currentTimeMillis();

        while (!this.checkServerConnected && (System.currentTimeMillis() - startTime < detectItem.getTimeoutMs())) {

            SystemClock.sleep(100);
        }

        return this.checkServerConnected;
    }

    /**
     * Polls BaseActivity.isNetConnect every 100 ms and then reads it once more for the result. A
     * connection that appears right at the timeout therefore still passes.
     */
    public boolean checkIsNetConnect(DetectItem detectItem) {
        long startTime = System.currentTimeMillis();

        while (!BaseActivity.isNetConnect() && (System.currentTimeMillis() - startTime < detectItem.getTimeoutMs())) {

            SystemClock.sleep(100);
        }

        return BaseActivity.isNetConnect();
    }

    public boolean checkTemplateUpdated(DetectItem detectItem) {
        long startTime = System.currentTimeMillis();

        while (!this.checkTemplateUpdated && (System.currentTimeMillis() - startTime < detectItem.getTimeoutMs())) {

            SystemClock.sleep(100);
        }

        return this.checkTemplateUpdated;
    }

    public boolean checkThirdServerConnected(DetectItem detectItem) {
        long startTime = System.currentTimeMillis();

        while (!this.checkThirdServerConnected && (System.currentTimeMillis() - startTime < detectItem.getTimeoutMs())) {

            SystemClock.sleep(100);
        }

        return this.checkThirdServerConnected;
    }

    public boolean checkBarcodeDatabaseUpdated(DetectItem detectItem) {
        long startTime = System.currentTimeMillis();

        while (!this.checkBarcodeDatabaseUpdated && !barcodeDatabaseUpdateFailed && (System.currentTimeMillis() - startTime < detectItem.getTimeoutMs())) {

            SystemClock.sleep(100);
        }
        if (barcodeDatabaseUpdateFailed) {
            // A reported failure ends the wait early instead of running out the full timeout.
            RvmLogger.i("[L88InitHandler.checkBarcodeDatabaseUpdated] the barcode update reported a failure after "
                    + (System.currentTimeMillis() - startTime) + " ms — failing the check item instead of waiting out the "
                    + detectItem.getTimeoutMs() + " ms timeout");
        }
        // The failure flag alone does not decide the result: the method returns the updated flag.
        // If both flags are set, the item passes.
        return this.checkBarcodeDatabaseUpdated;
    }

    public boolean checkThirdBarcodeDatabaseUpdated(DetectItem detectItem) {
        long startTime = System.currentTimeMillis();

        while (!this.checkThirdBarcodeDatabaseUpdated && (System.currentTimeMillis() - startTime < detectItem.getTimeoutMs())) {

            SystemClock.sleep(100);
        }

        return this.checkThirdBarcodeDatabaseUpdated;
    }

    public boolean checkAIStarted(DetectItem detectItem) {
        long startTime = System.currentTimeMillis();

        while (!this.checkAIStarted && (System.currentTimeMillis() - startTime < detectItem.getTimeoutMs())) {

            SystemClock.sleep(100);
        }

        return this.checkAIStarted;
    }

    /**
     * 检测EDC支付终端连接状态
     * @param detectItem 检测项
     * @return 是否连接成功
     */
    public boolean checkEDCTerminal(DetectItem detectItem) {
        LogHandler.d("[L88InitHandler.checkEDCTerminal]");

        // 使用HardwareSettingHandler检查刷卡功能是否开启
        if (!HardwareSettingHandler.getIsSwipeCardEnabled()) {
            return true; // 刷卡功能未开启时检测直接通过
        }

        // 初始化EDC终端连接
        IPaymentTerminal paymentTerminalFactory = PaymentTerminalFactory.getInstance();
        // The item's timeout is passed to init, and the connection state is read right after init
        // returns.
        paymentTerminalFactory.init(detectItem.getTimeoutMs());

        // 返回连接状态
        return paymentTerminalFactory.isConnected();
    }

    public boolean checkUpperDoorLocked(DetectItem detectItem) {
        long start = System.currentTimeMillis();
        PeripheralStatusEntity peripheralStatusEntity = CmdHelper.getInstance().getPeripheralStatusEntity();
        while ((peripheralStatusEntity == null || !peripheralStatusEntity.isUpperDoorLocked()) && System.currentTimeMillis() - start < detectItem.getTimeoutMs()) {
            SystemClock.sleep(100);
            peripheralStatusEntity = CmdHelper.getInstance().getPeripheralStatusEntity();
        }
        return peripheralStatusEntity != null && peripheralStatusEntity.isUpperDoorLocked();
    }

    public boolean checkLowerDoorClosed(DetectItem detectItem) {
        long start = System.currentTimeMillis();
        PeripheralStatusEntity peripheralStatusEntity = CmdHelper.getInstance().getPeripheralStatusEntity();
        while ((peripheralStatusEntity == null || !peripheralStatusEntity.isLowerDoorClosed()) && System.currentTimeMillis() - start < detectItem.getTimeoutMs()) {
            SystemClock.sleep(100);
            peripheralStatusEntity = CmdHelper.getInstance().getPeripheralStatusEntity();
        }
        return peripheralStatusEntity != null && peripheralStatusEntity.isLowerDoorClosed();
    }

    public boolean checkLowerDoorLocked(DetectItem detectItem) {
        long start = System.currentTimeMillis();
        PeripheralStatusEntity peripheralStatusEntity = CmdHelper.getInstance().getPeripheralStatusEntity();
        while ((peripheralStatusEntity == null || !peripheralStatusEntity.isLowerDoorLocked()) && System.currentTimeMillis() - start < detectItem.getTimeoutMs()) {
            SystemClock.sleep(100);
            peripheralStatusEntity = CmdHelper.getInstance().getPeripheralStatusEntity();
        }
        return peripheralStatusEntity != null && peripheralStatusEntity.isLowerDoorLocked();
    }

    public boolean checkBackDoorClosed(DetectItem detectItem) {

        if (Objects.equals(ClientConstant.OldBoard, "1029")) {//1029旧板子
            return true;
        }

        // Every board other than "1029" gets the same poll as the other doors, reading
        // isBackDoorStatus.
        long start = System.currentTimeMillis();
        PeripheralStatusEntity peripheralStatusEntity = CmdHelper.getInstance().getPeripheralStatusEntity();
        while ((peripheralStatusEntity == null || !peripheralStatusEntity.isBackDoorStatus()) && System.currentTimeMillis() - start < detectItem.getTimeoutMs()) {
            SystemClock.sleep(100);
            peripheralStatusEntity = CmdHelper.getInstance().getPeripheralStatusEntity();
        }
        return peripheralStatusEntity != null && peripheralStatusEntity.isBackDoorStatus();
    }


    private boolean checkDistanceLeftStatus(DetectItem detectItem) {

        // With the left bin ignored, both left items pass without touching the sensor.
        if (ThrMachineInfo.ignoreBinLeft) {
            LogHandler.info("[L88InitHandler.checkDistanceLeftStatus] IGNORE_BIN_LEFT set - check passed without measuring");
            return true;
        }

        long start = System.currentTimeMillis();
        PeripheralStatusEntity peripheralStatusEntity = CmdHelper.getInstance().getPeripheralStatusEntity();
        while ((peripheralStatusEntity == null || !peripheralStatusEntity.isDistanceLeftStatus()) && System.currentTimeMillis() - start < detectItem.getTimeoutMs()) {
            SystemClock.sleep(100);
            peripheralStatusEntity = CmdHelper.getInstance().getPeripheralStatusEntity();
        }
        return peripheralStatusEntity != null && peripheralStatusEntity.isDistanceLeftStatus();
    }

    private boolean DistanceLeftConnectSuccess(DetectItem detectItem) {

        if (ThrMachineInfo.ignoreBinLeft) {
            LogHandler.info("[L88InitHandler.DistanceLeftConnectSuccess] IGNORE_BIN_LEFT set - measurement skipped");
            return true;
        }

        long start = System.currentTimeMillis();
        long timeoutMs = detectItem.getTimeoutMs();

        // Passing needs both the left-distance flag (raised through setCheckLeftDistanceStatus)
        // and getOtherDevStatusS(8). Requests are spaced by up to 4 s. With a 30 s timeout they go
        // out at about 0, 4, …, 28 s, the last sleep is cut to 2 s, and the next pass breaks at 30
        // s, so at most 8 requests are sent.
        while (!checkLeftDistanceStatus || !L88CheckStatusHandler.getInstance().getOtherDevStatusS(8)) {

            // Do not send another request once the timeout has elapsed.
            long elapsed = System.currentTimeMillis() - start;
            if (elapsed >= timeoutMs) {
                break;
            }

            RvmHelper.getInstance().getDistanceByDId(1);

            // Re-check right away so a reply that already arrived does not wait out the sleep below.
            if (checkLeftDistanceStatus && L88CheckStatusHandler.getInstance().getOtherDevStatusS(8)) {
                break;
            }

            long sleepSlice = Math.min(4000L, timeoutMs - elapsed);
            if (sleepSlice <= 0) {
                break;
            }
            SystemClock.sleep(sleepSlice);
        }

        return checkLeftDistanceStatus && L88CheckStatusHandler.getInstance().getOtherDevStatusS(8);
    }

    private boolean checkDistanceRightStatus(DetectItem detectItem) {

        if (ThrMachineInfo.ignoreBinRight) {
            LogHandler.info("[L88InitHandler.checkDistanceRightStatus] IGNORE_BIN_RIGHT set - check passed without measuring");
            return true;
        }

        long start = System.currentTimeMillis();
        PeripheralStatusEntity peripheralStatusEntity = CmdHelper.getInstance().getPeripheralStatusEntity();
        // On a one-bin machine the loop never runs, and the return expression is true.
        while (HardwareSettingHandler.haveTwoBox() && (peripheralStatusEntity == null || !peripheralStatusEntity.isDistanceRightStatus()) && System.currentTimeMillis() - start < detectItem.getTimeoutMs()) {
            SystemClock.sleep(100);
            peripheralStatusEntity = CmdHelper.getInstance().getPeripheralStatusEntity();
        }
        return !(HardwareSettingHandler.haveTwoBox() && (peripheralStatusEntity == null || !peripheralStatusEntity.isDistanceRightStatus()));
    }

    private boolean DistanceRightConnectSuccess(DetectItem detectItem) {

        if (ThrMachineInfo.ignoreBinRight) {
            LogHandler.info("[L88InitHandler.DistanceRightConnectSuccess] IGNORE_BIN_RIGHT set - measurement skipped");
            return true;
        }

        long start = System.currentTimeMillis();
        long timeoutMs = detectItem.getTimeoutMs();

        while (!checkRightDistanceStatus || !L88CheckStatusHandler.getInstance().getOtherDevStatusS(8)) {

            // Same bounded retry as DistanceLeftConnectSuccess.
            long elapsed = System.currentTimeMillis() - start;
            if (elapsed >= timeoutMs) {
                break;
            }

            RvmHelper.getInstance().getDistanceByDId(2);

            if (checkRightDistanceStatus && L88CheckStatusHandler.getInstance().getOtherDevStatusS(8)) {
                break;
            }

            long sleepSlice = Math.min(4000L, timeoutMs - elapsed);
            if (sleepSlice <= 0) {
                break;
            }
            SystemClock.sleep(sleepSlice);
        }

        // Unlike the left check, the result here is forced to true on a one-bin machine, even if
        // the flags were never raised.
        return !(HardwareSettingHandler.haveTwoBox() && (!checkRightDistanceStatus || !L88CheckStatusHandler.getInstance().getOtherDevStatusS(8)));
    }

    // A scan board counts as connected when it is not reported offline and its
    // firmware version has been read.
    private static boolean scanBoardAConnected() {
        return !RvmHelper.getInstance().getScanALive()
                && !TextUtils.isEmpty(L88CheckStatusHandler.getInstance().getScanBoardFWVer());
    }

    private static boolean scanBoardBConnected() {
        return !RvmHelper.getInstance().getScanBLive()
                && !TextUtils.isEmpty(L88CheckStatusHandler.getInstance().getScanBoardFWVerB());
    }

    /**
     * Logs both inputs of the connected test, so a failure shows which one was missing; an empty
     * firmware version is printed as "missing".
     */
    private static void logScanBoardFailure(String board, boolean live, String firmwareVersion) {
        LogHandler.w("[L88InitHandler.checkScanBoard" + board + "] scan board " + board
                + " not connected — live=" + live
                + " firmwareVersion=" + (TextUtils.isEmpty(firmwareVersion) ? "missing" : firmwareVersion));
    }

    private boolean checkScanBoardA(DetectItem detectItem) {
        // Poll until board A is connected or the item timeout elapses.
        long start = System.currentTimeMillis();
        long timeoutMs = detectItem.getTimeoutMs();
        // Uses the same 4 s spaced retry as the distance checks, so the 60 s scan-board timeout
        // allows up to 15 requests. Each pass sends getDistanceByDId(2) and then tests the board
        // again.
        while (!scanBoardAConnected()) {

            // Do not send another request once the timeout has elapsed.
            long elapsed = System.currentTimeMillis() - start;
            if (elapsed >= timeoutMs) {
                break;
            }

            RvmHelper.getInstance().getDistanceByDId(2);

            if (scanBoardAConnected()) {
                break;
            }
            long sleepSlice = Math.min(4000L, timeoutMs - elapsed);
            if (sleepSlice <= 0) {
                break;
            }
            SystemClock.sleep(sleepSlice);
        }

        // Tested again after the loop, so a board that connects during the last sleep still
        // passes.
        boolean isSuccess = scanBoardAConnected();
        if (!isSuccess) {
            logScanBoardFailure("A",
                    RvmHelper.getInstance().getScanALive(),
                    L88CheckStatusHandler.getInstance().getScanBoardFWVer());
        }
        return isSuccess;
    }

    private boolean checkScanBoardB(DetectItem detectItem) {
        // Poll until board B is connected or the item timeout elapses.
        long start = System.currentTimeMillis();
        long timeoutMs = detectItem.getTimeoutMs();
        while (!scanBoardBConnected()) {

            long elapsed = System.currentTimeMillis() - start;
            if (elapsed >= timeoutMs) {
                break;
            }

            RvmHelper.getInstance().getDistanceByDId(2);
            if (scanBoardBConnected()) {
                break;
            }
            long sleepSlice = Math.min(4000L, timeoutMs - elapsed);
            if (sleepSlice <= 0) {
                break;
            }
            SystemClock.sleep(sleepSlice);
        }

        boolean isSuccess = scanBoardBConnected();
        if (!isSuccess) {
            logScanBoardFailure("B",
                    RvmHelper.getInstance().getScanBLive(),
                    L88CheckStatusHandler.getInstance().getScanBoardFWVerB());
        }
        return isSuccess;
    }


    private boolean checkWeightStatus(DetectItem detectItem) {
        long start = System.currentTimeMillis();
        PeripheralStatusEntity peripheralStatusEntity = CmdHelper.getInstance().getPeripheralStatusEntity();
        while ((peripheralStatusEntity == null || !peripheralStatusEntity.isWeightStatus()) && System.currentTimeMillis() - start < detectItem.getTimeoutMs()) {
            SystemClock.sleep(100);
            peripheralStatusEntity = CmdHelper.getInstance().getPeripheralStatusEntity();
        }
        return peripheralStatusEntity != null && peripheralStatusEntity.isWeightStatus();
    }


    /**
     * Any value other than -10000 counts as a reading, including zero or negative weights. Neither
     * this method nor runSyncDetect resets the sentinel, so a value stored earlier passes at once
     * without a new request.
     */
    private boolean getNowWeight(DetectItem detectItem) {
        long start = System.currentTimeMillis();
        while (initNowWeight == -10000 && System.currentTimeMillis() - start < detectItem.getTimeoutMs()) {

            // Do not send another weight request once the timeout has elapsed.
            long elapsed = System.currentTimeMillis() - start;
            if (elapsed >= detectItem.getTimeoutMs()) {
                break;
            }

            // Requests a reading from weight id 1, then sleeps up to 4 s (shortened to whatever is
            // left of the timeout) before checking again.
            RvmHelper.getInstance().getWeightByWId(1);

            // Check before sleeping so a reply that already arrived ends the wait.
            if (initNowWeight != -10000) {
                break;
            }

            long sleepSlice = Math.min(4000L, detectItem.getTimeoutMs() - elapsed);
            if (sleepSlice <= 0) {
                break;
            }
            SystemClock.sleep(sleepSlice);
        }
        return initNowWeight != -10000;
    }


    /**
     * Waits for slot 3 of L88CheckStatusHandler's device-status array, fetching the array again on
     * every check, in 100 ms steps.
     */
    private boolean checkMetalStatus(DetectItem detectItem) {
        long start = System.currentTimeMillis();
        while (!L88CheckStatusHandler.getInstance().getOtherDevStatus()[3] && System.currentTimeMillis() - start < detectItem.getTimeoutMs()) {
            SystemClock.sleep(100);
        }
        return L88CheckStatusHandler.getInstance().getOtherDevStatus()[3];
    }


    /**
     * Reconnects the Modbus TCP link and reports its state. Case 14 calls this only when
     * isPlcConnected is false.
     */
    private boolean checkPlcConnected(DetectItem detectItem) {

        L88MotorHandler.getInstance().initModbusTcpConnectStatus();

        return L88MotorHandler.getInstance().isModbusTcpConnectStatus();
    }


    private boolean checkPLCStatus(DetectItem detectItem) {
        L88MotorHandler.getInstance().checkPlcType();

        return L88MotorHandler.getInstance().isFinishCheckPlcStatus();
    }


    /**
     * Sends sorter action 3 and waits up to the item timeout for isSendSorterFinish. The result
     * comes from checkPLCStatus either way, so a missing finish signal alone does not fail the
     * item. The left and center checks below differ only in the action code.
     */
    private boolean checkSortingRight(DetectItem detectItem) {

        L88MotorHandler.getInstance().setActionForSorter(3);
        long start = System.currentTimeMillis();
        while (!L88MotorHandler.getInstance().isSendSorterFinish() && System.currentTimeMillis() - start < detectItem.getTimeoutMs()) {
            SystemClock.sleep(100);
        }

        return L88MotorHandler.getInstance().checkPLCStatus();
    }


    private boolean checkSortingLeft(DetectItem detectItem) {

        L88MotorHandler.getInstance().setActionForSorter(1);
        long start = System.currentTimeMillis();
        while (!L88MotorHandler.getInstance().isSendSorterFinish() && System.currentTimeMillis() - start < detectItem.getTimeoutMs()) {
            SystemClock.sleep(100);
        }

        return L88MotorHandler.getInstance().checkPLCStatus();
    }

    private boolean checkSortingCenter(DetectItem detectItem) {

        L88MotorHandler.getInstance().setActionForSorter(2);
        long start = System.currentTimeMillis();
        while (!L88MotorHandler.getInstance().isSendSorterFinish() && System.currentTimeMillis() - start < detectItem.getTimeoutMs()) {
            SystemClock.sleep(100);
        }

        return L88MotorHandler.getInstance().checkPLCStatus();
    }


    /**
     * Runs the conveyor forward through startTrack's blocking 5 s countdown, then takes the PLC
     * status as the result.
     */
    private boolean checkStepperMotorHelper(DetectItem detectItem, int itemIndex) {

        startTrack(true, detectItem, itemIndex);

        return L88MotorHandler.getInstance().checkPLCStatus();
    }

    /**
     * Same as the forward check, except that startTrack passes each conveyor option through
     * convertDirection.
     */
    private boolean StepperMotorReverse(DetectItem detectItem, int itemIndex) {//步进反转

        startTrack(false, detectItem, itemIndex);

        return L88MotorHandler.getInstance().checkPLCStatus();
    }

    /**
     * Set only through setDisposable. stopCountdown disposes it if it is still active.
     */
    private Disposable disposable;

    public Disposable getDisposable() {
        return disposable;
    }


    /**
     * Blocks the caller for about 5 s: interval emits at 0, 1, …, 5 s, and take(6) ends the stream
     * after six ticks, with countdown values 5, 4, 3, 2, 1, 0. Ticks 5 to 1 send the countdown
     * value as the conveyor option, converted by convertDirection when direction is false; tick 0
     * sends 0. Errors and completion are ignored.
     */
    public void startTrack(boolean direction, DetectItem detectItem, int itemIndex) {

        // In case of accidental repeated trigger
        stopCountdown();

        // An AtomicReference holds the counter because the lambda can only capture effectively
        // final variables. blockingSubscribe runs every tick on the calling thread.
        AtomicReference<Integer> countdownTimer = new AtomicReference<>(5);

        Observable.interval(0, 1000, TimeUnit.MILLISECONDS)
                .take(6)
                .blockingSubscribe(aLong -> {

                    sendMessage(itemIndex, detectItem, countdownTimer.get() + "s");


                    // If the timer is greater than 0, continue; if it is 0, it means end the transportation
                    if (countdownTimer.get() > 0) {   //倒计时期间输送转动

                        int unitOption = countdownTimer.get();  // 0-5

                        if (!direction) {
                            unitOption = L88MotorHandler.getInstance().convertDirection(unitOption);
                        }
                        L88MotorHandler.getInstance().setActionForConveyorUnit(unitOption);

                    } else {
                        // stopCountdown acts on the stored disposable, not on this subscription,
                        // which ends through take(6).
                        stopCountdown();

                        L88MotorHandler.getInstance().setActionForConveyorUnit(0);
                    }

                    // Decrement after the conveyor command has been sent.
                    countdownTimer.getAndSet(countdownTimer.get() - 1);

                }, throwable -> {
                }, () -> {
                });


    }

    public void stopCountdown() {

        if (disposable != null && !disposable.isDisposed()) {

            disposable.dispose();
        }
    }

    /**
     * Runs the compactor with action 1 (direction true) or action 2 (direction false) for 2 s,
     * then sends 0. The result comes from checkPLCStatus, not from any motion feedback.
     */
    private boolean check750WMotorReady(DetectItem detectItem, boolean direction) {

        L88MotorHandler.getInstance().setActionForCompactor(direction ? 1 : 2);
        SystemClock.sleep(2000);
        L88MotorHandler.getInstance().setActionForCompactor(0);

        return L88MotorHandler.getInstance().checkPLCStatus();
    }


    // A diffuse sensor passes when it is not blocked; if it is, run the conveyor to try to clear it first.
    private boolean isDiffuseSensorOk(Integer index) {

        // A sensor that is already clear skips the conveyor run, but conveyor option 0 is still
        // sent below.
        if (getSensor(index)) {

            // 传送带启动
            L88MotorHandler.getInstance().setActionForConveyorUnit(55);

            long startPosition = System.currentTimeMillis();
            // Wait up to 20 s for the sensor to clear.
            while (getSensor(index) && System.currentTimeMillis() - startPosition < 20000L) {

                // The inner 6 s wait is not bounded by the outer 20 s limit. A sensor that stays
                // blocked therefore keeps the belt on option 55 for up to about 26 s, polling
                // every 100 ms.
                long start = System.currentTimeMillis();
                // Detection of the triggered state requires a certain amount of time
                while (getSensor(index) && System.currentTimeMillis() - start < 6000) {
                    SystemClock.sleep(100);
                }
            }

        }

        // Stop conveyor belt motion
        L88MotorHandler.getInstance().setActionForConveyorUnit(0);

        // The sensor must be clear now
        return !getSensor(index);
    }

    /**
     * Indexes 1 to 4 each select one sensor; sensor 2 is read through EyeLightHandler instead of a
     * status getter. Any other index reads as not activated, so isDiffuseSensorOk would pass it.
     */
    private boolean getSensor(Integer index) {

        PeripheralStatusEntity peripheralStatusEntity = CmdHelper.getInstance().getPeripheralStatusEntity();
        // Without a status the sensor cannot be confirmed clear, so it reads as activated.
        if (peripheralStatusEntity == null) {
            return true;
        }

        boolean isActivated = false;

        if (index == 1) {
            isActivated = peripheralStatusEntity.isLightSensor1Activated();
        }
        if (index == 2) {
            isActivated = EyeLightHandler.eye2Activated(peripheralStatusEntity);
        }
        if (index == 3) {
            isActivated = peripheralStatusEntity.isLightSensor3Activated();
        }
        if (index == 4) {
            isActivated = peripheralStatusEntity.isLightSensor4Activated();
        }

        return isActivated;
    }

    /**
     * Opens the USB printer and stores the open status in the machine status entity. This happens
     * even when printer checking is off, and in that case the method passes.
     */
    private boolean checkPrinter() {

        int status = PrinterManager.getInstance().OpenPrinter("USB", "");
        L88CheckStatusHandler.getInstance().getMachineStatusEntity().setPrinterStatus(status);

        if (HardwareSettingHandler.checkPrinter()) {

            if (status==0) {
                try {
                    int ret = PrinterManager.getInstance().getPrinterStatus();
                    // A printer status of 0 or 200 counts as ready. Any other code is logged and
                    // written into PRINTER_FAILED along with its English and Chinese descriptions.
                    if (ret == 0 || ret == 200) {
                        return true;
                    }
                    Object[] arg = new Object[]{PrinterManager.getPrintStatusDesc(ret)};
                    String descZH = PrinterManager.getPrintStatusDescZH(ret);
                    RvmLogger.i("[系统]打印小票失败 状态码：" + ret);
                    FaultCode.PRINTER_FAILED.setErrorMsgEn(String.format("Printer Error: %1$s", arg));
                    FaultCode.PRINTER_FAILED.setErrorMsgZh(String.format("打印机错误: %1$s", descZH));
                    FaultCode.PRINTER_FAILED.setErrorCode(ret);
                } catch (Exception e) {
                    FaultCode.PRINTER_FAILED.setErrorMsgEn(String.format("Printer Error: %1$s", e.getMessage()));
                    FaultCode.PRINTER_FAILED.setErrorMsgZh(String.format("打印机错误: %1$s", e.getMessage()));
                    FaultCode.PRINTER_FAILED.setErrorCode(206);
                    RvmLogger.i("[系统]打印：失败，错误码 == " + e.getMessage());
                }
            } else {
                FaultCode.PRINTER_FAILED.setErrorCode(203);
                FaultCode.PRINTER_FAILED.setErrorMsgEn(String.format("Printer Error: %1$s", "connection failed"));
                FaultCode.PRINTER_FAILED.setErrorMsgZh(String.format("打印机错误: %1$s", "连接失败"));
            }
            return false;
        }

        return true;

    }

    /**
     * 失败项
     */
    public static class FailedDetectItem {
        /**
         * Pairs the item with the fault code and message chosen by detectSingleItem. The item
         * reference is shared with mDetectItems, so its names are the ones after any rewrite
         * during the run.
         */
        private DetectItem detectItem;
        private FaultCode faultCode;
        private String faultMsg;

        public FailedDetectItem(DetectItem detectItem, FaultCode faultCode, String faultMsg) {
            this.detectItem = detectItem;
            this.faultCode = faultCode;
            this.faultMsg = faultMsg;
        }

        public DetectItem getDetectItem() {
            return detectItem;
        }

        public FaultCode getFaultCode() {
            return faultCode;
        }

        public String getFaultMsg() {
            return faultMsg;
        }
    }

    /**
     * Result of one item. On every passing path, faultCode is NO_ERROR and faultMsg is empty.
     */
    public static class DetectResult {
        private boolean isSuccess;
        private FaultCode faultCode;
        private String faultMsg;

        public DetectResult(boolean isSuccess, FaultCode faultCode, String faultMsg) {
            this.isSuccess = isSuccess;
            this.faultCode = faultCode;
            this.faultMsg = faultMsg;
        }

        public boolean isSuccess() {
            return isSuccess;
        }

        public FaultCode getFaultCode() {
            return faultCode;
        }

        public String getFaultMsg() {
            return faultMsg;
        }
    }

    /**
     * The latest status lines in both languages, rewritten by sendChecking, sendFinish and
     * sendMessage; changeDetectText shows them again.
     */
    public String englishText = "";
    public String chineseText = "";


    /**
     * 1-based number of the item being checked, updated just after its checking line is shown.
     * mDetectItemsSize is the list size captured at the start of the run.
     */
    public Integer CurrentInspectionItem = 1;
    public Integer mDetectItemsSize = 0;
    /**
     * Main-looper handler that snapAndShowPhoto uses to send the entrance command 1 s after it
     * opens the camera.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    public Handler getHandler() {
        return handler;
    }

    // ================================ 摄像头检测逻辑 ================================

    /**
     * 摄像头状态检测
     */
    private boolean checkCamera(DetectItem detectItem) {
        // 等待摄像头连接
        long start = System.currentTimeMillis();
        // Waits until camera permission has been granted and a camera device exists. While
        // permission is granted but no device exists yet, each pass posts INIT_CAMERA and then
        // sleeps up to 4 s, so a 30 s timeout allows at most 8 posts. Without permission, the loop
        // only sleeps.
        long timeoutMs = detectItem.getTimeoutMs();
        while (!AiCameraHandler.getInstance().isFirstHaveGetPermission() ||
                AiCameraHandler.getInstance().getMCameraDevice() == null) {

            long elapsed = System.currentTimeMillis() - start;
            if (elapsed >= timeoutMs) {
                break;
            }

            if (AiCameraHandler.getInstance().isFirstHaveGetPermission()) {
                EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.INIT_CAMERA));
            }

            // Re-check before sleeping so a camera that just opened ends the wait.
            if (AiCameraHandler.getInstance().isFirstHaveGetPermission() &&
                    AiCameraHandler.getInstance().getMCameraDevice() != null) {
                break;
            }

            long sleepSlice = Math.min(4000L, timeoutMs - elapsed);
            if (sleepSlice <= 0) {
                break;
            }
            SystemClock.sleep(sleepSlice);
        }
        return AiCameraHandler.getInstance().isFirstHaveGetPermission() &&
                AiCameraHandler.getInstance().getMCameraDevice() != null;
    }

    /**
     * 拍照
     */
    public boolean snapAndShowPhoto(DetectItem detectItem) {
        // Turns the inside lamp on, opens the camera with the stored context, and 1 s later on the
        // main thread calls setEntranceStatus(2, true). It then polls every 100 ms for
        // checkCameraConnected, which only its setter raises and runSyncDetect never clears.
        L88CheckStatusHandler.getInstance().powerOnInsideLamp(true);

        // 打开AI摄像头
        AiCameraHandler.getInstance().openAndCloseAiCamera(mContext, true);
        handler.postDelayed(() -> {
            AiCameraHandler.getInstance().setEntranceStatus(2, true);
        }, 1000);
        // 等待拍照结果
        long start = System.currentTimeMillis();
        while (!checkCameraConnected && System.currentTimeMillis() - start < detectItem.getTimeoutMs()) {
            SystemClock.sleep(100);
        }
        return checkCameraConnected;
    }


    public boolean CheckCompactorMicroswitch(DetectItem detectItem) {

        // Fixed result: no microswitch state is read.
        return true;
    }
}
