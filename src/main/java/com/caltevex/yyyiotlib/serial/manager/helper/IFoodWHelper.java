/*
 * Adds door, object-detection, LED and motor commands to the IOrtHelper contract; FoodWHelper
 * implements it and hands it out from getInstance.
 */
package com.caltevex.yyyiotlib.serial.manager.helper;

public interface IFoodWHelper extends IOrtHelper {
    /**
     * 投递口开门，参数为扫码后获取到的二维码的value值
     * 这个函数是用户扫码投递后开门投递口开门
     * 投递取货公用这个门
     *
     * @param name 扫码后获取到的二维码的value值
     */
    void openDepositDoorByUser(String name);

    void openDoorByUser(int boxCode, int functionCode, String name);

    void endUserDeposit(int boxCode, int functionCode, String name);

    /**
     * 打开或关闭投递口前板
     *
     * @param poCode
     */
    void openAndCloseDoor(int poCode, boolean isOpen);

    /**
     * The two-argument overload takes only a code and an open flag, while this one takes the box
     * and function codes directly.
     */
    void openAndCloseDoor(int boxCode, int functionCode, boolean isOpen);

    boolean startToDetectObject(boolean isRequest);


    /**
     * led相关
     */
    void turnOnLedForSpecifyRGB(String rgb);

    /**
     * boardId picks the LED board, and FoodWHelper places panelid in the second byte of the frame.
     */
    void turnOnLedForSpecifyRGB(int boardId, String rgb, int panelid);

    void turnOnForSpecifyRGBWithOverflow(int boardId, int fullpercent);

    void turnOffLed();




    void startMotor();

    void stopMotor();

    void resetMotor(boolean leftMove);

    void setMotorSpeed(int speed);

    void getMotorControllerData();

}
