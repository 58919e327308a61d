package com.torlarex.domain.constants;

/**
 * BACK is -1 so it can never collide with a real page, which starts at 0.
 */
public interface ManagerPageType {
    int BACK = -1;        // 返回
    int TUTORIAL = 0;       // 引导页面
    int FACTORY_SETTINGS = 1; //目前只存了fan暗光 防炸门 故障停机   4000上没有修改参数这回事
    int DEVICE_DETAIL = 2;  //网络 AD配置 设备序列号和生产日期修改  阈值调整 故障告警逻辑处理 显示MiNi亚洲
    int TIRES_DETECT = 3; // 轮胎和二维码检测  轮胎传感器清零 初始局部  图片合并修改方向 AI修改宽高
    int TIRES_MANAGER = 4; //偏转重调 基准值校准 直接展示基准  配置滚筒方向
    int DEVICE_PARAMS = 5; //满箱 最大数量 工作灯 炸门 灯光控制 亮度调节 音量调节（只用了4000 亚洲使用了灯光工作模式） related by ledCurType  网络IP
    int ACCOUNT_FORM = 6; // 账单查询
    int DEVICE_REGISTER = 7; // 设备初始注册
    int MAIN_MANAGER = 8; // 进入到ManagerActivity主页面
}
