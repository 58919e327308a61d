/*
 * Tracks the containers of one deposit session and turns each into an accepted or rejected attempt
 * record. A container gets a record from createAttempt and waits in validContainer once its checks
 * pass. It moves to pendingAttempts when it passes the door, and ends in the attempts map through
 * acceptPendingAttempts or rejectAttempt. Whenever records land in that map, calculateCountings
 * rebuilds the can, bottle and reject counts and the voucher total from the whole map, publishes
 * them, and numberLogic may end the session at its limits. initTransaction must run first, because
 * the map and the list start as null.
 */
package com.caltevex.velrabex.handler.logic;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.caltevex.velrabex.ClientConstant;
import com.caltevex.velrabex.handler.AppConfigHandler;
import com.caltevex.velrabex.handler.BackendRequestHandler;
import com.caltevex.velrabex.handler.L88CheckStatusHandler;
import com.caltevex.velrabex.handler.L88LogicHandler;
import com.caltevex.velrabex.handler.StatusHandler;
import com.caltevex.velrabex.handler.UserOrderHandler;
import com.caltevex.velrabex.http.out.L88ThrHttpMethods;
import com.serenegiant.utils.UIThreadHelper;

import eu.velrabex.base.logging.RvmLogger;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import caltevex.velrabex.base.common.Constants;
import caltevex.velrabex.base.common.EventType.BasicEvent;
import caltevex.velrabex.base.common.EventType.RVMEvent;
import caltevex.velrabex.base.entity.CommonUserEntity;
import caltevex.velrabex.base.entity.Containers;
import caltevex.velrabex.base.entity.DevConfigEntity;
import com.torlarex.data.entity.ReceiveItemEntity;
import caltevex.velrabex.base.entity.RubbishType;
import caltevex.velrabex.base.entity.TransactionEntity;
import caltevex.velrabex.base.eventbus.BasicMessageEvent;
import caltevex.velrabex.base.http.HttpMethods;
import caltevex.velrabex.base.http.subscribers.ProgressSubscriber;
import caltevex.velrabex.base.http.subscribers.SubscriberOnNextListener2;
import caltevex.velrabex.base.utils.NumberUtils;
import caltevex.velrabex.base.websocket.core.WebSocketDataManager;

import org.greenrobot.eventbus.EventBus;

public class TransactionHandler {
    /**
     * Holder idiom: the JVM creates the single instance the first time getInstance touches Holder,
     * and class initialisation builds it exactly once.
     */
    private static final class Holder {
        static final TransactionHandler handler = new TransactionHandler();
    }

    Context context;
    public static String YES = "Y";
    public static String NO = "N";
    /**
     * Return codes written to a record's returnCode and to StatusHandler's last attempt return
     * code; 0 marks acceptance and the others are rejection causes passed to rejectAttempt.
     */
    public static Integer ACCEPTED = 0;
    public static Integer INVALID_BARCODE = 1;
    public static Integer BIN_FULL = 3;
    public static Integer INVALID_MATERIAL = 4;
    public static Integer INVALID_SHAPE = 5;
    public static Integer INVALID_WEIGHT = 6;
    public static Integer FRAUD = 7;
    public static Integer OTHER_ERROR = 9;
    /**
     * Material and container-type letters; createAttempt defaults every new record to PLASTIC and
     * BOTTLE.
     */
    public static String PLASTIC = "P";
    public static String CAN = "C";
    public static String ALUMINIUM = "A";
    public static String BOTTLE = "B";
    public static String ICON = "I";
    /**
     * Filled by transactionAction, one entry per donation or voucher choice; nothing in this class
     * clears it.
     */
    private List<TransactionEntity> transactionEntityList = new ArrayList<>();

    /**
     * Finished records keyed by attemptId and the only source for every recount. Null until
     * initTransaction or the setter provides a map.
     */
    private Map<String, Containers> attempts;
    /**
     * Containers that have passed the door but are not yet accepted or rejected; read and changed
     * under attemptsLock.
     */
    private List<Containers> pendingAttempts;

    /**
     * The one container whose checks passed and that has not yet passed the door; read and changed
     * under validLock, null when there is none.
     */
    private Containers validContainer;

    private int countCan;
    private int countBottle;
    private int countRejected;
    private boolean isEyeLightFraud = false;
    private boolean isAIResultFraud = false;

    /**
     * No method here takes attemptsLock and then validLock: updateValidContainer and
     * validContainerPassedDoor take validLock first, and rejectValidContainer holds validLock
     * while rejectAttempt takes attemptsLock.
     */
    private final Object validLock = new Object();
    private final Object attemptsLock = new Object();

