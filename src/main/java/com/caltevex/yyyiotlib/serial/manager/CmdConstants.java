/*
 * Numeric ids for data items, parameters, controls and error results, one-byte flag codes, a few
 * fixed command frames and some shared mutable settings. Groups are nested interfaces, whose
 * fields are implicitly public, static and final and whose member types are implicitly public and
 * static, so SocketDataId.ChannelOne is reachable from anywhere without a modifier. Several
 * top-level statics are not final: CMD_HEADER_FIRST, BOX_COUNT, IDENTITY_CODE_FLAG, DEVICE_MAC,
 * CUR_BOX_NUM, the two passage flags and SEND_SERIAL_NUMBER form state shared by all code that
 * reads this class. Nothing here runs; the values have meaning only where sender and reader agree
 * on them.
 */
package com.caltevex.yyyiotlib.serial.manager;

public class CmdConstants {

    /**
     * Each channel group takes five consecutive ids from CONFIG to CLOSE, stepping by 5 from 6001,
     * so channel n's CHANNEL_CONFIG is 6001 + 5 * (n - 1): ChannelThree gives 6011 and
     * ChannelEight ends at 6040, right after LOCAL_IP 6000.
     */
    public interface SocketDataId {
        int UPDATE_START = 111111;
        int UPDATE_FILE_LENGTH = 111112;
        int UPDATE_PROGRESS = 111113;
        int UPDATE_PAUSE = 111114;
        int UPDATE_END = 111115;

        int LOCAL_IP = 6000;

        interface ChannelOne {
            int CHANNEL_CONFIG = 6001;
            int CHANNEL_STATU = 6002;
            int CHANNEL_SEND = 6003;
            int CHANNEL_RECEIVE = 6004;
            int CHANNEL_CLOSE = 6005;
        }

        interface ChannelTwo {
            int CHANNEL_CONFIG = 6006;
            int CHANNEL_STATU = 6007;
            int CHANNEL_SEND = 6008;
            int CHANNEL_RECEIVE = 6009;
            int CHANNEL_CLOSE = 6010;
        }

        interface ChannelThree {
            int CHANNEL_CONFIG = 6011;
            int CHANNEL_STATU = 6012;
            int CHANNEL_SEND = 6013;
            int CHANNEL_RECEIVE = 6014;
            int CHANNEL_CLOSE = 6015;
        }

        interface ChannelFour {
            int CHANNEL_CONFIG = 6016;
            int CHANNEL_STATU = 6017;
            int CHANNEL_SEND = 6018;
            int CHANNEL_RECEIVE = 6019;
            int CHANNEL_CLOSE = 6020;
        }

        interface ChannelFive {
            int CHANNEL_CONFIG = 6021;
            int CHANNEL_STATU = 6022;
            int CHANNEL_SEND = 6023;
            int CHANNEL_RECEIVE = 6024;
            int CHANNEL_CLOSE = 6025;
        }

        interface ChannelSix {
            int CHANNEL_CONFIG = 6026;
            int CHANNEL_STATU = 6027;
            int CHANNEL_SEND = 6028;
            int CHANNEL_RECEIVE = 6029;
            int CHANNEL_CLOSE = 6030;
        }

        interface ChannelSeven {
            int CHANNEL_CONFIG = 6031;
            int CHANNEL_STATU = 6032;
            int CHANNEL_SEND = 6033;
            int CHANNEL_RECEIVE = 6034;
            int CHANNEL_CLOSE = 6035;
        }

        interface ChannelEight {
            int CHANNEL_CONFIG = 6036;
            int CHANNEL_STATU = 6037;
            int CHANNEL_SEND = 6038;
            int CHANNEL_RECEIVE = 6039;
            int CHANNEL_CLOSE = 6040;
        }
    }

