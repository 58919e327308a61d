/*
 * Reads 11-byte frames from a metal detection board over serial; each frame carries two coil
 * frequency readings that are turned into callbacks. The reader thread polls every 2 ms and hands
 * each frame to handlerMotorCallBack. That method first emits a throttled realtime reading. It
 * then learns a baseline once the summed frequency stays within a narrow band for 20 frames, and
 * flags metal when the sum above twice the baseline plus offsetThreshold starts to fall. Baseline,
 * candidate and detection state are fields written by the reader thread and reset by
 * initMetalDetectorFrequency. open closes any earlier port before opening a new one.
 */
package com.caltevex.yyyiotlib.serial.manager.communication;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.deemons.serialportlib.SerialPort;
import com.google.gson.Gson;
import com.caltevex.logger.Logger;
import com.caltevex.yyyiotlib.entity.CmdResultEntity;
import com.caltevex.yyyiotlib.serial.ISerialPort;
import com.caltevex.yyyiotlib.serial.callback.ControlCallBack;
import com.caltevex.yyyiotlib.util.DataConvertUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import okhttp3.WebSocket;

public class MetalDetectionSerialPort implements ISerialPort {

    public static final String TAG = "MetalDetectionSerialPort";
    Gson gson;
    Context context;
    ControlCallBack controlCallBack;
    private SerialPort mSerialPortCrusher;
    /**
     * Holds the coil pair recorded when the baseline was last set; cleared by
     * initReferenceFrequency and initMetalDetectorFrequency.
     */
    private int[] coilValue = new int[]{0, 0};
    private Thread mIcReceiverThread;
    /**
     * Baseline average frequency per coil; 0 means no baseline yet, which skips the detection step
     * and sends realtime values as 0.
     */
    int rfFrequencyValue = 0;
    /**
     * Margin added to twice the baseline before an increase counts; changed by setOffsetThreshold.
     */
    int offsetThreshold = 100;
    boolean isDetectionMetal = false;
    boolean lastDetectionMetalStatus = false;
    /**
     * Increase above the baseline from the previous frame, compared with the current one to find
     * where the increase starts to fall.
     */
    int lastAddFrequencyValue = 0;
    //上一次收到有效金属板频率数据的时间
    public static long lasMetalBoardHeatTime = 0;

    private static final int STABLE_THRESHOLD = 20;         // 稳定阈值：连续20组数据
    private static final int FLUCTUATION_RANGE = 30;        // 波动范围：±30
    private static final int FUNC_CODE_METAL_FREQUENCY_REALTIME = 25011102;

    /**
     * Minimum gap between realtime callbacks, measured with uptimeMillis; the setter never lets it
     * go below 16.
     */
    private long realtimeFrequencyCallbackIntervalMs = 100;
    private long lastRealtimeFrequencyCallbackMs = 0;

    public MetalDetectionSerialPort(Context context) {
        this.context = context;
    }


    private int candidateAvg = 0;          // 当前待判定的值
    /**
     * Counts consecutive frames after the candidate whose average stayed within FLUCTUATION_RANGE
     * of it; it is held at STABLE_THRESHOLD once reached.
     */
    private int stableCount = 0;

    /**
     * Returns false when the constructor throws; otherwise it starts a reader thread and returns
     * true.
     */
    public boolean openCrusher(String portName, int BaudRate) {
        try {
            mSerialPortCrusher = new SerialPort(new File(portName), BaudRate, 0, 8
                    , 1
                    , 0);
        } catch (IOException | SecurityException e) {
            Logger.i(" communication port of meter cannot have opened\n");
            e.printStackTrace();
            return false;
        }
        Logger.i(" communication port of meter have opened\n");
        /**
         * 接收反馈的线程
         */
        startReceiveIcThread();
        return mSerialPortCrusher != null;
    }

