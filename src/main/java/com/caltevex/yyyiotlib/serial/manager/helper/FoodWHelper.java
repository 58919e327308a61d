/*
 * Drives one recycling bin over serial links: initDev creates and opens a recycling-board port, an
 * LED port and a compression-motor port, and later calls go through whichever ports are non-null.
 * testJsonCmdStr builds board commands as small JSON objects, and they are sent only on the
 * recycling port. LED and motor commands go out as raw byte frames, some ending in a
 * low-byte-first CRC16. The shared instance comes from getInstance. Call initDev before any
 * command method, because each send is silently skipped while its port is null, and call deInit to
 * close the ports so that initDev can run again.
 */
package com.caltevex.yyyiotlib.serial.manager.helper;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.google.gson.JsonObject;
import com.caltevex.logger.Logger;
import com.caltevex.yyyiotlib.serial.ISerialPort;
import com.caltevex.yyyiotlib.serial.callback.ControlCallBack;
import com.caltevex.yyyiotlib.serial.manager.CmdConstants;
import com.caltevex.yyyiotlib.serial.manager.CmdHelper;
import com.caltevex.yyyiotlib.serial.manager.communication.CompressMotorSerialPort;
import com.caltevex.yyyiotlib.serial.manager.communication.LEDSerialPort;
import com.caltevex.yyyiotlib.serial.manager.communication.RecyclingSerialPort;
import com.caltevex.yyyiotlib.util.Crc16Utils;

import java.io.File;

import okhttp3.WebSocket;

public class FoodWHelper implements IFoodWHelper {

    static boolean isSDKToOut = true;

    /**
     * Created in initDev and cleared by deInit. While it exists, initDev does nothing more; while
     * it is null, every JSON command is dropped.
     */
    ISerialPort recyclingSerialPort;

    ISerialPort ledSerialPort;
    ISerialPort ledSerial2Port;

    ISerialPort compressMotorSerialPort;

    /**
     * Holds the most recent callback; each call to addControlCallBack replaces it.
     */
    ControlCallBack controlCallBack;

    /**
     * Creates the shared instance on the first call and returns that same object afterward.
     * getRvmHelper returns null until this has run once.
     */
    public static IFoodWHelper getInstance() {
        if (rvmHelper == null) {
            rvmHelper = new FoodWHelper();
        }
        return rvmHelper;
    }

    static FoodWHelper rvmHelper;

    public static FoodWHelper getRvmHelper() {
        return rvmHelper;
    }

    @Override
    public boolean initDev(Context context, int mode) {
        boolean flag = false;
        if (recyclingSerialPort == null) {
            String model = Build.MODEL.trim();
            // The serial flag and the heartbeat setting on the shared CmdHelper are set before the
            // recycling port is opened at the end of this block.
            CmdHelper.getInstance().setSerialFlag(2);

            recyclingSerialPort = new RecyclingSerialPort(context);
            CmdHelper.getInstance().setNeedSendHeartbeat(false);
            ledSerialPort = new LEDSerialPort(context);
            ledSerialPort.open(model);

            compressMotorSerialPort = new CompressMotorSerialPort(context);
            compressMotorSerialPort.open(model);

            // Mode 1 enables the overflow LED flag. Any other mode instead initializes Logger with
            // a directory under external storage ending in TestRecyclingSDK/logger.
            if (mode == 1) {
                CmdHelper.setIsTurnOnOverflowLed(true);
            } else {
                String logdir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/TestRecyclingSDK" + File.separatorChar + "logger";
                //Log日志
                Logger.init(logdir);
            }

            flag = recyclingSerialPort.open(model);
        }
        return flag;
    }

    @Override
    public void addControlCallBack(ControlCallBack callBack) {
        this.controlCallBack = callBack;
        if (recyclingSerialPort != null) {
            recyclingSerialPort.setReceiveCallBack(controlCallBack);
        }
        if (ledSerialPort != null) {
            ledSerialPort.setReceiveCallBack(controlCallBack);
        }
        if (ledSerial2Port != null) {
            ledSerial2Port.setReceiveCallBack(controlCallBack);
        }
        if (compressMotorSerialPort != null) {
            compressMotorSerialPort.setReceiveCallBack(controlCallBack);
        }
    }

    @Override
    public void sendCmdToPort(DeviceType type, String msg) {
        if (type == DeviceType.RECYCLE) {
            if (recyclingSerialPort != null) {
                recyclingSerialPort.sendCmdToPort(msg);
            }
        }
    }

    @Override
    public void sendCmdToPort(DeviceType type, byte[] cmd) {
        if (type == DeviceType.RECYCLE) {
            if (recyclingSerialPort != null) {
                recyclingSerialPort.sendCmdToPort(cmd);
            }
        }
    }

    @Override
    public void setUpIotPassage(WebSocket ws) {
        if (recyclingSerialPort != null) {
            recyclingSerialPort.setWebSocket(ws);
        }
    }