    /**
     * SIGNAL_POWER and SIGNAL_INTENSITY are the only pair sharing an id, 5004, so they match the
     * same messages everywhere. Most ids lie between 5000 and 5053 with gaps such as 5003, 5010
     * and 5015, while the six- and eight-digit ids further down sit outside that range.
     */
    public interface CommonDataId {
        // 心跳命令
        int IOT_STATUS = 5000;
        int IOT_RESTART = 5001;
        // 时间戳
        int TIME_STAMP = 5002;
        //信号强度
        int SIGNAL_POWER = 5004;
        // 单片机温度
        int MCU_TEMP = 5005;
        // 电控板版本信息
        int SECONDARY_DEVICE_VERSION_INFO = 5006;
        // 电控板编号
        int SECONDARY_DEVICE_ID = 5007;
        // 主板版本信息
        int SECONDARY_DEVICE_VERSION = 5009;
        // 主板版本信息
        int MASETER_DEVICE_VERSION = 5008;
        //IC卡号
        int IC_CARD = 5011;
        //其他扫码盒
        int OTHER_SCAN_INFO = 5012;
        // 二维码扫码牛奶
        int SCAN_INFO = 5013;
        //SIM卡信息
        int SIM_CARD_INFO = 5014;
        //设备类型请求重启
        int DEVICE_REBOOT = 5016;
        //文件下载通知 开始下载通知，下载结束通知，正在下载通知
        int FILE_DOWNLOAD_NOTIFY = 5018;
        //文件通知
        int FILE_STATUS = 5019;
        //设备请求重启
        int DEVICE_REQUEST_REBOOT = 5024;
        //开门类型
        int OPEN_LOCK_STYLE = 5023;
        //电池电量
        int BATTERY_POWER = 5022;
        //信号强度
        int SIGNAL_INTENSITY = 5004;
        //距离
        int DISTANCE = 5025;
        //重量
        int WEIGHT = 5026;
        //净金额
        int AMOUNT = 5027;
        //有净
        int CAPACITY = 5028;
        //无净
        int SETTINGS_NO_LOAD_PARMS = 5029;
        //满净
        int SETTINGS_FULL_LOAD_PARMS = 5030;
        //实时重量
        int REAL_TIME_WEIGHT = 5031;
        //实时出货重量或金额
        int REAL_TIME_AMOUT = 5032;
        //结束出货
        int FINISH_DELIVERY = 5033;
        //物体存在
        int OBJECT_DETECTED = 5035;
        //倒计时
        int DELIVERY_COUNTDOWN = 5036;
        //状态指示
        int ENTER_DETECT_STATUS = 5041;
        //状态指示
        int QUIT_DETECT_STATUS = 5042;
        //人脸设备编号
        int FACE_DEVICE_ID = 5043;
        //合作方ID
        int USER_NAME = 5044;
        //排名
        int SORT_NAME = 5046;
        //客户提示
        int CLIENT_HINT = 5047;
        //用砝码矫正实时重量
        int ICE_REAL_WEIGHT = 5049;
        /**
         * 压缩机实时距离，单位mm
         */
        int COMPRESSOR_REAL_DISTANCE = 23081801;

        /**
         * 压缩机动作状态；0=停止，1=前进，2=后退
         */
        int COMPRESSOR_MOTOR_STATE = 23081802;
        //请求下发或商品价格
        int REQUEST_OR_ISSUED_PRICE = 5051;
        //二维码全码
        int QR_CODE_WHOLE = 5053;
        /**
         * 条码内容
         */
        int BAR_CODE_CONTENT = 220901;
        /**
         * 二维码距离
         */
        int QR_DISTANCE = 220928;
        /**
         * 二维码牛奶距离异常
         */
        int QR_DISTANCE_ERROR = 230614;
        /**
         * AI动作编号:0=无动作，1=右转,2=左转,3=后退
         */
        int LED_RETURN_RESULT = 24010101;
    }

    /**
     * Kept apart from CommonDataId, and 24041601 matches none of the ids there.
     */
    public interface AndroidDirect {
        int REAL_WEIGHT = 24041601;
    }

    /**
     * 命令类型
     */
    public interface ControlId {

        int OPEN_AUTO_TEST = 5601;
        /**
         * Result ids follow their request: SINGLE_OPEN 5603 gives success 5604 and fail 5605,
         * SINGLE_CLOSE 5606 gives 5607 and 5608, that is request + 1 for success and request + 2
         * for failure.
         */
        int SINGLE_OPEN = 5603;
        int SINGLE_OPEN_SUCCESS = 5604;
        int SINGLE_OPEN_FAIL = 5605;
        int SINGLE_CLOSE = 5606;
        int SINGLE_CLOSE_SUCCESS = 5607;
        int SINGLE_CLOSE_FAIL = 5608;
        //按键触发
        int KEY_DOWN = 5609;
        int KEY_UP = 5610;
        //读取状态
        int READ_STATUS = 5611;
        //关门结束消息，退回传感器工作
        int CLOSE_NOTIFY = 5612;
        //机制一启动
        int KEY_ONE = 5631;
        //机制二启动
        int KEY_TWO = 5632;
    }


