package com.caltevex.velrabex.handler;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;
import com.caltevex.logger.Logger;
import com.caltevex.paymentterminal.PaymentTerminalFactory;
import com.caltevex.velrabex.ClientConstant;
import com.caltevex.velrabex.QrCode;
import com.caltevex.velrabex.activity.MainActivity;
import com.caltevex.velrabex.activity.Maintenance2Activity;
import com.caltevex.velrabex.entity.PostingEntity;
import com.caltevex.velrabex.handler.enums.Processing;
import com.caltevex.velrabex.handler.logic.BarcodeHandler;
import com.caltevex.velrabex.handler.logic.ClosedDoorHandler;
import com.caltevex.velrabex.handler.logic.CompactorLoadMonitor;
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
import com.caltevex.yyyiotlib.serial.callback.ControlCallBack;
import com.caltevex.yyyiotlib.serial.manager.CmdHelper;
import com.caltevex.yyyiotlib.serial.manager.helper.RvmHelper;
import com.serenegiant.utils.UIThreadHelper;

import eu.velrabex.base.logging.RvmLogger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.ReentrantLock;

import caltevex.velrabex.base.BaseActivity;
import caltevex.velrabex.base.common.Constants;
import caltevex.velrabex.base.entity.BarCodeInfo;
import caltevex.velrabex.base.entity.Containers;
import caltevex.velrabex.base.eventbus.BasicMessageEvent;
import caltevex.velrabex.base.websocket.core.WebSocketDataManager;

import org.apache.commons.lang3.math.NumberUtils;
import org.greenrobot.eventbus.EventBus;

public class L88LogicHandler implements IL88Logic {

    /**
     * Sorter target used for any detected metal.
     */
    private static int RIGHT_TRASH_BIN = 3;

    Gson gson = new Gson();
    private TextView tvBottleWeight;
    // 存储瓶子条码
    private String currentBottleBarCode = "";
    private int sorterActionCmd = SORTER_MIDDLE;
    private FragmentActivity mContext;
    private boolean isReceiveBottleSuccessLastTimes = false;
    private long scannerPowerOnTime = 0;
    private boolean lastScannerPowerStatus = false;
    private boolean isFirstPowerOn = true;

    // 条码扫描缓存
    Map<String, BarCodeInfo> barcodeScanCacheMap = new HashMap<>();
    private boolean isBottleDetecting = false;
    private boolean closeCheckDevice = false;
    private Processing processing = Processing.WAIT_LIGHT_SENSOR1;
    private long lastExecutionTime = 0;
    private final List<String> unIron = Arrays.asList("C", "G", "P"),
            Iron = Arrays.asList("A", "I", "M");
    /**
     * Queue of outgoing items; isConsumerRunning is volatile so that other threads see whether a
     * consumer is active.
     */
    private final BlockingQueue<String> sendQueue = new LinkedBlockingQueue<>();
    private volatile boolean isConsumerRunning = false;
    public static String dmCode = "";
    public final ReentrantLock workLock = new ReentrantLock();

    private final BarcodeHandler barcodeHandler = new BarcodeHandler(new BarcodeHandler.Listener() {
        @Override
        public void onResolvedBarcode(String barcode) {
            LogHandler.d("[L88LogicHandler.barcodeHandler] resolved barcode: " + barcode);
            // Resolved barcodes are acted on only during READY_ONE or READY_TWO; in any other flow
            // they are dropped without a log entry.
            checkBarcodeToProcessing(barcode);
        }

        @Override
        public void onResolvedDmCode(String dmCode) {
            LogHandler.d("[L88LogicHandler.barcodeHandler] resolved dmCode: " + dmCode);
            // The static dmCode keeps the last resolved value until another one replaces it.
            L88LogicHandler.dmCode = dmCode;
        }

        @Override
        public void onIgnoredInvalidCode(String value) {
            LogHandler.d("[L88LogicHandler.barcodeHandler] ignored invalid scanner value: " + value);
        }

        private void checkBarcodeToProcessing(String barcode) {
            // 仅在 READY_ONE/READY_TWO 流程中接收条码
            if (ClientConstant.currentWorkFlow == ClientConstant.WorkFlow.READY_ONE
                    || ClientConstant.currentWorkFlow == ClientConstant.WorkFlow.READY_TWO) {
                // The barcode is trimmed once here, and the same trimmed value goes to the event
                // bus and to the websocket.
                currentBottleBarCode = barcode.trim();
                // Set barcode
                EventBus.getDefault().post(new BasicMessageEvent(261, currentBottleBarCode));
                WebSocketDataManager.getInstance().sendBarcodeEntityData(currentBottleBarCode);
                // A resolved barcode sets the flow timer to 3000, presumably in ms like the other
                // timing fields.
                sysFlowDt = 3000;
            }
        }
    });