    Gson gson = new Gson();
    /**
     * A record whose material is in Iron counts as a can; any other material, including every
     * letter in unIron, counts as a bottle.
     */
    private final List<String> unIron = Arrays.asList("C", "G", "P");
    private final List<String> Iron = Arrays.asList("A", "I", "M");
    /**
     * Voucher total in currency units, recomputed by calculateCountings from all accepted records.
     */
    private Double voucherAmount = 0.0;

    /**
     * Counter toward the next distance measurement; numberLogic resets it once it reaches the
     * ranging interval.
     */
    AtomicInteger DistanceNumber = new AtomicInteger(0);

    /**
     * Last second handed out as an attempt id suffix; each update returns a value above the
     * previous one, so it only moves forward.
     */
    private final AtomicLong lastAttemptSecond = new AtomicLong(0);

    public static TransactionHandler getInstance() {
        return Holder.handler;
    }

    public AtomicInteger getDistanceNumber() {
        return DistanceNumber;
    }

    public void setDistanceNumber(AtomicInteger distanceNumber) {
        DistanceNumber = distanceNumber;
    }

    public Gson getGson() {
        return gson;
    }

    public void setGson(Gson gson) {
        this.gson = gson;
    }

    public List<String> getUnIron() {
        return unIron;
    }

    public List<String> getIron() {
        return Iron;
    }

    public Double getVoucherAmount() {
        return voucherAmount;
    }

    public void setVoucherAmount(Double voucherAmount) {
        this.voucherAmount = voucherAmount;
    }

    public Map<String, Containers> getAttempts() {
        return attempts;
    }

    public void setAttempts(Map<String, Containers> attempts) {
        this.attempts = attempts;
    }

    public List<Containers> getPendingAttempts() {
        return pendingAttempts;
    }

    public void setPendingAttempts(List<Containers> pendingAttempts) {
        this.pendingAttempts = pendingAttempts;
    }

    public Containers getValidContainer() {
        return validContainer;
    }

    public void setValidContainer(Containers validContainer) {
        this.validContainer = validContainer;
    }

    public int getCountCan() {
        return countCan;
    }

    public void setCountCan(int countCan) {
        this.countCan = countCan;
    }

    public int getCountBottle() {
        return countBottle;
    }

    public void setCountBottle(int countBottle) {
        this.countBottle = countBottle;
    }

    public int getCountRejected() {
        return countRejected;
    }

    public void setCountRejected(int countRejected) {
        this.countRejected = countRejected;
    }

    public boolean isEyeLightFraud() {
        return isEyeLightFraud;
    }

    public boolean isAIResultFraud() {
        return isAIResultFraud;
    }

    /**
     * True when either flag is set; trowFraud relies on it only when fraud assessment is off.
     */
    public boolean isAllFraud() {
        return isEyeLightFraud || isAIResultFraud;
    }

    /**
     * Whether the attempt is treated as fraud.
     * <p>
     * - Without fraud assessment: either the eye-light or the AI result flag is enough
     * - With fraud assessment: both the eye-light and the AI result flag must be set
     */
    public boolean trowFraud() {
        LogHandler.d("[TransactionHandler.throwFraud] FraudAssessment:" + HardwareSettingHandler.getFraudAssessment() + " IsEyeLightFraud:" + this.isEyeLightFraud + " IsAIResultFraud:" + this.isAIResultFraud);
        // Example: with assessment on, eye-light true and AI false give false; the same flags with
        // assessment off give true.
        return (!HardwareSettingHandler.getFraudAssessment() && isAllFraud()) || (HardwareSettingHandler.getFraudAssessment() && this.isEyeLightFraud && this.isAIResultFraud);
    }

    public void setEyeLightFraud(boolean eyeLightFraud) {
        isEyeLightFraud = eyeLightFraud;
    }

    public void setAIResultFraud(boolean AIResultFraud) {
        isAIResultFraud = AIResultFraud;
    }

    /**
     * Sets both fraud flags together, for instance false to clear them in one call.
     */
    public void setAllFraud(boolean fraud) {
        this.isEyeLightFraud = fraud;
        this.isAIResultFraud = fraud;
    }

    /**
     * Must run before any attempt is added or moved. It replaces the collections instead of
     * clearing them, so references taken through the getters earlier keep the old session's data.
     * The voucher total and the fraud flags are not reset here.
     */
    public void initTransaction() {
        this.attempts = new HashMap<>();
        this.pendingAttempts = new ArrayList<>();
        this.countCan = 0;
        this.countBottle = 0;
        this.countRejected = 0;
    }

