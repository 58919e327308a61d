/*
 * Runs a serial link to a recycling machine: it opens a port picked from the product mode, then
 * starts a receive stream and a send stream that share this object's fields. Outgoing commands
 * become frames, are pushed into mEmitter, and are written to the port in pieces of at most 1024
 * bytes. Incoming bytes are polled, cut into frames by their first byte, and turned into
 * MessageEntity objects. On the main thread these are either forwarded over the WebSocket and
 * MQTT, or handled as command results and passed to controlCallBack. A firmware file upgrade runs
 * on a pool thread and waits on the static responseACK, which the receive path sets when the
 * device replies.
 */
package com.caltevex.yyyiotlib.serial.manager.communication;

import android.content.Context;
import android.os.SystemClock;

import com.deemons.serialportlib.SerialPort;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.caltevex.logger.Logger;
import com.caltevex.yyyiotlib.common.IotConstants;
import com.caltevex.yyyiotlib.entity.CmdEntity;
import com.caltevex.yyyiotlib.entity.CmdResultEntity;
import com.caltevex.yyyiotlib.entity.MessageEntity;
import com.caltevex.yyyiotlib.mqtt.Demo;
import com.caltevex.yyyiotlib.mqtt.util.ConvertUtil;
import com.caltevex.yyyiotlib.serial.ISerialPort;
import com.caltevex.yyyiotlib.serial.callback.ControlCallBack;
import com.caltevex.yyyiotlib.serial.manager.CmdConstants;
import com.caltevex.yyyiotlib.serial.manager.CmdHelper;
import com.caltevex.yyyiotlib.serial.manager.IotBroadcastReceiver;
import com.caltevex.yyyiotlib.serial.manager.ReceiveDataHandler;
import com.caltevex.yyyiotlib.serial.manager.SendDataHandler;
import com.caltevex.yyyiotlib.socket.manager.SessionManager;
import com.caltevex.yyyiotlib.util.DataConvertUtil;
import com.caltevex.yyyiotlib.util.ThreadManager;
import com.caltevex.yyyiotlib.websocket.WebSocketHelper;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Map;

import okhttp3.WebSocket;

public class RecyclingSerialPort implements ISerialPort {
    public static final String TAG = RecyclingSerialPort.class.getSimpleName();
    private Disposable mReceiveDisposable;
    private Disposable mSendDisposable;
    private SerialPort mSerialPort;
    Context context;

    /**
     * Assigned only when onSendSubscribe subscribes, and set back to null by close; while it is
     * null, outgoing frames are logged and dropped.
     */
    private ObservableEmitter<byte[]> mEmitter;
    ControlCallBack controlCallBack;
    /**
     * Ends the receive loop. open clears it and close sets it; the receive error handler also sets
     * it so the loop-end path does not reopen the port.
     */
    private boolean isInterrupted;
    Gson gson;
    public static final int SECTOR_SIZE = 256;
    /**
     * Holds the last value taken from the shared IotConstants.COUNTER; getDeviceId and
     * handlerRequestCmd reuse it without taking a new one.
     */
    int send_serial_num = 0;
    byte[] sendBytes = null;
    String lastHandlerMsg = "";
    /**
     * These two record the serial numbers given to func codes 8031 and 8032; they are only written
     * here.
     */
    int enter_check_num = 0;
    int exit_check_num = 0;
    /**
     * Static, so once getDeviceId has run, no instance in the process sends the ID and version
     * requests again.
     */
    public static boolean haveGetDeviceId;
    /**
     * Handshake between the receive subscriber, which writes 0 or 0xFF, and the upgrade thread,
     * which polls it and resets it to -1 (meaning no reply yet).
     */
    public static byte responseACK = -1;
    public static final byte ACK = 0;
    /**
     * Reset to 0 when a file upgrade starts, then overwritten by the offset in each 8000 reply;
     * the next sector frame carries this value as its offset.
     */
    private static int dataOffset;
    /**
     * Set to 1 when the download notice is sent; if it is 3 when version info arrives, success is
     * reported and it goes back to 0.
     */
    public static int updateFlag = 0;
    public static final int MAX_ERRORS = 10;
    String productMode;
    WebSocket mWebSocket;
    /**
     * Parsed from the version reply; while it is 2 or less (including the starting 0), URL
     * upgrades use modelId 2.
     */
    float firmwareVersion = 0;
    boolean paramGetFinished = false;
    /**
     * If it holds the key "重量" and a forwarded frame's weight equals its value, that frame goes to
     * the callback instead of the WebSocket.
     */
    private Map<String, Integer> filterMap;