    ControlCallBack controlCallBack = new ControlCallBack() {  // 带有接收返回的回调接口

        @Override
        public void onResult(String data) {
            // 解析板卡返回的数据
            CmdResultEntity cmdResultEntity = gson.fromJson(data, CmdResultEntity.class);

            if (ClientConstant.isRunInMaintenanceModel) {
                // In maintenance mode only -55 gets extra handling; every parsed result is still
                // posted as event 16 for the maintenance screen, and normal flow processing is
                // skipped entirely.
                if (cmdResultEntity.getFunc_code() == -55) {
                    L88CheckStatusHandler.getInstance().checkLastLowerDoorStatus();
                    WebSocketDataManager.getInstance().sendLightEyeSensorData(CmdHelper.getInstance().getPeripheralStatusEntity());
                }
                EventBus.getDefault().post(new BasicMessageEvent(16, cmdResultEntity));
            } else {
                // 获取电机板反馈的数据 并进行逻辑处理
                int funcCode = cmdResultEntity.getFunc_code();
                switch (funcCode) {
                    // Function code 86 has no break, so after logging it runs the same display,
                    // timestamp and weight handling as code 3.
                    case 86:
                        LogHandler.d("[WeightHandler.handleWeightResult] nowWeight：" + NumberUtils.toInt(cmdResultEntity.getValue()));
                    case 3:
                        UIThreadHelper.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (tvBottleWeight != null)
                                    tvBottleWeight.setText("weight:" + NumberUtils.toInt(cmdResultEntity.getValue()) + "g");
                            }
                        });
                        L88CheckStatusHandler.getInstance().setLastWeightSensorReceiveTime(System.currentTimeMillis());
                        Integer nowWeight = NumberUtils.toInt(cmdResultEntity.getValue());
                        // Readings above 1000000 are dropped before they reach the init handler or
                        // WeightHandler, but the display and the sensor receive time are still
                        // updated above.
                        if (nowWeight > 1000000) break;
                        L88InitHandler.getInstance().setInitNowWeight(nowWeight);
                        WeightHandler.getInstance().handleWeightResult(nowWeight);
                        break;
                    case 5: // 重量传感器零点校准
                        WeightHandler.getInstance().zeroWeight();
                        L88InitHandler.getInstance().setInitNowWeight(0);
                        L88CheckStatusHandler.getInstance().setLastWeightSensorReceiveTime(System.currentTimeMillis());
                        break;
                    case 118: // 接收到扫码指令
                        LogHandler.i("[L88LogicHandler] QR-Code： " + maskQrCode(cmdResultEntity.getValue()));
                        String password = HardwareSettingHandler.getCleanerPassword();
                        String qrCodeString = cmdResultEntity.getValue().trim();
                        // Worker operation - Clean or empty
                        if (qrCodeString.length() >= 6 && qrCodeString.startsWith("EMPTY:") && qrCodeString.substring(6).equals(password)) {
                            LogHandler.d("[L88LogicHandler] QR-Code empty - open lower door");
                            RvmHelper.getInstance().openL88Door(1);
                        }
                        if (qrCodeString.length() >= 6 && qrCodeString.startsWith("CLEAN:") && qrCodeString.substring(6).equals(password)) {
                            openCleanDialog();
                        }
                        // The seal dialog receives every scanned QR value, whatever its prefix,
                        // before the prefix checks below.
                        ThrCustomDialog.getInstance().updateSealDialogValue(qrCodeString);

                        if (qrCodeString.length() >= 6 && qrCodeString.startsWith("USESEAL:") && qrCodeString.substring(8).equals("SEAL_CODE_PLACEHOLDER")) {
                            openSealDialog();
                        }
                        // When the machine is faulty or offline, only a QR code resolved locally
                        // with type 1 opens maintenance; the network validation path is skipped.
                        if (!L88CheckStatusHandler.getInstance().isMachineNormal() || !BaseActivity.isNetConnect()) {
                            QrCode qr = BackendRequestHandler.getInstance().qrCodeResult(cmdResultEntity.getValue().trim());
                            if (qr != null && qr.getType() == 1) {
                                AiCameraHandler.getInstance().onDestroy();
                                ClientConstant.isRunInMaintenanceModel = true;
                                ClientConstant.IsFirstLoginToDebug = true;
                                Intent intent = new Intent(mContext, Maintenance2Activity.class);
                                // mContext must be a MainActivity here, because the cast on the
                                // next line would otherwise throw ClassCastException.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                                mContext.startActivity(intent);
                                ((MainActivity) mContext).closeAllBannerHolders();
                            }
                        } else {
                            // A server-valid QR code starts request 3; otherwise, if card swiping
                            // is enabled, the same trimmed value is tried as a payment code.
                            if (BackendRequestHandler.getInstance().qrCodeIsValid(cmdResultEntity.getValue().trim())) {
                                BackendRequestHandler.getInstance().requestServerByID(3);
                            } else {
                                if (HardwareSettingHandler.getIsSwipeCardEnabled()) {
                                    PaymentTerminalFactory.getInstance().paymentValidate(cmdResultEntity.getValue().trim());
                                }
                            }
                        }
                        break;
                    case 87:  // 接收到满箱高度数据，计算填充率
                        // A non-numeric height value makes parseInt throw, and the exception is
                        // swallowed so that one bad reading is ignored without stopping callback
                        // handling.
                        try {
                            AppConfigHandler.getInstance().calculateFillLevel(cmdResultEntity.getBox_code(), Integer.parseInt(cmdResultEntity.getValue()));
                        } catch (Exception ignored) {

                        }
                        break;
                    case 111:// 接收到测距传感器的串口回应，进行相应的逻辑处理
                        // A fault reply from the rangefinder returns early, so the distance
                        // receive time is not refreshed and the sensor still looks silent to the
                        // status checks.
                        if (DeviceUtil.isRangefinderFaultCode(cmdResultEntity.getValue())) {
                            String data1 = cmdResultEntity.getValue();
                            // Box code 1 is the left sensor; any other box code is reported as the
                            // right sensor.
                            ClientConstant.FaultCode.Distance_Sensor_Failed_Code.setErrorMsgEn(cmdResultEntity.getBox_code() == 1 ? "left distance sensor error code:" + data1 : "right distance sensor error code:" + data1);
                            ClientConstant.FaultCode.Distance_Sensor_Failed_Code.setErrorMsgZh(cmdResultEntity.getBox_code() != 1 ? "right distance sensor error code:" + data1 :
                                    "left distance sensor error code:" + data1);
                            try {
                                L88CheckStatusHandler.getInstance().unShowErrorCode(ClientConstant.FaultCode.Distance_Sensor_Failed_Code);
                            } catch (Exception exception) {
                                RvmLogger.i("Distance measurement request error: " + JSON.toJSONString(exception));
                            }
                            return;
                        }
                        // 更新测距传感器的接收时间
                        if (HardwareSettingHandler.haveTwoBox()) {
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
                        // With barcode checking disabled, the raw value is still stored as the
                        // current barcode but is never resolved or posted.
                        if (!AppConfigHandler.getInstance().enabledBarcodeCheck()) {
                            LogHandler.warn("[L88LogicHandler] Please check the background configuration, barcode scanning is not enabled!");
                            currentBottleBarCode = cmdResultEntity.getValue().trim();
                            return;
                        }
                        // Scans outside READY_ONE and READY_TWO are dropped here;
                        // checkBarcodeToProcessing checks the flow again because resolution can
                        // finish later.
                        if (ClientConstant.currentWorkFlow != ClientConstant.WorkFlow.READY_ONE && ClientConstant.currentWorkFlow != ClientConstant.WorkFlow.READY_TWO) {
                            LogHandler.d("[L88LogicHandler] ignore barcode scanned: " + cmdResultEntity.getValue());
                            return;
                        }
                        LogHandler.info("[L88LogicHandler] new barcode scanned: " + cmdResultEntity.getValue());
                        barcodeHandler.onScannerValue(cmdResultEntity.getValue());
                        break;
                    // The order matters: the motherboard timestamp is set first, then fraud, lower
                    // door, sensor push and peripheral processing run on the same status snapshot.
                    case -55: // 主板状态数据
                        L88CheckStatusHandler.getInstance().setLastMotherBoardReceiveTime(System.currentTimeMillis());

                        // 检查光眼作弊
                        EyeLightHandler.getInstance().checkEyeLightFraud();

                        // 检查下门状态
                        L88CheckStatusHandler.getInstance().checkLastLowerDoorStatus();

                        // 推送光眼传感器数据
                        WebSocketDataManager.getInstance().sendLightEyeSensorData(CmdHelper.getInstance().getPeripheralStatusEntity());
                        // 处理外设状态
                        processPeripheralStatus();
                        break;
                    case 25011101:
                        L88CheckStatusHandler.getInstance().setOtherDevStatus(3, true);
                        LogHandler.info("[System] control board The metal detection board is successfully connected" + cmdResultEntity.getValue(), true);
                        break;
                    case 24120401:
                        processMeterDetectResult(cmdResultEntity.getValue());
                        break;
                    case 33:
                        //Get-Version
                        String[] versionSplit = cmdResultEntity.getValue().split("\\|");
                        Constants.MAC_ADDRESS = versionSplit[1];
                        L88CheckStatusHandler.getInstance().setLastMotherBoardReceiveTime(System.currentTimeMillis());
                        Constants.FIRMWARE_VERSION = versionSplit[0];
                        EventBus.getDefault().post(new BasicMessageEvent(15));
                        break;
                    case 119:
                        // After a motherboard reboot notice, the device id is requested again and
                        // the entrance is re-enabled.
                        RvmHelper.getInstance().getDevIdAndEnableEntrance(true, false);
                        Logger.e("motherboard reboot");
                        break;
                    case -70:
                        // Box code 2 carries the version of the second scan board; any other box
                        // code is stored as the primary scan board version.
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
            // Returns null for null input; for "EMPTY:1234" the result is "EMPTY:***", and a value
            // without ':' is logged unchanged.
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
            // A non-numeric value makes parseInt throw NumberFormatException, which is not caught
            // inside this method.
            int meterResult = Integer.parseInt(meterDetectRst);
            // A result of 0 only logs the removal and leaves metalFrequency and sorterActionCmd
            // unchanged.
            if (meterResult == 0) {
                LogHandler.info("[System] detected metal removal.", false);
            } else {
                metalFrequency = meterResult;
                // 1 to 799 is logged as iron, and anything else non-zero, including negatives, as
                // aluminum; both route to RIGHT_TRASH_BIN.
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
            // Code 111115 shows the message and restarts the app 2000 ms later on the main looper,
            // which leaves time for the message to appear.
            if (code == 111115) {
                EventBus.getDefault().post(new BasicMessageEvent(38, message));
                handler.postDelayed(() -> {
                    DeviceUtil.restartApp(mContext, "Firmware download complete, restarting app");
                }, 2000);
            }
            if (code == 111111) {
                EventBus.getDefault().post(new BasicMessageEvent(38, message));
            }
            // Code 35 carries upgrade progress, which is prefixed before it is shown.
            if (code == 35) {
                EventBus.getDefault().post(new BasicMessageEvent(38, "[Firmware Upgrade] Current progress: " + message));
            }
        }
    };

    /**
     * Last non-zero metal detector reading; it is kept across bottles until the next non-zero
     * result.
     */
    private int metalFrequency = 0;
    private int lastConveyorUnitStatus = 0;
    private long idleConveyorStartTime = 0L;
    boolean upperDoorClosed = true;
    boolean lowerDoorClosed = true;
    boolean isSuccessful = true;
    boolean finishCloseDoor = true;
    int sysFlowDt = 0;
    int sysLightSensor1Dt = 0;
    boolean isCompressing = false;
    boolean sensor4SeenDuringSensor3 = false;
    private volatile long lastCompactorProbeTime = 0L;
    private volatile long compactorLowSinceMs = 0L;
    private volatile boolean compactorStallLogged = false;
    private volatile int compactorRestartAttempts = 0;
    private volatile long lastCompactorRestartMs = 0L;
    private volatile boolean compactorFaultEscalated = false;
    private volatile long compactorRunStartMs = 0L;
    private volatile long compactorRefreshGraceUntilMs = 0L;
    private volatile boolean compactorCommandedOn = false;
    private volatile long compactorIdleSinceMs = 0L;
    private final CompactorLoadMonitor compactorLoadMonitor = new CompactorLoadMonitor();
    private volatile int compactorIdleMin = 0;
    private volatile int compactorIdleMax = 0;
    private Integer VoucherContainer = 0;
    private Integer BarcodeContainer = 0;
    private Integer RejectedContainer = 0;
    /**
     * Bound to the main looper, so delayed tasks posted here run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    // 关门任务：通过4号光眼关门后检查堵门与作弊
    private final Runnable closeDoorTask = new Runnable() {
        @Override
        public void run() {
            LogHandler.debug("[L88LogicHandler] run closeDoorTask");
            // Both flags are cleared before the close starts; finishCloseDoor is set true again on
            // every completion path.
            isCloseDoor = false;
            finishCloseDoor = false;
            EyeLightHandler.getInstance().closeDoorBy4EyeLight(() -> {
                LogHandler.debug("[L88LogicHandler] door close... checkBlockedDoor");
                if (HardwareSettingHandler.checkBlockedDoor()) {
                    // This sleep blocks whichever thread runs the eye-4 callback for 600 ms before
                    // the blocked-door check starts.
                    SystemClock.sleep(600L);
                    ClosedDoorHandler.getInstance().checkBlockedDoor(() -> {
                        finishCloseDoor = true;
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
                        // A blocked door rejects the valid container and ends the flow as
                        // DOOR_BLOCKED with OTHER_ERROR.
                        TransactionHandler.getInstance().rejectValidContainer();
                        L88LogicHandler.getInstance().doReject(ClientConstant.WorkFlow.DOOR_BLOCKED,
                                TransactionHandler.OTHER_ERROR.intValue());
                        FraudDetectionHandler.getInstance().stopFraudDetection();
                    });
                } else if (AppConfigHandler.getInstance().enabledAiCheck()) {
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
    private volatile boolean stopTrackCountdownRequested = false;
    private int eye4outCounter = 0;

    // ------------------------------------ Business Process --------------------------------------
    Map<String, Object> errorMessage = new ConcurrentHashMap<>();
    private final Map<String, Long> lastRejectTimeMap = new ConcurrentHashMap<>();
    private volatile boolean binFullEndTriggered = false;
    private long lastOpenTime = 0;        // Record the last door opening time
    private boolean isCloseDoor = false;               // The door is closed flag bit
    private Integer countTask = 0;
    private List<String> monitorImg = new ArrayList<>();
    Containers containers = new Containers();
    PostingEntity postingEntity = new PostingEntity();
    Integer minWeight = 0;
    Integer maxWeight = 50;
    Integer minLength = 0;
    Integer maxLength = 500;
    Integer minHeight = 0;
    Integer maxHeight = 500;
    /**
     * 0 means eye 4 is not currently blocked; eye4StuckLogged limits the stuck event to one log
     * per blocking period.
     */
    private long eye4BlockedSinceMs = 0L;   // 4号眼遮挡开始时间戳(ms)
    private boolean eye4StuckLogged = false; // 是否已为本次遮挡周期记录过卡死事件
    public final ReentrantLock StatusLock = new ReentrantLock();

    public L88LogicHandler() {
    }
}
