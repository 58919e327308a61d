/*
 * String tags naming how a user logs in, such as phone, operations code, WeChat, IC card, face or
 * plate.
 */
package com.torlarex.domain.constants;

public interface LoginType {
    String PHONE = "phone";   //手机
    String OPERATIONS = "operations";   //运维码
    String WECHAT = "wechat";   //微信
    String IC_CARD = "icCard";   //IC卡
    String BACK_SCAN = "backScan";   //回收页面面板登入
    String FACE = "face";  //人脸识别
    String PUBLIC_ACCOUNT = "publicAccount"; //关注公众号人脸识别
    String PLATE = "plate";
}