    public interface ErrorCodeId {

        /**
         * EXEC_CORRECT 60928 is 0xEE00 in hex, and the ids through COMPRESSING stay in that block
         * up to 0xEE0B for 60939; OTHER_ERROR is 0xFFFF. FIRMWARE_DIFF 5400 and the negative
         * MODULE_NOT_EXIST fall outside, so a range test on 60928 to 65535 would not include them.
         */
        int EXEC_CORRECT = 60928;
        int SECTION_SUCCESS = 60929;
        int NO_SUCH_DATA = 60930;
        int PAY_FAIL = 60931;
        int FARMAT_ERROR = 60932;
        int CANNOT_EXEC = 60933;
        int DECODE_FAIL = 60934;
        int HARDWARE_ERROR = 60935;
        int COMMUNICATION_EXCEPTION = 60936;
        int CMD_EXECED = 60937;
        int COMPRESSING = 60939;
        int OTHER_ERROR = 65535;
        int FIRMWARE_DIFF = 5400;
        int MODULE_NOT_EXIST = -2147400000;
    }

    /**
     * Each flag group follows one rule: the valid down value is the up value OR 0x80 and the
     * invalid one is the up value OR 0xC0, e.g. 0x05 | 0x80 = 0x85 and 0x05 | 0xC0 = 0xC5; both
     * need a cast and are negative bytes, (byte) 0x85 being -123.
     */
    public interface PayFlag {
        byte CMD_UP_VALUE = 0x05;
        byte CMD_DOWN_VALID_VALUE = (byte) 0x85;
        byte CMD_DOWN_INVALID_VALUE = (byte) 0xC5;
    }

    public interface UploadFlag {
        byte CMD_UP_VALUE = 0x04;
        byte CMD_DOWN_VALID_VALUE = (byte) 0x84;
        byte CMD_DOWN_INVALID_VALUE = (byte) 0xC4;
    }

    public interface RequestFlag {
        byte CMD_UP_VALUE = 0x03;
        byte CMD_DOWN_VALID_VALUE = (byte) 0x83;
        byte CMD_DOWN_INVALID_VALUE = (byte) 0xC3;
    }

    public interface IssuedFlag {
        byte CMD_UP_VALUE = 0x02;
        byte CMD_DOWN_VALID_VALUE = (byte) 0x82;
        byte CMD_DOWN_INVALID_VALUE = (byte) 0xC2;
    }

    /**
     * Up values run from 0x05 down to 0x01 over the five flag groups, so masking any down value
     * with 0x0F recovers its group's up value, e.g. 0xC1 & 0x0F = 0x01.
     */
    public interface RecruitFlag {
        byte CMD_UP_VALUE = 0x01;
        byte CMD_DOWN_VALID_VALUE = (byte) 0x81;
        byte CMD_DOWN_INVALID_VALUE = (byte) 0xC1;
    }

    /**
     * 第一机制 -> 第一列
     */
    public interface BoxPosition {
        int ZERO_BOX = 0x6F;
        int SALE_HEAD_BYTE = 0x7E;
    }

    public interface MPPTFunCode {
        byte RMR = 0x03;
        byte WMR = 0x10;
        byte WSR = 0x06;
    }

