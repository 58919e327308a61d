/*
 * Drives the lock board through a fixed serial device. Commands come in as JSON or raw bytes and
 * go to an emitter that the send pipeline captures. That pipeline writes them to the port in
 * pieces of at most 1024 bytes. A receive loop on RxJava's single scheduler polls the input stream
 * and cuts frames out of a 1024-byte buffer by header and length byte. It converts each frame with
 * YCCmdHelper and hands it as JSON to the ControlCallBack on the Android main thread. open must
 * run before any send, since sends made while the emitter is null are logged and dropped. close
 * stops both pipelines, closes the port and reports a disconnect.
 */
package com.caltevex.yyyiotlib.serial.manager.communication;

import android.content.Context;
import android.os.SystemClock;

import com.deemons.serialportlib.SerialPort;
import com.google.gson.Gson;
import com.caltevex.logger.Logger;
import com.caltevex.yyyiotlib.common.IotConstants;
import com.caltevex.yyyiotlib.entity.CmdEntity;
import com.caltevex.yyyiotlib.entity.CmdResultEntity;
import com.caltevex.yyyiotlib.serial.ISerialPort;
import com.caltevex.yyyiotlib.serial.callback.ControlCallBack;
import com.caltevex.yyyiotlib.serial.manager.Cmd2Constants;
import com.caltevex.yyyiotlib.serial.manager.CmdConstants;
import com.caltevex.yyyiotlib.serial.manager.YCCmdHelper;
import com.caltevex.yyyiotlib.socket.manager.SessionManager;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

import okhttp3.WebSocket;

public class YCLockSerialPort implements ISerialPort {

    public static final String TAG = "YCLockSerialPort";

    private SerialPort mSerialPort = null;

    private Disposable mReceiveDisposable, mSendDisposable;

    /**
     * Captured when the send Observable is subscribed during open, and set back to null by close;
     * while null, sendCmdToPort(byte[]) logs and drops the bytes.
     */
    private  ObservableEmitter<byte[]> mEmitter;

    /**
     * Stop flag for the receive loop, which reads it on the single-scheduler thread; set by close
     * and by the receive error handler, cleared by open and onReceiveSubscribe.
     */
    private boolean isInterrupted;


    ControlCallBack controlCallBack;

    WebSocket mWebSocket;

    Context context;

    byte[] sendBytes = null;

    Gson gson;

    String productMode;

    public YCLockSerialPort(Context context) {
        this.context = context;
    }

    @Override
    public boolean open(String productMode) {
        this.productMode = productMode;
        gson = new Gson();
        Logger.i("[Product Mode] " + productMode);
        // The device path and 9600 baud are fixed here; the productMode argument is only stored
        // and logged, and reused when a failed pipeline reopens the port.
        return open("/dev/ttyS4", 9600, 0);
    }

    @Override
    public void sendCmdToPort(String cmd) {
        if (gson == null) {
            gson = new Gson();
        }
        // Malformed JSON makes Gson throw straight to the caller before anything is queued.
        CmdEntity cmdEntity = gson.fromJson(cmd, CmdEntity.class);
        sendCmdToPort(sendBytes = getBytesToSend(cmdEntity));
    }

    private byte[] getBytesToSend(CmdEntity cmdEntity) {
        byte[] boxData = null;
        // Function codes that match no case leave boxData null, and that null is passed on to
        // YCCmdHelper as the payload.
        switch (cmdEntity.getFunc_code()) {
            case Cmd2Constants.CMDFromYCLOCKBoard.CMD_OPEN_MULTI_SAME:
            case Cmd2Constants.CMDFromYCLOCKBoard.OPEN_MULTI_LOCK:
                // "a|b|c" -> [count, a, b, c]
                String[] boxIdStrArr = cmdEntity.getValue().split("\\|");
                // Example: value "3|5|7" becomes {3, 3, 5, 7}. A part outside -128..127, such as
                // "200", makes Byte.parseByte throw NumberFormatException.
                byte[] boxIdByteArr = new byte[boxIdStrArr.length + 1];
                boxIdByteArr[0] = (byte) boxIdStrArr.length;
                for (int i = 0; i < boxIdStrArr.length; i++) {
                    boxIdByteArr[i + 1] = (byte) Byte.parseByte(boxIdStrArr[i]);
                }
                boxData = boxIdByteArr;
                break;
            case Cmd2Constants.CMDFromYCLOCKBoard.OPEN_SINGLE_LOCK:
            case Cmd2Constants.CMDFromYCLOCKBoard.QUE_SINGLE_LOCK_STATUS:
                // The whole value must parse as a single signed byte, for example "5" becomes {5}.
                boxData = new byte[]{Byte.parseByte(cmdEntity.getValue())};
                break;
        }
        return YCCmdHelper.transYCCmdData(cmdEntity.getBox_code(), (byte) cmdEntity.getFunc_code(), boxData);
    }

