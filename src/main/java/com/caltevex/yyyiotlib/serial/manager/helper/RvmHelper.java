/*
 * Keeps one lazily created helper that owns up to four serial-port objects (main board, scanner A,
 * scanner B, crusher motor) and turns machine operations into JSON command strings. Ports are
 * created and opened either together by initDev or one at a time by the open methods, and
 * addControlCallBack attaches the receive callback only to ports that already exist. Almost every
 * command builds its JSON with testJsonCmdStr and routes it through sendCmdToPort to the
 * main-board port, returning false only when that port object is null. The synchronous distance
 * and weight reads clear a static CmdHelper field, send the request, then poll that field every
 * 100 ms until it is non-zero or the timeout passes.
 */
package com.caltevex.yyyiotlib.serial.manager.helper;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.gson.JsonObject;
import com.caltevex.logger.Logger;
import com.caltevex.yyyiotlib.entity.CmdResultEntity;
import com.caltevex.yyyiotlib.serial.ISerialPort;
import com.caltevex.yyyiotlib.serial.callback.ControlCallBack;
import com.caltevex.yyyiotlib.serial.manager.CmdHelper;
import com.caltevex.yyyiotlib.serial.manager.communication.CrusherMotorSerialPort;
import com.caltevex.yyyiotlib.serial.manager.communication.Recycling2SerialPort;
import com.caltevex.yyyiotlib.serial.manager.communication.Scan2SerialPort;
import com.caltevex.yyyiotlib.serial.manager.communication.Scan3SerialPort;

import java.io.File;

public class RvmHelper implements IRvmHelper {

    /**
     * Set to true by getWeightByWId when recycleType is 1; being public and static, it is shared
     * by every caller.
     */
    public static boolean isGetWeight = false;  //是否查询重量
    /**
     * Filled on the first getInstance call and returned by every later call.
     */
    static RvmHelper rvmHelper;
    Context mContext;
    ControlCallBack controlCallBack;   //数据回调
    /**
     * Only the value 1 is ever compared; any other value makes initDev skip the crusher port and
     * openOrCloseEntrance skip the crusher motor commands.
     */
    int crusherPosition = 0; //粉碎机安装位置   1代表有粉碎机
    /**
     * When true, the first getInstance call also points Logger at a folder on external storage.
     */
    static boolean isSDKToOut = false;  //Test with APP
    /**
     * Indexes 0, 1 and 2 are read for the main board, scanner A and scanner B; the crusher port is
     * built without a path. setSerialPortPath replaces the whole array, so it must be called
     * before initDev and must pass at least as many paths as the ports to be created, or building
     * a port reads past the end of the array.
     */
    String[] serialPortPaths = new String[4]; //串口名称数组 （其他板，A扫码模块，B扫码模块，粉碎电机）

    /**
     * Every boolean command method below returns false only when this is null; a command sent to a
     * port that exists but failed to open still returns true.
     */
    ISerialPort recyclingSerialPort;  //主板串口实例
    ISerialPort scanSerialPort;  //Scanning port instance A
    ISerialPort scanBSerialPort;  //B Scanning port instance
    CrusherMotorSerialPort crusherSerialPort; //Pulverizer serial port instance

    /**
     * These three flags carry no logic in this class; they are only stored and returned by the
     * matching getters and setters.
     */
    public boolean distanceLeftStatus = false;  //Distance sensor status
    public boolean distanceRightStatus = false;  //Distance sensor status
    public boolean weightStatus = false;  //Weight sensor status

    @Override
    public boolean isDistanceRightStatus() {
        return distanceRightStatus;
    }

    @Override
    public void setDistanceRightStatus(boolean distanceRightStatus) {
        this.distanceRightStatus = distanceRightStatus;
    }

    @Override
    public boolean isDistanceLeftStatus() {
        return distanceLeftStatus;
    }

    @Override
    public void setDistanceLeftStatus(boolean distanceLeftStatus) {
        this.distanceLeftStatus = distanceLeftStatus;
    }

    @Override
    public boolean isWeightStatus() {
        return weightStatus;
    }

    @Override
    public void setWeightStatus(boolean weightStatus) {
        this.weightStatus = weightStatus;
    }

