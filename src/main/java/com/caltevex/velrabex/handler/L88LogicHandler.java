/*
 * Runs the deposit logic of the machine as one shared instance. The serial ControlCallBack turns
 * each board result into a CmdResultEntity and routes weight, QR, barcode, distance, metal and
 * status frames, and status frames also drive the conveyor and door checks. startNewTransaction
 * starts a loop that ticks about every 10 ms, lowers the shared countdown sysFlowDt and acts on
 * the current workflow; during PROCESSING it steps the per-container processing states. doReject
 * only queues a JSON reject, which a consumer thread applies later. A 2-second ticker watches
 * compactor current, and MachineLockState reasons gate workflow changes.
 */
package com.caltevex.velrabex.handler;

import android.os.Handler;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import com.google.gson.Gson;
import com.caltevex.velrabex.entity.PostingEntity;
import com.caltevex.velrabex.handler.enums.Processing;
import com.caltevex.velrabex.handler.logic.BarcodeHandler;
import com.caltevex.velrabex.handler.logic.CompactorLoadMonitor;
import com.caltevex.velrabex.handler.logic.MachineLockState;
import com.caltevex.yyyiotlib.serial.callback.ControlCallBack;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.locks.ReentrantLock;
import caltevex.velrabex.base.entity.BarCodeInfo;
import caltevex.velrabex.base.entity.Containers;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import com.alibaba.fastjson.JSON;
import com.caltevex.logger.Logger;
import com.caltevex.paymentterminal.PaymentTerminalFactory;
import com.caltevex.velrabex.ClientConstant;
import com.caltevex.velrabex.QrCode;
import com.caltevex.velrabex.activity.MainActivity;
import com.caltevex.velrabex.activity.Maintenance2Activity;
import com.caltevex.velrabex.handler.logic.ClosedDoorHandler;
import com.caltevex.velrabex.handler.logic.EyeLightHandler;
import com.caltevex.velrabex.handler.logic.FraudDetectionHandler;
import com.caltevex.velrabex.handler.logic.HardwareSettingHandler;
import com.caltevex.velrabex.handler.logic.L88InitHandler;
import com.caltevex.velrabex.handler.logic.LogHandler;
import com.caltevex.velrabex.handler.logic.TransactionHandler;
import com.caltevex.velrabex.handler.logic.WeightHandler;
import com.caltevex.velrabex.handler.thirdpary.ThrCustomDialog;
import com.caltevex.velrabex.utils.DeviceUtil;
import com.caltevex.yyyiotlib.entity.CmdResultEntity;
import com.caltevex.yyyiotlib.serial.manager.CmdConstants;
import com.caltevex.yyyiotlib.serial.manager.CmdHelper;
import com.caltevex.yyyiotlib.serial.manager.helper.RvmHelper;
import com.serenegiant.utils.UIThreadHelper;
import eu.velrabex.base.logging.RvmLogger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import caltevex.velrabex.base.BaseActivity;
import caltevex.velrabex.base.common.Constants;
import caltevex.velrabex.base.common.EventType.BasicEvent;
import caltevex.velrabex.base.common.EventType.RVMEvent;
import caltevex.velrabex.base.eventbus.BasicMessageEvent;
import caltevex.velrabex.base.websocket.core.WebSocketDataManager;
import org.apache.commons.lang3.math.NumberUtils;
import org.greenrobot.eventbus.EventBus;
import com.google.gson.JsonObject;
import com.caltevex.velrabex.dialog.MachineClearingFragment;
import com.caltevex.velrabex.handler.logic.AiBarcodeFraudHandler;
import com.caltevex.velrabex.handler.thirdpary.ThrTransactionHandler;
import com.caltevex.velrabex.handler.thirdpary.UseSealDialog;
import com.caltevex.velrabex.http.out.L88ThrHttpMethods;
import com.caltevex.velrabex.utils.ZTL_YoloV8_app;
import com.caltevex.yyyiotlib.entity.PeripheralStatusEntity;
import java.util.Collection;
import caltevex.velrabex.base.http.subscribers.ProgressSubscriber;
import caltevex.velrabex.base.http.subscribers.SubscriberOnNextListener2;
import caltevex.velrabex.base.utils.DataSourceOperator;
import com.caltevex.velrabex.handler.thirdpary.ThrMachineInfo;
import com.caltevex.velrabex.utils.SensorStatusListener;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import android.text.TextUtils;
import caltevex.velrabex.base.utils.ThreadManager;
import com.caltevex.velrabex.handler.logic.ConveyorHandler;
import com.caltevex.velrabex.handler.logic.MaterialDetection;
import com.caltevex.velrabex.handler.logic.RejectReason;
import com.caltevex.yyyiotlib.serial.manager.helper.SerialTestManager;
import com.caltevex.velrabex.handler.logic.dimension.BarcodeValidator;
import com.caltevex.velrabex.utils.AiDetectionProcessor;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import caltevex.velrabex.base.entity.DmCodeVersionEntity;
import com.alibaba.fastjson.JSONObject;
import caltevex.velrabex.base.strategy.DevManagerUtil;

/**
 * L88 设备的核心业务逻辑处理器。
 *
 * <p>本部分包含：拒收处理（doReject/isRejectPendingOrActive）、桶满处理（endTransactionOnFullBin/hasFullBin）、
 * 交易实体初始化、DM 码与条码校验查询（checkDmCodeIsExist/checkBottleCodeIsExist）以及 AI 尺寸检测的启动。</p>
 *
 * <p>Every setter assigns the given reference directly, so the caller and this handler share the
 * same list, map and executor objects.</p>
 *
 * @see IL88Logic
 */
public class L88LogicHandler implements IL88Logic {

    // ========== 限流间隔 700ms ==========
    private static final long THROTTLE_INTERVAL = 700L;

    // ========== 光电防抖器参数 ==========
    private static long DEBOUNCE_DELAY = 1000L;

    // ========== 分拣动作取值 ==========
    /** 分拣开关"中"位（分拣门中间位置），默认 2 */
    private static int SORTER_MIDDLE = 2;
    /**
     * Sorter positions sent through setActionForSorter. BACKEND_MATERIAL_JUDGMENT picks
     * RIGHT_TRASH_BIN (3) when metalFrequency exceeds METAL_THRESHOLD and LEFT_TRASH_BIN (1)
     * otherwise. MATERIAL_JUDGMENT then compares the chosen value against the database material.
     */
    private static int LEFT_TRASH_BIN = 1;
    private static int RIGHT_TRASH_BIN = 3;

    // ========== 当前实例参数: 被回收瓶子当前状态 ==========
    public static double speed = 450.0;
    /**
     * Static DM code buffer. The barcode listener writes it, and the READY_ONE branch of the
     * transaction loop reads it only when no plain barcode is waiting. resetBarcodeCollection
     * clears it to an empty string.
     */
    public static String dmCode="";
    // 称重设备状态
    private int weightStatus = -1;
    // AI返回结果
    private int aiResult = -1;
    /**
     * Static. initTradeEntiy sets it back to null at the start of a transaction only when
     * checkOpenThirdApi() returns true; otherwise the previous value is kept.
     */
    public static String voucherId;
    // 上一次瓶子接收成功状态
    private boolean isReceiveBottleSuccessLastTimes = false;
    // 上一次传送带单元状态
    private int lastConveyorUnitStatus = 0;
    // 传送带空闲起始时间
    private long idleConveyorStartTime = 0L;
    // 光电4 离开计数
    private int eye4outCounter = 0;
    // 关门流程是否完成
    boolean finishCloseDoor = true;

    // 当前瓶子的分拣动作（默认中间）
    /** 分拣动作指令 */
    private int sorterActionCmd = SORTER_MIDDLE;

    // 控件
    private TextView tvBottleWeight;
    /**
     * Only held and exposed through setMExecutorService/getMExecutorService; no method in this
     * class schedules work on it.
     */
    private ScheduledExecutorService mExecutorService;
    /** 分拣拍照订单号 */
    private String sorterPictureOrderId;
    /** 瓶子条码信息 */
    private BarCodeInfo curBarCodeInfo;

    // 电源状态
    private boolean isFirstPowerOn = true;
    /**
     * Time the scanner power was last switched on, also restamped when the second photo-eye fires.
     * On page 0, checkToStopCompactor powers the scanner and AI camera off once this is more than
     * 90000 ms old. isContinuousLoginToDeposit compares it with 3000 ms.
     */
    private long scannerPowerOnTime = 0;
    /**
     * Last requested scanner power state. openPowerToStartScanner sends serial commands only when
     * this flag changes, so repeated calls with the same value send nothing.
     */
    private boolean lastScannerPowerStatus = false;

    // 是否正在检测瓶子
    /** 是否正在处理瓶子 */
    private boolean isBottleDetecting = false;
    // 最后一次执行时间
    private long lastExecutionTime = 0;
    // 是否成功
    boolean isSuccessful = true;

    // 条码处理器
    private final BarcodeHandler barcodeHandler = new BarcodeHandler(new BarcodeHandler.Listener() {
        // A resolved barcode is accepted only while the workflow is READY_ONE or READY_TWO;
        // outside those states checkBarcodeToProcessing drops it.
        @Override
        public void onResolvedBarcode(String barcode) {
            LogHandler.d("[L88LogicHandler.barcodeHandler] resolved barcode: " + barcode);
            checkBarcodeToProcessing(barcode);
        }

        // The DM code is stored even outside the READY workflows; the READY_ONE branch of the loop
        // uses it later when no barcode is present.
        @Override
        public void onResolvedDmCode(String dmCode) {
            LogHandler.d("[L88LogicHandler.barcodeHandler] resolved dmCode: " + dmCode);
            L88LogicHandler.dmCode = dmCode;
        }

        @Override
        public void onIgnoredInvalidCode(String value) {
            LogHandler.d("[L88LogicHandler.barcodeHandler] ignored invalid scanner value: " + value);
        }

        // Stores the trimmed barcode and pushes it to the UI and the websocket. It then sets
        // sysFlowDt to 3000, so the loop's countdown restarts with three seconds for the container
        // to reach the first photo-eye.
        private void checkBarcodeToProcessing(String barcode) {
            // 仅在 READY_ONE/READY_TWO 流程中接收条码
            if (ClientConstant.currentWorkFlow == ClientConstant.WorkFlow.READY_ONE
                    || ClientConstant.currentWorkFlow == ClientConstant.WorkFlow.READY_TWO) {
                currentBottleBarCode = barcode.trim();
                // Set barcode
                EventBus.getDefault().post(new BasicMessageEvent(RVMEvent.DISPLAY_BAR_CODE, currentBottleBarCode));
                WebSocketDataManager.getInstance().sendBarcodeEntityData(currentBottleBarCode);
                sysFlowDt = 3000;
            }
        }
    });
    /**
     * Main-looper handler. closeDoorTask and the restart after a firmware update are posted on it,
     * so both run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Only stored and returned through setCountTask/getCountTask.
     */
    private Integer countTask = 0;
    /** 金属检测计数 */
    private int metalFrequency=0;
    /**
     * A metalFrequency above 50 counts as a can in BACKEND_MATERIAL_JUDGMENT. With barcode
     * detection disabled, addNormaltStatus and addTempStatus also use it to choose PLASTIC over a
     * metal material.
     */
    private static final int METAL_THRESHOLD = 50;

    // ---------- 压缩机运行最小电流 ----------
    private static final int COMPACTOR_MIN_RUNNING_CURRENT = 250;

