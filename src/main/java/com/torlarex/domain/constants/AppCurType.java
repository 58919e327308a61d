package com.torlarex.domain.constants;

/**
 * The codes fall into families by leading digits: 100xxx, 101xxx, 102xxx and so on. The last three
 * digits separate variants within a family, as with 105001 and 105002. The 106xxx codes are four
 * distinct variants, not one.
 */
public interface AppCurType {
    int COMMON_VERSION = 100001;    //通用

    // 7寸 1024*600  没有摄像头
    int XIAOMO_COMMON_VERSION = 101001;    //小默机

    // 10寸 768*1366  有摄像头
    int TEN_INCH_COMMON_VERSION = 102001;    //10寸
    int LAFENQI_VERSION = 103001;
    int MEDICAL_VERSION = 104001;

    // 10.1寸 1100*1820  有摄像头
    int MOBILE_RECYCLING_VERSION = 105001;
    int MOBILE_RECYCLING_VERSION2 = 105002; //多语言版本

    int DATA_SCREEN = 106001;               // 数据屏
    int FACE_RECYCLING = 106002;            //人脸登入
    int KFC_RECYCLING = 106003;             // 扫码后需要人脸登入回收
    int FACE_OPEN_ALL = 106004;
}