    /**
     * The case of a non-conforming barcode or a recognition anomaly
     */
    public Containers addRejectOther(String reason) {
        // The reason is only logged. The record always carries the fixed barcode label and
        // BARCODE_NOT_READ, and it is rejected with OTHER_ERROR at once, so it goes straight into
        // attempts.
        LogHandler.debug("[TransactionHandler] addRejectOther: " + reason);
        Containers containers = createAttempt("BARCODE NOT DETECTED");
        containers.setRejectReason(RejectReason.BARCODE_NOT_READ.forPosting());
        rejectAttempt(OTHER_ERROR, containers);
        return containers;
    }

    /**
     * Create a containers object
     */
    public Containers createAttempt(String barcode) {
        // Starts as a rejected record (NO, INVALID_BARCODE) with zeroed measurements;
        // updateValidContainer can later swap in a measured record with the same attemptId.
        Containers containers = new Containers();
        containers.setDmCode(L88LogicHandler.dmCode);
        containers.setAccepted(NO);
        // Ids have one-second resolution; an attempt created in an already used second takes the
        // next free second, so every attempt keeps its own id.
        long attemptSecond = lastAttemptSecond.updateAndGet(prev -> Math.max(prev + 1, System.currentTimeMillis() / 1000L));
        // Example: a last second of 1000 and a clock at 1000 give 1001 and the id
        // DEVICE_CODE-1001; a later clock reading of 1005 gives 1005.
        containers.setAttemptId(Constants.DEVICE_CODE + "-" + attemptSecond);
        containers.setBarcode(barcode);
        // The timestamp is the real clock second, so it can differ from the id suffix when
        // attempts arrive faster than one per second.
        containers.setTimestamp(System.currentTimeMillis() / 1000L);
        containers.setHeight(0);
        containers.setLength(0);
        containers.setAiH(0);
        containers.setAiW(0);
        containers.setAiX(0);
        containers.setAiY(0);
        containers.setWeight(0);
        containers.setMaterial(PLASTIC);
        containers.setName("Bottle");
        containers.setContainerType(BOTTLE);
        containers.setLogoRecognized("NA");
        containers.setDepositFee(0.0);
        containers.setDmCodeRecognized("NA");
        containers.setDmRead(null);
        containers.setReturnCode(INVALID_BARCODE);
        containers.setRejectReason(null);
        LogHandler.debug("[TransactionHandler] create attempt:" + containers.getAttemptId() + " Barcode:" + barcode);
        VoucherIdHandler.getInstance().verifyVoucherId();
        return containers;
    }

    public Object getValidLock() {
        return validLock;
    }

    public Object getAttemptsLock() {
        return attemptsLock;
    }

    /**
     * Is there a container that has not yet passed the door?
     */
    public boolean hasValidContainer() {
        // Read under validLock so it sees the value set by allChecksDone, validContainerPassedDoor
        // or rejectValidContainer.
        synchronized (validLock) {
            return this.validContainer != null;
        }
    }

    /**
     * All checks are done; the container becomes the one waiting at the door
     */
    public void allChecksDone(Containers containers) {
        // Set under validLock so hasValidContainer and validContainerPassedDoor see either the old
        // or the new container, never a half-finished change.
        synchronized (validLock) {
            LogHandler.debug("[TransactionHandler] allChecksDone: " + containers.getAttemptId());
            this.validContainer = containers;
        }
    }

    /**
     * Replaces the open record that has the same attemptId with the measured record.
     *
     * <p>The container still at the door is checked first, then the entries in
     * {@link #pendingAttempts}. If the attempt was already rejected or accepted, nothing is
     * updated and only a log line is written.</p>
     *
     * @param containers the measured record
     */
    public void updateValidContainer(Containers containers) {
        // A record without an id cannot be matched, so it is dropped without a log line.
        if (containers == null || containers.getAttemptId() == null) return;
        synchronized (validLock) {
            synchronized (attemptsLock) {
                String incomingId = containers.getAttemptId();

                // 检查是否已在处理中
                if (validContainer != null && incomingId.equals(validContainer.getAttemptId())) {
                    LogHandler.debug("[TransactionHandler.updateValidContainer] " + incomingId + " still at the door — replaced with the measured record");
                    this.validContainer = containers;
                    return;
                }

                // 检查是否在待处理列表中
                for (int i = 0; i < pendingAttempts.size(); i++) {
                    if (incomingId.equals(pendingAttempts.get(i).getAttemptId())) {
                        LogHandler.debug("[TransactionHandler.updateValidContainer] " + incomingId + " already pending — replaced with the measured record");
                        pendingAttempts.set(i, containers);
                        return;
                    }
                }

                // Records already in attempts stay as they were, so a late measurement cannot
                // change a result that is already counted.
                LogHandler.debug("[TransactionHandler.updateValidContainer] " + incomingId + " is no longer open (rejected or accepted) — nothing updated");
            }
        }
    }