    @Override
    public void updateFirmware(String softPath, DeviceType type) {
        if (recyclingSerialPort != null && type == DeviceType.RECYCLE) {
            recyclingSerialPort.updateFirmware(softPath);
        }
    }

    @Override
    public boolean deInit(int deviceType) {
        if (recyclingSerialPort != null) {
            recyclingSerialPort.close();
            recyclingSerialPort = null;
        }
        if (ledSerialPort != null) {
            ledSerialPort.close();
            ledSerialPort = null;
        }
        if (compressMotorSerialPort != null) {
            compressMotorSerialPort.close();
            compressMotorSerialPort = null;
        }
        return true;
    }

    @Override
    public void autoLinkToIot(boolean passageOneHaveOpen, boolean passageTwoHaveOpen) {
        CmdConstants.passageOneHaveOpen = passageOneHaveOpen;
        CmdConstants.passageTwoHaveOpen = passageTwoHaveOpen;
    }

    @Override
    public boolean sendCmdToMainBoard(int boxCode, int funcCode, int status, String value) {
        String msg = testJsonCmdStr(boxCode, funcCode, status, "", value);
        if (recyclingSerialPort != null) {
            sendCmdToPort(DeviceType.RECYCLE, msg);
            return true;
        }
        return false;
    }

    @Override
    public boolean sendCmdToGetWeight(int boxCode) {
        String msg = testJsonCmdStr(boxCode, CmdConstants.CommonDataId.REAL_TIME_WEIGHT, 1, "", "");
        if (recyclingSerialPort != null) {
            sendCmdToPort(DeviceType.RECYCLE, msg);
            return true;
        }
        return false;
    }

    @Override
    public boolean sendCmdToGetDistance(int boxCode) {
        String msg = testJsonCmdStr(boxCode, 5028, 1, "", "");
        if (recyclingSerialPort != null) {
            sendCmdToPort(DeviceType.RECYCLE, msg);
            return true;
        }
        return false;
    }

    @Override
    public boolean sendCmdToGetDeviceId() {
        if (recyclingSerialPort != null) {
            recyclingSerialPort.sendCmdToPort(CmdConstants.NEW_GET_DEVICE_ID);
            recyclingSerialPort.sendCmdToPort(CmdConstants.NEW_GET_DEVICE_VERSION);
            return true;
        }
        return false;
    }


    @Override
    public void openDepositDoorByUser(String name) {
        String openDepositDoor = testJsonCmdStr(1, 5013, 1, "", name);
        if (recyclingSerialPort != null) {
            sendCmdToPort(DeviceType.RECYCLE, openDepositDoor);
            String openDoorCmd = testJsonCmdStr(1, 1, 1, "", "");
            sendCmdToPort(DeviceType.RECYCLE, openDoorCmd);
        }
    }

    @Override
    public void openDoorByUser(int boxCode, int functionCode, String name) {
        String openDepositDoor = testJsonCmdStr(boxCode, 5013, 1, "", name);
        if (recyclingSerialPort != null) {
            sendCmdToPort(DeviceType.RECYCLE, openDepositDoor);
            String openDoorCmd = testJsonCmdStr(boxCode, functionCode, 1, "", "");
            sendCmdToPort(DeviceType.RECYCLE, openDoorCmd);
        }
    }

    @Override
    public void endUserDeposit(int boxCode, int functionCode, String name) {
        String msg = testJsonCmdStr(boxCode, CmdConstants.CommonDataId.FINISH_DELIVERY, 1, "", "");
        if (recyclingSerialPort != null) {
            sendCmdToPort(DeviceType.RECYCLE, msg);
        }
    }

    @Override
    public void openAndCloseDoor(int functionCode, boolean isOpen) {
        String msg;
        if (functionCode == 2) {
            msg = testJsonCmdStr(2, 1, isOpen ? 1 : 0, "", "");
        } else {
            msg = testJsonCmdStr(1, functionCode, isOpen ? 1 : 0, "", "");
        }
        if (recyclingSerialPort != null) {
            sendCmdToPort(DeviceType.RECYCLE, msg);
        }
    }

    @Override
    public void openAndCloseDoor(int boxCode, int functionCode, boolean isOpen) {
        String msg = testJsonCmdStr(boxCode, functionCode, isOpen ? 1 : 0, "", "");
        if (recyclingSerialPort != null) {
            sendCmdToPort(DeviceType.RECYCLE, msg);
        }
    }

    @Override
    public boolean startToDetectObject(boolean isStart) {
        int action = isStart ? CmdConstants.CommonDataId.ENTER_DETECT_STATUS : CmdConstants.CommonDataId.QUIT_DETECT_STATUS;
        String msg = testJsonCmdStr(1, action, 1, "", "");
        if (recyclingSerialPort != null) {
            sendCmdToPort(DeviceType.RECYCLE, msg);
            return true;
        }
        return false;
    }