    @Override
    public void sendCmdToPort(byte[] cmd) {
        if (mEmitter != null) {
            // The Observable has no subscribeOn, so the filter and sendDataBySubPackage run on the
            // thread that calls onNext; only the empty result consumer moves to the main thread.
            mEmitter.onNext(cmd);
        } else {
            Logger.i("YC Lock port of Recycling machine without open");
        }
    }

    @Override
    public void setReceiveCallBack(ControlCallBack callback) {
        this.controlCallBack = callback;
    }

    @Override
    public void updateFirmware(String filePath) {

    }



    @Override
    public void setFilterMap(Map<String, Integer> params) {

    }

    @Override
    public boolean close() {
        // Order matters here: the flag and the disposals stop the loops before the port is closed
        // and the field is set to null. The callback is told last, and the method returns true in
        // every case.
        SessionManager.getInstance().closeSession();
        isInterrupted = true;
        disposable(mReceiveDisposable);
        disposable(mSendDisposable);
        mEmitter = null;
        gson = null;
        Logger.i("YC Lock port of Recycling machine have closed");
        if (mSerialPort != null) {
            mSerialPort.closeSerial();
        }
        mSerialPort = null;
        if (controlCallBack != null) {
            String msg = "回收机通信端口已关闭";
            controlCallBack.onDeviceStatusResult(CmdConstants.DeviceStatus.RECYCLE_DISCONNECT, msg);
        }
        return true;
    }

    @Override
    public void setWebSocket(WebSocket webSocket) {
        this.mWebSocket = webSocket;
    }

    @Override
    public ControlCallBack getControlCallBack() {
        return controlCallBack;
    }

    @Override
    public boolean detectSerialIsNormal() {
        // Always reports a healthy port, without checking it.
        return true;
    }

    public boolean open(String serialName, int baudrate, int flags) {
        try {
            // If construction throws, the method returns false without starting either pipeline,
            // and mSerialPort keeps whatever value it had.
            mSerialPort = new SerialPort(new File(serialName), baudrate, flags, 8, 1, 0);
        } catch (Exception ex) {
            Logger.i("YC Lock port of Recycling machine cannot open");
            return false;
        }
        Logger.i(" YC Lock port of Recycling machine have opened\n");
        isInterrupted = false;
        // Both pipelines need mSerialPort already set; after a successful construction the return
        // value below is always true.
        onReceiveSubscribe();
        onSendSubscribe();

        return mSerialPort != null;
    }

