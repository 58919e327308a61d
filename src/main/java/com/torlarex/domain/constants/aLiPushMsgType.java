/*
 * Holds the string values that identify each kind of push message. They cover device refresh and
 * control, app and firmware upgrades, sorter and compactor commands, log uploads, location, camera
 * and picture requests, advertising, configuration and device status. The interface only defines
 * constants, so any sender or receiver must use these exact strings, including their case. The
 * constant names do not always match their values, so the value string is what counts when
 * matching a message.
 */
package com.torlarex.domain.constants;

public interface aLiPushMsgType {

    String REFRESH_DEVICE = "refresh";// 刷新设备

    String REMOTELY_UPLOAD_DISTANCE = "upload_distance";// 远程上传测距数据

    String CONTROL_DEVICE = "device_control";// 控制设备

    String APP_UPGRADE = "app_upgrade";// app升级

    String FIRMWARE_UPDATE = "firmware_update";// 固件升级
    String SCAN_BOARD_B_UPDATE = "scan_board_b_update";// 扫码板升级

    String SCAN_BOARD_A_UPDATE = "scan_board_a_update";// 识别板升级

    String APP_UPGRADE_MANUAL = "app_upgrade_manual";// 一次性手工升级

    String APP_CONFIG = "app_config";// app配置（每台设备都默认升级）

    String LIGHT_ON_OFF = "device_global_time";// 灯光开关时间

    String WATCH_POC_VIDEO = "watch_poc_video";// WATCH_POC_VIDEO

    String SORTER_CLEAR_ALARM = "sorter_clear_alarm";// 清除分选器错误信息

    String COMPACTOR_CLEAR_ALARM = "compactor_clear_alarm";// 清除压缩机错误信息

    /**
     * Three sorter start commands, one per position (left, center, right), identical apart from
     * that suffix.
     */
    String SORTER_LEFT = "sorter_left";//启动分选器

    String SORTER_CENTER = "sorter_center";//启动分选器

    String SORTER_RIGHT = "sorter_right";//启动分选器

    String REQUEST_LOCATION_WEATHER = "request_location";// 上传位置信息和天气信息

    String BUY_NOTIFY = "buy_notify";

    String MONITOR_CHECK = "monitor_check";

    String PROTOCOL = "protocol";

    /**
     * Four log-upload kinds share the upload_logger_ prefix and differ only in the last word:
     * hour, order, request or crash.
     */
    String UPLOAD_LOGGER_HOUR = "upload_logger_hour";
    String UPLOAD_LOGGER_ORDER = "upload_logger_order";
    String UPLOAD_LOGGER_REQUEST = "upload_logger_request";
    String UPLOAD_LOGGER_CRASH = "upload_logger_crash";

    String INSTALL_APP = "install_app";     //安装文件或删除文件
    String REBOOT_SYS = "reboot_sys";       //重启系统
    String REBOOT_APP = "reboot_app";       //重启应用
    String REMOVE_LOCAL_FILE = "remove_local_file"; //删除本地所有文件


    String NOTIFY_FILE_UPLOAD = "file_upload";// 通知文件上传


    String UPDATE_VEHICLE_INFO = "refresh_merchant_vehicle";
    /**
     * From here the values mix snake_case and camelCase, for example user_login next to
     * sorterPicture, so each must be written and compared exactly as spelled.
     */
    String USER_LOGIN = "user_login"; //用户登入
    String SORTER_PICTURE = "sorterPicture";//获取图片
    String CAMERA_PICTURE = "cameraPicture";//拍照
    String CAMERA_VIDEO = "cameraVideo";//录像

    String BASIC_INFO = "basicInfo";//基础信息

    String IOT_PROTOCOL = "iot_protocol"; //iot 信息

    String NETWORK_STATUS = "network"; //设备网络状态
    String Door_Status = "doorStatus"; //设备门状态

    String DEVICE_ERROR_MSG = "deviceEorrMsg"; //设备异常信息
    String Init_Upload_Live_Data = "initUploadLiveData"; //初始化上报实时数据
    String Upload_Live_Data = "uploadLiveData"; //设备实时上送数据
    String REFRESH_PRODUCT_LIST = "refresh";    //刷新设备配置


    String AD_INFO = "advInfo";             //广告信息
    String DELETE_AD = "deleteAdv";         //删除广告
    String DOWNLOAD_AD = "downloadAdv";     //下载广告
    String REFRESH_ALL_ADD = "refreshAllAdv";     //仅用于消息

    String REMOTELY_MODIFY_CONFIG = "modify_config";     //远程修改配置
    String REMOTELY_START_COMPRESS = "start_compress";     //远程启动压缩
    String RESTART_DEVICE = "restart_device";     //重启启动
    String REFRESH_CONFIG = "refreshConfig";     //刷新配置后调用重启
    String PAY_OPEN = "pay_open_notify";     //支付开仓

    String EXC_INTERNAL_CMD = "exc_internal_cmd";     //自定义第三方指令交互
    String ACTIVE_AC_FACE = "active_ac_face";     //支付宝人脸激活

    String UPDATE_DEVICESTATUS = "update_deviceStatus"; //设备在线状态	设备在线状态主数据有变化
    String USER_FACE_IMG_CONFIG = "user_face_img_config"; // 用户人脸二维码图片修改推送

    /**
     * This is the only value that starts with $, which sets it apart from the plain-word message
     * types.
     */
    String THIRD_PARTY_EXCHANGE = "$remote_control";
    String DEVELOPER_INFO = "developer_info";//获取开发者信息


    String DELIVERY_MODEL = "delivery_model";//换筒模式

    String SYSC_FILE = "sysc_file";//同步文件

    String POC_UPLOAD = "poc_upload";//POC 上传
}
