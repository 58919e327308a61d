package com.caltevex.velrabex.handler;
import android.text.TextUtils;
import com.caltevex.velrabex.ClientConstant;
import com.caltevex.velrabex.handler.enums.Processing;
import com.caltevex.velrabex.handler.logic.AiBarcodeFraudHandler;
import com.caltevex.velrabex.handler.logic.ConveyorHandler;
import com.caltevex.velrabex.handler.logic.EyeLightHandler;
import com.caltevex.velrabex.handler.logic.FraudDetectionHandler;
import com.caltevex.velrabex.handler.logic.HardwareSettingHandler;
import com.caltevex.velrabex.handler.logic.LogHandler;
import com.caltevex.velrabex.handler.logic.MaterialDetection;
import com.caltevex.velrabex.handler.logic.RejectReason;
import com.caltevex.velrabex.handler.logic.TransactionHandler;
import com.caltevex.velrabex.handler.logic.WeightHandler;
import com.caltevex.velrabex.utils.SensorStatusListener;
import com.caltevex.velrabex.utils.ZTL_YoloV8_app;
import com.caltevex.yyyiotlib.entity.PeripheralStatusEntity;
import com.caltevex.yyyiotlib.serial.manager.CmdHelper;
import com.caltevex.yyyiotlib.serial.manager.helper.SerialTestManager;

import eu.velrabex.base.logging.RvmLogger;
import java.util.List;
import caltevex.velrabex.base.entity.Containers;
import caltevex.velrabex.base.eventbus.BasicMessageEvent;
import caltevex.velrabex.base.utils.DataSourceOperator;
import caltevex.velrabex.base.websocket.core.WebSocketDataManager;
import org.greenrobot.eventbus.EventBus;

/**
 * Drives one deposit through the photo-eye, barcode/DM, weight, material, AI and fraud checks as a
 * polled state machine. Each call runs one step of the current Processing state, and every wait is
 * a countdown in sysFlowDt that is tested for exactly zero.
 */
public class L88LogicHandler implements IL88Logic {

    private Processing processing;
    private boolean isReceiveBottleSuccessLastTimes;

    private String currentBottleBarCode = "";
    boolean isCompressing;
    boolean isSuccessful;
    boolean sensor4SeenDuringSensor3;
    private int eye4outCounter = 0;

    Integer minWeight;
    Integer maxWeight;
    Integer minLength;

    long compactorStartTime;
    private long scannerPowerOnTime;
    private long lastOpenTime;

    private volatile long lastCompactorProbeTime;
    private volatile boolean compactorCommandedOn;

    private static int LEFT_TRASH_BIN = 1;
    private static int RIGHT_TRASH_BIN = 3;
    private static int SORTER_MIDDLE = 2;

    private int weightStatus = -1;
    private int aiResult = -1;
    private int sorterActionCmd = SORTER_MIDDLE;

    private final List<String> unIron;
    private final List<String> Iron;
    private int metalFrequency;

    /**
     * Countdown in milliseconds for the current state. Steps only test it against zero (and
     * against 500 in WAIT_BOTTLE_OUT), so whatever decrements it must land on 0 exactly. A value
     * that skips past zero would leave the timeout branches unreachable.
     */
    int sysFlowDt;
    int sysLightSensor1Dt;