    /**
     * Rejects the container waiting at the door as fraud (with a movement reason unless one is
     * already set) and clears it.
     */
    public void rejectValidContainer() {
        synchronized (validLock) {
            if (validContainer != null) {
                LogHandler.debug("[TransactionHandler.rejectValidContainer] rejectValidContainer: " + validContainer.getAttemptId());
                // Keeps any reason already set; only a record with none gets FRAUD_MOVEMENT.
                if (validContainer.getRejectReason() == null) {
                    validContainer.setRejectReason(RejectReason.FRAUD_MOVEMENT.forPosting());
                }
                this.rejectAttempt(FRAUD, validContainer);
                // Cleared only after rejectAttempt, so the rejected record is in attempts before
                // hasValidContainer reports false.
                this.validContainer = null;
            } else LogHandler.error("[TransactionHandler.rejectValidContainer] NULL ON VALID CONTAINER");
        }
    }

    /**
     * The container waiting at the door has passed it. It is moved to the pending attempts
     * and the last attempt status is set from its material. Without an open container an
     * audit log is sent.
     */
    public void validContainerPassedDoor() {
        synchronized (validLock) {
            synchronized (attemptsLock) {
                if (validContainer != null) {
                    LogHandler.debug("[TransactionHandler.validContainerPassedDoor] attemptId: " + validContainer.getAttemptId());
                    // A null or empty dmCode leaves the code the record already has, which
                    // createAttempt took from the same field.
                    if (L88LogicHandler.dmCode != null && !L88LogicHandler.dmCode.isEmpty()) {
                        validContainer.setDmCode(L88LogicHandler.dmCode);
                    }

                    // Reset rejection state: barcode was valid, container is in the door
                    StatusHandler.getInstance().setLastAttemptReturnCode(0);
                    // Example: material A gives CAN; material P or C gives BOTTLE, since only the
                    // Iron letters count as cans.
                    if (this.Iron.contains(validContainer.getMaterial()))
                        StatusHandler.getInstance().setLastAttempt(StatusHandler.AttemptType.CAN.name());
                    else
                        StatusHandler.getInstance().setLastAttempt(StatusHandler.AttemptType.BOTTLE.name());

                    // Place in the pending list until it is accepted or rejected
                    pendingAttempts.add(validContainer);
                    // Cleared so the next container does not inherit this code.
                    L88LogicHandler.dmCode = "";
                    this.validContainer = null;
                } else {
                    RvmLogger.e("[TransactionHandler.validContainerPassedDoor] NULL ON VALID CONTAINER");
                    // No attempt is created in this case; the audit log is the only record of it.
                    L88ThrHttpMethods.getInstance().sendAuditLog("error", "container passed the door with no open attempt — deposit in the bin without credit", false);
                }
            }
        }
    }

    /**
     * Accepts all pending containers, recounts, and checks the distance if any were pending
     */
    public void acceptPendingAttempts() {
        // Read inside the lock, so the distance check below runs only after a batch that really
        // held containers.
        boolean isEmpty = false;
        synchronized (attemptsLock) {
            isEmpty = pendingAttempts.isEmpty();
            // Pending records are accepted in list order.
            this.pendingAttempts.forEach(bottleSize -> {
                LogHandler.debug("[TransactionHandler] acceptPendingAttempt: " + bottleSize.getAttemptId());
                // Called once for each accepted container.
                L88LogicHandler.getInstance().onContainerAcceptedForCompaction();

                // dmCode is cleared after the first record, so in a batch only the first record
                // takes the current code. Example: two pending records and dmCode X: the first
                // gets X, and the second keeps its own code unless a new one arrives in the
                // meantime.
                if (L88LogicHandler.dmCode != null && !L88LogicHandler.dmCode.isEmpty()) {
                    bottleSize.setDmCode(L88LogicHandler.dmCode);
                }
                bottleSize.setAccepted(YES);
                bottleSize.setReturnCode(ACCEPTED);
                LogHandler.debug("[TransactionHandler.acceptPendingAttempt] " + bottleSize.getAttemptId() + " PAYLOAD:" + gson.toJson(bottleSize));
                addAttempt(bottleSize);
                L88LogicHandler.dmCode = "";
            });
            // One recount for the whole batch, after every record is in attempts.
            calculateCountings();
            // Cleared after the recount; addAttempt has already stored the records.
            this.pendingAttempts.clear();
        }
        if (!isEmpty) {
            // Runs outside the lock, so the distance request does not hold attemptsLock.
            L88CheckStatusHandler.getInstance().getDistance();
        }
    }

