/*
 * Routes socket commands from the IoT server to connection and session handling, and turns numeric
 * function or error codes into Chinese display names. handlerIotData branches on the message's
 * identify_id into three groups covering eight channels each: connect, forward and close. Connect
 * calls go to the ClientConnectManager singleton, and forward and close calls go to the
 * SessionManager singleton. Along the way it writes shared static state: IotConstants.SERIAL_NUM
 * and RecyclingSerialPort.updateFlag. transFuncCodeToName is a separate pure lookup that returns
 * an empty string for any code it does not list.
 */
package com.caltevex.yyyiotlib.serial.manager;

import android.content.Context;

import com.caltevex.yyyiotlib.common.IotConstants;
import com.caltevex.yyyiotlib.entity.MessageEntity;
import com.caltevex.yyyiotlib.serial.manager.communication.RecyclingSerialPort;
import com.caltevex.yyyiotlib.socket.manager.ClientConnectManager;
import com.caltevex.yyyiotlib.socket.manager.SessionManager;

public class CommonDataHandler {
	
	/**
	 * 处理iot服务器发送的socket类型指令
	 * @param context 上下文
	 * @param entity iot服务器发送的socket类型指令实体类
	 */
	public static void handlerIotData(Context context, MessageEntity entity) {
		// Any identify_id outside the three groups reaches default and is ignored. Java requires
		// every case label to be a distinct constant, so no id can belong to two groups.
		switch (entity.getIdentify_id()) {
		/**
		 * iot通道连接指令
		 */
		case CmdConstants.SocketDataId.ChannelOne.CHANNEL_CONFIG:
		case CmdConstants.SocketDataId.ChannelTwo.CHANNEL_CONFIG:
		case CmdConstants.SocketDataId.ChannelThree.CHANNEL_CONFIG:
		case CmdConstants.SocketDataId.ChannelFour.CHANNEL_CONFIG:
		case CmdConstants.SocketDataId.ChannelFive.CHANNEL_CONFIG:
		case CmdConstants.SocketDataId.ChannelSix.CHANNEL_CONFIG:
		case CmdConstants.SocketDataId.ChannelSeven.CHANNEL_CONFIG:
		case CmdConstants.SocketDataId.ChannelEight.CHANNEL_CONFIG:
			// The content is trimmed, then split on a literal pipe. For example, "0|9000|abc"
			// gives values[0]="0", values[1]="9000" and values[2]="abc". Content with fewer than
			// three fields throws ArrayIndexOutOfBoundsException in the "0" branch.
			String[] values = entity.getContent().trim().split("\\|");
			if("0".equals(values[0])){
				// values[1] must parse as an int ("9000" becomes 9000), otherwise
				// NumberFormatException escapes before SERIAL_NUM is updated. A leading flag other
				// than "0" or "1" makes the whole command a no-op.
				ClientConnectManager.getInstance().connect(context, entity.getIdentify_id(), entity.getBox_code(), values[2], Integer.parseInt(values[1]));
				IotConstants.SERIAL_NUM = entity.getSerial_num();
				if(entity.getIdentify_id() == CmdConstants.SocketDataId.ChannelOne.CHANNEL_CONFIG) {
					//固件升级等待连接时，标记为已收到连接指令
					if(RecyclingSerialPort.updateFlag == 1) {
						RecyclingSerialPort.updateFlag = 2;
					}
				}
			}else if("1".equals(values[0])){
				
			}
			break;
		/**
		 * iot通道数据转发指令
		 */
		case CmdConstants.SocketDataId.ChannelOne.CHANNEL_SEND:
		case CmdConstants.SocketDataId.ChannelTwo.CHANNEL_SEND:
		case CmdConstants.SocketDataId.ChannelThree.CHANNEL_SEND:
		case CmdConstants.SocketDataId.ChannelFour.CHANNEL_SEND:
		case CmdConstants.SocketDataId.ChannelFive.CHANNEL_SEND:
		case CmdConstants.SocketDataId.ChannelSix.CHANNEL_SEND:
		case CmdConstants.SocketDataId.ChannelSeven.CHANNEL_SEND:
		case CmdConstants.SocketDataId.ChannelEight.CHANNEL_SEND:
			// The session argument is identify_id minus 2. Which session gets the entity therefore
			// depends on the numeric spacing of the CmdConstants ids, so renumbering those
			// constants changes the target session.
			SessionManager.getInstance().writeToServer(entity, entity.getIdentify_id()-2, entity.getBox_code());
			break;
		/**
		 * iot通道断开指令
		 */
		case CmdConstants.SocketDataId.ChannelOne.CHANNEL_CLOSE:
		case CmdConstants.SocketDataId.ChannelTwo.CHANNEL_CLOSE:
		case CmdConstants.SocketDataId.ChannelThree.CHANNEL_CLOSE:
		case CmdConstants.SocketDataId.ChannelFour.CHANNEL_CLOSE:
		case CmdConstants.SocketDataId.ChannelFive.CHANNEL_CLOSE:
		case CmdConstants.SocketDataId.ChannelSix.CHANNEL_CLOSE:
		case CmdConstants.SocketDataId.ChannelSeven.CHANNEL_CLOSE:
		case CmdConstants.SocketDataId.ChannelEight.CHANNEL_CLOSE:
			// Same offset dependency as the forward case, here minus 4. SERIAL_NUM is recorded
			// only after the close call returns.
			SessionManager.getInstance().closeSessionById(entity.getIdentify_id()-4, entity.getBox_code());
			IotConstants.SERIAL_NUM = entity.getSerial_num();
			break;
		default:
			break;
		}
	}

