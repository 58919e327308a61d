/*
 * Drives a lunch-box cabinet's electronic locks and its scale over two serial ports, through one
 * lazily created shared instance. getInstance sets CmdHelper flags when it first creates the
 * instance, and initDev builds and opens both ports. addControlCallBack sends data received on
 * both ports, and later on the USB key port, to one callback. Each lock method turns its arguments
 * into a JSON string with testJsonCmdStr and writes it to the lock port. Lock and scale calls do
 * nothing until initDev has created the ports; deInit closes them but keeps the objects, so a
 * later initDev reopens the same instances.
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
import com.caltevex.yyyiotlib.serial.manager.ScaleCmdHelper;
import com.caltevex.yyyiotlib.serial.manager.communication.ICUsbPort;
import com.caltevex.yyyiotlib.serial.manager.communication.Scale2SerialPort;
import com.caltevex.yyyiotlib.serial.manager.communication.YCLockSerialPort;

import java.io.File;

public class SgpLunchBoxHelper implements IYCLockHelper {

  // 本包内单列
  static SgpLunchBoxHelper rvmHelper = null;

  private Context mContext = null;
  ControlCallBack controlCallBack;
  ISerialPort ycLockSerialPort;
  ISerialPort scale2SerialPort;

  static boolean isSDKToOut = false;                    //拆包时为ture

  public static IYCLockHelper getInstance() {
    // The instance is built on the first call only, so the CmdHelper serial flag and instance type
    // are set just that once; later calls return the same object without touching CmdHelper.
    if (rvmHelper == null) {
      rvmHelper = new SgpLunchBoxHelper();
      //日志：工程第一次运行可以初始化，仅初始化一次。日志存放文件夹可随意，但SDK拆包后不要影响原工程的日志
      CmdHelper.getInstance().setSerialFlag(2);
      CmdHelper.getInstance().setInstanceType(1);
      // isSDKToOut is false as declared, so with this code the logger is not initialised here.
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
    // Both port objects are created together on the first initDev only; later calls reuse them and
    // just call open again.
    if (ycLockSerialPort == null) {
      //1.增加电子锁串口
      ycLockSerialPort = new YCLockSerialPort(context);
      scale2SerialPort = new Scale2SerialPort(context);
    }
    boolean statusValue = ycLockSerialPort.open(model);
    // The && short-circuits: if the lock port fails to open, the scale port is not opened and
    // false is returned.
    statusValue = statusValue && scale2SerialPort.open(model);
    return statusValue;
  }

  @Override
  public void addControlCallBack(ControlCallBack callBack) {
    // The callback is kept in a field so resolveKeyEvent can hand it to the USB key port later;
    // the ports get it only if initDev has already created them.
    controlCallBack = callBack;
    if (ycLockSerialPort != null) {
      ycLockSerialPort.setReceiveCallBack(callBack);
    }
    if (scale2SerialPort != null) {
      scale2SerialPort.setReceiveCallBack(callBack);
    }
  }

  @Override
  public boolean deInit(int deviceType) {
    if (ycLockSerialPort != null) {
      ycLockSerialPort.close();
    }
    if (scale2SerialPort != null) {
      scale2SerialPort.close();
    }
    // Besides closing both ports, this detaches the scan listener on the USB key port; the result
    // is true whatever the close calls did.
    ICUsbPort.newInstance(mContext).removeScanSuccessListener();
    return true;
  }

  @Override
  public void openMultiLock(int source, boolean zipLock, int... doorIndexArr) {
    if (ycLockSerialPort != null) {
      StringBuilder indexBuilder = new StringBuilder();
      // Each index is followed by a pipe, e.g. doors 1 and 3 give "1|3|", and no indexes give an
      // empty value string.
      for (int i = 0; i < doorIndexArr.length; i++) {
        indexBuilder.append(doorIndexArr[i]).append("|");
      }
      // zipLock picks which of two function codes is sent; status is always -1 and the index list
      // goes in the value field.
      String cmd = testJsonCmdStr(source, zipLock ? -128 : -121, -1, "", indexBuilder.toString());
      ycLockSerialPort.sendCmdToPort(cmd);
    }
  }

  @Override
  public void openSingleLock(int source, int lockIndex) {
    if (ycLockSerialPort != null) {
      String cmd = testJsonCmdStr(source, -126, -1, "", "" + lockIndex);
      ycLockSerialPort.sendCmdToPort(cmd);
    }
  }

  @Override
  public void openAllLock(int source) {
    if (ycLockSerialPort != null) {
      String cmd = testJsonCmdStr(source, -122, -1, "", "");
      ycLockSerialPort.sendCmdToPort(cmd);
    }
  }

  @Override
  public void queSingleLockStatus(int source, int lockIndex) {
    if (ycLockSerialPort != null) {
      String cmd = testJsonCmdStr(source, -125, -1, "查询单个锁状态", "" + lockIndex);
      ycLockSerialPort.sendCmdToPort(cmd);
    }
  }

  @Override
  public void queAllLockStatus(int source) {
    if (ycLockSerialPort != null) {
      String cmd = testJsonCmdStr(source, -124, -1, "", "");
      ycLockSerialPort.sendCmdToPort(cmd);
    }
  }

  //2.增加厂家电子秤串口[生鲜柜]
  @Override
  public void startWeight(boolean isWeighting) {
    // No bytes are sent here; only the static weighing flag in ScaleCmdHelper changes.
    ScaleCmdHelper.flagWeighting = isWeighting;
  }

  //3.增加厂家电子秤串口 調零
  @Override
  public void setZeroWeight() {
    if (scale2SerialPort != null) {
      scale2SerialPort.sendCmdToPort(ScaleCmdHelper.Set2Zero);
      Logger.i("[Scale] set to zero weight.");
    }
  }

  /**
   * 按键监控
   */
  @Override
  public void resolveKeyEvent(KeyEvent keyEvent) {
    if (mContext != null) {
      // The USB port gets the stored callback only when it has none, so a callback set later
      // through addControlCallBack does not replace one it already holds.
      if (ICUsbPort.newInstance(mContext).getReceiveCallBack() == null) {
        ICUsbPort.newInstance(mContext).setReceiveCallBack(controlCallBack);
      }
      ICUsbPort.newInstance(mContext).resolveKeyEvent(keyEvent);
    }
  }

  /**
   * Builds a flat JSON object with the five fields in insertion order, e.g. (3, -126, -1, "", "5")
   * gives {"box_code":3,"func_code":-126,"status":-1,"name":"","value":"5"}.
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
}
