/*
 * Provides one IControlManager facade over six serial-port objects, chosen by the channel-type
 * codes 0 to 5. Open, close, send, firmware-update and callback calls are forwarded to the
 * matching port. The instance is a lazily created static singleton. Its constructor picks the
 * recycling-port implementation from CmdHelper's serial flag and registers an
 * IotBroadcastReceiver, which is unregistered only by unlinkToPort(-1). The callback given to
 * addControlCallBack is pushed to every port and kept, so later USB key events can hand it to
 * ICUsbPort. Several settings (box count, IoT passage flags) are written into static fields of
 * CmdConstants for other code to read.
 */
package com.caltevex.yyyiotlib.serial.manager;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.view.KeyEvent;

import com.google.gson.JsonObject;
import com.caltevex.logger.Logger;
import com.caltevex.yyyiotlib.serial.IControlManager;
import com.caltevex.yyyiotlib.serial.ISerialPort;
import com.caltevex.yyyiotlib.serial.callback.ControlCallBack;
import com.caltevex.yyyiotlib.serial.manager.communication.ICSerialPort;
import com.caltevex.yyyiotlib.serial.manager.communication.ICUsbPort;
import com.caltevex.yyyiotlib.serial.manager.communication.PutterSerialPort;
import com.caltevex.yyyiotlib.serial.manager.communication.Recycling2SerialPort;
import com.caltevex.yyyiotlib.serial.manager.communication.RecyclingSerialPort;
import com.caltevex.yyyiotlib.serial.manager.communication.SaleSerialPort;
import com.caltevex.yyyiotlib.serial.manager.communication.Scan2SerialPort;
import com.caltevex.yyyiotlib.serial.manager.communication.Scan3SerialPort;

import java.io.File;
import java.util.Map;

import okhttp3.WebSocket;

public class ControlManager2Impl implements IControlManager {
	public static final String TAG = "ControlManager2Impl";

	//串口对象
	ISerialPort recyclingSerialPort;//投递、称重和回收
	SaleSerialPort saleSerialHelper;//出货
	ICSerialPort icSerialPort;//IC卡和二维码
	PutterSerialPort putterSerialPort;//推杆
	ISerialPort scanSerialPort;//扫码
	ISerialPort scanBSerialPort;//扫码2
	/**
	 * Built with the sale and recycling ports. It is registered in the constructor and released
	 * only when unlinkToPort is called with -1.
	 */
	IotBroadcastReceiver iotBroadcastReceiver;

	/**
	 * 通道类型
	 */
	public static final int RECYCLING = 0;//投递、称重和回收
	public static final int SALE = 1;//出货
	public static final int IC_CARD = 2;//IC卡和二维码
	public static final int PUTTER = 3;//推杆
	public static final int SCANNER = 4;//扫码
	/**
	 * These values 0 to 5 are the channelType codes. sendCmdToPort, sendRawDataTo and the
	 * two-argument updateFirmware compare against the same numbers written as literals.
	 */
	public static final int SCANNER02 = 5;//扫码2

	private final String DEVICE_CCLDD_M1BOX = "CCLD-CM-M1BOX";
	/**
	 * Holds the singleton. getControlManager returns null until getInstance has run once.
	 */
	private static IControlManager controlManager;//串口助手实例
	private Context context;
	/**
	 * Logger.init in getInstance runs only when this is true.
	 */
	private static boolean isSDKToOut = false;//SDK是否输出log
	ControlCallBack controlCallBack;

	/**
	 * Only the first call constructs. Its context is the one kept, and later contexts are ignored.
	 */
	public static IControlManager getInstance(Context context){
		if(controlManager == null){
            controlManager = new ControlManager2Impl(context);
			if(isSDKToOut) {
                Logger.init(Environment.getExternalStorageDirectory().getAbsolutePath() + "/TestRecyclingSDK"
                        + File.separatorChar + "logger");
            }
		}
		return controlManager;
	}

	public static IControlManager getControlManager(){
		return controlManager;
	}

	/**
	 * 柜子编号所对应的通信协议
	 */
	int protocolType = 0;

	public ControlManager2Impl(Context context) {
		this.context = context;
		// A serial flag of 2 selects Recycling2SerialPort, and any other value selects
		// RecyclingSerialPort. The choice is fixed for the life of the instance.
		if(CmdHelper.getInstance().getSerialFlag() == 2) {
			recyclingSerialPort = new Recycling2SerialPort(context);//投递、称重和回收
		} else {
			recyclingSerialPort = new RecyclingSerialPort(context);//投递、称重和回收
		}
		saleSerialHelper = new SaleSerialPort(context);//出货
		icSerialPort = new ICSerialPort(context);//IC卡和二维码
		putterSerialPort = new PutterSerialPort(context);//推杆
		scanSerialPort = new Scan2SerialPort(context);//扫码
		scanBSerialPort =new Scan3SerialPort(context);//扫码2
		iotBroadcastReceiver = new IotBroadcastReceiver(saleSerialHelper, recyclingSerialPort);

		iotBroadcastReceiver.registerBroadcastReceiver(context,iotBroadcastReceiver);
	}