    public void rejectPendingAttempts() {
        synchronized (attemptsLock) {
            // Each record becomes a FRAUD reject; rejectAttempt takes attemptsLock again, which
            // Java monitors allow, and recounts after each record.
            this.pendingAttempts.forEach(bottleSize -> {
                if (L88LogicHandler.dmCode != null && !L88LogicHandler.dmCode.isEmpty()) {
                    bottleSize.setDmCode(L88LogicHandler.dmCode);
                }
                this.rejectAttempt(FRAUD, bottleSize);
                L88LogicHandler.dmCode = "";
            });
            this.pendingAttempts.clear();
        }
    }


    /**
     * Reject a container and record the return code.
     *
     * @param reason     integer return code (one of the {@code Integer} fields in this class)
     * @param containers the container being rejected
     */
    public void rejectAttempt(Integer reason, Containers containers) {
        // Status is set before the lock is taken, so the last-attempt code reflects this reject
        // even when the record's id is already in attempts.
        StatusHandler.getInstance().setLastAttemptReturnCode(reason);
        StatusHandler.getInstance().setLastAttempt(StatusHandler.AttemptType.REJECT.name());
        synchronized (attemptsLock) {
            if (L88LogicHandler.dmCode != null && !L88LogicHandler.dmCode.isEmpty()) {
                containers.setDmCode(L88LogicHandler.dmCode);
            }
            containers.setAccepted(NO);
            containers.setReturnCode(reason);
            LogHandler.debug("[TransactionHandler.rejectAttempt] " + containers.getAttemptId() + " PAYLOAD:" + gson.toJson(containers));
            // addAttempt ignores ids it already holds, so each id is counted once.
            this.addAttempt(containers);
            this.calculateCountings();
            L88LogicHandler.dmCode = "";
        }
    }

    /**
     * Every caller holds attemptsLock; the first record stored for an id stays.
     */
    private void addAttempt(Containers containers) {
        if (!this.existAttempt(containers.getAttemptId())) {
            LogHandler.debug("[TransactionHandler] addAttempt: " + containers.getAttemptId() + " - Accepted: " + containers.getAccepted());
            attempts.put(containers.getAttemptId(), containers);
        }
    }

    public boolean existAttempt(String attempId) {
        return attempts.containsKey(attempId);
    }

    /**
     * Rebuilds the counts from the full attempts map instead of adding deltas, so a repeat call
     * gives the same counts. Example: one accepted A, one accepted P and one rejected record give
     * can 1, bottle 1, rejected 1.
     */
    private void calculateCountings() {
        AtomicInteger canCount = new AtomicInteger(0);
        AtomicInteger bottleCount = new AtomicInteger(0);
        AtomicInteger rejectedCount = new AtomicInteger(0);
        AtomicReference<Double> totalVoucherAmount = new AtomicReference<>(0.0);

        attempts.values().forEach(containers -> {
            if (containers.getAccepted().equals(YES)) {
                if (this.Iron.contains(containers.getMaterial())) {
                    canCount.getAndIncrement();
                    // Unlike the local counts, DistanceNumber is not rebuilt: it grows by one for
                    // each accepted record visited, on every recount.
                    DistanceNumber.getAndIncrement();
                } else {
                    bottleCount.getAndIncrement();
                    DistanceNumber.getAndIncrement();
                }
                // Only accepted records reach this line, so rejects add nothing to the voucher
                // total.
                double valueDeposit = this.getFinalPrice(containers);
                LogHandler.d("Attempt: " + containers.getAttemptId() + ", Price: " + valueDeposit);
                totalVoucherAmount.updateAndGet(v -> v + valueDeposit);
            } else {
                rejectedCount.getAndIncrement();
            }
        });

        // With exactly one rubbish type, cans and bottles share slot 0: countBottle holds the
        // combined total and countCan is not changed. With a null list or two or more types, slot
        // 0 gets bottles and slot 1 gets cans.
        if (UserOrderHandler.getInstance().getRubbishTypeList() != null && (UserOrderHandler.getInstance().getRubbishTypeList().size() == 1)) {
            this.countBottle = bottleCount.get() + canCount.get();
            UserOrderHandler.getInstance().updateDepositFinish(0,countBottle);
        } else {
            this.countCan = canCount.get();
            this.countBottle = bottleCount.get();
            UserOrderHandler.getInstance().updateDepositFinish(0,countBottle);
            UserOrderHandler.getInstance().updateDepositFinish(1,countCan);
        }
        this.countRejected = rejectedCount.get();
        this.voucherAmount = totalVoucherAmount.get();

        LogHandler.debug("[TransactionHandler] Count Can: " + countCan +
                ", Count Bottle: " + countBottle +
                ", Count Rejected: " + countRejected +
                ", Total Voucher Amount: " + voucherAmount);

        // The websocket, the posting entity, the UI event and the status all receive the new
        // totals; numberLogic runs last so its limits use them.
        sendDataToWebsocket();
        L88LogicHandler.getInstance().getPostingEntity().setVoucherAmount(voucherAmount);

        EventBus.getDefault().post(new BasicMessageEvent(RVMEvent.UPDATE_BOTTLE_COUNT));
        StatusHandler.getInstance().sendTransactionStatus(StatusHandler.RvmStatus.PROCESSING.name());
        numberLogic();
    }

