/*
 * Named one-byte command codes for a serial protocol, grouped by board and by direction of travel
 * as the interface names give it, plus two int status ids. Every member sits in a nested
 * interface, so each is implicitly public, static and final and is read as
 * Cmd2Constants.Group.NAME with no instance. Codes at or above 0x80 carry a (byte) cast and hold
 * negative Java values, so a frame read as unsigned ints must be masked with 0xFF, or cast back to
 * byte, before it is compared with them.
 */
package com.caltevex.yyyiotlib.serial.manager;

public class Cmd2Constants {

    // 数据开始和结束标识
    public interface SolarBin2ThCmd_Upgrade {
        /**
         * Three consecutive values, 0x23 to 0x25, all below 0x80, so they need no cast and read
         * the same signed or unsigned.
         */
        byte start = 0X23;
        byte data = 0X24;
        byte end = 0X25;
    }

    //function@所有动力的底层扫码板
    public interface CMD_SCAN_StmToAndroid {
        /**
         * These codes run without gaps from 0xBA to 0xC6; as bytes they are negative, e.g. (byte)
         * 0xBA is 186 - 256 = -70, so an int value 186 read from a stream equals this code only
         * after a (byte) cast or after masking the code with 0xFF.
         */
        byte CMD_OStar_BackMacInfo = (byte) 0xBA;        //返回mac地址指令
        byte CMD_OStar_BackShakeHand = (byte) 0xBB;        //返回握手指令
        byte CMD_OStar_BackUpdata = (byte) 0xBC;        //返回升级指令
        byte CMD_OStar_LoadCode = (byte) 0xBD;        //装载条码指令
        byte CMD_OStar_BarCode = (byte) 0xBE;        //子弹条码指令
        byte CMD_OStar_Distance = (byte) 0xBF;        //距离
        byte CMD_OStar_UX81 = (byte) 0xC0;        //力芯五指令
        byte CMD_OStar_MPPT = (byte) 0xC1;        //MPPT 温湿度数据
        byte CMD_Ostar_UX81_clear = (byte) 0xC2;   //清除力芯500超时指令
        byte CMD_Ostar_MotorState = (byte) 0xC3;   //电机状态
        byte CMD_Ostar_MotorState_2TH = (byte) 0xC4;   //THIRD 电机状态
        byte CMD_Ostar_KEY_clear = (byte) 0xC5;        //人体感应清除超时指令
        byte CMD_Ostar_Back_Fault = (byte) 0xC6;   //电机故障指令
    }

    public interface CMD_SCAN_AndroidToStm {
        byte CMD2STM32_SetMacInfo = (byte) 0x21;        //设置mac地址指令
        byte CMD2STM32_ShakeHand = (byte) 0x22;        //握手指令
        byte CMD2STM32_Updata = (byte) 0x23;        //升级指令
        byte CMD_OStar_BackLoadCode = (byte) 0x24;        //回复装载二维码指令
        byte CMD_OStar_BackBarCode = (byte) 0x25;        //开启子弹指令
        byte CMD_OStar_BackDistance = (byte) 0x26;        //回复距离指令
        byte CMD_OStar_TimeStamp = (byte) 0x27;        //回复时间戳
        byte CMD_OStar_PowerOff = (byte) 0x28;        //电源管理
        byte CMD_OStar_ClearDistance = (byte) 0x29;    //使能清除距离指令
        byte CMD_OStar_LastDistance = (byte) 0x2A;    //使能一次距离指令
        byte CMD_OStar_MotorState = (byte) 0x2B;    //回复电机状态
        byte CMD2STM32_end = (byte) 0x2C;    //升级结束
    }

    //function@其他系统酒/牛奶
    public interface OtherSysStatus {
        /**
         * Ints far larger than a byte can hold, so unlike every other group here they cannot
         * travel as a single frame byte.
         */
        int ENTRANCE_STATUS = 20230801;
        int UPDATE_FW_SDK = 20230908;
    }

    /**
     * Lock and LED codes fill 0x80 to 0x89 and relay codes lie between 0x91 and 0x9C, listed out
     * of numeric order; each value here is distinct and negative as a Java byte.
     */
    public interface CMDFromYCLOCKBoard {
        byte CMD_OPEN_MULTI_SAME = (byte) 0x80;        //不应使用
        byte CMD_LED_FLASH = (byte) 0x81;        //LED闪烁指令
        byte OPEN_SINGLE_LOCK = (byte) 0x82;        //驱动单锁指令
        byte OPEN_MULTI_LOCK = (byte) 0x87;        //开启多门锁指令
        byte CMD_LED_ON = (byte) 0x88;        //LED开指令
        byte CMD_LED_OFF = (byte) 0x89;        //LED灭指令
        byte OPEN_ALL_LOCK = (byte) 0x86;        //单片机开启所有锁指令
        byte UPLOAD_LOCK_STATUS = (byte) 0x85;        //单片机向上位机上报开锁结果指
        byte QUE_ALL_LOCK_STATUS = (byte) 0x84;        //查询所有锁状态指令
        byte QUE_SINGLE_LOCK_STATUS = (byte) 0x83;        //查询单个锁状态指令
        byte CMD_POWER_ON_RELAY = (byte) 0x91;        //开启继电器板电源指令
        byte CMD_POWER_OFF_RELAY = (byte) 0x96;        //关闭继电器板电源指令
        byte CMD_QUE_RELAY_STATUS = (byte) 0x98;        //查询继电器结果和输入继电器结果指令
        byte CMD_QUE_ALL_RELAY_RELAY = (byte) 0x99;        //查询继电器存在板指令
        byte CMD_QUE_INPUT_RELAY = (byte) 0x9A;        //查询输入继电器结果指令
        byte UPLOAD_INPUT_RELAY = (byte) 0x9C;        //上报输入继电器状态指令
    }

