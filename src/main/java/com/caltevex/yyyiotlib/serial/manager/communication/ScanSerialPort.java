/*
 * Reads a barcode scanner over a serial port on a plain background thread. open picks a device
 * path by product mode at 115200, and openScanner opens the port and starts ScanReceiveThread.
 * That thread polls the input, cuts frames that start with '$' using getEndFlagIndex, and passes
 * each one to handlerScanData. Frames whose next two bytes are 0x41 0x31 carry a distance; the
 * rest are comma-separated text that becomes a barcode result or scan info. Results reach the
 * ControlCallBack as Gson JSON, and the read loop runs only while mScanSerialPort is non-null,
 * which close() ends.
 */
package com.caltevex.yyyiotlib.serial.manager.communication;

import android.content.Context;
import android.os.SystemClock;

import com.deemons.serialportlib.SerialPort;
import com.google.gson.Gson;
import com.caltevex.logger.Logger;
import com.caltevex.yyyiotlib.entity.CmdResultEntity;
import com.caltevex.yyyiotlib.serial.ISerialPort;
import com.caltevex.yyyiotlib.serial.callback.ControlCallBack;
import com.caltevex.yyyiotlib.serial.manager.CmdConstants;
import com.caltevex.yyyiotlib.util.DataConvertUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import okhttp3.WebSocket;

public class ScanSerialPort implements ISerialPort {

    private SerialPort mScanSerialPort;
    private Thread mScanReceiverThread;
    public static final String TAG = "ScanSerialPort";
    /**
     * Lock that makes handlerScanData process one frame at a time.
     */
    public final Object object = new Object();

    Context context;
    ControlCallBack controlCallBack;
    Gson gson;

    public ScanSerialPort(Context context) {
        this.context = context;
    }

    @Override
    public void updateFirmware(String firmwarePath) {

    }

    @Override
    public void setFilterMap(Map<String, Integer> filterMap) {

    }

    /**
     * 打开扫码器串口
     *
     * @param port     串口路径
     * @param baudRate 波特率
     */
    public boolean openScanner(String port, int baudRate) {
        try {
            if (mScanSerialPort != null) {
                mScanSerialPort = null;
            }
            // The reference is cleared first, so a failed open leaves it null and the method
            // returns false without starting a thread.
            mScanSerialPort = new SerialPort(new File(port), baudRate, 0, 8, 1, 0);
        } catch (IOException e) {
            e.printStackTrace();
            Logger.i("scanner comm port open failed");
        } catch (SecurityException ex) {
            ex.printStackTrace();
        }

        if (mScanSerialPort != null) {
            startSaleReceiveThread();
        }
        return mScanSerialPort != null;
    }

    /**
     * 开启线程获取扫描器扫描到的数据
     */
    private void startSaleReceiveThread() {
        // Any previous reader thread is interrupted before a new one replaces it.
        if (mScanReceiverThread != null) {
            mScanReceiverThread.interrupt();
            mScanReceiverThread = null;
        }
        mScanReceiverThread = new ScanReceiveThread();// 新建读线程读取扫码器（扫码及测距）返回的数据
        mScanReceiverThread.start();
    }