    /**
     * 接收返回数据的线程
     */
    private void startReceiveIcThread() {
        if (mIcReceiverThread != null) {
            mIcReceiverThread.interrupt();
            mIcReceiverThread = null;
        }
        mIcReceiverThread = new ICReceiveThread();
        mIcReceiverThread.start();
    }

    public void setRealtimeFrequencyCallbackIntervalMs(long intervalMs) {
        realtimeFrequencyCallbackIntervalMs = Math.max(16, intervalMs);
    }

    /**
     * Returns without sending when no callback or Gson is set, or when the last emit was less than
     * the interval ago; the timestamp is updated only when something is sent.
     */
    private void emitRealtimeMetalFrequency(int coil1, int coil2) {
        if (controlCallBack == null || gson == null) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (now - lastRealtimeFrequencyCallbackMs < realtimeFrequencyCallbackIntervalMs) {
            return;
        }
        lastRealtimeFrequencyCallbackMs = now;

        int currentFrequencyValue = coil1 + coil2;
        int realFrequencyValue = 0;
        if (rfFrequencyValue > 0) {
            // Example: coils 20100 and 20200 with baseline 20000 and offset 100 give 40300 - 40100
            // = 200; with no baseline the value sent is 0.
            realFrequencyValue = currentFrequencyValue - (rfFrequencyValue * 2 + offsetThreshold);
        }
        String value = realFrequencyValue + "";
        // desc carries the raw coil values and the baseline as coil1|coil2|baseline.
        String desc = coil1 + "|" + coil2 + "|" + rfFrequencyValue;

        CmdResultEntity cmdResultEntity = new CmdResultEntity();
        cmdResultEntity.setValue(value);
        cmdResultEntity.setFunc_code(FUNC_CODE_METAL_FREQUENCY_REALTIME);
        cmdResultEntity.setDesc(desc);
        controlCallBack.onResult(gson.toJson(cmdResultEntity));
    }

    private class ICReceiveThread extends Thread {