    public static final int MAX_BUFFER_SIZE = 1024;
    /**
     * MIN_LENGTH is 10, the size of every fixed frame below except DEVICE_RESET, which holds 8
     * bytes.
     */
    public static final int MIN_LENGTH = 10;
    /**
     * Not final, so 0x70 is only the start value and any assignment changes it for every later
     * reader.
     */
    public static byte CMD_HEADER_FIRST = 0x70;
    public static final byte CMD_FF = (byte) 0xFF;
    /**
     * final fixes only the array reference: writing into an element changes the bytes every later
     * user of that constant sees, for this and each fixed frame below.
     */
    public static final byte[] LOCK_OPEN_AUTO_TEST = {0x41, 0x55, 0x54, 0x4F, 0x20, 0x54, 0x45, 0x53, 0x54, 0x0D};
    public static final byte[] GET_BOX_TWO_DISTANCE = {0x71, 0x0A, 0x00, (byte) 0xB9, 0x34, 0x01, 0x00, 0x01, (byte) 0xA4, 0x13};
    public static final byte[] GET_DEVICE_ID = {0x71, 0x0A, 0x00, (byte) 0xA4, 0x1F, 0x01, 0x00, 0x01, (byte) 0x8F, 0x13};
    public static final byte[] GET_DEVICE_VERSION = {0x71, 0x0A, 0x00, (byte) 0xA3, 0x1E, 0x01, 0x00, 0x01, (byte) 0x8E, 0x13};
    public static final byte[] NEW_GET_DEVICE_ID = {0x70, 0x0A, 0x00, (byte) 0xA3, 0x1D, 0x00, 0x00, 0x01, (byte) 0x8F, 0x13};
    public static final byte[] NEW_GET_DEVICE_VERSION = {0x70, 0x0A, 0x00, (byte) 0xA2, 0x1C, 0x00, 0x00, 0x01, (byte) 0x8E, 0x13};
    public static final byte[] DEVICE_RESET = {0x52, 0x45, 0x42, 0x4F, 0x4F, 0x54, 0x0D, 0x00};
    public static int BOX_COUNT = 5;
    /**
     * A new byte array starts as zeros in Java; neither the reference nor its two bytes are
     * shielded from change by other code.
     */
    public static byte[] IDENTITY_CODE_FLAG = new byte[2];
    public static String DEVICE_MAC = "";
    public static int CUR_BOX_NUM = 0;
    public static boolean passageOneHaveOpen = false;
    public static boolean passageTwoHaveOpen = false;
    /**
     * 0x7FFF is 32767, the largest signed 16-bit value; as an int the field can pass it, and 32768
     * turns into -32768 only when cast to short.
     */
    public static int SEND_SERIAL_NUMBER = 0x7FFF;

    public interface DeviceStatus {
        int RECYCLE_EXCEPTION_DISCONNECT = 400;
        int RECYCLE_SEND_DISCONNECT = 401;
        int RECYCLE_RECEIVE_DISCONNECT = 402;
        int RECYCLE_DISCONNECT = 403;
        int ADD_MONITOR_INFO = 405;
    }

    /**
     * Three pairs share an id: ENTER_CHECK and NO_LOAD_DISTACE are 8031, EXIT_CHECK and
     * FULL_LOAD_DISTANCE 8032, CHECK_VALUE and OVERFILL_LIMIT 8033, so neither name of a pair can
     * be told from the other by id. The numbering has gaps, e.g. 8029, 8040 and 8044, and 8049 is
     * listed before 8048.
     */
    public interface ParamsId {
        int DEVICE_ALL_STATUS = 7000;
        int DEVICE_TYPE = 8001;
        int ELEC_LOCK_TYPE = 8002;
        int START_DSE8E20 = 8003;
        int DELIVERY_TIME = 8004;
        int WEIGHT_TIMEOUT = 8005;
        int WEIGHING_MINIMUM_ACTION = 8006;
        int WEIGHING_RANGE = 8007;
        int SPARY_PERFUME_TIME = 8008;
        int MCU_UPPER_LIMIT = 8009;
        int PULL_TIME = 8010;
        int PULL_DIRECTION = 8011;
        int COMPRESS_TIME = 8012;
        int COMPRESS_DIRECTION = 8013;
        int FAN_OPEN_INTERVAL = 8014;
        int FAN_DURATION = 8015;
        int OUTER_LIGHT_ON_TIME = 8016;
        int OUTER_LIGHT_OFF_TIME = 8017;
        int DETECT_BOTTLE_TIME = 8018;
        int BELT_RUN_TIME = 8019;
        int BELT_DELAY_TIME = 8020;
        int DELIVERY_CHANNEL_ONE = 8021;
        int DELIVERY_CHANNEL_TWO = 8022;
        int DELIVERY_CHANNEL_THREE = 8023;
        int RECYCLING_CHANNEL_ONE = 8024;
        int RECYCLING_CHANNEL_TWO = 8025;
        int CUSTOM_CHANNEL_ONE = 8026;
        int CUSTOM_CHANNEL_TWO = 8027;
        int HEATING_CHANNEL = 8028;
        int WEIGHT_DELAY = 8030;
        int ENTER_CHECK = 8031;
        int NO_LOAD_DISTACE = 8031;//空载距离
        int EXIT_CHECK = 8032;
        int FULL_LOAD_DISTANCE = 8032;//满载距离
        int CHECK_VALUE = 8033;
        int OVERFILL_LIMIT = 8033;//最大合格良距离
        int QR_CODE_RULE = 8034;
        int QR_DATA_LENGTH = 8035;
        int MCU_DOWN_LIMIT = 8036;
        int PHOTO_TRIGGER = 8037;
        int VALID_DETECTED = 8038;
        int INVALID_DETECTED = 8039;
        int COMPRESS_OUT_DISTANCE = 8049;
        int COMPRESS_START_LIMIT = 8048;
        int COMPRESS_CHANGE_VALUE = 8050;
        int INNER_LIGHT_CONTROL_TIME = 8051;