	@Override
	public void addControlCallBack(ControlCallBack controlCallBack) {
		// Kept so resolveKeyEvent can give it to ICUsbPort, which is not covered by the loop of
		// setters below.
		this.controlCallBack = controlCallBack;
		if(recyclingSerialPort != null)
			recyclingSerialPort.setReceiveCallBack(controlCallBack);
		if(saleSerialHelper != null)
			saleSerialHelper.setReceiveCallBack(controlCallBack);
		if(icSerialPort != null)
			icSerialPort.setReceiveCallBack(controlCallBack);
		if(putterSerialPort != null)
			putterSerialPort.setReceiveCallBack(controlCallBack);
		if(scanSerialPort != null)
			scanSerialPort.setReceiveCallBack(controlCallBack);
		if(scanBSerialPort != null)
			scanBSerialPort.setReceiveCallBack(controlCallBack);
	}

	/**
	 * 关闭串口
	 * @param channelType 通道类型，-1 表示全部
	 */
	public void close(int channelType) {
		// Each test is independent, so -1 matches all six and closes every port. An unknown code
		// closes nothing.
		if(channelType == RECYCLING || channelType == -1) {
			if(recyclingSerialPort != null)
				recyclingSerialPort.close();
		}
		if(channelType == SALE || channelType == -1) {
			if(saleSerialHelper != null)
				saleSerialHelper.close();
		}
		if(channelType == IC_CARD || channelType == -1) {
			if(icSerialPort != null)
				icSerialPort.close();
		}
		if(channelType == PUTTER || channelType == -1) {
			if(putterSerialPort != null)
				putterSerialPort.close();
		}
		if(channelType == SCANNER || channelType == -1) {
			if(scanSerialPort != null)
				scanSerialPort.close();
		}
		if(channelType == SCANNER02 || channelType == -1) {
			if(scanBSerialPort != null)
				scanBSerialPort.close();
		}
		// Runs on every close call, whatever channelType is, so closing a single channel also
		// drops the USB scan listener.
		ICUsbPort.newInstance(context).removeScanSuccessListener();//注销usb scan key事件回调
	}

	/**
	 * 关闭串口
	 */
	public void onDestroy() {
		// Closes every port but leaves the broadcast receiver registered; unlinkToPort(-1) also
		// unregisters it.
		close(-1);
	}

	@Override
	public void setBoxCount(int boxCount) {
		// Static, so the value is shared by all code reading CmdConstants.BOX_COUNT.
		CmdConstants.BOX_COUNT = boxCount;
	}

	@Override
	public boolean linkToPort(int channelType) {
		boolean result = false;
		// The trimmed device model is passed to the port's open so it can pick its device
		// settings. A channelType outside 0 to 5 opens nothing and returns false.
		String deviceModel = Build.MODEL.trim();
		if(channelType == RECYCLING) {
			result = recyclingSerialPort.open(deviceModel);
		} else if(channelType == SALE) {
			result = saleSerialHelper.open(deviceModel);
		} else if(channelType == IC_CARD) {
			result = icSerialPort.open(deviceModel);
		} else if(channelType == PUTTER) {
			result = putterSerialPort.open(deviceModel);
		} else if(channelType == SCANNER) {
			result = scanSerialPort.open(deviceModel);
		} else if(channelType == SCANNER02) {
			result = scanBSerialPort.open(deviceModel);
		}
		return result;
	}

	@Override
	public boolean unlinkToPort(int channelType) {
		// Always returns true, regardless of what close did.
		close(channelType);
		if(channelType == -1){
			iotBroadcastReceiver.unRegisterBroadcastReceiver(context,iotBroadcastReceiver);
		}
		return true;
	}

	@Override
	public void sendCmdToPort(int channelType, String cmd) {
		// There is no branch for 2 (IC_CARD), so a command for that channel matches nothing and is
		// dropped without notice.
		if(channelType == 0) {
			if(recyclingSerialPort != null)
				recyclingSerialPort.sendCmdToPort(cmd);
		}
		if(channelType == 1) {
			if(saleSerialHelper != null)
				saleSerialHelper.sendCmdToPort(cmd);
		}
		if(channelType == 3) {
			if(putterSerialPort != null)
				putterSerialPort.sendCmdToPort(cmd);
		}
		if(channelType == 4) {
			if(scanSerialPort != null)
				scanSerialPort.sendCmdToPort(cmd);
		}
		if(channelType == 5) {
			if(scanBSerialPort != null)
				scanBSerialPort.sendCmdToPort(cmd);
		}
	}

