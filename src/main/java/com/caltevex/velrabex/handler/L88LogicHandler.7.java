package com.caltevex.velrabex.handler;
import android.os.Handler;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.caltevex.velrabex.ClientConstant;
import com.caltevex.velrabex.entity.PostingEntity;
import com.caltevex.velrabex.handler.enums.Processing;
import com.caltevex.velrabex.handler.logic.AiBarcodeFraudHandler;
import com.caltevex.velrabex.handler.logic.FraudDetectionHandler;
import com.caltevex.velrabex.handler.logic.HardwareSettingHandler;
import com.caltevex.velrabex.handler.logic.LogHandler;
import com.caltevex.velrabex.handler.logic.RejectReason;
import com.caltevex.velrabex.handler.logic.TransactionHandler;
import com.caltevex.velrabex.handler.logic.dimension.BarcodeValidator;
import com.caltevex.velrabex.http.out.L88ThrHttpMethods;
import com.caltevex.velrabex.utils.AiDetectionProcessor;
import com.caltevex.velrabex.utils.ZTL_YoloV8_app;

import eu.velrabex.base.logging.RvmLogger;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.locks.ReentrantLock;
import caltevex.velrabex.base.common.Constants;
import caltevex.velrabex.base.entity.BarCodeInfo;
import caltevex.velrabex.base.entity.Containers;
import caltevex.velrabex.base.entity.DmCodeVersionEntity;
import caltevex.velrabex.base.eventbus.BasicMessageEvent;
import caltevex.velrabex.base.utils.DataSourceOperator;
import caltevex.velrabex.base.websocket.core.WebSocketDataManager;
import org.greenrobot.eventbus.EventBus;

/**
 * L88 设备的核心业务逻辑处理器。
 *
 * <p>本部分包含：拒收处理（doReject/isRejectPendingOrActive）、桶满处理（endTransactionOnFullBin/hasFullBin）、
 * 交易实体初始化、DM 码与条码校验查询（checkDmCodeIsExist/checkBottleCodeIsExist）以及 AI 尺寸检测的启动。</p>
 *
 * @see IL88Logic
 */
public class L88LogicHandler implements IL88Logic {
    /** 分拣开关"中"位（分拣门中间位置），默认 2 */
    private static int SORTER_MIDDLE = 2;
    private static long DEBOUNCE_DELAY = 1000;
    private boolean isCloseDoor;
    private long lastOpenTime;
    /** 当前处理中的容器 */
    Containers containers;
    /** 金属检测计数 */
    private int metalFrequency;
    /** 分拣动作指令 */
    private int sorterActionCmd = SORTER_MIDDLE;
    /** 是否正在处理瓶子 */
    private boolean isBottleDetecting = false;
    /** 当前容器的最低有效重量 */
    Integer minWeight;
    /** 当前容器的最高有效重量 */
    Integer maxWeight;
    private Processing processing;
    /** 当前交易会话实体 */
    PostingEntity postingEntity;
    private final Handler handler;
    private ScheduledExecutorService mExecutorService;
    private final BlockingQueue<String> sendQueue;
    Integer maxHeight;
    Integer maxLength;
    Integer minHeight;
    Integer minLength;
    /** 已采集的监控截图路径列表（当前交易） */
    private List<String> monitorImg;
    boolean finishCloseDoor;
    private long lastExecutionTime;
    private long eye4BlockedSinceMs;
    private boolean eye4StuckLogged;
    public final ReentrantLock workLock;
    public static String voucherId;
    Map<String, Object> errorMessage;
    /** 拒绝防抖时间映射，防止拒绝指令抖动 */
    private final Map<String, Long> lastRejectTimeMap;
    /** 当前容器的条码字符串（扫码输入缓冲） */
    private String currentBottleBarCode = "";
    /** 桶满时自动触发结束交易的标志，防止重复触发 */
    private volatile boolean binFullEndTriggered;
    /** 延迟执行的关门任务 */
    private final Runnable closeDoorTask;
    private BarCodeInfo curBarCodeInfo;
    public static String dmCode = "";
    private final List<String> Iron;
    private int aiResult = -1;
    private Integer countTask;