    private void onSendSubscribe() {
        // subscribe runs at once during this call, so mEmitter is ready when open returns. retry
        // only covers upstream errors; a runtime exception from the write step reaches the error
        // consumer below.
        mSendDisposable = Observable.create(new ObservableOnSubscribe<byte[]>() {
            @Override
            public void subscribe(ObservableEmitter<byte[]> e) throws Exception {
                mEmitter = e;
            }
        })
                .filter(bytes -> bytes != null)
                .retry()
                .doOnNext(this::sendDataBySubPackage)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bytes -> {

                },
                        e -> {
                            if (controlCallBack != null) {
                                Logger.i("(recycler send thread interrupted)" + e.getMessage());
                                String msg = "回收机发送线程被中断";
                                controlCallBack.onDeviceStatusResult(CmdConstants.DeviceStatus.RECYCLE_SEND_DISCONNECT, msg);
                            }
                            // Recovers by closing everything and reopening with the stored
                            // productMode, which builds fresh send and receive pipelines.
                            close();
                            open(productMode);
                        });
    }

    private void onReceiveSubscribe() {
        isInterrupted = false;
        // The loop blocks its thread for as long as the port is open. Each emitted frame is
        // converted to a CmdResultEntity by YCCmdHelper and delivered on the main thread to
        // dataCallback.
        mReceiveDisposable = Flowable.create(new FlowableOnSubscribe<byte[]>() {
            @Override
            public void subscribe(FlowableEmitter<byte[]> emitter) throws Exception {
                // recePack keeps unparsed bytes at its start; rxIndex counts them, and the parser
                // below keeps it equal to the bytes left from headPos onward.
                InputStream input = mSerialPort.getInputStream();
                byte[] recePack = new byte[1024];
                int rxIndex = 0;
                int frameLength = 0;
                while (!isInterrupted && mSerialPort != null && input != null && IotConstants.DEVICE_NORMAL_USE) {
                    int count = 0;
                    // Locks on the anonymous FlowableOnSubscribe instance, not on the port object.
                    synchronized (this) {
                        try {
                            count = input.available();
                            if (count > 0) {
                                // Clamps the read to the free space so it never writes past the
                                // 1024-byte buffer; when the buffer is full, count becomes 0.
                                if (count > recePack.length - rxIndex) {
                                    count = recePack.length - rxIndex;
                                }
                                input.read(recePack, rxIndex, count);
                                rxIndex += count;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Parsing only starts once at least 8 bytes are buffered, so the four
                        // header bytes and the length byte at headPos + 4 are always in range.
                        int bufsize = 8;
                        int headPos = 0;
                        // frames start with "WKLY", byte 4 holds the frame length
                        while (rxIndex >= bufsize) {
                            if (((recePack[headPos] == 0x57) && (recePack[headPos + 1] == 0x4B) && (recePack[headPos + 2] == 0x4C) && (recePack[headPos + 3] == 0x59))) {
                                // The length byte is signed and counts the whole frame from its
                                // first header byte. Values 0x80 to 0xFF read as negative and,
                                // like 0, are skipped one byte at a time.
                                frameLength = recePack[headPos + 4];
                                if (frameLength <= 0) {
                                    headPos++;
                                    rxIndex--;
                                    continue;
                                }
                                // Incomplete frame: stop parsing and keep the bytes for the next
                                // poll.
                                if (rxIndex < frameLength) {
                                    break;
                                }
                                // Example: length 10 with 12 bytes buffered emits bytes 0..9,
                                // leaving rxIndex 2 and headPos 10.
                                byte[] buf = new byte[frameLength];
                                System.arraycopy(recePack, headPos, buf, 0, frameLength);
                                emitter.onNext(buf);
                                rxIndex  -= frameLength;
                                headPos  += frameLength;
                                // Pauses 30 ms after every emitted frame, and 2 ms between polls
                                // below.
                                SystemClock.sleep(30);
                            } else {
                                headPos++;
                                rxIndex--;
                            }
                        }
                        if (rxIndex > 0 && headPos >= 0) {
                            // Moves the unconsumed tail to the start of the buffer so the next
                            // read appends after it.
                            System.arraycopy(recePack, headPos, recePack, 0, rxIndex);
                        }
                    }
                    SystemClock.sleep(2);
                }
                // re-receive
                if (mSerialPort != null && mSerialPort.getInputStream() != null) {
                    // Once the loop ends while the port still exists, a new receive Flowable
                    // starts and replaces mReceiveDisposable. If the port is gone and no stop was
                    // asked for, the whole port is reopened.
                    onReceiveSubscribe();
                } else if (!isInterrupted) {
                    open(productMode);
                }
            }
        }, BackpressureStrategy.MISSING)
                .retry()
                .map(YCCmdHelper::transToAndroidReadableData)
                .subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::dataCallback, e -> {
                    // Errors after retry, from conversion or from dataCallback, end the receive
                    // pipeline. The loop is stopped only when a callback is set, and the report
                    // includes the last JSON delivered and the full stack trace.
                    if (controlCallBack != null) {
                        isInterrupted = true;
                        String msg = "回收机接收数据线程被断开: " + lastHandlerMsg + "(" + toString_02(e) + ")";
                        controlCallBack.onDeviceStatusResult(CmdConstants.DeviceStatus.RECYCLE_RECEIVE_DISCONNECT, msg);
                        Logger.i("[Main Board] " + msg);
                    }
                });
    }

    private static String toString_02(Throwable e) {
        // Renders the throwable's full stack trace as text for the status message.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw, true);
        e.printStackTrace(pw);
        pw.flush();
        sw.flush();
        return sw.toString();
    }

    private void sendDataBySubPackage(byte[] bytes) {
        int len = bytes.length;
        // Example: 2500 bytes go out as 1024, 1024 and 452 in order; 1024 bytes or fewer are
        // written in one call.
        if (len > 1024) {
            int index = 0;
            int subCount = 0;
            while (index < len) {
                byte[] subByte;
                subCount++;
                if (((index + 1024) > len)) {
                    subByte = new byte[len - index];
                } else {
                    subByte = new byte[1024];
                }
                System.arraycopy(bytes, index, subByte, 0, subByte.length);
                index += subByte.length;

                boolean isDoubleCount = ((subCount % 2) != 0);
                send(subByte);
            }
        } else {
            send(bytes);
        }
    }

    private void disposable(Disposable disposable) {
        // Skips subscriptions that are null or already disposed, so close can run more than once.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
            Logger.i("[Main Board] cancel subscriber");
        }
    }

    private void send(byte[] bytes) {
        // Writes are skipped without notice when the port is closed or DEVICE_NORMAL_USE is false.
        // An IOException is only printed, so the send pipeline stays subscribed.
        if (mSerialPort != null && IotConstants.DEVICE_NORMAL_USE) {
            OutputStream outputStream = mSerialPort.getOutputStream();
            try {
                outputStream.write(bytes);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * JSON of the most recent result delivered, quoted in receive error messages.
     */
    String lastHandlerMsg = "";

    private void dataCallback(CmdResultEntity cmdResult) {
        if (controlCallBack != null) {
            // Runs on the main thread; a new Gson is used if close has already cleared the field.
            Gson gson = this.gson == null ? new Gson() : this.gson;
            lastHandlerMsg = gson.toJson(cmdResult);
            controlCallBack.onResult(lastHandlerMsg);
        }
    }

    private long lastClickTime;

    public boolean isFastDetectData() {
        long currentTime = System.currentTimeMillis();
        // Returns true within 1000 ms of the last call that returned false. Only false results
        // move the timestamp: calls at 0, 500 and 1100 ms return false, true and false.
        boolean isFastClick = currentTime - lastClickTime < 1000;
        if (!isFastClick) {
            lastClickTime = currentTime;
        }
        return isFastClick;
    }
}