	/**
	 * 功能代码转中文
	 * @param code
	 * @return
	 */
	public static String transFuncCodeToName(int code) {
		// Starts as an empty string, so an unlisted code yields "" rather than null and callers
		// can display it directly.
		String name = "";
		switch (code) {
			case 0x01:
				name = "投递通道一";
				break;
			case 0x02:
				name = "投递通道二";
				break;
			case 0x03:
				name = "投递通道三";
				break;
			case 0x04:
				name = "回收门通道一";
				break;
			case 0x05:
				name = "回收门通道二";
				break;
			case 0x06:
				name = "自定义通道一";
				break;
			case 0x07:
				name = "自定义通道二";
				break;
			case 0x0A:
				name = "压缩";
				break;
			case 0x0B:
				name = "人体感应";
				break;
			case 0x0C:
				name = "烟雾感应";
				break;
			case 0x0D:
				name = "温度感应";
				break;
			case 0x0E:
				name = "喷香水";
				break;
			// Raw hex codes such as 0x12F and 0xEE0A sit among the named constants. Adding a label
			// whose value equals an existing one will not compile.
			case 0x12F:
				name = "校准值";
				break;
			case CmdConstants.CommonDataId.DELIVERY_COUNTDOWN:
				name = "投递倒计时";
				break;
			case CmdConstants.CommonDataId.OBJECT_DETECTED:
				name = "检测到物体";
				break;
			case CmdConstants.CommonDataId.MCU_TEMP:
				name = "MCU温度";
				break;
			case CmdConstants.CommonDataId.SECONDARY_DEVICE_VERSION_INFO:
				name = "固件版本";
				break;
			case CmdConstants.CommonDataId.SECONDARY_DEVICE_ID:
				name = "设备ID";
				break;
			case CmdConstants.CommonDataId.IC_CARD:
				name = "IC卡";
				break;
			case CmdConstants.CommonDataId.OTHER_SCAN_INFO:
				name = "普通二维码";
				break;
			case CmdConstants.CommonDataId.SCAN_INFO:
				name = "协议二维码";
				break;
			case CmdConstants.CommonDataId.DEVICE_REQUEST_REBOOT:
				name = "请求重启";
				break;
			case CmdConstants.CommonDataId.DISTANCE:
				name = "距离";
				break;
			case CmdConstants.CommonDataId.WEIGHT:
				name = "重量";
				break;
			case CmdConstants.CommonDataId.AMOUNT:
				name = "瓶子计数";
				break;
			case CmdConstants.CommonDataId.CAPACITY:
				name = "容量";
				break;
			case CmdConstants.ErrorCodeId.EXEC_CORRECT:
				name = "执行正确";
				break;
			case CmdConstants.ErrorCodeId.SECTION_SUCCESS:
				name = "部分成功";
				break;
			case CmdConstants.ErrorCodeId.NO_SUCH_DATA:
				name = "无此数据";
				break;
			case CmdConstants.ErrorCodeId.PAY_FAIL:
				name = "支付失败";
				break;
			case CmdConstants.ErrorCodeId.FARMAT_ERROR:
				name = "格式错误";
				break;
			case CmdConstants.ErrorCodeId.CANNOT_EXEC:
				name = "无法执行";
				break;
			case CmdConstants.ErrorCodeId.DECODE_FAIL:
				name = "解码失败";
				break;
			case CmdConstants.ErrorCodeId.HARDWARE_ERROR:
				name = "硬件故障";
				break;
			case CmdConstants.ErrorCodeId.COMMUNICATION_EXCEPTION:
				name = "通信异常";
				break;
			case CmdConstants.ErrorCodeId.CMD_EXECED:
				name = "命令已执行过";
				break;
			case 0xEE0A:
				name = "校准失败";
				break;
			case CmdConstants.ErrorCodeId.OTHER_ERROR:
				name = "其它错误";
				break;
			default:
				break;
		}

		return name;
	}
}
