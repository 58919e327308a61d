package com.torlarex.domain.constants;

/**
 * The values run contiguously from 0 to 6. Inserting one in the middle shifts every later meaning.
 */
public interface DeviceSettingsType {
    int AILSE_MANAGER = 0;      //孔道管理
    int AILSE_DETECT = 1;       //孔道检测
    int DEFAULT_STOCT = 2;         //出货设置
    int FACTORY_SETTINGS = 3;   //工厂设置
    int DEVICE_DETAIL = 4;      //设备详情
    int SOFT_SETTINGS = 5;       //软件设置
    int TUTORIAL = 6;     //演示视频

}