    @Override
    public boolean getScanALive() {
        //     判断扫码模块是否在线  false 离线
        if (scanSerialPort != null) {
            // The cast holds because initDev and openScanSerialPort only ever assign a
            // Scan2SerialPort here; the port's isScanBoardDisconnected value is returned as is,
            // and a missing port gives false.
            return ((Scan2SerialPort) scanSerialPort).isScanBoardDisconnected();

        }
        return false;
    }

    @Override
    public boolean getScanBLive() {
        //     判断扫码模块B是否在线  false 离线
        if (scanBSerialPort != null) {
            // Same pattern as scanner A, relying on scanBSerialPort only ever being a
            // Scan3SerialPort.
            return ((Scan3SerialPort) scanBSerialPort).isScanBoardDisconnected();
        }
        return false;
    }

    @Override
    public void setSerialPortPath(String... serialPortPaths) {
        //     配置串口名字
        this.serialPortPaths = serialPortPaths;
    }


    public static IRvmHelper getInstance() {
        if (rvmHelper == null) {
            rvmHelper = new RvmHelper();
            // Runs once, when the singleton is first built, so CmdHelper's instance type is set
            // before any port exists.
            CmdHelper.getInstance().setInstanceType(1);
            if (isSDKToOut) {//设置日志保存
                String name = Environment.getExternalStorageDirectory().getAbsolutePath() +
                        "/TestRecyclingSDK" + File.separatorChar + "logger";
                Logger.init(name);
            }
        }
        return rvmHelper;
    }

    @Override
    public boolean initDev(Context context, int scannerNum) {
        mContext = context;
        // The main and scanner A objects are created together, and only while the main port is
        // still missing, so repeated initDev calls reuse the same objects.
        if (recyclingSerialPort == null) {
            CmdHelper.getInstance().setSerialFlag(2);
            recyclingSerialPort = new Recycling2SerialPort(context, serialPortPaths[0]);
            scanSerialPort = new Scan2SerialPort(context, serialPortPaths[1]);
        }
        // Every open call receives the trimmed device model string rather than a port path.
        String deviceModel = Build.MODEL.trim();
        boolean result = false;
        // scannerNum selects the set of ports: 0 opens main and scanner A, 1 adds scanner B, 4
        // opens only the main port, each plus the crusher when crusherPosition is 1.
        if (0 == scannerNum) {//一个扫码模块
            if (crusherPosition == 1) {  //1代表有粉碎机
                crusherSerialPort = new CrusherMotorSerialPort(context);
                // The && chain opens ports in order and stops at the first failure: if the main
                // port opens but scanner A fails, the crusher open is never attempted, the result
                // stays false and the main port is left open.
                if (recyclingSerialPort.open(deviceModel) && scanSerialPort.open(deviceModel) && crusherSerialPort.open(deviceModel)) {
                    result = true;
                }
            } else {
                if (recyclingSerialPort.open(deviceModel) && scanSerialPort.open(deviceModel))
                    result = true;
            }
        } else if (1 == scannerNum) {//多个扫码模块的情况下
            Logger.i("[system] scanner B start init.");
            if (scanBSerialPort == null) {
                // Scanner B is only created on this branch, from serialPortPaths[2].
                scanBSerialPort = new Scan3SerialPort(context, serialPortPaths[2]);
            }

            if (crusherPosition == 1) {//1代表有粉碎机
                // A new crusher object is built on every initDev call with a crusher, so any
                // callback set on an earlier crusher object does not carry over to it.
                crusherSerialPort = new CrusherMotorSerialPort(context);
                if (recyclingSerialPort.open(deviceModel) && scanSerialPort.open(deviceModel)
                        && scanBSerialPort.open(deviceModel) && crusherSerialPort.open(deviceModel)) {
                    result = true;
                }
            } else {
                if (recyclingSerialPort.open(deviceModel) && scanSerialPort.open(deviceModel)
                        && scanBSerialPort.open(deviceModel)) {
                    result = true;
                }
            }

        } else if (4 == scannerNum) {//Can be turned on separately
            // Scanner A may already exist as an object here, but this branch never opens it.
            if (crusherPosition == 1) {//1代表有粉碎机
                crusherSerialPort = new CrusherMotorSerialPort(context);
                if (recyclingSerialPort.open(deviceModel) && crusherSerialPort.open(deviceModel)) {
                    result = true;
                }
            } else {
                if (recyclingSerialPort.open(deviceModel))
                    result = true;
            }
        }
        // Any scannerNum other than 0, 1 or 4 opens nothing and returns false.
        return result;
    }

