package com.caltevex.velrabex.handler;
import android.os.Handler;
import android.os.Looper;
import com.alibaba.fastjson.JSONObject;
import com.caltevex.velrabex.ClientConstant;
import com.caltevex.velrabex.entity.PostingEntity;
import com.caltevex.velrabex.handler.logic.EyeLightHandler;
import com.caltevex.velrabex.handler.logic.FraudDetectionHandler;
import com.caltevex.velrabex.handler.logic.HardwareSettingHandler;
import com.caltevex.velrabex.handler.logic.LogHandler;
import com.caltevex.velrabex.handler.logic.RejectReason;
import com.caltevex.velrabex.handler.logic.TransactionHandler;
import com.caltevex.velrabex.handler.logic.WeightHandler;
import com.caltevex.velrabex.http.out.L88ThrHttpMethods;
import com.caltevex.velrabex.utils.AiDetectionProcessor;
import com.caltevex.velrabex.utils.DeviceUtil;
import com.caltevex.velrabex.utils.SensorStatusListener;
import com.caltevex.yyyiotlib.entity.PeripheralStatusEntity;
import com.caltevex.yyyiotlib.serial.manager.CmdHelper;
import com.caltevex.yyyiotlib.serial.manager.helper.RvmHelper;

import eu.velrabex.base.logging.RvmLogger;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.locks.ReentrantLock;
import caltevex.velrabex.base.common.Constants;
import caltevex.velrabex.base.entity.Containers;
import caltevex.velrabex.base.eventbus.BasicMessageEvent;
import caltevex.velrabex.base.strategy.DevManagerUtil;
import caltevex.velrabex.base.utils.DataSourceOperator;
import caltevex.velrabex.base.websocket.core.WebSocketDataManager;
import org.greenrobot.eventbus.EventBus;

public class L88LogicHandler implements IL88Logic {
    private static int SORTER_MIDDLE = 2;
    private String currentBottleBarCode = "";
    private int aiResult = -1;
    private int sorterActionCmd = SORTER_MIDDLE;
    //stay-on-belt: last time the conveyor was run forward
    //(at most once every 500 ms)
    private long lastStayOnBeltForwardMs = 0;
    private long scannerPowerOnTime;
    private boolean lastScannerPowerStatus;
    private boolean isFirstPowerOn;
    boolean isSuccessful;
    private final BlockingQueue<String> sendQueue;
    private volatile boolean isConsumerRunning;
    private Thread sendConsumerThread;
    int sysFlowDt;
    Map<String, Object> errorMessage;
    public static double speed = 450;
    Containers containers;
    PostingEntity postingEntity;
    Integer minLength;
    private int metalFrequency;

    //photo-eye 4 "stuck" watchdog (checkIfObjectStayOnBelt):
    //a container wedged in the door keeps eye 4 blocked while eye 3 is already
    //free; once that lasts 3000 ms or more the no-barcode reject is suppressed
    //until eye 4 clears.
    private long eye4BlockedSinceMs = 0;
    private boolean eye4StuckLogged = false;

    public final ReentrantLock StatusLock;