    /**
     * Builds one display item for each device box type that has type entries, using only the first
     * entry, then fills in counts from the order's rubbish types and sends them with the rejects
     * and the voucher amount. Any exception is caught and logged, so a recount does not fail
     * because of display data.
     */
    public void sendDataToWebsocket() {
        try {
            List<ReceiveItemEntity> receiveItemList = new ArrayList<>();
            Gson gson = new Gson();
            JsonObject viewPicture = AppConfigHandler.getInstance().getDevConfigEntity().getAppViewConfig().getViewPicture();
            JsonObject origJsonObject = gson.toJsonTree(viewPicture).getAsJsonObject();
            List<DevConfigEntity.DeviceBoxType> deviceBoxTypeS = AppConfigHandler.getInstance().getDeviceBoxTypeS();
            JsonObject languageContent = AppConfigHandler.getInstance().getViewLanguages().getLanguageContent().getRecyclingType();
            if (!deviceBoxTypeS.isEmpty() && viewPicture != null) {
                for (int i = 0; i < deviceBoxTypeS.size(); i++) {
                    DevConfigEntity.DeviceBoxType deviceBoxType = deviceBoxTypeS.get(i);
                    if (deviceBoxType.getTypeList() != null && !deviceBoxType.getTypeList().isEmpty()) {
                        String code = deviceBoxType.getTypeList().get(0).getCode();
                        String name = deviceBoxType.getTypeList().get(0).getName();

                        // A translation in recyclingType keyed by the type code replaces the
                        // configured name.
                        if (!TextUtils.isEmpty(code) && (languageContent != null && languageContent.get(code) != null)) {
                            name = languageContent.get(code).getAsString();
                        }
                        ReceiveItemEntity itemEntity = new ReceiveItemEntity();
                        // The icon comes from viewPicture under the same code; without one the
                        // item has no icon.
                        if (origJsonObject.get(code) != null) {
                            itemEntity.setTypeIcon(origJsonObject.get(code).getAsString());
                        }
                        itemEntity.setTypeName(name);
                        receiveItemList.add(itemEntity);
                    }
                }


                // Items are matched to rubbish types by position: item 0 gets countBottle and item
                // 1 gets countCan.
                if (UserOrderHandler.getInstance().getRubbishTypeList() != null && !UserOrderHandler.getInstance().getRubbishTypeList().isEmpty()) {
                    if (UserOrderHandler.getInstance().getRubbishTypeList().size() == 1) {
                        receiveItemList.get(0).setCount(countBottle);
                        receiveItemList.get(0).setTypeId(UserOrderHandler.getInstance().getRubbishTypeList().get(0).getId());
                    } else {
                        receiveItemList.get(0).setCount(countBottle);
                        receiveItemList.get(0).setTypeId(UserOrderHandler.getInstance().getRubbishTypeList().get(0).getId());
                        receiveItemList.get(1).setCount(countCan);
                        receiveItemList.get(1).setTypeId(UserOrderHandler.getInstance().getRubbishTypeList().get(1).getId());
                    }
                }

                // Falls back to Rejected when the translation is missing, JSON null or empty.
                String rejectWords = languageContent != null && languageContent.get("reject") != null && !languageContent.get("reject").isJsonNull() ? languageContent.get("reject").getAsString() : "Rejected";
                rejectWords = TextUtils.isEmpty(rejectWords) ? "Rejected" : rejectWords;

                // The currency symbol falls back to $ when any link in the config chain is null.
                String currency = AppConfigHandler.getInstance().getDevConfigEntity() != null && AppConfigHandler.getInstance().getDevConfigEntity().getCurrencySymbol() !=null && AppConfigHandler.getInstance().getDevConfigEntity().getCurrencySymbol().getCurrency() != null ? AppConfigHandler.getInstance().getDevConfigEntity().getCurrencySymbol().getCurrency() : "$";
                // The amount goes out in two forms: as whole cents, for instance 1.25 becomes 125,
                // and as a rounded decimal.
                WebSocketDataManager.getInstance().sendReceiveRejectPointData(receiveItemList, countRejected, Math.round(voucherAmount*100), rejectWords, currency, NumberUtils.roundWithBigDecimal(this.voucherAmount));
            }
        }catch (Exception e){
            LogHandler.e("---" + JSON.toJSONString(e));
        }
    }

