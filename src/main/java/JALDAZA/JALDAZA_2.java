/*
 * Wraps a POSCommand built from a POSInterfaceAPI in a printer API whose methods return integer
 * status codes: 1000 for success, 1001 for a processing error and 1002 for a parameter error. Most
 * public methods log on entry, check argument ranges, pass the call to one or more POSCommand
 * methods, store the result in error_code and return it. Methods that send several commands in a
 * row hold m_Lock, so that another thread's commands cannot slip in between steps. Text given as a
 * String is encoded with codingFormat before WriteBuffer sends it, and Code128 data is first
 * packed by getCode128Char.
 */
package JALDAZA;

import POSAPI.POSInterfaceAPI;

import logging.AppLog;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class JALDAZA_2 {
	/**
	 * Port selectors. getPrinterName passes its port flag straight to POSCommand, so how the value
	 * is interpreted is decided there.
	 */
	public static final int FIRSTPORT = 1;
	public static final int SECONDPORT = 2;

	/*
	 * 以下为成功与错误 代码定义
	 */
	public static final int POS_SUCCESS = 1000;
	/**
	 * POSCommand results are compared against POS_SUCCESS and returned unchanged, so both layers
	 * share these status values.
	 */
	public static final int ERR_PROCESSING = 1001;
	public static final int ERR_PARAM = 1002;

	/*
	 * 以下为字体属性参数定义
	 */
	public static final int FontTypeStandardASCII = 0;// 标准ASCII字体(12*24)
	/**
	 * Font types are passed unchanged to _textSelectFontType by textSelectFont, and to
	 * _textSetCharacterSpace by textSetCharacterSpace.
	 */
	public static final int FontTypeCompressedASCII = 1;// 压缩ASCII字体(9*17)
	public static final int FontTypeUserDefined = 2;// 自定义ASCII
	public static final int FontTypeChinese = 3;// 24*24汉字字体

	/**
	 * Style values are bit flags meant to be ORed together. textSelectFont reads 8 and 128 from
	 * the low byte of the style, and 256, 512, 1024 and 2048 as bits 0 to 3 of style / 256.
	 */
	public static final int FontStyleNormal = 0;// 正常字符
	public static final int FontStyleReverse = 1024;// 反显
	public static final int FontStyleSmooth = 2048;// 平滑
	public static final int FontStyleBold = 8;// 加粗
	/**
	 * If both underline flags are set, the one-dot underline wins, because textSelectFont tests
	 * 0x80 before it tests the 256 bit.
	 */
	public static final int FontStyleUnderlineOneDotThick = 128;// 下划线(1
																// dot thick
																// underline)
	public static final int FontStyleUnderlineTwoDotThick = 256;// 下划线(2
	// dot thick
	// underline)
	public static final int FontStyleUpsideDown = 512;// 倒置(标准模式下)

	/*
	 * 以下为切纸方式参数定义
	 */
	public static final int CutFullImmdediately = 0;
	/**
	 * Cut modes are passed to _systemCutPaper without any check by systemCutPaper.
	 */
	public static final int CutPartImmdediately = 1;
	public static final int CutPartAfterFeed = 66;

	/*
	 * 以下为纸张类型参数定义
	 */
	public static final int PaperTypeCoutinuous = 0;
	/**
	 * Paper types are forwarded unchecked by systemSelectPaperType.
	 */
	public static final int PaperTypeMarked = 1;
	public static final int PaperTypeWhiteMarked = 2;

	/*
	 * 以下为旋转打印参数定义
	 */
	public static final int RotatePrintNormal = 0;
	/**
	 * Rotation modes are forwarded unchecked by textStandardModeRotate.
	 */
	public static final int RotatePrintR90 = 1;
	public static final int RotatePrint180 = 2;
	public static final int RotatePrintL90 = 3;

	/*
	 * 以下为对齐方式参数定义
	 */
	public static final int TextAlignmentLeft = 0;
	/**
	 * Alignment values are forwarded unchecked by textStandardModeAlignment.
	 */
	public static final int TextAlignmentCenter = 1;
	public static final int TextAlignmentRight = 2;

	/*
	 * 以下为一维条码类型参数定义
	 */
	public final static int BarcodeUPC_A = 65;
	/**
	 * barcodePrint1Dimension accepts only types 65 to 73, which is exactly the span of these
	 * constants, and applies a separate data-length rule to each type.
	 */
	public final static int BarcodeUPC_E = 66;
	public final static int BarcodeJAN13orEAN13 = 67;
	public final static int BarcodeJAN8orEAN8 = 68;
	public final static int BarcodeCODE39 = 69;
	public final static int BarcodeITF = 70;
	public final static int BarcodeCODABAR = 71;
	public final static int BarcodeCODE93 = 72;
	public final static int BarcodeCODE128 = 73;

	/*
	 * 以下为编码格式参数定义
	 */
	public final static int CharacterSetUSA = 0;// 美国
	/**
	 * Character-set values are sent as the first step of textSelectCharSetAndCodePage.
	 */
	public final static int CharacterSetFrance = 1;// 法国
	public final static int CharacterSetGermany = 2;// 德国
	public final static int CharacterSetUK = 3;// 英国
	public final static int CharacterSetDenmark_I = 4;// 丹麦I
	public final static int CharacterSetSweden = 5;// 瑞典
	public final static int CharacterSetItaly = 6;// 意大利
	public final static int CharacterSetSpain_I = 7;// 西班牙I
	public final static int CharacterSetJapan = 8;// 日本
	public final static int CharacterSetNorway = 9;// 挪威
	public final static int CharacterSetDenmark_II = 10;// 丹麦II
	public final static int CharacterSetSpain_II = 11;// 西班牙II
	public final static int CharacterSetLatin_America = 12;// 拉丁美洲
	public final static int CharacterSetKorea = 13;// 韩文

	/**
	 * Holds the result of the last call that assigns it and is never reset. Several methods
	 * (systemSelectPrintMode, imageCreateRasterBitmap, imageRAMPrint's lock-free peers aside)
	 * leave it as it was. imageCreateRasterBitmap logs it without setting it, so that log line
	 * shows an earlier call's code.
	 */
	private int error_code = 0;// 记录错误码
	/**
	 * Encoding used for every String turned into bytes by the barcode methods. setCodingFormat can
	 * only change it to "utf-8". textPrint takes raw bytes and is not affected by it.
	 */
	private String codingFormat = "GB18030";// 默认使用的编码方式

	/*
	 * log相关变量
	 */
	private static final String LOG_TAG = "JALDAZA11111";// log的tag
	/**
	 * These flags are static, so calling setLog on any instance changes them for all instances.
	 */
	public static boolean isTrace = false;
	public static boolean isDebug = false;
	public static boolean isError = false;
	/**
	 * LogTrace compares its flag against RECORD_LOG, and only the value 1 starts logging.
	 */
	public static final int RECORD_LOG = 1;
	public static final int NO_RECODE_LOG = 0;

	/*
	 * 打印方式
	 */
	public static final int PRINT_MODE_STANDARD = 0;// 标准模式
	public static final int PRINT_MODE_PAGE = 1;// 页模式

	private static final String PARAM_TAG_E = "E";// log输出错误标志
	private static final String PARAM_TAG_D = "D";// log输出调试标志

	/**
	 * Passed as the timeout argument of every WriteBuffer call in this class.
	 */
	public static final int WRITETIMEOUT = 90000;// 发送理论超时

	/**
	 * Created once in the constructor. Every printer command in this class goes through this
	 * object.
	 */
	public POSCommand pos_command;// 连接对象
	/**
	 * Reentrant lock that serializes multi-command sequences. There is no try/finally: each locked
	 * method calls unlock itself before every return, so any new early return must do the same.
	 */
	private Lock m_Lock = new ReentrantLock();// 锁

	/**
	 * Each wrapper gets its own POSCommand around the given API, so two wrappers on the same API
	 * do not share m_Lock.
	 */
	public JALDAZA_2(POSInterfaceAPI api) {
		pos_command = new POSCommand(api);
	}

	/**
	 * 功能描述:将byte[]数组转换为字符串
	 * 
	 * @param src
	 * @return
	 */
	public static String bytesToHexString(byte[] src) {
		// Returns null rather than "" for a null or empty array. For example, {0x0A, (byte)0xFF}
		// gives "0aff", in lower case with two digits per byte.
		StringBuilder stringBuilder = new StringBuilder("");
		if (src == null || src.length <= 0) {
			return null;
		}
		for (int i = 0; i < src.length; i++) {
			// Masking maps a negative byte such as -1 to 255, so it prints as "ff" instead of a
			// sign-extended "ffffffff".
			int v = src[i] & 0xFF;
			String hv = Integer.toHexString(v);
			// Integer.toHexString drops the leading zero, so values 0 to 15 are padded; for
			// example, 10 gives "0a".
			if (hv.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(hv);
		}
		return stringBuilder.toString();
	}

	/**
	 * 功能描述:将char类型转换为byte
	 * 
	 * @param chars
	 * @return
	 */
	private static int charToByte(char chars) {
		// Returns the character's position in the upper-case hex digit string, so 'A' gives 10.
		// Lower-case or non-hex characters give -1, which survives the cast to byte.
		return (byte) "0123456789ABCDEF".indexOf(chars);
	}

	/**
	 * 功能描述:输出log
	 * 
	 * @param log
	 */
	public static void logError(String log) {
		// Logs unconditionally under LOG_TAG. The isError flag is not consulted here.
		AppLog.logger.error(LOG_TAG, log);
	}

	/**
	 * 功能描述:输出log
	 * 
	 * @param log
	 */
	public static void logDebug(String log) {
		// Logs unconditionally under LOG_TAG. The isDebug flag is not consulted here.
		AppLog.logger.debug(LOG_TAG, log);
	}

	/*
	 * 相关连接及配置方法
	 */

	/**
	 * 函数功能：选择是否记录日志
	 * 
	 * @param Context
	 *            [in]本app的上下文
	 * @param IsRecordLog
	 *            [in]1表示记录日志，0表示不记录
	 * @param PathString
	 *            [in]日志路径
	 * @return POS_SUCCESS 、ERR_PROCESSING 、 ERR_PARAM
	 */
	public int LogTrace(Context Context, int IsRecordLog, String PathString) {
		// Only the value 1 initializes LogManager with the context and path; any other value does
		// nothing. Both cases return POS_SUCCESS.
		if (RECORD_LOG == IsRecordLog) {
			LogManager.init(Context, PathString);
		}
		return POS_SUCCESS;
	}

	/**
	 * 函数功能：选择是否记录通讯数据
	 * 
	 * @param Context
	 *            [in]本app的上下文
	 * @param IsRecordLog
	 *            [in]1表示记录日志，0表示不记录
	 * @param PathString
	 *            [in]日志路径
	 * @return POS_SUCCESS 、ERR_PROCESSING 、 ERR_PARAM
	 */
	public int recordCommunicationData(Context Context, int IsRecordLog,
			String PathString) {
		return POS_SUCCESS;
	}

	/**
	 * 函数功能：获取POS打印机型号
	 * 
	 * @param port_flag
	 *            打印机连接方式
	 * @return 型号名称
	 */
	public String getPrinterName(int port_flag) {
		// Runs without m_Lock and does not touch error_code; the name string comes straight from
		// POSCommand.
		logDebug("getPrinterName --enter Port_type:" + port_flag);
		String strPrinterName;
		strPrinterName = pos_command._getPrinterName(port_flag);
		logDebug("getPrinterName --out PrinterName:" + strPrinterName);
		return strPrinterName;
	}

	/**
	 * 函数功能：设置打印数据的编码方式
	 * 
	 * @param codeFormat
	 *            [in]打印数据编码方式
	 * @return void
	 */
	public void setCodingFormat(String codeFormat) {
		// Only "UTF-8" and "utf-8" are accepted, and both are stored as "utf-8". Any other name is
		// ignored, so this method cannot switch back to GB18030. A null argument throws
		// NullPointerException.
		if (codeFormat.equals("UTF-8") || codeFormat.equals("utf-8")) {
			codingFormat = "utf-8";
		}
	}

	/**
	 * 函数功能：是否输出log
	 * 
	 * @param iLog
	 * @return void
	 */
	public void setLog(int iLog) {
		// Values 1, 2 and 3 select all logs, debug plus error, or error only. Any other value,
		// including 0, clears all three flags through the default branch.
		switch (iLog) {
		default:// 关闭所有log
			isTrace = false;
			isDebug = false;
			isError = false;
			break;
		case 1:// 打开所有log
			isTrace = true;
			isDebug = true;
			isError = true;
			break;
		case 2:// 只打开debug信息
			isTrace = false;
			isDebug = true;
			isError = true;
			break;
		case 3:// 只打开error信息
			isTrace = false;
			isDebug = false;
			isError = true;
			break;
		}
	}

	/*
	 * 系统命令 API
	 */

	/**
	 * 函数功能：POS软件复位
	 * 
	 * @return POS_SUCCESS 、ERR_PROCESSING 、 ERR_PARAM
	 */
	public int systemReset() {
		logDebug("systemReset --enter");
		int __value;
		// The single reset command is wrapped in the lock, so it cannot fall between the steps of
		// another thread's locked sequence.
		m_Lock.lock();
		__value = pos_command._systemReset();
		m_Lock.unlock();
		error_code = __value;
		logDebug("systemReset --out,error_code=" + error_code);
		return __value;
	}

	public int systemResetDevice(String port) {

		// Unlike systemReset, this method neither logs nor takes the lock.
		error_code = pos_command._systemResetDevice(port);
		return error_code;
	}

	/**
	 * 函数功能：POS打印自检页
	 * 
	 * @return POS_SUCCESS 、ERR_PROCESSING 、 ERR_PARAM
	 */
	public int systemPrintSelftest() {
		// Forwarded without logging or locking.
		error_code = pos_command._systemPrintSelfTest();
		return error_code;
	}

	/**
	 * 函数功能：POS打印走纸N行
	 * 
	 * @param nlinelen
	 *            [in]行数
	 * @return POS_SUCCESS 、ERR_PROCESSING 、 ERR_PARAM
	 */
	public int systemFeedLine(int nlinelen) {

		logDebug("systemFeedLine --enter,parameter:" + nlinelen);
		int __value = 0;
		// Accepts 1 to 255 lines. Out-of-range input returns ERR_PARAM before the lock is taken
		// and leaves error_code unchanged.
		if ((nlinelen <= 0) || (nlinelen > 255))
		{
			return ERR_PARAM;
		}
		m_Lock.lock();
		
		// Sends one feed command per line; for example, nlinelen 3 makes three _systemFeedLine
		// calls. Only the last call's result is kept, so an earlier failure is overwritten.
		for (int i =0 ; i < nlinelen ; i++ ){
			__value = pos_command._systemFeedLine();
		}
		
		
		m_Lock.unlock();
		error_code = __value;
		logDebug("systemFeedLine --out,error_code=" + error_code);
		return __value;

	}

	/**
	 * 函数功能：POS切纸
	 * 
	 * @param nType
	 *            [in]切纸方式
	 * @param nDotstlen
	 *            [in]走纸长度
	 * @return POS_SUCCESS 、ERR_PROCESSING 、 ERR_PARAM
	 */
	public int systemCutPaper(int nType, int nDotstlen) {
		logDebug("systemCutPaper --enter,parameter:" + nType + "--" + nDotstlen);
		// No range check is done here on the cut type or feed length; POSCommand receives them as
		// given.
		int __value = pos_command._systemCutPaper(nType, nDotstlen);
		error_code = __value;
		logDebug("systemCutPaper --out,error_code=" + error_code);
		return __value;

	}

	/**
	 * 函数功能：下载文件
	 * 
	 * @param FileName
	 *            [in] 文件路径
	 * @param nTimeOut
	 *            [in] 超时时间
	 * @return POS_SUCCESS 、ERR_PROCESSING 、 ERR_PARAM
	 */
	public int systemDownloadFile(String FileName, int nTimeOut) {
		logDebug("systemDownloadFile --enter FileName:" + FileName
				+ " TimeOut:" + nTimeOut);
		// The file name and timeout go straight to POSCommand, and the call runs without the lock.
		int __value = pos_command._systemDownloadFile(FileName, nTimeOut);
		error_code = __value;
		logDebug("systemDownloadFile --out,error_code=" + error_code);
		return __value;
	}

	/*
	 * 设置命令API
	 */

	/**
	 * 函数功能：设置标准打印模式下的纵向和横向移动单位
	 * 
	 * @param x
	 *            [in]重置水平向运动单位
	 * @param y
	 *            [in]重置垂直向运动单位
	 * @return
	 */
	public int systemSetMotionUnit(int x, int y) {
		logDebug("systemSetMotionUni --enter,parameter:" + x + "--" + y);
		// Motion units are forwarded without a range check.
		int __value = pos_command._systemSetMotionUnit(x, y);
		error_code = __value;
		logDebug("systemSetMotionUni --out,error_code=" + error_code);
		return __value;

	}

	/**
	 * 函数功能：选择打印模式
	 * 
	 * @param PrintMode
	 *            [in]模式 0 标准 1 页模式
	 * @return
	 */
	public int systemSelectPrintMode(int PrintMode) {
		logDebug("systemSelectPrintMode --enter,parameter:" + PrintMode);
		// The result is returned and logged but not stored in error_code.
		int __value = pos_command._systemSelectPrintMode(PrintMode);

		logDebug("systemSelectPrintMode --out,error_code=" + __value);
		return __value;

	}

	/**
	 * 函数功能：选择标签纸类型
	 * 
	 * @param chType
	 * @return
	 */
	public int systemSelectPaperType(int chType) {
		logDebug("systemSelectPaperType --enter,parameter:" + chType);
		// The paper type is forwarded without checking it against the PaperType constants.
		int __value = pos_command._systemSelectPaperType(chType);
		error_code = __value;
		logDebug("systemSelectPaperType --out,error_code=" + error_code);
		return __value;
	}

	/**
	 * 函数功能：打印机状态查询，查询当前状态是否可以打印，判断状态查询打印机是否已连接。
	 * 
	 * @param reserved
	 *            保留位(用于超时设定)
	 * @param status
	 *            [out] 打印机状态值
	 * @param nByteOfRtdata
	 *            [in] 状态位数
	 * @return POS_SUCCESS 、ERR_PROCESSING 、 ERR_PARAM
	 */

	public int systemQueryStatus(byte[] status, int reserved, int nByteOfRtdata) {
		// status.length is read for the log line, so a null status array throws before any command
		// is sent.
		logDebug("systemQueryStatus --enter,parameter:" + status.length + " "
				+ nByteOfRtdata);
		int result;
		// Fills status in place; reserved and nByteOfRtdata are passed through unchecked.
		result = pos_command._systemQueryStatus(status, reserved, nByteOfRtdata);
		error_code = result;
		logDebug("systemQueryStatus --out,error_code=" + error_code);
		return result;
	}

	/*
	 * 文本打印API
	 */

	/**
	 * 函数功能：向中间Buffer写入纯文本或Buffer内已包含ESC/POS控制指令的文本
	 * 
	 * @param buffer
	 *            [in] 待打印数据的地址
	 * @param BytesOfBuffer
	 *            [in] 待打印数据的长度
	 * @return POS_SUCCESS 、ERR_PROCESSING 、 ERR_PARAM
	 */
	public int textPrint(byte[] buffer, int BytesOfBuffer) {
		// Logs the whole buffer as hex before validation. bytesToHexString returns null for a null
		// buffer, so the log line itself does not fail.
		logDebug("textPrint --into,error_code=" + bytesToHexString(buffer));
		// A zero length passes this check; only a null buffer or a negative length is rejected.
		if ((buffer == null) || (BytesOfBuffer < 0)) {
			logError("textPrint error 1 BytesOfBuffer:" + BytesOfBuffer);
			return ERR_PARAM;
		}
		// Success requires WriteBuffer to report exactly BytesOfBuffer bytes written; a partial
		// write becomes ERR_PROCESSING. Bytes beyond BytesOfBuffer are never sent.
		if (pos_command.WriteBuffer(buffer, 0, BytesOfBuffer, WRITETIMEOUT) == BytesOfBuffer) {
			error_code = POS_SUCCESS;
		} else {
			// Logged before error_code is updated, so the value shown comes from the previous
			// call.
			logError("textPrint error 2 error_code:" + error_code);
			error_code = ERR_PROCESSING;
		}

		logDebug("textPrint --out,error_code=" + error_code);
		return error_code;

	}

	/**
	 * 函数功能：选择字符集
	 * 
	 * @param CharSet
	 *            [in] 字符集
	 * @param CodePage
	 *            [in] 代码页
	 * @return POS_SUCCESS 、ERR_PROCESSING 、 ERR_PARAM
	 */
	public int textSelectCharSetAndCodePage(int CharSet, int CodePage) {
		logDebug("textSelectCharSetAndCodePage --enter,parameter:" + CharSet
				+ "--" + CodePage);
		int __value;
		m_Lock.lock();
		// The character set and the code page are sent under one lock hold, so no other command
		// lands between them.
		__value = pos_command._textSelectCharSet(CharSet);
		// If the character set fails, the code page is not sent and the character-set error is
		// returned.
		if (__value != POS_SUCCESS) {
			error_code = __value;
			m_Lock.unlock();
			return __value;
		}

		__value = pos_command._textSelectCodePage(CodePage);
		m_Lock.unlock();
		error_code = __value;
		logDebug("textSelectCharSetAndCodePage --out,error_code=" + error_code);
		return __value;
	}

	/**
	 * 函数功能：进入或退出彩色打印模式
	 * 
	 * @param nMode
	 *            [in] 0退出彩色打印模式,1 进入彩色打印模式
	 * @return POS_SUCCESS 、ERR_PROCESSING 、 ERR_PARAM
	 */
	public int textEnterOrQuitColorPrint(int nMode) {
		logDebug("textEnterOrQuitColorPrint --enter,parameter:" + nMode);
		int __value = pos_command._textEnterOrQuitColorPrint(nMode);
		error_code = __value;
		logDebug("textEnterOrQuitColorPrint --out,error_code=" + error_code);
		return __value;
	}

	/**
	 * 函数功能：彩色打印中设置打印颜色
	 * 
	 * @param nColor
	 *            [in] 颜色,0黑色(默认)，1红色
	 * @return POS_SUCCESS 、ERR_PROCESSING 、 ERR_PARAM
	 */
	public int textSetColorPrint(int nColor) {
		logDebug("textSetPrintColor --enter,parameter:" + nColor);
		int __value = pos_command._textSetColorPrint(nColor);
		error_code = __value;
		logDebug("textSetPrintColor --out,error_code=" + error_code);
		return __value;
	}

	/**
	 * 函数功能：选择字体
	 * 
	 * @param type
	 *            [in] 字体类型 0标准ASCII字体(12*24)1 压缩ASCII字体(9*17)2 自定义ASCII3 汉字字体(24*24)
	 * @param style
	 *            [in]字体加粗，反显，下划线，倒置
	 * @return POS_SUCCESS 、ERR_PROCESSING 、 ERR_PARAM
	 */
	public int textSelectFont(int type, int style) {
		// Style packs flags from the FontStyle constants, split into a high and low part by 256.
		// E.g. Bold|UnderlineOneDotThick = 136 gives h=0, l=136, so bit 3 of l (bold) and 0x80
		// (one dot underline) are set.
		int h = style / 256;
		// For example, style 264 (Bold | UnderlineTwoDotThick) gives h = 1 and l = 8.
		int l = style % 256;

		logDebug("textSelectFont --enter,parameter:" + type + "--" + style);

		// Sends type, reverse, smooth, bold, upside-down and underline in that order, and stops at
		// the first failure. Every attribute is sent on each call, so any flag left out of style
		// turns that attribute off with 0.
		m_Lock.lock();

		// If the font type fails, no style command is sent at all.
		error_code = pos_command._textSelectFontType(type);
		if (error_code != POS_SUCCESS) {
			m_Lock.unlock();
			logDebug("textSelectFont --out, 1 error_code=" + error_code);
			return error_code;
		}
		// Bit 2 of h carries FontStyleReverse (1024 / 256 = 4).
		error_code = pos_command._textStyleReverse((h >> 2) & 0x01);
		if (error_code != POS_SUCCESS) {
			m_Lock.unlock();
			logDebug("textSelectFont --out,2 error_code=" + error_code);
			return error_code;
		}
		// Bit 3 of h carries FontStyleSmooth (2048 / 256 = 8).
		error_code = pos_command._textStyleSmooth((h >> 3) & 0x01);
		if (error_code != POS_SUCCESS) {
			m_Lock.unlock();
			logDebug("textSelectFont --out,3 error_code=" + error_code);
			return error_code;
		}
		// Bold is bit 3 of the low byte, which is the value 8 in FontStyleBold.
		error_code = pos_command._textStyleBold((l >> 3) & 0x01);
		if (error_code != POS_SUCCESS) {
			m_Lock.unlock();
			logDebug("textSelectFont --out,4 error_code=" + error_code);
			return error_code;
		}
		// Bit 1 of h carries FontStyleUpsideDown (512 / 256 = 2).
		error_code = pos_command._textStandardModeUpsideDown((h >> 1) & 0x01);
		if (error_code != POS_SUCCESS) {
			m_Lock.unlock();
			logDebug("textSelectFont --out,5 error_code=" + error_code);
			return error_code;
		}
		// 0x80 selects the one-dot underline; otherwise bit 0 of h (the 256 flag) selects two
		// dots; otherwise underline is off. The font type is sent along as well. With style 264
		// this sends underline mode 2.
		if ((l & 0x80) == 0x80) {
			error_code = pos_command._textStyleUnderline(1, type);
		} else {
			if ((h & 0x01) == 0x01) {
				error_code = pos_command._textStyleUnderline(2, type);
			} else {
				error_code = pos_command._textStyleUnderline(0, type);
			}
		}

		m_Lock.unlock();
		logDebug("textSelectFont --out,error_code=" + error_code);

		return error_code;
	}

	/**
	 * 函数功能：选择指定字体放大倍数
	 * 
	 * @param vertical
	 *            [in] 纵向倍数
	 * @param horizontal
	 *            [in] 横向倍数
	 * @return POS_SUCCESS 、ERR_PROCESSING 、 ERR_PARAM
	 */
	public int textSelectFontMagnifyTimes(int vertical, int horizontal) {
		logDebug("textSelectFontMagnifyTimes --enter,parameter:" + vertical
				+ "--" + horizontal);
		int __value;
		// The magnification factors are not range-checked here.
		__value = pos_command._textSelectFontMagnifyTimes(vertical, horizontal);
		error_code = __value;
		logDebug("textSelectFontMagnifyTimes --out,error_code=" + error_code);
		return __value;

	}

	/**
	 * 函数功能：标准模式下退出自定义字符
	 * 
	 * @param CharCode
	 *            [in] 字符编码
	 * @return POS_SUCCESS 、ERR_PROCESSING 、 ERR_PARAM
	 */
	public int textUserDefinedCharacterCancel(int CharCode) {
		logDebug("textUserDefinedCharacterCancel --enter,parameter:"
				+ CharCode);
		// The character code is forwarded without validation, and the call runs without the lock.
		int __value = pos_command._textUserDefinedCharacterCancel(CharCode);
		error_code = __value;
		logDebug("textUserDefinedCharacterCancel --out,error_code="
				+ error_code);
		return __value;

	}

	/**
	 * 函数功能：标准模式下定义自定义字符
	 * 
	 * @param CharCode
	 *            [in] 字符编码
	 * @param CharWidth
	 *            [in] 字符像素宽度
	 * @param CharHeight
	 *            [in] 字符像素高度
	 * @param total
	 *            [in] 自定义字符个数
	 * @param chardata
	 *            [in] 自定义字符图像
	 * @return POS_SUCCESS 、ERR_PROCESSING 、 ERR_PARAM
	 */
	public int textUserDefinedCharacterDefine(int CharCode, int CharWidth,
			int CharHeight, int total, Bitmap[] chardata) {
		logDebug("textUserDefinedCharacterDefine --enter,parameter:" + CharCode
				+ "--" + CharWidth + "--" + CharHeight + "--" + total);
		// The bitmap array and its count are passed to POSCommand unchecked; total is not compared
		// with chardata.length here.
		int __value = pos_command._textUserDefinedCharacterDefine(CharCode,
				CharWidth, CharHeight, total, chardata);
		error_code = __value;
		logDebug("textUserDefinedCharacterDefine --out,error_code="
				+ __value);
		return __value;

	}

	/**
	 * 函数功能：设置字符之间的行的间距
	 * 
	 * @param nHeight
	 *            [in] 字符之间的行的间距
	 * @return POS_SUCCESS 、ERR_PROCESSING 、 ERR_PARAM
	 */
	public int textSetLineHeight(int nHeight) {
		logDebug("textSetLineHeight --enter,parameter:" + nHeight);
		int __value;
		// The line height is forwarded without a range check.
		__value = pos_command._textSetLineHeight(nHeight);
		error_code = __value;
		logDebug("textSetLineHeight --out,error_code=" + error_code);

		return __value;
	}

	/**
	 * 函数功能：设置字符间距
	 * 
	 * @param type
	 *            [in] 字体类型：0标准ASCII字体 1压缩ASCII字体 2自定义ASCII3 汉字字体
	 * @param nRight
	 *            [in] 字符右侧间距
	 * @param nLeft
	 *            [in] 字符左侧间距
	 * @return POS_SUCCESS 、ERR_PROCESSING 、 ERR_PARAM
	 */
	public int textSetCharacterSpace(int type, int nRight, int nLeft) {
		logDebug("textSetCharacterSpace --enter,parameter:" + type + "--"
				+ nRight + "--" + nLeft);
		int __value;
		// The spacing values are forwarded without checks; the font type tells POSCommand which
		// font they apply to.
		__value = pos_command._textSetCharacterSpace(type, nRight, nLeft);
		error_code = __value;
		logDebug("textSetCharacterSpace --out,error_code=" + error_code);
		return __value;
	}

	/**
	 * 函数功能：标准模式下对齐方式（左对齐，居中，右对齐）
	 * 
	 * @param nAlignment
	 *            [in] 对齐方式：0 左对齐 1 居中 2 右对齐
	 * @return POS_SUCCESS 、ERR_PROCESSING 、 ERR_PARAM
	 */
	public int textStandardModeAlignment(int nAlignment) {
		logDebug("textStandardModeAlignment --enter,parameter:" + nAlignment);
		int __value;
		// The alignment is not checked against the TextAlignment constants here.
		__value = pos_command._textStandardModeAlignment(nAlignment);
		error_code = __value;
		logDebug("textStandardModeAlignment --out,error_code=" + error_code);
		return __value;
	}

	/**
	 * 函数功能：标准模式下字符旋转打印
	 * 
	 * @param nMode
	 *            [in] 旋转方式
	 * @return POS_SUCCESS 、ERR_PROCESSING 、 ERR_PARAM
	 */
	public int textStandardModeRotate(int nMode) {
		logDebug("textStandardModeRotate --enter,parameter:" + nMode);
		int __value;
		// The rotation mode is forwarded unchecked.
		__value = pos_command._textStandardModeRotate(nMode);
		error_code = __value;
		logDebug("textStandardModeRotate --out,error_code=" + error_code);
		return __value;
	}

	/**
	 * 函数功能：标准模式下字符倒置功能
	 * 
	 * @param nMode
	 *            [in] 是否倒置,0代表取消倒置,1代表倒置
	 * @return POS_SUCCESS 、ERR_PROCESSING 、 ERR_PARAM
	 */
	public int textStandardModeUpsideDown(int nMode) {
		logDebug("textStandardModeUpsideDown --enter,parameter:" + nMode);
		int __value;
		// The upside-down mode is forwarded unchecked. textSelectFont also sets this mode, from
		// the 512 style bit.
		__value = pos_command._textStandardModeUpsideDown(nMode);
		error_code = __value;
		logDebug("textStandardModeUpsideDown --out,error_code=" + error_code);
		return __value;
	}

	/**
	 * 函数功能：自定义字符打印开关
	 * 
	 * @param nflag
	 *            开关标志
	 * @return POS_SUCCESS 、ERR_PROCESSING 、 ERR_PARAM
	 */
	public int textUserDefinedCharacterEnable(int nflag) {
		logDebug("textUserDefinedCharacterEnable --enter,parameter:" + nflag);
		int __value;
		// The enable flag is forwarded unchecked.
		__value = pos_command._textUserDefinedCharacterEnable(nflag);
		error_code = __value;
		logDebug("textUserDefinedCharacterEnable --out,error_code="
				+ error_code);
		return __value;
	}

	/*
	 * 图像打印API
	 */

	/**
	 * 函数功能： 标准模式相对准确的打印图像
	 * 
	 * @param image
	 *            [in] 图像
	 * @param x
	 *            [in] 图象的起点x坐标
	 * @param y
	 *            [in] 图象的起点y坐标
	 * @param nWidth
	 *            [in]图像宽度（0或64--65535）
	 * @return POS_SUCCESS 、ERR_PROCESSING 、 ERR_PARAM
	 */
	public int imageStandardModePrint(Bitmap image, int x, int y, int nWidth) {
		logDebug("imagePrint --enter,parameter:" + x + "--" + y + "--" + nWidth);
		Bitmap m_image = null;

		// Width must be 0 or between 64 and 65535; for example, 32 is rejected and 0 is accepted.
		// The check runs before locking, so a rejection leaves error_code unchanged.
		if (((nWidth < 64) && (nWidth != 0)) || (nWidth > 0xffff)) {
			logError("imagePrint --error,parameter:" + x + "--" + y + "--"
					+ nWidth);

			return ERR_PARAM;
		}
		m_Lock.lock();
		// Conversion and printing share one lock hold. A null conversion result ends the call with
		// ERR_PROCESSING and leaves error_code unchanged.
		m_image = pos_command._imageInitWithUIImage(image, nWidth);
		if (m_image == null) {
			m_Lock.unlock();
			logError("m_image == null");
			return ERR_PROCESSING;
		}
		error_code = pos_command._imageDownLoadAndPrint(m_image, x, y);

		// The converted bitmap is created by this method and recycled here after the download. The
		// caller's image is not recycled.
		m_image.recycle();

		m_Lock.unlock();
		logDebug("imagePrint --out,error_code=" + error_code);
		return error_code;
	}

	/**
	 * 函数功能： 标准模式相对准确的打印图像(使用灰度图打印)
	 * 
	 * @param image
	 *            [in] 图片数据
	 * @param nByteOfWidth
	 *            [in]图像宽度（0或64--2040）
	 * @return POS_SUCCESS 、ERR_PROCESSING 、 ERR_PARAM
	 */
	public int imageStandardModeGrayPrint(Bitmap image, int nByteOfWidth) {
		logDebug("imageStandardModeGrayPrint --enter,parameter:" + nByteOfWidth);
		Bitmap m_image = null;
		// The upper bound 0x7f8 is 2040, the same limit that imageCompressedRasterPrint writes in
		// decimal.
		if (((nByteOfWidth < 64) && (nByteOfWidth != 0))
				|| (nByteOfWidth > 0x7f8)) {
			logError("imageStandardModeGrayPrint --enter,parameter:"
					+ nByteOfWidth);
			return ERR_PARAM;
		}
		m_Lock.lock();
		m_image = pos_command._imageInitWithUIImage(image, nByteOfWidth);
		if (m_image == null) {
			m_Lock.unlock();
			logError("imageStandardModeGrayPrint m_image == null");
			return ERR_PROCESSING;
		}
		// Gray printing takes only the converted bitmap; this method sends no position.
		error_code = pos_command._imageStandardModeGrayPrint(m_image);

		m_image.recycle();
		m_Lock.unlock();
		// The outcome is logged through logError even when it is POS_SUCCESS.
		logError("imageStandardModeGrayPrint --out,error_code=" + error_code);
		return error_code;
	}

	/**
	 * 函数功能：标准模式简单打印图片
	 * 
	 * @param image
	 *            [in] 图片数据
	 * @param nByteOfWidth
	 *            [in]图像宽度（0或64--2040）
	 * @return POS_SUCCESS 、ERR_PROCESSING 、 ERR_PARAM
	 */
	public int imageStandardModeRasterPrint(Bitmap image, int nByteOfWidth,
			int nMode) {
		logDebug("imageStandardModeRasterPrint --enter,parameter:"
				+ nByteOfWidth);
		Bitmap m_image;
		// Width must be 0 or between 64 and 2040; nMode is not checked.
		if (((nByteOfWidth < 64) && (nByteOfWidth != 0))
				|| (nByteOfWidth > 0x7f8)) {
			logError("imagePrint --error,parameter:" + nByteOfWidth + "--"
					+ nByteOfWidth);
			return ERR_PARAM;
		}
		m_Lock.lock();
		m_image = pos_command._imageInitWithUIImage(image, nByteOfWidth);
		if (m_image == null) {
			m_Lock.unlock();
			return ERR_PROCESSING;
		}
		// nMode reaches the raster command unchanged.
		error_code = pos_command._imageStandardModeRasterPrint(m_image, nMode);

		m_image.recycle();
		m_Lock.unlock();
		logDebug("imageStandardModeRasterPrint --out,error_code=" + error_code);
		return error_code;
	}

	/**
	 * 函数功能：直接压缩打印图片
	 * @param image 打印图像数据
	 * @param nByteOfWidth 打印图像宽度
	 * @return POS_SUCCESS 、ERR_PROCESSING 、 ERR_PARAM
	 */
	public int imageCompressedRasterPrint(Bitmap image, int nByteOfWidth) {
		logDebug("imageCompressedRasterPrint --enter,parameter:"
				+ nByteOfWidth);
		Bitmap m_image;
		// Same width rule as the raster path: 0, or 64 to 2040.
		if (((nByteOfWidth < 64) && (nByteOfWidth != 0))
				|| (nByteOfWidth > 2040)) {
			logError("imagePrint --error,parameter:" + nByteOfWidth + "--"
					+ nByteOfWidth);
			return ERR_PARAM;
		}
		m_Lock.lock();
		m_image = pos_command._imageInitWithUIImage(image, nByteOfWidth);
		if (m_image == null) {
			m_Lock.unlock();
			return ERR_PROCESSING;
		}
		// After conversion, the compressed raster command receives only the bitmap.
		error_code = pos_command._imageCompressedRasterPrint(m_image);

		m_image.recycle();
		m_Lock.unlock();
		logDebug("imageStandardModeRasterPrint --out,error_code=" + error_code);
		return error_code;
	}

	/**
	 * 函数功能：根据文件创建Raster位图
	 * @return 生成的位图
	 */
	public Bitmap imageCreateRasterBitmap(String PathName, int VerticalMagnify,
			int HorizontalMagnify) {
		Bitmap m_image;
		logDebug("createRasterBitmap --enter,parameter:" + PathName + "--"
				+ VerticalMagnify + "--" + HorizontalMagnify);
		// Builds the bitmap from a file path without the lock. error_code is not updated, so the
		// log line below reports an older value.
		m_image = pos_command._createRasterBitmap(PathName, VerticalMagnify,
				HorizontalMagnify);
		logDebug("createRasterBitmap --out,error_code=" + error_code);
		return m_image;
	}

	/**
	 * 函数功能：将图像数据下载到FLASH
	 * @param index 图片个数
	 * @param image
	 * @param nByteOfWidth
	 * @return POS_SUCCESS 、ERR_PROCESSING 、 ERR_PARAM
	 */
	public int imageDownloadToPrinterFlash(int index, Bitmap[] image,
			int nByteOfWidth) {
		int __value;
		// index serves as the image count, so the image array must hold at least index entries, or
		// the loop throws ArrayIndexOutOfBoundsException.
		int count = index;
		Bitmap[] m_image = new Bitmap[count];
		logDebug("imageDownloadToPrinterFlash --enter,parameter:" + index + "--"
				+ nByteOfWidth);
		m_Lock.lock();
		// Every image is converted before anything is sent. The first null conversion returns
		// ERR_PROCESSING while error_code is left unchanged.
		for (int i = 0; i < count; i++) {
			m_image[i] = pos_command._imageInitWithUIImage(image[i],
					nByteOfWidth);
			if (m_image[i] == null) {
				m_Lock.unlock();
				return ERR_PROCESSING;
			}
		}
		// index is passed again as the count, together with the converted array.
		__value = pos_command._imageDownloadToPrinterFlash(index, m_image);

		// Every converted bitmap is recycled after the download, whatever its result.
		for (int i = 0; i < count; i++) {
			m_image[i].recycle();
		}
		m_Lock.unlock();
		error_code = __value;
		logDebug("imageDownloadToPrinterFlash --out,error_code=" + error_code);
		return __value;
	}

	/**
	 * 函数功能：将图像数据下载到内存
	 * @param index
	 * @param image 图片数据
	 * @param nByteOfWidth
	 * @return POS_SUCCESS 、ERR_PROCESSING 、 ERR_PARAM
	 */
	public int imageDownloadToPrinterRAM(int index, Bitmap image,
			int nByteOfWidth) {
		int __value;
		Bitmap m_image;
		logDebug("imageDownloadToPrinterRAM --enter,parameter:" + index + "--"
				+ nByteOfWidth);
		m_Lock.lock();

		// No width range check is done here, unlike the direct-print image methods.
		m_image = pos_command._imageInitWithUIImage(image, nByteOfWidth);
		if (m_image == null) {
			m_Lock.unlock();
			return ERR_PROCESSING;
		}
		// The slot index is passed after the bitmap, which is the reverse of this method's own
		// parameter order.
		__value = pos_command._imageDownloadToPrinterRAM(m_image, index);

		m_image.recycle();
		m_Lock.unlock();
		error_code = __value;
		logDebug("imageDownloadToPrinterRAM --out,error_code=" + error_code);
		return __value;
	}

	/**
	 * 函数功能：从内存中取要打印的图片打印出来
	 * @param index 图片索引
	 * @param mode 打印模式
	 * @return
	 */
	public int imageRAMPrint(int index, int mode) {
		int __value;
		logDebug("imageRAMPrint --enter,parameter:" + index + "--" + mode);

		// Prints a bitmap previously stored by imageDownloadToPrinterRAM; runs without the lock.
		__value = pos_command._imageRAMPrint(index, mode);

		error_code = __value;
		logDebug("imageRAMPrint --out,error_code=" + error_code);
		return __value;
	}

	/**
	 * 函数功能：从Flash中取要打印的图片打印出来
	 * @param index 图片索引
	 * @param mode 打印模式
	 * @return
	 */
	public int imageFlashPrint(int index, int mode) {
		int __value;
		logDebug("imageFlashPrint --enter,parameter:" + index + "--" + mode);

		// Prints a bitmap previously stored by imageDownloadToPrinterFlash; runs without the lock.
		__value = pos_command._imageFlashPrint(index, mode);

		error_code = __value;
		logDebug("imageFlashPrint --out,error_code=" + error_code);
		return __value;
	}

	/*
	 * 条码打印API
	 */

	/**
	 * 函数功能：打印一维码
	 * @param pszBuffer 需要打印的字符串
	 * @param BytesOfBuffer
	 * @param nType 编码方式
	 * @param nWidthX
	 * @param nHeight
	 * @param nHriFontType 字体
	 * @param nHriFontPosition
	 * @return POS_SUCCESS 、ERR_PROCESSING 、 ERR_PARAM
	 */
	public int barcodePrint1Dimension(String pszBuffer, int BytesOfBuffer,
			int nType, int nWidthX, int nHeight, int nHriFontType,
			int nHriFontPosition) {

		byte[] buffer = null;
		String m_pszBuffer = pszBuffer;
		int count = 0;
		logDebug("_barcodePrint1Dimension---parameter error, nType:" + nType
				+ " nWidthX:" + nWidthX + " nHeight:" + nHeight
				+ " nHriFontType:" + nHriFontType + " nBytesOfBuffer:"
				+ BytesOfBuffer + "pszBuffer:" + pszBuffer);

		// General limits: type 65 to 73, module width 2 to 6, height 1 to 255, HRI font 0 to 1,
		// HRI position 0 to 3, and at least one data byte.
		if ((nType < 65) || (nType > 73) || (nWidthX < 2) || (nWidthX > 6)
				|| (nHeight < 1) || (nHeight > 255) || (nHriFontType < 0)
				|| (nHriFontType > 1) || (nHriFontPosition < 0)
				|| (nHriFontPosition > 3) || (BytesOfBuffer < 1)) {
			logError("_barcodePrint1Dimension---parameter error, nType:" + nType
					+ " nWidthX:" + nWidthX + " nHeight:" + nHeight
					+ " nHriFontType:" + nHriFontType + " nBytesOfBuffer:"
					+ BytesOfBuffer);
			return ERR_PARAM;
		}

		// Per-type length rules follow: UPC-A and UPC-E take 11 to 12 bytes, EAN-13 takes 12 to
		// 13, EAN-8 takes 7 to 8, and the others take up to 255.
		if ((nType == BarcodeUPC_A)
				&& ((BytesOfBuffer < 11) || (BytesOfBuffer > 12)))
			return ERR_PARAM;
		if ((nType == BarcodeUPC_E)
				&& ((BytesOfBuffer < 11) || (BytesOfBuffer > 12)))
			return ERR_PARAM;
		if ((nType == BarcodeJAN13orEAN13)
				&& ((BytesOfBuffer < 12) || (BytesOfBuffer > 13)))
			return ERR_PARAM;
		if ((nType == BarcodeJAN8orEAN8)
				&& ((BytesOfBuffer < 7) || (BytesOfBuffer > 8)))
			return ERR_PARAM;
		if ((nType == BarcodeCODE39)
				&& ((BytesOfBuffer < 1) || (BytesOfBuffer > 255)))
			return ERR_PARAM;
		// ITF also needs an even length; for example, 6 passes and 7 is rejected.
		if ((nType == BarcodeITF)
				&& ((BytesOfBuffer < 1) || (BytesOfBuffer > 255) || (BytesOfBuffer % 2) != 0))
			return ERR_PARAM;
		if ((nType == BarcodeCODABAR)
				&& ((BytesOfBuffer < 1) || (BytesOfBuffer > 255)))
			return ERR_PARAM;
		if ((nType == BarcodeCODE93)
				&& ((BytesOfBuffer < 1) || (BytesOfBuffer > 255)))
			return ERR_PARAM;
		// CODE128 needs at least 2 bytes, since its data includes code-set switch pairs such as
		// "{B".
		if ((nType == BarcodeCODE128)
				&& ((BytesOfBuffer < 2) || (BytesOfBuffer > 255)))
			return ERR_PARAM;
		int[] getArray = new int[1];

		// For CODE128, digits after "{C" are packed two per byte. For example, "{C1234" becomes
		// "{C" followed by the bytes 12 and 34, which is 4 bytes.
		if (nType == BarcodeCODE128) {
			byte result[] = getCode128Char(pszBuffer, getArray);
			// Only the filled prefix of the packed array is kept, because getCode128Char sizes its
			// buffer above the final length.
			byte[] buff = new byte[getArray[0]];
			System.arraycopy(result, 0, buff, 0, getArray[0]);

			// A String is rebuilt from the packed bytes with the platform charset and encoded
			// again below with codingFormat, so packed values must keep the same byte count.
			if (result != null)
				m_pszBuffer = new String(buff);
			// The packed length replaces the caller's length, so the later length check and the
			// send use the packed size.
			BytesOfBuffer = getArray[0];
		}

		try {
			buffer = m_pszBuffer.getBytes(codingFormat);
			count = buffer.length;

		} catch (UnsupportedEncodingException e) {

			// An unsupported codingFormat ends the call with POS_SUCCESS and sends nothing.
			return POS_SUCCESS;
		}

		// The encoded bytes must cover BytesOfBuffer. Any bytes beyond it are dropped, not sent.
		if (count < BytesOfBuffer) {
			return ERR_PARAM;
		}

		// Setup runs in a fixed order: module width, height, HRI font, HRI position, then the
		// barcode header that announces BytesOfBuffer. The raw data has to follow that header
		// directly, and the lock keeps other commands out of the gap. Early returns here leave
		// error_code unchanged.
		m_Lock.lock();

		int __value = pos_command._barcodeSetModuleWidth(nWidthX);
		if (__value != POS_SUCCESS) {
			m_Lock.unlock();
			return __value;
		}

		__value = pos_command._barcodeSelectBarcodeHeight(nHeight);
		if (__value != POS_SUCCESS) {
			m_Lock.unlock();
			return __value;
		}

		__value = pos_command._barcodeSelectHriFontType(nHriFontType);
		if (__value != POS_SUCCESS) {
			m_Lock.unlock();
			return __value;
		}

		__value = pos_command._barcodeSetHriFontPosition(nHriFontPosition);
		if (__value != POS_SUCCESS) {
			m_Lock.unlock();
			return __value;
		}

		__value = pos_command._barcodePrint1Dimension(nType, BytesOfBuffer);
		if (__value != POS_SUCCESS) {
			m_Lock.unlock();
			return __value;
		}

		// Exactly BytesOfBuffer encoded bytes are sent to match the announced length.
		if (pos_command.WriteBuffer(buffer, 0, BytesOfBuffer, WRITETIMEOUT) == BytesOfBuffer) {
			error_code = POS_SUCCESS;
		} else {
			error_code = ERR_PROCESSING;
		}
		m_Lock.unlock();

		logDebug("_barcodePrint1Dimension---out,error_code =" + error_code);

		return error_code;

	}

	/**
	 * 函数功能：打印PDF417码
	 * @param pszBuffer [in] 需要打印的数据，默认编码为GB18030,可以通过setCodingFormat接口进行修改
	 * @param DataLength [in] 要打印的条码数据长度
	 * @param AppearanceToHeight [in] 二维码的横向放大倍数
	 * @param AppearanceToWidth [in] 二维码的纵向放大倍数
	 * @param RowsNumber [in]二维码行数
	 * @param ColumnsNumber  [in]二维码列数
	 * @param Xsize [in]二维码横向缩小倍数
	 * @param LineHeight [in]二维码行纵向放大倍数
	 * @param nCorrectGrade [in]纠错等级
	 * @return
	 */
	public int barcodePrintPDF417(String pszBuffer, int DataLength,
			int AppearanceToHeight, int AppearanceToWidth, int RowsNumber,
			int ColumnsNumber, int Xsize, int LineHeight, int nCorrectGrade) {
		byte[] strSymbol = null;
		logDebug("barcodePrintPDF417---enter,parameter:pszBuffer:"
				+ pszBuffer + ";DataLength:" + DataLength
				+ ";AppearanceToHeight:" + AppearanceToHeight
				+ ";AppearanceToWidth:" + AppearanceToWidth + ";RowsNumber:"
				+ RowsNumber + ";ColumnsNumber:" + ColumnsNumber + ";Xsize:"
				+ Xsize + ";LineHeight:" + LineHeight + ";nCorrectGrade:"
				+ nCorrectGrade);

		// pszBuffer.length() is called here, so a null string throws instead of returning
		// ERR_PARAM.
		if ((DataLength < 1) || (pszBuffer.length() <= 0)) {
			logError("barcodePrintPDF417 error DataLength:" + DataLength);
			return ERR_PARAM;
		}
		int strSymbolLength = 0;
		try {
			strSymbol = pszBuffer.getBytes(codingFormat);
			strSymbolLength = strSymbol.length;
			// The encoded data must be at least DataLength bytes; only the first DataLength are
			// sent later.
			if (strSymbolLength < DataLength) {
				logError("_systemReset buf_size < DataLength0 " + DataLength);
				return ERR_PARAM;
			}
		} catch (UnsupportedEncodingException e) {
			return ERR_PARAM;
		}

		m_Lock.lock();

		// Any failure of the correction-grade command is reported as ERR_PROCESSING, not as the
		// code that command returned.
		if (pos_command._barcodePrintPDF417CorrectionGrade(nCorrectGrade) != POS_SUCCESS) {
			m_Lock.unlock();
			return ERR_PROCESSING;
		}

		// The size and layout parameters are forwarded unchecked; their ranges are decided in
		// POSCommand.
		error_code = pos_command._barcodePrintPDF417(AppearanceToHeight,AppearanceToWidth, RowsNumber,ColumnsNumber, Xsize,LineHeight);
		
		if (error_code != POS_SUCCESS) {
			m_Lock.unlock();
			return error_code;
		}

		// This is the same two-dimensional header call used by the QR, GS1 DataBar and Maxicode
		// methods; only the first argument differs. It announces DataLength, and the data must
		// match it.
		error_code = pos_command._barcodePrint2Dimension(0x4b, DataLength);

		if (error_code != POS_SUCCESS) {
			m_Lock.unlock();
			return error_code;
		}

		// The write count is compared with DataLength, so a short write becomes ERR_PROCESSING.
		int writeBufferCount = pos_command.WriteBuffer(strSymbol, 0,
				DataLength, WRITETIMEOUT);

		if (writeBufferCount != DataLength) {
			logError("barcodePrintPDF417 error 1" + writeBufferCount);

			error_code = ERR_PROCESSING;
		} else
			error_code = POS_SUCCESS;

		m_Lock.unlock();

		
		logDebug("barcodePrintPDF417---out,error_code = " + error_code);

		return error_code;

	}

	/**
	 * 函数功能：打印QR-CODE码
	 * @param symbol 需要打印的数据，默认编码为GB18030,可以通过setCodingFormat接口进行修改
	 * @param symbolLength 要打印的条码数据长度
	 * @param errorCorrectionLevel 水平起始位置（0--9999）
	 * @param cellSize 二维码单位元素长度（点数）
	 * @param qrVersion 二维码类型
	 * @param inputMode 输入模式
	 * @return
	 */
	public int barcodePrintQR(String symbol, int symbolLength,
			int errorCorrectionLevel, int cellSize, int qrVersion, int inputMode) {
		logDebug("barcodePrintQR---enter,parameter:pszInfo:" + symbol
				+ ";nOrgx:" + errorCorrectionLevel + ";BasicElementWidth:"
				+ cellSize + ";SymbolType:" + qrVersion + ";iLanguageMode:"
				+ inputMode + ";pszBuffer:" + symbol + ";nBytesOfBuffer:" + symbolLength);

		// errorCorrectionLevel is checked against 0 to 9999 and then sent as the horizontal
		// starting position; no error-correction command receives it. This branch returns without
		// logging.
		if ((errorCorrectionLevel < 0) || (errorCorrectionLevel > 9999)) {
			return ERR_PARAM;
		} else if ((cellSize < 1) || (cellSize > 10)) {
			logError("barcodePrintQR---parameter error,BasicElementWidth ="	+ cellSize);
			return ERR_PARAM;
		} else if ((qrVersion < 1) || (qrVersion > 2)) {
			logError("barcodePrintQR---parameter error,iSymbolType = "	+ qrVersion);
			return ERR_PARAM;
		} else if ((inputMode < 0) || (inputMode > 1)) {
			logError("barcodePrintQR---parameter error,iLanguageMode ="	+ inputMode);
			return ERR_PARAM;
		} else if ((symbolLength < 1) || (symbol.length() <= 0)) {
			logError("barcodePrintQR---parameter error,pszInfo = " + symbol);
			return ERR_PARAM;
		}

		byte[] buffer = null;
		int count = 0;
		try {
			buffer = symbol.getBytes(codingFormat);
			count = buffer.length;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return ERR_PARAM;
		}
		// Encoding happens before locking, so an encoding error or a string that is too short
		// returns without touching error_code.
		if (count < symbolLength) {
			return ERR_PARAM;
		}

		m_Lock.lock();

		// The starting-position call reuses the standard-mode command with 0 as its first
		// argument. Any failure becomes ERR_PROCESSING.
		if (pos_command._standardModeSetHorStartingPosition(0, errorCorrectionLevel) != POS_SUCCESS) {
			m_Lock.unlock();
			return ERR_PROCESSING;
		}

		// cellSize, qrVersion and inputMode have already been limited to 1 to 10, 1 to 2 and 0 to
		// 1.
		error_code = pos_command._barcodePrintQR(cellSize, qrVersion,inputMode);
		if (error_code != POS_SUCCESS) {
			m_Lock.unlock();
			return error_code;
		}
		error_code = pos_command._barcodePrint2Dimension(0x4c, symbolLength);
		if (error_code != POS_SUCCESS) {
			m_Lock.unlock();
			return error_code;
		}
		
		// error_code briefly holds the byte count from WriteBuffer; the check below turns it back
		// into a status code.
		error_code = pos_command.WriteBuffer(buffer, 0, symbolLength,WRITETIMEOUT);
		
		// One zero byte is written after the data. It is not part of symbolLength, and its write
		// result is ignored.
		byte data[] = new byte[1];
		data[0] = 0x00;
		pos_command.WriteBuffer(data, 0, data.length,WRITETIMEOUT);
		
		// Only the data write decides the outcome; the trailing zero byte cannot make the call
		// fail.
		if (error_code != symbolLength)
			error_code = ERR_PROCESSING;
		else
			error_code = POS_SUCCESS;
		m_Lock.unlock();

		logDebug("barcodePrintQR---out,error_code = " + error_code);

		return error_code;

	}

	/**
	 * 函数功能：打印GS1detaBar类型二维码
	 * @param pszBuffer [in] 需要打印的数据，默认编码为GB18030,可以通过setCodingFormat接口进行修改
	 * @param DataLength [in] 要打印的条码数据长度
	 * @param BarcodeType  [in] 二维码码制类型
	 * @param BasicElementWidth [in] 基本元素宽度(点数)
	 * @param LinearHeadWidth [in] GS1 DataBar条码高度Barcode高度(线性码头宽)
	 * @param BasicElementHeight [in] 基本元素高度（点数）
	 * @param SeparatorHeight [in] Stacked or StackedOmindirectional条码分隔符高度（点数）
	 * @param SegmentHeight [in]Expanded、ExpandedStacked条码分段高度（点数）
	 * @param hri [in] 是否打印人类可以理解的信息
	 * @param ai [in]添加用于用户接口的或人类可读的信息
	 * @return
	 */
	public int barcodePrintGS1DataBar(String pszBuffer, int DataLength,
			int BarcodeType, int BasicElementWidth, int LinearHeadWidth,
			int BasicElementHeight, int SeparatorHeight, int SegmentHeight,
			int hri, int ai) {

		logDebug("barcodePrintGS1DataBar---enter,parameter:" + "pszBuffer:"
				+ pszBuffer + ";DataLength:" + DataLength + ";BarcodeType:"
				+ BarcodeType + ";BasicElementWidth:" + BasicElementWidth
				+ ";BarcodeHeight:" + LinearHeadWidth
				+ ";BasicElementHeight:" + BasicElementHeight
				+ ";SeparatorHeight:" + SeparatorHeight + ";SegmentHeight:"
				+ SegmentHeight + ";HRI:" + hri + ";AI:" + ai);

		byte[] buffer = null;
		int count = 0;

		try {

			// No range checks are done on the GS1 parameters; a null pszBuffer throws here.
			buffer = pszBuffer.getBytes(codingFormat);
			count = buffer.length;

		} catch (UnsupportedEncodingException e) {

			return ERR_PARAM;
		}
		// The encoded data must cover DataLength; only that many bytes are sent.
		if (count < DataLength) {
			return ERR_PARAM;
		}

		m_Lock.lock();

		// All shape and HRI parameters are sent in one command before the header that announces
		// the data length.
		error_code = pos_command._barcodePrintGS1DataBar1Dimension(BarcodeType,
				BasicElementWidth, LinearHeadWidth, BasicElementHeight,
				SeparatorHeight, SegmentHeight, hri, ai);
		if (error_code != POS_SUCCESS) {
			m_Lock.unlock();
			return error_code;
		}

		error_code = pos_command._barcodePrint2Dimension(0x4e, DataLength);
		if (error_code != POS_SUCCESS) {
			m_Lock.unlock();
			return error_code;
		}

		// The write count must equal DataLength, or the result is ERR_PROCESSING.
		int writeBufferCount = pos_command.WriteBuffer(buffer, 0, DataLength,WRITETIMEOUT);

		if (writeBufferCount != DataLength) {
			error_code = ERR_PROCESSING;
		} else {
			error_code = POS_SUCCESS;
		}

		m_Lock.unlock();

		logDebug("barcodePrintGS1DataBar---out,error_code = " + error_code);

		return error_code;

	}

	/**
	 * 函数功能：打印Maxicode二维码
	 * @param pszBuffer [in] 需要打印的数据，默认编码为GB18030,可以通过setCodingFormat接口进行修改
	 * @param DataLength
	 * @return
	 */
	public int barcodePrintMaxicode(String pszBuffer, int DataLength) {
		byte[] buffer = null;
		int count = 0;

		logDebug("barcodePrintMaxicode---enter,parameter:" + "pszBuffer:" + pszBuffer  + ";DataLength:" + DataLength);


		try {

			// As in the other barcode paths, the string is encoded with codingFormat and must be
			// at least DataLength bytes long.
			buffer = pszBuffer.getBytes(codingFormat);
			count = buffer.length;

			if (count < DataLength) {
				return ERR_PARAM;
			}
		} catch (UnsupportedEncodingException e) {

			e.printStackTrace();
		}

		m_Lock.lock();

		// No setup command precedes the header here; it only announces DataLength.
		error_code = pos_command._barcodePrint2Dimension(0x4d, DataLength);
		if (error_code != POS_SUCCESS) {
			m_Lock.unlock();
			return error_code;
		}

		int writeBufferCount = pos_command.WriteBuffer(buffer, 0, DataLength,WRITETIMEOUT);

		if (writeBufferCount != DataLength) {
			error_code = ERR_PROCESSING;
		} else {
			error_code = POS_SUCCESS;
		}

		m_Lock.unlock();

		logDebug("barcodePrintMaxicode---out,error_code = " + error_code);

		return error_code;
	}

	/**
	 * 函数功能：转换CODE128码数据，将{C之后的数字两两压缩为一个字节
	 * @param source 源数据
	 * @param BytesOfBuffer [out] 转换后的数据长度
	 * @return 转换后的数据
	 */
	public byte[] getCode128Char(String source, int[] BytesOfBuffer) {

		source.getBytes();
		// dst is sized by the char count of source plus the two bytes of "{B" that an odd final
		// digit adds, since packing pairs only shrinks data.
		byte[] dst = new byte[source.length() + 2];
		// d is reassigned in each loop pass to hold the run of digits that follows the current
		// "{C".
		byte[] d = new byte[10];
		byte[] cutData = {};
		int outPosition = 0; // 输出Buffer的位置
		// Each pass handles one "{C": it copies the text before it, packs the digit run after it,
		// and then shrinks source to what remains.
		while (source.indexOf("{C") >= 0) { // 判断起始字符是否包含{C
			int idd = source.indexOf("{C"); // 获取起始字符的位置
			// Text before "{C" is copied unchanged, so "A{C12X" starts dst with 'A'.
			if (idd > 0) // 发现{C且{C前面有数据，先将其存入输出Buffer。
			{
				byte[] cut = new byte[idd]; // 获取{C之前数据的长度

				System.arraycopy(source.getBytes(), 0, cut, 0, idd);

				System.arraycopy(cut, 0, dst, outPosition, cut.length);

				outPosition += cut.length; // 将待输出Buffer的位移
			}

			// cutData holds everything after the two marker characters, including non-digits after
			// the run.
			cutData = new byte[source.length() - idd - 2]; // 获取{C之后的数据
			System.arraycopy(source.getBytes(), idd + 2, cutData, 0, source
					.length()
					- idd - 2);

			int countCCharacter = 0;

			// 获取C数据长度
			for (countCCharacter = 0; countCCharacter < (source.length() - idd - 2); countCCharacter++) {
				// The count stops at the first non-digit, so "12X" gives a run of 2.
				char b = new String(cutData).charAt(countCCharacter); // 计算C数据的长度

				if (b < '0' || b > '9') {
					break;
				}
			}

			// If no digit follows "{C", the loop ends. Since source still holds "{C", its text is
			// not copied below, and the length becomes 2 only if nothing was written.
			if (countCCharacter == 0) // C数据长度为0时，退出，源数据有误
				break;

			d = new byte[countCCharacter];
			System.arraycopy(cutData, 0, d, 0, d.length);

			// The "{C" marker itself is copied to the output before the packed bytes.
			byte[] coutArray = new byte[2]; // 每两个数据占该空间
			System.arraycopy("{C".getBytes(), 0, dst, outPosition, 2); // 输出缓存{C

			outPosition += 2;

			// Each pair of ASCII digits becomes one byte holding its decimal value; "34" becomes
			// 34. An odd final digit is left out of this loop.
			for (int i = 0; i < countCCharacter - 1; i += 2) {

				System.arraycopy(d, i, coutArray, 0, 2);
				int getHexNum = Integer.valueOf(new String(coutArray)); // 将两位数字转为数值

				dst[outPosition] = (byte) getHexNum; // 将数字存入缓存区中
				outPosition++;
			}

			coutArray = new byte[1]; // 判断是否为奇数个
			// dd is 1 when the run length is odd; that last digit is saved in coutArray.
			int dd = countCCharacter % 2; // 是否有落单的数字
			if (dd != 0) {
				System.arraycopy(d, countCCharacter - 1, coutArray, 0, 1); // 将落单的数据给coutArray;
			}

			// If the digit run reaches the end of source, packing is done. An odd digit is
			// appended as "{B" plus the digit, so "{C12345" gives "{C", 12, 34, then "{B5", which
			// is 7 bytes.
			if ((idd + d.length + 2) == source.length()) { // 判断处理到最后的数据，如果已经到最后

				if (outPosition == 0 && (source.indexOf("{C") >= 0))
					outPosition += 2;
				if (dd != 0) {
					byte[] cc = ("{B" + new String(coutArray)).getBytes(); // 落单的数字以{B方式输出
					System.arraycopy(cc, 0, dst, outPosition, cc.length); // 将数据拷贝至dst中

					outPosition += cc.length;
				}

				BytesOfBuffer[0] = outPosition;
				return dst;
			}

			// Otherwise the remainder after the run is copied into cm, which has one spare byte
			// for a carried odd digit.
			int remainLength = source.length() - (idd + d.length + 2); // 截取{C数字之后的剩余数据
			byte[] cm = new byte[remainLength + 1];
			byte[] cchar = new byte[remainLength + 1];
			System.arraycopy(source.getBytes(), idd + d.length + 2, cm, 0,
					source.length() - (idd + d.length + 2));

			// 存在落单的数字时，将其并入剩余数据
			if (dd != 0) {
				System.arraycopy(coutArray, 0, cchar, 0, coutArray.length);

				// If the remainder starts with a code-set switch such as "{A", the carried digit
				// goes after those two characters; otherwise it goes first. For example, "{C123X"
				// leaves remainder "3X".
				if (cm[0] == '{'
						&& (cm[1] == 'A' || cm[1] == 'B' || cm[1] == 'C'
								|| cm[1] == 'a' || cm[1] == 'b' || cm[1] == 'b')) {
					// 保留剩余数据开头的码制切换符，落单的数字放在其后
					System.arraycopy(cm, 2, cchar, 1, remainLength - 2);
					System.arraycopy(cchar, 0, cm, 2, remainLength - 1);
				} else {
					System.arraycopy(cm, 0, cchar, 1, remainLength);
					System.arraycopy(cchar, 0, cm, 0, remainLength + 1);
				}
			}

			// source becomes the remainder, one byte longer when a digit was carried, and the loop
			// looks for the next "{C".
			source = new String(cm, 0, remainLength + dd);
		}
		// Text with no further "{C" is copied unchanged; "A{C12X" ends as 'A', '{', 'C', 12, 'X',
		// which is 5 bytes.
		if (source.indexOf("{C") < 0) {
			System.arraycopy(source.getBytes(), 0, dst, outPosition, source
					.length());

			outPosition += source.length();
		} else {
			if (outPosition == 0)
				outPosition += 2;
		}

		// The caller reads the used length from this one-element array and copies only that prefix
		// of dst.
		BytesOfBuffer[0] = outPosition;

		return dst;

	}

	/*
	 * 钱箱API
	 */
	public int cashdrawerOpen(int PinNo, int OnTime, int OffTime) {
		logDebug("cashdrawerOpen --enter,parameter:" + PinNo + "--" + OnTime
				+ "--" + OffTime);
		// The pin and the on and off times are passed unchecked, without the lock.
		int __value = pos_command._cashdrawerOpen(PinNo, OnTime, OffTime);
		error_code = __value;
		logDebug("cashdrawerOpen --out,error_code=" + error_code);
		return __value;

	}

	/*
	 * 标准模式命令 API
	 */

	/**
	 * 函数功能：标准模式下水平起始位置的设置
	 * @param left [in]水平起始位置
	 * @return POS_SUCCESS 、ERR_PROCESSING 、 ERR_PARAM
	 */
	public int standardModeSetStartingPosition(int left) {
		logDebug("standardModeSetStartingPosition---enter,parameter:" + left);
		// Sends left through the horizontal starting-position command with 0 as its first
		// argument. There is no range check here, unlike standardModeSetPrintAreaWidth.
		error_code = pos_command._standardModeSetHorStartingPosition(0, left);
		logDebug("standardModeSetStartingPosition---out,error_code = " + error_code);

		return error_code;

	}

	/**
	 * 函数功能：标准模式下打印区宽度的设置
	 * @param left [in] 左边距起始坐标
	 * @param right [in] 打印区宽度
	 * @return POS_SUCCESS 、ERR_PROCESSING 、 ERR_PARAM
	 */
	public int standardModeSetPrintAreaWidth(int left, int right) {
		logDebug("standardModeSetPrintAreaWidth---enter,parameter:" + left
				+ "--" + right);
		// Both values must be 0 to 65535. A rejection returns before locking and leaves error_code
		// unchanged.
		if ((left < 0) || (left > 0xffff) || (right < 0) || (right > 0xffff))
			return ERR_PARAM;
		m_Lock.lock();
		// The left margin is sent first; if it fails, the width is not sent.
		error_code = pos_command._standardModeSeLeftMargin(left);
		if (error_code != POS_SUCCESS) {
			m_Lock.unlock();
			return error_code;
		}
		error_code = pos_command._standardModeSetPrintAreaWidth(right);
		m_Lock.unlock();
		logDebug("standardModeSetPrintAreaWidth---out,error_code = " + error_code);

		return error_code;

	}

	/*
	 * 页模式命令 API
	 */

	/**
	 * 函数功能：设置页模式打印区域及打印方向
	 * @param x [in] 打印区x坐标
	 * @param y [in] 打印区y坐标
	 * @param pwidth [in] 打印区宽度
	 * @param pheight [in] 打印区高度
	 * @param dir [in] 打印方向（0--3）
	 * @return POS_SUCCESS 、ERR_PROCESSING 、 ERR_PARAM
	 */
	public int pageModeSetPrintArea(int x, int y, int pwidth, int pheight,
			int dir) {
		logDebug("pageModeSetPrintArea---enter,parameter:" + x + "--" + y
				+ "--" + pwidth + "--" + pheight + "--" + dir);
		// Position and size must be 0 to 65535, and the direction must be 0 to 3.
		if ((x < 0) || (x > 0xffff) || (y < 0) || (y > 0xffff) || (pwidth < 0)
				|| (pwidth > 0xffff) || (pheight < 0) || (pheight > 0xffff)
				|| (dir < 0) || (dir > 3))
		{
			logError("pageModeSetPrintArea-error,parameter:" + x + "--" + y
					+ "--" + pwidth + "--" + pheight + "--" + dir);
			return ERR_PARAM;
		}

		m_Lock.lock();

		// The area is set before the direction; a failed area skips the direction command.
		error_code = pos_command._pageModeSetPrintArea(x, y, pwidth, pheight);
		if (error_code != POS_SUCCESS) {
			m_Lock.unlock();
			logError("pageModeSetPrintArea---out,error_code = " + error_code);
			return error_code;
		}
		error_code = pos_command._pageModeSetPrintDirection(dir);

		m_Lock.unlock();

		logDebug("pageModeSetPrintArea---out,error_code = " + error_code);

		return error_code;

	}

	/**
	 * 函数功能：打印机页模式水平起始位置和垂直起始位置的设置
	 * @param left [in] 水平起始坐标
	 * @param top [in] 垂直起始坐标
	 * @return POS_SUCCESS 、ERR_PROCESSING 、 ERR_PARAM
	 */
	public int pageModeSetStartingPosition(int left, int top) {
		logDebug("pageModeSetStartingPosition---enter,parameter:" + left
				+ "--" + top);
		m_Lock.lock();
		// The left position uses the same horizontal command as standard mode, while top uses the
		// page-mode vertical command. Both run under one lock hold.
		error_code = pos_command._standardModeSetHorStartingPosition(0, left);
		if (error_code != POS_SUCCESS) {
			m_Lock.unlock();
			return error_code;
		}
		error_code = pos_command._pageModeSetVerStartingPosition(0, top);
		m_Lock.unlock();

		logDebug("pageModeSetStartingPosition---out,error_code = " + error_code);

		return error_code;

	}

	/**
	 * 函数功能：按设置参数打印页模式的数据
	 * @return  POS_SUCCESS 、ERR_PROCESSING 、 ERR_PARAM
	 */
	public int pageModePrint() {
		logDebug("pageModePrint---enter");
		// Prints the page-mode data built up by earlier calls; runs without the lock.
		error_code = pos_command._pageModePrint();
		logDebug("pageModePrint---out,error_code = " + error_code);
		return error_code;
	}

	/**
	 * 函数功能：清空打印机页模式的数据
	 * @return  POS_SUCCESS 、ERR_PROCESSING 、 ERR_PARAM
	 */
	public int pageModeClearBuffer() {
		// Clears page-mode data without logging or locking.
		error_code = pos_command._pageModeClearBuffer();
		return error_code;
	}

}
