/*
 * Drives a weighing scale over a serial port using RxJava. open(productMode) picks a device path
 * and baud rate, then opens the port and starts two pipelines. The receive Flowable runs on a
 * single background thread: it polls the input stream, asks for the weight about once a second
 * when the line is idle, and cuts buffered bytes into frames. Those frames are converted to
 * MessageEntity and handled on the main thread. The send Observable captures its emitter so
 * sendCmdToPort can push bytes, which are written in chunks of at most 1024. Results become
 * CmdResultEntity JSON for the ControlCallBack, and read or send failures close and reopen the
 * port.
 */
package com.caltevex.yyyiotlib.serial.manager.communication;

import android.content.Context;
import android.os.SystemClock;

import com.deemons.serialportlib.SerialPort;
import com.google.gson.Gson;
import com.caltevex.logger.Logger;
import com.caltevex.yyyiotlib.common.IotConstants;
import com.caltevex.yyyiotlib.entity.CmdResultEntity;
import com.caltevex.yyyiotlib.entity.MessageEntity;
import com.caltevex.yyyiotlib.serial.ISerialPort;
import com.caltevex.yyyiotlib.serial.callback.ControlCallBack;
import com.caltevex.yyyiotlib.serial.manager.CmdConstants;
import com.caltevex.yyyiotlib.serial.manager.ControlManagerScaleImpl;
import com.caltevex.yyyiotlib.serial.manager.ScaleCmdHelper;
import com.caltevex.yyyiotlib.util.DataConvertUtil;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import okhttp3.WebSocket;

public class ScaleSerialPort implements ISerialPort {


    public static final String TAG = "ScaleSerialPort";

    Context context;

    /**
     * Volatile because the receive thread reads it while close() on another thread sets it to
     * null.
     */
    private volatile SerialPort mSerialPort;

    private Disposable mReceiveDisposable;
    private Disposable mSendDisposable;
    /**
     * Captured when the send pipeline subscribes; null before open and after close, and
     * sendCmdToPort drops commands while it is null.
     */
    private ObservableEmitter<byte[]> mEmitter;

    /**
     * Set by close() and by the receive error handler to stop the read loop; open() clears it
     * again.
     */
    private volatile boolean isInterrupted;

    Gson gson;
    ControlCallBack controlCallBack;
    WebSocket mWebSocket;
    /**
     * JSON of the last result handed to the callback, quoted in the receive-disconnect message.
     */
    String lastHandlerMsg = "";
    String productMode;
    private Map<String,Integer> filterMap;

    public ScaleSerialPort(Context context) {
        this.context = context;
    }

    @Override
    public void updateFirmware(String firmwarePath) {

    }

    @Override
    public void setFilterMap(Map<String, Integer> filterMap) {
        this.filterMap = filterMap;
    }

    @Override
    public boolean open(String productMode) {
        this.productMode = productMode;
        gson = new Gson();
        // Product-mode matches are checked before the scale type, so a mode containing "ZC-339"
        // opens /dev/ttyZC0 at 9600 whatever scaleType is; with no match it returns false without
        // opening anything, and a null mode throws from contains().
        if (productMode.contains("yx_rk3288")) {
            return open("/dev/ttyS2", 9600);
        } else if (productMode.contains("ZC-339")) {
            return open("/dev/ttyZC0", 9600);
        } else if ("KL".equals(ControlManagerScaleImpl.scaleType)) {
            return open("/dev/ttyS1", ControlManagerScaleImpl.KL_BAUD_RATE);
        } else if ("YH".equals(ControlManagerScaleImpl.scaleType)) {
            return open("/dev/ttyS1", ControlManagerScaleImpl.YH_BAUD_RATE);
        } else if ("FLH".equals(ControlManagerScaleImpl.scaleType)) {
            return open("/dev/ttyS3", ControlManagerScaleImpl.FLH_BAUD_RATE);
        }
        return false;
    }

    /**
     * 打开串口
     * <p>
     * 启动一个线程，该意义在于读取串口中传回来的指令数据
     *
     * @param port     串口路径
     * @param baudRate 比特率
     */
    public boolean open(String port, final int baudRate) {
        try {
            SerialPort.setSuPath("/system/bin/su");
            // Any exception here returns false before either pipeline starts, so the emitter stays
            // unset.
            mSerialPort = new SerialPort(new File(port), baudRate, 1, 8, 1, 0);
        } catch (Exception e) {
            Logger.i("communication port of Scale cannot open");
            return false;
        }
        Logger.i(" communication port of Scale have opened\n");
        // close() leaves this flag true, and the read loop would exit at once if it were not reset
        // before subscribing.
        isInterrupted = false;
        onReceiveSubscribe();
        onSendSubscribe();
        return mSerialPort != null;
    }

