package com.caltevex.velrabex.handler;

import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.caltevex.logger.Logger;
import com.caltevex.velrabex.ClientConstant;
import com.caltevex.velrabex.activity.MainActivity;
import com.caltevex.velrabex.dialog.MachineClearingFragment;
import com.caltevex.velrabex.handler.enums.Processing;
import com.caltevex.velrabex.handler.logic.AiBarcodeFraudHandler;
import com.caltevex.velrabex.handler.logic.BarcodeHandler;
import com.caltevex.velrabex.handler.logic.L88InitHandler;
import com.caltevex.velrabex.handler.logic.LogHandler;
import com.caltevex.velrabex.handler.logic.MachineLockState;
import com.caltevex.velrabex.handler.logic.TransactionHandler;
import com.caltevex.velrabex.handler.thirdpary.ThrCustomDialog;
import com.caltevex.velrabex.handler.thirdpary.ThrTransactionHandler;
import com.caltevex.velrabex.handler.thirdpary.UseSealDialog;
import com.caltevex.velrabex.http.out.L88ThrHttpMethods;
import com.caltevex.velrabex.utils.ZTL_YoloV8_app;
import com.caltevex.yyyiotlib.entity.PeripheralStatusEntity;
import com.caltevex.yyyiotlib.serial.callback.ControlCallBack;
import com.caltevex.yyyiotlib.serial.manager.CmdHelper;

import eu.velrabex.base.logging.RvmLogger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import caltevex.velrabex.base.common.Constants;
import caltevex.velrabex.base.entity.BarCodeInfo;
import caltevex.velrabex.base.entity.Containers;
import caltevex.velrabex.base.eventbus.BasicMessageEvent;
import caltevex.velrabex.base.http.subscribers.ProgressSubscriber;
import caltevex.velrabex.base.http.subscribers.SubscriberOnNextListener2;
import caltevex.velrabex.base.utils.DataSourceOperator;
import org.greenrobot.eventbus.EventBus;

public class L88LogicHandler implements IL88Logic {

    public static String dmCode = "";

    Gson gson = new Gson();
    private FragmentActivity mContext;

    // ---- Centralized lock: see MachineLockState.java ----
    private final MachineLockState lockState = new MachineLockState();

    private String currentBottleBarCode = "";

    private int weightStatus = -1;

    private int aiResult = -1;

    private int sorterActionCmd = SORTER_MIDDLE;

    private long lastStayOnBeltForwardMs = 0;

    private HashMap<String, String> machineStatus = new HashMap<>();

    public HashMap<String, String> getMachineStatus() {
        return machineStatus;
    }

    private boolean isReceiveBottleSuccessLastTimes;

    private String sorterPictureOrderId;

    private long scannerPowerOnTime;

    private boolean lastScannerPowerStatus;

    private boolean isFirstPowerOn;

    public Map<String, BarCodeInfo> getBarcodeScanCacheMap() {
        return barcodeScanCacheMap;
    }

    Map<String, BarCodeInfo> barcodeScanCacheMap;
    private boolean isBottleDetecting;

    private boolean closeCheckDevice;

    private Processing processing;

    private long lastExecutionTime;

    private final List<String> unIron;

    private final List<String> Iron;

    private final BlockingQueue<String> sendQueue;

    /**
     * Whether the background send consumer is running
     */
    private volatile boolean isConsumerRunning;

    private Thread sendConsumerThread;

    /**
     * Guards workflow changes
     */
    public final ReentrantLock workLock;

    private TextView tvBottleWeight;

    private final BarcodeHandler barcodeHandler;

    ControlCallBack controlCallBack;

    private int metalFrequency;

    private int lastConveyorUnitStatus;

    private long idleConveyorStartTime;

    boolean upperDoorClosed;

    boolean lowerDoorClosed;

    // Bridge state between the sensor 3 and sensor 4 handling; reset in clearData().
    boolean sensor4SeenDuringSensor3;

    /**
     * Epoch ms when current compaction started. 0 = idle.
     * Reset to 0 when a door is opened during a deposit.
     */
    private volatile long compactorRunStartMs = 0L;

    private Integer VoucherContainer;

    private Integer BarcodeContainer;

    private Integer RejectedContainer;

    Map<String, Object> errorMessage;

    Containers containers;

    private static final class L88LogicHandlerHolder {
        static final L88LogicHandler ToDiLogicHandler = new L88LogicHandler();
    }

    public Gson getGson() {
        return gson;
    }

    public FragmentActivity getMContext() {
        return mContext;
    }