    /**
     * Reader thread that works on a 512-byte buffer whose first bufferLen bytes are unparsed.
     */
    private class ScanReceiveThread extends Thread {
        @Override
        public void run() {
            super.run();
            if (mScanSerialPort == null)
                return;
            InputStream mInputStream = mScanSerialPort.getInputStream();
            byte[] buffer = new byte[512];
            int bufferLen = 0;
            int len;
            int readSize;
            //循环读取扫码器串口数据
            while (mScanSerialPort != null && mInputStream != null) {
                synchronized (this) {
                    try {
                        len = mInputStream.available();
                        if (len > 0) {
                            //这里需要注意，读取的缓存数据最大不能超过Buf,（分多次读取）
                            readSize = len > buffer.length - bufferLen ? buffer.length - bufferLen : len;
                            Logger.i("[current length] " + bufferLen);
                            mInputStream.read(buffer, bufferLen, readSize);
                            bufferLen += readSize;
                            Logger.i("rawData: " + DataConvertUtil.byte2HexStr(buffer, true));
                        }
                    } catch (Exception e) {
                        // Read failures are printed and the loop carries on.
                        e.printStackTrace();
                    }
                    //处理这部分数据大于0情况
                    int index = 0;
                    // Parsing waits for more than 8 bytes because getEndFlagIndex reads the byte
                    // at index+7 and scans from index+8.
                    while (bufferLen > 8) {
                        //返回数据以 0x24（'$'）打头
                        if (buffer[index] == 0x24) {
                            //接下来找指令结束位
                            int lenTail = getEndFlagIndex(buffer, index);
                            if (lenTail != -1) {
                                // The frame end lies past the buffered bytes, so wait for more
                                // data.
                                if (bufferLen < lenTail) {
                                    break;
                                }
                            } else {
                                // With no terminator found, the start byte is dropped only once
                                // the buffer is full (512 bytes), so the parser cannot stall on a
                                // full buffer.
                                if (bufferLen < buffer.length) {
                                    break;
                                }
                                bufferLen -= 1;
                                index += 1;
                                continue;
                            }
                            // The frame, terminator included, is handled here on the reader
                            // thread; the 20 ms sleep spaces out frames.
                            byte[] scaleData = new byte[lenTail];
                            System.arraycopy(buffer, index, scaleData, 0, scaleData.length); //从扫码端来的数据进行处理
                            handlerScanData(scaleData);
                            bufferLen -= lenTail;
                            index += lenTail;
                            SystemClock.sleep(20);
                        } else {
                            bufferLen -= 1;
                            index += 1;
                        }
                    }
                    // The unparsed tail moves to the front; when index is 0 nothing was consumed
                    // and no copy is needed.
                    if (bufferLen > 0 && index > 0) {
                        System.arraycopy(buffer, index, buffer, 0, bufferLen);
                    }
                    // Together with the 50 ms below, the buffer is polled about every 80 ms plus
                    // processing time.
                    SystemClock.sleep(30);
                }
                SystemClock.sleep(50);
            }
            Logger.i("scanner data receive thread interrupted...");
            // The reference is cleared when the loop ends, so detectSerialIsNormal reports false
            // afterwards.
            mScanSerialPort = null;
        }
    }

    private void handlerScanData(byte[] data) {
        synchronized (object) {
            if (data[1] == 0x41 && data[2] == 0x31) { //超声
                // Distance frames shorter than 22 bytes are logged as errors; longer ones read the
                // distance from offset 14 with bytesToIntBig, logged in millimetres.
                if (data.length < 22) {
                    Logger.i("[QR Reader] distance(error): " + DataConvertUtil.byte2HexStr(data, true));
                } else {
                    CmdResultEntity resultEntity = new CmdResultEntity();
                    resultEntity.setBox_code(1);
                    long distance = DataConvertUtil.bytesToIntBig(data, 14);
                    Logger.i("[QR Reader] distance: " + distance + " mm");
                    resultEntity.setFunc_code(CmdConstants.CommonDataId.QR_DISTANCE);
                    resultEntity.setValue(distance + "");
                    resultEntity.setDesc("条码扫码器");
                    scanDataCallback(resultEntity);
                }
            } else { // qr-code
                // The text keeps its leading '$' and trailing 0x0D terminator and is decoded with
                // the platform default charset.
                String qrContent = new String(data);
                Logger.i("[QR Reader] Qr Content: " + qrContent);
                handlerResultFormPort(qrContent);
            }
        }
    }

    /**
     * 处理返回结果
     *
     * @param qrContent
     */

