/*
 * Keeps the RVM client's process-wide mutable state in public static fields, which other code
 * reads and writes directly without locking. Two enums describe that state. WorkFlow names each
 * screen state with a group value and a display text. FaultCode gives each fault a numeric code,
 * English and Chinese texts and a status key. The fault-to-screen map is built once when the class
 * loads. Enum constants are single instances, so a change made through their setters is seen
 * everywhere for the rest of the process.
 */
package com.caltevex.velrabex;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide state of the RVM client: the current work flow (screen state), the current machine
 * fault, the page on show and a few flags, with the two enums that name them.
 */
public class ClientConstant {

    // ========== 当前工作流程 / 当前故障 ==========
    public static WorkFlow currentWorkFlow = WorkFlow.SYSTEM_STARTUP;
    /**
     * NO_ERROR has no entry in faultCodeMap, so looking up the current fault while the machine is
     * healthy returns null.
     */
    public static FaultCode MACHINE_FAULT_CODE = FaultCode.NO_ERROR;

    // 当前页面: -1 未进入页面, 0 首页, 1 投递页, 2 结算页
    public static int CUR_PAGE = -1;

    // 维护模式 / 首次登录调试
    public static boolean isRunInMaintenanceModel = false;
    /**
     * Plain static booleans with no volatile. A write on one thread is not guaranteed to be seen
     * on another.
     */
    public static boolean IsFirstLoginToDebug = false;
    // 是否检测压缩电流 (后台 hardwareSetting.currentDetection = "open")
    public static boolean IsNeedCheckFraud = false;
    // 分拣图片是否待上传
    public static boolean isUploadSorterPicture = false;

    // 主板型号 ("1029")
    public static String NewBoard;
    public static String OldBoard;

    // OSS 临时凭证过期时间
    public static String EXPIRATION_STS;

    /**
     * The fault codes that take the machine out of service, each with the work flow (screen) it
     * shows. A fault not listed here is raised and reported without changing the screen.
     */
    public static final Map<FaultCode, WorkFlow> faultCodeMap = new HashMap<>();

    static {
        // First every fault except NO_ERROR is mapped to the general FAULT screen. Example:
        // PRINTER_FAILED maps to FAULT.
        for (FaultCode faultCode : FaultCode.values()) {
            if (faultCode != FaultCode.NO_ERROR) {
                faultCodeMap.put(faultCode, WorkFlow.FAULT);
            }
        }
        // These puts overwrite the defaults set above, so six faults get a screen of their own.
        // Example: FULL maps to WorkFlow.FULL instead of FAULT. The loop must run before them, or
        // they would be overwritten in turn.
        faultCodeMap.put(FaultCode.FULL, WorkFlow.FULL);
        faultCodeMap.put(FaultCode.DOOR_OPEN, WorkFlow.DOOR_OPEN);
        faultCodeMap.put(FaultCode.DOOR_BLOCKED, WorkFlow.DOOR_BLOCKED);
        faultCodeMap.put(FaultCode.MACHINE_MAINTENANCE, WorkFlow.MACHINE_MAINTENANCE);
        faultCodeMap.put(FaultCode.MACHINE_DISABLE, WorkFlow.MACHINE_DISABLE);
        faultCodeMap.put(FaultCode.Network_Connection_Failed, WorkFlow.Network_Connection_Failed);
    }