    public void lockMachine(MachineLockState.Reason reason) {
        // Logs and notifies only when lock() returns true, so repeating a reason that is already
        // held posts no second event.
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

    public void unlockMachine(MachineLockState.Reason reason) {
        // Releasing a reason that is not held posts nothing; the overlay stays until the last
        // change that lock state reports.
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
        List<ClientConstant.FaultCode> faults = displayedFaults();
        // A single fault yields an empty list, so rows appear only when two or more faults are
        // active; for example DOOR_OPEN plus FULL gives two rows.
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

    static List<ClientConstant.FaultCode> collectDisplayedFaults(ClientConstant.FaultCode explicitFault,
                                                                 Collection<MachineLockState.Reason> activeReasons) {
        List<ClientConstant.FaultCode> faults = new ArrayList<>();
        // The explicit fault comes first so it leads the displayed list; NO_ERROR and null add
        // nothing.
        if (explicitFault != null && explicitFault != ClientConstant.FaultCode.NO_ERROR) {
            faults.add(explicitFault);
        }
        if (activeReasons != null) {
            for (MachineLockState.Reason reason : activeReasons) {
                ClientConstant.FaultCode fault = faultForLockReason(explicitFault, reason);
                // Deduplicates: a REMOTE lock while MACHINE_MAINTENANCE is the explicit fault maps
                // to the same code and is not listed twice.
                if (fault != ClientConstant.FaultCode.NO_ERROR && !faults.contains(fault)) {
                    faults.add(fault);
                }
            }
        }
        return faults;
    }

    static ClientConstant.FaultCode faultForLockReason(ClientConstant.FaultCode explicitFault,
                                                       MachineLockState.Reason reason) {
        switch (reason) {
            case DOOR:
                return ClientConstant.FaultCode.DOOR_OPEN;
            case FULL_BIN:
                return ClientConstant.FaultCode.FULL;
            case REMOTE:
                // REMOTE reports maintenance only when the explicit fault already says so; any
                // other explicit fault, or none, reports MACHINE_DISABLE.
                return explicitFault == ClientConstant.FaultCode.MACHINE_MAINTENANCE
                        ? ClientConstant.FaultCode.MACHINE_MAINTENANCE
                        : ClientConstant.FaultCode.MACHINE_DISABLE;
            // Lock reasons with no matching fault map to NO_ERROR, which collectDisplayedFaults
            // skips.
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
        MachineLockState.Reason reason = lockState.primaryReason();
        // A null primary reason means no lock is held.
        if (reason == null) return ClientConstant.FaultCode.NO_ERROR;
        return faultForLockReason(ClientConstant.MACHINE_FAULT_CODE, reason);
    }

    /** Walks up the stack to give the lock a useful "who" for the diagnostic
     *  log (the first non-L88LogicHandler frame). */
    private static String caller() {
        // The stack also holds getStackTrace and caller itself; frames from java., dalvik. and
        // classes ending in L88LogicHandler are skipped so the first outside caller is reported.
        for (StackTraceElement e : Thread.currentThread().getStackTrace()) {
            String c = e.getClassName();
            if (c.startsWith("java.") || c.startsWith("dalvik.")) continue;
            if (c.endsWith("L88LogicHandler")) continue;
            // Formats the frame as SimpleClassName.method:line, for example
            // "MainActivity.onResume:120".
            return e.getClassName().substring(e.getClassName().lastIndexOf('.') + 1)
                    + "." + e.getMethodName() + ":" + e.getLineNumber();
        }
        // Reached only when every frame was skipped.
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
        return isBottleDetecting || isFinishingDeposit();
    }

    /**
     * True while the current workflow is one of the states that finish the
     * current deposit (finish, printing, donating).
     */
    public boolean isFinishingDeposit() {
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
        // Never returns null: callers get an empty entity when no peripheral status has been
        // received yet.
        PeripheralStatusEntity temp = CmdHelper.getInstance().getPeripheralStatusEntity();
        if (temp == null) {
            temp = new PeripheralStatusEntity();
        }
        return temp;
    }

    public void changeProcessing(Processing processing) {
        // this.processing.toString() throws if no processing has been set yet.
        LogHandler.debug("[L88LogicHandler] change processing: "
                + this.processing.toString() + " -> " + processing.toString());
        this.processing = processing;
        // Mirrors the value into RvmLogger so later log lines carry the current processing.
        RvmLogger.setProcessing(String.valueOf(processing));
    }

    public ReentrantLock getWorkLock() {
        return workLock;
    }

    public void setWorkFlow(String s, ClientConstant.WorkFlow flow) {
        LogHandler.debug("[L88LogicHandler.setWorkFlow] new workflow on: " + s);
        setWorkFlow(flow);
    }

    /**
     * Whether switching from {@code current} to {@code next} restores the login
     * buttons: only when the machine is not locked, the target is WELCOME and
     * the workflow being left is out-of-service.
     */
    static boolean restoresLoginButtons(ClientConstant.WorkFlow current, ClientConstant.WorkFlow next, boolean locked) {
        // Login buttons come back only on an unlocked return to WELCOME from a fault or
        // printing-error workflow.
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
        // Re-entering the same workflow does not post the hide event again.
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
        // A workflow counts as a fault workflow when it is one of the values in faultCodeMap.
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
            // The && binds tighter than ||: a lock blocks only non-fault targets, while
            // maintenance mode blocks every target, fault workflows included.
            if (isLockMachine() && !ClientConstant.faultCodeMap.containsValue(workFlow) || ClientConstant.isRunInMaintenanceModel) {
                return;
            }
            LogHandler.debug("[L88LogicHandler] change workflow: " + ClientConstant.currentWorkFlow + " => " + workFlow);
            // Both login-button checks run before currentWorkFlow is overwritten below, because
            // each compares the workflow being left with the target.
            if (restoresLoginButtons(ClientConstant.currentWorkFlow, workFlow, isLockMachine())) {
                LogHandler.info("[L88LogicHandler.setWorkFlow] back to the start screen from "
                        + ClientConstant.currentWorkFlow + " — restoring the login buttons");
                EventBus.getDefault().post(new BasicMessageEvent(28, 0));
            }

            // onWelcomeReached fires only on the transition into WELCOME, not when WELCOME is set
            // again while already showing.
            if (workFlow == ClientConstant.WorkFlow.WELCOME
                    && ClientConstant.currentWorkFlow != ClientConstant.WorkFlow.WELCOME) {
                ThrTransactionHandler.getInstance().onWelcomeReached();
            }

            if (hidesLoginButtons(ClientConstant.currentWorkFlow, workFlow)) {
                LogHandler.info("[L88LogicHandler.setWorkFlow] entering " + workFlow + " — hiding the login buttons");
                EventBus.getDefault().post(new BasicMessageEvent(28, 1));
            }

            if (workFlow.equals(ClientConstant.WorkFlow.WAIT_PICK_UP)) {
                AiBarcodeFraudHandler.getInstance().stopFraudDetection("WPICKUP");
            }

            // The new workflow is stored only after every transition check above has read the old
            // value; moving this line up would make those checks compare the target with itself.
            ClientConstant.currentWorkFlow = workFlow;
            RvmLogger.setWorkflow(String.valueOf(workFlow));
            // Two events go out per change: event 20 carries the enum, event 258 carries its
            // getValue().
            EventBus.getDefault().post(new BasicMessageEvent(20, workFlow));
            EventBus.getDefault().post(new BasicMessageEvent(258, workFlow.getValue()));
        } catch (Exception e) {
            LogHandler.error("setWorkFlow" + JSON.toJSONString(e));
        } finally {
            workLock.unlock();
        }
    }

    public void setWorkFlowError(ClientConstant.WorkFlow workFlow) {
        workLock.lock();
        try {
            // Unlike setWorkFlow, any active lock blocks this call, fault workflows included.
            if (isLockMachine() || ClientConstant.isRunInMaintenanceModel) {
                return;
            }
            // No login-button or WELCOME handling runs here; the error workflow is stored directly
            // and announced with event 269.
            ClientConstant.currentWorkFlow = workFlow;
            RvmLogger.setWorkflow(String.valueOf(ClientConstant.currentWorkFlow));
            EventBus.getDefault().post(new BasicMessageEvent(269, workFlow));
            AiCameraHandler.getInstance().setEntranceStatus(3, false);
        } catch (Exception e) {
            LogHandler.error("setWorkFlow" + JSON.toJSONString(e));
        } finally {
            workLock.unlock();
        }
    }

    public void clearRecycleData() {
        Logger.setOrderLogMode(false, null);
        // The send consumer is stopped before clearData so nothing queued is sent for a
        // transaction that is being reset.
        stopSendConsumer();
        clearData();
        stopActionForConveyorUnit();
        // When the bin is full the workflow is left as it is, so the full-bin state is not
        // replaced by WELCOME.
        if (!AppConfigHandler.getInstance().isBinFull()) {
            setWorkFlow("L88LogicHandler.clearRecycleData", ClientConstant.WorkFlow.WELCOME);

        }
        RvmLogger.i("[System] Clear recovery data");
        BackendRequestThrHandler.getInstance().runDeferredVoucherIdReset();
        L88CheckStatusHandler.getInstance().powerOnInsideLamp(false);
        // Stored users and containers are deleted on every clear; nothing from the finished
        // session survives in the database.
        DataSourceOperator.getInstance().getCommonUserEntityDao().deleteAll();
        DataSourceOperator.getInstance().getContainersDao().deleteAll();
        BackendRequestHandler.getInstance().setUserPhoneNo("");
        UserOrderHandler.getInstance().clearUserData();
        AiCameraHandler.getInstance().setEntranceStatus(3, false);
    }

    private void clearData() {

        resetBarcodeCollection();
        sensor4SeenDuringSensor3 = false;
        L88CheckStatusHandler.getInstance().getDistance();
        ZTL_YoloV8_app.getInstance().clearData(); // 清除ai的历史数据
        // A fresh map replaces the old one rather than clearing it, so any holder of the previous
        // map keeps its old contents.
        errorMessage = new ConcurrentHashMap<>();
        // Container counters restart at zero for each new transaction.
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

    private void resetBarcodeCollection() {
        // The barcode handler, the current barcode and the static dmCode are reset together so no
        // earlier bottle's code carries into the next scan.
        barcodeHandler.reset();
        currentBottleBarCode = "";
        dmCode = "";
    }


    public static L88LogicHandler getInstance() {
        return L88LogicHandlerHolder.ToDiLogicHandler;
    }

    public ControlCallBack getControlCallBack() {
        return controlCallBack;
    }

    public void openCleanDialog() {
        LogHandler.d("[L88LogicHandler] QR-Code clean ");
        AiCameraHandler.getInstance().onStop();
        ClientConstant.IsFirstLoginToDebug = true;
        // Maintenance mode makes setWorkFlow and setWorkFlowError ignore every request until the
        // flag is cleared elsewhere.
        ClientConstant.isRunInMaintenanceModel = true;
        MachineClearingFragment.showDialog(mContext);
        ((MainActivity) (mContext)).closeAllBannerHolders();
    }

    public void openSealDialog() {
        LogHandler.i("[L88LogicHandler] USE Seal");
        AiCameraHandler.getInstance().onStop();
        ThrCustomDialog.getInstance().showSealDialog(mContext, new UseSealDialog.OnSealConfirmListener() {
            @Override
            public void onConfirm(String sealNumber, String material, String bagSize) {
                LogHandler.i("[SealDialog.onConfirm]");
                HashMap<String, String> map = new HashMap<>();
                map.put("serialNumber", Constants.DEVICE_CODE);
                map.put("sealNumber", sealNumber);
                map.put("material", material);
                map.put("bagSize", bagSize);
                // Sends the device code together with the seal, material and bag-size values from
                // the dialog; the result is only logged in both the success and the error path.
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
        PeripheralStatusEntity peripheralStatusEntity = CmdHelper.getInstance().getPeripheralStatusEntity();
        if (peripheralStatusEntity == null) {
            return;
        }
        // Fires only on a closed-to-open edge: the stored door flags must say closed while the
        // live status says open.
        if ((upperDoorClosed && !peripheralStatusEntity.isUpperDoorClosed()) || (lowerDoorClosed && !peripheralStatusEntity.isLowerDoorClosed())) {
            // containers must be set before this runs, or this line throws.
            String logMessage = "[L88LogicHandler] Door opened detected during deposit, rejecting container. attemptId=" + containers.getAttemptId();
            LogHandler.info(logMessage, false);
            // The bottle is rejected only on page 1 while a bottle is being detected; otherwise
            // there is nothing to reject.
            if (ClientConstant.CUR_PAGE == 1 && isBottleDetecting) {
                L88LogicHandler.getInstance().doReject(ClientConstant.WorkFlow.DOOR_OPEN, TransactionHandler.OTHER_ERROR);
            }
            stopActionForConveyorUnit();
            // The compactor is stopped and compactorRunStartMs set back to 0, which marks
            // compaction as idle.
            L88MotorHandler.getInstance().setActionForCompactor(0);
            compactorRunStartMs = 0L;

            LogHandler.debug("[L88LogicHandler] DOOR_OPEN reached");

            // The fault code is set before the lock so the lock log and the overlay event already
            // report DOOR_OPEN.
            L88CheckStatusHandler.getInstance().changeMachineFaultCode(ClientConstant.FaultCode.DOOR_OPEN);

            lockMachine(MachineLockState.Reason.DOOR);

            // The login buttons are hidden directly, because a locked machine lets only fault
            // workflows through setWorkFlow.
            EventBus.getDefault().post(new BasicMessageEvent(28, 1));

            L88CheckStatusHandler.getInstance().setDoorLocked(false);
        }
    }
}