    public interface CMD_AndroidToStm {
        byte Power_On_Inside_Lamp = (byte) 0x59;        //开机灯光指令
        byte CMD2STM32_MacInfo = (byte) 0x21;        //设置mac地址指令
        byte CMD2STM32_ShakeHand = (byte) 0xD3;        //握手指令
        byte CMD2STM32_Updata = (byte) 0xD6;        //升级指令
        byte CMD2STM32_GET_WEIGHT = 0x56;        //返回重量指令
        /**
         * Same value 0x57 as CMD2STM32_GET_DISTANCE, so the two names cannot both be case labels
         * in one switch and a receiver cannot tell them apart by this byte.
         */
        byte CMD2STM32_GET_DEVSTATUS = 0x57;        //返回光斑距离和所有开关门状态指令改后值
        byte CMD2STM32_GET_DISTANCE = 0x57;        //返回光斑距离和所有开关门状态指令
        byte CMD2STM32_GET_DISTANCE_STATUS = 0x6f;        //电机状态
        byte CMD_OStar_BackQrCode = (byte) 0xda;        //回复接收二维码指令
        byte CMD_OStar_BackOutNum = (byte) 0xd9;        //回复出货指令
        byte CMD_OStar_BackStatusErr = (byte) 0xd8;    //回复出货状态错误指令
        byte CMD_OStar_BackWeightCheckRes = (byte) 0xd7;    //回复扭转结果
        byte CMD2STM32_STARTUP_SPARY = 0x61;    //  返回唤醒状态
        byte CMD2STM32_SET_RUNMODEL = 0x62;        //  设置运行模式  0x31表示运行模式   0X32表示维护模式
        byte CMD2STM32_CtOtherMotor = (byte) 0xDB;        //控制关门和延时
        byte CMD2STM32_OpenCloseDoor = (byte) 0xD4;        //带延时的关门
        byte CMD2STM32_EnMT220V = (byte) 0xD5;
        byte CMD2STM32_ONERING_LED_ON = (byte) 0x5A;
        /**
         * Ventilator has this same 0x5B, so the two names are interchangeable wherever the byte is
         * compared.
         */
        byte CMD2STM32_ONERING_LED_ON1 = (byte) 0x5B;
        byte Ventilator = (byte) 0x5B;
        byte TEM_HUM = 0x5C;
        byte Ozone = 0x5E;
        byte Pushrod = 0x5F;
        byte TopLight = 0x5D;
        byte CMD2STM32_INSIDE_LAMP = 0x31;
        byte CMD_LOCK = 0X51;
    }

    /**
     * CMD_OStar_Init and CMD2STM32_BackCtOtherMotor are both 0x77, and
     * CMD_OSTar_UploadRealDistance and CMD_CHECK_TIMEOUT are both 0x57, so a switch on the
     * received byte can hold only one case for each pair.
     */
    public interface CMD_StmToAndroid {
        byte CMD_OStar_BackWeigh = (byte) 0x78;            //回复弓籍信息
        byte CMD_OStar_ICCardNo = (byte) 0xd1;            //回复IC卡号
        byte CMD_OStar_OutNum = (byte) 0xca;            //出货指令
        byte CMD_OStar_StatusErr = (byte) 0xc9;            //出货状态错误指令
        byte CMD_OStar_WeightCheckRes = 0x2d;                    //返回扭转结果
        byte CMD_OStar_Init = (byte) 0x77;                // 表示弓籍信息复位
        byte CMD_OSTar_OpenCloseDoorSuccess = (byte) 0x79;            //关门完成指令
        byte CMD2STM32_BackCtOtherMotor = (byte) 0x77;            //回复控制电机指令
        /**
         * These three, 0x21 to 0x23, repeat the values of CMD_SCAN_AndroidToStm's
         * CMD2STM32_SetMacInfo, CMD2STM32_ShakeHand and CMD2STM32_Updata, whereas CMD_AndroidToStm
         * uses 0xD3 and 0xD6 for its handshake and upgrade codes.
         */
        byte CMD_OStar_BackMacInfo = (byte) 0x21;
        byte CMD_OStar_BackShakeHand = (byte) 0x22;
        byte CMD_OStar_BackUpdata = (byte) 0x23;
        byte CMD_OStar_BackRunModel = 0x59;
        byte CMD_OStar_BackEnMT220V = 0x72;
        byte CMD_OStar_BackOpenCloseDoor = 0x71;
        byte CMD2STM32_GET_DISTANCE_STATUS = 0x6f;
        byte CMD_OStar_TRIGGER_PINCH = 0x58;
        byte CURRENT_WEIGHT = 0x03;            // 弓籍实时重量 3
        byte GET_WEIGHT = (byte) 0x04;            //  弓籍称重带ice和无ice重量 4
        byte PEEL_WEIGHT = (byte) 0x05;            //  皮重10F1
        byte CURRENT_PEEL_WEIGHT = (byte) 0xA1;            // 讯息包回来的重量
        byte CMD_OSTar_UploadRealWeight = (byte) 0x56;
        byte CMD_OSTar_UploadRealDistance = (byte) 0x57;
        byte CMD_Photoelectricity_State = (byte) 0x74;
        byte CMD_CHECK_TIMEOUT = (byte) 0x57;
        byte TEM_HUM = (byte) 0x5c;
        byte CMD_OStar_QrCode = (byte) 0x76;
    }
}