    @Override
    public void setFilterMap(Map<String, Integer> map) {
        this.filterMap = map;
    }

    public  void getParamsToDetectObject() {

    }

    public RecyclingSerialPort(Context context) {
        this.context = context;
    }

    @Override
    public boolean open(String productMode) {
        this.productMode = productMode;
        gson = new Gson();
        Logger.i("[Product Mode] " + productMode);
        // Serial flag 1 gives 115200 baud with parity value 0; any other flag gives 19200 with
        // parity value 2. The same flag also gates firmware ACK handling on receive.
        int baudrate = CmdHelper.getInstance().getSerialFlag() == 1 ? 115200 : 19200;
        int parityValue = CmdHelper.getInstance().getSerialFlag() == 1 ? 0 : 2;
        // Matching uses contains, so the first branch that matches wins; an unmatched mode falls
        // back to /dev/ttyS4.
        if (productMode.contains("yx_rk3288")) {
            return open("/dev/ttyS2", baudrate,parityValue);
        } else if (productMode.contains("ZC-339")) {
            return open("/dev/ttyZC0", baudrate,parityValue);
        }else if(productMode.contains("rk3399-all")){
            return open("/dev/ttysWK0", baudrate,parityValue);
        }else if(productMode.contains("rk3588_s")){
            return open("/dev/ttyS0", baudrate,parityValue);
        }
        else {
            return open("/dev/ttyS4", baudrate,parityValue);
        }

    }

    @Override
    public void sendCmdToPort(String entityStr) {
        // Once the last serial reached SEND_SERIAL_NUMBER, the counter is reset, so this command
        // gets serial 1.
        if (send_serial_num == CmdConstants.SEND_SERIAL_NUMBER) {
            IotConstants.COUNTER.set(0);
        }
        send_serial_num = IotConstants.COUNTER.incrementAndGet();
        if (gson == null) {
            gson = new Gson();
        }
        CmdEntity cmdEntity = gson.fromJson(entityStr, CmdEntity.class);
        if (cmdEntity.getFunc_code() == 8031) {
            enter_check_num = send_serial_num;
        }
        if (cmdEntity.getFunc_code() == 8032) {
            exit_check_num = send_serial_num;
        }
        // The frame goes through the emitter, so if the port is not open it is only logged.
        sendBytes = SendDataHandler.getBytesToSent(cmdEntity, send_serial_num);
        sendCmdToPort(sendBytes);
    }

    private void sendCmdToGetDistance() {
        // Sends the distance query every 400 ms on a pool thread, and stops only after detection
        // is disabled.
        ThreadManager.getThreadPollProxy().execute(() -> {
            while (CmdHelper.getInstance().getDetectObject().isEnableDetect()) {
                sendCmdToPort(CmdConstants.GET_BOX_TWO_DISTANCE);
                SystemClock.sleep(400);
            }
        });
    }

    @Override
    public void sendCmdToPort(byte[] bytes) {
        if (mEmitter != null) {
            // There is no subscribeOn, so onNext runs filter and doOnNext right away, and the port
            // write happens on the caller's thread; only the empty subscriber moves to the main
            // thread.
            mEmitter.onNext(bytes);
        } else {
            Logger.i("communication port of Recycling machine without open");
        }
    }