        @Override
        public void run() {
            super.run();
            InputStream inputStream = mSerialPortCrusher.getInputStream();
            //接收缓存512byte
            byte[] buffer = new byte[512];
            //已接收的数据长度
            int size = 0;
            while (!isInterrupted() && mSerialPortCrusher != null && inputStream != null) {
                synchronized (this) {
                    try {
                        int available = inputStream.available();
                        if (available > 0) {
                            // Capped at the free space so size never exceeds 512.
                            if (available > 512 - size) {
                                //装满就行
                                available = 512 - size;
                            }
                            inputStream.read(buffer, size, available);
                            size += available;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    //拆包
                    int sendSpot = 0;
                    // A frame is accepted only if both header bytes match (0xA5 at the start and
                    // 0x5A next to it). There is no tail or checksum
                    // check.
                    while (size >= 11) {
                        //循环判包头
                        if (buffer[sendSpot] == (byte) 0xA5
                                && buffer[sendSpot + 1] == (byte) 0x5A) {
                            //固定包长
                            int packetSize = 11;
                            byte[] oneBytes = new byte[packetSize];
                            //从数据总包中复制数据到新的子包
                            System.arraycopy(buffer, sendSpot, oneBytes, 0, packetSize);
                            handlerMotorCallBack(oneBytes);

                            size = size - packetSize;
                            sendSpot = sendSpot + packetSize;
                        } else {
                            size--;
                            sendSpot++;
                        }
                    }
                    //将数据挪到前面
                    if (size > 0 && sendSpot >= 0)
                        System.arraycopy(buffer, sendSpot, buffer, 0, size);
                }
                // The reader polls the port about every 2 ms between passes.
                SystemClock.sleep(2);
            }
            // An uninterrupted exit means the port or stream became null, so close releases the
            // thread reference and streams.
            if (!isInterrupted()) {
                close();
            }
        }
    }

    /**
     * 处理金属检测板返回的两路线圈频率数据
     *
     * @param bytes
     */
    private void handlerMotorCallBack(byte[] bytes) {
        // The coil readings are taken by DataConvertUtil._bytesToIntBig at offsets 3 and 6 of the
        // 11-byte frame.
        int coil1 = DataConvertUtil._bytesToIntBig(bytes, 3);
        int coil2 = DataConvertUtil._bytesToIntBig(bytes, 6);

        // Realtime output is sent before the validity check, so readings at or below the 20000
        // limit are still reported.
        emitRealtimeMetalFrequency(coil1, coil2);

        int currentFrequencyValue = coil1 + coil2;

        //当频率值大于2W才是正常值
        if (currentFrequencyValue / 2 > 20000) {
            lasMetalBoardHeatTime = System.currentTimeMillis();

            int avg = currentFrequencyValue / 2;
            int delta = Math.abs(avg - candidateAvg);

            // The candidate is fixed when it is chosen and later in-range frames do not move it,
            // so a slow drift is measured from it. Example: after candidate 21000, 20 frames
            // averaging 21010 bring stableCount to 20.
            if (delta < FLUCTUATION_RANGE) {
                // 落在候选范围内，稳定计数+1
                stableCount++;

                // 判断是否达到稳定阈值
                if (stableCount >= STABLE_THRESHOLD) {
                    // 只有当新值更低才更新基准，确保频率持续降低时才记录
                    if (rfFrequencyValue == 0 || avg < rfFrequencyValue - FLUCTUATION_RANGE) {
                        // The baseline takes the average of the frame that reached the threshold,
                        // not candidateAvg. A later stable level replaces it only if it is more
                        // than 30 lower; e.g. baseline 21010 is replaced by 20970 but not by
                        // 20990.
                        coilValue[0] = coil1;
                        coilValue[1] = coil2;
                        rfFrequencyValue = avg;
                        // Detection flags are reset with the baseline, but
                        // lastDetectionMetalStatus is left as is, so if detection was on, the
                        // status check below can report it as cleared in the same call.
                        isDetectionMetal = false;
                        lastAddFrequencyValue = 0;
                        Logger.i("[System] metal detector baseline auto-updated, new baseline: " + rfFrequencyValue + ", offset threshold: " + offsetThreshold);
                        if (null != controlCallBack && null != gson) {
                            CmdResultEntity cmdResultEntity = new CmdResultEntity();
                            // The value is sent as baseline|offset, e.g. 21010|100, under code
                            // 25011101.
                            cmdResultEntity.setValue(rfFrequencyValue + "|" + offsetThreshold);
                            cmdResultEntity.setFunc_code(25011101);
                            cmdResultEntity.setDesc("金属传感器基准自适应更新");
                            controlCallBack.onResult(gson.toJson(cmdResultEntity));
                        }
                    }
                    // 计数保持在阈值
                    stableCount = STABLE_THRESHOLD;
                }
            } else {
                // 超出范围，以当前值作为新候选，重置计数
                candidateAvg = avg;
                stableCount = 0;
            }

            //没有初始化成功不需要判断是否插入了金属
            if (rfFrequencyValue == 0) {
                return;
            }

            //相对基准的频率增量
            int addFrequencyValue = currentFrequencyValue - (rfFrequencyValue * 2 + offsetThreshold);
            if (addFrequencyValue > 0) {
                //增量开始回落时判定检测到金属
                if (lastAddFrequencyValue - addFrequencyValue > 0) {
                    // Example with baseline 21000 and offset 100: sums 42150, 42300 and 42250 give
                    // increases 50, 200 and 150, and the fall from 200 to 150 sets detection. It
                    // then stays set while the increase is positive, even if it rises again.
                    isDetectionMetal = true;
                }
            } else {
                // Any increase at or below zero clears detection.
                isDetectionMetal = false;
            }

            lastAddFrequencyValue = addFrequencyValue;//保存上次的状态
            //状态改变时才回调
            if (isDetectionMetal != lastDetectionMetalStatus) {
                lastDetectionMetalStatus = isDetectionMetal;
                if (null != controlCallBack && null != gson) {
                    CmdResultEntity cmdResultEntity = new CmdResultEntity();
                    // On detection the value is this frame's increase, e.g. 150; on clearing it is
                    // 0.
                    cmdResultEntity.setValue((isDetectionMetal ? lastAddFrequencyValue : 0) + "");
                    cmdResultEntity.setFunc_code(24120401);
                    cmdResultEntity.setDesc("金属传感器状态改变");
                    controlCallBack.onResult(gson.toJson(cmdResultEntity));
                }
            }
        }
    }

    public boolean isDetectionMetal() {
        return isDetectionMetal;
    }

    public void setOffsetThreshold(int offsetThreshold) {
        this.offsetThreshold = offsetThreshold;
    }

    /**
     * 频率初始化一次
     */
    public int initReferenceFrequency() {
        // Replaces the coil array, waits 100 ms, then returns whatever baseline the reader has
        // learned so far, with 0 meaning none yet; rfFrequencyValue itself is not reset here.
        coilValue = new int[2];//清空第一次的值
        SystemClock.sleep(100);
        return rfFrequencyValue;
    }

    /**
     * Clears the baseline and every detection and timing field, including the shared static
     * heartbeat time, so the reader learns a new baseline from at least 21 valid frames: one to
     * set the candidate and 20 within range. The offset threshold and the callback interval are
     * kept.
     */
    public void initMetalDetectorFrequency() {
        coilValue[0] = 0;
        coilValue[1] = 0;
        rfFrequencyValue = 0;
        candidateAvg = 0;
        stableCount = 0;
        isDetectionMetal = false;
        lastDetectionMetalStatus = false;
        lastAddFrequencyValue = 0;
        lasMetalBoardHeatTime = 0;
        lastRealtimeFrequencyCallbackMs = 0;
        Logger.i("[Metal sensor] external clear command executed, waiting to auto-capture new baseline...");
    }


    @Override
    public boolean open(String serialPortPath) {
        // Any earlier port and reader are released first, so open can be called again to switch
        // ports.
        close();
        gson = new Gson();
        // A null or empty path falls back to /dev/ttyS6; both paths use 115200 baud.
        if (!TextUtils.isEmpty(serialPortPath)) {
            Logger.i("[System] admin configured serial port path (metal detection board): " + serialPortPath);
            return openCrusher(serialPortPath, 115200);
        }
        return openCrusher("/dev/ttyS6", 115200);
    }

    @Override
    public void sendCmdToPort(String data) {

    }

    @Override
    public void sendCmdToPort(byte[] data) {
        if (mSerialPortCrusher != null) {
            try {
                java.io.OutputStream mOutputStream = mSerialPortCrusher.getOutputStream();
                mOutputStream.write(data);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setFilterMap(Map<String, Integer> list) {

    }

    @Override
    public void setReceiveCallBack(ControlCallBack callBack) {
        this.controlCallBack = callBack;
    }

    @Override
    public ControlCallBack getControlCallBack() {
        return controlCallBack;
    }

    @Override
    public boolean close() {
        // The reader is interrupted before the port is cleared, so its loop ends on the interrupt
        // flag and it does not call close again.
        if (mIcReceiverThread != null) {
            mIcReceiverThread.interrupt();
        }
        mIcReceiverThread = null;
        if (mSerialPortCrusher != null) {
            try {
                // An IOException from either stream or from closeSerial skips the remaining closes
                // and is logged; the reference is still cleared.
                mSerialPortCrusher.getInputStream().close();
                mSerialPortCrusher.getOutputStream().close();
                mSerialPortCrusher.closeSerial();
            } catch (IOException e) {
                Logger.e("close serial port stream failed", e);
            }
        }
        mSerialPortCrusher = null;
        return true;
    }

    @Override
    public boolean detectSerialIsNormal() {
        return false;
    }

    @Override
    public void updateFirmware(String fileUri) {

    }


    @Override
    public void setWebSocket(WebSocket webSocket) {

    }
}
