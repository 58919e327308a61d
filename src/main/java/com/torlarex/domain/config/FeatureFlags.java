package com.torlarex.domain.config;

/** 功能开关。 */
public class FeatureFlags {
    /** 兑换页回退扫码回收开关。 */
    public static boolean CAN_BACK_SCAN = true;

    /** 是否允许压缩开关。 */
    public static boolean CAN_COMPRESS = false;

    /** 是否允许上传开关。 */
    public static boolean CAN_UPLOAD = false;

    /** 是否允许拍照开关。 */
    public static boolean CAN_TAKE_PHOTO = false;

    /** 是否需要语音播报开关。 */
    public static boolean NEED_TTS_PLAY = false;

    /** 是否需要交接开关。 */
    public static boolean NEED_HAND_OVER = false;

    /** 是否需发送评价。 */
    public static boolean NEED_EVALUATION = false;

    /** 是否配置门牌号切换开关。 */
    public static boolean CAN_DOOR_PLATE = false;

    /** 是否开启公众号。 */
    public static boolean CAN_PUBLIC_ACCOUNT = false;

    /** 开启ic卡识别。 */
    public static boolean CAN_SWIPE_IC = true;

    /** 开启物体检测。 */
    public static boolean CAN_DETECET_OBJECT = true;

    /** 音量开满。 */
    public static boolean VOLUME_HIGH = true;

    /** 开启开发者开关。 */
    public static boolean CAN_DISPLAY_DEVELOPER_INFO = false;

    /** 音频登录 */
    public static boolean AUDIO_LOGIN = false;

    /** 人脸登录 */
    public static boolean FACE_LOGIN = false;

    /** 垃圾绑桶。 */
    public static boolean CAN_BIND_GARBAGE_BAG = false;

    /** 儿童模式 */
    public static boolean CAN_USE_CHILD_MODE = false;

    /** 间隔邮寄开关。 */
    public static boolean INTERVAL_MAIL = false;
}