    @Override
    public boolean openRecycling2SerialPort(Context context) {
        //     打开主控板串口
        String deviceModel = Build.MODEL.trim();
        // Creates the port only on first use; later calls, and calls after initDev, call open
        // again on the same object.
        if (recyclingSerialPort == null) {
            recyclingSerialPort = new Recycling2SerialPort(context, serialPortPaths[0]);
        }
        return recyclingSerialPort.open(deviceModel);
    }

    @Override
    public boolean openScanSerialPort(Context context) {
        //    打开扫码板串口
        String deviceModel = Build.MODEL.trim();
        if (scanSerialPort == null) {
            scanSerialPort = new Scan2SerialPort(context, serialPortPaths[1]);
        }
        return scanSerialPort.open(deviceModel);
    }

    @Override
    public boolean openScanBSerialPort(Context context) {
        //    打开扫码板B串口
        String deviceModel = Build.MODEL.trim();
        if (scanBSerialPort == null) {
            scanBSerialPort = new Scan3SerialPort(context, serialPortPaths[2]);
        }
        return scanBSerialPort.open(deviceModel);
    }

    @Override
    public boolean openCrusherSerialPort(Context context) {
        //    打开粉碎板串口
        String deviceModel = Build.MODEL.trim();
        if (crusherSerialPort == null) {
            // Unlike the other ports, the crusher is constructed without an entry from
            // serialPortPaths.
            crusherSerialPort = new CrusherMotorSerialPort(context);
        }
        return crusherSerialPort.open(deviceModel);
    }

    @Override
    public void addControlCallBack(ControlCallBack callBack) {
        // The callback is pushed only to ports that exist at this moment; a port created
        // afterwards by initDev or an open method does not receive it, so call this after the
        // ports are set up.
        this.controlCallBack = callBack;
        if (recyclingSerialPort != null) {
            recyclingSerialPort.setReceiveCallBack(controlCallBack);
        }
        if (scanSerialPort != null) {
            scanSerialPort.setReceiveCallBack(controlCallBack);
        }
        if (scanBSerialPort != null) {
            scanBSerialPort.setReceiveCallBack(controlCallBack);
        }
        if (crusherSerialPort != null) {
            crusherSerialPort.setReceiveCallBack(controlCallBack);
        }


    }

    @Override
    public void sendCmdToPort(DeviceInterface deviceInterface, String cmdJson) {
        // Only the block for the given constant can match; if that port is null the command is
        // dropped with no error and nothing is returned to the caller.
        if (deviceInterface == DeviceInterface.RECYCLE) {
            if (recyclingSerialPort != null) {
                recyclingSerialPort.sendCmdToPort(cmdJson);
            }
        }
        if (deviceInterface == DeviceInterface.SCANNER_A) {
            if (scanSerialPort != null) {
                scanSerialPort.sendCmdToPort(cmdJson);
            }
        }
        if (deviceInterface == DeviceInterface.SCANNER_B) {
            if (scanBSerialPort != null) {
                scanBSerialPort.sendCmdToPort(cmdJson);
            }
        }
        // CRUSHER routes to crusherSerialPort.
        if (deviceInterface == DeviceInterface.CRUSHER) {
            if (crusherSerialPort != null) {
                crusherSerialPort.sendCmdToPort(cmdJson);
            }
        }

    }

    @Override
    public void sendCmdToPort(DeviceInterface deviceInterface, byte[] cmdByte) {
        // Raw-byte variant with the same routing and the same silent drop when the target port is
        // null.
        if (deviceInterface == DeviceInterface.RECYCLE) {
            if (recyclingSerialPort != null) {
                recyclingSerialPort.sendCmdToPort(cmdByte);
            }
        }
        if (deviceInterface == DeviceInterface.SCANNER_A) {
            if (scanSerialPort != null) {
                scanSerialPort.sendCmdToPort(cmdByte);
            }
        }
        if (deviceInterface == DeviceInterface.SCANNER_B) {
            if (scanBSerialPort != null) {
                scanBSerialPort.sendCmdToPort(cmdByte);
            }
        }
        if (deviceInterface == DeviceInterface.CRUSHER) {
            if (crusherSerialPort != null) {
                crusherSerialPort.sendCmdToPort(cmdByte);
            }
        }

    }

