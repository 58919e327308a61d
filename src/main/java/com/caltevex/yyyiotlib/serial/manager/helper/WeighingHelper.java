/*
 * Links a recycling and weighing machine to its main board, and for one device type to a meter,
 * over serial ports. Unlike the other helpers, getInstance leaves CmdHelper alone, and initDev
 * sets the serial flag when it creates the ports. Commands are built as JSON by testJsonCmdStr and
 * go through sendCmdToPort, which forwards only RECYCLE traffic to the recycling port. deInit
 * closes the ports and clears them, which is what lets initDev create fresh ones again.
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
import com.caltevex.yyyiotlib.serial.manager.communication.RecyclingSerialPort;
import com.caltevex.yyyiotlib.serial.manager.communication.ZCMeterSerialPort;

import java.io.File;

import okhttp3.WebSocket;

public class WeighingHelper implements IOrtHelper {

  static boolean isSDKToOut = false;                    //拆包时为ture

  // 本包内单列
  static WeighingHelper rvmHelper = null;

  ControlCallBack controlCallBack;
  ISerialPort recyclingSerialPort;
  ISerialPort meterSerialPor;

  //----------------------外部使用方法集合START----------------------
  public static IOrtHelper getInstance() {
    if (rvmHelper == null) {
      rvmHelper = new WeighingHelper();
      //日志：工程第一次运行可以初始化，仅初始化一次。日志存放文件夹可随意，但SDK拆包后不要影响原工程的日志
      if (isSDKToOut) {
        Logger.init(Environment.getExternalStorageDirectory().getAbsolutePath() + "/TestRecyclingSDK" + File.separatorChar + "logger");
      }
    }

    return rvmHelper;
  }

  @Override
  public boolean initDev(Context context, int deviceType) {
    // Setup runs only while no recycling port exists, so a second initDev without deInit returns
    // false even if the ports are open.
    if (recyclingSerialPort == null) {
      String model = android.os.Build.MODEL.trim();
      CmdHelper.getInstance().setSerialFlag(2);
      recyclingSerialPort = new RecyclingSerialPort(context);
      // 类型1时同时打开电表串口
      if (deviceType == 1) {
        meterSerialPor = new ZCMeterSerialPort(context);
        // The && short-circuits: the meter port is not opened if the recycling port fails. The
        // objects stay assigned on failure, so a retry returns false until deInit clears them.
        if (recyclingSerialPort.open(model) && meterSerialPor.open(model)) {
          return true;
        }
      } else {
        return recyclingSerialPort.open(model);
      }
    }
    return false;
  }

  @Override
  public void addControlCallBack(ControlCallBack callBack) {
    controlCallBack = callBack;
    if (recyclingSerialPort != null) {
      recyclingSerialPort.setReceiveCallBack(callBack);
    }
    // The meter port exists only after initDev with deviceType 1, so other types register the
    // callback on the recycling port alone.
    if (meterSerialPor != null) {
      meterSerialPor.setReceiveCallBack(callBack);
    }
  }

  @Override
  public void sendCmdToPort(DeviceType deviceCode, String cmd) {
    // Only RECYCLE is forwarded; any other DeviceType is dropped without notice.
    if (deviceCode == DeviceType.RECYCLE) {
      if (recyclingSerialPort != null) {
        recyclingSerialPort.sendCmdToPort(cmd);
      }
    }
  }

  @Override
  public void sendCmdToPort(DeviceType deviceCode, byte[] cmd) {

  }

  @Override
  public void autoLinkToIot(boolean linkIot, boolean needOpenDevice) {

  }

  @Override
  public void setUpIotPassage(WebSocket webSocket) {
    if (recyclingSerialPort != null) {
      // The web socket is handed to the recycling port only; before initDev nothing is stored.
      recyclingSerialPort.setWebSocket(webSocket);
    }
  }

  @Override
  public void updateFirmware(String path, DeviceType deviceCode) {
    // Only RECYCLE firmware updates go anywhere; other device codes are ignored.
    if (recyclingSerialPort != null && deviceCode == DeviceType.RECYCLE) {
      recyclingSerialPort.updateFirmware(path);
    }
  }

  @Override
  public boolean deInit(int type) {
    if (recyclingSerialPort != null) {
      recyclingSerialPort.close();
      // Clearing the fields is what lets the next initDev build and open new ports.
      recyclingSerialPort = null;
    }
    if (meterSerialPor != null) {
      meterSerialPor.close();
      meterSerialPor = null;
    }

    return true;
  }

  //******************主板******************************
  @Override
  public boolean sendCmdToMainBoard(int source, int func_code, int status, String name) {
    // The name argument is placed in the value field while name stays empty, e.g. (1, 10, 0,
    // "abc") gives {"box_code":1,"func_code":10,"status":0,"name":"","value":"abc"}.
    String cmd = testJsonCmdStr(source, func_code, status, "", name);
    if (recyclingSerialPort != null) {
      sendCmdToPort(DeviceType.RECYCLE, cmd);
      // True means the command was handed to the port, not that the board answered.
      return true;
    }
    return false;
  }

  //******************称量******************************

  @Override
  public boolean sendCmdToGetWeight(int source) {
    // Status 1 with empty name and value; the reply comes back through the registered callback,
    // not as this method's result.
    String cmd = testJsonCmdStr(source, CmdConstants.CommonDataId.REAL_TIME_WEIGHT, 1, "", "");
    if (recyclingSerialPort != null) {
      sendCmdToPort(DeviceType.RECYCLE, cmd);
      return true;
    }
    return false;
  }

  @Override
  public boolean sendCmdToGetDistance(int source) {
    // Same shape as the weight request but with a literal function code instead of a CmdConstants
    // value.
    String cmd = testJsonCmdStr(source, 5028, 1, "", "");
    if (recyclingSerialPort != null) {
      sendCmdToPort(DeviceType.RECYCLE, cmd);
      return true;
    }
    return false;
  }

  @Override
  public boolean sendCmdToGetDeviceId() {
    if (recyclingSerialPort != null) {
      // The ID and version requests go straight to the port as predefined constants, in that
      // order, without the JSON builder.
      recyclingSerialPort.sendCmdToPort(CmdConstants.NEW_GET_DEVICE_ID);
      recyclingSerialPort.sendCmdToPort(CmdConstants.NEW_GET_DEVICE_VERSION);
      return true;
    }
    return false;
  }

  //************工具方法************
  public String testJsonCmdStr(int boxcode, int func_code, int status, String name, String value) {
    // Builds a flat JSON object with the five fields in insertion order, as used by every command
    // method above.
    JsonObject jsonObject = new JsonObject();
    jsonObject.addProperty("box_code", boxcode);
    jsonObject.addProperty("func_code", func_code);
    jsonObject.addProperty("status", status);
    jsonObject.addProperty("name", name);
    jsonObject.addProperty("value", value);
    return jsonObject.toString();
  }

  public enum DeviceInterface {
    RECYCLE(0);

    /**
     * The constructor discards its argument, so the constant keeps no code value.
     */
    DeviceInterface(int code) {}
  }
}
