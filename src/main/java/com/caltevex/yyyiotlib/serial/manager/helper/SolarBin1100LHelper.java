/*
 * Controls a solar bin's relay board over a serial port, through one lazily created shared
 * instance set up the same way as the lock helper. initDev creates a relay port and a scale port
 * but opens only the relay port. Relay and input queries are sent as JSON strings built by
 * testJsonCmdStr, while the motor methods pass byte arrays to the byte overload of sendCmdToPort
 * on the same port. addControlCallBack and deInit act on both port objects, so they must come
 * after initDev to reach them.
 */
package com.caltevex.yyyiotlib.serial.manager.helper;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.view.KeyEvent;

import com.google.gson.JsonObject;
import com.caltevex.logger.Logger;
import com.caltevex.yyyiotlib.serial.ISerialPort;
import com.caltevex.yyyiotlib.serial.callback.ControlCallBack;
import com.caltevex.yyyiotlib.serial.manager.CmdHelper;
import com.caltevex.yyyiotlib.serial.manager.communication.ICUsbPort;
import com.caltevex.yyyiotlib.serial.manager.communication.Scale2SerialPort;
import com.caltevex.yyyiotlib.serial.manager.communication.YCRelaySerialPort;
import com.caltevex.yyyiotlib.util.Crc16Utils;

import java.io.File;

public class SolarBin1100LHelper implements ISolarBin1100LHelper {

  // 本包内单列
  static SolarBin1100LHelper rvmHelper = null;

  private Context mContext = null;
  ControlCallBack controlCallBack;
  ISerialPort solarBin1100LSerialPort;
  ISerialPort scale2SerialPort;

  static boolean isSDKToOut = false;                    //拆包时为ture

  public static ISolarBin1100LHelper getInstance() {
    // The CmdHelper flags are set only on the call that creates the instance; later calls leave
    // them alone.
    if (rvmHelper == null) {
      rvmHelper = new SolarBin1100LHelper();
      //日志：工程第一次运行可以初始化，仅初始化一次。日志存放文件夹可随意，但SDK拆包后不要影响原工程的日志
      CmdHelper.getInstance().setSerialFlag(2);
      CmdHelper.getInstance().setInstanceType(1);
      if (isSDKToOut) {
        Logger.init(Environment.getExternalStorageDirectory().getAbsolutePath() + "/TestRecyclingSDK" + File.separatorChar + "logger");
      }
    }

    return rvmHelper;
  }

  @Override
  public boolean initDev(Context context, int deviceType) {
    String model = android.os.Build.MODEL.trim();
    this.mContext = context;
    // Both port objects are created together on the first call only; the scale port object exists
    // from then on, though this method never opens it.
    if (solarBin1100LSerialPort == null) {
      solarBin1100LSerialPort = new YCRelaySerialPort(context);
      scale2SerialPort = new Scale2SerialPort(context);
    }
    // 只打开继电器串口
    return solarBin1100LSerialPort.open(model);
  }

  @Override
  public void addControlCallBack(ControlCallBack callBack) {
    controlCallBack = callBack;
    // Ports are registered only if initDev has already created them; the field copy is what
    // resolveKeyEvent later hands to the USB key port.
    if (solarBin1100LSerialPort != null) {
      solarBin1100LSerialPort.setReceiveCallBack(callBack);
    }
    if (scale2SerialPort != null) {
      scale2SerialPort.setReceiveCallBack(callBack);
    }
  }

  @Override
  public boolean deInit(int deviceType) {
    if (solarBin1100LSerialPort != null) {
      solarBin1100LSerialPort.close();
    }
    if (scale2SerialPort != null) {
      scale2SerialPort.close();
    }
    // Closes both port objects and detaches the USB scan listener; the result is true whatever the
    // close calls did.
    ICUsbPort.newInstance(mContext).removeScanSuccessListener();
    return true;
  }

  @Override
  public void powerOnRelayPort(int source, int relayIndex) {
    if (solarBin1100LSerialPort != null) {
      // The relay index travels as a decimal string in the value field, e.g. relay 4 becomes "4".
      String cmd = testJsonCmdStr(source, -111, -1, "", relayIndex + "");
      solarBin1100LSerialPort.sendCmdToPort(cmd);
    }
  }

  @Override
  public void powerOffRelayPort(int source, int relayIndex) {
    if (solarBin1100LSerialPort != null) {
      // Unlike the power-on command, this one carries descriptive text in the name field.
      String cmd = testJsonCmdStr(source, -106, -1, "单路继电器断开", relayIndex + "");
      solarBin1100LSerialPort.sendCmdToPort(cmd);
    }
  }

  @Override
  public void queRelayPortStatus(int source, int relayIndex) {
    if (solarBin1100LSerialPort != null) {
      String cmd = testJsonCmdStr(source, -104, -1, "", relayIndex + "");
      solarBin1100LSerialPort.sendCmdToPort(cmd);
    }
  }

  @Override
  public void queAllRelayPortStatus(int source) {
    if (solarBin1100LSerialPort != null) {
      // This function code is the same one SgpLunchBoxHelper sends in queAllLockStatus; the value
      // field is empty because no index applies.
      String cmd = testJsonCmdStr(source, -124, -1, "查询所有继电器状态", "");
      solarBin1100LSerialPort.sendCmdToPort(cmd);
    }
  }