    // ---------- 防抖去重时间窗 ----------
    private static final long DEBOUNCE_INTERVAL_MS = 500;
    /**
     * Whether the background send consumer is running
     */
    private volatile boolean isConsumerRunning = false;
    // 条码扫描缓存
    Map<String, BarCodeInfo> barcodeScanCacheMap = new HashMap<>();
    // 存储瓶子条码
    /** 当前容器的条码字符串（扫码输入缓冲） */
    private String currentBottleBarCode = "";
    /**
     * Receives every serial result as a JSON string, and gson turns it into a CmdResultEntity
     * whose func code selects the handling below. onResult has no catch of its own, so an
     * exception thrown inside skips the rest of that frame's handling.
     */
    ControlCallBack controlCallBack = new ControlCallBack() {  // 带有接收返回的回调接口

        @Override
        public void onResult(String data) {
            // 解析板卡返回的数据
            CmdResultEntity cmdResultEntity = gson.fromJson(data, CmdResultEntity.class);

            // Maintenance mode bypasses normal processing. Only status frame -55 still runs the
            // lower-door check and pushes eye data, and every parsed result is forwarded as a
            // DEBUG_MESSAGE event.
            if (ClientConstant.isRunInMaintenanceModel) {
                if (cmdResultEntity.getFunc_code() == -55) {
                    L88CheckStatusHandler.getInstance().checkLastLowerDoorStatus();
                    sendLightEyeSensorData(CmdHelper.getInstance().getPeripheralStatusEntity());
                }
                EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.DEBUG_MESSAGE, cmdResultEntity));
            } else {
                // 获取电机板反馈的数据 并进行逻辑处理
                int funcCode = cmdResultEntity.getFunc_code();
                switch (funcCode) {
                    // Func code 86 has no break: after logging it falls through into the func code
                    // 3 branch, so both codes share the same weight handling.
                    case 86:
                        LogHandler.d("[WeightHandler.handleWeightResult] nowWeight：" + NumberUtils.toInt(cmdResultEntity.getValue()));
                    case 3:
                        // The TextView is updated through UIThreadHelper because Android views may
                        // only be changed on the main thread.
                        UIThreadHelper.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (tvBottleWeight != null)
                                    tvBottleWeight.setText("weight:" + NumberUtils.toInt(cmdResultEntity.getValue()) + "g");
                            }
                        });
                        // The receive time is stamped before the range check, so even a discarded
                        // reading counts as a sign of life from the weight sensor.
                        L88CheckStatusHandler.getInstance().setLastWeightSensorReceiveTime(System.currentTimeMillis());
                        Integer nowWeight = NumberUtils.toInt(cmdResultEntity.getValue());
                        // Readings above 1000000 are dropped before they reach L88InitHandler and
                        // WeightHandler; for example 1500000 updates only the label and the
                        // receive time. NumberUtils.toInt returns 0 for text it cannot parse, so
                        // such a value is passed on as 0 g.
                        if (nowWeight > 1000000) break;
                        L88InitHandler.getInstance().setInitNowWeight(nowWeight);
                        WeightHandler.getInstance().handleWeightResult(nowWeight);
                        break;
                    // Zero calibration: the weight handler is zeroed and the init weight is forced
                    // to 0, so later readings are measured from the new zero.
                    case 5: // 重量传感器零点校准
                        WeightHandler.getInstance().zeroWeight();
                        L88InitHandler.getInstance().setInitNowWeight(0);
                        L88CheckStatusHandler.getInstance().setLastWeightSensorReceiveTime(System.currentTimeMillis());
                        break;
                    case 118: // 接收到扫码指令
                        // The QR value is logged through maskQrCode, which replaces any text after
                        // the first colon with ***.
                        LogHandler.i("[L88LogicHandler] QR-Code： " + maskQrCode(cmdResultEntity.getValue()));
                        String password = HardwareSettingHandler.getCleanerPassword();
                        // The trimmed value is matched against worker prefixes. "EMPTY:" followed
                        // by the cleaner password opens door 1, and "CLEAN:" followed by the same
                        // password opens the clearing dialog. substring(6) is the text after the
                        // six-character prefix; for example "CLEAN:abc" compares "abc".
                        String qrCodeString = cmdResultEntity.getValue().trim();
                        // Worker operation - Clean or empty
                        if (qrCodeString.length() >= 6 && qrCodeString.startsWith("EMPTY:") && qrCodeString.substring(6).equals(password)) {
                            LogHandler.d("[L88LogicHandler] QR-Code empty - open lower door");
                            RvmHelper.getInstance().openL88Door(1);
                        }
                        if (qrCodeString.length() >= 6 && qrCodeString.startsWith("CLEAN:") && qrCodeString.substring(6).equals(password)) {
                            openCleanDialog();
                        }
                        // Every scanned QR value, worker code or not, is passed to the seal dialog
                        // before the login handling below.
                        ThrCustomDialog.getInstance().updateSealDialogValue(qrCodeString);

                        // "USESEAL:" is eight characters long, so substring(8) is the code after
                        // it. The seal dialog opens only when that code equals the fixed string in
                        // the comparison.
                        if (qrCodeString.length() >= 6 && qrCodeString.startsWith("USESEAL:") && qrCodeString.substring(8).equals("SEAL_CODE_PLACEHOLDER")) {
                            openSealDialog();
                        }
                        // When the machine is not normal or the network is down, a QR code can
                        // only switch to maintenance (type 1 from qrCodeResult). User login and
                        // payment validation are reached only when both checks pass.
                        if (!L88CheckStatusHandler.getInstance().isMachineNormal() || !BaseActivity.isNetConnect()) {
                            QrCode qr = BackendRequestHandler.getInstance().qrCodeResult(cmdResultEntity.getValue().trim());
                            if (qr != null && qr.getType() == 1) {
                                AiCameraHandler.getInstance().onDestroy();
                                ClientConstant.isRunInMaintenanceModel = true;
                                ClientConstant.IsFirstLoginToDebug = true;
                                // Entering maintenance stops the AI camera and sets both
                                // maintenance flags before Maintenance2Activity starts. The cast
                                // that follows requires mContext to be a MainActivity.
                                Intent intent = new Intent(mContext, Maintenance2Activity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                                mContext.startActivity(intent);
                                ((MainActivity) mContext).closeAllBannerHolders();
                            }
                        } else {
                            // A QR code accepted by qrCodeIsValid triggers the scan-login request.
                            // Any other code is tried as a payment value, but only when card
                            // swiping is enabled.
                            if (BackendRequestHandler.getInstance().qrCodeIsValid(cmdResultEntity.getValue().trim())) {
                                BackendRequestHandler.getInstance().requestServerByID(BackendRequestHandler.RequestID.USER_SCAN_QR_LOGIN);
                            } else {
                                if (HardwareSettingHandler.getIsSwipeCardEnabled()) {
                                    PaymentTerminalFactory.getInstance().paymentValidate(cmdResultEntity.getValue().trim());
                                }
                            }
                        }
                        break;
                    case 87:  // 接收到满箱高度数据，计算填充率
                        // Fill-height frames update the fill level of the box named by box_code; a
                        // value that Integer.parseInt rejects is silently ignored.
                        try {
                            AppConfigHandler.getInstance().calculateFillLevel(cmdResultEntity.getBox_code(), Integer.parseInt(cmdResultEntity.getValue()));
                        } catch (Exception ignored) {

                        }
                        break;
                    case 111:// 接收到测距传感器的串口回应，进行相应的逻辑处理
                        // A rangefinder fault value updates the Distance_Sensor_Failed_Code
                        // messages for the side given by box_code (1 = left, anything else =
                        // right). It then returns early, so the receive time below is not
                        // refreshed for a faulty reading.
                        if (DeviceUtil.isRangefinderFaultCode(cmdResultEntity.getValue())) {
                            String rangefinderFaultCode = cmdResultEntity.getValue();
                            ClientConstant.FaultCode.Distance_Sensor_Failed_Code.setErrorMsgEn(cmdResultEntity.getBox_code() == 1 ? "left distance sensor error code:" + rangefinderFaultCode : "right distance sensor error code:" + rangefinderFaultCode);
                            ClientConstant.FaultCode.Distance_Sensor_Failed_Code.setErrorMsgZh(cmdResultEntity.getBox_code() != 1 ? "right distance sensor error code:" + rangefinderFaultCode :
                                    "left distance sensor error code:" + rangefinderFaultCode);
                            try {
                                L88CheckStatusHandler.getInstance().unShowErrorCode(ClientConstant.FaultCode.Distance_Sensor_Failed_Code);
                            } catch (Exception exception) {
                                RvmLogger.i("Distance measurement request error: " + JSON.toJSONString(exception));
                            }
                            return;
                        }
                        // 更新测距传感器的接收时间
                        if (HardwareSettingHandler.haveTwoBox()) {
                            // With two boxes, the receive time is stored per side according to
                            // box_code. With one box, every reading refreshes the left-side time.
                            if (cmdResultEntity.getBox_code() == 1) {
                                L88CheckStatusHandler.getInstance().setLastLeftDistanceReceiveTime(System.currentTimeMillis());
                            } else {
                                L88CheckStatusHandler.getInstance().setLastRightDistanceReceiveTime(System.currentTimeMillis());
                            }
                        } else {
                            L88CheckStatusHandler.getInstance().setLastLeftDistanceReceiveTime(System.currentTimeMillis());
                        }

                        break;
                    case -66:// 接收到扫码板的串口回应
                        // With barcode checking disabled, the raw value is still kept in
                        // currentBottleBarCode, but it bypasses barcodeHandler and the READY
                        // workflow filter.
                        if (!AppConfigHandler.getInstance().enabledBarcodeCheck()) {
                            LogHandler.warn("[L88LogicHandler] Please check the background configuration, barcode scanning is not enabled!");
                            currentBottleBarCode = cmdResultEntity.getValue().trim();
                            return;
                        }
                        // Scans arriving outside READY_ONE/READY_TWO are logged and dropped, so a
                        // code read while a container is being processed cannot replace the
                        // current barcode.
                        if (ClientConstant.currentWorkFlow != ClientConstant.WorkFlow.READY_ONE && ClientConstant.currentWorkFlow != ClientConstant.WorkFlow.READY_TWO) {
                            LogHandler.d("[L88LogicHandler] ignore barcode scanned: " + cmdResultEntity.getValue());
                            return;
                        }
                        LogHandler.info("[L88LogicHandler] new barcode scanned: " + cmdResultEntity.getValue());
                        // barcodeHandler decides whether the value is a barcode, a DM code or
                        // invalid, and calls back into the listener defined above.
                        barcodeHandler.onScannerValue(cmdResultEntity.getValue());
                        break;
                    case -55: // 主板状态数据
                        // Status frame handling runs in this order: receive-time stamp, eye-fraud
                        // check, lower-door check, websocket eye push, then
                        // processPeripheralStatus. The last one runs the conveyor and door logic
                        // from the same cached status.
                        L88CheckStatusHandler.getInstance().setLastMotherBoardReceiveTime(System.currentTimeMillis());

                        // 检查光眼作弊
                        EyeLightHandler.getInstance().checkEyeLightFraud();

                        // 检查下门状态
                        L88CheckStatusHandler.getInstance().checkLastLowerDoorStatus();

                        // 推送光眼传感器数据
                        sendLightEyeSensorData(CmdHelper.getInstance().getPeripheralStatusEntity());
                        // 处理外设状态
                        processPeripheralStatus();
                        break;
                    // Marks other-device slot 3 as connected; the log text names it as the metal
                    // detection board.
                    case 25011101:
                        L88CheckStatusHandler.getInstance().setOtherDevStatus(3, true);
                        LogHandler.info("[System] control board The metal detection board is successfully connected" + cmdResultEntity.getValue(), true);
                        break;
                    case 24120401:
                        // processMeterDetectResult parses the value with Integer.parseInt, so a
                        // non-numeric value throws out of onResult.
                        processMeterDetectResult(cmdResultEntity.getValue());
                        break;
                    case 33:
                        //Get-Version
                        String[] versionSplit = cmdResultEntity.getValue().split("\\|");
                        // The version value is split on '|': index 0 becomes FIRMWARE_VERSION and
                        // index 1 becomes MAC_ADDRESS, so "A|B" gives firmware A and MAC B. A
                        // value without '|' has no index 1 and throws before either field is
                        // written.
                        Constants.MAC_ADDRESS = versionSplit[1];
                        L88CheckStatusHandler.getInstance().setLastMotherBoardReceiveTime(System.currentTimeMillis());
                        Constants.FIRMWARE_VERSION = versionSplit[0];
                        EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.GET_DEV_ID_SUCCESS));
                        break;
                    case 119:
                        // Func code 119 is logged as a motherboard reboot; the device id is
                        // requested again and the entrance enabled with the flags shown.
                        RvmHelper.getInstance().getDevIdAndEnableEntrance(true, false);
                        Logger.e("motherboard reboot");
                        break;
                    case -70:
                        // Box code 2 stores the second scan board's firmware version; any other
                        // box code is stored as the first board's.
                        if (cmdResultEntity.getBox_code() == 2) {
                            String value = cmdResultEntity.getValue();
                            L88CheckStatusHandler.getInstance().setScanBoardFWVerB(value);
                        } else {
                            String value = cmdResultEntity.getValue();
                            L88CheckStatusHandler.getInstance().setScanBoardFWVer(value);
                        }
                        break;
                }
            }
        }

        // 日志中隐去冒号后的内容（工作码中的密码）
        private String maskQrCode(String value) {
            // Keeps everything up to and including the first colon, so "CLEAN:1234" becomes
            // "CLEAN:***". A value with no colon is returned unchanged, and null stays null.
            if (value == null) {
                return null;
            }
            int index = value.indexOf(':');
            return index < 0 ? value : value.substring(0, index + 1) + "***";
        }

        private boolean isInteger(String str) {
            String regex = ".*[a-zA-z].*";
            return str.matches(regex);
        }


        /**
         * 根据金属检测结果记录金属强度并设置分拣指令
         *
         * @param meterDetectRst 金属检测板返回的数值，0 表示金属已移除
         */
        private void processMeterDetectResult(String meterDetectRst) {
            // A reading of 0 only logs the removal and leaves metalFrequency and sorterActionCmd
            // as they were. Any non-zero reading is stored and sends the sorter right.
            int meterResult = Integer.parseInt(meterDetectRst);
            if (meterResult == 0) {
                LogHandler.info("[System] detected metal removal.", false);
            } else {
                metalFrequency = meterResult;
                // Readings from 1 to 799 are logged as iron; 800 or more, and any negative value,
                // are logged as aluminium. For example 500 logs iron, sets metalFrequency to 500
                // and selects RIGHT_TRASH_BIN.
                if (meterResult > 0 && meterResult < 800) {
                    LogHandler.info("[L88LogicHandler] Metal Detected: Probably Iron.", false);
                } else {
                    LogHandler.info("[L88LogicHandler] metal detected: Probably aluminum.", false);
                }
                sorterActionCmd = RIGHT_TRASH_BIN;
            }

        }

        @Override
        public void onSaleResult(String value) {

        }

        @Override
        public void onDeviceStatusResult(int code, String message) {
            // UPDATE_END shows the message and restarts the app 2000 ms later on the main looper,
            // which leaves time for the message to appear.
            if (code == CmdConstants.SocketDataId.UPDATE_END) {
                EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.UPDATE_INFO, message));
                handler.postDelayed(() -> {
                    DeviceUtil.restartApp(mContext, "Firmware download complete, restarting app");
                }, 2000);
            }
            // UPDATE_START only forwards the message. Func code 35 forwards it prefixed as the
            // current upgrade progress.
            if (code == CmdConstants.SocketDataId.UPDATE_START) {
                EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.UPDATE_INFO, message));
            }
            if (code == 35) {
                EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.UPDATE_INFO, "[Firmware Upgrade] Current progress: " + message));
            }
        }
    };
    // Bridge state between the sensor 3 and sensor 4 handling; reset in clearData().
    boolean sensor4SeenDuringSensor3 = false;
    
    /**
     * Set true by startNewTransaction and false when the FAULT workflow ends a transaction;
     * otherwise it is only exposed through its getter and setter.
     */
    private boolean closeCheckDevice = false;
    /**
     * Only stored and returned through setMachineStatus/getMachineStatus.
     */
    private HashMap<String, String> machineStatus = new HashMap<>();

    // ---------- 机器锁状态 ----------
    // ---- Centralized lock: see MachineLockState.java ----
    private final MachineLockState lockState = new MachineLockState();

    /**
     * Live status of the photo-eyes: eye 1 at the front, eye 4 at the back, eyes 2 and 3 between.
     */
    private static void sendLightEyeSensorData(PeripheralStatusEntity status) {
        // Arguments are passed in the order eye 1, eye 4, eye 2, eye 3. Eye 2 is read through
        // EyeLightHandler.eye2Activated rather than through the entity's own flag.
        WebSocketDataManager.getInstance().sendLightEyeSensorData(status.isLightSensor1Activated(),
                status.isLightSensor4Activated(), EyeLightHandler.eye2Activated(status), status.isLightSensor3Activated());
    }

    /**
     * The setters below write the fields directly without locks. The compactor fields are volatile
     * and are also written by the probe thread, so a value set here can be overwritten by the next
     * probe.
     */
    public void setCompactorRunStartMs(long compactorRunStartMs) {
        this.compactorRunStartMs = compactorRunStartMs;
    }
    public void setCompactorStallLogged(boolean compactorStallLogged) {
        this.compactorStallLogged = compactorStallLogged;
    }
    public void setCompactorRefreshGraceUntilMs(long compactorRefreshGraceUntilMs) {
        this.compactorRefreshGraceUntilMs = compactorRefreshGraceUntilMs;
    }
    public void setCompactorCommandedOn(boolean compactorCommandedOn) {
        this.compactorCommandedOn = compactorCommandedOn;
    }
    public void setCompactorFaultEscalated(boolean compactorFaultEscalated) {
        this.compactorFaultEscalated = compactorFaultEscalated;
    }
    public void setUpperDoorClosed(boolean upperDoorClosed) {
        this.upperDoorClosed = upperDoorClosed;
    }
    public void setLowerDoorClosed(boolean lowerDoorClosed) {
        this.lowerDoorClosed = lowerDoorClosed;
    }
    /**
     * Overrides the loop's countdown. The transaction loop subtracts the elapsed time from it
     * every tick, and most states wait for it to reach 0.
     */
    public void setSysFlowDt(int sysFlowDt) {
        this.sysFlowDt = sysFlowDt;
    }
    public void setSysLightSensor1Dt(int sysLightSensor1Dt) {
        this.sysLightSensor1Dt = sysLightSensor1Dt;
    }
    public void setContainers(Containers containers) {
        this.containers = containers;
    }
    public void setErrorMessage(Map<String, Object> errorMessage) {
        this.errorMessage = errorMessage;
    }
    public void setLastCompactorProbeTime(long lastCompactorProbeTime) {
        this.lastCompactorProbeTime = lastCompactorProbeTime;
    }
    public void setLastCompactorRestartMs(long lastCompactorRestartMs) {
        this.lastCompactorRestartMs = lastCompactorRestartMs;
    }
    public void setCompactorIdleSinceMs(long compactorIdleSinceMs) {
        this.compactorIdleSinceMs = compactorIdleSinceMs;
    }
    public void setCompactorIdleMin(int compactorIdleMin) {
        this.compactorIdleMin = compactorIdleMin;
    }
    public void setCompactorIdleMax(int compactorIdleMax) {
        this.compactorIdleMax = compactorIdleMax;
    }
    public void setCompactorProbeTicker(ScheduledExecutorService compactorProbeTicker) {
        this.compactorProbeTicker = compactorProbeTicker;
    }
    public void setCompactorStartTime(long compactorStartTime) {
        this.compactorStartTime = compactorStartTime;
    }
    public void setCompressing(boolean isCompressing) {
        this.isCompressing = isCompressing;
    }
    public void setCompactorLowSinceMs(long compactorLowSinceMs) {
        this.compactorLowSinceMs = compactorLowSinceMs;
    }
    public void setCompactorRestartAttempts(int compactorRestartAttempts) {
        this.compactorRestartAttempts = compactorRestartAttempts;
    }
    public void setBarcodeScanCacheMap(Map<String, BarCodeInfo> barcodeScanCacheMap) {
        this.barcodeScanCacheMap = barcodeScanCacheMap;
    }
    public void setCurrentBottleBarCode(String currentBottleBarCode) {
        this.currentBottleBarCode = currentBottleBarCode;
    }
    public void setLastExecutionTime(long lastExecutionTime) {
        this.lastExecutionTime = lastExecutionTime;
    }
    public void setCurBarCodeInfo(BarCodeInfo curBarCodeInfo) {
        this.curBarCodeInfo = curBarCodeInfo;
    }
    public void setReceiveBottleSuccessLastTimes(boolean isReceiveBottleSuccessLastTimes) {
        this.isReceiveBottleSuccessLastTimes = isReceiveBottleSuccessLastTimes;
    }
    public void setWeightStatus(int weightStatus) {
        this.weightStatus = weightStatus;
    }
    /**
     * The three container counters are reset to 0 by clearData, which both startNewTransaction and
     * clearRecycleData call.
     */
    public void setVoucherContainer(Integer voucherContainer) {
        VoucherContainer = voucherContainer;
    }
    public void setBarcodeContainer(Integer barcodeContainer) {
        BarcodeContainer = barcodeContainer;
    }
    public void setRejectedContainer(Integer rejectedContainer) {
        RejectedContainer = rejectedContainer;
    }
    public void setAiResult(int aiResult) {
        this.aiResult = aiResult;
    }

    /**
     * 当前瓶子的分拣动作。
     */
    public void setSorterActionCmd(int sorterActionCmd) {
        this.sorterActionCmd = sorterActionCmd;
    }
    public void setEye4BlockedSinceMs(long eye4BlockedSinceMs) {
        this.eye4BlockedSinceMs = eye4BlockedSinceMs;
    }
    public void setEye4StuckLogged(boolean eye4StuckLogged) {
        this.eye4StuckLogged = eye4StuckLogged;
    }
    public void setCloseDoor(boolean closeDoor) {
        isCloseDoor = closeDoor;
    }
    public void setCloseCheckDevice(boolean closeCheckDevice) {
        this.closeCheckDevice = closeCheckDevice;
    }
    public void setTvBottleWeight(TextView tvBottleWeight) {
        this.tvBottleWeight =  tvBottleWeight;
    }
    public void setGson(Gson gson) { this.gson = gson; }
    /**
     * Replaces the callback returned by getControlCallBack; the default is the anonymous instance
     * defined above.
     */
    public void setControlCallBack(ControlCallBack controlCallBack) {
        this.controlCallBack = controlCallBack;
    }
    public void setConveyorStartThread(Thread conveyorStartThread) {
        this.conveyorStartThread = conveyorStartThread;
    }
    public void setCountTask(Integer countTask) {
        this.countTask = countTask;
    }
    public void setLastOpenTime(long lastOpenTime) {
        this.lastOpenTime = lastOpenTime;
    }
    public void setFirstPowerOn(boolean firstPowerOn) {
        isFirstPowerOn = firstPowerOn;
    }
    public void setScannerPowerOnTime(long scannerPowerOnTime) {
        this.scannerPowerOnTime = scannerPowerOnTime;
    }
    public void setLastScannerPowerStatus(boolean lastScannerPowerStatus) {
        this.lastScannerPowerStatus = lastScannerPowerStatus;
    }
    public void setBottleDetecting(boolean bottleDetecting) {
        isBottleDetecting = bottleDetecting;
    }
    /**
     * Clearing this re-arms endTransactionOnFullBin, which otherwise acts at most once per
     * transaction.
     */
    public void setBinFullEndTriggered(boolean binFullEndTriggered) {
        this.binFullEndTriggered = binFullEndTriggered;
    }
    public void setMetalFrequency(int metalFrequency) {
        this.metalFrequency = metalFrequency;
    }
    public void setConsumerRunning(boolean consumerRunning) {
        isConsumerRunning = consumerRunning;
    }
    public void setSendConsumerThread(Thread sendConsumerThread) {
        this.sendConsumerThread = sendConsumerThread;
    }
    /**
     * Unlike changeProcessing, this assigns processing without logging the change or updating
     * RvmLogger.
     */
    public void setProcessing(Processing processing) {
        this.processing = processing;
    }
    public void setPostingEntity(PostingEntity postingEntity) {
        this.postingEntity = postingEntity;
    }
    public void setSuccessful(boolean successful) {
        isSuccessful = successful;
    }
    public void setMonitorImg(List<String> monitorImg) {
        this.monitorImg = monitorImg;
    }
    /**
     * mContext must be set before a QR code opens maintenance, the clearing dialog or the seal
     * dialog, because those paths start activities or show dialogs with it and cast it to
     * MainActivity.
     */
    public void setMContext(FragmentActivity mContext) {
        this.mContext = mContext;
    }
    public void setMExecutorService(ScheduledExecutorService mExecutorService) {
        this.mExecutorService = mExecutorService;
    }
    public void setMachineStatus(HashMap<String, String> machineStatus) {
        this.machineStatus = machineStatus;
    }
    public void setIdleConveyorStartTime(long idleConveyorStartTime) {
        this.idleConveyorStartTime = idleConveyorStartTime;
    }
    public void setLastConveyorUnitStatus(int lastConveyorUnitStatus) {
        this.lastConveyorUnitStatus = lastConveyorUnitStatus;
    }
    public void setLastStayOnBeltForwardMs(long lastStayOnBeltForwardMs) {
        this.lastStayOnBeltForwardMs = lastStayOnBeltForwardMs;
    }
    public void setMaxHeight(Integer maxHeight) {
        this.maxHeight = maxHeight;
    }
    public void setMaxWeight(Integer maxWeight) {
        this.maxWeight = maxWeight;
    }
    public void setMinHeight(Integer minHeight) {
        this.minHeight = minHeight;
    }
    public void setMinWeight(Integer minWeight) {
        this.minWeight = minWeight;
    }
    public void setMaxLength(Integer maxLength) {
        this.maxLength = maxLength;
    }
    public void setMinLength(Integer minLength) {
        this.minLength = minLength;
    }
    public void setEye4outCounter(int eye4outCounter) {
        this.eye4outCounter = eye4outCounter;
    }
    public void setFinishCloseDoor(boolean finishCloseDoor) {
        this.finishCloseDoor = finishCloseDoor;
    }
    public void setSorterPictureOrderId(String sorterPictureOrderId) {
        this.sorterPictureOrderId = sorterPictureOrderId;
    }
    public void setSensor4SeenDuringSensor3(boolean sensor4SeenDuringSensor3) {
        this.sensor4SeenDuringSensor3 = sensor4SeenDuringSensor3;
    }
    public void setStopTrackCountdownRequested(boolean stopTrackCountdownRequested) {
        this.stopTrackCountdownRequested = stopTrackCountdownRequested;
    }

    /** Restart attempts made (stop->300ms->forward) during the current stall episode.
     *  Capped; exhausting them raises {@code FaultCode.COMPACTOR_NOT_RUNNING}. */
    private volatile int compactorRestartAttempts = 0;
    /**
     * Set when a stall is confirmed, so the stall warning and the servo/soft fault-code reads
     * happen once per episode; resetCompactorStallState clears it.
     */
    private volatile boolean compactorStallLogged = false;
    /**
     * Door states from the previous status frame. isDoorOpened compares them with the new frame
     * before processPeripheralStatus stores the new values, so an opening is seen as a
     * closed-to-open edge.
     */
    boolean upperDoorClosed = true;
    boolean lowerDoorClosed = true;
    /**
     * Shared countdown in milliseconds. The transaction loop lowers it by the elapsed time each
     * tick and clamps it at 0. States set it to start a timeout, for example 3000 to wait three
     * seconds for the next photo-eye.
     */
    int sysFlowDt = 0;
    /**
     * Grows by 10 on each processing tick that accepts the front photo-eye signal and returns to 0
     * on a tick without one; WAIT_PICK_UP also clears it.
     */
    int sysLightSensor1Dt = 0;
    /**
     * Set when the second photo-eye fires. It is cleared by the 90 s cap, the WELCOME settle
     * window, the DOOR_BLOCKED handling or a setter. While it is set, checkToStopCompactor
     * restamps compactorStartTime on every call during a detecting transaction.
     */
    boolean isCompressing = false;

    /** 回收提交数据 */
    /** 当前交易会话实体 */
    PostingEntity postingEntity = new PostingEntity();
    /**
     * Consumer thread created by startSendConsumer. stopSendConsumer interrupts it, waits up to
     * 1000 ms and then drops the reference.
     */
    private Thread sendConsumerThread; // 发送消费线程
    // 关门任务：通过4号光眼关门后检查堵门与作弊
    /** 延迟执行的关门任务 */
    private final Runnable closeDoorTask = new Runnable() {
        // Posted by handleCloseDoorAfter4 on the main looper. It clears isCloseDoor and
        // finishCloseDoor, then asks EyeLightHandler to close the door using photo-eye 4. Its
        // callback takes one of three paths: blocked-door image check, AI fraud decision only, or
        // plain completion.
        @Override
        public void run() {
            LogHandler.debug("[L88LogicHandler] run closeDoorTask");
            isCloseDoor = false;
            finishCloseDoor = false;
            // Everything below runs only in the callback handed to closeDoorBy4EyeLight, after
            // that handler has finished its eye-4 closing step.
            EyeLightHandler.getInstance().closeDoorBy4EyeLight(() -> {
                LogHandler.debug("[L88LogicHandler] door close... checkBlockedDoor");
                if (HardwareSettingHandler.checkBlockedDoor()) {
                    // A 600 ms pause before the blocked-door comparison; it blocks whichever
                    // thread delivers this callback.
                    SystemClock.sleep(600L);
                    // The first callback means the door is clear and leads to a fraud reject or a
                    // normal finish. The second means the door is blocked: the valid container is
                    // rejected and DOOR_BLOCKED is requested. Both callbacks set finishCloseDoor
                    // and stop fraud detection.
                    ClosedDoorHandler.getInstance().checkBlockedDoor(() -> {
                        finishCloseDoor = true;
                        // Fraud is acted on only with multithreading enabled and
                        // FraudDetectionHandler reporting fraud. REJECT_FRAUD processing is
                        // entered only if trowFraud() also returns true; otherwise this branch
                        // neither rejects nor calls finishCheckDoorClose.
                        if (HardwareSettingHandler.checkMultithreading()
                                && FraudDetectionHandler.getInstance().isFraudDetected()) {
                            LogHandler.debug("[L88LogicHandler] checkBlockedDoor: doRejectEyeFraud");
                            TransactionHandler.getInstance().setAIResultFraud(true);
                            if (TransactionHandler.getInstance().trowFraud()) {
                                L88LogicHandler.getInstance().changeProcessing(Processing.REJECT_FRAUD);
                            }
                        } else {
                            finishCheckDoorClose();
                        }
                        FraudDetectionHandler.getInstance().stopFraudDetection();
                    }, () -> {
                        finishCloseDoor = true;
                        LogHandler.debug("[L88LogicHandler] blocked door detected... checkBlockedDoor");
                        TransactionHandler.getInstance().rejectValidContainer();
                        L88LogicHandler.getInstance().doReject(ClientConstant.WorkFlow.DOOR_BLOCKED,
                                TransactionHandler.OTHER_ERROR.intValue());
                        FraudDetectionHandler.getInstance().stopFraudDetection();
                    });
                } else if (AppConfigHandler.getInstance().enabledAiCheck()) {
                    // With AI checking on but no blocked-door check, the fraud decision is made
                    // straight away, without the 600 ms pause or the image comparison.
                    finishCloseDoor = true;
                    if (HardwareSettingHandler.checkMultithreading()
                            && FraudDetectionHandler.getInstance().isFraudDetected()) {
                        LogHandler.debug("[L88LogicHandler] checkBlockedDoor: doRejectEyeFraud");
                        TransactionHandler.getInstance().setAIResultFraud(true);
                        if (TransactionHandler.getInstance().trowFraud()) {
                            changeProcessing(Processing.REJECT_FRAUD);
                        }
                    } else {
                        finishCheckDoorClose();
                    }
                    FraudDetectionHandler.getInstance().stopFraudDetection();
                } else {
                    finishCloseDoor = true;
                    finishCheckDoorClose();
                }
            });
        }
    };
    /**
     * Throttle stamp for maybeProbeCompactorHealth. WAIT_LIGHT_SENSOR2 resets it to 0, so the
     * first probe after the compactor starts runs immediately.
     */
    private volatile long lastCompactorProbeTime = 0L;
    /**
     * Set when a forward command is sent. Together with isCompressing it keeps the probe ticker
     * alive even before a container reaches the second photo-eye.
     */
    private volatile boolean compactorCommandedOn = false;
    /** End timestamp of the post-refresh spin-up grace; 0 = no grace window in effect. */
    private volatile long compactorRefreshGraceUntilMs = 0L;
    /** Last time a restart was issued — enforces spacing between attempts. */
    private volatile long lastCompactorRestartMs = 0L;
    /**
     * Time the phase current first dropped to 250 or below during compression; 0 means no low
     * reading is pending. A stall is declared once the current has stayed low for 4000 ms.
     */
    private volatile long compactorLowSinceMs = 0L;
    /**
     * Epoch ms when current compaction started. 0 = idle.
     * Reset to 0 when a door is opened during a deposit.
     */
    /** Start time of the current uninterrupted compactor run; 0 = not running. */
    private volatile long compactorRunStartMs = 0L;
    /**
     * Current step of the per-container state machine that processBottleReceiveStatus advances
     * during the PROCESSING workflow.
     */
    private Processing processing = Processing.WAIT_LIGHT_SENSOR1;
    /**
     * Receives phase-current samples during compression and a call for each accepted container.
     * evaluate() decides when to warn that the compactor turns without load.
     */
    private final CompactorLoadMonitor compactorLoadMonitor = new CompactorLoadMonitor();
    /**
     * Replaceable through setGson and used by the serial callback and the seal dialog. Gson
     * instances are thread-safe, so concurrent callbacks can share one.
     */
    Gson gson = new Gson();

    // 发送队列
    private final BlockingQueue<String> sendQueue = new LinkedBlockingQueue<>();
    // 工作锁
    /**
     * Guards workflow changes
     */
    public final ReentrantLock workLock = new ReentrantLock();
    /** 拒绝防抖时间映射，防止拒绝指令抖动 */
    private final Map<String, Long> lastRejectTimeMap = new ConcurrentHashMap<>();
    /**
     * Material codes for the left bin. MATERIAL_JUDGMENT accepts a container with one of these
     * database materials only when the sorter command is LEFT_TRASH_BIN.
     */
    private final List<String> unIron = Arrays.asList("C", "G", "P");
    /**
     * Material codes for the right bin. A mismatch for one of these also re-initialises the metal
     * detector frequency before the reject.
     */
    private final List<String> Iron = Arrays.asList("A", "I", "M");

    /**
     * Workflow value that isRejectPendingOrActive treats as a reject in progress; it is compared
     * with WorkFlow.getValue(), not with an enum constant.
     */
    private static final int REJECT_WORKFLOW_VALUE = 5;

    /**
     * Guards addNormaltStatus, addTempStatus, addTotalPrice and the posting step of
     * addErrorContainer. It is reentrant, so a thread already holding it can enter these methods
     * nested.
     */
    public final ReentrantLock StatusLock = new ReentrantLock();
    /**
     * Activity used to start activities, show dialogs and restart the app; several paths cast it
     * to MainActivity.
     */
    private FragmentActivity mContext;
    /**
     * Fires every 2000ms while the compactor is compressing or commanded on and runs
     * {@link #checkToStopCompactor}; it shuts itself down once neither holds.
     */
    private ScheduledExecutorService compactorProbeTicker;
    /** Phase-current band observed during the idle settle window. */
    private volatile int compactorIdleMin = 0;
    /**
     * Lowest and highest phase current seen in the current idle settle window. A difference above
     * 250 restarts the window.
     */
    private volatile int compactorIdleMax = 0;

    /**
     * Allowed spread of phase current while idle: a window whose maximum minus minimum stays at or
     * below 250 counts as settled.
     */
    private static final int COMPACTOR_IDLE_STABLE_RANGE = 250;
    /**
     * Time the current must stay inside the idle band at WELCOME before the compactor is stopped.
     */
    private static final long COMPACTOR_IDLE_STOP_MS = 30000L;
    /**
     * Restamped on every checkToStopCompactor call while compressing and detecting, so the 90000
     * ms cap counts from the last tick of the transaction.
     */
    long compactorStartTime;

    // 留在传送带时前进的最小间隔
    private static final long STAY_ON_BELT_FORWARD_MIN_INTERVAL_MS = 500L;

    // 监控照片容器
    /** 已采集的监控截图路径列表（当前交易） */
    private List<String> monitorImg = new ArrayList<>();

    // 当前容器状态
    /** 当前处理中的容器 */
    Containers containers = new Containers();

    /**
     * Counters that are reset only by clearData and are otherwise read or written through their
     * getters and setters.
     */
    private Integer VoucherContainer = 0;
    private Integer BarcodeContainer = 0;
    private Integer RejectedContainer = 0;
    /** 当前容器的最低有效重量 */
    Integer minWeight = 0;
    /** 当前容器的最高有效重量 */
    Integer maxWeight = 50;
    /**
     * Size limits for the current container, taken from the barcode database. isBarCodeExist falls
     * back to 1000 when the record has no weight range. minLength separates long containers (250
     * or more) from short ones.
     */
    Integer maxHeight = 500;
    Integer maxLength = 500;
    Integer minLength = 0;

    // ========== 传送带启动线程 ==========
    private Thread conveyorStartThread;
    /**
     * Stamped when OPEN_DOOR sends the sorter command and exposed through getLastOpenTime.
     */
    private long lastOpenTime = 0;        // Record the last door opening time

    // ------------------------------------ Business Process --------------------------------------
    Map<String, Object> errorMessage = new ConcurrentHashMap<>();
    /**
     * Zero means no forward step has been recorded yet, so the first comparison against the 500 ms
     * minimum interval passes.
     */
    //stay-on-belt: last time the conveyor was run forward
    //(at most once every 500 ms)
    private long lastStayOnBeltForwardMs = 0L;
    /**
     * Maximum length of the DM code stored in dmRead; a longer code is cut to its first 50
     * characters.
     */
    static final int DM_FIELD_MAX_LENGTH = 50;

    Integer minHeight = 0;
    // 是否关柜门
    private boolean isCloseDoor = false;               // The door is closed flag bit
    /**
     * 0 means eye 4 is not currently blocked; eye4StuckLogged limits the stuck event to one log
     * per blocking period.
     */
    //photo-eye 4 "stuck" watchdog (checkIfObjectStayOnBelt):
    //a container wedged in the door keeps eye 4 blocked while eye 3 is already
    //free; once that lasts 3000 ms or more the no-barcode reject is suppressed
    //until eye 4 clears.
    private long eye4BlockedSinceMs = 0L;   // 4号眼遮挡开始时间戳(ms)
    /**
     * Limits the stuck-container log to one entry per eye-4 blocking period; it is cleared when
     * eye 4 becomes free.
     */
    private boolean eye4StuckLogged = false; // 是否已为本次遮挡周期记录过卡死事件
    /**
     * Minimum spacing between compactor health probes, and also the period of the probe ticker.
     */
    private static final long COMPACTOR_PROBE_INTERVAL_MS = 2000L;
    /**
     * How long the phase current must stay at or below 250 during compression before it counts as
     * a stall.
     */
    private static final long COMPACTOR_STALL_MS = 4000L;
    /**
     * Minimum spacing between restart attempts within one stall episode.
     */
    private static final long COMPACTOR_RESTART_RETRY_MS = 6000L;
    /**
     * A continuous run of this length triggers a stop, pause, forward refresh in
     * maybeRefreshCompactorRun.
     */
    private static final long COMPACTOR_MAX_RUN_MS = 600000L;


    /**
     * Restart attempts allowed per stall episode before COMPACTOR_NOT_RUNNING is raised.
     */
    private static final int COMPACTOR_MAX_RESTART_ATTEMPTS = 3;
    /** True once the COMPACTOR_NOT_RUNNING fault has been raised for the current stall;
     *  prevents raising it again. Cleared on recovery. */
    private volatile boolean compactorFaultEscalated = false;
    /**
     * Length of the spin-up grace after a refresh, during which a low phase current is not treated
     * as a stall.
     */
    private static final long COMPACTOR_REFRESH_GRACE_MS = 6000L;

    /**
     * Pause between the stop command and the forward command of a periodic refresh.
     */
    private static final long COMPACTOR_REFRESH_PAUSE_MS = 500L;
    /**
     * If eye 4 stays blocked with eye 3 free for this long, the no-barcode reject is suppressed.
     */
    private static final long EYE4_STUCK_MS = 3000L;

    /**
     * Start of the idle-at-WELCOME settle window; 0 means no window is open. Any probe outside
     * WELCOME resets it to 0.
     */
    private volatile long compactorIdleSinceMs = 0L;
    /** 桶满时自动触发结束交易的标志，防止重复触发 */
    private volatile boolean binFullEndTriggered = false;


    /**
     * Set by stopCountdown and checked between steps of the startTrack thread, so that thread
     * stops sending start codes once the conveyor has been stopped.
     */
    private volatile boolean stopTrackCountdownRequested = false;

    /**
     * getInstance returns the holder's single instance; an object created through this constructor
     * has its own separate state.
     */
    public L88LogicHandler() {
    }

    public HashMap<String, String> getMachineStatus() {
        return machineStatus;
    }

    public Map<String, BarCodeInfo> getBarcodeScanCacheMap() {
        return barcodeScanCacheMap;
    }

    public Gson getGson() {
        return gson;
    }

    public FragmentActivity getMContext() {
        return mContext;
    }

    public void lockMachine(MachineLockState.Reason reason) {
        // The log line and event 274 are produced only when lockState.lock reports that the call
        // changed the state, so locking a reason already held is silent.
        if (lockState.lock(reason)) {
            RvmLogger.i("[L88LogicHandler.lockMachine] machine LOCKED by " + reason
                    + " — active reasons " + lockState.activeReasons()
                    + ", workflow " + ClientConstant.currentWorkFlow
                    + ", fault " + ClientConstant.MACHINE_FAULT_CODE
                    + ", caller " + caller());
            // Notify any UI listener so the machine-paused overlay can
            // (re)build itself from the live MachineLockState.
            EventBus.getDefault().post(new BasicMessageEvent(274));
        }
    }

    /**
     * Mirrors lockMachine: it logs and posts event 274 only when lockState.unlock reports a
     * change.
     */
    public void unlockMachine(MachineLockState.Reason reason) {
        if (lockState.unlock(reason)) {
            RvmLogger.i("[L88LogicHandler.unlockMachine] released " + reason
                    + " — remaining " + lockState.activeReasons()
                    + ", workflow " + ClientConstant.currentWorkFlow
                    + ", fault " + ClientConstant.MACHINE_FAULT_CODE
                    + ", caller " + caller());
            // Listener rebuilds the overlay from the live MachineLockState;
            // no intent travels with the event.
            EventBus.getDefault().post(new BasicMessageEvent(274));
        }
    }

    public boolean isLockMachine() {
        return lockState.isLocked();
    }

    /**
     * Returns one failure row per displayed fault, or an empty list when fewer
     * than two faults are active.
     */
    public List<L88InitHandler.FailedDetectItem> blockingReasonsForDisplay() {
        // A single fault produces no rows. With two or more faults, one row per fault is built;
        // for example DOOR_OPEN plus FULL gives two rows carrying their English messages.
        List<ClientConstant.FaultCode> faults = displayedFaults();
        if (faults.size() < 2) {
            return new ArrayList<>();
        }
        List<L88InitHandler.FailedDetectItem> items = new ArrayList<>();
        for (ClientConstant.FaultCode fault : faults) {
            items.add(new L88InitHandler.FailedDetectItem(null, fault, fault.getErrorMsgEn()));
        }
        return items;
    }

    public List<ClientConstant.FaultCode> displayedFaults() {
        return collectDisplayedFaults(ClientConstant.MACHINE_FAULT_CODE, lockState.activeReasons());
    }

    /**
     * Builds the list with the explicit fault first (unless null or NO_ERROR), then the fault of
     * each active lock reason, skipping NO_ERROR and duplicates. For example, explicit DOOR_OPEN
     * with reasons DOOR and FULL_BIN yields [DOOR_OPEN, FULL].
     */
    static List<ClientConstant.FaultCode> collectDisplayedFaults(ClientConstant.FaultCode explicitFault,
                                                                 Collection<MachineLockState.Reason> activeReasons) {
        List<ClientConstant.FaultCode> faults = new ArrayList<>();
        if (explicitFault != null && explicitFault != ClientConstant.FaultCode.NO_ERROR) {
            faults.add(explicitFault);
        }
        if (activeReasons != null) {
            for (MachineLockState.Reason reason : activeReasons) {
                ClientConstant.FaultCode fault = faultForLockReason(explicitFault, reason);
                if (fault != ClientConstant.FaultCode.NO_ERROR && !faults.contains(fault)) {
                    faults.add(fault);
                }
            }
        }
        return faults;
    }

    /**
     * Maps a lock reason to the fault shown for it. REMOTE shows MACHINE_MAINTENANCE only when
     * that is also the explicit fault, and MACHINE_DISABLE otherwise. Reasons not listed map to
     * NO_ERROR and so drop out of the display.
     */
    static ClientConstant.FaultCode faultForLockReason(ClientConstant.FaultCode explicitFault,
                                                       MachineLockState.Reason reason) {
        switch (reason) {
            case DOOR:
                return ClientConstant.FaultCode.DOOR_OPEN;
            case FULL_BIN:
                return ClientConstant.FaultCode.FULL;
            case REMOTE:
                return explicitFault == ClientConstant.FaultCode.MACHINE_MAINTENANCE
                        ? ClientConstant.FaultCode.MACHINE_MAINTENANCE
                        : ClientConstant.FaultCode.MACHINE_DISABLE;
            default:
                return ClientConstant.FaultCode.NO_ERROR;
        }
    }

    /** True iff {@code reason} is currently held. */
    public boolean hasLockReason(MachineLockState.Reason reason) {
        return lockState.has(reason);
    }

    /**
     * The fault code that matches the primary active lock reason, or NO_ERROR
     * when the machine is not locked.
     */
    public ClientConstant.FaultCode faultForActiveLock() {
        // Uses MachineLockState's primary reason, so when several locks are held only that one
        // reason decides the returned fault.
        MachineLockState.Reason reason = lockState.primaryReason();
        if (reason == null) return ClientConstant.FaultCode.NO_ERROR;
        return faultForLockReason(ClientConstant.MACHINE_FAULT_CODE, reason);
    }

    /** Walks up the stack to give the lock a useful "who" for the diagnostic
     *  log (the first non-L88LogicHandler frame). */
    private static String caller() {
        // Walks the current stack and returns the first frame outside java.*, dalvik.* and any
        // class whose name ends in L88LogicHandler, formatted as SimpleName.method:line. It
        // returns "unknown" if every frame is filtered out.
        for (StackTraceElement e : Thread.currentThread().getStackTrace()) {
            String className = e.getClassName();
            if (className.startsWith("java.") || className.startsWith("dalvik.")) continue;
            if (className.endsWith("L88LogicHandler")) continue;
            return e.getClassName().substring(e.getClassName().lastIndexOf('.') + 1)
                    + "." + e.getMethodName() + ":" + e.getLineNumber();
        }
        return "unknown";
    }


    /**
     * Get the barcode of the bottle currently inserted
     *
     * @return bottle barcode
     */

    public String getCurrentBottleBarCode() {
        return currentBottleBarCode;
    }

    /**
     * Get the weight status of current bottle, -1 when no data
     *
     * @return weight status
     */

    public int getWeightStatus() {
        return weightStatus;
    }

    /**
     * Get ai result of current bottle, -1 when no data
     *
     * @return ai result
     */

    public int getAiResult() {
        return aiResult;
    }

    /**
     * Get command for sorter action
     */

    public int getSorterActionCmd() {
        return sorterActionCmd;
    }

    public long getLastStayOnBeltForwardMs() {
        return lastStayOnBeltForwardMs;
    }

    public boolean isReceiveBottleSuccessLastTimes() {
        return isReceiveBottleSuccessLastTimes;
    }

    public String getSorterPictureOrderId() {
        return sorterPictureOrderId;
    }

    public long getScannerPowerOnTime() {
        return scannerPowerOnTime;
    }

    public boolean isLastScannerPowerStatus() {
        return lastScannerPowerStatus;
    }

    public boolean isFirstPowerOn() {
        return isFirstPowerOn;
    }

    public boolean isBottleDetecting() {
        return isBottleDetecting;
    }

    /**
     * True while a bottle is being detected or the current deposit is still
     * finishing.
     */
    public boolean isDepositUnfinished() {
        // True while the transaction loop is active or the workflow is one of the finishing
        // states.
        return isBottleDetecting || isFinishingDeposit();
    }

    /**
     * True while the current workflow is one of the states that finish the
     * current deposit (finish, printing, donating).
     */
    public boolean isFinishingDeposit() {
        // READY_TWO, which finishCheckDoorClose sets after a successful container, is also listed
        // as a finishing state.
        switch (ClientConstant.currentWorkFlow) {
            case FINISH:
            case READY_TWO:
            case PRINTING:
            case Printing_receipt:
            case DONATE:
            case PRINTER:
                return true;
            default:
                return false;
        }
    }

    public boolean isCloseCheckDevice() {
        return closeCheckDevice;
    }

    public Processing getProcessing() {
        return processing;
    }

    public long getLastExecutionTime() {
        return lastExecutionTime;
    }

    public List<String> getUnIron() {
        return unIron;
    }

    public List<String> getIron() {
        return Iron;
    }

    /**
     * Queue consumed by the background send consumer thread
     *
     * @return send queue
     */

    public BlockingQueue<String> getSendQueue() {
        return sendQueue;
    }

    public boolean isConsumerRunning() {
        return isConsumerRunning;
    }

    public Thread getSendConsumerThread() {
        return sendConsumerThread;
    }

    public TextView getTvBottleWeight() {
        return tvBottleWeight;
    }

    public static PeripheralStatusEntity getPeripheralStatusEntity() {
        // Never returns null: a missing cached status becomes a new default
        // PeripheralStatusEntity, unlike the direct CmdHelper calls elsewhere in this class.
        PeripheralStatusEntity status = CmdHelper.getInstance().getPeripheralStatusEntity();
        if (status == null) {
            status = new PeripheralStatusEntity();
        }
        return status;
    }

    public void changeProcessing(Processing processing) {
        // Every processing change is logged with the old and new step and mirrored into RvmLogger;
        // setProcessing skips both.
        LogHandler.debug("[L88LogicHandler] change processing: "
                + this.processing.toString() + " -> " + processing.toString());
        this.processing = processing;
        RvmLogger.setProcessing(String.valueOf(processing));
    }

    public ReentrantLock getWorkLock() {
        return workLock;
    }

    public void setWorkFlow(String origin, ClientConstant.WorkFlow flow) {
        LogHandler.debug("[L88LogicHandler.setWorkFlow] new workflow on: " + origin);
        setWorkFlow(flow);
    }

    /**
     * Whether switching from {@code current} to {@code next} restores the login
     * buttons: only when the machine is not locked, the target is WELCOME and
     * the workflow being left is out-of-service.
     */
    static boolean restoresLoginButtons(ClientConstant.WorkFlow current, ClientConstant.WorkFlow next, boolean locked) {
        // For example, FAULT to WELCOME while unlocked returns true. The same move while locked
        // returns false, and so does READY_ONE to WELCOME.
        if (locked || !ClientConstant.WorkFlow.WELCOME.equals(next)) {
            return false;
        }
        return isOutOfService(current);
    }

    /**
     * Whether entering {@code next} from {@code current} hides the login buttons —
     * the printing-error and fault states. The previous value is read before the
     * field is overwritten, so it must be captured at the call site.
     */
    static boolean hidesLoginButtons(ClientConstant.WorkFlow current, ClientConstant.WorkFlow next) {
        // Staying in the same state never re-posts the hide event. For example, READY_ONE to FAULT
        // returns true and FAULT to FAULT returns false.
        if (next.equals(current)) {
            return false;
        }
        return ClientConstant.WorkFlow.PRINTING_ERROR.equals(next)
                || ClientConstant.WorkFlow.FAULT.equals(next);
    }

    /**
     * Whether the workflow is a fault workflow or the printing-error state.
     */
    private static boolean isOutOfService(ClientConstant.WorkFlow workFlow) {
        // faultCodeMap's values are the fault workflows, so membership there, plus PRINTING_ERROR,
        // defines the out-of-service states.
        return ClientConstant.faultCodeMap.containsValue(workFlow)
                || ClientConstant.WorkFlow.PRINTING_ERROR.equals(workFlow);
    }

    /**
     * Updates the workflow unless the machine is locked (fault workflows still
     * pass) or running in maintenance mode, and shows or hides the login buttons
     * for the transition.
     * @param workFlow target workflow
     */
    @Override
    public void setWorkFlow(ClientConstant.WorkFlow workFlow) {
        workLock.lock();
        try {
            // This condition is read as (locked and target is not a fault workflow) or maintenance
            // mode. A locked machine can still enter a fault workflow, while maintenance mode
            // blocks every change, fault workflows included.
            if (isLockMachine() && !ClientConstant.faultCodeMap.containsValue(workFlow) || ClientConstant.isRunInMaintenanceModel) {
                return;
            }
            LogHandler.debug("[L88LogicHandler] change workflow: " + ClientConstant.currentWorkFlow + " => " + workFlow);
            // The restore check, the WELCOME hook and the hide check all read
            // ClientConstant.currentWorkFlow before it is overwritten below, so they must stay
            // ahead of that assignment.
            if (restoresLoginButtons(ClientConstant.currentWorkFlow, workFlow, isLockMachine())) {
                LogHandler.info("[L88LogicHandler.setWorkFlow] back to the start screen from "
                        + ClientConstant.currentWorkFlow + " — restoring the login buttons");
                EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.LOCK_MACHINE, 0));
            }

            // ThrTransactionHandler is told about WELCOME only on the transition into it, not on
            // repeated WELCOME requests.
            if (workFlow == ClientConstant.WorkFlow.WELCOME
                    && ClientConstant.currentWorkFlow != ClientConstant.WorkFlow.WELCOME) {
                ThrTransactionHandler.getInstance().onWelcomeReached();
            }

            if (hidesLoginButtons(ClientConstant.currentWorkFlow, workFlow)) {
                LogHandler.info("[L88LogicHandler.setWorkFlow] entering " + workFlow + " — hiding the login buttons");
                EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.LOCK_MACHINE, 1));
            }

            // Entering WAIT_PICK_UP stops the AI barcode fraud detection with the tag WPICKUP.
            if (workFlow.equals(ClientConstant.WorkFlow.WAIT_PICK_UP)) {
                AiBarcodeFraudHandler.getInstance().stopFraudDetection("WPICKUP");
            }

            // Changes made through this method happen under workLock. The WAIT_PICK_UP branch of
            // the loop assigns the workflow directly, without the lock.
            ClientConstant.currentWorkFlow = workFlow;
            RvmLogger.setWorkflow(String.valueOf(workFlow));
            EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.WORK_STATUS_HINT, workFlow));
            EventBus.getDefault().post(new BasicMessageEvent(RVMEvent.UPDATE_RVM_WORK_STATUS, workFlow.getValue()));
        } catch (Exception e) {
            // Exceptions are logged and swallowed; the finally block still releases workLock.
            LogHandler.error("setWorkFlow" + JSON.toJSONString(e));
        } finally {
            workLock.unlock();
        }
    }

    /**
     * Variant used when a queued reject is applied. It is refused whenever the machine is locked,
     * fault workflows included, or in maintenance mode. It skips the login-button and WELCOME
     * handling, posts Process_Error and turns the AI entrance off with status 3.
     */
    public void setWorkFlowError(ClientConstant.WorkFlow workFlow) {
        workLock.lock();
        try {
            if (isLockMachine() || ClientConstant.isRunInMaintenanceModel) {
                return;
            }
            ClientConstant.currentWorkFlow = workFlow;
            RvmLogger.setWorkflow(String.valueOf(ClientConstant.currentWorkFlow));
            EventBus.getDefault().post(new BasicMessageEvent(RVMEvent.Process_Error, workFlow));
            AiCameraHandler.getInstance().setEntranceStatus(3, false);
        } catch (Exception e) {
            LogHandler.error("setWorkFlow" + JSON.toJSONString(e));
        } finally {
            workLock.unlock();
        }
    }

    public void clearRecycleData() {
        Logger.setOrderLogMode(false, null);
        // The consumer is stopped first, which also clears the queue, before clearData resets
        // errorMessage and the transaction state.
        stopSendConsumer();
        clearData();
        stopActionForConveyorUnit();
        // With a full bin the workflow is left as it is instead of returning to WELCOME.
        if (!AppConfigHandler.getInstance().isBinFull()) {
            setWorkFlow("L88LogicHandler.clearRecycleData", ClientConstant.WorkFlow.WELCOME);

        }
        RvmLogger.i("[System] Clear recovery data");
        BackendRequestThrHandler.getInstance().runDeferredVoucherIdReset();
        L88CheckStatusHandler.getInstance().powerOnInsideLamp(false);
        // Deletes every stored user row and container row in the local database.
        DataSourceOperator.getInstance().getCommonUserEntityDao().deleteAll();
        DataSourceOperator.getInstance().getContainersDao().deleteAll();
        BackendRequestHandler.getInstance().setUserPhoneNo("");
        UserOrderHandler.getInstance().clearUserData();
        AiCameraHandler.getInstance().setEntranceStatus(3, false);
    }

    /**
     * Resets per-transaction state for startNewTransaction and clearRecycleData: barcode buffers,
     * the eye-3/eye-4 flag, AI history, pending rejects, the three counters, the user order and
     * the transaction.
     */
    private void clearData() {

        resetBarcodeCollection();
        sensor4SeenDuringSensor3 = false;
        L88CheckStatusHandler.getInstance().getDistance();
        ZTL_YoloV8_app.getInstance().clearData(); // 清除ai的历史数据
        // A new map replaces the old one, so a reference obtained earlier through getErrorMessage
        // keeps the old entries.
        errorMessage = new ConcurrentHashMap<>();
        VoucherContainer = 0;
        BarcodeContainer = 0;
        RejectedContainer = 0;
        UserOrderHandler.getInstance().init();
        TransactionHandler.getInstance().setAllFraud(false);
        TransactionHandler.getInstance().initTransaction();
    }

    public BarcodeHandler getBarcodeHandler() {
        return barcodeHandler;
    }

    /**
     * Clears the handler's scan state, the barcode buffer and the static dmCode together, so the
     * next container starts with no code.
     */
    private void resetBarcodeCollection() {
        barcodeHandler.reset();
        currentBottleBarCode = "";
        dmCode = "";
    }


    /**
     * The holder class is initialised on the first call, which the JVM does once and
     * thread-safely, so every caller gets the same instance.
     */
    public static L88LogicHandler getInstance() {
        return L88LogicHandlerHolder.ToDiLogicHandler;
    }

    public ControlCallBack getControlCallBack() {
        return controlCallBack;
    }

    /**
     * Stops the AI camera and switches to maintenance mode before MachineClearingFragment is
     * shown; mContext must be a MainActivity for the cast that follows.
     */
    public void openCleanDialog() {
        LogHandler.d("[L88LogicHandler] QR-Code clean ");
        AiCameraHandler.getInstance().onStop();
        ClientConstant.IsFirstLoginToDebug = true;
        ClientConstant.isRunInMaintenanceModel = true;
        MachineClearingFragment.showDialog(mContext);
        ((MainActivity) (mContext)).closeAllBannerHolders();
    }

    public void openSealDialog() {
        LogHandler.i("[L88LogicHandler] USE Seal");
        AiCameraHandler.getInstance().onStop();
        // Only the confirm callback sends data; cancelling just logs.
        ThrCustomDialog.getInstance().showSealDialog(mContext, new UseSealDialog.OnSealConfirmListener() {
            @Override
            public void onConfirm(String sealNumber, String material, String bagSize) {
                LogHandler.i("[SealDialog.onConfirm]");
                // The seal data is sent to the server as JSON holding the device code and the
                // three dialog values; the reply and any error are only logged.
                HashMap<String, String> map = new HashMap<>();
                map.put("serialNumber", Constants.DEVICE_CODE);
                map.put("sealNumber", sealNumber);
                map.put("material", material);
                map.put("bagSize", bagSize);
                String jsonText = L88LogicHandler.this.gson.toJson(map);
                ProgressSubscriber<JsonObject> dataSubscriber = new ProgressSubscriber<>(new SubscriberOnNextListener2<JsonObject>() {
                    @Override
                    public void onNext(JsonObject result) {
                        LogHandler.d("[SealDialog.postSealData] onNext: " + result.toString());
                    }

                    @Override
                    public void onError(String errorMessage) {
                        LogHandler.i("[SealDialog.postSealData] onError：" + errorMessage);
                    }
                });
                L88ThrHttpMethods.getInstance().postSealData(dataSubscriber, jsonText);
            }

            @Override
            public void onCancel() {
                LogHandler.i("[SealDialog.onCancel]");
            }
        });
    }

    public int getMetalFrequency() {
        return metalFrequency;
    }

    public int getLastConveyorUnitStatus() {
        return lastConveyorUnitStatus;
    }

    public long getIdleConveyorStartTime() {
        return idleConveyorStartTime;
    }

    public boolean isUpperDoorClosed() {
        return upperDoorClosed;
    }

    public boolean isLowerDoorClosed() {
        return lowerDoorClosed;
    }

    /**
     * If a door that was closed is now open: reject the bottle being detected,
     * stop the conveyor and compactor, raise the DOOR_OPEN fault, lock the
     * machine and hide the login buttons.
     */

    public void isDoorOpened() {
        // Called on every status frame. A door counts as opened only on a closed-to-open edge
        // against the previous frame, so a door that is already open does not repeat the handling.
        // A null cached status skips the check.
        PeripheralStatusEntity peripheralStatusEntity = CmdHelper.getInstance().getPeripheralStatusEntity();
        if (peripheralStatusEntity == null) {
            return;
        }
        if ((upperDoorClosed && !peripheralStatusEntity.isUpperDoorClosed()) || (lowerDoorClosed && !peripheralStatusEntity.isLowerDoorClosed())) {
            String logMessage = "[L88LogicHandler] Door opened detected during deposit, rejecting container. attemptId=" + containers.getAttemptId();
            LogHandler.info(logMessage, false);
            // The container is rejected only on the deposit page (CUR_PAGE 1) while a transaction
            // is detecting; the stop, fault and lock steps below run in every case.
            if (ClientConstant.CUR_PAGE == 1 && isBottleDetecting) {
                L88LogicHandler.getInstance().doReject(ClientConstant.WorkFlow.DOOR_OPEN, TransactionHandler.OTHER_ERROR);
            }
            stopActionForConveyorUnit();
            // The compactor is stopped and its run clock cleared, but isCompressing and
            // compactorCommandedOn are left as they were.
            L88MotorHandler.getInstance().setActionForCompactor(0);
            compactorRunStartMs = 0L;

            LogHandler.debug("[L88LogicHandler] DOOR_OPEN reached");

            L88CheckStatusHandler.getInstance().changeMachineFaultCode(ClientConstant.FaultCode.DOOR_OPEN);

            lockMachine(MachineLockState.Reason.DOOR);

            EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.LOCK_MACHINE, 1));

            // Clearing the door-locked flag arms isDoorClose for the next frame that reports both
            // doors closed.
            L88CheckStatusHandler.getInstance().setDoorLocked(false);
        }
    }

    //关门 识别
    public void isDoorClose() {
        PeripheralStatusEntity peripheralStatusEntity = CmdHelper.getInstance().getPeripheralStatusEntity();
        if (peripheralStatusEntity == null) {
            return;
        }
        // Both doors must report closed; if either is open nothing happens.
        if (!peripheralStatusEntity.isUpperDoorClosed() || !peripheralStatusEntity.isLowerDoorClosed()) {
            return;
        }
        // Doors are closed — this method runs on every status frame, so the handling below
        // only fires while the door is not yet marked locked, i.e. once per fresh close.
        if (!L88CheckStatusHandler.getInstance().isDoorLocked()) {
            //1、门关闭
            //2、判断是门故障是否恢复
            unlockMachine(MachineLockState.Reason.DOOR);
            // Setting the flag makes this block run once per close, until isDoorOpened clears it
            // again.
            L88CheckStatusHandler.getInstance().setDoorLocked(true);

            // If other lock reasons remain after the door reason is released, the machine stays
            // locked and the shown fault code comes from the primary remaining reason.
            if (isLockMachine()) {
                //有其它故障
                ClientConstant.MACHINE_FAULT_CODE = faultForActiveLock();
                LogHandler.i("[L88LogicHandler.isDoorClose] doors closed, but the machine stays locked — " + ClientConstant.MACHINE_FAULT_CODE);
                //状态图上传
                BackendRequestThrHandler.getInstance().requestImmediateStatusCheck("doors closed");
            } else {
                //单单门问题
                if (L88CheckStatusHandler.getInstance().isHardwareHealthy()) {
                    //硬件健康
                    EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.LOCK_MACHINE, 0));
                    //门关闭

                    ClientConstant.MACHINE_FAULT_CODE = ClientConstant.FaultCode.NO_ERROR;
                    // Only a door-only problem with healthy hardware clears the fault, shows the
                    // login buttons and posts WELCOME_CODE; otherwise the current fault code is
                    // kept. A status check is requested in both cases.
                    EventBus.getDefault().post(new BasicMessageEvent(RVMEvent.WELCOME_CODE));

                } else {
                    LogHandler.i("[L88LogicHandler.isDoorClose] doors closed, but the hardware is not healthy — keeping " + ClientConstant.MACHINE_FAULT_CODE);
                }
                //状态图上传
                BackendRequestThrHandler.getInstance().requestImmediateStatusCheck("doors closed again");
            }
        }
    }

    /**
     * Runs on each -55 status frame. It logs the four eyes while detecting, runs the idle conveyor
     * on page 0 and drives the two conveyors on page 1. It then checks the doors and stores their
     * state.
     */
    private void processPeripheralStatus() {
        PeripheralStatusEntity peripheralStatusEntity = CmdHelper.getInstance().getPeripheralStatusEntity();
        if (null != peripheralStatusEntity) {
            // One-line dump of all four light sensors as a single log entry.
            String sensorLog = String.format(
                    "[L88LogicHandler] processPeripheralStatus: LightSensor - S1: %s, S2: %s, S3: %s, S4: %s",
                    peripheralStatusEntity.isLightSensor1Activated() ? "ON" : "OFF",
                    peripheralStatusEntity.isLightSensor2Activated() ? "ON" : "OFF",
                    peripheralStatusEntity.isLightSensor3Activated() ? "ON" : "OFF",
                    peripheralStatusEntity.isLightSensor4Activated() ? "ON" : "OFF");
            if (isBottleDetecting) {
                LogHandler.info(sensorLog, false);
            }


            //传送带控制 进入步骤1
            if (ClientConstant.CUR_PAGE == 0) {
                // On the idle page, any blocked eye starts the conveyor once (code 55) and stamps
                // idleConveyorStartTime. While eyes stay blocked, the conveyor is stopped after
                // 22000 ms, the timer is restamped and the 20 s object check starts. For example,
                // blocked at t=0 means stopped on the first frame after t=22000.
                if (peripheralStatusEntity.isLightSensor1Activated() || EyeLightHandler.eye2Activated(peripheralStatusEntity) || peripheralStatusEntity.isLightSensor3Activated() || peripheralStatusEntity.isLightSensor4Activated()) {
                    //有遮挡--开启传送带
                    if (idleConveyorStartTime == 0) {
                        idleConveyorStartTime = System.currentTimeMillis();
                        lastConveyorUnitStatus = 55;
                        L88MotorHandler.getInstance().setActionForConveyorUnit(55);
                    }
                    //传送带运行超过22s则停止
                    if (System.currentTimeMillis() - idleConveyorStartTime > 22000) {
                        lastConveyorUnitStatus = 0;
                        stopActionForConveyorUnit();
                        idleConveyorStartTime = System.currentTimeMillis();
                        //等待20s检测传送带上是否有物品
                        SystemFuncHandler.getInstance().wait20sToDetectObjectOnConveyor();
                    }
                } else {
                    //没有遮挡--关闭传送带 //在传送带运转时，候继续遮挡传送带则会继续不停的旋转--必须得遮住了后分开遮挡
                    if (lastConveyorUnitStatus != 0) {
                        // Once all eyes are clear, the conveyor is stopped only if this logic had
                        // marked it running, and the idle timer is cleared.
                        stopActionForConveyorUnit();
                        lastConveyorUnitStatus = 0;
                        idleConveyorStartTime = 0;
                    }
                }


            }


            if (ClientConstant.CUR_PAGE == 1) {
                if (isBottleDetecting) {
                    // Eye-light history is only fed to the fraud handler while active fraud
                    // detection is on.
                    if (AiBarcodeFraudHandler.getInstance().isActiveFraudDetection()) {
                        // Eye history goes to the fraud handler only while its active detection is
                        // running.
                        AiBarcodeFraudHandler.getInstance().addEyeLightHistory(peripheralStatusEntity);
                    }

                    // An exception from the sensor listener is treated as fraud: with optical-eye
                    // detection enabled, the container is rejected as REJECT_FRAUD.
                    try {
                        SensorStatusListener.getInstance().onSensorStatusUpdated(peripheralStatusEntity);
                    } catch (Exception e) {
                        if (HardwareSettingHandler.getOpticalEyeDetection()) {
                            RvmLogger.e("[sensorFrame] fraud detected");
                            getInstance().doReject(ClientConstant.WorkFlow.REJECT_FRAUD, TransactionHandler.FRAUD);
                        }
                    }
                    // Applies only in workflows whose values are 5, 6 or 13. Code 44 is sent while
                    // any of eyes 2 to 4 is blocked, and the conveyor is stopped when only eye 1
                    // is blocked.
                    if (ClientConstant.currentWorkFlow.getValue() == 5 || ClientConstant.currentWorkFlow.getValue() == 6 || ClientConstant.currentWorkFlow.getValue() == 13) {
                        if ((peripheralStatusEntity.isLightSensor3Activated() || EyeLightHandler.eye2Activated(peripheralStatusEntity) || peripheralStatusEntity.isLightSensor4Activated())) {
                            //第二个传送带启动
                            L88MotorHandler.getInstance().setActionForConveyorUnit(44);
                        }
                        //当瓶子进入第二个传送带时候停止第一个传送带
                        if (peripheralStatusEntity.isLightSensor1Activated() && !peripheralStatusEntity.isLightSensor3Activated() && !EyeLightHandler.eye2Activated(peripheralStatusEntity) && !peripheralStatusEntity.isLightSensor4Activated()) {
                            stopActionForConveyorUnit();
                        }
                    }

                }
            }
            //关门判断
            isDoorOpened();
            // isDoorOpened has already run with the old field values; the two assignments below
            // store this frame's door states for the next comparison.
            isDoorClose();

            upperDoorClosed = peripheralStatusEntity.isUpperDoorClosed();

            lowerDoorClosed = peripheralStatusEntity.isLowerDoorClosed();
        }
    }

    public ScheduledExecutorService getCompactorProbeTicker() {
        return compactorProbeTicker;
    }

    /**
     * Start (idempotent) the periodic 2-second compactor probe. Safe to call
     * repeatedly — a no-op if the ticker is already running.
     */
    private synchronized void startCompactorProbeTicker() {
        // Idempotent: an existing ticker that is not shut down is kept. The thread is a daemon, so
        // it does not keep the process alive, and the first tick comes after 2000 ms.
        if (compactorProbeTicker != null && !compactorProbeTicker.isShutdown()) return;
        compactorProbeTicker = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "compactor-probe-ticker");
            t.setDaemon(true);
            return t;
        });
        LogHandler.d("[L88LogicHandler.startCompactorProbeTicker] started, interval=2000ms");
        // With a fixed delay, the next tick starts 2000 ms after the previous one finishes. An
        // exception inside a tick is caught, so later ticks still run.
        compactorProbeTicker.scheduleWithFixedDelay(() -> {
            try {
                // Once neither isCompressing nor compactorCommandedOn is set, the ticker shuts
                // itself down from inside its own task.
                if (isCompressing || compactorCommandedOn) {
                    // Compactor still compressing or commanded on — keep probing.
                    checkToStopCompactor();
                } else {
                    // Nothing left to probe.
                    stopCompactorProbeTicker();
                }
            } catch (Exception e) {
                RvmLogger.e("[L88LogicHandler.compactorProbeTicker] probe tick error", e);
            }
        }, COMPACTOR_PROBE_INTERVAL_MS, COMPACTOR_PROBE_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    /** Stop the compactor probe ticker (if running). */
    private synchronized void stopCompactorProbeTicker() {
        if (compactorProbeTicker == null) return;
        LogHandler.d("[L88LogicHandler.stopCompactorProbeTicker] stopped");
        // shutdown lets a running tick finish but schedules no more. The field is nulled so
        // startCompactorProbeTicker creates a fresh executor next time.
        compactorProbeTicker.shutdown();
        compactorProbeTicker = null;
    }

    /**
     * Fired by {@link #compactorProbeTicker}: probes the compactor health, stops the
     * compactor once it has run 90s after {@link #isBottleDetecting} cleared, and, outside
     * maintenance mode, turns off the scanner power and the AI camera when they have been
     * on for more than 90s on page 0.
     */
    public void checkToStopCompactor() {

        //具体停止压缩机的时间
        if (isCompressing || compactorCommandedOn) {
            // While compressing or commanded on, the health probe detects/restarts a
            // stalled compactor and measures the idle settle window at WELCOME.
            maybeProbeCompactorHealth();
        }
        // The 90000 ms cap counts from the last call on which a container was still being
        // detected. For example, if detection ends at t, the compactor is stopped on the first
        // call after t+90000.
        if (isCompressing) {
            if (isBottleDetecting) {
                //有物体则记录时间
                compactorStartTime = System.currentTimeMillis();
            } else {
                if (System.currentTimeMillis() - compactorStartTime > 90000) {
                    //超过90s，开始判定,压缩机超时并停止
                    isCompressing = false;
                    compactorCommandedOn = false;
                    L88MotorHandler.getInstance().setActionForCompactor(0);
                    compactorRunStartMs = 0L;
                    LogHandler.info("[L88LogicHandler.checkToStopCompactor] compactor stopped: 90s cycle cap reached after the transaction ended", false);
                    // Transaction ended — clear the stall state and stop the probe ticker too.
                    resetCompactorStallState();
                    stopCompactorProbeTicker();
                }            }
        }
        // In maintenance mode the scanner power and the camera are left alone.
        if (ClientConstant.isRunInMaintenanceModel) {//维护模式下不用进行摄像头和灯光的逻辑处理
            return;
        }
        // On the idle page, a scanner that has been powered for more than 90000 ms is switched off
        // together with the AI camera on a new thread, keeping that work off the caller's thread.
        if (ClientConstant.CUR_PAGE == 0 && getInstance().lastScannerPowerStatus && System.currentTimeMillis() - getInstance().getScannerPowerOnTime() > 90000) {
            //关灯及关闭相机判定
            new Thread(() -> {
                RvmLogger.e("checkToStopCompactor turn off lights and camera");
                getInstance().openPowerToStartScanner(false);
                AiCameraHandler.getInstance().openAndCloseAiCamera(mContext, false);
            }).start();

        }
    }



    /**
     * 压缩机健康自检+自愈——检测卡顿、发故障、并尝试重启。
     * <p>
     * At most every 2000ms the phase current is read on a separate thread:
     * <ol>
     *   <li>idle at {@code WELCOME}: once the current has stayed inside a 250 band for 30s,
     *       the compactor is stopped;</li>
     *   <li>while compressing, a current at or below 250 for 4s counts as a stall: the
     *       servo/soft fault codes are read once, then the compactor is restarted
     *       (stop -> 300ms -> forward) up to 3 times, 6s apart;</li>
     *   <li>after 3 failed restarts the machine fault COMPACTOR_NOT_RUNNING is raised.</li>
     * </ol>
     */
    private synchronized void maybeProbeCompactorHealth() {
        long now = System.currentTimeMillis();
        // synchronized plus this stamp limit probes to one per 2000 ms, even though both the
        // ticker and the transaction loop call in. For example, calls at 0, 1500 and 2100 ms probe
        // at 0 and at 2100.
        if (now - lastCompactorProbeTime < COMPACTOR_PROBE_INTERVAL_MS) return;
        lastCompactorProbeTime = now;

        // The live read goes over the serial bus, so it runs on its own thread instead of
        // blocking the caller.
        new Thread(() -> {
            // The phase current is read once over the serial bus on this new thread, and every
            // decision below uses that single reading.
            try {
                int phaseCurrent = L88MotorHandler.getInstance().getCompactorPhaseCurrent(); // live read
                // At WELCOME the compactor is judged for idleness rather than for a stall; the
                // return at the end of this block keeps the stall logic from running.
                if (ClientConstant.currentWorkFlow == ClientConstant.WorkFlow.WELCOME) {
                    // Idle at WELCOME (no bottle): settle window before stopping the compactor.
                    // The window tolerates dips; it only restarts when the current leaves the
                    // idle band (spread above 250), and once it has stayed inside the band for
                    // 30s the compactor is stopped.
                    if (compactorIdleSinceMs == 0L) {
                        compactorIdleSinceMs = now;
                        compactorIdleMin = phaseCurrent;
                        compactorIdleMax = phaseCurrent;
                        LogHandler.info("[L88LogicHandler.maybeProbeCompactorHealth] idle at WELCOME: settle window opened, phase current=" + phaseCurrent, false);
                    } else {
                        // Widens the band with each reading. For example, 300, 400, then 560 gives
                        // 300 to 560, a spread of 260, which is above 250, so the window restarts
                        // at 560.
                        compactorIdleMin = Math.min(compactorIdleMin, phaseCurrent);
                        compactorIdleMax = Math.max(compactorIdleMax, phaseCurrent);
                        if (compactorIdleMax - compactorIdleMin > COMPACTOR_IDLE_STABLE_RANGE) {
                            // Load seen (spread above 250) — not idle; restart the settle window.
                            LogHandler.info("[L88LogicHandler.maybeProbeCompactorHealth] idle at WELCOME: phase current=" + phaseCurrent + " left the band (" + compactorIdleMin + "-" + compactorIdleMax + " > 250) after " + (now - compactorIdleSinceMs) + "ms — settle window restarted", false);
                            compactorIdleSinceMs = now;
                            compactorIdleMin = phaseCurrent;
                            compactorIdleMax = phaseCurrent;
                        } else if (now - compactorIdleSinceMs >= COMPACTOR_IDLE_STOP_MS) {
                            LogHandler.info("[L88LogicHandler.maybeProbeCompactorHealth] idle at WELCOME: phase current settled (" + compactorIdleMin + "-" + compactorIdleMax + ", range<=250) for >=30s — stopping compactor", false);
                            // After 30000 ms inside the band, the compactor is stopped, both run
                            // flags are cleared, the stall state is reset and the ticker shuts
                            // down.
                            isCompressing = false;
                            compactorCommandedOn = false;
                            compactorIdleSinceMs = 0L;
                            L88MotorHandler.getInstance().setActionForCompactor(0);
                            compactorRunStartMs = 0L;
                            resetCompactorStallState();
                            stopCompactorProbeTicker();
                        } else {
                            LogHandler.d("[L88LogicHandler.maybeProbeCompactorHealth] idle at WELCOME: phase current=" + phaseCurrent + " settling (" + compactorIdleMin + "-" + compactorIdleMax + ") for " + (now - compactorIdleSinceMs) + "/30000ms");
                        }
                    }
                    return;
                }
                // Not in idle: clear the settle window so the next idle period starts fresh.
                compactorIdleSinceMs = 0L;
                // Outside WELCOME and not compressing, there is nothing to judge; the stall state
                // is cleared so the next run starts clean.
                if (!isCompressing) {
                    // Cycle is over — nothing to monitor. Reset stall state for the next run.
                    resetCompactorStallState();
                    return;
                }
                // A current above 250 counts as running; exactly 250 counts as low.
                boolean running = phaseCurrent > COMPACTOR_MIN_RUNNING_CURRENT;
                LogHandler.info("[L88LogicHandler.maybeProbeCompactorHealth] compactor phase current=" + phaseCurrent + " running=" + running + " (threshold>250)", false);
                // Every reading taken while compressing, running or not, reaches the load monitor
                // before the stall logic.
                feedCompactorLoadMonitor(now, phaseCurrent);

                if (running) {
                    if (compactorStallLogged) {
                        LogHandler.info("[L88LogicHandler.maybeProbeCompactorHealth] compactor phase current recovered: " + phaseCurrent + " (after " + compactorRestartAttempts + " restart attempt(s))", false);
                    }
                    // A running reading ends any stall episode and lets the periodic refresh check
                    // the run time.
                    resetCompactorStallState();
                    maybeRefreshCompactorRun(now, phaseCurrent);
                    return;
                }

                // Phase current at or below the threshold while compressing → stall candidate
                if (now < compactorRefreshGraceUntilMs) {
                    // Just restarted by the periodic refresh — a low current here is the motor
                    // spinning back up, not a stall.
                    LogHandler.d("[L88LogicHandler.maybeProbeCompactorHealth] phase current=" + phaseCurrent
                            + " within the post-refresh spin-up grace (" + (compactorRefreshGraceUntilMs - now) + "ms left) "
                            + "— stall evaluation skipped");
                    // Within 6000 ms after a refresh, low readings are skipped without starting
                    // the low timer.
                    return;
                }
                if (compactorLowSinceMs == 0L) {
                    compactorLowSinceMs = now;
                }
                long stalledMs = now - compactorLowSinceMs;
                // For example, if a low reading is first seen at t=0, the probe at 2000 ms keeps
                // waiting and a probe at 4000 ms or later confirms the stall.
                if (stalledMs < COMPACTOR_STALL_MS) {
                    // Not yet low for 4s — wait for further probes.
                    return;
                }

                // Confirmed stall: log it and read the servo/soft fault codes ONCE per stall episode.
                if (!compactorStallLogged) {
                    compactorStallLogged = true;
                    LogHandler.warn("[L88LogicHandler.maybeProbeCompactorHealth] COMPACTOR STALL: commanded forward but no phase current for ~"
                            + (int) (stalledMs / 1000) + "s — check motor/VFD/fuse/jam. Reading servo fault codes:");
                    // The fault codes are requested once per episode, before the first restart.
                    L88MotorHandler.getInstance().getCompactorServoFaultCode();
                    L88MotorHandler.getInstance().getCompactorSoftFaultCode();
                }
                // Recovery ladder: a stop -> forward restart per attempt, at least 6s apart;
                // once 3 attempts are spent, raise the machine fault once.
                if (compactorFaultEscalated) return;
                // Restarts are at least 6000 ms apart; the first one passes at once because
                // lastCompactorRestartMs starts at 0. For example, a stall confirmed at 4000 ms
                // gives attempts at about 4000, 10000 and 16000 ms, and the fault at the next
                // probe from 22000 ms on if the current is still low.
                if (now - lastCompactorRestartMs < COMPACTOR_RESTART_RETRY_MS) return;

                if (compactorRestartAttempts < COMPACTOR_MAX_RESTART_ATTEMPTS) {
                    compactorRestartAttempts++;
                    lastCompactorRestartMs = now;
                    LogHandler.warn("[L88LogicHandler.maybeProbeCompactorHealth] restarting compactor (attempt "
                            + compactorRestartAttempts + "/3): stop -> forward");
                    L88MotorHandler.getInstance().setActionForCompactor(0);
                    // The 300 ms pause blocks only this probe thread, between the stop command and
                    // the forward command.
                    SystemClock.sleep(300);
                    L88MotorHandler.getInstance().setActionForCompactor(1);
                    // Restart the run clock for the fresh forward command.
                    compactorRunStartMs = 0L;
                } else {
                    // Raised once per episode. compactorFaultEscalated then blocks further
                    // restarts and repeated faults until a running reading resets the state.
                    compactorFaultEscalated = true;
                    LogHandler.warn("[L88LogicHandler.maybeProbeCompactorHealth] compactor still not running after "
                            + "3 restart attempts — raising machine fault "
                            + "COMPACTOR_NOT_RUNNING");
                    L88CheckStatusHandler.getInstance().changeMachineFaultCode(ClientConstant.FaultCode.COMPACTOR_NOT_RUNNING);
                }
            } catch (Exception e) {
                RvmLogger.e("[L88LogicHandler.maybeProbeCompactorHealth] probe error", e);
            }
        }, "compactor-health-probe").start();
    }

    /**
     * Periodic refresh of a continuously-running compactor: once a run has gone 600s,
     * stop it, wait 500ms and re-issue forward. Restamps {@link #compactorRunStartMs}
     * and arms a 6s spin-up grace during which stall evaluation is skipped.
     */
    private void maybeRefreshCompactorRun(long now, int phaseCurrent) {
        // The first running reading of a run only stamps its start. For example, a run stamped at
        // t=0 is refreshed on the first running probe at or after 600000 ms.
        if (compactorRunStartMs == 0L) {
            // First sight of this run — stamp its start.
            compactorRunStartMs = now;
            return;
        }
        long runMs = now - compactorRunStartMs;
        if (runMs < COMPACTOR_MAX_RUN_MS) return;
        LogHandler.info("[L88LogicHandler.maybeRefreshCompactorRun] compactor ran "
                + runMs / 1000 + "s uninterrupted (limit 600s), phase current=" + phaseCurrent
                + " — refreshing: stop -> 500ms -> forward", false);
        L88MotorHandler.getInstance().setActionForCompactor(0);
        // Pauses this probe thread for 500 ms between stop and forward.
        SystemClock.sleep(COMPACTOR_REFRESH_PAUSE_MS);
        L88MotorHandler.getInstance().setActionForCompactor(1);
        // The new start time and the 6000 ms grace are taken after the pause; for example,
        // restarting at 600500 gives grace until 606500.
        compactorRunStartMs = System.currentTimeMillis();
        compactorRefreshGraceUntilMs = compactorRunStartMs + COMPACTOR_REFRESH_GRACE_MS;
        resetCompactorStallState();
    }

    /** Clears the state of the current stall episode. */
    private void resetCompactorStallState() {
        // Clears only the stall-episode fields; the run clock, the refresh grace and the idle
        // window are left untouched.
        compactorLowSinceMs = 0L;
        compactorStallLogged = false;
        compactorRestartAttempts = 0;
        lastCompactorRestartMs = 0L;
        compactorFaultEscalated = false;
    }



    public boolean isSuccessful() {
        return isSuccessful;
    }

    public boolean isFinishCloseDoor() {
        return finishCloseDoor;
    }

    public int getSysFlowDt() {
        return sysFlowDt;
    }

    public int getSysLightSensor1Dt() {
        return sysLightSensor1Dt;
    }

    public long getCompactorStartTime() {
        return compactorStartTime;
    }

    public boolean isCompressing() {
        return isCompressing;
    }

    public boolean isSensor4SeenDuringSensor3() {
        return sensor4SeenDuringSensor3;
    }

    public long getLastCompactorProbeTime() {
        return lastCompactorProbeTime;
    }

    public long getCompactorLowSinceMs() {
        return compactorLowSinceMs;
    }

    public boolean isCompactorStallLogged() {
        return compactorStallLogged;
    }

    public int getCompactorRestartAttempts() {
        return compactorRestartAttempts;
    }

    public long getLastCompactorRestartMs() {
        return lastCompactorRestartMs;
    }

    public boolean isCompactorFaultEscalated() {
        return compactorFaultEscalated;
    }

    public long getCompactorRunStartMs() {
        return compactorRunStartMs;
    }

    public long getCompactorRefreshGraceUntilMs() {
        return compactorRefreshGraceUntilMs;
    }

    public boolean isCompactorCommandedOn() {
        return compactorCommandedOn;
    }

    public long getCompactorIdleSinceMs() {
        return compactorIdleSinceMs;
    }

    public CompactorLoadMonitor getCompactorLoadMonitor() {
        return compactorLoadMonitor;
    }

    private void feedCompactorLoadMonitor(long now, int phaseCurrent) {
        // With compactor monitoring turned off in the machine settings, no samples are recorded
        // and no warning is sent.
        if (!ThrMachineInfo.settingsMap.isCompactorMonitoringEnabled()) return;

        compactorLoadMonitor.onPhaseCurrent(now, phaseCurrent);
        // evaluate decides whether to warn now. When it returns true, the message is logged and
        // sent as an audit log, and a failed send is only logged.
        if (!compactorLoadMonitor.evaluate(now)) return;

        String msg = "compactor turns but does not compact: " + compactorLoadMonitor.noWorkRun() + " containers in a row without compaction load (phase current stayed in its idle band) — check the compactor for a jam";
        LogHandler.warn("[L88LogicHandler.feedCompactorLoadMonitor] " + msg);
        try {
            L88ThrHttpMethods.getInstance().sendAuditLog("warn", "PL" + Constants.DEVICE_CODE + " " + msg, true);
        } catch (Exception e) {
            RvmLogger.e("[L88LogicHandler.feedCompactorLoadMonitor] could not report: " + e, e);
        }
    }

    private void finishCheckDoorClose() {
        LogHandler.debug("[L88LogicHandler] checkBlockedDoor: door not blocked");
        // Marks the valid container as past the door. It then either accepts pending attempts at
        // once or, with fraud checking on, starts the phase-current detection instead.
        TransactionHandler.getInstance().validContainerPassedDoor();
        if (!ClientConstant.IsNeedCheckFraud) {
            TransactionHandler.getInstance().acceptPendingAttempts();
        } else {
            L88MotorHandler.getInstance().startToDetectPhaseCurrent();
        }

        SensorStatusListener.getInstance().stopDetection();
        // With every eye clear, processing returns to waiting for eye 1, and READY_TWO is set only
        // after a successful container. With an eye still blocked, the workflow becomes
        // WAIT_PICK_UP and processing is left unchanged.
        if (EyeLightHandler.getInstance().allLightsOff()) {
            if (isSuccessful) {
                resetBarcodeCollection();
                setWorkFlow(ClientConstant.WorkFlow.READY_TWO);
            }

            changeProcessing(Processing.WAIT_LIGHT_SENSOR1);
        } else {
            setWorkFlow(ClientConstant.WorkFlow.WAIT_PICK_UP);
        }

    }

    public void onContainerAcceptedForCompaction() {
        // Counts accepted containers for the load monitor, but only when compactor monitoring is
        // enabled.
        if (!ThrMachineInfo.settingsMap.isCompactorMonitoringEnabled()) {
            return;
        }
        compactorLoadMonitor.onContainerAccepted(System.currentTimeMillis());
    }

    public int getCompactorIdleMin() {
        return compactorIdleMin;
    }

    public int getCompactorIdleMax() {
        return compactorIdleMax;
    }

    public Integer getVoucherContainer() {
        return VoucherContainer;
    }

    public Integer getBarcodeContainer() {
        return BarcodeContainer;
    }

    public Integer getRejectedContainer() {
        return RejectedContainer;
    }

    public Handler getHandler() {
        return handler;
    }

    public Runnable getCloseDoorTask() {
        return closeDoorTask;
    }

    public boolean isStopTrackCountdownRequested() {
        return stopTrackCountdownRequested;
    }

    public Thread getConveyorStartThread() {
        return conveyorStartThread;
    }

    public void stopActionForConveyorUnit() {
        // The start countdown is cancelled first, so a pending startTrack thread cannot send a
        // start code after this stop.
        stopCountdown();
        L88MotorHandler.getInstance().setActionForConveyorUnit(0);
    }

    public void reverseActionForConveyorUnit() {
        LogHandler.debug("[L88LogicHandler] reverseActionForConveyorUnit");
        L88MotorHandler.getInstance().setActionForConveyorUnit(44);
    }

    public void startTrack() {
        // Cancels any running countdown and clears the stop flag. A new thread then waits
        // START_TRACK_DELAY_MS and sends conveyor codes 3, 2 and 1 with 100 ms gaps, checking the
        // stop flag and the interrupt before each code.
        LogHandler.debug("[L88LogicHandler.startTrack] Start conveyor belt acceleration process");
        stopCountdown();
        stopTrackCountdownRequested = false;
        conveyorStartThread = new Thread(() -> {
            try {
                Thread.sleep(Timeouts.START_TRACK_DELAY_MS);
                for (int countdown = 3; countdown >= 1; --countdown) {
                    if (stopTrackCountdownRequested || Thread.currentThread().isInterrupted()) {
                        return;
                    }

                    L88MotorHandler.getInstance().setActionForConveyorUnit(countdown);
                    if (countdown > 1) {
                        Thread.sleep(100);
                    }
                }
            } catch (InterruptedException ignored) {
                // The interrupt status is restored before the thread ends.
                Thread.currentThread().interrupt();
            }
        }, "conveyor-start-thread");
        conveyorStartThread.start();
    }

    public void stopCountdown() {
        // The flag is set before the interrupt, so a thread between steps also sees it at its next
        // check. An alive thread is interrupted and its reference dropped.
        stopTrackCountdownRequested = true;
        if (conveyorStartThread != null && conveyorStartThread.isAlive()) {
            conveyorStartThread.interrupt();
            conveyorStartThread = null;
        }
    }

    public void initWeight() {
        LogHandler.debug("[L88LogicHandler].initWeight...");
        WeightHandler.getInstance().zeroTheWeight();
    }

    private void sendProcessingDataToThr() {
        StatusHandler.getInstance().sendTransactionStatus(StatusHandler.RvmStatus.PROCESSING.name());
    }

    public void startNewTransaction() {
        // A full bin ends the attempt before any state is touched; the finish screen is requested
        // instead.
        if (AppConfigHandler.getInstance().isBinFull()) {
            LogHandler.d("[L88LogicHandler.startNewTransaction] bin full before start transaction.");
            EventBus.getDefault().post(new BasicMessageEvent(RVMEvent.FINISH_DepositEnd));
            return;
        }

        // INIT_WORKFLOW is set here and again after the compactor starts; the second call posts
        // the workflow events again.
        setWorkFlow(ClientConstant.WorkFlow.INIT_WORKFLOW);
        resetBarcodeCollection();
        LogHandler.info("[L88LogicHandler].startNewTransaction...");
        LogHandler.info("[L88LogicHandler.startNewTransaction] App version: 2.7.17.20260924-1039 (versionCode 2556)");
        // The OpenCV library is loaded only when the blocked-door check is configured; a load
        // failure is logged and the transaction continues.
        if (HardwareSettingHandler.checkBlockedDoor()) {
            try {
                System.loadLibrary("opencv_java4");
                LogHandler.i("[OpenCV] loaded");
            } catch (UnsatisfiedLinkError e) {
                RvmLogger.e("[OpenCV] load failed", e);
            }

        }

        // Resets the trade entity and per-transaction state, reports PROCESSING, starts the reject
        // consumer (no effect if it is already running) and sets the first processing step.
        initTradeEntiy();
        clearData();
        sendProcessingDataToThr();
        startSendConsumer();
        changeProcessing(Processing.WAIT_LIGHT_SENSOR1);
        if (AppConfigHandler.getInstance().enabledAiCheck()) {
            LogHandler.debug("[L88LogicHandler].startNewTransaction multithreading active.. add AI listener.");
            AiCameraHandler.getInstance().setEntranceStatus(3, false);
        }

        closeCheckDevice = true;
        // isBottleDetecting keeps the loop below alive; the loop exits once it becomes false.
        isBottleDetecting = true;
        // Re-arms the one-shot bin-full end for this transaction.
        binFullEndTriggered = false;
        L88CheckStatusHandler.getInstance().startDistancePolling();
        // The sorter starts each transaction in the middle position.
        L88MotorHandler.getInstance().setActionForSorter(SORTER_MIDDLE);
        EventBus.getDefault().post(new BasicMessageEvent(RVMEvent.DISPLAY_BAR_CODE, "barcode:"));
        WebSocketDataManager.getInstance().sendBarcodeEntityData("");
        // With the blocked-door check configured, INIT_WORKFLOW waits 1500 ms before checking eye
        // 4 and taking the reference image.
        if (HardwareSettingHandler.checkBlockedDoor()) {
            sysFlowDt = 1500;
        } else {
            sysFlowDt = 0;
        }

        // The compactor is commanded forward at the start of every transaction, and the probe
        // ticker starts. The compactor stops again after the WELCOME settle window or the 90 s
        // cap.
        L88MotorHandler.getInstance().setActionForCompactor(1);
        compactorCommandedOn = true;
        startCompactorProbeTicker();
        LogHandler.info("[L88LogicHandler].startProcess new transaction");
        setWorkFlow(ClientConstant.WorkFlow.INIT_WORKFLOW);
        // The transaction loop runs on ThreadManager's single executor until isBottleDetecting
        // becomes false or a branch returns.
        ThreadManager.executeSingle(() -> {
            long lastTickTime = SystemClock.elapsedRealtime();

            while (isBottleDetecting) {
                SystemClock.sleep(10L);
                // elapsedRealtime is monotonic, so wall-clock changes do not affect the countdown.
                // For example, sysFlowDt 3000 with a 12 ms tick leaves 2988, and 8 with a 12 ms
                // tick becomes 0.
                long currentTickTime = SystemClock.elapsedRealtime();
                long timeDelta = currentTickTime - lastTickTime;
                // sysFlowDt is read once into flowDt, so the comparison and the subtraction use
                // the same value.
                int flowDt = sysFlowDt;
                if (flowDt > timeDelta) {
                    sysFlowDt = flowDt - (int) timeDelta;
                } else {
                    sysFlowDt = 0;
                }

                // Called on every tick; maybeProbeCompactorHealth's own throttle keeps probes to
                // one per 2000 ms.
                checkToStopCompactor();
                switch (ClientConstant.currentWorkFlow) {
                    case INIT_WORKFLOW:
                        if (sysFlowDt == 0) {
                            LogHandler.d("[L88LogicHandler.initWorkflow] check bin full and continue to READY_ONE");
                            // A full bin at the end of INIT_WORKFLOW ends the loop with return,
                            // which also skips the exit handling after the loop.
                            if (AppConfigHandler.getInstance().isBinFull()) {
                                EventBus.getDefault().post(new BasicMessageEvent(RVMEvent.FINISH_DepositEnd));
                                return;
                            }

                            PeripheralStatusEntity status = CmdHelper.getInstance().getPeripheralStatusEntity();
                            // With eye 4 blocked, the belt is reversed and the check repeats after
                            // 500 ms until eye 4 clears, so the reference image is taken with eye
                            // 4 free.
                            if (status.isLightSensor4Activated()) {
                                LogHandler.info("[L88LogicHandler] light 4 activated. belt reverse for BlockedDoorReference Image");
                                reverseActionForConveyorUnit();
                                sysFlowDt = 500;
                            } else {
                                LogHandler.d("[L88LogicHandler.initWorkflow] continue to READY_ONE");
                                if (HardwareSettingHandler.checkBlockedDoor()) {
                                    ClosedDoorHandler.getInstance().createReferenceImage();
                                }

                                setWorkFlow(ClientConstant.WorkFlow.READY_ONE);
                                TransactionVideoHandler.getInstance().startNewVideo();
                            }
                        }
                        break;
                    case READY_ONE:
                        // READY_ONE with barcode checking handles a barcode first and a DM code
                        // second. With neither, the scan wait is renewed every 5000 ms and the
                        // belt is watched for an unscanned container.
                        if (AppConfigHandler.getInstance().enabledBarcodeCheck()) {
                            if (!TextUtils.isEmpty(currentBottleBarCode)) {
                                checkBottleCodeIsExist();
                            } else if (!TextUtils.isEmpty(dmCode)) {
                                checkDmCodeIsExist();
                            } else {
                                // Each time the countdown runs out without a code, the scan state,
                                // the weight and the AI fraud detection are restarted. The
                                // conveyor is stopped, the inside lamp lit and a new 5000 ms wait
                                // begins.
                                if (sysFlowDt == 0) {
                                    aiResult = -1;
                                    LogHandler.info("[System] Waiting for the bottle to be scanned...");
                                    barcodeHandler.reset();
                                    WeightHandler.getInstance().resetWeight();
                                    AiBarcodeFraudHandler.getInstance().startFraudDetection();
                                    sysFlowDt = 5000;
                                    stopActionForConveyorUnit();
                                    L88CheckStatusHandler.getInstance().powerOnInsideLamp(true);
                                }

                                // Runs on every tick without a code, not only when the countdown
                                // ends.
                                checkIfObjectStayOnBelt();
                            }
                        } else if (sysFlowDt == 0) {
                            // Without barcode checking, once the countdown ends, eye 1 or eye 2
                            // creates a default container and starts PROCESSING.
                            LogHandler.info("[System] Barcode check is disabled, processing:" + processing);
                            PeripheralStatusEntity status = CmdHelper.getInstance().getPeripheralStatusEntity();
                            if (status.isLightSensor1Activated() || EyeLightHandler.eye2Activated(status)) {
                                containers = TransactionHandler.setDefaultContainer();
                                setWorkFlow(ClientConstant.WorkFlow.PROCESSING);
                            }
                        }
                        break;
                    case PROCESSING:
                        // A fresh copy of containers is made through a JSON round trip on every
                        // tick. Inside processBottleReceiveStatus the parameter shadows the field,
                        // so writes there go to this copy.
                        processBottleReceiveStatus(true,
                                JSON.parseObject(JSON.toJSONString(containers), Containers.class));
                        break;
                    // These rejects go through processObjectReject with isReverse true, which
                    // marks the container unsuccessful and schedules the door close after 500 ms.
                    case REJECT_QRCODE:
                    case REJECT_INVALID_QRCODE:
                    case REJECT_WEIGHT:
                    case MATERIAL_FRAUD:
                        processObjectReject(true);
                        break;
                    case FULL:
                        // FULL waits for the reject countdown, then moves to WAIT_PICK_UP like a
                        // non-reversing reject.
                        if (sysFlowDt == 0) {
                            LogHandler.d("[L88LogicHandler.FULL] bin full reached. continue to finish screen");
                            processObjectReject(false);
                        }
                        break;
                    case REJECT_OTHER:
                    case REJECT_NON_OBJECT:
                    case REJECT_TOO_MANY_OBJECTS:
                    case REJECT_HAND_FOUND:
                    case REJECT_FRAUD:
                    case REJECT_ENTRY_FRAUD:
                        // These rejects move to WAIT_PICK_UP without scheduling the door close.
                        processObjectReject(false);
                        break;
                    case WAIT_PICK_UP: {
                        PeripheralStatusEntity status = CmdHelper.getInstance().getPeripheralStatusEntity();
                        // Waits until eyes 1, 2 and 3 are clear; eye 4 is not checked. It then
                        // moves to READY_AFTER_REJECT with a 50 ms countdown and clears the weight
                        // and barcode displays.
                        if (!status.isLightSensor1Activated()
                                && !EyeLightHandler.eye2Activated(status)
                                && !status.isLightSensor3Activated()) {
                            changeProcessing(Processing.WAIT_LIGHT_SENSOR1);
                            stopActionForConveyorUnit();
                            setWorkFlow(ClientConstant.WorkFlow.READY_AFTER_REJECT);
                            isReceiveBottleSuccessLastTimes = false;
                            sysFlowDt = 50;
                            RvmLogger.i("[System] Bottle rejected. Count: "
                                    + TransactionHandler.getInstance().getCountRejected()
                                    + "  Barcode: " + containers.getBarcode());
                            EventBus.getDefault().post(new BasicMessageEvent(RVMEvent.WEIGHT_CODE, "weight:0g"));
                            EventBus.getDefault().post(new BasicMessageEvent(RVMEvent.DISPLAY_BAR_CODE, "barcode:"));
                            WebSocketDataManager.getInstance().sendWeightEntityData(0);
                            WebSocketDataManager.getInstance().sendBarcodeEntityData("");
                            EventBus.getDefault().post(new BasicMessageEvent(RVMEvent.UPDATE_BOTTLE_COUNT));
                            break;
                        }
                        // While the container is still present, the workflow is assigned again
                        // directly, bypassing setWorkFlow's lock and events.
                        ClientConstant.currentWorkFlow = ClientConstant.WorkFlow.WAIT_PICK_UP;
                        RvmLogger.setWorkflow(String.valueOf(ClientConstant.currentWorkFlow));
                        sysLightSensor1Dt = 0;
                        break;
                    }
                    case READY_TWO:
                        // A barcode present in READY_TWO is checked at once. Without one, a
                        // barcode still being assembled is waited for; otherwise the belt is
                        // watched and control falls through to the READY_AFTER_REJECT handling.
                        if (TextUtils.isEmpty(currentBottleBarCode)) {
                            if (barcodeHandler.hasPendingBarcode()) {
                                break;
                            }

                            checkIfObjectStayOnBelt();
                        } else {
                            checkBottleCodeIsExist();
                            if (!ClientConstant.IsNeedCheckFraud) {
                                EventBus.getDefault().post(new BasicMessageEvent(RVMEvent.UPDATE_BOTTLE_COUNT));
                            }
                            break;
                        }
                        // falls through
                    case READY_AFTER_REJECT:
                        // Once the countdown ends, a 100 ms wait is set, the AI entrance is turned
                        // off, the scan state is cleared and the workflow returns to READY_ONE.
                        if (sysFlowDt == 0) {
                            sysFlowDt = 100;
                            LogHandler.d("[L88LogicHandler] stop AI on READY_AFTER_REJECT");
                            AiCameraHandler.getInstance().setEntranceStatus(3, false);
                            resetBarcodeCollection();
                            setWorkFlow(ClientConstant.WorkFlow.READY_ONE);
                            if (isReceiveBottleSuccessLastTimes && TextUtils.isEmpty(currentBottleBarCode)) {
                            }

                            if (!ClientConstant.IsNeedCheckFraud) {
                                EventBus.getDefault().post(new BasicMessageEvent(RVMEvent.UPDATE_BOTTLE_COUNT));
                            }
                        }
                        break;
                    case DOOR_BLOCKED:
                        // DOOR_BLOCKED stops the conveyor and the compactor and clears both
                        // compactor flags. It raises the fault, locks the machine for the DOOR
                        // reason, hides the login buttons and ends the transaction.
                        if (sysFlowDt == 0) {
                            stopActionForConveyorUnit();
                            L88MotorHandler.getInstance().setActionForCompactor(0);
                            compactorRunStartMs = 0L;
                            isCompressing = false;
                            compactorCommandedOn = false;
                            LogHandler.debug("[L88LogicHandler] DOOR_BLOCKED reached");
                            L88CheckStatusHandler.getInstance().changeMachineFaultCode(ClientConstant.FaultCode.DOOR_BLOCKED);
                            lockMachine(MachineLockState.Reason.DOOR);
                            EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.LOCK_MACHINE, 1));
                            EventBus.getDefault().post(new BasicMessageEvent(RVMEvent.FINISH_DepositEnd));
                        }
                        break;
                    case FAULT:
                        // FAULT clears closeCheckDevice and ends the transaction once the
                        // countdown reaches 0; DOOR_OPEN below ends it the same way without
                        // touching that flag.
                        if (sysFlowDt == 0) {
                            closeCheckDevice = false;
                            LogHandler.debug("[L88LogicHandler.startProcess.FAULT] fault mid-transaction -> end transaction to finish screen");
                            EventBus.getDefault().post(new BasicMessageEvent(RVMEvent.FINISH_DepositEnd));
                        }
                        break;
                    case DOOR_OPEN:
                        if (sysFlowDt == 0) {
                            EventBus.getDefault().post(new BasicMessageEvent(RVMEvent.FINISH_DepositEnd));
                        }
                        break;
                    case MAX_VOUCHER:
                    case MAX_REJECT:
                        // MAX_VOUCHER and MAX_REJECT end the transaction; the sorter is centred
                        // only if the door is not reported closed.
                        if (sysFlowDt == 0) {
                            if (!L88MotorHandler.getInstance().isDoorClosed()) {
                                // SORTER_MIDDLE is only sent here when the door is not reported closed.
                                L88MotorHandler.getInstance().setActionForSorter(SORTER_MIDDLE);
                            }

                            EventBus.getDefault().post(new BasicMessageEvent(RVMEvent.FINISH_DepositEnd));
                        }
                        break;
                    default:
                        break;
                }

                // lastTickTime is updated after the tick's work, so the next delta includes the
                // time spent handling this tick.
                lastTickTime = currentTickTime;
            }

            // On loop exit, the AI barcode fraud detection is stopped when AI checking is enabled,
            // and the transaction media is finalised.
            LogHandler.info("[System] Exit bottle check");
            if (AppConfigHandler.getInstance().enabledAiCheck()) {
                AiBarcodeFraudHandler.getInstance().stopFraudDetection();
            }

            AttemptMediaPurgeHandler.getInstance().finishTransactionMedia();
        });
    }

    public int getEye4outCounter() {
        return eye4outCounter;
    }


    // One step of the bottle receive state machine.
    private void processBottleReceiveStatus(boolean receiveStatus, Containers containers) {
        PeripheralStatusEntity peripheralStatusEntity = CmdHelper.getInstance().getPeripheralStatusEntity();
        // A null status skips the whole step. The barcode buffer is cleared on every processed
        // tick, so a code does not carry over while a container is in processing.
        if(peripheralStatusEntity == null) return;
        currentBottleBarCode = "";
        switch (processing) {
            case WAIT_LIGHT_SENSOR1:
                // Eye1 block or eye2 block is considered front-sensor activity.
                boolean hasFrontSignal = peripheralStatusEntity.isLightSensor1Activated()|| EyeLightHandler.eye2Activated(peripheralStatusEntity);
                // Eye3/eye4 must still be clear for a front signal to count.
                boolean hasPerpendicularSignal = peripheralStatusEntity.isLightSensor3Activated()
                        || peripheralStatusEntity.isLightSensor4Activated();
                // Eye 1 or eye 2 counts only while eyes 3 and 4 are clear; an AI tracking position
                // of 300 or more is accepted instead.
                boolean eyeOrRightTapSignal = hasFrontSignal && !hasPerpendicularSignal;
                // The AI maxRight thresholds used below rise with each step: 300 for eye 1, 740
                // for eye 2, 1100 for eye 3 and 1300 for eye 4.
                boolean validTap = AiBarcodeFraudHandler.getInstance().getMaxRight() >= 300;
                if (eyeOrRightTapSignal || validTap) {
                    LogHandler.info("[L88LogicHandler].processBottleReceiveStatus: The first photo-eye signal is detected.");
                    sysLightSensor1Dt+=10;
                    EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.RESET_TIMER));
                    ConveyorHandler.getInstance().forwardStartDeposit();

                    // The container then has 3000 ms to reach eye 2.
                    sysFlowDt = 3000;
                    changeProcessing(Processing.WAIT_LIGHT_SENSOR2);
                } else {
                    sysLightSensor1Dt = 0;
                    // Without a front signal, if eyes 3 and 4 are also clear, the wait times out
                    // back to READY_ONE. If eye 3 or eye 4 was blocked first, the sequence is
                    // wrong and the container is rejected as fraud.
                    if (!hasFrontSignal) {
                        if (!hasPerpendicularSignal) {
                            // Bottle not detected, check if timeout
                            if (sysFlowDt == 0) {
                                EventBus.getDefault().post(new BasicMessageEvent(RVMEvent.DISPLAY_BAR_CODE,"barcode:"));
                                WebSocketDataManager.getInstance().sendBarcodeEntityData("");
                                RvmLogger.i("[System] Bottle not placed within 3 seconds, please scan again...");
                                resetBarcodeCollection();
                                sysFlowDt = 3000;
                                setWorkFlow(ClientConstant.WorkFlow.READY_ONE);
                                LogHandler.warn("Please scan the code again if the bottle is not placed within 3 seconds.", false);
                            }
                        } else {
                            // Eye3/eye4 active before eye1/eye2: wrong sequence
                            LogHandler.warn("[L88LogicHandler].processBottleReceiveStatus: Probably a bottle scam.Reason: Optical eyes 1 and 2 are not activated, while optical eyes 3 and 4 are already activated", false);
                            doReject(ClientConstant.WorkFlow.REJECT_FRAUD,
                                    TransactionHandler.FRAUD,
                                    RejectReason.FRAUD_EYE_SEQUENCE);
                        }
                    }
                }
                break;
            case WAIT_LIGHT_SENSOR2:
                // Eye 2 starts optical-eye fraud tracking when it is enabled, starts the compactor
                // and its probe ticker, and gives the container 3000 ms to reach eye 3.
                if (EyeLightHandler.eye2Activated(peripheralStatusEntity) || AiBarcodeFraudHandler.getInstance().getMaxRight() >= 740) {
                    LogHandler.info("[L88LogicHandler] The second photo-eye signal is detected.", false);
                    if (HardwareSettingHandler.getOpticalEyeDetection()) {
                        SensorStatusListener.getInstance().startDetection();
                    }
                    compactorStartTime = System.currentTimeMillis();
                    scannerPowerOnTime = System.currentTimeMillis();
                    L88MotorHandler.getInstance().setActionForCompactor(1);
                    isCompressing = true;
                    compactorCommandedOn = true;
                    startCompactorProbeTicker();
                    // Resetting the probe stamp makes the next checkToStopCompactor call probe at
                    // once.
                    lastCompactorProbeTime = 0;
                    sysFlowDt = 3000;
                    changeProcessing(Processing.WAIT_LIGHT_SENSOR3);
                } else {
                    // Bottle not detected, check if timeout
                    if (sysFlowDt == 0) {
                        LogHandler.warn("[L88LogicHandler.WAIT_LIGHT_SENSOR2] TIMEOUT: The second photoeye signal was not detected");
                        doReject(ClientConstant.WorkFlow.REJECT_OTHER,
                                TransactionHandler.OTHER_ERROR,
                                RejectReason.PHOTO_EYE_2_TIMEOUT);
                    }
                }
                break;
            case WAIT_LIGHT_SENSOR3:
                // Track if eye4 was already seen during eye3 block window.
                if (peripheralStatusEntity.isLightSensor4Activated()) {
                    // Eye 4 seen on any tick of the eye-3 wait is remembered for long containers.
                    sensor4SeenDuringSensor3 = true;
                }

                if (peripheralStatusEntity.isLightSensor3Activated() || AiBarcodeFraudHandler.getInstance().getMaxRight() >= 1100) {
                    LogHandler.info("[L88LogicHandler] The third photo-eye signal is detected.", false);
                    // A container with minLength 250 or more must also reach eye 4 before the code
                    // check, unless eye 4 (or AI position 1300) was already seen. Shorter
                    // containers go straight to the check.
                    if (minLength >= 250) {
                        // Long bottle: wait for eye4 before the barcode/DM check, unless eye4
                        // was already seen during the eye3 window.
                        if (sensor4SeenDuringSensor3 || peripheralStatusEntity.isLightSensor4Activated()
                                || AiBarcodeFraudHandler.getInstance().getMaxRight() >= 1300) {
                            LogHandler.info("[L88LogicHandler] S4 already seen during S3-wait, skip WAIT_LIGHT_SENSOR4 for long bottle.", false);
                            sensor4SeenDuringSensor3 = false;
                            changeProcessing(Processing.BARCODE_DM_CODE_JUDGMENT);
                        } else {
                            sysFlowDt = 3000;
                            changeProcessing(Processing.WAIT_LIGHT_SENSOR4);
                        }
                    } else {
                        // Short bottle: go straight to the barcode/DM check.
                        changeProcessing(Processing.BARCODE_DM_CODE_JUDGMENT);
                    }
                } else {
                    // Bottle not detected, check if timeout
                    if (sysFlowDt == 0) {
                        LogHandler.warn("[L88LogicHandler.WAIT_LIGHT_SENSOR3] TIMEOUT: The third photoeye signal was not detected");
                        doReject(ClientConstant.WorkFlow.REJECT_OTHER,
                                TransactionHandler.OTHER_ERROR,
                                RejectReason.PHOTO_EYE_3_TIMEOUT);
                    }
                }
                break;
            case WAIT_LIGHT_SENSOR4:
                if (peripheralStatusEntity.isLightSensor4Activated() || AiBarcodeFraudHandler.getInstance().getMaxRight() >= 1300) {
                    LogHandler.info("[L88LogicHandler] The fourth photo-eye signal is detected.", false);
                    changeProcessing(Processing.BARCODE_DM_CODE_JUDGMENT);
                } else {
                    // Bottle not detected, check if timeout
                    if (sysFlowDt == 0) {
                        LogHandler.warn("[L88LogicHandler.WAIT_LIGHT_SENSOR4] TIMEOUT: No fourth photo-eye was detected.", false);
                        doReject(ClientConstant.WorkFlow.REJECT_OTHER,
                                TransactionHandler.OTHER_ERROR,
                                RejectReason.PHOTO_EYE_4_TIMEOUT);
                    }
                }
                break;
            case BARCODE_DM_CODE_JUDGMENT:
                // Stop conveyor unit
                stopActionForConveyorUnit();
                // Start AI size detection alongside the DM check.
                startAiSizeDetection();

                // This step completes in one tick. It stops the conveyor, starts AI size detection
                // and records the DM outcome, then moves to START_GET_WEIGHT even after requesting
                // a reject; later steps check isRejectPendingOrActive.
                LogHandler.d("[L88LogicHandler] barcode-dm-code check: (" + containers.getDMRecognitionType() + ") Barcode: " + containers.getBarcode() + " DM-Code: " + containers.getDmCode());
                // The database lookup feeds both the stored dmCodeRecognized/dmRead fields and the
                // recognition-type check.
                boolean hasDmCode = DataSourceOperator.getInstance().existsDmCodeForBarcode(containers.getBarcode(), containers.getDmCode());
                recordDmCodeOnAttempt(containers, hasDmCode);

                // Reject as REJECT_INVALID_QRCODE when the DM code does not satisfy the recognition type.
                if (!dmCodeSatisfiesRecognitionType(containers.getDMRecognitionType(), containers.getDmCode(), hasDmCode)) {
                    LogHandler.warn("[L88LogicHandler] simple DM recognition (S) failed for barcode "
                            + containers.getBarcode() + ": "
                            + (TextUtils.isEmpty(containers.getDmCode())
                                    ? "no DM code was read"
                                    : "the DM code " + containers.getDmCode() + " is not in the database")
                            + " — rejecting");
                    doReject(ClientConstant.WorkFlow.REJECT_INVALID_QRCODE,
                            TransactionHandler.INVALID_BARCODE);
                } else {
                    if ("S".equalsIgnoreCase(containers.getDMRecognitionType())) {
                        LogHandler.d("[L88LogicHandler] simple DM recognition (S) satisfied: "
                                + containers.getDmCode() + " (known to the database; not blacklisted, so it may return again)");
                    } else {
                        LogHandler.d("[L88LogicHandler] DM code is not required for this barcode — keeping it on the attempt as information: " + containers.getDmCode());
                    }
                }
                changeProcessing(Processing.START_GET_WEIGHT);
                break;
            case START_GET_WEIGHT:
                // With weight checking on, weighing starts now and START_GET_AI_RESULT follows.
                // Without it, the material check follows with a 3000 ms countdown.
                if (AppConfigHandler.getInstance().enabledWeightCheck()) {
                    LogHandler.d("[L88LogicHandler] starting weighthandler.");
                    WeightHandler.getInstance().getWeight();
                    // AI size detection already started in BARCODE_DM_CODE_JUDGMENT.
                    changeProcessing(Processing.START_GET_AI_RESULT);
                } else {
                    sysFlowDt = 3000;
                    changeProcessing(Processing.BACKEND_MATERIAL_JUDGMENT);
                }
                break;
            case START_GET_AI_RESULT:
                // With AI checking or image upload enabled, the conveyor is stopped and the AI
                // entrance turned on with status 1.
                if (AppConfigHandler.getInstance().enabledAiCheck() || AppConfigHandler.getInstance().enabledImageUpload()) {
                    stopActionForConveyorUnit();
                    AiCameraHandler.getInstance().setEntranceStatus(1, true);
                }

                // Timeout for the weight reading
                sysFlowDt = 1000;
                // WAIT_GET_WEIGHT gets 1000 ms before the current reading is used.
                changeProcessing(Processing.WAIT_GET_WEIGHT);
                break;
            case WAIT_GET_WEIGHT:
                // Stay here while a bin is full
                if (hasFullBin()) {
                    // With a full bin the step stays here and hasFullBin runs on every tick; the
                    // public doReject returns early while FULL is pending or already current.
                    return;
                }
                // On timeout, weighing is stopped and the last live reading is adopted through
                // useNowWeight.
                if (sysFlowDt == 0){
                    WeightHandler.getInstance().stop();
                    stopActionForConveyorUnit();
                    LogHandler.error("[L88LogicHandler.WAIT_GET_WEIGHT] TIMEOUT: The weight of the bottle is: "
                            + " realWeight:" + WeightHandler.getInstance().getRealWeight() + "g"
                            + " nowWeight:" + WeightHandler.getInstance().getNowWeight() + "g");
                    WeightHandler.getInstance().useNowWeight();
                }
                if(!WeightHandler.getInstance().isRunning()){
                    // Once the weight handler stops, the real weight is stored on the copied
                    // container and classified. With barcode detection on, the database range
                    // applies; without it, only the configured upper limit does. For example, a 20
                    // to 40 g range and 35 g gives weightStatus 0, while 45 g gives 1 and a
                    // REJECT_WEIGHT.
                    containers.setWeight(WeightHandler.getInstance().getRealWeight());
                    LogHandler.info("[L88LogicHandler]: check weight: " + WeightHandler.getInstance().getRealWeight() + "g :" + minWeight + "~" + maxWeight);
                    LogHandler.info("[L88LogicHandler]: measured weight: " + WeightHandler.getInstance().getMeasuredWeight()
                            + "g"+" initWeight: " + WeightHandler.getInstance().getInitWeight());
                    EventBus.getDefault().post(new BasicMessageEvent(RVMEvent.WEIGHT_CODE, WeightHandler.getInstance().getRealWeight() + "g"));
                    WebSocketDataManager.getInstance().sendWeightEntityData(WeightHandler.getInstance().getRealWeight());
                    if(!(HardwareSettingHandler.disabledBarcodeDetection())) {
                        if (WeightHandler.getInstance().getRealWeight() >= minWeight && WeightHandler.getInstance().getRealWeight() <= maxWeight) {
                            weightStatus = 0;
                        }else{
                            weightStatus = 1;
                        }
                    }else{
                        if(WeightHandler.getInstance().getRealWeight()<=AppConfigHandler.getInstance().getBottleWeightLimitValue()){
                            weightStatus = 0;
                        }else{
                            weightStatus = 1;
                        }
                    }

                    sysFlowDt = 3000;
                    if (weightStatus == 0) {
                        changeProcessing(Processing.BACKEND_MATERIAL_JUDGMENT);
                    } else {
                        LogHandler.warn("The bottle was rejected due to its weight, the current weight of the bottle is "+ WeightHandler.getInstance().getRealWeight()+"g, and the accepted weight range is "+minWeight+"g to "+maxWeight+"g.", false);
                        doReject(ClientConstant.WorkFlow.REJECT_WEIGHT, TransactionHandler.INVALID_WEIGHT);
                    }
                }else {
                    // While weighing continues, a new read is requested only for the new board and
                    // only on ticks where the remaining countdown is an exact multiple of 100,
                    // such as 900 but not 888.
                    if (sysFlowDt % 100 == 0) {
                        if (WeightHandler.getInstance().isCheckForNewBoard()) {
                            WeightHandler.getInstance().getWeight();
                        }
                    }
                }
                break;

            case BACKEND_MATERIAL_JUDGMENT:
                //Check for cans vs bottles.
                // Default to bottle unless metal detection explicitly indicates a can.
                if (metalFrequency > METAL_THRESHOLD) {
                    // The sorter target is chosen from the last metal reading alone: right above
                    // 50, left otherwise.
                    sorterActionCmd = RIGHT_TRASH_BIN;
                } else {
                    sorterActionCmd = LEFT_TRASH_BIN;
                }
                // Material modes: NONE skips the material match and waits for AI. ONLY_BOTTLES
                // accepts only the left target and ONLY_CANS only the right. Any other mode goes
                // on to the database material match.
                if (HardwareSettingHandler.checkDetectionMaterial().equals(MaterialDetection.NONE)) {
                    sysFlowDt = 3000;
                    // For a short container with no AI result yet, the conveyor is stopped while
                    // waiting.
                    stopBeforeSmallAiResult();
                    // An aiResult of 0 is kept; any other value is reset to -1, so a fresh AI
                    // result is awaited.
                    if(aiResult != 0){
                        aiResult = -1;
                    }
                    changeProcessing(Processing.WAIT_GET_AI_RESULT);
                }else if (HardwareSettingHandler.checkDetectionMaterial().equals(MaterialDetection.ONLY_BOTTLES)) {
                    if (sorterActionCmd == LEFT_TRASH_BIN){
                        changeProcessing(Processing.MATERIAL_JUDGMENT);
                    }else {
                        LogHandler.warn("Receiving cans is not currently turned on", false);
                        doReject(ClientConstant.WorkFlow.MATERIAL_FRAUD, TransactionHandler.INVALID_MATERIAL);
                    }
                }else if(HardwareSettingHandler.checkDetectionMaterial().equals(MaterialDetection.ONLY_CANS)){
                    if (sorterActionCmd == RIGHT_TRASH_BIN){
                        changeProcessing(Processing.MATERIAL_JUDGMENT);
                    }else {
                        LogHandler.warn("Receiving bottles is not currently turned on", false);
                        doReject(ClientConstant.WorkFlow.MATERIAL_FRAUD, TransactionHandler.INVALID_MATERIAL);
                    }
                }else {
                    changeProcessing(Processing.MATERIAL_JUDGMENT);
                }
                break;

            case MATERIAL_JUDGMENT:
                containers.setMetalFrequency(metalFrequency);
                // Without barcode detection, or without a barcode on the container, no material
                // match is made.
                if(HardwareSettingHandler.disabledBarcodeDetection()){
                    sysFlowDt = 3000;
                    if(aiResult != 0){
                        aiResult = -1;
                    }
                    changeProcessing(Processing.WAIT_GET_AI_RESULT);
                }else{
                    if(containers.getBarcode() != null){
                        // Accepted when the database material agrees with the sorter target: an
                        // unIron code with the left bin, or an Iron code with the right bin. For
                        // example, an Iron code with metalFrequency 30 (left target) is rejected
                        // as MATERIAL_FRAUD.
                        if ((unIron.contains(containers.getMaterial()) && sorterActionCmd == LEFT_TRASH_BIN) || (Iron.contains(containers.getMaterial()) && sorterActionCmd == RIGHT_TRASH_BIN)) {
                            if(aiResult != 0){
                                aiResult = -1;
                            }
                            changeProcessing(Processing.WAIT_GET_AI_RESULT);
                            sysFlowDt = 3000;
                        } else {
                            LogHandler.info("The materials of the containers are inconsistent."
                                    + "The current container material is " + sorterActionCmd + " The container material in the database is:" + containers.getMaterial());
                            if (Iron.contains(containers.getMaterial())) {
                                LogHandler.error("[L88LogicHandler.MATERIAL_JUDGMENT] Metal was not detected. Restart Metal detector.");
                                SerialTestManager.getInstance().initMetalDetectorFrequency();
                            }
                            doReject(ClientConstant.WorkFlow.MATERIAL_FRAUD, TransactionHandler.INVALID_MATERIAL);
                        }
                    }else{
                        sysFlowDt = 3000;
                        if(aiResult != 0){
                            aiResult = -1;
                        }
                        changeProcessing(Processing.WAIT_GET_AI_RESULT);
                    }
                }
                break;


            case WAIT_GET_AI_RESULT:
                // Late YOLO results must not enter the accept path.
                if (isRejectPendingOrActive()){
                    // A reject requested earlier for this container keeps processing here, so a
                    // late AI result cannot lead to the door opening.
                    LogHandler.warn("[L88LogicHandler.WAIT_GET_AI_RESULT] reject pending/active - ignore late aiResult=" + aiResult +  ", not entering accept path");
                    break;
                }
                // An aiResult of 0, or AI checking off, moves on. Values 1, 2 and 99 map to
                // specific rejects. Any other value, including -1, waits until the countdown runs
                // out and then rejects.
                if (aiResult != 0 && AppConfigHandler.getInstance().enabledAiCheck()) {
                    switch (aiResult) {
                        case 1:
                            LogHandler.i("[L88LogicHandler.WAIT_GET_AI_RESULT] Ai Reject by 1");
                            doReject(ClientConstant.WorkFlow.REJECT_NON_OBJECT, TransactionHandler.INVALID_SHAPE);
                            break;
                        case 2:
                            LogHandler.i("[L88LogicHandler.WAIT_GET_AI_RESULT] Ai Reject by 2");
                            doReject(ClientConstant.WorkFlow.REJECT_TOO_MANY_OBJECTS, TransactionHandler.OTHER_ERROR);
                            break;
                        case 99:
                            LogHandler.i("[L88LogicHandler.WAIT_GET_AI_RESULT] Ai Reject by 99");
                            doReject(ClientConstant.WorkFlow.REJECT_HAND_FOUND, TransactionHandler.OTHER_ERROR);
                            break;
                        default:
                            if(sysFlowDt == 0){
                                LogHandler.warn("[L88LogicHandler.WAIT_GET_AI_RESULT] TIMEOUT: Ai timeout");
                                doReject(ClientConstant.WorkFlow.REJECT_NON_OBJECT, TransactionHandler.OTHER_ERROR,
                                        RejectReason.AI_RESULT_TIMEOUT);
                            }
                            break;
                    }
                } else {
                    changeProcessing(Processing.WAIT_LAST_CURRENT);
                }
                break;

            case WAIT_LAST_CURRENT:
                // Never open the door while a reject is pending/active.
                if (isRejectPendingOrActive()) {
                    LogHandler.warn("[L88LogicHandler.WAIT_LAST_CURRENT] reject pending/active - not opening door");
                    break;
                }
                // With fraud checking, the countdown is replaced by the motor handler's remaining
                // phase-current detection time, and the door opens once that reports 0.
                if (ClientConstant.IsNeedCheckFraud) {
                    sysFlowDt = L88MotorHandler.getInstance().getDetectRemainingTime();
                    if (sysFlowDt == 0) {
                        LogHandler.info("[L88LogicHandler] Finished checking phase current.");
                        changeProcessing(Processing.OPEN_DOOR);
                    } else {
                        if (L88MotorHandler.getInstance().getDetectRemainingTime() == 0) {
                            LogHandler.info("[L88LogicHandler] Finished checking phase current222.");
                            changeProcessing(Processing.OPEN_DOOR);
                        }
                    }
                }else {
                    changeProcessing(Processing.OPEN_DOOR);
                }
                break;
            case OPEN_DOOR:
                // Never open a bottle door during reject
                if (isRejectPendingOrActive()){
                    LogHandler.warn("[L88LogicHandler.OPEN_DOOR] reject pending/active - aborting door open");
                    break;
                }
                // allChecksDone runs only for a container that has a barcode.
                if(containers != null){
                    if (containers.getBarcode() != null) {
                        TransactionHandler.getInstance().allChecksDone(containers);
                    }
                }

                // With AI checking on, camera fraud detection hands over to AI fraud detection,
                // the eye-4 retry counter resets and closeByLength sets how long to wait for eye 4
                // to clear. Without AI, eye 4 must be reached within 3000 ms.
                if(AppConfigHandler.getInstance().enabledAiCheck()){
                    // Stop camera fraud detection and start AI fraud detection
                    AiBarcodeFraudHandler.getInstance().stopFraudDetection(); // Stop the camera fraud detection
                    FraudDetectionHandler.getInstance().startFraudDetection(); // Start the AI fraud detection
                    // Reset eye4out counter for new bottle processing
                    eye4outCounter = 0;
                    changeProcessing(Processing.WAIT_LIGHT_SENSOR4_OUT);
                    closeByLength(containers);
                } else {
                    changeProcessing(Processing.NO_AI_WAIT_LIGHT_SENSOR4);
                    sysFlowDt = 3000;
                }
                lastOpenTime = System.currentTimeMillis();
                // The sorter moves to the chosen bin, and the belt starts with the 3-2-1
                // countdown.
                L88MotorHandler.getInstance().setActionForSorter(sorterActionCmd);
                L88MotorHandler.getInstance().setLastActionCmd(sorterActionCmd);
                startTrack();
                break;

            case NO_AI_WAIT_LIGHT_SENSOR4:
                if(peripheralStatusEntity.isLightSensor4Activated()){
                    LogHandler.info("[L88LogicHandler] The fourth photo-eye signal is detected.", false);
                    // Once eye 4 is reached, WAIT_CLOSE_MINTIME waits 1000 ms before watching for
                    // eye 4 to clear.
                    sysFlowDt = 1000;
                    changeProcessing(Processing.WAIT_CLOSE_MINTIME);
                }else {
                    // Bottle not detected, check if timeout
                    if (sysFlowDt == 0) {
                        LogHandler.warn("[L88LogicHandler.NO_AI_WAIT_LIGHT_SENSOR4] TIMEOUT: No fourth photo-eye was detected.", false);
                        doReject(ClientConstant.WorkFlow.REJECT_OTHER,
                                TransactionHandler.OTHER_ERROR,
                                RejectReason.PHOTO_EYE_4_TIMEOUT_NO_AI);
                    }
                }
                break;

            case WAIT_CLOSE_MINTIME:
                if (sysFlowDt == 0) {
                    sysFlowDt = 3000;
                    changeProcessing(Processing.WAIT_LIGHT_SENSOR4_OUT);
                }
                break;

            case WAIT_LIGHT_SENSOR4_OUT:
                // A clear eye 4 or an empty AI result moves to STOP_CONVEYOR. Without AI the
                // countdown is zeroed, so STOP_CONVEYOR acts on the next tick.
                if(!peripheralStatusEntity.isLightSensor4Activated() || FraudDetectionHandler.getInstance().hasEmptyResults()){
                    changeProcessing(Processing.STOP_CONVEYOR);
                    if(!AppConfigHandler.getInstance().enabledAiCheck()){
                        sysFlowDt = 0;
                    }
                }else if(sysFlowDt == 0){
                    LogHandler.warn("[L88LogicHandler.WAIT_LIGHT_SENSOR4_OUT] TIMEOUT: eye4 OFF timeout reached");

                    // Check if we've exceeded the maximum eye4out counter (5)
                    if (eye4outCounter >= 5) {
                        // Retry budget: each timeout during active AI fraud detection adds 1000
                        // ms, and a timeout with the counter at 5 rejects. After closeByLength's
                        // wait, five 1000 ms extensions are granted and the sixth timeout rejects.
                        doReject(ClientConstant.WorkFlow.REJECT_OTHER,
                                TransactionHandler.OTHER_ERROR,
                                RejectReason.PHOTO_EYE_4_NOT_CLEARING);
                    } else if (FraudDetectionHandler.getInstance().isActiveFraudDetection()) {
                        LogHandler.warn("[L88LogicHandler] WAIT_LIGHT_SENSOR4_OUT wait for AI fraud detection");
                        // Increment eye4out counter and continue waiting for AI results
                        eye4outCounter++;
                        sysFlowDt = 1000; // Reset timer to continue waiting
                    } else {
                        // A timeout without active fraud detection is not treated as a failure and
                        // moves on.
                        LogHandler.d("[L88LogicHandler.WAIT_LIGHT_SENSOR4_OUT] timeout reached but not fraud detected");
                        changeProcessing(Processing.STOP_CONVEYOR);
                        sysFlowDt = 0;
                    }
                }
                break;

            case STOP_CONVEYOR:
                if (sysFlowDt == 0) {
                    changeProcessing(Processing.WAIT_FRAUD);
                    // If eye 2, 3 or 4 is still blocked, the belt reverses; otherwise it stops.
                    // WAIT_FRAUD then has 4000 ms.
                    if(EyeLightHandler.getInstance().isLight4() || EyeLightHandler.getInstance().isLight3() || EyeLightHandler.getInstance().isLight2()){
                        reverseActionForConveyorUnit();
                    }else{
                        stopActionForConveyorUnit();
                    }
                    sysFlowDt = 4000;
                }
                break;

            case WAIT_FRAUD:
                if (sysFlowDt == 0) {
                    LogHandler.warn("[L88LogicHandler.WAIT_FRAUD] TIMEOUT: timeout reached");
                    // Two non-fraud timeout paths:
                    //  a) no object was ever tracked (empty positions) - nothing to reject for;
                    //  b) the tracked main object reached the conveyor exit - nothing to reject for.
                    List<FraudDetectionHandler.AiPosition> noObjCheck = FraudDetectionHandler.getInstance().getMainAiPositions();
                    // On timeout, no tracked object, or a main object that reached the exit,
                    // counts as finished; a tracked object that did not reach the exit is rejected
                    // as fraud.
                    boolean noObjectTracked = (noObjCheck == null || noObjCheck.isEmpty());
                    boolean reachedExit = FraudDetectionHandler.getInstance().mainObjectReachedExit();
                    if (noObjectTracked || reachedExit) {
                        LogHandler.warn("[L88LogicHandler.WAIT_FRAUD] timeout, no fraud detected (noObjectTracked=" + noObjectTracked + ", reachedExit=" + reachedExit + ") - treat as finished, not fraud");
                        FraudDetectionHandler.getInstance().stopFraudDetection();
                        sysFlowDt = 2000;
                        changeProcessing(Processing.WAIT_LIGHT_SENSOR_FRAUD);
                    } else {
                        doReject(ClientConstant.WorkFlow.REJECT_FRAUD, TransactionHandler.FRAUD);
                    }
                } else {
                    // Before the timeout, the step ends as soon as detection reports finished
                    // (multithreading) or a target has entered (YOLO with fraud handling). With AI
                    // fraud handling off it moves on at once.
                    if (HardwareSettingHandler.checkMultithreading()) {
                        if (FraudDetectionHandler.getInstance().hasFinishedAiDetection()) {
                            FraudDetectionHandler.getInstance().stopFraudDetection();  // Stop the YOLO detection
                            sysFlowDt = 2000;
                            changeProcessing(Processing.WAIT_LIGHT_SENSOR_FRAUD);
                        }
                    } else {
                        if (AppConfigHandler.getInstance().enabledAiCheck() && HardwareSettingHandler.openFraudHandling()) {
                            if (ZTL_YoloV8_app.getInstance().hasTargetEntered()) {
                                FraudDetectionHandler.getInstance().stopFraudDetection();  // Stop the YOLO detection
                                sysFlowDt = 2000;
                                changeProcessing(Processing.WAIT_LIGHT_SENSOR_FRAUD);
                            }
                        } else {
                            sysFlowDt = 2000;
                            changeProcessing(Processing.WAIT_LIGHT_SENSOR_FRAUD);
                        }
                    }
                }
                break;

            case WAIT_LIGHT_SENSOR_FRAUD:
                // While eye 4 stays blocked, the belt reverses on every tick; the timeout only
                // logs and does not advance the step.
                if(EyeLightHandler.getInstance().isLight4()){
                    reverseActionForConveyorUnit();
                }else{
                    if(sysFlowDt == 0){
                        LogHandler.warn("[L88LogicHandler.WAIT_LIGHT_SENSOR_FRAUD] TIMEOUT: reached");
                    }
                    // With optical-eye detection, the sensor listener's fraud verdict is the last
                    // check before the door closes.
                    if(HardwareSettingHandler.getOpticalEyeDetection()) {
                        if (SensorStatusListener.getInstance().isFraud()) {
                            LogHandler.warn("[L88LogicHandler] Fraud detected by sensor.", false);
                            doReject(ClientConstant.WorkFlow.REJECT_FRAUD, TransactionHandler.FRAUD, RejectReason.FRAUD_EYE_LIGHT);
                            break;
                        }
                    }
                    sysFlowDt = 0;
                    changeProcessing(Processing.START_CLOSE_DOOR);
                }
                break;

            case START_CLOSE_DOOR:
                if (sysFlowDt == 0) {
                    changeProcessing(Processing.WAIT_CLOSE_DOOR);
                }
                break;

            case WAIT_CLOSE_DOOR:
                // When the countdown ends, the deposit is counted. The left bin always counts as
                // plastic. The right bin counts as plastic only when the user order has a single
                // rubbish type; otherwise it gets temporary or normal status depending on fraud
                // checking.
                if (sysFlowDt == 0) {
                    RvmLogger.i("[L88LogicHandler.WAIT_CLOSE_DOOR] TIMEOUT: SorterAction: " + sorterActionCmd + " Door closing timeout, start closing:" + FormattedTime());
                    sysFlowDt = 2000;
                    changeProcessing(Processing.WAIT_BOTTLE_OUT);
                    if (sorterActionCmd == LEFT_TRASH_BIN) {
                        addPlasticCount(containers);
                    }
                    if (sorterActionCmd == RIGHT_TRASH_BIN) {
                        if(UserOrderHandler.getInstance().getRubbishTypeList() !=null && UserOrderHandler.getInstance().getRubbishTypeList().size() ==1){
                            addPlasticCount(containers);
                        }else {

                            if (ClientConstant.IsNeedCheckFraud) {
                                addTempStatus(containers);
                            } else {
                                addNormaltStatus(containers);
                                addTotalPrice();

                                if(!HardwareSettingHandler.disabledBarcodeDetection()){
                                    countPrintPrice();
                                }else{
                                    UserOrderHandler.getInstance().updateDepositObject(1,TransactionHandler.getInstance().getCountCan());
                                }
                            }
                        }
                    }
                    // The door close is scheduled after the configured delay, and the sorter
                    // target and metal reading are reset for the next container.
                    isSuccessful = true;

                    handleCloseDoorAfter4(HardwareSettingHandler.getDelayedClosingTime());
                    sorterActionCmd = SORTER_MIDDLE;
                    metalFrequency = 0;
                    RvmLogger.i("[L88LogicHandler] Door closing timeout, end closing" + FormattedTime());
                    LogHandler.debug("[L88LogicHandler] end processing WAIT_CLOSE_DOOR. Next step go to WAIT_BOTTLE_OUT");
                }
                break;

            case WAIT_BOTTLE_OUT:
                // If eye 2, 3 or 4 is blocked, the belt runs with code 44.
                if (peripheralStatusEntity.isLightSensor4Activated() || peripheralStatusEntity.isLightSensor3Activated() || EyeLightHandler.eye2Activated(peripheralStatusEntity)) {
                    L88MotorHandler.getInstance().setActionForConveyorUnit(44);
                }

                // Finish once eye4 is clear or the remaining time drops below 500 ms.
                if (!peripheralStatusEntity.isLightSensor4Activated() || sysFlowDt < 500) {

                    // Finishes once eye 4 is clear or less than 500 ms of the 2000 ms wait remain:
                    // the displays are cleared, the countdown is set to 800 ms and the receive is
                    // marked successful. Processing stays WAIT_BOTTLE_OUT until
                    // finishCheckDoorClose resets it.
                    EventBus.getDefault().post(new BasicMessageEvent(RVMEvent.WEIGHT_CODE, "weight:" + 0 + "g"));
                    EventBus.getDefault().post(new BasicMessageEvent(RVMEvent.DISPLAY_BAR_CODE, "barcode:"));
                    WebSocketDataManager.getInstance().sendWeightEntityData(0);
                    WebSocketDataManager.getInstance().sendBarcodeEntityData("");
                    sysFlowDt = 800;
                    isReceiveBottleSuccessLastTimes = true;
                    stopActionForConveyorUnit();

                    // Bottle still at eye4: wait for pick-up
                    if (peripheralStatusEntity.isLightSensor4Activated()) {
                        // A container still at eye 4 sends the workflow to WAIT_PICK_UP.
                        setWorkFlow(ClientConstant.WorkFlow.WAIT_PICK_UP);
                    }
                }
                break;

            case NO_PROCESSING:
                break;

            case REJECT_FRAUD:
                LogHandler.warn("[L88LogicHandler] REJECT_FRAUD: fraud detected.");
                // Entered when closeDoorTask finds fraud: the valid container is withdrawn and a
                // REJECT_FRAUD reject is requested.
                TransactionHandler.getInstance().rejectValidContainer();
                doReject(ClientConstant.WorkFlow.REJECT_FRAUD, TransactionHandler.FRAUD);
                break;

            default:
                break;
        }
    }

    /**
     * 启动 AI 尺寸检测（取决于配置开关和防诈模式）。
     *
     * <p>当配置启用 AI 检测且防诈处理开启时，
     * 清空上次检测数据并启动 {@link ZTL_YoloV8_app} 与 {@link AiDetectionProcessor}。</p>
     */
    private void startAiSizeDetection() {
        // Runs only with AI checking and fraud handling both on. The YOLO history is cleared so
        // sizes from the previous container are not reused.
        if(AppConfigHandler.getInstance().enabledAiCheck() && HardwareSettingHandler.openFraudHandling()){
            LogHandler.info("[L88LogicHandler.startAiSizeDetection] start AI size detection");
            ZTL_YoloV8_app.getInstance().clearData();
            AiDetectionProcessor.getInstance().startDetection();
            AiCameraHandler.getInstance().setYoloMultiThreadedStatus(true);
        }
    }

    /**
     * 拒绝物品（容器级别，使用默认拒绝原因）。
     *
     * @param flow      当前工作流
     * @param errorCode 错误码
     * @see #doReject(ClientConstant.WorkFlow, int, RejectReason)
     */
    @Override
    public void doReject(ClientConstant.WorkFlow flow, int errorCode) {
        // Uses the reason that RejectReason.defaultFor assigns to the workflow.
        doReject(flow, errorCode, RejectReason.defaultFor(flow));
    }

    /**
     * 拒绝物品（指定拒绝原因）。
     *
     * <p>若该工作流已有待处理的拒绝请求或已是当前工作流则直接返回；否则停止 AI 防诈检测、
     * 记录帧历史，然后以反转皮带方式调用
     * {@link #doReject(ClientConstant.WorkFlow, int, RejectReason, boolean, int)} 完成拒绝流程。</p>
     *
     * @param newWorkFlow 新工作流
     * @param errorCode  错误码
     * @param rejectReason 拒绝原因枚举
     */
    @Override
    public void doReject(ClientConstant.WorkFlow newWorkFlow, int errorCode, RejectReason rejectReason) {
        workLock.lock();
        try {
            // Returns without doing anything when a reject for this workflow is pending or the
            // machine is already in it; for example, a second REJECT_OTHER while the first waits
            // in the queue is ignored.
            if (errorMessage.containsKey(newWorkFlow.name()) || (ClientConstant.currentWorkFlow == newWorkFlow)) return;
            AiBarcodeFraudHandler.getInstance().stopFraudDetection("REJECT1");

            FraudDetectionHandler.getInstance().logFrameHistoryForUnitTests("REJECT");

            // Rejects through the public overloads always reverse the belt, and use
            // SEND_INTERVAL_MS as the countdown applied when the message is handled.
            doReject(newWorkFlow, errorCode, rejectReason, true, Math.toIntExact(Constants.SEND_INTERVAL_MS));
        }catch (Exception e) {
            LogHandler.error("setWorkFlow" + JSON.toJSONString(e));
        }finally {
            workLock.unlock();
        }
    }

    public Map<String, Object> getErrorMessage() {
        return errorMessage;
    }

    /**
     * 是否存在未处理的拒绝请求或拒绝正在进行。
     *
     * @return {@code true} 表示有拒绝请求等待处理或当前工作流值为 5
     */
    boolean isRejectPendingOrActive() {
        // The reject workflow value is compared against the current workflow directly, alongside the pending map.
        return !errorMessage.isEmpty() || ClientConstant.currentWorkFlow.getValue() == REJECT_WORKFLOW_VALUE;
    }

    /**
     * 构建拒绝消息 JSON 字符串。
     *
     * <p>将拒绝原因、错误码、工作流等信息封装为 JSON 字符串，
     * 并将工作流名称记录到 {@code errorMessage} map 中供后续检测。</p>
     *
     * @param newWorkFlow  当前工作流
     * @param errorCode    错误码
     * @param rejectReason 拒绝原因枚举（可为 {@code null}）
     * @param reverseBelt  是否反转皮带
     * @param newTimeout   新超时时间（毫秒）
     * @return JSON 字符串，构建失败时返回 {@code null}
     */
    private String buildRejectMessage(ClientConstant.WorkFlow newWorkFlow, int errorCode, RejectReason rejectReason, boolean reverseBelt, int newTimeout) {
        try {
            // handleQueuedMessage reads back exactly these keys; the timestamp is read there but
            // not used.
            Map<String, Object> weak = new HashMap<>();
            weak.put("workFlow", newWorkFlow.name());
            weak.put("errorCode", errorCode);
            weak.put("rejectReason", (rejectReason != null ? rejectReason : RejectReason.UNKNOWN).name());
            weak.put("reverseBelt", reverseBelt);
            weak.put("newTimeout", newTimeout);
            weak.put("timestamp", System.currentTimeMillis());

            // 副作用：将工作流名称记入 errorMessage，供后续逻辑判定
            if (!errorMessage.containsKey(newWorkFlow.name())) {
                // Recording the workflow here makes later doReject calls and the processing guards
                // see the reject as pending before the consumer has applied it.
                errorMessage.put(newWorkFlow.name(), newWorkFlow.name());
            }

            return JSON.toJSONString(weak);
        } catch (Exception e) {
            // A construction failure returns null, and the caller then skips the enqueue.
            RvmLogger.e("[buildRejectMessage] message construction failed", e);
            return null;
        }
    }

    /**
     * 获取各工作流最近一次拒绝时间的防抖映射。
     *
     * @return 工作流名称 -> 拒绝时间戳（毫秒）的映射表
     */
    public Map<String, Long> getLastRejectTimeMap() {
        return lastRejectTimeMap;
    }

    /**
     * 完整拒绝物品流程（构建拒绝消息并发送到发送队列）。
     *
     * <p>完整逻辑：</p>
     * <ol>
     *   <li>停止 AI 防诈检测</li>
     *   <li>同一工作流 500ms 内的重复调用被忽略</li>
     *   <li>该工作流已有待处理的拒绝请求时直接返回</li>
     *   <li>构建拒绝消息 JSON，为空则记录错误并返回</li>
     *   <li>当前 attempt 不存在时设置入口状态，然后将消息放入发送队列</li>
     * </ol>
     *
     * @param newWorkFlow  当前工作流
     * @param errorCode    错误码
     * @param rejectReason 拒绝原因枚举
     * @param reverseBelt  是否反转皮带
     * @param newTimeout   新超时时间（毫秒）
     */
    private void doReject(ClientConstant.WorkFlow newWorkFlow, int errorCode, RejectReason rejectReason, boolean reverseBelt, int newTimeout) {
        // Private overload that does the queuing. It runs without workLock when
        // checkBottleCodeIsExist calls it directly.
        LogHandler.d("[L88LogicHandler.doReject] newWorkFlow:" + newWorkFlow + " errorCode:" + errorCode + " rejectReason:" + (rejectReason != null ? rejectReason : RejectReason.UNKNOWN));
        // 确保防诈检测已停止
        AiBarcodeFraudHandler.getInstance().stopFraudDetection("REJECT2");

        // 防抖：同一工作流类型在极短时间内只拒绝一次
        String rejectKey = newWorkFlow.name();
        // Debounce per workflow name: a call within 500 ms of the last recorded one is ignored, so
        // calls at 1000 and 1300 ms keep only the first, while one at 1600 ms passes. The time is
        // recorded before the pending check, so a call refused as pending still restarts the
        // window.
        long now = System.currentTimeMillis();
        long lastReject = lastRejectTimeMap.getOrDefault(rejectKey, 0L);
        if (now - lastReject < DEBOUNCE_INTERVAL_MS) {
            RvmLogger.d("[doReject] debounce active (duration: 500ms), ignoring duplicate call: " + rejectKey + " (interval: " + (now - lastReject) + "ms)");
            return;
        }
        lastRejectTimeMap.put(rejectKey, now);


        // 如果缓存中已存在该类型的拒绝请求，则不再重复生成/发送
        if(errorMessage.containsKey(rejectKey)) return;

        // 生成拒绝消息
        String message = buildRejectMessage(newWorkFlow, errorCode, rejectReason, reverseBelt, newTimeout);
        if (message == null || message.trim().isEmpty()) {
            RvmLogger.e("[doReject] constructed message is empty, skipping enqueue");
            return;
        }

        // With no attempt registered for the current container id, the AI entrance is switched on
        // with status 1 before queuing.
        if (!TransactionHandler.getInstance().existAttempt(containers.getAttemptId())) {
            AiCameraHandler.getInstance().setEntranceStatus(1, true);
        }
        // 放入发送队列
        try {
            // This LinkedBlockingQueue has no capacity limit, so put does not wait; the interrupt
            // branch restores the thread's interrupt status.
            sendQueue.put(message);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            RvmLogger.e("Failed to put message into send queue", e);
        }
    }

    public boolean isBinFullEndTriggered() {
        return binFullEndTriggered;
    }

    /**
     * 当前工作流是否处于两个容器之间（没有容器正在处理中）：
     * READY_ONE、READY_TWO、READY_AFTER_REJECT 或 INIT_WORKFLOW。
     */
    private boolean isBetweenContainers() {
        // These states mean no container is mid-processing, so the bin-full end can reject and
        // finish without interrupting a deposit.
        ClientConstant.WorkFlow workFlow = ClientConstant.currentWorkFlow;
        return workFlow == ClientConstant.WorkFlow.READY_ONE
                || workFlow == ClientConstant.WorkFlow.READY_TWO
                || workFlow == ClientConstant.WorkFlow.READY_AFTER_REJECT
                || workFlow == ClientConstant.WorkFlow.INIT_WORKFLOW;
    }

    /**
     * 桶满时结束本次交易。
     *
     * <p>仅在正在检测瓶子且尚未触发过时执行；若有容器正在处理中则推迟，
     * 否则置位 {@code binFullEndTriggered}，以 {@link ClientConstant.WorkFlow#FULL} 拒绝当前容器，
     * 并发送桶满事件（263）。</p>
     */
    public void endTransactionOnFullBin() {
        // Acts only during a transaction and at most once per transaction. While a container is in
        // flight, it returns without setting the flag, so a later call can act once the workflow
        // is between containers.
        if (!isBottleDetecting || binFullEndTriggered) return;
        if (!isBetweenContainers()) {
            LogHandler.info("[L88LogicHandler.endTransactionOnFullBin] bin full, but a container is being processed (" + ClientConstant.currentWorkFlow + "/" + processing + ") — deferred until it is finished", false);
            return;
        }
        binFullEndTriggered = true;
        LogHandler.error("[L88LogicHandler.endTransactionOnFullBin] bin full during a running deposit -> return the in-flight container and end the transaction (jump to finish screen)."
                + " left:" + AppConfigHandler.getInstance().isBin1Full() + " right:" + AppConfigHandler.getInstance().isBin2Full(), false);
        // 拒绝当前正在处理的容器
        doReject(ClientConstant.WorkFlow.FULL, TransactionHandler.BIN_FULL);
        // 通知结束交易（桶满）
        EventBus.getDefault().post(new BasicMessageEvent(RVMEvent.FINISH_DepositEnd));
    }

    /**
     * 交易中检查是否有桶满：桶满时拒绝当前容器、发送桶满事件（263）并返回 {@code true}。
     *
     * @return {@code true} 表示有桶已满
     */
    public boolean hasFullBin() {
        // Unlike endTransactionOnFullBin, this neither checks the workflow nor sets
        // binFullEndTriggered; WAIT_GET_WEIGHT calls it on every tick.
        if (AppConfigHandler.getInstance().isBinFull()) {
            LogHandler.error("[L88LogicHandler.hasFullBin] bin full during transaction -> return current container + end transaction (jump to finish screen)."
                    + " left:" + AppConfigHandler.getInstance().isBin1Full() + " right:" + AppConfigHandler.getInstance().isBin2Full(), false);
            doReject(ClientConstant.WorkFlow.FULL, TransactionHandler.BIN_FULL);
            EventBus.getDefault().post(new BasicMessageEvent(RVMEvent.FINISH_DepositEnd));
            return true;
        }
        return false;
    }

    /**
     * 格式化当前时间为 "yyyy-MM-dd HH:mm:ss.SSS" 字符串。
     *
     * @return 格式化的时间字符串
     */
    public static String FormattedTime(){
        // A new formatter is built on each call; the output is local time with millisecond
        // precision.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
        LocalDateTime now = LocalDateTime.now();
        return now.format(formatter);
    }

    /** 获取最后一次开门时间（ms） */
    public long getLastOpenTime() {
        return lastOpenTime;
    }

    /** 查询入料门关闭标志 */
    public boolean isCloseDoor() {
        return isCloseDoor;
    }

    /**
     * EYE_4 触发后延迟关门。
     *
     * <p>重置关门完成标志、置位关门标志，并在给定延迟后重新调度 {@code closeDoorTask}。</p>
     *
     * @param delayHidden 关门延迟（毫秒）
     */
    private void handleCloseDoorAfter4(long delayHidden) {
        LogHandler.debug("[L88LogicHandler] handleCloseDoorAfter4 closingTime:" + delayHidden);
        // finishCloseDoor stays false until closeDoorTask's callback completes. removeCallbacks
        // keeps only one close task pending, so a second call restarts the delay.
        finishCloseDoor = false;
        isCloseDoor = true;
        // DEBOUNCE_DELAY is static and is overwritten here with the given delay, replacing the
        // value isBarCodeExist set.
        DEBOUNCE_DELAY = delayHidden;
        handler.removeCallbacks(closeDoorTask);
        handler.postDelayed(closeDoorTask, DEBOUNCE_DELAY);
    }

    /** 获取定时线程池 */
    public ScheduledExecutorService getMExecutorService() {
        return mExecutorService;
    }

    public Integer getCountTask() {
        return countTask;
    }

    /**
     * 初始化新交易的 PostingEntity 及相关状态。
     *
     * <p>清空交易实体列表和监控截图 → 创建新的 PostingEntity 并记录开始时间
     * → 重置分拣指令、计数器和电机动作 → 推送重量和条码到 UI 与 WebSocket
     * → 清零凭证金额，启用第三方接口时清空凭证 ID。</p>
     */
    private void initTradeEntiy() {
        // Resets the transaction list and the screenshots, creates a new PostingEntity stamped in
        // seconds since the epoch and resets sorter, metal and AI result. It then pushes empty
        // weight and barcode values to the UI and the websocket.
        TransactionHandler.getInstance().setTransactionEntityList(new ArrayList<>());
        monitorImg.clear();
        //交易实体
        postingEntity = new PostingEntity();
        //交易时间戳
        postingEntity.setTransactionStartTime(System.currentTimeMillis() / 1000);
        //分拣位置
        sorterActionCmd = SORTER_MIDDLE;
        //金属计数
        metalFrequency = 0;
        aiResult = -1;
        L88MotorHandler.getInstance().setAction(-100);
        //刷新界面上的重量和条码
        EventBus.getDefault().post(new BasicMessageEvent(RVMEvent.WEIGHT_CODE, "weight:0g"));
        EventBus.getDefault().post(new BasicMessageEvent(RVMEvent.DISPLAY_BAR_CODE, "barcode:"));
        //webSocket端推送最新的重量信息
        WebSocketDataManager.getInstance().sendWeightEntityData(0);
        //webSocket端更新条码数据
        WebSocketDataManager.getInstance().sendBarcodeEntityData("");
        postingEntity.setVoucherAmount(0.0);

        // voucherId is cleared only when the third-party API is open; otherwise it keeps its
        // previous value.
        if (!L88ThrHttpMethods.getInstance().checkOpenThirdApi()) return;
        voucherId = null;
    }

    /** 获取当前条码匹配到的瓶子信息 */
    public BarCodeInfo getCurBarCodeInfo() {
        return curBarCodeInfo;
    }

    /**
     * 追加监控截图路径到缓存列表。
     *
     * @param thumbnailPath 截图文件路径
     */
    public void addMonitorImg(String thumbnailPath){
        // Appends without removing duplicates; initTradeEntiy clears the list.
        monitorImg.add(thumbnailPath);
    }

    /**
     * 获取已缓存的监控截图路径列表。
     *
     * @return 路径列表
     */
    public List<String> getMonitorImg() {
        return monitorImg;
    }

    /** 获取当前活动容器 */
    public Containers getContainers() {
        return containers;
    }

    /** 获取当前交易会话 */
    public PostingEntity getPostingEntity() {
        return postingEntity;
    }

    /** 获取当前瓶子允许的最低重量 */
    public Integer getMinWeight() {
        return minWeight;
    }
    public Integer getMaxWeight() {
        return maxWeight;
    }
    public Integer getMaxHeight() {
        return maxHeight;
    }
    public Integer getMaxLength() {
        return maxLength;
    }
    public Integer getMinHeight() {
        return minHeight;
    }
    public Integer getMinLength() {
        return minLength;
    }

    /**
     * 检查 DM 码是否存在于数据库中，并据此得到条码继续校验。
     *
     * <p>策略：
     * <ul>
     *   <li>DM 码在数据库中 → 使用其对应的条码，调用 {@link #checkBottleCodeIsExist()}</li>
     *   <li>DM 码不在数据库中但内含有效 EAN 条码 → 保留 DM 码，使用该条码继续校验</li>
     *   <li>否则清空 DM 码</li>
     * </ul></p>
     */
    private void checkDmCodeIsExist() {
        // A null or empty dmCode returns at once. The READY_ONE branch calls this on every tick
        // while dmCode is set and no barcode is waiting.
        if (dmCode == null || dmCode.isEmpty()) return;

        RvmLogger.i("[System] dmCode exists: " + dmCode);
        //通过DM码在数据库里面查找条码
        DmCodeVersionEntity dmCodeVersionEntity = DataSourceOperator.getInstance().queryDmCodeInfo(dmCode);
        // DM 码不在数据库中：只有能从中取出有效条码时才保留它并继续，否则清空以便重新扫码
        if (dmCodeVersionEntity == null) {
            // A DM code unknown to the database is kept only if it contains a valid EAN segment,
            // which is then checked as the barcode. Otherwise dmCode is cleared so scanning can
            // resume.
            String dmDerivedBarcode = barcodeInsideDmCode(dmCode);
            if (!dmDerivedBarcode.isEmpty()) {
                RvmLogger.i("[L88LogicHandler.checkDmCodeIsExist] DM code " + dmCode
                        + " is not in the database — kept on the attempt, continuing with the barcode it carries: " + dmDerivedBarcode);
                currentBottleBarCode = dmDerivedBarcode;
                checkBottleCodeIsExist();
            } else {
                RvmLogger.i("[L88LogicHandler.checkDmCodeIsExist] DM code is not in the database and carries no usable barcode — dropping it so the scan window opens again: " + dmCode);
                dmCode = "";
            }
            return;
        }

        //设置当前的条码
        currentBottleBarCode = dmCodeVersionEntity.getBarcode();
        //查询条码相关的信息
        checkBottleCodeIsExist();
    }

    /**
     * Whether the recognized DM code satisfies the product's DM recognition type.
     *
     * <p>For any type other than {@code "S"} the check is open ({@code true}). For {@code "S"} a
     * non-blank recognized DM code is required, and the result is then whether it matched the label
     * reference.</p>
     */
    static boolean dmCodeSatisfiesRecognitionType(String dmRecognitionType, String recognizedDmCode,
                                                  boolean dmCodeMatchedLabelReference) {
        // 识别类型 S → 必须要有 dm code
        if (!"S".equalsIgnoreCase(dmRecognitionType)) return true;
        // For example, type "S" with "" gives false, type "s" with a code that matched gives true,
        // and type "N" gives true whatever the code.
        if (recognizedDmCode == null || recognizedDmCode.trim().isEmpty()) return false;
        // A DM code was presented; the result is whether it matched the label reference.
        return dmCodeMatchedLabelReference;
    }

    /**
     * Records the outcome of the DM-code check ({@code dmCodeRecognized} and {@code dmRead}) on the
     * given attempt, and also on the current container when it is the same attempt.
     */
    private void recordDmCodeOnAttempt(Containers attempt, boolean matchedLabelReference) {
        final String dmRecognized = dmCodeRecognizedFor(attempt.getDMRecognitionType(), attempt.getDmCode(), matchedLabelReference);
        final String dmRead = dmReadFor(attempt.getDmCode());
        // Writes to the given attempt (in processing, the JSON copy) and also to the current
        // container field when the attempt ids match.
        attempt.setDmCodeRecognized(dmRecognized);
        attempt.setDmRead(dmRead);
        // 与当前活动容器为同一 attempt 时同步写入
        if (containers != null && attempt.getAttemptId() != null
                && attempt.getAttemptId().equals(containers.getAttemptId())) {
            containers.setDmCodeRecognized(dmRecognized);
            containers.setDmRead(dmRead);
        }
        LogHandler.d("[L88LogicHandler.recordDmCodeOnAttempt] " + attempt.getAttemptId()
                + " dmCodeRecognized=" + dmRecognized + " dmRead=" + (dmRead == null ? "-" : dmRead));
    }

    /**
     * The DM code as read from the container, trimmed and capped to 50 characters; {@code null}
     * when no code was read or it is blank.
     */
    static String dmReadFor(String dmCode) {
        if (dmCode == null) return null;
        String trimmed = dmCode.trim();
        if (trimmed.isEmpty()) return null;
        // For example, "  ABC  " becomes "ABC", a 60-character code is cut to its first 50
        // characters, and a blank code becomes null.
        return trimmed.length() > DM_FIELD_MAX_LENGTH ? trimmed.substring(0, DM_FIELD_MAX_LENGTH) : trimmed;
    }

    /**
     * The {@code dmCodeRecognized} value stored by {@link #recordDmCodeOnAttempt}: {@code "NA"} for any
     * recognition type other than {@code "S"}, otherwise {@code "OK"} or {@code "NOK"}.
     */
    static String dmCodeRecognizedFor(String dmRecognitionType, String recognizedDmCode, boolean matchedLabelReference) {
        // Types other than S give NA; for S, OK or NOK follows dmCodeSatisfiesRecognitionType.
        if (!"S".equalsIgnoreCase(dmRecognitionType)) return "NA";
        return dmCodeSatisfiesRecognitionType(dmRecognitionType, recognizedDmCode, matchedLabelReference) ? "OK" : "NOK";
    }

    /**
     * The barcode a DM code carries: the first EAN-13 (13 digits) or EAN-8 (8 digits) among the
     * dash-separated segments whose check digit verifies. Returns "" when nothing qualifies.
     */
    static String barcodeInsideDmCode(String dmCode) {
        if (TextUtils.isEmpty(dmCode)) {
            return "";
        }
        // Segments are split on '-' and trimmed. The first all-digit segment of 13 or 8 characters
        // whose last digit equals BarcodeValidator's check digit for the rest is returned. For
        // example, in "X-12345-" followed by 13 digits, the 5-digit segment is skipped and the
        // 13-digit one is tested.
        for (String segment : dmCode.split("-")) {
            String token = segment.trim();
            if (!isAllDigits(token)) {
                continue;
            }
            if (token.length() == 13
                    && BarcodeValidator.calculateEan13CheckDigit(token.substring(0, 12)) == Character.getNumericValue(token.charAt(12))) {
                return token;
            }
            if (token.length() == 8
                    && BarcodeValidator.calculateEan8CheckDigit(token.substring(0, 7)) == Character.getNumericValue(token.charAt(7))) {
                return token;
            }
        }
        return "";
    }

    private static boolean isAllDigits(String token) {
        // Empty input returns false; Character.isDigit also accepts non-ASCII digits.
        if (TextUtils.isEmpty(token)) {
            return false;
        }
        for (int i = 0; i < token.length(); i++) {
            if (!Character.isDigit(token.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 通过条码查询该瓶子的相关信息。
     * <p>确保防诈检测已启动，为该条码创建 attempt；未关闭条码识别时查询数据库，
     * 条码不存在则（700ms 内不重复）以 REJECT_QRCODE 拒绝，最后记录条码扫描时间戳。</p>
     */
    private void checkBottleCodeIsExist() {

        // An empty buffer returns at once. Each call creates a new attempt for the barcode. With
        // barcode detection disabled, it moves straight to PROCESSING without a database lookup.
        if (currentBottleBarCode == null || currentBottleBarCode.isEmpty()) return;

        // 确保防诈检测已在运行
        if (!AiBarcodeFraudHandler.getInstance().isActiveFraudDetection()) {
            LogHandler.info("[L88LogicHandler.checkBottleCodeIsExist] entry-fraud AI not active — starting it before PROCESSING");
            // Entry-fraud AI detection is started first if it is not already running.
            AiBarcodeFraudHandler.getInstance().startFraudDetection();
        }
        String barcode = currentBottleBarCode;
        //记录一下
        RvmLogger.i("[L88LoginHandler.checkBottleCodeIsExist] start checking barcode: " + barcode);
        //创建新的事务
        containers = TransactionHandler.getInstance().createAttempt(barcode);
        // 是否关闭条码识别
        if(HardwareSettingHandler.disabledBarcodeDetection()) {
            setWorkFlow(ClientConstant.WorkFlow.PROCESSING);
            return;
        }
        //重置 AI 识别结果
        aiResult = -1;

        boolean isExist;
            //判断条码是否存在
            isExist = isBarCodeExist();

        // The inactivity timer is reset whether or not the barcode is known.
        EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.RESET_TIMER));

        if (!isExist) {
            long currentTime = System.currentTimeMillis();

            // 检查时间间隔
            if (currentTime - lastExecutionTime < THROTTLE_INTERVAL) {
                // An unknown barcode is rejected at most once per 700 ms. Inside that window the
                // method returns early, keeping the buffer and skipping the scan timestamp, so the
                // loop retries on later ticks.
                return;
            }

            lastExecutionTime = currentTime;
            // This reject uses the private overload directly, with reverseBelt false and without
            // the public overload's pending/current-workflow check.
            doReject(ClientConstant.WorkFlow.REJECT_QRCODE, TransactionHandler.INVALID_BARCODE,
                    RejectReason.BARCODE_UNKNOWN, false, Math.toIntExact(Constants.SEND_INTERVAL_MS));
            LogHandler.info("[L88LogicHandler] barcode not found in database：" + barcode);
            //清理一下数据
            currentBottleBarCode = "";
        } else {
            LogHandler.info("[L88LogicHandler.checkBottleCodeIsExist] valid barcode found in database：" + barcode);
        }

        AiBarcodeFraudHandler.getInstance().setBarcodeScannedTimestamp();
    }

    /**
     * On a hit, the workflow moves to PROCESSING and the record's limits are copied to the
     * container and the size fields. The buffer is cleared before returning true.
     */
    private boolean isBarCodeExist() {
        // 从数据库中根据条码查询容器参数信息
        BarCodeInfo barcodeInfo = DataSourceOperator.getInstance().queryBarCodeInfo(currentBottleBarCode);
        if (barcodeInfo == null){
            return false;
        }

        LogHandler.i("[L88LogicHandler.isBarCodeExist] barcode found：" + currentBottleBarCode + "  ：" + JSON.toJSONString(barcodeInfo));

        // 将数据库中的参数写入当前容器
        setWorkFlow(ClientConstant.WorkFlow.PROCESSING);
        // Height is taken from heightMin and length from lengthMax; the logo and DM results are
        // reset to NA and dmRead to null, to be filled in later.
        containers.setHeight(barcodeInfo.getHeightMin());
        containers.setLength(barcodeInfo.getLengthMax());
        containers.setLengthMin(barcodeInfo.getLengthMin());
        containers.setLengthMax(barcodeInfo.getLengthMax());
        containers.setWeightMin(barcodeInfo.getWeightMin());
        containers.setWeightMax(barcodeInfo.getWeightMax());
        containers.setHeightMin(barcodeInfo.getHeightMin());
        containers.setHeightMax(barcodeInfo.getHeightMax());
        containers.setMaterial(barcodeInfo.getMaterial());
        containers.setDepositFee(barcodeInfo.getDepositFee());
        containers.setName(barcodeInfo.getName());
        containers.setDMRecognitionType(barcodeInfo.getDMRecognitionType());
        containers.setContainerType(barcodeInfo.getContainerType());
        containers.setLogoRecognized("NA");
        containers.setReturnCode(0);
        containers.setDmCodeRecognized("NA");
        containers.setDmRead(null);
        // 有重量范围时使用数据库参数，否则使用默认范围
        if (barcodeInfo.getWeightMin() != null && barcodeInfo.getWeightMax() != null) {
            // With a weight range, the record's size limits are used as well. Without one, the
            // defaults are 0 to 50 g and 1000 mm, and the container weight is preset to 50.
            minWeight = barcodeInfo.getWeightMin();
            maxWeight = barcodeInfo.getWeightMax();
            containers.setWeight(barcodeInfo.getWeightMin());
            maxHeight = barcodeInfo.getHeightMax();
            maxLength = barcodeInfo.getLengthMax();
            minHeight = barcodeInfo.getHeightMin();
            minLength = barcodeInfo.getLengthMin();
        } else {
            minWeight = 0;
            maxWeight = 50;
            containers.setWeight(50);
            maxHeight = 1000;
            maxLength = 1000;
            minHeight = 0;
            minLength = 0;
        }

        // Containers with minLength 250 or more get a 5300 ms close delay and others 3300 ms;
        // handleCloseDoorAfter4 later overwrites it with its own delay.
        if (minLength >= 250){
            DEBOUNCE_DELAY = 5300;
        }else {
            DEBOUNCE_DELAY = 3300;
        }

        LogHandler.i("[L88LogicHandler].isBarCodeExist The barcode exists:"+currentBottleBarCode + " minWeight:"+minWeight + " maxWeight:"+maxWeight);

        // Only the log text depends on whether the material is in Iron.
        if(Iron.contains(barcodeInfo.getMaterial())){
            LogHandler.info("[L88LogicHandler].isBarCodeExist Can scanned");
        }else {
            LogHandler.info("[L88LogicHandler].isBarCodeExist Bottle scanned");
        }

        // 清空缓冲
        currentBottleBarCode = "" ;

        return true;
    }

    /**
     * 获取 EYE_4 遮挡开始时间戳（ms）。
     *
     * @return 遮挡开始时间戳
     */
    public long getEye4BlockedSinceMs() {
        return eye4BlockedSinceMs;
    }

    /**
     * EYE_4 长遮挡是否已记录过告警。
     *
     * @return {@code true} 表示已记录过卡顿告警
     */
    public boolean isEye4StuckLogged() {
        return eye4StuckLogged;
    }

    private void checkIfObjectStayOnBelt() {
        PeripheralStatusEntity peripheralStatusEntity = CmdHelper.getInstance().getPeripheralStatusEntity();
        if (peripheralStatusEntity == null) return;
        //stuck-container watchdog bookkeeping (see eye4BlockedSinceMs above)
        if (peripheralStatusEntity.isLightSensor4Activated()) {
            // Watchdog bookkeeping: while eye 4 is blocked, the stuck timer is started once; once
            // eye 4 clears, the timer and the stuck log flag are reset.
            if (eye4BlockedSinceMs == 0) {
                eye4BlockedSinceMs = System.currentTimeMillis();
            }
        } else {
            eye4BlockedSinceMs = 0;
            eye4StuckLogged = false;
        }

        // With eye 1 or 2 blocked and eyes 3 and 4 clear, the countdown is held at 3000 and the
        // belt runs forward (code 4) at most once every 500 ms. For example, ticks at 0, 300 and
        // 600 ms send the command at 0 and at 600.
        if (peripheralStatusEntity.isLightSensor1Activated() || EyeLightHandler.eye2Activated(peripheralStatusEntity)) {
            if (!peripheralStatusEntity.isLightSensor3Activated() && !peripheralStatusEntity.isLightSensor4Activated()) {
                sysFlowDt = 3000;
                //Throttle the forward run to once per 500 ms
                long now = System.currentTimeMillis();
                if (now - lastStayOnBeltForwardMs >= STAY_ON_BELT_FORWARD_MIN_INTERVAL_MS) {
                    lastStayOnBeltForwardMs = now;
                    L88MotorHandler.getInstance().setActionForConveyorUnit(4);
                }
            }
        } else if (peripheralStatusEntity.isLightSensor3Activated() || peripheralStatusEntity.isLightSensor4Activated()) {
            /**
             * 超过时间 或者 条码未检测到
             */
            sysFlowDt = 3000;
            // With eye 3 or 4 blocked and neither eye 1 nor eye 2, the container has passed
            // without a code and is rejected, unless the eye-4 stuck rule suppresses it.
            if (shouldSuppressNoBarcodeReject(peripheralStatusEntity.isLightSensor3Activated(),
                    peripheralStatusEntity.isLightSensor4Activated(), eye4BlockedSinceMs,
                    System.currentTimeMillis())) {
                if (!eye4StuckLogged) {
                    eye4StuckLogged = true;
                    LogHandler.error("[L88LogicHandler.checkIfObjectStayOnBelt] photo-eye 4 blocked for "
                            + (System.currentTimeMillis() - eye4BlockedSinceMs)
                            + " ms with eye 3 free \u2014 container stuck in the door, suppressing BARCODE NOT DETECTED rejects until it clears",
                            false);
                }
                return;
            }
            rejectNoBarcode();
        }
    }



    public void rejectNoBarcode() {
        // Registers a rejected attempt labelled BARCODE NOT DETECTED, creates its image and
        // requests a REJECT_OTHER reject.
        containers = TransactionHandler.getInstance().addRejectOther("BARCODE NOT DETECTED");
        //Allowing ai identification for scanning code failure scenarios
        AiCameraHandler.getInstance().createAttemptImage(containers.getAttemptId());
        doReject(ClientConstant.WorkFlow.REJECT_OTHER, TransactionHandler.INVALID_BARCODE);
    }

    private void processObjectReject(boolean isReverse) {
        PeripheralStatusEntity peripheralStatusEntity = CmdHelper.getInstance().getPeripheralStatusEntity();
        // While eye 2, 3 or 4 is blocked, the belt stays on code 44 during the reject countdown.
        if (peripheralStatusEntity.isLightSensor3Activated() || EyeLightHandler.eye2Activated(peripheralStatusEntity) || peripheralStatusEntity.isLightSensor4Activated()) {
            L88MotorHandler.getInstance().setActionForConveyorUnit(44);
        }


        // When the countdown ends, the sorter target and metal reading are reset. A reversing
        // reject marks the container unsuccessful and closes the door after 500 ms. The workflow
        // then goes to WAIT_PICK_UP and the barcode displays are cleared.
        if (sysFlowDt == 0) {
            sorterActionCmd = SORTER_MIDDLE;
            metalFrequency = 0;
            if (isReverse) {
                isSuccessful = false;
                handleCloseDoorAfter4(500);
            }
            setWorkFlow(ClientConstant.WorkFlow.WAIT_PICK_UP);
            //clear the barcode
            currentBottleBarCode = "";
            EventBus.getDefault().post(new BasicMessageEvent(RVMEvent.DISPLAY_BAR_CODE, "barcode:"));
            WebSocketDataManager.getInstance().sendBarcodeEntityData("");

            stopActionForConveyorUnit();
        }
    }

    /**
     * Stops the conveyor while the AI result for a short container (< 250) is still pending.
     */
    private void stopBeforeSmallAiResult() {
        // Applies only with AI checking on, no AI result yet (-1) and minLength below 250.
        if (AppConfigHandler.getInstance().enabledAiCheck() && aiResult == -1 && minLength < 250) {
            stopActionForConveyorUnit();
        }
    }

    /**
     * calculate the delay time (sysFlowDt) from the AI position, the AI length
     * or the scanned maximum length, plus 300 ms.
     *
     * @param containers
     */
    private void closeByLength(Containers containers) {
        // Sets sysFlowDt, the wait for eye 4 to clear, from the first available source: the AI x
        // position, then (with a container) the AI length, then the scanned maximum length, and
        // otherwise 1200 ms. Every computed time adds 300 ms.
        Containers aiContainers = AiDetectionProcessor.getInstance().getContainers();

        // 优先使用 aiX 计算(如果有有效值)
        if (aiContainers != null && aiContainers.getAiX() != null && aiContainers.getAiX() > 0) {
            // 计算距离出口的剩余像素
            int pixelsToEnd = AiCameraHandler.DEFAULT_PREVIEW_WIDTH - aiContainers.getAiX();
            // The remaining pixels to the frame edge are converted to millimetres with
            // aiWidthRatio and to a time at the current speed (450.0 by default). A box at or past
            // the edge gets just 300 ms.
            if (pixelsToEnd > 0) {
                double distanceMm = pixelsToEnd * Constants.aiWidthRatio;
                sysFlowDt = (int) DeviceUtil.calculateTime(speed, distanceMm) + 300;
            } else {
                sysFlowDt = 300;
            }
            LogHandler.debug("[L88LogicHandler] closeByLength: aiX=" + aiContainers.getAiX() + "px pixelsToEnd=" + pixelsToEnd + " -> sysFlowDt: " + sysFlowDt + "ms");
        } else if (containers == null) {
            sysFlowDt = 1200;
        } else if (aiContainers != null && aiContainers.getLength() != null) {// use ai container's length
            // For minLength 250 or less, 120 mm is added to the length before the time is
            // computed.
            if (minLength <= 250) {
                sysFlowDt = (int) DeviceUtil.calculateTime(speed, aiContainers.getLength() + 120) + 300;
            } else {
                sysFlowDt = (int) DeviceUtil.calculateTime(speed, aiContainers.getLength()) + 300;
            }
            LogHandler.debug("[L88LogicHandler] closeByLength (length-based): " + aiContainers.getLength() + "mm -> sysFlowDt: " + sysFlowDt + "ms");
        } else {//use the scanned max length
            if (containers.getLengthMax() == null) {
                // A container with no scanned maximum length falls back to 1200 ms, the same as a
                // missing container.
                sysFlowDt = 1200;
            } else {
                if (minLength <= 250) {
                    sysFlowDt = (int) DeviceUtil.calculateTime(speed, containers.getLengthMax() + 120) + 300;
                } else {
                    sysFlowDt = (int) DeviceUtil.calculateTime(speed, containers.getLengthMax()) + 300;
                }
            }
        }
    }


    void countPrintPrice() {
        // With a single rubbish type, only the bottle count (slot 0) is updated; otherwise the can
        // count (slot 1) is updated as well.
        if (UserOrderHandler.getInstance().getRubbishTypeList() != null
                && UserOrderHandler.getInstance().getRubbishTypeList().size() == 1) {
            UserOrderHandler.getInstance().updateDepositObject(0, TransactionHandler.getInstance().getCountBottle());
        } else {
            UserOrderHandler.getInstance().updateDepositObject(0, TransactionHandler.getInstance().getCountBottle());
            UserOrderHandler.getInstance().updateDepositObject(1, TransactionHandler.getInstance().getCountCan());
        }
    }

    public void addErrorContainer(Integer returnCode, Containers containers) {
        addErrorContainer(returnCode, RejectReason.UNKNOWN, containers);
    }

    public void addErrorContainer(Integer returnCode, RejectReason rejectReason, Containers containers) {
        // The lock covers only posting the task; the delayed body runs 500 ms later on the main
        // looper without it.
        StatusLock.lock();
        try {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> {
                // The latest AI measurements, if present, are copied onto the container, and the
                // processor's container is cleared so it is not reused.
                Containers newContainers = AiDetectionProcessor.getInstance().getContainers();
                if (newContainers != null) {
                    containers.setAiY(newContainers.getAiY());
                    containers.setAiX(newContainers.getAiX());
                    containers.setLength(newContainers.getLength());
                    containers.setAiW(newContainers.getAiW());
                    containers.setAiH(newContainers.getAiH());
                    containers.setHeight(newContainers.getHeight());
                    AiDetectionProcessor.getInstance().setContainers(null);
                }
                containers.setWeight(WeightHandler.getInstance().getRealWeight());
                containers.setReturnCode(returnCode);
                // A null reason is recorded as UNKNOWN. A return code of 0 is changed to 9, so a
                // rejected container does not carry the accepted code.
                containers.setRejectReason((rejectReason == null ? RejectReason.UNKNOWN : rejectReason).forPosting());
                containers.setAccepted("N");
                containers.setMetalFrequency(metalFrequency);

                if (containers.getReturnCode() == 0) {
                    containers.setReturnCode(9);
                }
                setCpuUse(containers);
                // The container is saved before the weight handler stops and the transaction
                // records the rejected attempt.
                DataSourceOperator.getInstance().insertContainersToDb(containers);

                WeightHandler.getInstance().stop();
                TransactionHandler.getInstance().rejectAttempt(returnCode, containers);


            }, 500);
        } finally {
            StatusLock.unlock();
        }
    }

    //Get CPU and memory usage
    public static void setCpuUse(Containers containers) {
        // Returns without sampling when checkDisplayCPUUsage() is true. Otherwise the usage is
        // sampled on a new thread, logged, sent as an audit log and written to the container when
        // that thread finishes.
        if (HardwareSettingHandler.checkDisplayCPUUsage()) return;
        new Thread(() -> {
            LogHandler.d("[L88LogicHandler] setCpuUse....");
            double cpuUsage = DevManagerUtil.getZtlManager().getCPUUsage();
            double memoryUsage = DevManagerUtil.getZtlManager().getMemoryUsage();
            String npuUsage = DevManagerUtil.getZtlManager().getNpuUsage();
            double processCpuUsage = DevManagerUtil.getZtlManager().getProcessCpuUsage();
            L88ThrHttpMethods.getInstance().sendAuditLog("info", "cpuUsage:" + cpuUsage + " memoryUsage:" + memoryUsage + " npuUsage:" + npuUsage + " processCpuUsage:" + processCpuUsage, false);
            RvmLogger.i("cpuUsage:" + cpuUsage + " memoryUsage:" + memoryUsage + " npuUsage:" + npuUsage + " processCpuUsage:" + processCpuUsage);
            containers.setCpuUsage((int) Math.round(cpuUsage));
            containers.setMemoryUsage((int) Math.round(memoryUsage));
            containers.setNpuUsage(npuUsage);
            containers.setGpuUsage((int) Math.round(processCpuUsage));
        }).start();
    }

    //Update transaction records
    private void addPlasticCount(Containers containers) {
        // With fraud checking on, the container gets temporary status. Otherwise it gets normal
        // status, and the totals and bottle deposit count are updated.
        if (ClientConstant.IsNeedCheckFraud) {
            addTempStatus(containers);
        } else {
            addNormaltStatus(containers);
            addTotalPrice();
            if (!HardwareSettingHandler.disabledBarcodeDetection()){
                countPrintPrice();
            } else {
                UserOrderHandler.getInstance().updateDepositObject(0, TransactionHandler.getInstance().getCountBottle());
            }
        }
    }

    public ReentrantLock getStatusLock() {
        return StatusLock;
    }

    /**
     * Update transaction record status Normal status
     *
     * @param containers
     */
    private void addNormaltStatus(Containers containers) {
        // StatusLock is taken before the null check and released on both paths; a Throwable thrown
        // inside is rethrown after unlocking.
        StatusLock.lock();
        if (containers != null && containers.getBarcode() != null) {
            try {
                Containers newContainers = AiDetectionProcessor.getInstance().getContainers();
                if (newContainers != null) {
                    containers.setAiY(newContainers.getAiY());
                    containers.setAiX(newContainers.getAiX());
                    containers.setLength(newContainers.getLength());
                    containers.setAiW(newContainers.getAiW());
                    containers.setAiH(newContainers.getAiH());
                    containers.setHeight(newContainers.getHeight());
                    AiDetectionProcessor.getInstance().setContainers(null);
                }
                containers.setWeight(WeightHandler.getInstance().getRealWeight());
                containers.setMetalFrequency(metalFrequency);
                containers.setAccepted("Y");
                containers.setReturnCode(0);
                if (HardwareSettingHandler.disabledBarcodeDetection()) {
                    // Without barcode detection, the material is derived from metalFrequency:
                    // above 800 ALUMINIUM, 51 to 800 ICON, 50 or less PLASTIC. For example, 300
                    // gives ICON.
                    containers.setMaterial(metalFrequency > METAL_THRESHOLD ? (metalFrequency > 800 ? TransactionHandler.ALUMINIUM : TransactionHandler.ICON) : TransactionHandler.PLASTIC);
                }
                setCpuUse(containers);
                DataSourceOperator.getInstance().insertContainersToDb(containers);
                WeightHandler.getInstance().stop();
                TransactionHandler.getInstance().updateValidContainer(containers);
            } catch (Throwable e) {
                StatusLock.unlock();
                throw e;
            }
        }
        StatusLock.unlock();
    }

    /**
     * Update transaction record status Temporary status
     *
     * @param containers
     */
    private void addTempStatus(Containers containers) {
        RvmLogger.w("addTempStatus Start");
        // Used when fraud checking is on; unlike addNormaltStatus, the derived material is set
        // after the database insert.
        StatusLock.lock();
        if (containers != null && containers.getBarcode() != null) {
            try {
                Containers newContainers = AiDetectionProcessor.getInstance().getContainers();
                if (newContainers != null) {
                    containers.setAiY(newContainers.getAiY());
                    containers.setAiX(newContainers.getAiX());
                    containers.setLength(newContainers.getLength());
                    containers.setAiW(newContainers.getAiW());
                    containers.setAiH(newContainers.getAiH());
                    containers.setHeight(newContainers.getHeight());
                    AiDetectionProcessor.getInstance().setContainers(null);
                }
                containers.setWeight(WeightHandler.getInstance().getRealWeight());
                containers.setMetalFrequency(metalFrequency);
                containers.setAccepted("Y");
                containers.setReturnCode(0);
                setCpuUse(containers);
                DataSourceOperator.getInstance().insertContainersToDb(containers);
                if (HardwareSettingHandler.disabledBarcodeDetection()){
                    containers.setMaterial(metalFrequency > METAL_THRESHOLD ? (metalFrequency > 800 ? TransactionHandler.ALUMINIUM : TransactionHandler.ICON) : TransactionHandler.PLASTIC);
                }
                WeightHandler.getInstance().stop();
                TransactionHandler.getInstance().updateValidContainer(containers);
            } catch (Throwable e) {
                StatusLock.unlock();
                RvmLogger.w("addTempStatus End");
                throw e;
            }
        }
        StatusLock.unlock();
        RvmLogger.w("addTempStatus End");
    }

    public void addTotalPrice() {
        StatusLock.lock();
        try {
            // A null amount and a null container list are initialised first; the amount is then
            // replaced by the transaction's total.
            if (postingEntity.getVoucherAmount() == null) {
                postingEntity.setVoucherAmount(0.0);
            }
            if (postingEntity.getContainers() == null) {
                postingEntity.setContainers(new ArrayList<>());
            }
            postingEntity.setVoucherAmount(TransactionHandler.getInstance().getVoucherAmount());
        } finally {
            StatusLock.unlock();
        }
    }

    public void openPowerToStartScanner(boolean isScannerPowerOn) {
        // Switching on acts only on an off-to-on change with barcode checking enabled, and powers
        // both scanners. Switching off acts only on an on-to-off change, clears the power-on time
        // and sets isFirstPowerOn. The requested state is stored either way.
        if (isScannerPowerOn && !lastScannerPowerStatus && AppConfigHandler.getInstance().enabledBarcodeCheck()) {
            RvmLogger.i("[L88LogicHandler] Turn on scanner power");
            //use for multi scanner
            RvmHelper.getInstance().turnOnOrOffScannerPower(1, true);
            RvmHelper.getInstance().turnOnOrOffScannerPower(2, true);
            scannerPowerOnTime = System.currentTimeMillis();
        }
        if (!isScannerPowerOn && lastScannerPowerStatus) {
            RvmLogger.i("[L88LogicHandler] Turn off scanner power");
            RvmHelper.getInstance().turnOnOrOffScannerPower(1, false);
            RvmHelper.getInstance().turnOnOrOffScannerPower(2, false);
            scannerPowerOnTime = 0;
            isFirstPowerOn = true;
        }
        lastScannerPowerStatus = isScannerPowerOn;
    }

    public boolean isContinuousLoginToDeposit() {
        if (lastScannerPowerStatus) {
            // True once the scanner has been on for more than 3000 ms; false while it is off.
            return System.currentTimeMillis() - scannerPowerOnTime > 3000;
        }
        return false;
    }

    private void stopSendConsumer() {
        // The running flag is cleared first, so the consumer loop stops after the interrupt. join
        // waits at most 1000 ms, then the reference is dropped and the remaining messages
        // discarded.
        isConsumerRunning = false;
        if (sendConsumerThread != null && sendConsumerThread.isAlive()) {
            sendConsumerThread.interrupt(); // Interrupt blocking operations
            try {
                sendConsumerThread.join(1000); // Wait up to 1 second
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                RvmLogger.e("Failed to wait for send thread to exit", e);
            }
        }
        sendConsumerThread = null;
        sendQueue.clear(); // Clears remaining messages from the queue
    }

    private void handleQueuedMessage(String jsonMsg) {
        try {
            // Parses a message built by buildRejectMessage. A missing workflow becomes null, and
            // an unknown name makes valueOf throw, which the catch logs.
            JSONObject root = JSONObject.parseObject(jsonMsg);
            String workFlowStr = root.getString("workFlow");
            ClientConstant.WorkFlow workFlow = workFlowStr != null ? ClientConstant.WorkFlow.valueOf(workFlowStr) : null;
            int errorCode = root.getIntValue("errorCode");
            RejectReason rejectReason = RejectReason.fromName(root.getString("rejectReason"));
            boolean isReverse = root.getBooleanValue("reverseBelt");
            int newTimeout = root.getIntValue("newTimeout");
            root.getLongValue("timestamp");

            if (workFlow != null) {
                // The pending entry is removed before the reject is applied, so a later reject of
                // the same workflow can be queued.
                errorMessage.remove(workFlow.name());
            }
            SensorStatusListener.getInstance().stopDetection();
            FraudDetectionHandler.getInstance().stopFraudDetection();
            LogHandler.warn("[L88LogicHandler.handleQueuedMessage] doReject: " + workFlow + " code:" + errorCode + " reason:" + rejectReason);

            // The countdown comes from the message, and the reject workflow is applied through
            // setWorkFlowError, which is refused while the machine is locked.
            sysFlowDt = newTimeout;
            setWorkFlowError(workFlow);

            if (isReverse) {
                L88MotorHandler.getInstance().setActionForConveyorUnit(44);
            }

            // A failed container is recorded only when it has a barcode and no attempt exists for
            // its id yet.
            if (containers.getBarcode() != null && !TransactionHandler.getInstance().existAttempt(containers.getAttemptId())) {
                addErrorContainer(errorCode, rejectReason, containers);
            }
        } catch (Exception e) {
            RvmLogger.e("[handleQueuedMessage] message processing failed, content: " + jsonMsg + e);
        }
    }

    private void startSendConsumer() {
        // A running flag or a live thread means a consumer already exists, so no second one is
        // started.
        if (isConsumerRunning || (sendConsumerThread != null && sendConsumerThread.isAlive())) {
            RvmLogger.i("The sending thread is already running; there is no need to start it again");
            return;
        }
        isConsumerRunning = true;

        sendConsumerThread = new Thread(() -> {
            RvmLogger.i("Send consumer thread started");

            while (isConsumerRunning) {
                try {
                    // take blocks until a reject arrives. After handling it, the thread sleeps
                    // SEND_INTERVAL_MS, so successive rejects are applied at least that far apart.
                    String jsonMsg = sendQueue.take();
                    handleQueuedMessage(jsonMsg);
                    Thread.sleep(Constants.SEND_INTERVAL_MS);
                } catch (InterruptedException e) {
                    // An interrupt, as sent by stopSendConsumer, ends the loop; other exceptions
                    // are logged and the loop continues.
                    Thread.currentThread().interrupt();
                    RvmLogger.i("The consumer thread was interrupted");
                    break;
                } catch (Exception e) {
                    RvmLogger.e("Exception occurred while sending consumer thread", e);
                }
            }
            RvmLogger.i("The consumer thread has stopped");
            // Messages still queued when the loop ends are discarded.
            sendQueue.clear();
        }, "SerialSendConsumerThread");

        sendConsumerThread.start();
    }

    /**
     * Pure predicate for the photo-eye 4 stuck-container watchdog (see the
     * eye4BlockedSinceMs/eye4StuckLogged comment block): true when eye 4 is
     * blocked, eye 3 is free and eye 4 has been blocked for at least 3000 ms.
     */
    static boolean shouldSuppressNoBarcodeReject(boolean eye3Activated, boolean eye4Activated,
                                                 long eye4BlockedSinceMs, long nowMs) {
        // With eye 4 blocked, eye 3 free and blocking since 1000, now 4000 gives true (3000 ms)
        // and now 3999 gives false. Eye 3 blocked, eye 4 free or a start time of 0 gives false.
        if (eye3Activated || !eye4Activated) {
            return false;
        }
        if (eye4BlockedSinceMs == 0) {
            return false;
        }
        return nowMs - eye4BlockedSinceMs >= EYE4_STUCK_MS;
    }

    private static final class L88LogicHandlerHolder {
        /**
         * The single shared instance that getInstance returns.
         */
        static final L88LogicHandler ToDiLogicHandler = new L88LogicHandler();
    }
}