    @Override
    public void updateFirmware(String filePath, DeviceInterface deviceInterface) {
        // Only RECYCLE, SCANNER_A and SCANNER_B are handled; a CRUSHER request is ignored.
        if (recyclingSerialPort != null) {
            if (deviceInterface == DeviceInterface.RECYCLE) {
                recyclingSerialPort.updateFirmware(filePath);
            }
        }
        if (scanSerialPort != null) {
            if (deviceInterface == DeviceInterface.SCANNER_A) {
                scanSerialPort.updateFirmware(filePath);
            }
        }
        if (scanBSerialPort != null) {
            if (deviceInterface == DeviceInterface.SCANNER_B) {
                scanBSerialPort.updateFirmware(filePath);
            }
        }
    }


    @Override
    public boolean deInit(int type) {

        // Ports are closed but their fields stay set, so the open methods and initDev later reuse
        // the same objects.
        if (recyclingSerialPort != null) {
            recyclingSerialPort.close();
        }
        if (scanSerialPort != null) {
            scanSerialPort.close();
        }
        //如果参数  1 代表 有扫码B
        if (scanBSerialPort != null) {
            // Scanner B is closed only when type is 1; for any other type it stays open.
            if (type == 1) {
                scanBSerialPort.close();
            }
        }
        if (crusherSerialPort != null) {
            crusherSerialPort.close();
        }
        // Returns true whatever happened to the ports.
        return true;
    }