    /**
     * Take a container deposit fee and return the voucher amount according to the current business mode
     */
    private double getFinalPrice(Containers containers) {
        // A deposit fee already set on the container takes priority
        if (containers.getDepositFee() != null && containers.getDepositFee() > 0) {
            return containers.getDepositFee();
        }
        // Example with no fee, two rubbish types priced 10 and 20, and BUSINESS_DISPLAY 0:
        // material A takes index 1 and returns 0.2, and material P takes index 0 and returns 0.1.
        boolean isCan = this.Iron.contains(containers.getMaterial());
        List<RubbishType> rubbishTypeList = UserOrderHandler.getInstance().getRubbishTypeList();
        double price;
        if (rubbishTypeList != null && !rubbishTypeList.isEmpty()) {
            // With a single type, every container gets that price, whatever its material.
            if (rubbishTypeList.size() == 1)
                price = rubbishTypeList.get(0).getPrice();
            else {
                price = isCan ? rubbishTypeList.get(1).getPrice() : rubbishTypeList.get(0).getPrice();
            }
            if (Constants.BUSINESS_DISPLAY == 0)
                return price / 100;
            else
                return price;
        } else {
            // Without rubbish types there is no price source, so the container adds 0.
            return 0.00;
        }
    }

    public void numberLogic() {
        // Example: with an interval of 5 and a counter of 5, a distance read is triggered and the
        // count restarts at 0.
        if (DistanceNumber.get() >= HardwareSettingHandler.getRangingInterval()) {
            DistanceNumber.set(0);
            L88CheckStatusHandler.getInstance().getDistance();
        }

        // Example: with maxRejectedContainer 3 and 3 rejects the flow is MAX_REJECT; if the
        // accepted total also reaches maxVoucherContainer, MAX_VOUCHER wins because it is checked
        // last.
        if (countRejected >= Constants.maxRejectedContainer || (countCan + countBottle) >= Constants.maxVoucherContainer) {
            ClientConstant.WorkFlow workFlow = ClientConstant.WorkFlow.MAX_VOUCHER;
            if (countRejected >= Constants.maxRejectedContainer) {
                workFlow = ClientConstant.WorkFlow.MAX_REJECT;
            }
            if ((countCan + countBottle) >= Constants.maxVoucherContainer) {
                workFlow = ClientConstant.WorkFlow.MAX_VOUCHER;
            }
            L88LogicHandler.getInstance().setWorkFlow("TransactionHandler.numberLogic", workFlow);
        }
    }