    // One step of the bottle receive state machine.
    private void processBottleReceiveStatus(boolean receiveStatus, Containers containers) {
        PeripheralStatusEntity peripheralStatusEntity = CmdHelper.getInstance().getPeripheralStatusEntity();
        if(peripheralStatusEntity == null) return;
        // The barcode is cleared on every call, whatever the state.
        currentBottleBarCode = "";
        switch (processing) {
            case WAIT_LIGHT_SENSOR1:
                // Eye1 block or eye2 block is considered front-sensor activity.
                boolean hasFrontSignal = peripheralStatusEntity.isLightSensor1Activated()|| EyeLightHandler.eye2Activated(peripheralStatusEntity);
                // Eye3/eye4 must still be clear for a front signal to count.
                boolean hasPerpendicularSignal = peripheralStatusEntity.isLightSensor3Activated()
                        || peripheralStatusEntity.isLightSensor4Activated();
                // A front signal counts only while eyes 3 and 4 are clear. Eye3/4 without eye1/2
                // is handled below as a wrong-order fraud.
                boolean eyeOrRightTapSignal = hasFrontSignal && !hasPerpendicularSignal;
                // The camera's rightmost detection is an alternative to each photo-eye. The
                // thresholds rise with each stage, 300, 740, 1100, 1300, for eyes 1 to 4, so a
                // tracked object can advance the flow without the eye firing.
                boolean validTap = AiBarcodeFraudHandler.getInstance().getMaxRight() >= 300;
                if (eyeOrRightTapSignal || validTap) {
                    LogHandler.info("[L88LogicHandler].processBottleReceiveStatus: The first photo-eye signal is detected.");
                    sysLightSensor1Dt+=10;
                    EventBus.getDefault().post(new BasicMessageEvent(11));
                    ConveyorHandler.getInstance().forwardStartDeposit();

                    sysFlowDt = 3000;
                    changeProcessing(Processing.WAIT_LIGHT_SENSOR2);
                } else {
                    // Resets the eye1 counter whenever this call saw no valid trigger.
                    sysLightSensor1Dt = 0;
                    if (!hasFrontSignal) {
                        if (!hasPerpendicularSignal) {
                            // Bottle not detected, check if timeout
                            if (sysFlowDt == 0) {
                                EventBus.getDefault().post(new BasicMessageEvent(261,"barcode:"));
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
                if (EyeLightHandler.eye2Activated(peripheralStatusEntity) || AiBarcodeFraudHandler.getInstance().getMaxRight() >= 740) {
                    LogHandler.info("[L88LogicHandler] The second photo-eye signal is detected.", false);
                    if (HardwareSettingHandler.getOpticalEyeDetection()) {
                        SensorStatusListener.getInstance().startDetection();
                    }
                    // The compactor is started and its probe ticker armed here. The probe
                    // timestamp is zeroed after the ticker starts, so the first probe is not held
                    // back by an old time.
                    compactorStartTime = System.currentTimeMillis();
                    scannerPowerOnTime = System.currentTimeMillis();
                    L88MotorHandler.getInstance().setActionForCompactor(1);
                    isCompressing = true;
                    compactorCommandedOn = true;
                    startCompactorProbeTicker();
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
                    sensor4SeenDuringSensor3 = true;
                }

                if (peripheralStatusEntity.isLightSensor3Activated() || AiBarcodeFraudHandler.getInstance().getMaxRight() >= 1100) {
                    LogHandler.info("[L88LogicHandler] The third photo-eye signal is detected.", false);
                    // minLength is unboxed here, so it must be set before this state runs. A null
                    // value throws a NullPointerException.
                    if (minLength >= 250) {
                        // Long bottle: wait for eye4 before the barcode/DM check, unless eye4
                        // was already seen during the eye3 window.
                        if (sensor4SeenDuringSensor3 || peripheralStatusEntity.isLightSensor4Activated()
                                || AiBarcodeFraudHandler.getInstance().getMaxRight() >= 1300) {
                            LogHandler.info("[L88LogicHandler] S4 already seen during S3-wait, skip WAIT_LIGHT_SENSOR4 for long bottle.", false);
                            // The flag is cleared only on this path, so it does not carry into the
                            // next bottle. On a short bottle, or on a timeout, it keeps its value.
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

                LogHandler.d("[L88LogicHandler] barcode-dm-code check: (" + containers.getDMRecognitionType() + ") Barcode: " + containers.getBarcode() + " DM-Code: " + containers.getDmCode());
                // recordDmCodeOnAttempt runs before the check, so the DM code is recorded on the
                // attempt even when the bottle is then rejected.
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
                // This transition also runs after a reject. The reject path is expected to take
                // over through isRejectPendingOrActive, which is why later states check it.
                changeProcessing(Processing.START_GET_WEIGHT);
                break;
            case START_GET_WEIGHT:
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
                if (AppConfigHandler.getInstance().enabledAiCheck() || AppConfigHandler.getInstance().enabledImageUpload()) {
                    stopActionForConveyorUnit();
                    AiCameraHandler.getInstance().setEntranceStatus(1, true);
                }

                // Timeout for the weight reading
                sysFlowDt = 1000;
                changeProcessing(Processing.WAIT_GET_WEIGHT);
                break;
            case WAIT_GET_WEIGHT:
                // Stay here while a bin is full
                if (hasFullBin()) {
                    return;
                }
                // On timeout, the scale is stopped and the current reading is taken as final. The
                // isRunning check below then falls through on this same call and judges that
                // reading instead of rejecting outright.
                if (sysFlowDt == 0){
                    WeightHandler.getInstance().stop();
                    stopActionForConveyorUnit();
                    LogHandler.error("[L88LogicHandler.WAIT_GET_WEIGHT] TIMEOUT: The weight of the bottle is: "
                            + " realWeight:" + WeightHandler.getInstance().getRealWeight() + "g"
                            + " nowWeight:" + WeightHandler.getInstance().getNowWeight() + "g");
                    WeightHandler.getInstance().useNowWeight();
                }
                if(!WeightHandler.getInstance().isRunning()){
                    containers.setWeight(WeightHandler.getInstance().getRealWeight());
                    LogHandler.info("[L88LogicHandler]: check weight: " + WeightHandler.getInstance().getRealWeight() + "g :" + minWeight + "~" + maxWeight);
                    LogHandler.info("[L88LogicHandler]: measured weight: " + WeightHandler.getInstance().getMeasuredWeight()
                            + "g"+" initWeight: " + WeightHandler.getInstance().getInitWeight());
                    EventBus.getDefault().post(new BasicMessageEvent(264, WeightHandler.getInstance().getRealWeight() + "g"));
                    WebSocketDataManager.getInstance().sendWeightEntityData(WeightHandler.getInstance().getRealWeight());
                    // With barcode detection on, the weight must fall within the per-barcode
                    // range, minWeight to maxWeight inclusive, both unboxed and not null. With it
                    // off, only the configured upper limit is checked, so any weight at or below
                    // it passes.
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

                    // Gives the next state, material or AI, a 3000 ms countdown.
                    sysFlowDt = 3000;
                    if (weightStatus == 0) {
                        changeProcessing(Processing.BACKEND_MATERIAL_JUDGMENT);
                    } else {
                        LogHandler.warn("The bottle was rejected due to its weight, the current weight of the bottle is "+ WeightHandler.getInstance().getRealWeight()+"g, and the accepted weight range is "+minWeight+"g to "+maxWeight+"g.", false);
                        doReject(ClientConstant.WorkFlow.REJECT_WEIGHT, TransactionHandler.INVALID_WEIGHT);
                    }
                }else {
                    // Re-requests a weight reading only when the countdown is a multiple of 100
                    // ms. From the 1000 ms set in START_GET_AI_RESULT, that gives at most about
                    // ten requests before the timeout.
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
                if (metalFrequency > 50) {
                    sorterActionCmd = RIGHT_TRASH_BIN;
                } else {
                    sorterActionCmd = LEFT_TRASH_BIN;
                }
                if (HardwareSettingHandler.checkDetectionMaterial().equals(MaterialDetection.NONE)) {
                    sysFlowDt = 3000;
                    stopBeforeSmallAiResult();
                    // Keeps an accepting AI result that arrived early and clears any other, so
                    // WAIT_GET_AI_RESULT waits for a fresh answer. The same reset is repeated on
                    // every path into that state.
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
                if(HardwareSettingHandler.disabledBarcodeDetection()){
                    sysFlowDt = 3000;
                    if(aiResult != 0){
                        aiResult = -1;
                    }
                    changeProcessing(Processing.WAIT_GET_AI_RESULT);
                }else{
                    // A null barcode skips the material consistency check entirely and goes
                    // straight to the AI wait.
                    if(containers.getBarcode() != null){
                        // Accepted only when the database material agrees with the sensed bin: a
                        // non-iron material must have sorted left, and an iron material right. A
                        // material in neither list always rejects.
                        if ((unIron.contains(containers.getMaterial()) && sorterActionCmd == LEFT_TRASH_BIN) || (Iron.contains(containers.getMaterial()) && sorterActionCmd == RIGHT_TRASH_BIN)) {
                            if(aiResult != 0){
                                aiResult = -1;
                            }
                            changeProcessing(Processing.WAIT_GET_AI_RESULT);
                            sysFlowDt = 3000;
                        } else {
                            LogHandler.info("The materials of the containers are inconsistent."
                                    + "The current container material is " + sorterActionCmd + " The container material in the database is:" + containers.getMaterial());
                            // If the database says iron but the sensor read no metal, the metal
                            // detector is re-initialised before rejecting. This lets the next
                            // deposit start from a fresh frequency reading.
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
                    LogHandler.warn("[L88LogicHandler.WAIT_GET_AI_RESULT] reject pending/active - ignore late aiResult=" + aiResult +  ", not entering accept path");
                    break;
                }
                // aiResult 0 means accepted; any other value starts as -1, set before entering
                // this state. When AI checking is off, the bottle always moves on, whatever
                // aiResult holds.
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
                        // Any value other than 0, 1, 2 or 99, including the -1 "no answer yet",
                        // keeps waiting until the 3000 ms countdown runs out, then rejects as a
                        // timeout.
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
                if (ClientConstant.IsNeedCheckFraud) {
                    // While fraud checking is on, the countdown follows the motor's remaining
                    // current-detect time. The door opens once that time reaches zero.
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
                // Only deposits with a barcode are reported to TransactionHandler as fully
                // checked.
                if(containers != null){
                    if (containers.getBarcode() != null) {
                        TransactionHandler.getInstance().allChecksDone(containers);
                    }
                }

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
                // The sorter is set after the state change. The same command is also saved as the
                // last action, so later steps can tell which bin was used.
                lastOpenTime = System.currentTimeMillis();
                L88MotorHandler.getInstance().setActionForSorter(sorterActionCmd);
                L88MotorHandler.getInstance().setLastActionCmd(sorterActionCmd);
                startTrack();
                break;

            case NO_AI_WAIT_LIGHT_SENSOR4:
                if(peripheralStatusEntity.isLightSensor4Activated()){
                    LogHandler.info("[L88LogicHandler] The fourth photo-eye signal is detected.", false);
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
                // With AI on, an empty fraud result counts the same as eye4 clearing. Without AI,
                // the countdown is zeroed so STOP_CONVEYOR acts at once.
                if(!peripheralStatusEntity.isLightSensor4Activated() || FraudDetectionHandler.getInstance().hasEmptyResults()){
                    changeProcessing(Processing.STOP_CONVEYOR);
                    if(!AppConfigHandler.getInstance().enabledAiCheck()){
                        sysFlowDt = 0;
                    }
                }else if(sysFlowDt == 0){
                    LogHandler.warn("[L88LogicHandler.WAIT_LIGHT_SENSOR4_OUT] TIMEOUT: eye4 OFF timeout reached");

                    // Check if we've exceeded the maximum eye4out counter (5)
                    if (eye4outCounter >= 5) {
                        doReject(ClientConstant.WorkFlow.REJECT_OTHER,
                                TransactionHandler.OTHER_ERROR,
                                RejectReason.PHOTO_EYE_4_NOT_CLEARING);
                    } else if (FraudDetectionHandler.getInstance().isActiveFraudDetection()) {
                        LogHandler.warn("[L88LogicHandler] WAIT_LIGHT_SENSOR4_OUT wait for AI fraud detection");
                        // Increment eye4out counter and continue waiting for AI results
                        eye4outCounter++;
                        sysFlowDt = 1000; // Reset timer to continue waiting
                    } else {
                        LogHandler.d("[L88LogicHandler.WAIT_LIGHT_SENSOR4_OUT] timeout reached but not fraud detected");
                        changeProcessing(Processing.STOP_CONVEYOR);
                        sysFlowDt = 0;
                    }
                }
                break;

            case STOP_CONVEYOR:
                if (sysFlowDt == 0) {
                    changeProcessing(Processing.WAIT_FRAUD);
                    // If anything is still on eyes 2 to 4, the belt reverses instead of stopping,
                    // to hold the object back during the 4000 ms fraud window.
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
                    boolean noObjectTracked = (noObjCheck == null || noObjCheck.isEmpty());
                    boolean reachedExit = FraudDetectionHandler.getInstance().mainObjectReachedExit();
                    // A timeout with no tracked object, or with the main object already at the
                    // exit, is finished normally, not treated as fraud.
                    if (noObjectTracked || reachedExit) {
                        LogHandler.warn("[L88LogicHandler.WAIT_FRAUD] timeout, no fraud detected (noObjectTracked=" + noObjectTracked + ", reachedExit=" + reachedExit + ") - treat as finished, not fraud");
                        FraudDetectionHandler.getInstance().stopFraudDetection();
                        sysFlowDt = 2000;
                        changeProcessing(Processing.WAIT_LIGHT_SENSOR_FRAUD);
                    } else {
                        doReject(ClientConstant.WorkFlow.REJECT_FRAUD, TransactionHandler.FRAUD);
                    }
                } else {
                    // In multithreaded mode, leaving this state depends only on the fraud handler
                    // finishing. Otherwise it waits for YOLO to see the target enter, and only
                    // when AI and fraud handling are both enabled; if not, the flow moves on at
                    // once.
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
                // While eye4 is blocked, the belt keeps reversing and the timeout is never
                // reached, so this state can hold for as long as eye4 stays blocked.
                if(EyeLightHandler.getInstance().isLight4()){
                    reverseActionForConveyorUnit();
                }else{
                    if(sysFlowDt == 0){
                        LogHandler.warn("[L88LogicHandler.WAIT_LIGHT_SENSOR_FRAUD] TIMEOUT: reached");
                    }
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
                if (sysFlowDt == 0) {
                    RvmLogger.i("[L88LogicHandler.WAIT_CLOSE_DOOR] TIMEOUT: SorterAction: " + sorterActionCmd + " Door closing timeout, start closing:" + FormattedTime());
                    sysFlowDt = 2000;
                    changeProcessing(Processing.WAIT_BOTTLE_OUT);
                    if (sorterActionCmd == LEFT_TRASH_BIN) {
                        addPlasticCount(containers);
                    }
                    if (sorterActionCmd == RIGHT_TRASH_BIN) {
                        // A right-bin item is counted as plastic when the order allows only one
                        // rubbish type. Otherwise it is priced as a can: it stays in a temporary
                        // status while fraud checking is on, and is added to totals when it is
                        // off.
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
                    isSuccessful = true;

                    handleCloseDoorAfter4(HardwareSettingHandler.getDelayedClosingTime());
                    // The sorter and metal reading are reset after counting, so the next bottle
                    // defaults to the left bin until metal is detected.
                    sorterActionCmd = SORTER_MIDDLE;
                    metalFrequency = 0;
                    RvmLogger.i("[L88LogicHandler] Door closing timeout, end closing" + FormattedTime());
                    LogHandler.debug("[L88LogicHandler] end processing WAIT_CLOSE_DOOR. Next step go to WAIT_BOTTLE_OUT");
                }
                break;

            case WAIT_BOTTLE_OUT:
                if (peripheralStatusEntity.isLightSensor4Activated() || peripheralStatusEntity.isLightSensor3Activated() || EyeLightHandler.eye2Activated(peripheralStatusEntity)) {
                    // Any object still on eyes 2 to 4 drives the conveyor with command 44 until
                    // the exit check passes.
                    L88MotorHandler.getInstance().setActionForConveyorUnit(44);
                }

                // Finish once eye4 is clear or the remaining time drops below 500 ms.
                if (!peripheralStatusEntity.isLightSensor4Activated() || sysFlowDt < 500) {

                    EventBus.getDefault().post(new BasicMessageEvent(264, "weight:" + 0 + "g"));
                    EventBus.getDefault().post(new BasicMessageEvent(261, "barcode:"));
                    WebSocketDataManager.getInstance().sendWeightEntityData(0);
                    WebSocketDataManager.getInstance().sendBarcodeEntityData("");
                    sysFlowDt = 800;
                    isReceiveBottleSuccessLastTimes = true;
                    stopActionForConveyorUnit();

                    // Bottle still at eye4: wait for pick-up
                    if (peripheralStatusEntity.isLightSensor4Activated()) {
                        setWorkFlow(ClientConstant.WorkFlow.WAIT_PICK_UP);
                    }
                }
                break;

            case NO_PROCESSING:
                break;

            case REJECT_FRAUD:
                LogHandler.warn("[L88LogicHandler] REJECT_FRAUD: fraud detected.");
                TransactionHandler.getInstance().rejectValidContainer();
                doReject(ClientConstant.WorkFlow.REJECT_FRAUD, TransactionHandler.FRAUD);
                break;

            default:
                break;
        }
    }

}