    /**
     * 启动 AI 尺寸检测（取决于配置开关和防诈模式）。
     *
     * <p>当配置启用 AI 检测且防诈处理开启时，
     * 清空上次检测数据并启动 {@link ZTL_YoloV8_app} 与 {@link AiDetectionProcessor}。</p>
     */
    private void startAiSizeDetection() {
        // Both the AI check setting and fraud handling must be on; otherwise the previous
        // detection data is left as it was.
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
            // A workflow already in errorMessage or already current is ignored, so repeated
            // triggers of the same reject send nothing more until that entry is cleared.
            if (errorMessage.containsKey(newWorkFlow.name()) || (ClientConstant.currentWorkFlow == newWorkFlow)) return;
            AiBarcodeFraudHandler.getInstance().stopFraudDetection("REJECT1");

            FraudDetectionHandler.getInstance().logFrameHistoryForUnitTests("REJECT");

            // The public overloads always reverse the belt; the barcode path calls the private
            // overload directly with reverseBelt false.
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
        // Value 5 is compared against the current workflow directly, alongside the pending map.
        return !errorMessage.isEmpty() || ClientConstant.currentWorkFlow.getValue() == 5;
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
            Map<String, Object> weak = new HashMap<>();
            weak.put("workFlow", newWorkFlow.name());
            weak.put("errorCode", errorCode);
            weak.put("rejectReason", (rejectReason != null ? rejectReason : RejectReason.UNKNOWN).name());
            weak.put("reverseBelt", reverseBelt);
            weak.put("newTimeout", newTimeout);
            weak.put("timestamp", System.currentTimeMillis());

            // 副作用：将工作流名称记入 errorMessage，供后续逻辑判定
            if (!errorMessage.containsKey(newWorkFlow.name())) {
                errorMessage.put(newWorkFlow.name(), newWorkFlow.name());
            }

            return JSON.toJSONString(weak);
        } catch (Exception e) {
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
        LogHandler.d("[L88LogicHandler.doReject] newWorkFlow:" + newWorkFlow + " errorCode:" + errorCode + " rejectReason:" + (rejectReason != null ? rejectReason : RejectReason.UNKNOWN));
        // 确保防诈检测已停止
        AiBarcodeFraudHandler.getInstance().stopFraudDetection("REJECT2");

        // 防抖：同一工作流类型在极短时间内只拒绝一次
        String rejectKey = newWorkFlow.name();
        long now = System.currentTimeMillis();
        long lastReject = lastRejectTimeMap.getOrDefault(rejectKey, 0L);
        // Calls for the same workflow within 500 ms are dropped; the timestamp is stored before
        // the errorMessage check, so a call that is dropped by that check still restarts the 500
        // ms window.
        if (now - lastReject < 500) {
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

        // containers is dereferenced without a null check, so a reject before any attempt has been
        // created throws here; on the public path that exception is caught and logged by the
        // caller.
        if (!TransactionHandler.getInstance().existAttempt(containers.getAttemptId())) {
            AiCameraHandler.getInstance().setEntranceStatus(1, true);
        }
        // 放入发送队列
        try {
            // put blocks while the queue is full and holds workLock on the public path meanwhile;
            // on interrupt the flag is restored and the message is lost.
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
        if (!isBottleDetecting || binFullEndTriggered) return;
        // While a container is in flight the bin-full end is only deferred and the flag stays
        // unset, so a later call between containers can still trigger it once.
        if (!isBetweenContainers()) {
            LogHandler.info("[L88LogicHandler.endTransactionOnFullBin] bin full, but a container is being processed (" + ClientConstant.currentWorkFlow + "/" + processing + ") — deferred until it is finished", false);
            return;
        }
        // The flag is set before the reject so a second call during the reject cannot trigger it
        // again; nothing shown here resets it.
        binFullEndTriggered = true;
        LogHandler.error("[L88LogicHandler.endTransactionOnFullBin] bin full during a running deposit -> return the in-flight container and end the transaction (jump to finish screen)."
                + " left:" + AppConfigHandler.getInstance().isBin1Full() + " right:" + AppConfigHandler.getInstance().isBin2Full(), false);
        // 拒绝当前正在处理的容器
        doReject(ClientConstant.WorkFlow.FULL, TransactionHandler.BIN_FULL);
        // 通知结束交易（桶满）
        EventBus.getDefault().post(new BasicMessageEvent(263));
    }

    /**
     * 交易中检查是否有桶满：桶满时拒绝当前容器、发送桶满事件（263）并返回 {@code true}。
     *
     * @return {@code true} 表示有桶已满
     */
    public boolean hasFullBin() {
        // Unlike endTransactionOnFullBin there is no once-only flag here; repeated calls while the
        // bin is full post event 263 each time, but the reject is cut down by the debounce and the
        // pending map.
        if (AppConfigHandler.getInstance().isBinFull()) {
            LogHandler.error("[L88LogicHandler.hasFullBin] bin full during transaction -> return current container + end transaction (jump to finish screen)."
                    + " left:" + AppConfigHandler.getInstance().isBin1Full() + " right:" + AppConfigHandler.getInstance().isBin2Full(), false);
            doReject(ClientConstant.WorkFlow.FULL, TransactionHandler.BIN_FULL);
            EventBus.getDefault().post(new BasicMessageEvent(263));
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
        finishCloseDoor = false;
        isCloseDoor = true;
        // The close delay is stored in a static field shared by all instances and is overwritten
        // again by the next barcode lookup.
        DEBOUNCE_DELAY = delayHidden;
        // Removing the pending task first means repeated EYE_4 triggers push the door close back
        // instead of stacking closes.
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
        // -100 is passed to the motor handler as the reset action for a new transaction.
        L88MotorHandler.getInstance().setAction(-100);
        //刷新界面上的重量和条码
        EventBus.getDefault().post(new BasicMessageEvent(264, "weight:0g"));
        EventBus.getDefault().post(new BasicMessageEvent(261, "barcode:"));
        //webSocket端推送最新的重量信息
        WebSocketDataManager.getInstance().sendWeightEntityData(0);
        //webSocket端更新条码数据
        WebSocketDataManager.getInstance().sendBarcodeEntityData("");
        postingEntity.setVoucherAmount(0.0);

        // voucherId is static and is cleared only when the third-party interface is enabled;
        // otherwise the previous value stays.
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
        // A null or empty DM code does nothing here; the barcode path is then left to the caller.
        if (dmCode == null || dmCode.isEmpty()) return;

        RvmLogger.i("[System] dmCode exists: " + dmCode);
        //通过DM码在数据库里面查找条码
        DmCodeVersionEntity dmCodeVersionEntity = DataSourceOperator.getInstance().queryDmCodeInfo(dmCode);
        // DM 码不在数据库中：只有能从中取出有效条码时才保留它并继续，否则清空以便重新扫码
        if (dmCodeVersionEntity == null) {
            // A DM code that is not in the database is kept only if it carries a valid EAN;
            // otherwise it is cleared so the next scan is accepted.
            String dmDerivedBarcode = barcodeInsideDmCode(dmCode);
            if (!dmDerivedBarcode.isEmpty()) {
                RvmLogger.i("[L88LogicHandler.checkDmCodeIsExist] DM code " + dmCode
                        + " is not in the database — kept on the attempt, continuing with the barcode it carries: " + dmDerivedBarcode);
                // The EAN taken from the DM code takes the place of the scanned barcode, so the
                // lookup below checks the product it carries.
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
        // For type "S" a blank or whitespace-only code fails even when the label-reference match
        // flag is true.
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
        // The result is capped at 50 characters; a 60-character code keeps only its first 50, and
        // a blank code gives null rather than an empty string.
        return trimmed.length() > 50 ? trimmed.substring(0, 50) : trimmed;
    }

    /**
     * The {@code dmCodeRecognized} value stored by {@link #recordDmCodeOnAttempt}: {@code "NA"} for any
     * recognition type other than {@code "S"}, otherwise {@code "OK"} or {@code "NOK"}.
     */
    static String dmCodeRecognizedFor(String dmRecognitionType, String recognizedDmCode, boolean matchedLabelReference) {
        // Only type "S", in any letter case, is checked; every other type, including null, is
        // reported as "NA" and never as "OK" or "NOK".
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
        // Segments are tried in order and the first one that verifies wins; segments with spaces
        // around them are trimmed, and any segment with a non-digit character is skipped.
        for (String segment : dmCode.split("-")) {
            String token = segment.trim();
            if (!isAllDigits(token)) {
                continue;
            }
            // The first 12 digits produce the check digit, which must equal the 13th; for example
            // a 13-digit segment whose computed digit is 7 is accepted only if it ends in 7.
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

        // An empty buffer does nothing, which also covers the case where a failed DM lookup just
        // cleared the code.
        if (currentBottleBarCode == null || currentBottleBarCode.isEmpty()) return;

        // 确保防诈检测已在运行
        if (!AiBarcodeFraudHandler.getInstance().isActiveFraudDetection()) {
            LogHandler.info("[L88LogicHandler.checkBottleCodeIsExist] entry-fraud AI not active — starting it before PROCESSING (#190)");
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

        EventBus.getDefault().post(new BasicMessageEvent(11));

        if (!isExist) {
            long currentTime = System.currentTimeMillis();

            // 检查时间间隔
            if (currentTime - lastExecutionTime < 700) {
                return;
            }

            lastExecutionTime = currentTime;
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

    private boolean isBarCodeExist() {
        // 从数据库中根据条码查询容器参数信息
        BarCodeInfo barcodeInfo = DataSourceOperator.getInstance().queryBarCodeInfo(currentBottleBarCode);
        if (barcodeInfo == null){
            return false;
        }

        LogHandler.i("[L88LogicHandler.isBarCodeExist] barcode found：" + currentBottleBarCode + "  ：" + JSON.toJSONString(barcodeInfo));

        // 将数据库中的参数写入当前容器
        setWorkFlow(ClientConstant.WorkFlow.PROCESSING);
        // Height is seeded with the minimum height and length with the maximum length; these are
        // starting values before measurement, not the measured size.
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
            minWeight = barcodeInfo.getWeightMin();
            maxWeight = barcodeInfo.getWeightMax();
            containers.setWeight(barcodeInfo.getWeightMin());
            maxHeight = barcodeInfo.getHeightMax();
            maxLength = barcodeInfo.getLengthMax();
            minHeight = barcodeInfo.getHeightMin();
            minLength = barcodeInfo.getLengthMin();
        } else {
            // Without a complete weight range from the database, fixed fallback limits apply:
            // weight 0 to 50, height and length 0 to 1000, and the container weight preset to 50.
            minWeight = 0;
            maxWeight = 50;
            containers.setWeight(50);
            maxHeight = 1000;
            maxLength = 1000;
            minHeight = 0;
            minLength = 0;
        }

        // minLength is always set by one of the two branches above, so unboxing it here does not
        // throw on the default path; products with a minimum length of 250 or more get a longer
        // door-close debounce of 5300 ms instead of 3300 ms.
        if (minLength >= 250){
            DEBOUNCE_DELAY = 5300;
        }else {
            DEBOUNCE_DELAY = 3300;
        }

        LogHandler.i("[L88LogicHandler].isBarCodeExist The barcode exists:"+currentBottleBarCode + " minWeight:"+minWeight + " maxWeight:"+maxWeight);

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

}