    /**
     * Posts the finish event with the given work flow while bottles are being detected
     */
    public static void returnToFinishPage(ClientConstant.WorkFlow workFlow) {
        // Outside bottle detection the call does nothing.
        if (!L88LogicHandler.getInstance().isBottleDetecting()) {
            return;
        }

        EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.FINISH_DEPOSIT, workFlow));
    }

    public static Containers setDefaultContainer() {
        // Builds a fixed accepted sample record with a fee of 0.25. Its id uses the current second
        // directly, not lastAttemptSecond. It throws if the rubbish type list is null or empty,
        // since it reads index 0.
        Containers containers = new Containers();
        containers.setAccepted("Y");
        containers.setAttemptId(Constants.DEVICE_CODE + "-" + System.currentTimeMillis() / 1000L);
        containers.setBarcode("123456");
        containers.setTimestamp(System.currentTimeMillis() / 1000L);
        containers.setHeight(10);
        containers.setLength(10);
        containers.setWeight(50);
        containers.setMaterial("P");
        containers.setName("Can");
        containers.setContainerType("C");
        containers.setLogoRecognized("NA");
        containers.setDepositFee(0.25);
        containers.setDmCodeRecognized("NA");
        containers.setDmRead(null);
        containers.setReturnCode(1);
        containers.setTypeCode(UserOrderHandler.getInstance().getRubbishTypeList().get(0).getCode());
        L88LogicHandler.setCpuUse(containers);
        return containers;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Stores the context that sendToTom passes to the login subscriber and to the delivery result.
     */
    public void init(Context context) {
        this.context = context;
    }

    /**
     * Obtain a transaction list
     */
    public List<TransactionEntity> getTransactionEntityList() {
        return transactionEntityList;
    }

    public void setTransactionEntityList(List<TransactionEntity> transactionEntityList) {
        this.transactionEntityList = transactionEntityList;
    }

    /**
     * Only DONATION and VOUCHER create a record; any other type does nothing. Both take the
     * current voucher total, append to transactionEntityList and then run sendToTom.
     */
    public void transactionAction(String transactionType) {
        if (transactionType.equals("DONATION")) {
            TransactionEntity transactionEntity = new TransactionEntity();
            // The id is a prefix plus a seven-digit number, for example DN1234567.
            transactionEntity.setTransactionId("DN" + generate7DigitRandom());
            transactionEntity.setTransactionType("DONATION");
            transactionEntity.setTotalDepositValue(TransactionHandler.getInstance().getVoucherAmount());
            transactionEntity.setCurrency("SGD");
            transactionEntity.setStatus("SUCCESS");
            transactionEntity.setTxnTimestamp(generateTimestamp());
            // Add DONATION transaction type
            transactionEntityList.add(transactionEntity);
            // Automatically execute initiation request
            sendToTom();
        } else if (transactionType.equals("VOUCHER")) {
            TransactionEntity transactionEntity = new TransactionEntity();
            transactionEntity.setTransactionId("VCH" + generate7DigitRandom());
            transactionEntity.setTransactionType("VOUCHER");
            transactionEntity.setStatus("SUCCESS");
            transactionEntity.setVoucherCode("ABC123XYZ");
            transactionEntity.setRemainingVoucherCount(9);
            transactionEntity.setTotalDepositValue(TransactionHandler.getInstance().getVoucherAmount());
            transactionEntity.setTxnTimestamp(generateTimestamp());
            transactionEntityList.add(transactionEntity);
            // Automatically execute initiation request
            sendToTom();
        }

    }

    /**
     * Generate current timestamp
     */
    public String generateTimestamp() {
        // Local wall-clock time with seconds, written as year-month-day, then
        // hours:minutes:seconds on a 24-hour clock.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        return LocalDateTime.now().format(formatter);
    }

    /**
     * Generate 7 digit random number
     */
    public static int generate7DigitRandom() {
        Random random = new Random();
        // nextInt(9000000) returns 0 to 8999999, so the result runs from 1000000 to 9999999 and
        // always has seven digits; two calls can return the same value.
        return 1000000 + random.nextInt(9000000);
    }

    private void sendToTom() {
        CommonUserEntity commonUserEntity = BackendRequestHandler.getInstance().getCommonUserEntity();
        // A login starts only when no user with a login type is known and the Tom robots service
        // is open.
        if (commonUserEntity == null || commonUserEntity.getLoginType() == null) {
            boolean isOpenTom = L88ThrHttpMethods.getInstance().checkOpenTomRobotsService();
            if (isOpenTom) {
                SubscriberOnNextListener2<CommonUserEntity> getUserInfoOnNext = new SubscriberOnNextListener2<CommonUserEntity>() {
                    @Override
                    public void onNext(CommonUserEntity res) {
                        RvmLogger.i("[系统]请求登录 成功：" + res);
                        BackendRequestHandler.getInstance().setCommonUserEntity(res);
                    }

                    @Override
                    public void onError(String msg) {
                        RvmLogger.i("[系统]请求登录 错误：" + msg);
                        EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.ERROR_RESULT, msg));
                    }
                };
                // The login request is posted to the UI thread; the subscriber stores the user on
                // success and posts ERROR_RESULT on failure.
                UIThreadHelper.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        HttpMethods.getInstance().loginByPublicAccount(new ProgressSubscriber<>(getUserInfoOnNext, context));
                    }
                });
            }
        }
        // Produce the delivery result; user data goes to the Tom robots service when it is enabled
        UserOrderHandler.getInstance().produceDeliveryResult((payload, userData) -> {
            // The service is checked again here, when the callback runs; produceDeliveryResult is
            // called straight after the login is posted, without waiting for the login callback.
            if (L88ThrHttpMethods.getInstance().checkOpenTomRobotsService()) {
                StatusHandler.getInstance().postUserDataToTomRobots(userData);
            }
        }, context, false);
    }
}