  @Override
  public void queInputPortStatus(int source, int inputIndex) {
    if (solarBin1100LSerialPort != null) {
      // The input index, not a relay index, goes in the value field, with its own function code.
      String cmd = testJsonCmdStr(source, -102, -1, "", inputIndex + "");
      solarBin1100LSerialPort.sendCmdToPort(cmd);
    }
  }

  /**
   * The motor methods skip the JSON builder and hand a byte array straight to the relay port.
   */
  @Override
  public void startMotor() {
    if (solarBin1100LSerialPort != null) {
      byte[] data = new byte[]{};
      solarBin1100LSerialPort.sendCmdToPort(data);
    }
  }

  @Override
  public void stopMotor() {
    if (solarBin1100LSerialPort != null) {
      byte[] data = new byte[]{};
      solarBin1100LSerialPort.sendCmdToPort(data);
    }
  }

  @Override
  public void resetMotor(boolean isSetOrGet) {
    if (solarBin1100LSerialPort != null) {
      if (isSetOrGet) {
        byte[] data = new byte[]{};
        solarBin1100LSerialPort.sendCmdToPort(data);
      } else {
        byte[] data = new byte[]{};
        solarBin1100LSerialPort.sendCmdToPort(data);
      }
    }
  }

  @Override
  public void setMotorSpeed(int speed) {
    if (solarBin1100LSerialPort != null) {
      byte[] data = new byte[]{};

      if (speed > 0) {
        data = new byte[]{};
        data[4] = (byte) ((speed >> 8) & 0xFF);
        data[5] = (byte) (speed & 0xFF);
        int crcValue = Crc16Utils.getCrcCode(data, 0, 2);
        data[6] = (byte) (crcValue & 0xFF);
        data[7] = (byte) ((crcValue & 0xFF00) >> 8);
      }
      solarBin1100LSerialPort.sendCmdToPort(data);
    }
  }

  @Override
  public void setScrewMoveDirect(int direct) {
    if (solarBin1100LSerialPort != null) {
      // Only 0 and 1 send a command; any other direction value sends nothing.
      if (direct == 0) {
        byte[] data = new byte[]{};
        solarBin1100LSerialPort.sendCmdToPort(data);
      }
      if (direct == 1) {
        byte[] data = new byte[]{};
        solarBin1100LSerialPort.sendCmdToPort(data);
      }
    }
  }

  @Override
  public void setCompressDelayTimeLength(int timeMs) {
    if (solarBin1100LSerialPort != null) {
      byte[] data = new byte[]{};
      if (timeMs > 0) {
        data = new byte[]{};
        data[4] = (byte) ((timeMs >> 8) & 0xFF);
        data[5] = (byte) (timeMs & 0xFF);
        int crcValue = Crc16Utils.getCrcCode(data, 0, 2);
        data[6] = (byte) (crcValue & 0xFF);
        data[7] = (byte) ((crcValue & 0xFF00) >> 8);
      }
      solarBin1100LSerialPort.sendCmdToPort(data);
    }
  }

  @Override
  public void setScrewDownOnceRunTimeLength(int timeMs) {
    if (solarBin1100LSerialPort != null) {
      byte[] data = new byte[]{};
      if (timeMs > 0) {
        data = new byte[]{};
        data[4] = (byte) ((timeMs >> 8) & 0xFF);
        data[5] = (byte) (timeMs & 0xFF);
        int crcValue = Crc16Utils.getCrcCode(data, 0, 2);
        data[6] = (byte) (crcValue & 0xFF);
        data[7] = (byte) ((crcValue & 0xFF00) >> 8);
      }
      solarBin1100LSerialPort.sendCmdToPort(data);
    }
  }

  @Override
  public void getMotorControllerData() {
    if (solarBin1100LSerialPort != null) {
      byte[] data = new byte[]{};
      solarBin1100LSerialPort.sendCmdToPort(data);
    }
  }

  @Override
  public void resolveKeyEvent(KeyEvent keyEvent) {
    if (mContext != null) {
      // The USB port gets the stored callback only when it has none, so an existing callback there
      // is kept.
      if (ICUsbPort.newInstance(mContext).getReceiveCallBack() == null) {
        ICUsbPort.newInstance(mContext).setReceiveCallBack(controlCallBack);
      }
      ICUsbPort.newInstance(mContext).resolveKeyEvent(keyEvent);
    }
  }

  /**
   * Same five-field JSON layout as the other helpers, e.g. (2, -111, -1, "", "7") gives
   * {"box_code":2,"func_code":-111,"status":-1,"name":"","value":"7"}.
   */
  public String testJsonCmdStr(int boxcode, int func_code, int status, String name, String value) {
    JsonObject jsonObject = new JsonObject();
    jsonObject.addProperty("box_code", boxcode);
    jsonObject.addProperty("func_code", func_code);
    jsonObject.addProperty("status", status);
    jsonObject.addProperty("name", name);
    jsonObject.addProperty("value", value);
    return jsonObject.toString();
  }

  @Override
  public void getHardwareAndSoftVer() {

  }
}