    @Override
    public boolean sendCmdToMainBoard(int boxCode, int funcCode, int status, String value) {
        // The name field is always empty for commands built here.
        String cmdJson = testJsonCmdStr(boxCode, funcCode, status, "", value);
        if (recyclingSerialPort != null) {
            sendCmdToPort(DeviceInterface.RECYCLE, cmdJson);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean sendCmdToScannerBoard(int funcCode, int status, String value) {
        // Scanner commands always use box_code 1 and go to scanner A, never to scanner B.
        String cmdJson = testJsonCmdStr(1, funcCode, status, "", value);
        if (scanSerialPort != null) {
            sendCmdToPort(DeviceInterface.SCANNER_A, cmdJson);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean turnOnOrOffScannerPower(int type, boolean status) {
        CmdResultEntity entity = new CmdResultEntity();
        entity.setBox_code(type);
        entity.setStatus(status ? 2 : 4);   //2 打开   4 关闭
        // Uses the context stored by initDev, so before initDev it passes null.
        CmdHelper.getInstance().openAndCloseScannerPower(mContext, entity);

        // Returns false in every case; the CmdHelper call's outcome is not passed back.
        return false;
    }


    /**
     * 获取设备Id
     */
    @Override
    public boolean getDevIdAndEnableEntrance(boolean voice, boolean showTime, int... volume) {
        // Only the first volume value is used; for example, volume 5 gives the value "5", and no
        // volume gives "".
        String value = "";
        if (volume.length > 0) {
            value = volume[0] + "";
        } else {
            value = "";
        }
        String cmdJson = testJsonCmdStr(0, 33, 19, "", value);
        if (recyclingSerialPort != null) {
            sendCmdToPort(DeviceInterface.RECYCLE, cmdJson);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean openOrCloseEntrance(int type, boolean isOpen) {
        //3 全部  其他值代表单个投口
        if (type == 3) {
            //因为打开两个所以需要使用循环
            if (crusherPosition == 1) {
                // The crusher command goes out before the entrance commands: opening sends 1
                // (startCrusherMotor(false)) and closing sends 3 (stopCrusherMotor(1)).
                exeCrushMotorCmd(isOpen ? 1 : 3);
            }
            for (int i = 1; i < 3; i++) {
                int cmdCode = i;
                // The status is derived from the entrance number: opening gives 1+1=2 and 2+1=3,
                // closing gives 1+3=4 and 2+3=5; the value is "2" for open and "1" for close.
                String cmdJson = testJsonCmdStr(i, -44, isOpen ? cmdCode + 1 : cmdCode + 3, "", isOpen ? "2" : "1");
                if (recyclingSerialPort != null) {
                    sendCmdToPort(DeviceInterface.RECYCLE, cmdJson);
                }
            }
            // The result depends only on whether the main port object exists, not on whether
            // either command was delivered.
            return recyclingSerialPort != null ? true : false;
        } else {
            //打开一个或者关闭一个
            int cmdCode = type;
            if (crusherPosition == 1) {
                exeCrushMotorCmd(isOpen ? 1 : 3);
            }
            // The same formula for a single entrance, so opening entrance 2 sends status 3 with
            // value "2".
            String cmdJson = testJsonCmdStr(type, -44, isOpen ? cmdCode + 1 : cmdCode + 3, "", isOpen ? "2" : "1");
            if (recyclingSerialPort != null) {
                sendCmdToPort(DeviceInterface.RECYCLE, cmdJson);
                return true;
            } else {
                return false;
            }
        }

    }

    @Override
    public boolean testOpenOrCloseCrashMotor(boolean isOpen) {
        // This motor command goes through the main board, not the crusher port: status 6 with
        // value "1" to open, status 7 with value "0" to close.
        String cmdJson = testJsonCmdStr(0, -43, isOpen ? 6 : 7, "", isOpen ? "1" : "0");
        if (recyclingSerialPort != null) {
            sendCmdToPort(DeviceInterface.RECYCLE, cmdJson);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean openRecycleDoor() {
        // Uses the same func_code and status as sendOtherControlCmd, differing only in the fixed
        // value.
        String cmdJson = testJsonCmdStr(0, -0x25, 12, "", "102|1");
        if (recyclingSerialPort != null) {
            sendCmdToPort(DeviceInterface.RECYCLE, cmdJson);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean uploadCheckResultToBoard(int type, int classType, boolean isPass) {
        // The status field carries the caller's classType, and the value is "1" for pass and "2"
        // for fail.
        String cmdJson = testJsonCmdStr(type, -41, classType, "", isPass ? "1" : "2");
        if (recyclingSerialPort != null) {
            sendCmdToPort(DeviceInterface.RECYCLE, cmdJson);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean uploadCheckResultToBoard(int boxCode, int status) {
        // This overload fixes the status at 88 and sends the caller's status as the value; for
        // example, status 3 gives value "3".
        String cmdJson = testJsonCmdStr(boxCode, -41, 88, "", status + "");
        if (recyclingSerialPort != null) {
            sendCmdToPort(DeviceInterface.RECYCLE, cmdJson);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean sendOtherControlCmd(int classType) {
        // The value joins classType with "|0"; for example, classType 5 gives "5|0".
        String cmdJson = testJsonCmdStr(0, -0x25, 12, "", classType + "|0");
        if (recyclingSerialPort != null) {
            sendCmdToPort(DeviceInterface.RECYCLE, cmdJson);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean getDistanceByDId(int recycleType) {
        //      读取距离
        String cmdJson = testJsonCmdStr(recycleType, 87, 19, "", "");
        if (recyclingSerialPort != null) {
            sendCmdToPort(DeviceInterface.RECYCLE, cmdJson);
            return true;
        } else {
            return false;
        }
    }
    @Override
    public boolean getDistanceByStatus(int recycleType){
        // Identical to getDistanceByDId except that the name field is "getDistanceByStatus".
        String cmdJson = testJsonCmdStr(recycleType, 87, 19, "getDistanceByStatus", "");
        if (recyclingSerialPort != null) {
            sendCmdToPort(DeviceInterface.RECYCLE, cmdJson);
            return true;
        } else {
            return false;
        }
    }


    @Override
    public int getDistanceByDIdSync(int recycleType, long timeout) {
        //      同步读取距离
        int distance = 0;
        // Only types 1 and 2 are cleared before the request; any type other than 1 is then read
        // from current2Distance.
        if (recycleType == 1) { //先清除旧的数据
            CmdHelper.current1Distance = 0;
        }
        if (recycleType == 2) {
            CmdHelper.current2Distance = 0;
        }
        getDistanceByDId(recycleType);
        long start = System.currentTimeMillis();
        // The calling thread blocks, and 0 is returned on timeout. For example, a 1000 ms timeout
        // allows about ten 100 ms polls, and a timeout of 0 or less sends the request and returns
        // 0 at once.
        while (distance == 0 && (System.currentTimeMillis() - start) < timeout) {
            SystemClock.sleep(100);
            distance = (recycleType == 1) ? CmdHelper.current1Distance : CmdHelper.current2Distance;
        }

        return distance;
    }


    @Override
    public boolean getWeightByWId(final int recycleType) {
        if (recycleType == 1) {
            isGetWeight = true;
        }
        // Type 3 also queues a follow-up type 5 request 500 ms later on the main thread, whatever
        // thread made this call; that nested call schedules nothing further, and its result is
        // discarded.
        if (recycleType == 3) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getWeightByWId(5);
                }
            }, 500);
        }
        String cmdJson = testJsonCmdStr(recycleType, 86, 19, "", "");
        if (recyclingSerialPort != null) {
            sendCmdToPort(DeviceInterface.RECYCLE, cmdJson);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean setTareWeight(int weight) {
        //设置皮重
        int recycleType = 6;
        String cmdJson = testJsonCmdStr(recycleType, 86, 19, "", weight + "");
        if (recyclingSerialPort != null) {
            sendCmdToPort(DeviceInterface.RECYCLE, cmdJson);
            return true;
        } else {
            return false;
        }
    }


    @Override
    public int getWeightByWIdSync(int recycleType, long timeout) {
        //     同步获取重量
        int weight = 0;
        if (recycleType == 1) {
            CmdHelper.current1Weight = 0;
        }
        if (recycleType == 2) {
            CmdHelper.current2Weight = 0;
        }
        // The same clear, request and poll pattern as the distance read; type 3 here also triggers
        // the delayed type 5 request.
        getWeightByWId(recycleType);
        long start = System.currentTimeMillis();
        while (weight == 0 && (System.currentTimeMillis() - start) < timeout) {
            SystemClock.sleep(100);
            weight = (recycleType == 1) ? CmdHelper.current1Weight : CmdHelper.current2Weight;
        }

        return weight;
    }

    @Override
    public boolean getDevStatus(int recycleType) {
        //    获取设备状态
        String cmdJson = testJsonCmdStr(recycleType, 87, 77, "", "");
        if (recyclingSerialPort != null) {
            sendCmdToPort(DeviceInterface.RECYCLE, cmdJson);
            return true;
        } else {
            return false;
        }

    }

    @Override
    public void autoLinkToIot(boolean autoMachine, boolean manualMachine) {

    }

    @Override
    public void setCrusherPosition(int type) {
        //设置粉碎机安装位置
        this.crusherPosition = type;
    }

    @Override
    public int getMotorStayLocation(long timeout) {
        //       查询电机的位置

        return -1;
    }

    @Override
    public boolean openL88Door(int type) {
        //控制压缩门
        String cmdJson = testJsonCmdStr(0, 81, 19, "", type == 0 ? "1" : "2");
        if (recyclingSerialPort != null) {
            sendCmdToPort(DeviceInterface.RECYCLE, cmdJson);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void set360LedColor(int color) {
        //灯带 1号
        int Boxcode = 1;
        // Strip 1 and strip 2 share func_code 90 and differ only in box code; the colour is sent
        // as its decimal string.
        String cmdJson = testJsonCmdStr(Boxcode, 90, 19, "", color + "");
        if (recyclingSerialPort != null) {
            sendCmdToPort(DeviceInterface.RECYCLE, cmdJson);
        }
    }

    @Override
    public void set360LedColor1(int color) {
        //灯带2号
        int Boxcode = 2;
        String cmdJson = testJsonCmdStr(Boxcode, 90, 19, "", color + "");
        if (recyclingSerialPort != null) {
            sendCmdToPort(DeviceInterface.RECYCLE, cmdJson);
        }
    }

    @Override
    public void startUpSpary(int value) {

    }

    @Override
    public void powerOnInsideLamp(boolean type) {
        //投料口灯光
        int Boxcode = 1;
        // The lamp and the commands below return nothing, so a missing main port is not reported
        // to the caller.
        String cmdJson = testJsonCmdStr(Boxcode, 89, 19, "", type ? 1 + "" : 0 + "");
        if (recyclingSerialPort != null) {
            sendCmdToPort(DeviceInterface.RECYCLE, cmdJson);
        }
    }

    @Override
    public void pushrod(boolean type, int line) {
        //推杆
        int Boxcode = line;
        // The value is inverted here: true sends "0" and false sends "1", and the line argument
        // becomes the box code.
        String cmdJson = testJsonCmdStr(Boxcode, 95, 19, "", !type ? 1 + "" : 0 + "");
        if (recyclingSerialPort != null) {
            sendCmdToPort(DeviceInterface.RECYCLE, cmdJson);
        }
    }

    @Override
    public void sendVentilator(boolean type, int index) {
        //发送风扇指令
        int Boxcode = index;
        // The index argument selects the fan through the box code.
        String cmdJson = testJsonCmdStr(Boxcode, 91, 19, "", type ? 1 + "" : 0 + "");
        if (recyclingSerialPort != null) {
            sendCmdToPort(DeviceInterface.RECYCLE, cmdJson);
        }
    }

    @Override
    public void sendTopLight(boolean type) {
//     顶部灯光指令
        int Boxcode = 1;
        String cmdJson = testJsonCmdStr(Boxcode, 93, 19, "", type ? 1 + "" : 0 + "");
        if (recyclingSerialPort != null) {
            sendCmdToPort(DeviceInterface.RECYCLE, cmdJson);
        }
    }

    @Override
    public void sendOzone(boolean type) {
        //发送臭氧指令
        int BoxCode = 1;
        String cmdJson = testJsonCmdStr(BoxCode, 94, 19, "", type ? 1 + "" : 0 + "");
        if (recyclingSerialPort != null) {
            sendCmdToPort(DeviceInterface.RECYCLE, cmdJson);
        }

    }

    @Override
    public void getTemHum() {
        //获取温湿度
        int BoxCode = 1;
        // Always requests with value "1" and box code 1; the reading is not returned by this
        // method.
        String cmdJson = testJsonCmdStr(BoxCode, 92, 19, "", "1");
        if (recyclingSerialPort != null) {
            sendCmdToPort(DeviceInterface.RECYCLE, cmdJson);
        }
    }

    @Override
    public void setRunModel(int stepSpeed, int minTime) {
    }

    @Override
    public void sendCmdToControl2SensorMotor(int runStatus) {
    }

    @Override
    public void setMotorRunSpeed(int motorSpeed) {
    }

    /**
     * 发送电机指令
     */

    @Override
    public int exeCrushMotorCmd(int... type) {
        //  type[0]: 0/1 启动电机  2/3 停止电机  4 设置转速  其他 查询状态
        if (crusherSerialPort == null) {
            // Returns -1 when no crusher port exists. Any code from 0 to 4 returns 0 after the
            // command is sent.
            return -1;
        }
        // At least one argument is required, and codes 4 and above also read type[1], so calling
        // with a single value such as 4 throws ArrayIndexOutOfBoundsException.
        switch (type[0]) {
            case 0:
                crusherSerialPort.startCrusherMotor(true);
                break;
            case 1:
                crusherSerialPort.startCrusherMotor(false);
                break;
            case 2:
                crusherSerialPort.stopCrusherMotor(0);
                break;

            case 3:
                crusherSerialPort.stopCrusherMotor(1);
                break;
            case 4:
                crusherSerialPort.setCrusherMotorSpeed(type[1]);
                break;
            default:
                return crusherSerialPort.getCrusherStatusStatus(type[1]);
        }
        return 0;
    }

    /**
     * 生成指令 JSON
     */
    public String testJsonCmdStr(int Boxcode, int funCode, int status, String name, String value) {
        // Builds one flat JSON object in this key order; for example, (1, 90, 19, "", "3") gives
        // {"box_code":1,"func_code":90,"status":19,"name":"","value":"3"}.
        JsonObject cmdObj = new JsonObject();
        cmdObj.addProperty("box_code", Boxcode);    //板子地址
        cmdObj.addProperty("func_code", funCode);   //指令
        cmdObj.addProperty("status", status);     //功能码
        cmdObj.addProperty("name", name);
        cmdObj.addProperty("value", value);
        return cmdObj.toString();
    }


    /**
     * Picks the port that sendCmdToPort and updateFirmware target; routing compares the constants
     * themselves.
     */
    public enum DeviceInterface {
        RECYCLE(0),
        SCANNER_A(1),
        SCANNER_B(2),
        CRUSHER(3);

        DeviceInterface(int index) {}
    }

}