    private void handlerResultFormPort(String qrContent) {
        CmdResultEntity resultEntity = new CmdResultEntity();
        // Needs at least three comma fields; "$B2" sends the third field as SCAN_INFO, anything
        // else becomes BAR_CODE_CONTENT, e.g. "$A3,x,ABC\r" gives "A3|ABC\r".
        String[] strings = qrContent.split(",");
        if (strings.length < 3) {
            Logger.i("[QR Reader] Qr Content(error): " + qrContent);
            return;
        }
        if (strings[0].equals("$B2")) {
            if (controlCallBack != null) {
                controlCallBack.onDeviceStatusResult(CmdConstants.CommonDataId.SCAN_INFO, strings[2]);
            }
        } else {
            if (strings[0].startsWith("$A3") ||
                    strings[0].startsWith("$A4") ||
                    strings[0].startsWith("$A5") ||
                    strings[0].startsWith("$A6") ||
                    strings[0].startsWith("$B3")) {
                resultEntity.setBox_code(1);
            }
            // The box code ends as 1 for every prefix, whether or not the check above matched.
            resultEntity.setBox_code(1);
            resultEntity.setFunc_code(CmdConstants.CommonDataId.BAR_CODE_CONTENT);
            resultEntity.setValue(strings[0].replace("$", "") + "|" + strings[2]);
            resultEntity.setDesc("条码扫码器");
            scanDataCallback(resultEntity);
        }
    }

    private void scanDataCallback(CmdResultEntity resultEntity) {
        if (controlCallBack != null) {
            // close() clears gson, so a frame handled after it still gets a Gson of its own.
            Gson gson = this.gson == null ? new Gson() : this.gson;
            controlCallBack.onResult(gson.toJson(resultEntity));
        }
    }

    @Override
    public boolean open(String productMode) {
        gson = new Gson();
        // "ZC-328" must match exactly and is checked before the "ZC-339" substring; anything else
        // uses /dev/ttyS3, and a null mode throws from contains().
        if ("ZC-328".equals(productMode)) {
            return openScanner("/dev/ttyS4", 115200);
        } else if (productMode.contains("ZC-339")) {
            return openScanner("/dev/ttyZC2", 115200);
        } else {
            return openScanner("/dev/ttyS3", 115200);
        }
    }

    @Override
    public void sendCmdToPort(String cmd) {
        // Only makes sure a Gson exists; nothing is written to the port.
        if (gson == null)
            gson = new Gson();
    }

    @Override
    public void sendCmdToPort(byte[] bytes) {
        // Bytes go straight to the port; IO errors are printed and swallowed.
        if (mScanSerialPort != null)
            try {
                mScanSerialPort.getOutputStream().write(bytes);
            } catch (IOException e) {
                e.printStackTrace();
            }
    }

    @Override
    public boolean detectSerialIsNormal() {
        return mScanSerialPort != null && mScanSerialPort.getOutputStream() != null;
    }

    @Override
    public void setWebSocket(WebSocket webSocket) {

    }

    @Override
    public void setReceiveCallBack(ControlCallBack controlCallBack) {
        this.controlCallBack = controlCallBack;
    }

    @Override
    public ControlCallBack getControlCallBack() {
        return this.controlCallBack;
    }

    @Override
    public boolean close() {
        // Clearing the port reference is what ends the reader loop at its next check.
        if (mScanReceiverThread != null) {
            mScanReceiverThread.interrupt();
            mScanReceiverThread = null;
        }
        gson = null;
        if (mScanSerialPort != null) {
            mScanSerialPort.closeSerial();
        }
        mScanSerialPort = null;
        Logger.i("scanner comm port closed");
        return true;
    }

    /**
     * 获取从 index 起一帧数据的长度（含结束符），找不到返回 -1
     *
     * @param buffer
     * @param index
     * @return
     */
    private int getEndFlagIndex(byte[] buffer, int index) {
        // Distance frames are 8 bytes plus the length byte at index+7, e.g. 0x0E gives 22 bytes,
        // the least handlerScanData accepts as a distance.
        if (buffer[index + 1] == 0x41 && buffer[index + 2] == 0x31) {
            int length = buffer[index + 7] & 0xFF;
            Logger.i("distance: length --> " + length);
            return 8 + length;
        }
        // Other frames end at the first 0x0D from index+8; the result counts from index through
        // it, e.g. '$' at 0 and 0x0D at 15 gives 16.
        for (int i = index + 8; i < buffer.length; i++) {
            if (buffer[i] == 0xd) {
                return i + 1 - index;
            }
        }
        return -1;
    }

}