    /**
     * 建立发送通道，通过 mEmitter 提交的指令分包写入串口
     */
    private void onSendSubscribe() {
        // There is no subscribeOn, so this runs during subscribe() and mEmitter is set before open
        // returns; each onNext then writes the bytes on the thread that called sendCmdToPort.
        mSendDisposable = Observable.create(new ObservableOnSubscribe<byte[]>() {
            @Override
            public void subscribe(ObservableEmitter<byte[]> emitter) throws Exception {
                mEmitter = emitter;
            }
        }).filter(new Predicate<byte[]>() {
            @Override
            public boolean test(byte[] bytes) throws Exception {
                return bytes != null;
            }
        }).doOnNext(new Consumer<byte[]>() {
            @Override
            public void accept(byte[] bytes) throws Exception {
                sendDataBySubPackage(bytes);
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<byte[]>() {
            @Override
            public void accept(byte[] bytes) throws Exception {
                // nothing to do now
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // The callback is only told when one is registered, but the port is closed and
                // reopened with the saved product mode in every case; close() also reports
                // RECYCLE_DISCONNECT.
                if (controlCallBack != null) {
                    Logger.i("(floor scale send thread interrupted)" + throwable.getMessage());
                    controlCallBack.onDeviceStatusResult(CmdConstants.DeviceStatus.RECYCLE_SEND_DISCONNECT, "地磅发送线程被中断");
                }
                //强制关闭
                close();
                //重开
                open(productMode);
            }
        });

    }

    private long lastSendTime = 0;

    /**
     * Returns false and stamps the time when more than 1000 ms have passed since the last allowed
     * send, otherwise true; e.g. allowed at 5000, then 5800 gives true and 6001 gives false and
     * stamps 6001. The first call always passes because lastSendTime starts at 0.
     */
    private boolean isFastSendData() {
        //限频1秒：距上次发送超过1秒才允许再次发送
        long currentTimeMillis = System.currentTimeMillis();
        if (currentTimeMillis - lastSendTime > 1000) {
            lastSendTime = currentTimeMillis;
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void sendCmdToPort(String cmd) {

    }

    @Override
    public void sendCmdToPort(byte[] cmd) {
        // Commands sent before open or after close are logged and dropped.
        if (mEmitter != null) {
            mEmitter.onNext(cmd);
        } else Logger.i("communication port of Scale machine without open");

    }

    private void onReceiveSubscribe() {
        isInterrupted = false;
        mReceiveDisposable = Flowable.create(new FlowableOnSubscribe<byte[]>() {
            @Override
            public void subscribe(FlowableEmitter<byte[]> emitter) throws Exception {
                // The stream is fetched once per subscription; the loop around this block stops
                // when interrupted, cancelled, the port is cleared or DEVICE_NORMAL_USE is false.
                InputStream mInputStream = mSerialPort.getInputStream();
                // bufferLen counts the unparsed bytes kept at the start of the buffer between
                // passes.
                byte[] buffer = new byte[2048];
                int bufferLen = 0;
                int len;
                int readSize;
                //循环读取地磅串口数据，空闲时定时发送称重指令
                while (!isInterrupted && !emitter.isCancelled() &&
                        mSerialPort != null &&
                        mInputStream != null && IotConstants.DEVICE_NORMAL_USE) {
                    synchronized (this) {
                        try {
                            len = mInputStream.available();
                            if (len > 0) {
                                //这里需要注意，读取的缓存数据最大不能超过Buf,（分多次读取）
                                readSize = len > buffer.length - bufferLen ? buffer.length - bufferLen : len;
                                // The read is capped at the free space, e.g. with 2000 bytes held
                                // and 100 available only 48 are read now and the rest on a later
                                // pass.
                                mInputStream.read(buffer, bufferLen, readSize);
                                bufferLen += readSize;
                                Logger.e("ScaleSerialPort(receive): " + DataConvertUtil.byte2HexStr(buffer, true));
                            } else if (!isFastSendData()) {
                                Logger.i("ScaleSerialPort(send)" + DataConvertUtil.byte2HexStr(ScaleCmdHelper.GetWeightCmd, true));
                                // The weight request is written straight to the port, bypassing
                                // the send pipeline, so an idle scale is polled about once a
                                // second.
                                send(ScaleCmdHelper.GetWeightCmd);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A failure during shutdown just ends the loop without reporting or
                            // reopening.
                            if (isInterrupted || emitter.isCancelled()) {
                                break;
                            }
                            if (controlCallBack != null) {
                                controlCallBack.onDeviceStatusResult(CmdConstants.DeviceStatus.RECYCLE_RECEIVE_DISCONNECT, "地磅接收数据失败: " + e.getMessage());
                            }
                            // close() disposes this subscription before open() builds new
                            // pipelines, so the new ones own the port after the break.
                            close();
                            open(productMode);
                            break;
                        }
                        //处理这部分数据大于0情况
                        int index = 0;
                        while (bufferLen > 0) {
                            //FLH地磅返回数据以 0x01 打头，其他地磅以 0x02 打头
                            byte startFlag;
                            if ("FLH".equals(ControlManagerScaleImpl.scaleType)) {
                                startFlag = (byte) 0x01;
                            } else {
                                startFlag = (byte) 0x02;
                            }
                            if (buffer[index] == startFlag) {
                                int responseLength = 0;
                                if ("FLH".equals(ControlManagerScaleImpl.scaleType)) {
                                    if (bufferLen < 3) {
                                        break;
                                    }
                                    // The third byte plus 5 gives the frame length, e.g. 0x06
                                    // means 11 bytes; at least 3 bytes are needed to read it, and
                                    // a short frame waits for more data.
                                    responseLength = (buffer[index + 2] & 0xFF) + 5;
                                    if (bufferLen < responseLength) {
                                        break;
                                    }
                                } else {
                                    // Other scales use a fixed 12-byte frame that must end with
                                    // 0x03 at offset 11; a wrong end byte skips the start byte
                                    // and parsing goes on.
                                    responseLength = 12;
                                    if (bufferLen >= responseLength) {
                                        if (buffer[index + 11] != 0x03) {
                                            bufferLen -= 1;
                                            index += 1;
                                            continue;
                                        }
                                    } else {
                                        break;
                                    }
                                }
                                // A whole frame is copied out, emitted for conversion, and skipped
                                // past; the 20 ms sleep spaces out emitted frames.
                                byte[] scaleData = new byte[responseLength];
                                System.arraycopy(buffer, index, scaleData, 0, scaleData.length); //从地磅控制板来的数据往控制码处理执行模块传输
                                emitter.onNext(scaleData);
                                bufferLen -= responseLength;
                                index += responseLength;
                                SystemClock.sleep(20);
                            } else {
                                // Bytes that are not a start flag are dropped one at a time.
                                bufferLen -= 1;
                                index += 1;
                            }
                        }
                        // The unparsed tail is moved to the front so the next read appends to it,
                        // e.g. 20 bytes with one 12-byte frame leaves 8 bytes moved from index 12
                        // to 0.
                        if (bufferLen > 0 && index >= 0) {
                            System.arraycopy(buffer, index, buffer, 0, bufferLen);
                        }
                    }
                    SystemClock.sleep(2);
                }
                // When the loop ends with the subscription live and the port present, reading
                // restarts through a new subscription; when the port is gone but nothing asked to
                // stop, the port is reopened.
                if (!emitter.isCancelled() && mSerialPort != null && mSerialPort.getInputStream() != null) {
                    onReceiveSubscribe();
                } else if (!isInterrupted && !emitter.isCancelled()) {
                    open(productMode);
                }

            }
        }, BackpressureStrategy.MISSING).retry().map(new Function<byte[], MessageEntity>() {
            @Override
            public MessageEntity apply(byte[] rawData) throws Exception {
                return ScaleCmdHelper.getInstance().transToReadableData(rawData);
            }
        }).subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<MessageEntity>() {
                    @Override
                    public void accept(MessageEntity messageEntity) throws Exception {
                        // FLH frames are decoded for weight; other scale types pass the converted
                        // content on as is.
                        if ("FLH".equals(ControlManagerScaleImpl.scaleType)) {
                            handlerResultFormPort2(messageEntity);
                        } else {
                            handlerResultFormPort(messageEntity);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // isInterrupted is set only when a callback is registered; this handler
                        // reports the failure but does not reopen the port.
                        if (controlCallBack != null) {
                            isInterrupted = true;
                            String throwMessage = "回收机接收数据线程被断开: " + lastHandlerMsg + "(" + throwable.getMessage() + ")";
                            controlCallBack.onDeviceStatusResult(CmdConstants.DeviceStatus.RECYCLE_RECEIVE_DISCONNECT, throwMessage);
                            Logger.i(throwMessage);
                        }
                    }
                });
    }

    private void handlerResultFormPort2(MessageEntity messageEntity) {
        // Frames without content bytes are ignored.
        if (messageEntity.getContent_bytes() == null) {
            return;
        }
        CmdResultEntity resultEntity = new CmdResultEntity();
        if (messageEntity.getContent_bytes()[1] == 0x04) { //称重命令
            // The weight is read from offset 3 by bytesToIntBig2 and logged in grams; the later
            // setValue replaces the content set just before it.
            int weightValue = DataConvertUtil.bytesToIntBig2(messageEntity.getContent_bytes(), 3);
            Logger.i("[Scale Data]weightValue: " + weightValue + "g");
            resultEntity.setValue(messageEntity.getContent());
            resultEntity.setFunc_code(CmdConstants.AndroidDirect.REAL_WEIGHT);
            resultEntity.setValue(weightValue + "");
            resultEntity.setDesc("称重");
            dataCallback(resultEntity);
        } else { //其他数据
            Logger.i("[Scale Data] " + DataConvertUtil.byte2HexStr(messageEntity.getContent_bytes(), true));
        }
    }

    /**
     * 分包发送数据，每包最多1024字节
     *
     * @param data
     */
    private void sendDataBySubPackage(byte[] data) {
        // Commands over 1024 bytes go out in 1024-byte writes, e.g. 2500 bytes as 1024, 1024 and
        // 452; shorter ones in one write.
        int dataLen = data.length; //命令长度
        if (dataLen > 1024) {
            int offset = 0;
            int j = 0;
            while (offset < dataLen) {
                //计算本包内容长度
                int cont = dataLen - offset > 1024 ? 1024 : dataLen - offset;
                byte[] subRawData = new byte[cont];
                //获取对应命令中部分数据以1024字节拆分组成新的字节数组
                System.arraycopy(data, offset == 0 ? offset : offset, subRawData, 0, cont);
                //发送长度自增
                offset += subRawData.length;
                //分包发送数据
                send((j % 2) == 0 ? subRawData : subRawData);
                j++;
            }
        }else {
            send(data);
        }
    }

    private void disposable(Disposable disposable) {
        // Skips null or already disposed subscriptions, so close() can run more than once.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    @Override
    public boolean close() {
        // The flag is raised first so a read loop failing on the closed port breaks out instead of
        // reopening; the emitter is cleared so later commands are dropped.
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
            controlCallBack.onDeviceStatusResult(CmdConstants.DeviceStatus.RECYCLE_DISCONNECT, "回收机通信端口已关闭");
        }
        return true;
    }

    /**
     * Always reports normal without checking the port.
     */
    @Override
    public boolean detectSerialIsNormal() {
        return true;
    }

    @Override
    public void setWebSocket(WebSocket mWebSocket) {
        this.mWebSocket = mWebSocket;
    }

    @Override
    public void setReceiveCallBack(ControlCallBack controlCallBack) {
        this.controlCallBack = controlCallBack;
    }

    @Override
    public ControlCallBack getControlCallBack() {
        return this.controlCallBack;
    }

    private void send(byte[] bytes) {
        // Writes only when the port is open and DEVICE_NORMAL_USE is true; IO errors are printed
        // and swallowed, so callers get no failure signal.
        if (mSerialPort != null && IotConstants.DEVICE_NORMAL_USE) {
            try {
                mSerialPort.getOutputStream().write(bytes);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 处理返回结果
     *
     * @param messageEntity
     */
    private void handlerResultFormPort(MessageEntity messageEntity) {
        // Non-FLH frames are passed on with the converted content as the value and a fixed
        // function code and description.
        CmdResultEntity resultEntity = new CmdResultEntity();
        resultEntity.setValue(messageEntity.getContent());
        resultEntity.setFunc_code(21092611);
        resultEntity.setDesc("KYYYL");
        dataCallback(resultEntity);
    }

    private void dataCallback(CmdResultEntity result) {
        // Results are serialized only when a callback is registered, and the JSON is also kept for
        // the disconnect message.
        if (controlCallBack != null) {
            // close() clears gson; a frame processed after it is converted with a Gson of its own.
            Gson gson = this.gson == null ? new Gson() : this.gson;
            lastHandlerMsg = gson.toJson(result);
            controlCallBack.onResult(lastHandlerMsg);
        }
    }
}