	@Override
	public void sendRawDataTo(int channelType, byte[] rawData) {
		// Only channels 0 and 1 accept raw bytes. Any other channelType is ignored.
		if(channelType == 0) {
			if(recyclingSerialPort != null)
				recyclingSerialPort.sendCmdToPort(rawData);
		}
		if(channelType == 1) {
			if(saleSerialHelper != null)
				saleSerialHelper.sendCmdToPort(rawData);
		}
	}

	@Override
	public void updateFirmware(String firmwarePath) {
		// The one-argument form always targets the recycling port. The two-argument form below
		// also reaches the scanners on channels 4 and 5.
		if(recyclingSerialPort != null) {
			recyclingSerialPort.updateFirmware(firmwarePath);
		}
	}

	@Override
	public void updateFirmware(String firmwarePath, int channelType) {
		if(recyclingSerialPort != null && channelType == 0) {
			recyclingSerialPort.updateFirmware(firmwarePath);
		}
		if(scanSerialPort != null && channelType == 4) {
			scanSerialPort.updateFirmware(firmwarePath);
		}
		if(scanBSerialPort != null && channelType == 5) {
			scanBSerialPort.updateFirmware(firmwarePath);
		}
	}

	@Override
	public boolean checkReceiverIsNull() {
		// Only the recycling port is checked. It reports true before addControlCallBack has been
		// called or after a null callback was set.
		if(recyclingSerialPort.getControlCallBack() == null){
			return true;
		}
		return false;
	}

	@Override
	public boolean checkSerialIsNormal(int channelType) {
		boolean flag = false;
		// Only SCANNER (4) is probed. Every other channelType returns false.
		if(channelType == SCANNER) {
			if(scanSerialPort != null){
				flag = scanSerialPort.detectSerialIsNormal();
			}
		}
		return flag;
	}

	@Override
	public void resolveKeyEvent(KeyEvent event) {
		if(context != null) {
			// The stored callback is handed over lazily on the first key event. If it is still
			// null then, the check repeats on the next event.
			if(ICUsbPort.newInstance(context).getReceiveCallBack() == null) {
				ICUsbPort.newInstance(context).setReceiveCallBack(this.controlCallBack);
			}
			ICUsbPort.newInstance(context).resolveKeyEvent(event);
		}
	}

	@Override
	public IControlManager setProtocolProgram(int protocolType) {
		// Returns the static singleton rather than this, so chaining works only on the instance
		// made by getInstance.
		this.protocolType = protocolType;
		return controlManager;
	}

	@Override
	public void setFilterMap(Map<String, Integer> filterMap) {
		// A null map is ignored instead of clearing an existing filter.
		if(recyclingSerialPort != null && filterMap != null) {
			recyclingSerialPort.setFilterMap(filterMap);
		}
	}

	@Override
	public void setPowerOnTimeAndPowerOff(int date, long poweronTimeAndPoweroff) {
		// A new helper is created on each call, so nothing is kept between calls.
		new ZCPowerOffHelper(context).setPowerOnTimeAndPowerOff(date, poweronTimeAndPoweroff);
	}

	@Override
	public void setUpIotPassage(WebSocket mWebSocket) {
		// Only the recycling port receives the socket.
		if(recyclingSerialPort != null) {
			recyclingSerialPort.setWebSocket(mWebSocket);
		}
	}

	@Override
	public void autoLinkToIot(boolean passageOneHaveOpen,boolean passageTwoHaveOpen) {
		// Only stores the two flags in static CmdConstants fields; nothing connects here.
		CmdConstants.passageOneHaveOpen = passageOneHaveOpen;
		CmdConstants.passageTwoHaveOpen = passageTwoHaveOpen;
	}

	@Override
	public String testJsonCmdStr(int funcType, int funcId, int commandType, String comandStr) {
		// funcType is stored under "box_code", funcId under "func_code" and commandType under
		// "status". For example, (1, 10, 0, "x") gives
		// {"box_code":1,"func_code":10,"status":0,"name":"x"} in insertion order.
		JsonObject jj = new JsonObject();
		jj.addProperty("box_code", funcType);
		jj.addProperty("func_code", funcId);
		jj.addProperty("status", commandType);
		jj.addProperty("name", comandStr);
		return jj.toString();
	}

	@Override
	public String testJsonCmdStr(int funcType, int funcId, int commandType, String comandStr, String comandValue) {
		// Same as the four-argument form, with comandValue added as the string field "value".
		JsonObject jj = new JsonObject();
		jj.addProperty("box_code", funcType);
		jj.addProperty("func_code", funcId);
		jj.addProperty("status", commandType);
		jj.addProperty("name", comandStr);
		jj.addProperty("value", comandValue);
		return jj.toString();
	}
}
