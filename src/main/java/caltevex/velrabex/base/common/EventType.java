/*
 * Defines integer event codes as constants in two nested interfaces, BasicEvent for general app
 * events and RVMEvent for machine-side events. Each code is its group's BASE plus a small offset,
 * so the number, not the name, identifies an event. RVMEvent's BASE sits 256 above BasicEvent's to
 * keep the two ranges apart. No state or logic lives here; the codes are compile-time constants,
 * which javac inlines into the classes that read them, so changing a value means rebuilding those
 * users.
 */
package caltevex.velrabex.base.common;

/**
 * 存储一些特定的事件类型.
 *
*/
@SuppressWarnings("ALL")
public class EventType {

    /**
     * Interface fields are implicitly public static final. Offsets here run from 1 to 47 with no
     * gaps or repeats, so a new code would take BASE + 48.
     */
    public interface BasicEvent {
        /**
         * With BASE at 0, each code equals its offset; for example, UPDATE_AD is 1 and
         * SCREENSAVER_DISMISSED is 47.
         */
        int BASE = 0;//基本消息
        /**
         * 强制用户信息 活广告更新
         */
        int UPDATE_AD = BASE + 1;
        int USER_HINT_INFO = BASE + 2;
        /**
         * 设备信息
         */
        int GET_DEVICE_INFO = BASE + 3;
        /**
         * 跳转页
         */
        int SKIP_TO_ASSIGN_PAGE = BASE + 4;
        /**
         * 显示倒计时
         */
        int DISPLAY_TIMER = BASE + 5;
        /**
         * 用户提示
         */
        int ALERT_HINT = BASE + 6;
        /**
         * 设备的配置信息（语言，风扇）
         */
        int DEV_CONFIG_GET_SUCCESS = BASE + 7;
        /**
         * CHANGE_LAN is 8, a code separate from DEV_CONFIG_GET_SUCCESS at 7, whose config covers
         * language along with the fan.
         */
        int CHANGE_LAN = BASE + 8;
        int UPGRADE_PROGRAM = BASE + 9;
        /**
         * TIMER_END (10) and RESET_TIMER (11) sit beside DISPLAY_TIMER (5) as three distinct timer
         * codes.
         */
        int TIMER_END = BASE + 10;
        int RESET_TIMER = BASE + 11;
        /**
         * 重启程序
         */
        int REBOOT_APP = BASE + 12;
        /**
         * REBOOT_SYS is 13, one above REBOOT_APP at 12, so the two restart codes stay distinct
         * ints.
         */
        int REBOOT_SYS = BASE + 13;
        /**
         * 升级APP
         */
         int UPDATE_APP = BASE + 14;
        /**
         * 获取devid
         */

         int GET_DEV_ID_SUCCESS = BASE + 15;

        /**
         * DEBUG打印
         */

        int DEBUG_MESSAGE = BASE + 16;

        /**
         * PLC电机驱动
         */

        int PLC_MOTOR_DEBUG_INFO = BASE + 17;


        /**
         * 获取配置
         */

        int GET_CONFIG_SUCCESS = BASE + 18;
        /**
         * 获取服务器配置
         */

        int GET_APP_CONFIG_SUCCESS = BASE + 19;

        /**
         * 工作状态改变
         */
        int WORK_STATUS_HINT = BASE + 20;

        /**
         * 进程队列WEBSOCKET任务
         */
        int PROCESS_WEBSOCKET_MSG = BASE + 21;

        /*
         *  装载过期时间
         */
         int TIME_BASE = BASE + 22;

        /**
         * 登录相关
         */
        int LOGIN_STATUS = BASE + 23;

        /**
         上传视频
         */
        int UPLOAD_POC_VIDEO = BASE + 24;

        /**
         * EVENT BUS 的错误信息
         */
        int ERROR_RESULT = BASE + 25;
        /**
         * 识别的结果
         */
        int AI_RESULT = BASE + 26;
        /**
         * AI_RESULT_CCTV (27) is its own code next to AI_RESULT (26), so a receiver can tell the
         * two results apart by value alone.
         */
        int AI_RESULT_CCTV = BASE + 27;
        /**
         * 关闭所有相关连的硬件
         */
        int LOCK_MACHINE = BASE + 28;
        /**
         * 分拣相关
         */
        int SORTER_EVENT = BASE + 29;
        int SORTER_PICTURE = BASE + 30;
        int FINISH_DEPOSIT = BASE + 31;//完成投入
        /**
         * 可以进行操作
         */
        int ENABLE_OPERATE_BUTTON = BASE + 32;
        int FINISH_PAY_BY_TERMINAL = BASE + 33;
        /**
         * 显示或者隐藏 text tip（POSHIVE OR NEGATIVE）
         */
        int SHOW_AND_HIDE_TEXTTIP = BASE + 34;
        /**
         * 显示二维码
         */
        int GET_CODE_BY_PAYLAH = BASE + 35;
        /**
         * 固件更新
         */
        int FIRMWARE_UPDATE = BASE + 36;
        /**
         * Offsets 37 and 38 follow FIRMWARE_UPDATE at 36 with no gap.
         */
        int CHANGE_REJECT_ICON = BASE + 37;