    /**
     * 升级固件
     */
    @Override
    public void updateFirmware(String path) {
        // The URL check and the "bin" suffix check are separate, so each can run on its own.
        if (path.startsWith("http")) {
            if (send_serial_num == CmdConstants.SEND_SERIAL_NUMBER) {
                IotConstants.COUNTER.set(0);
            }
            send_serial_num = IotConstants.COUNTER.incrementAndGet();
            path = path.trim();
            if (!path.startsWith("http")) {
                updateFlag = Integer.parseInt(path);
                return;
            }
            int modelId = 1;
            if (firmwareVersion <= 2) {
                modelId = 2;
            }
            sendBytes = CmdHelper.getInstance().transToRawData(send_serial_num, modelId, (byte) 0x02, CmdConstants.CommonDataId.FILE_DOWNLOAD_NOTIFY, path);
            updateFlag = 1;
            if (controlCallBack != null) {
                // Takes the text after the last "/" and keeps the second "-" piece: for
                // ".../fw-1.2.bin" the pieces are "/fw" and "1.2.bin", giving "1.2.bin".
                String fileName = path.substring(path.lastIndexOf("/")).split("-")[1];
                controlCallBack.onDeviceStatusResult(CmdConstants.SocketDataId.UPDATE_START, "开始升级固件（" + fileName + ")");
                Logger.i("start firmware upgrade - firmware url:" + path);
            }
            sendCmdToPort(sendBytes);
        }
        if (path.endsWith("bin")) {
            updateFirmwareByFile(path);
        }
    }