    /**
     * Work flow of the machine. The value groups the flows: 5 a reject in progress, 6 a container
     * being processed, 13 the next container after an accepted one.
     */
    public enum WorkFlow {
        /**
         * Several flows share one value, so the value alone cannot tell them apart. Compare the
         * constants themselves when the exact flow matters.
         */
        SYSTEM_STARTUP(0, "System startup"),
        Current_Checklist_Items(0, "Checking"),
        Accessing_server(0, "Accessing server"),
        WELCOME(1, "Welcome"),
        INIT_WORKFLOW(2, "Init"),
        /**
         * READY_ONE and READY_AFTER_REJECT share both value 3 and the same text. Only the constant
         * tells them apart.
         */
        READY_ONE(3, "Please insert the container"),
        READY_AFTER_REJECT(3, "Please insert the container"),
        /**
         * Value 13 is used only by READY_TWO.
         */
        READY_TWO(13, "Please insert the next container"),
        PROCESSING(6, "Processing"),
        /**
         * All reject flows use value 5, whatever the reason for the reject.
         */
        REJECT_QRCODE(5, "Unknown barcode, please take the container back"),
        REJECT_INVALID_QRCODE(5, "Invalid code, please take the container back"),
        REJECT_WEIGHT(5, "Weight not accepted, please take the container back"),
        MATERIAL_FRAUD(5, "Material not accepted, please take the container back"),
        REJECT_OTHER(5, "Barcode not read, please take the container back"),
        REJECT_NON_OBJECT(5, "No container found, please take the object back"),
        REJECT_TOO_MANY_OBJECTS(5, "One container at a time, please"),
        REJECT_HAND_FOUND(5, "Please take your hand out"),
        REJECT_FRAUD(5, "Not accepted, please take the container back"),
        REJECT_ENTRY_FRAUD(5, "Not accepted, please take the container back"),
        WAIT_PICK_UP(7, "Please take the container back"),
        /**
         * Group 8 mixes fault screens (door, bin) with limits reached and FINISH.
         */
        DOOR_OPEN(8, "Door open"),
        DOOR_BLOCKED(8, "Door blocked"),
        FULL(8, "Bin full"),
        MAX_VOUCHER(8, "Maximum amount reached"),
        MAX_REJECT(8, "Too many rejected containers"),
        FINISH(8, "Finish"),
        PRINTING(9, "Printing"),
        Printing_receipt(9, "Printing receipt"),
        PRINTER(9, "Printer"),
        DONATE(9, "Donate"),
        PRINTING_ERROR(9, "Printing error"),
        Payment_Progress(10, "Payment in progress"),
        Payment_Failed(10, "Payment failed"),
        Password_Error(12, "Password error"),
        ACCOUNT_PROBLEM(12, "Account problem"),
        Network_Connection_Failed(11, "Network connection failed"),
        MACHINE_MAINTENANCE(11, "Machine maintenance"),
        MACHINE_DISABLE(11, "Machine disabled"),
        FAULT(11, "Fault");

        private final int value;
        /**
         * Not final, because setDesc can replace the text. The new text then applies to every use
         * of this constant in the process.
         */
        private String desc;

        WorkFlow(int value, String desc) {
            this.value = value;
            this.desc = desc;
        }

        public int getValue() {
            return value;
        }

        public String getDesc() {
            return desc;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }
    }