    @Override
    public void turnOnLedForSpecifyRGB(String hexColor) {
        if (hexColor.contains("#") && hexColor.length() == 7) {
            int r = Integer.parseInt(hexColor.substring(1, 3), 16);
            int g = Integer.parseInt(hexColor.substring(3, 5), 16);
            int b = Integer.parseInt(hexColor.substring(5, 7), 16);

            if (ledSerialPort != null) {
                // The five-byte frame starts with 0x24 and 0xff, followed by the three channel
                // values.
                ledSerialPort.sendCmdToPort(new byte[]{0x24, (byte) 0xff, (byte) r, (byte) g, (byte) b});
            }
        }
    }

    @Override
    public void turnOnLedForSpecifyRGB(int boardId, String hexColor, int panelId) {
        if (hexColor.contains("#") && hexColor.length() == 7) {
            int r = Integer.parseInt(hexColor.substring(1, 3), 16);
            int g = Integer.parseInt(hexColor.substring(3, 5), 16);
            int b = Integer.parseInt(hexColor.substring(5, 7), 16);

            if (ledSerialPort != null || ledSerial2Port != null) {
                byte[] cmd = new byte[]{0x24, (byte) (panelId & 0xff), (byte) r, (byte) g, (byte) b, 0, 0};
                // The CRC16 is stored low byte first: a code of 0x1234 puts 0x34 in cmd[5] and
                // 0x12 in cmd[6].
                int crcCode = Crc16Utils.getCrcCode(cmd, 0, 2);
                cmd[5] = (byte) (crcCode & 0xff);
                cmd[6] = (byte) ((crcCode & 0xff00) >> 8);

                // boardId 1 selects the first LED port and boardId 2 the second. Any other id, or
                // a null port for the chosen id, sends nothing.
                if (boardId == 1 && ledSerialPort != null) {
                    ledSerialPort.sendCmdToPort(cmd);
                }
                if (boardId == 2 && ledSerial2Port != null) {
                    ledSerial2Port.sendCmdToPort(cmd);
                }
            }
        }
    }

    @Override
    public void turnOnForSpecifyRGBWithOverflow(int boardId, int value) {

        String hexColor = "";
        if (value != 0) {
            int panelId = Math.min(value / 5 + 1, 21);
            if (value > 60 && value < 90) {
                hexColor = "";
            }
            if (value >= 90) {
                hexColor = "";
            }
        }

        turnOnLedForSpecifyRGB(boardId, hexColor, 21);
    }

    @Override
    public void turnOffLed() {
        if (ledSerialPort != null) {
            ledSerialPort.sendCmdToPort(new byte[]{});
        }
    }

    /**
     * Produces compact JSON with keys in insertion order. For example, box 1, func 5013, status 1,
     * an empty name and the value "abc" give
     * {"box_code":1,"func_code":5013,"status":1,"name":"","value":"abc"}. Every caller in this
     * class passes an empty name.
     */
    public String testJsonCmdStr(int deviceId, int function_code, int doorSt, String name, String value) {
        JsonObject data = new JsonObject();
        data.addProperty("box_code", deviceId);
        data.addProperty("func_code", function_code);
        data.addProperty("status", doorSt);
        data.addProperty("name", name);
        data.addProperty("value", value);
        return data.toString();
    }

    @Override
    public void startMotor() {
        if (compressMotorSerialPort != null) {
            compressMotorSerialPort.sendCmdToPort(new byte[]{});
        }
    }

    @Override
    public void stopMotor() {
        if (compressMotorSerialPort != null) {
            compressMotorSerialPort.sendCmdToPort(new byte[]{});
        }
    }

    @Override
    public void resetMotor(boolean leftMove) {
        if (compressMotorSerialPort != null) {
            if (leftMove) {
                compressMotorSerialPort.sendCmdToPort(new byte[]{});
            } else {
                compressMotorSerialPort.sendCmdToPort(new byte[]{});
            }
        }
    }

    @Override
    public void setMotorSpeed(int speed) {
        if (compressMotorSerialPort == null) {
            return;
        }
        byte[] cmd = new byte[]{};
        if (speed > 0) {
            cmd = new byte[]{};
            cmd[4] = (byte) ((speed >> 8) & 0xff);
            cmd[5] = (byte) ((speed) & 0xff);

            int crcCode = Crc16Utils.getCrcCode(cmd, 0, 2);
            cmd[6] = (byte) (crcCode & 0xff);
            cmd[7] = (byte) ((crcCode & 0xff00) >> 8);
        }

        compressMotorSerialPort.sendCmdToPort(cmd);
    }

    @Override
    public void getMotorControllerData() {
        if (compressMotorSerialPort != null) {
            compressMotorSerialPort.sendCmdToPort(new byte[]{});
        }
    }
}