    /**
     * Runs on each status poll. A null status snapshot skips the tick, so the eye-4 timer neither
     * starts nor resets on that tick.
     */
    private void checkIfObjectStayOnBelt() {
        PeripheralStatusEntity peripheralStatusEntity = CmdHelper.getInstance().getPeripheralStatusEntity();
        if (peripheralStatusEntity == null) return;
        //stuck-container watchdog bookkeeping (see eye4BlockedSinceMs above)
        if (peripheralStatusEntity.isLightSensor4Activated()) {
            // Record only the first tick of a blocked period, so the elapsed time counts from when
            // eye 4 first became blocked.
            if (eye4BlockedSinceMs == 0) {
                eye4BlockedSinceMs = System.currentTimeMillis();
            }
        } else {
            // Zero is the "not blocked" sentinel that shouldSuppressNoBarcodeReject checks.
            // Clearing the logged flag lets the next stuck period log once again.
            eye4BlockedSinceMs = 0;
            eye4StuckLogged = false;
        }

        // Object at the entry eyes (1 or 2). The belt is run forward only while eyes 3 and 4 are
        // both free, so nothing already further along is pushed.
        if (peripheralStatusEntity.isLightSensor1Activated() || EyeLightHandler.eye2Activated(peripheralStatusEntity)) {
            if (!peripheralStatusEntity.isLightSensor3Activated() && !peripheralStatusEntity.isLightSensor4Activated()) {
                sysFlowDt = 3000;
                //Throttle the forward run to once per 500 ms
                long now = System.currentTimeMillis();
                // For example, with the last run at 10000 ms, a poll at 10400 ms is skipped and
                // one at 10500 ms runs the belt again.
                if (now - lastStayOnBeltForwardMs >= 500) {
                    lastStayOnBeltForwardMs = now;
                    L88MotorHandler.getInstance().setActionForConveyorUnit(4);
                }
            }
        } else if (peripheralStatusEntity.isLightSensor3Activated() || peripheralStatusEntity.isLightSensor4Activated()) {
            /**
             * 超过时间 或者 条码未检测到
             */
            sysFlowDt = 3000;
            // Eye 3 or 4 is blocked while the entry is free. This is a reject for no barcode
            // unless eye 4 has been held alone for 3000 ms or more.
            if (shouldSuppressNoBarcodeReject(peripheralStatusEntity.isLightSensor3Activated(),
                    peripheralStatusEntity.isLightSensor4Activated(), eye4BlockedSinceMs,
                    System.currentTimeMillis())) {
                // Log once per stuck period. The flag is cleared only when eye 4 clears.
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



    /**
     * Records a reject attempt first, so its attempt id exists for the AI image before the reject
     * flow starts.
     */
    public void rejectNoBarcode() {
        containers = TransactionHandler.getInstance().addRejectOther("BARCODE NOT DETECTED");
        //Allowing ai identification for scanning code failure scenarios
        AiCameraHandler.getInstance().createAttemptImage(containers.getAttemptId());
        doReject(ClientConstant.WorkFlow.REJECT_OTHER, TransactionHandler.INVALID_BARCODE);
    }

    /**
     * Reverses the belt while anything is still on eyes 2, 3 or 4. The reset below runs only after
     * sysFlowDt has counted down to 0.
     */
    private void processObjectReject(boolean isReverse) {
        PeripheralStatusEntity peripheralStatusEntity = CmdHelper.getInstance().getPeripheralStatusEntity();
        if (peripheralStatusEntity.isLightSensor3Activated() || EyeLightHandler.eye2Activated(peripheralStatusEntity) || peripheralStatusEntity.isLightSensor4Activated()) {
            L88MotorHandler.getInstance().setActionForConveyorUnit(44);
        }


        if (sysFlowDt == 0) {
            // Reset the per-container state so the next container starts from the middle sorter
            // and zero metal frequency.
            sorterActionCmd = SORTER_MIDDLE;
            metalFrequency = 0;
            if (isReverse) {
                isSuccessful = false;
                handleCloseDoorAfter4(500);
            }
            setWorkFlow(ClientConstant.WorkFlow.WAIT_PICK_UP);
            //clear the barcode
            currentBottleBarCode = "";
            // Clear the barcode on both the UI event bus and the websocket, so no stale barcode
            // stays shown.
            EventBus.getDefault().post(new BasicMessageEvent(261, "barcode:"));
            WebSocketDataManager.getInstance().sendBarcodeEntityData("");

            stopActionForConveyorUnit();
        }
    }

    /**
     * Stops the conveyor while the AI result for a short container (< 250) is still pending.
     */
    private void stopBeforeSmallAiResult() {
        // An aiResult of -1 means the AI result is still pending. Only containers with minLength
        // below 250 are held for it.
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
        // Delay priority: AI x position, then a 1200 ms fallback when there are no containers,
        // then the AI length, then the scanned max length. Every computed path adds 300 ms.
        Containers aiContainers = AiDetectionProcessor.getInstance().getContainers();

        // 优先使用 aiX 计算(如果有有效值)
        if (aiContainers != null && aiContainers.getAiX() != null && aiContainers.getAiX() > 0) {
            // 计算距离出口的剩余像素
            int pixelsToEnd = AiCameraHandler.DEFAULT_PREVIEW_WIDTH - aiContainers.getAiX();
            // An aiX at or past the preview width means the object is already at the exit, so only
            // the 300 ms margin is used.
            if (pixelsToEnd > 0) {
                // Pixels are converted to millimetres by aiWidthRatio. The travel time then
                // follows from the belt speed (450 by default).
                double distanceMm = pixelsToEnd * Constants.aiWidthRatio;
                sysFlowDt = (int) DeviceUtil.calculateTime(speed, distanceMm) + 300;
            } else {
                sysFlowDt = 300;
            }
            LogHandler.debug("[L88LogicHandler] closeByLength: aiX=" + aiContainers.getAiX() + "px pixelsToEnd=" + pixelsToEnd + " -> sysFlowDt: " + sysFlowDt + "ms");
        } else if (containers == null) {
            sysFlowDt = 1200;
        } else if (aiContainers != null && aiContainers.getLength() != null) {// use ai container's length
            // Short containers (minLength 250 or less) get 120 extra mm of travel added to their
            // length.
            if (minLength <= 250) {
                sysFlowDt = (int) DeviceUtil.calculateTime(speed, aiContainers.getLength() + 120) + 300;
            } else {
                sysFlowDt = (int) DeviceUtil.calculateTime(speed, aiContainers.getLength()) + 300;
            }
            LogHandler.debug("[L88LogicHandler] closeByLength (length-based): " + aiContainers.getLength() + "mm -> sysFlowDt: " + sysFlowDt + "ms");
        } else {//use the scanned max length
            // With no scanned length, the fixed 1200 ms fallback is used.
            if (containers.getLengthMax() == null) {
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


    /**
     * With exactly one rubbish type, only slot 0 (bottles) is updated. Otherwise slot 1 also gets
     * the can count.
     */
    void countPrintPrice() {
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

    /**
     * The lock is held only while posting the task. The record is completed 500 ms later on the
     * main looper, outside the lock. Delaying lets the weight and AI readings settle.
     */
    public void addErrorContainer(Integer returnCode, RejectReason rejectReason, Containers containers) {
        StatusLock.lock();
        try {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> {
                // The AI snapshot is consumed and set to null, so the next container cannot reuse
                // these dimensions.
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
                containers.setRejectReason((rejectReason == null ? RejectReason.UNKNOWN : rejectReason).forPosting());
                containers.setAccepted("N");
                containers.setMetalFrequency(metalFrequency);

                // A rejected record never keeps return code 0, since 0 marks an accepted container
                // in addNormaltStatus. It is stored as 9 instead.
                if (containers.getReturnCode() == 0) {
                    containers.setReturnCode(9);
                }
                setCpuUse(containers);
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
        // When fraud checking is on, the container is only recorded, and the totals and deposit
        // counts are left untouched here.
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
        // The lock is released exactly once on every path: either in the catch before rethrowing,
        // or after the block. A container that is null or has no barcode only takes and releases
        // the lock.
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
                    // The material comes from metal frequency only when barcode detection is off.
                    // Above 800 it is ALUMINIUM, from 51 to 800 it is ICON, and 50 or less it is
                    // PLASTIC.
                    containers.setMaterial(metalFrequency > 50 ? (metalFrequency > 800 ? TransactionHandler.ALUMINIUM : TransactionHandler.ICON) : TransactionHandler.PLASTIC);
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
        // Same lock discipline as addNormaltStatus. Here the material is set after the database
        // insert.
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
                    containers.setMaterial(metalFrequency > 50 ? (metalFrequency > 800 ? TransactionHandler.ALUMINIUM : TransactionHandler.ICON) : TransactionHandler.PLASTIC);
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
            if (postingEntity.getVoucherAmount() == null) {
                postingEntity.setVoucherAmount(0.0);
            }
            if (postingEntity.getContainers() == null) {
                postingEntity.setContainers(new ArrayList<>());
            }
            // This overwrites any stored voucher amount with the transaction's current total. The
            // null checks above only make sure the fields are set.
            postingEntity.setVoucherAmount(TransactionHandler.getInstance().getVoucherAmount());
        } finally {
            StatusLock.unlock();
        }
    }

    public void openPowerToStartScanner(boolean isScannerPowerOn) {
        // Acts only on changes in state. Power on happens only on a false-to-true change with
        // barcode checking enabled, and both scanners (1 and 2) are switched together.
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
        // The status is updated even when the power-on was skipped, so the next power-on needs a
        // true-to-false-to-true cycle.
        lastScannerPowerStatus = isScannerPowerOn;
    }

    public boolean isContinuousLoginToDeposit() {
        if (lastScannerPowerStatus) {
            // True only once the scanner has been on for more than 3000 ms.
            return System.currentTimeMillis() - scannerPowerOnTime > 3000;
        }
        return false;
    }

    private void stopSendConsumer() {
        isConsumerRunning = false;
        if (sendConsumerThread != null && sendConsumerThread.isAlive()) {
            // Interrupting wakes the consumer from a blocking take(). The join is bounded, so the
            // stop cannot hang past 1 second.
            sendConsumerThread.interrupt(); // Interrupt blocking operations
            try {
                sendConsumerThread.join(1000); // Wait up to 1 second
            } catch (InterruptedException e) {
                // Restore the interrupt flag for the calling thread.
                Thread.currentThread().interrupt();
                RvmLogger.e("Failed to wait for send thread to exit", e);
            }
        }
        sendConsumerThread = null;
        sendQueue.clear(); // Clears remaining messages from the queue
    }

    private void handleQueuedMessage(String jsonMsg) {
        try {
            // The fastjson primitive getters return 0 or false for missing keys. An unknown
            // workFlow name makes valueOf throw, which is caught below and logged.
            JSONObject root = JSONObject.parseObject(jsonMsg);
            String workFlowStr = root.getString("workFlow");
            ClientConstant.WorkFlow workFlow = workFlowStr != null ? ClientConstant.WorkFlow.valueOf(workFlowStr) : null;
            int errorCode = root.getIntValue("errorCode");
            RejectReason rejectReason = RejectReason.fromName(root.getString("rejectReason"));
            boolean isReverse = root.getBooleanValue("reverseBelt");
            int newTimeout = root.getIntValue("newTimeout");
            root.getLongValue("timestamp");

            if (workFlow != null) {
                errorMessage.remove(workFlow.name());
            }
            SensorStatusListener.getInstance().stopDetection();
            FraudDetectionHandler.getInstance().stopFraudDetection();
            LogHandler.warn("[L88LogicHandler.handleQueuedMessage] doReject: " + workFlow + " code:" + errorCode + " reason:" + rejectReason);

            sysFlowDt = newTimeout;
            setWorkFlowError(workFlow);

            if (isReverse) {
                L88MotorHandler.getInstance().setActionForConveyorUnit(44);
            }

            // The error record is added only once per attempt. An attempt already known to
            // TransactionHandler is not recorded again.
            if (containers.getBarcode() != null && !TransactionHandler.getInstance().existAttempt(containers.getAttemptId())) {
                addErrorContainer(errorCode, rejectReason, containers);
            }
        } catch (Exception e) {
            RvmLogger.e("[handleQueuedMessage] message processing failed, content: " + jsonMsg + e);
        }
    }

    private void startSendConsumer() {
        // Guards against a second consumer thread taking from the same queue.
        if (isConsumerRunning || (sendConsumerThread != null && sendConsumerThread.isAlive())) {
            RvmLogger.i("The sending thread is already running; there is no need to start it again");
            return;
        }
        isConsumerRunning = true;

        sendConsumerThread = new Thread(() -> {
            RvmLogger.i("Send consumer thread started");

            while (isConsumerRunning) {
                try {
                    String jsonMsg = sendQueue.take();
                    handleQueuedMessage(jsonMsg);
                    // Paces the handling of messages by SEND_INTERVAL_MS.
                    Thread.sleep(Constants.SEND_INTERVAL_MS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    RvmLogger.i("The consumer thread was interrupted");
                    break;
                } catch (Exception e) {
                    RvmLogger.e("Exception occurred while sending consumer thread", e);
                }
            }
            RvmLogger.i("The consumer thread has stopped");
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
        // Suppression needs eye 4 blocked with eye 3 free. For example, blocked since 10000 ms,
        // now 13000 ms gives true, and now 12999 ms gives false.
        if (eye3Activated || !eye4Activated) {
            return false;
        }
        // Zero means no blocked period has started yet.
        if (eye4BlockedSinceMs == 0) {
            return false;
        }
        return nowMs - eye4BlockedSinceMs >= 3000;
    }

    /**
     * Holder idiom: the instance is created on first access to this class, and the JVM class
     * initialization makes that creation thread-safe.
     */
    private static final class L88LogicHandlerHolder {
        static final L88LogicHandler ToDiLogicHandler = new L88LogicHandler();
    }
}