    /**
     * Machine fault: the code reported to the servers, the English and Chinese text shown, the
     * key (flag) it is kept under in the machine status, and the module it comes from where
     * that differs from the flag.
     */
    public enum FaultCode {
        /**
         * Codes are grouped by hundreds: 1xx network, server and data updates, 2xx boards and
         * devices, 3xx doors, 4xx the bin, 5xx service state. Codes 0 and 1 are the normal and
         * unknown states.
         */
        NO_ERROR(0, "Normal", "正常", "normal"),
        UNKNOWN_STATUS(1, "Unknown status", "未知状态", "unknown"),
        Network_Connection_Failed(101, "Network connection failed", "网络连接失败", "network"),
        Server_Not_Connected(102, "Server not connected", "服务器未连接", "server"),
        CONFIG_GET_FAILED(103, "Failed to get the configuration", "获取配置失败", "config"),
        Template_Updated_Failed(104, "Template update failed", "模板更新失败", "template"),
        Barcode_Database_Update_Failed(105, "Barcode database update failed", "条码库更新失败", "barcodeDatabase"),
        Third_Server_Connection_Failed(106, "Third-party server connection failed", "第三方服务器连接失败", "thirdServer"),
        Third_Barcode_Database_update_failed(107, "Third-party barcode database update failed", "第三方条码库更新失败", "thirdBarcodeDatabase"),
        /**
         * This shares the flag "thirdServer" with code 106. Several other flags are shared too
         * (plc, compactor, upperDoor, lowerDoor, door, inService), so a flag alone does not
         * identify one fault.
         */
        NOT_EXIST_THIRD_SERVERS(108, "No third-party server configured", "未配置第三方服务器", "thirdServer"),
        MOTHERBOARD_CONNECTION_FAILED(201, "Control board connection failed", "主板连接失败", "motherboard"),
        MOTHERBOARD_PERIPHERALS_STATUS_EXCEPTION(202, "Control board peripheral status error", "主板外设状态异常", "motherboard"),
        SCAN_BOARD_CONNECTION_FAILED(203, "Scan board connection failed", "扫码板连接失败", "scanBoard"),
        SCAN_A_BOARD_CONNECTION_FAILED(204, "Scan board A connection failed", "扫码板A连接失败", "scanBoardA"),
        SCAN_B_BOARD_CONNECTION_FAILED(205, "Scan board B connection failed", "扫码板B连接失败", "scanBoardB"),
        PRINTER_FAILED(206, "Printer error", "打印机故障", "printer"),
        METAL_BOARD_CONNECTION_FAILED(207, "Metal detection board connection failed", "金属检测板连接失败", "metalBoard"),
        PLC_CONNECTION_FAILED(208, "PLC connection failed", "PLC连接失败", "plc"),
        PLC_FAILED(209, "PLC error", "PLC故障", "plc"),
        WEIGHT_Failed(210, "Weight sensor error", "称重传感器故障", "weight"),
        Distance_left_sensor_Failed(211, "Left distance sensor error", "左测距传感器故障", "leftDistance"),
        Distance_right_sensor_Failed(212, "Right distance sensor error", "右测距传感器故障", "rightDistance"),
        Distance_Sensor_Failed_Code(213, "Distance sensor error", "测距传感器故障", "distance"),
        DIFFUSE_SENSOR_1_FAILED(214, "Photo-eye 1 error", "光电1故障", "eye1"),
        DIFFUSE_SENSOR_2_FAILED(215, "Photo-eye 2 error", "光电2故障", "eye2"),
        DIFFUSE_SENSOR_3_FAILED(216, "Photo-eye 3 error", "光电3故障", "eye3"),
        DIFFUSE_SENSOR_4_FAILED(217, "Photo-eye 4 error", "光电4故障", "eye4"),
        TURN_ON_THE_LIGHT_FAILED(218, "Failed to turn on the light", "开灯失败", "light"),
        CAMERA_CONNECTION_FAILED(219, "Camera connection failed", "摄像头连接失败", "camera"),
        AI_Not_Started(220, "AI not started", "AI未启动", "ai"),
        PAYMENT_TERMINAL_CONNECTION_FAILED(221, "Payment terminal connection failed", "支付终端连接失败", "paymentTerminal"),
        COMPACTOR_MICRO_SWITCH(222, "Compactor micro switch triggered", "压缩机微动开关触发", "compactor"),
        COMPACTOR_NOT_RUNNING(223, "Compactor not running", "压缩机未运行", "compactor"),
        UPPER_DOOR_NOT_CLOSED(301, "Upper door not closed", "上门未关", "upperDoor"),
        UPPER_NOT_LOCKED(302, "Upper door not locked", "上门未锁", "upperDoor"),
        LOWER_DOOR_NOT_CLOSED(303, "Lower door not closed", "下门未关", "lowerDoor"),
        LOWER_NOT_LOCKED(304, "Lower door not locked", "下门未锁", "lowerDoor"),
        BACK_DOOR_NOT_CLOSED(305, "Back door not closed", "后门未关", "backDoor"),
        DOOR_OPEN(306, "Door open", "门已打开", "door"),
        DOOR_BLOCKED(307, "Door blocked", "门被堵塞", "door"),
        FULL(401, "Bin full", "桶已满", "bin"),
        MACHINE_MAINTENANCE(501, "Machine under maintenance", "机器维护中", "inService"),
        MACHINE_DISABLE(502, "Machine disabled", "机器已停用", "inService");

        /**
         * These fields are mutable. setErrorCode changes the code reported for this constant for
         * the whole process, not for a single report.
         */
        private int errorCode;
        private String errorMsgEn;
        private String errorMsgZh;
        /**
         * Final and set only by the constructor, so the status key cannot be changed at run time.
         */
        private final String flag;
        private String fromModule;

        FaultCode(int errorCode, String errorMsgEn, String errorMsgZh, String flag) {
            this.errorCode = errorCode;
            this.errorMsgEn = errorMsgEn;
            this.errorMsgZh = errorMsgZh;
            this.flag = flag;
        }

        public int getErrorCode() {
            return errorCode;
        }

        public void setErrorCode(int errorCode) {
            this.errorCode = errorCode;
        }

        public String getErrorMsgEn() {
            return errorMsgEn;
        }

        public void setErrorMsgEn(String errorMsgEn) {
            this.errorMsgEn = errorMsgEn;
        }

        public String getErrorMsgZh() {
            return errorMsgZh;
        }

        public void setErrorMsgZh(String errorMsgZh) {
            this.errorMsgZh = errorMsgZh;
        }

        public String getFlag() {
            return flag;
        }

        public String getFromModule() {
            return fromModule;
        }
    }
}