    /**
     * Reads the file in sectors of up to 256 bytes. Each frame's payload is a 4-byte little-endian
     * offset, the 4-byte total length, then the sector data, sent as id 8000 to module 1. For
     * example, a 600-byte file is read as 256, 256 and 88 bytes, so the last payload is 96 bytes.
     */
    public void updateFirmwareByFile(final String path) {
        ThreadManager.getThreadPollProxy().execute(() -> {
            try {
                dataOffset = 0;
                byte[] sectorData = new byte[SECTOR_SIZE];
                int length;
                // Declared outside the loops so the final check sees the last sector's count; an
                // empty file never enters the loop and is logged as complete.
                int errorCount = 0;
                try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
                    int fileTotalLen = (int) new File(path).length();
                    while ((length = in.read(sectorData)) > 0) {
                        if (length < SECTOR_SIZE) {
                            Logger.e("[Firmware upgrade] file data read length less than 256 bytes");
                        }
                        Logger.e("[Firmware upgrade] file data read byte length:" + length + " total length:" + fileTotalLen);
                        IotConstants.COUNTER.incrementAndGet();
                        // One serial number per sector, reused for every retry of that sector.
                        int serialNum = IotConstants.COUNTER.get();
                        for (errorCount = 0; errorCount < MAX_ERRORS; errorCount++) {
                            byte[] fileData = new byte[length + 8];
                            byte[] dataOffsetTemp = DataConvertUtil.intToBytesLittle(dataOffset);
                            byte[] fileTotalLenTemp = DataConvertUtil.intToBytesLittle(fileTotalLen);
                            System.arraycopy(dataOffsetTemp, 0, fileData, 0, 4);
                            System.arraycopy(fileTotalLenTemp, 0, fileData, 4, 4);
                            System.arraycopy(sectorData, 0, fileData, 8, length);
                            byte[] bytes = CmdHelper.getInstance().transToRawData(serialNum, 1, (byte) 0x02, 8000, fileData);
                            Logger.e("[Firmware upgrade] " + DataConvertUtil.byte2HexStr(bytes, true));
                            send(bytes);
                            // After 200 ms the reply, if any, has had time to set responseACK. Up
                            // to MAX_ERRORS tries are made per sector, and if all fail the whole
                            // transfer stops.
                            SystemClock.sleep(200);
                            if (responseACK == ACK) {
                                responseACK = -1;
                                break;
                            }
                        }
                        if (errorCount == MAX_ERRORS) {
                            Logger.e("[Firmware upgrade] upgrade file send failed");
                            break;
                        }
                    }
                }
                if (errorCount < MAX_ERRORS) {
                    Logger.e("[Firmware upgrade] upgrade file send complete");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public void setReceiveCallBack(ControlCallBack controlCallBack) {
        this.controlCallBack = controlCallBack;
    }

    @Override
    public boolean close() {
        SessionManager.getInstance().closeSession();
        // Flags and streams are torn down before the port is closed; nulling mEmitter makes later
        // sends log and drop instead of writing.
        isInterrupted = true;
        disposable(mReceiveDisposable);
        disposable(mSendDisposable);
        mEmitter = null;
        gson = null;
        Logger.i("communication port of Recycling machine have closed");
        if (mSerialPort != null) {
            mSerialPort.closeSerial();
        }
        mSerialPort = null;
        if (controlCallBack != null) {
            controlCallBack.onDeviceStatusResult(CmdConstants.DeviceStatus.RECYCLE_DISCONNECT,"回收机通信端口已关闭");
        }
        // Returns true whatever state the port was in.
        return true;
    }

    @Override
    public void setWebSocket(WebSocket webSocket) {
        mWebSocket = webSocket;
    }

    @Override
    public ControlCallBack getControlCallBack() {
        return controlCallBack;
    }

    /**
     * 打开串口
     */
    @SuppressWarnings("all")
    public boolean open(String portPath, int baudRate,int flag) {
        try {
            // An exact equals, unlike the contains match in open(String).
            if(productMode.equals("rk3588_s")){
                SerialPort.setSuPath("/system/xbin/su");
            }
            mSerialPort = new SerialPort(new File(portPath), baudRate, flag, 8, 1, 0);
        } catch (Exception e) {
            Logger.i("communication port of Recycling machine cannot open");
            return false;
        }
        Logger.i(" communication port of Recycling machine have opened\n");
        isInterrupted = false;
        // The receive loop starts before the send stream. Its first getDeviceId call sleeps 2 s
        // before sending, and any frame sent while mEmitter is still null is only logged.
        onReceiveSubscribe();
        onSendSubscribe();
        return mSerialPort != null;
    }

    /**
     * 初始化发送流
     */
    private void onSendSubscribe() {
        // Captures the emitter when subscribed. Null frames are filtered out, and on any error the
        // port is closed and reopened with the same product mode; open(String) creates gson again.
        mSendDisposable = Observable.create((ObservableOnSubscribe<byte[]>) emitter -> mEmitter = emitter)
                .filter(bytes -> bytes != null)
                .doOnNext(bytes -> {
                    sendDataBySubPackage(bytes);
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bytes -> {
                }, throwable -> {
                    if (controlCallBack != null) {
                        Logger.i("(recycling machine send thread interrupted)"+throwable.getMessage());
                        controlCallBack.onDeviceStatusResult(CmdConstants.DeviceStatus.RECYCLE_SEND_DISCONNECT,"回收机发送线程被中断");
                    }
                    close();
                    open(productMode);

                });
    }

    /**
     * 初始化 接收流
     */
    private void onReceiveSubscribe() {
        isInterrupted = false;
        // Runs on Schedulers.single. About every 2 ms it reads whatever is available into a
        // 2048-byte buffer, limited to the free space left.
        mReceiveDisposable = Flowable.create((FlowableOnSubscribe<byte[]>) emitter -> {
            InputStream in = mSerialPort.getInputStream();
            final int REC_BUFFER_SIZE = 2048;
            int MIN_LEN = 10;
            int buffered = 0;
            byte[] buffer = new byte[REC_BUFFER_SIZE];

            while (!isInterrupted && mSerialPort != null && in != null && IotConstants.DEVICE_NORMAL_USE) {

                synchronized (in) {
                    try {
                        int avaliable = in.available();
                        // Called on every pass, but it only sends requests the first time; it can
                        // block this thread for 2 s.
                        getDeviceId();
                        if (avaliable > 0) {
                            int numRead = avaliable > REC_BUFFER_SIZE - buffered ? REC_BUFFER_SIZE - buffered : avaliable;
                            in.read(buffer, buffered, numRead);
                            buffered += numRead;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    int offset = 0;
                    while (buffered >= MIN_LEN) { //还有数据 继续读与校验
                        // Bytes outside 0x60–0x7E are skipped one at a time: three junk bytes
                        // before a frame move offset to 3 and lower buffered by 3.
                        if (0x60 <= buffer[offset] && buffer[offset] <= 0x7e) {  //判断类型
                            long len = 0;
                            if (0x60 <= buffer[offset] && buffer[offset] <= 0x6f) { //长包
                                len = CmdHelper.getInstance().parseBigLen(buffer, offset);
                            } else if (buffer[offset] == 0x7e) { //单包  长度为8
                                len = 8;
                            } else {//短包
                                len = CmdHelper.getInstance().parseLen(buffer, offset);
                            }
                            // A bad length throws away the whole buffer, including any later
                            // frames in it.
                            if (len <= 0 || len > REC_BUFFER_SIZE) { //无效包
                                buffered = 0;
                                break;
                            }
                            if (IotConstants.DEVICE_NORMAL_USE) {
                                if (buffered >= len) {
                                    byte[] ret = new byte[(int) len];
                                    System.arraycopy(buffer, offset, ret, 0, (int) len);
                                    emitter.onNext(ret);
                                    buffered -= len;
                                    offset += len;
                                    // A 20 ms pause after each frame sent downstream.
                                    SystemClock.sleep(20);
                                } else {//包不完整,退出。
                                    break;
                                }
                            } else {
                                // Leaves the emitter without reaching the restart logic below.
                                return;
                            }
                        } else { //类型无效,从下一个开始
                            buffered--;
                            offset++;
                        }
                    }
                    if (buffered > 0 && offset >= 0) {  // 剩余数据移到缓存开头
                        // Moves the leftover bytes to the front: with 30 buffered and a 20-byte
                        // frame taken, bytes 20–29 move to 0–9 and buffered is 10.
                        System.arraycopy(buffer, offset, buffer, 0, buffered);
                    }
                }
                SystemClock.sleep(2);
            }
            // When the loop ends, a fresh receive stream is subscribed if the port still has a
            // stream; otherwise the port is reopened unless interrupted.
            if (mSerialPort != null && mSerialPort.getInputStream() != null) {
                onReceiveSubscribe();
            } else if (!isInterrupted) {
                open(productMode);
            }

        }, BackpressureStrategy.MISSING)
                .retry()
                .map(bytes -> {
                    // Frames starting 0x60–0x6F are not parsed; id 999 is used inside this
                    // pipeline to send them down the forwarding branch.
                    if (0x60 <= bytes[0] && bytes[0] <= 0x6f) {
                        MessageEntity fe = new MessageEntity();
                        fe.setRaw_data(DataConvertUtil.byte2HexStr(bytes, false));
                        fe.setContent_bytes(bytes);
                        fe.setIdentify_id(999);
                        return fe;
                    } else {
                        return CmdHelper.getInstance().transToReadableData(bytes);
                    }
                })
                .subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(fe -> {
                    if (fe.getIdentify_id() == 999) {
                        if (controlCallBack != null) {
                            // Reads the weight from bytes 19 and 18, so these frames must be at
                            // least 20 bytes long.
                            int weight=DataConvertUtil.bytesToInt(fe.getContent_bytes()[19],fe.getContent_bytes()[18]);

                            if (mWebSocket != null) {
                                JsonObject jsonObject = new JsonObject();
                                jsonObject.addProperty("data", fe.getRaw_data());
                                jsonObject.addProperty("msg_type", "iot_protocol");
                                // A matching weight goes to the callback as ADD_MONITOR_INFO and
                                // is not sent on either channel.
                                if(filterMap!=null&&filterMap.containsKey("重量")){
                                    if(weight==filterMap.get("重量")){
                                        controlCallBack.onDeviceStatusResult(CmdConstants.DeviceStatus.ADD_MONITOR_INFO,fe.getRaw_data());
                                        return;
                                    }
                                }
                                Logger.i("[IOT data]" + jsonObject);
                                mWebSocket.send(jsonObject.toString());
                                if(CmdConstants.passageTwoHaveOpen){ //开启通道2
                                    // Channel two publishes over MQTT only the frames that
                                    // blockIot accepts, after converting them.
                                    if(ConvertUtil.blockIot(fe.getRaw_data())) {
                                        byte[] bytes = ConvertUtil.iot2open(fe.getContent_bytes());
                                        Demo.mqttPublish(bytes);
                                    }
                                }

                            } else {
                                Logger.e("IOT passage no set");
                            }

                        }
                    } else {
                        //固件升级应答
                        if (CmdHelper.getInstance().getSerialFlag() == 1 && fe.getIdentify_id() == 8000) {
                            // Replies only count when the serial flag is 1. Offset 0 gives 0xFF,
                            // so the upgrade thread retries; for example, offset 256 gives an ACK
                            // and the next sector is sent at offset 256.
                            dataOffset = DataConvertUtil.bytesToIntLittle(fe.getContent_bytes(), 0);
                            responseACK = dataOffset == 0 ? (byte)0xFF : 0;
                            Logger.i("[Firmware upgrade] data offset:" + dataOffset + " send data receive flag:" + responseACK);
                        }
                        handlerResultFormPort(fe);
                    }
                }, throwable -> {
                    // The interrupt flag and the report happen only when a callback is set.
                    if(controlCallBack!=null){
                        isInterrupted=true;
                        String str="回收机接收数据线程被断开: "+lastHandlerMsg+"("+throwable.getMessage()+")";
                        controlCallBack.onDeviceStatusResult(CmdConstants.DeviceStatus.RECYCLE_RECEIVE_DISCONNECT,str);
                        Logger.i(str);
                    }
                });

    }

    /**
     * Sends the secondary device ID request and then the version request 50 ms later, both with
     * the current send_serial_num.
     */
    private void getDeviceId() {
        if (!haveGetDeviceId) {
            haveGetDeviceId = true;
            SystemClock.sleep(2000);
            CmdEntity cmdEntity = new CmdEntity(1, CmdConstants.CommonDataId.SECONDARY_DEVICE_ID, 0, "");
            sendBytes = SendDataHandler.getBytesToSent(cmdEntity, send_serial_num);
            sendCmdToPort(sendBytes);
            SystemClock.sleep(50);
            cmdEntity.setFunc_code(CmdConstants.CommonDataId.SECONDARY_DEVICE_VERSION_INFO);
            sendBytes = SendDataHandler.getBytesToSent(cmdEntity, send_serial_num);
            sendCmdToPort(sendBytes);

        }
        // Has an empty body, so it does nothing on each pass.
        getParamsToDetectObject();
    }

    /**
     * 超过1024字节时按1024字节分包发送
     *
     * @param bytes 数据
     */
    private void sendDataBySubPackage(byte[] bytes) {
        // Frames over 1024 bytes are cut up: 2500 bytes are written as 1024, 1024 and 452;
        // anything 1024 bytes or smaller is written whole.
        int len = bytes.length;
        if (len > 1024) {
            int index = 0;
            int serial = 0;
            while (index < len) {
                serial++;
                byte[] temp = null;
                if (index + 1024 > len) {
                    temp = new byte[len - index];
                } else {
                    temp = new byte[1024];
                }
                System.arraycopy(bytes, index, temp, 0, temp.length);
                index += temp.length;
                if (serial % 2 == 0) {
                }
                send(temp);
            }
        } else {
            send(bytes);
        }
    }

    /**
     * 释放
     */
    private void disposable(Disposable disposable) {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    /**
     * 发送消息
     *
     * @param bytes bytes
     */
    private void send(byte[] bytes) {
        // Writes are skipped with no notice when the port is null or the device is not in normal
        // use; an IOException is only printed.
        if (mSerialPort != null && IotConstants.DEVICE_NORMAL_USE) {
            try {
                mSerialPort.getOutputStream().write(bytes);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean detectSerialIsNormal() {
        // Always reports the port as normal.
        return true;
    }


    /**
     * 处理端口返回结果
     *
     * @param entity @MessageEntity 读取的每条数据
     */
    private void handlerResultFormPort(MessageEntity entity) {
        //  请求数据 3
        if (entity.getFunc_code() == 3) {
            handlerRequestCmd(entity);
            return;
        }
        //  7000 设备全部状态
        if (entity.getIdentify_id() == 7000) {
            handlerDeviceAllStatus(entity);
            return;
        }
        CmdResultEntity entityResult = ReceiveDataHandler.getCmdResultToCallback(context, entity);
        if (entityResult == null) {
            return;
        }
        // 回调给接口
        dataCallback(entityResult);
        if(entityResult.getFunc_code()==CmdConstants.CommonDataId.SECONDARY_DEVICE_VERSION_INFO){
            if (updateFlag == 3 && controlCallBack != null) {
                updateFlag = 0;
                IotBroadcastReceiver.updateDataReceiveBytes=0;
                controlCallBack.onDeviceStatusResult(CmdConstants.SocketDataId.UPDATE_END, "固件升级成功");
                Logger.i("firmware update success version:" + entityResult.getValue());
            }
            // Removes the first character and parses the rest, so a value "x3.1" gives 3.1.
            String versionStr = entityResult.getValue().substring(1);
            firmwareVersion = Float.parseFloat(versionStr);
        }
        // 建立通信连接
        if (entityResult.getFunc_code() == CmdConstants.CommonDataId.SECONDARY_DEVICE_ID) {
            // A connection is built from DEVICE_MAC only when sending "ping" fails.
            if (CmdConstants.passageOneHaveOpen && !WebSocketHelper.getInstance().send("ping")) {
                Logger.i("[Communication] start to link");
                WebSocketHelper.getInstance().initServerWebSocket(context, WebSocketHelper.WEB_SOCKET_URL + "groupId=" + CmdConstants.DEVICE_MAC+"&userId="+CmdConstants.DEVICE_MAC+"&module=recycling");
            }
            if(CmdConstants.passageTwoHaveOpen){

                ThreadManager.getThreadPollProxy().execute(()->{
                    Demo.mqttSubscribe(context);
                });
            }
        }
    }


    /**
     * 需要Java处理的指令
     * 请求校准时钟
     *
     * @param fe fe
     */
    private void handlerRequestCmd(MessageEntity fe) {
        if (fe.getIdentify_id() != CmdConstants.CommonDataId.TIME_STAMP) {
            if (fe.getIdentify_id() == CmdConstants.CommonDataId.REQUEST_OR_ISSUED_PRICE) {
                CmdResultEntity entityResult = ReceiveDataHandler.getCmdResultToCallback(context, fe);
                if (entityResult == null) {
                    return;
                }
                // 回调给接口
                dataCallback(entityResult);
            }
            return;
        }
        // 驱动 请求校准时钟
        int currentTime = DataConvertUtil.getSecondTimestampTwo(new Date());
        // Current seconds as 4 little-endian bytes, sent back to the requesting box code with type
        // 0x83.
        byte[] timeCalibration = DataConvertUtil.intToBytesLittle(currentTime);
        sendBytes = CmdHelper.getInstance().transToRawData(send_serial_num, fe.getBox_code(), (byte) 0x83, CmdConstants.CommonDataId.TIME_STAMP, timeCalibration);
        sendCmdToPort(sendBytes);
    }

    /**
     * 通过接口方法 回调数据
     *
     * @param entity 结果
     */
    private void dataCallback(CmdResultEntity entity) {
        if (controlCallBack != null) {
            // Falls back to a new Gson when close has cleared the field; the JSON is kept in
            // lastHandlerMsg for error reports.
            Gson gson = this.gson == null ? new Gson() : this.gson;
            String result = gson.toJson(entity);
            lastHandlerMsg = result;
            controlCallBack.onResult(result);
        }
    }


    /**
     * 处理 所有状态
     *
     * @param entity MessageEntity对象
     */
    private void handlerDeviceAllStatus(MessageEntity entity) {
        if (controlCallBack != null) {
            // Passes the raw hex text through unchanged, with status code 7000.
            controlCallBack.onDeviceStatusResult(7000, entity.getRaw_data());
        }
    }

}