        int DISABLE_IC_CARD = 8097;
        int DISABLE_BACK_SCAN = 8098;
        int DISABLE_DEVICE = 8099;

        int ELEC_DOOR1_LIMIT1 = 8041;
        int ELEC_DOOR1_LIMIT2 = 8042;
        int ELEC_DOOR1_LIMIT3 = 8043;
        int ELEC_DOOR2_LIMIT1 = 8045;
        int ELEC_DOOR2_LIMIT2 = 8046;
        int ELEC_DOOR2_LIMIT3 = 8047;
    }

    public interface SaleParamsId {

        /**
         * ROW_n is ROW_BASE + n and COLUMN_n is COLUMN_BASE + n, e.g. ROW_THREE = 8000 + 3 = 8003
         * and COLUMN_EIGHT = 8010 + 8 = 8018. The same numbers are ParamsId ids too, 8001 being
         * DEVICE_TYPE there, so an id means a row or column only when read through this group.
         */
        int ROW_BASE = 8000;
        int ROW_ONE = 8001;
        int ROW_TWO = 8002;
        int ROW_THREE = 8003;
        int ROW_FOUR = 8004;
        int ROW_FIVE = 8005;
        int ROW_SIX = 8006;
        int ROW_SEVEN = 8007;
        int ROW_EIGHT = 8008;

        int COLUMN_BASE = 8010;
        int COLUMN_ONE = 8011;
        int COLUMN_TWO = 8012;
        int COLUMN_THREE = 8013;
        int COLUMN_FOUR = 8014;
        int COLUMN_FIVE = 8015;
        int COLUMN_SIX = 8016;
        int COLUMN_SEVEN = 8017;
        int COLUMN_EIGHT = 8018;


    }

    public interface TransactionId {

        interface OtherType {
            int PAY_COUNT_INFO = 2001;
            int PAY_COUNT_INFO2 = 2002;
            int REPLENISH_COIN = 2003;
            int GAME_COIN = 2004;
            int WECHAT_PAY = 2005;
            int ALI_PAY = 2006;
            int COUPON = 2007;
            int PROMO_CODE = 2008;
            int VIP_COIN = 2009;
            int ELEC_COIN = 2010;
            int GIFTS_NUM = 2011;
            int OUT_COIN_NUM = 2012;
        }

    }

    public interface Putter {
        /**
         * Each putter has an index 0 to 3; its OUT and IN codes put 1 shifted left by that index
         * in the low nibble, under 0xA for out and 0xB for in: PUTTER_THREE = 2 gives 1 << 2 =
         * 0x04, hence 0xA4 and 0xB4.
         */
        int PUTTER_ONE = 0;
        int PUTTER_ONE_OUT = 0xA1;
        int PUTTER_ONE_IN = 0xB1;

        int PUTTER_TWO = 1;
        int PUTTER_TWO_OUT = 0xA2;
        int PUTTER_TWO_IN = 0xB2;

        int PUTTER_THREE = 2;
        int PUTTER_THREE_OUT = 0xA4;
        int PUTTER_THREE_IN = 0xB4;

        int PUTTER_FOUR = 3;
        int PUTTER_FOUR_OUT = 0xA8;
        int PUTTER_FOUR_IN = 0xB8;
    }
}