        int UPDATE_INFO = BASE + 38;//更新信息
        /**
         * 分板A升级
         */
        int SCAN_BOARD_A_UPDATE = BASE + 39;
        /**
         * 分板B升级
         */
        int SCAN_BOARD_B_UPDATE = BASE + 40;

        /**
         * 串口堵转解决
         */
        int SORTER_CLEAR_ALARM = BASE+41;

        /**
         * 串口堵转解决
         */
        int COMPACTOR_CLEAR_ALARM = BASE+42;

        /**
         * 前置二维码唤起成功
         */
        int FRONT_QR_READER_RESULT = BASE+43;

        /**
         * 启动POC
         */
        int INIT_CAMERA = BASE+44;

        /**
         * 返回主页时重置主页参数
         */
        int RESET_HOME_FRAGMENT = BASE + 45;

        /**
         * 进入debug
         */
        int ENTER_DEBUG_MODE = BASE + 46;

        /**
         * 屏保结束
         */
        int SCREENSAVER_DISMISSED = BASE + 47;

    }

    /**
     * App Base EVENT.
     */
    public interface RVMEvent {
        /**
         * The 256 offset puts RVMEvent codes at 257 to 276; they stay clear of BasicEvent only
         * while BasicEvent offsets remain below 256. Offsets below are declared out of order (6
         * before 5, and 20 before 18 and 19), yet no value repeats. LOCK_MACHINE here is 272, not
         * the 28 of BasicEvent.LOCK_MACHINE, so it must be named with its interface.
         */
        int BASE = BasicEvent.BASE + 256;
        /**
         * 设备的状态检测完成，包括检查设备状态 + 电机复位
         */
        int RVM_STATUS_CHECK_FINISHED = BASE + 1;
        /**
         * 更新设备的工作状态,
         */
        int UPDATE_RVM_WORK_STATUS = BASE + 2;
        /**
         * 更新瓶数
         */
        int UPDATE_BOTTLE_COUNT = BASE + 3;
        /**
         * 设置二维码结果到图/置
         */
        int AI_BITMAP_ONE = BASE + 4;
        /**
         * 只显示二维码条码图片
         */
        int DISPLAY_AI_CAMERA = BASE + 6;
        /**
         * 显示二维码条码图到UI页面
         */
        int DISPLAY_BAR_CODE = BASE + 5;

        /**
         * 倒计时结束
         */
        int FINISH_DepositEnd = BASE + 7;

        /**
         * 显示重量
         */
        int WEIGHT_CODE = BASE + 8;
        /**
         * 显示欢迎语
         */
        int WELCOME_CODE = BASE + 9;

        /**
         * 加载AI模型
         */
        int Loading_AI_model = BASE + 10;

        /**
         * 访问服务器错误
         */
        int Accessing_Server_Error = BASE + 11;

        /**
         * 显示AI截图 TEST Update
         */
        int DISPLAY_AI_CAMERA_ON_TEST = BASE + 12;

        /**
         * 过程错误
         */
        int Process_Error = BASE + 13;
        /**
         * 传送带上有物件检测
         */
        int Object_On_Belt_Detected = BASE + 14;
        /**
         * 结果失败
         */
        int Result_Failed = BASE + 15;
        /**
         * 锁定柜门
         */
        int LOCK_MACHINE = BASE + 16;
        /**
         * 机柜状态信息获取
         */
        int Door_Status = BASE + 17;

        /**
         * 检查一下当前的垃圾桶是否满了
         */

        int CHECK_FULL_BIN = BASE + 20;


        /**
         * 启动加载页
         */
        int INIT_VIEW_PAGE = BASE + 18;

        /**
         * POS 机数据获取成功
         */
        int RVM_MACHINE_DATA = BASE + 19;
    }
}
