/*
 * Turns local socket broadcasts into serial frames built by CmdHelper and writes them to the sale
 * port for box 15 or to the recycling port for any other box. Each broadcast advances a shared
 * packet counter, and its action then decides the frame. Connect, client-message and close
 * broadcasts send a frame carrying CmdConstants.IDENTITY_CODE_FLAG. Server messages send their
 * payload wrapped in a frame, and close or pause broadcasts send a zero-filled disconnect frame.
 * Server messages also drive firmware-update progress through RecyclingSerialPort.updateFlag and a
 * static byte tally reported to the recycling port's callback. Only registerBroadcastReceiver
 * stores the LocalBroadcastManager, so it must run before unRegisterBroadcastReceiver.
 */
package com.caltevex.yyyiotlib.serial.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.caltevex.logger.Logger;
import com.caltevex.yyyiotlib.common.IotConstants;
import com.caltevex.yyyiotlib.serial.ISerialPort;
import com.caltevex.yyyiotlib.serial.manager.communication.RecyclingSerialPort;
import com.caltevex.yyyiotlib.serial.manager.communication.SaleSerialPort;

/**
 * 广播接收
 */
public class IotBroadcastReceiver extends BroadcastReceiver {

    public static final String TAG = "IotBroadcastReceiver";
    /**
     * Serial number of the latest frame, copied from the shared counter on every broadcast.
     */
    int send_serial_num = 0;//包序列号

    private ISerialPort recyclingSerialPort;
    private SaleSerialPort saleSerialHelper;
    LocalBroadcastManager mLocalBroadcastManager;
    /**
     * Last frame built; each send overwrites it, including the send inside socketHaveDisconnect.
     */
    byte[] sendBytes = null;
    UsbManager usbManager = null;
    /**
     * Running total of frame bytes forwarded during a firmware update; it is static, so every
     * receiver instance shares it.
     */
    public static long updateDataReceiveBytes = 0;

    public IotBroadcastReceiver(SaleSerialPort saleSerialHelper, ISerialPort recyclingSerialPort) {
        this.saleSerialHelper = saleSerialHelper;
        this.recyclingSerialPort = recyclingSerialPort;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // Missing extras fall back to box 1, which routes to the recycling port, and to socket 0.
        int boxCode = intent.getIntExtra("box_code", 1);
        int socketId = intent.getIntExtra("socket_id", 0);
        // Once the previous serial number equals CmdConstants.SEND_SERIAL_NUMBER, the counter is
        // zeroed, so the increment below restarts numbering at 1; this runs for every action,
        // including those that send nothing.
        if (send_serial_num == CmdConstants.SEND_SERIAL_NUMBER) {
            IotConstants.COUNTER.set(0);
        }
        IotConstants.COUNTER.getAndIncrement();
        send_serial_num = IotConstants.COUNTER.get();
        if (intent.getAction().equals(IotConstants.SOCKET_CON_SUCCESS)) {
            sendBytes = CmdHelper.getInstance().transToRawData(IotConstants.SERIAL_NUM, boxCode, (byte) -124, 60928, CmdConstants.IDENTITY_CODE_FLAG);
            sendBySerialPosition(sendBytes, boxCode);
        }
        if (intent.getAction().equals(IotConstants.SOCKET_SERVER_MSG)) {
            byte[] msg = intent.getByteArrayExtra("msg");
            // Server payloads use this broadcast's serial number and channel socketId + 3, so
            // socket 2 goes out as 5; the other frames use the fixed IotConstants.SERIAL_NUM.
            sendBytes = CmdHelper.getInstance().transToRawData(send_serial_num, boxCode, (byte) 2, socketId + 3, msg);
            sendBySerialPosition(sendBytes, boxCode);
            // The first server message after updateFlag reaches 2 moves it to 3, and stage 3
            // enables both the byte tally below and the pause branch.
            if (RecyclingSerialPort.updateFlag == 2) {
                RecyclingSerialPort.updateFlag = 3;
            }
            if (boxCode != 15 && RecyclingSerialPort.updateFlag == 3){
                // Adds the length of the built frame rather than the length of msg, then reports
                // the running total as text.
                updateDataReceiveBytes += sendBytes.length;
                if (recyclingSerialPort != null && recyclingSerialPort.getControlCallBack() != null) {
                    recyclingSerialPort.getControlCallBack().onDeviceStatusResult(CmdConstants.SocketDataId.UPDATE_FILE_LENGTH, updateDataReceiveBytes + "");
                    Logger.i("Firmware upgrading... received bytes: " + updateDataReceiveBytes);
                }
            }
        }
        if (intent.getAction().equals(IotConstants.SOCKET_CLIENT_MSG)) {
            sendBytes = CmdHelper.getInstance().transToRawData(IotConstants.SERIAL_NUM, boxCode, (byte) -124, 60928, CmdConstants.IDENTITY_CODE_FLAG);
            sendBySerialPosition(sendBytes, boxCode);
        }
        if (intent.getAction().equals(IotConstants.SOCKET_CON_CLOSE)) {
            // The flag is set back to true after every close, so clearing it elsewhere suppresses
            // this frame for one close only.
            if (IotConstants.IS_SEND_REPOSE_CMD) {
                sendBytes = CmdHelper.getInstance().transToRawData(IotConstants.SERIAL_NUM, boxCode, (byte) -124, 60928, CmdConstants.IDENTITY_CODE_FLAG);
                sendBySerialPosition(sendBytes, boxCode);
            }
            socketHaveDisconnect(boxCode, socketId);
            IotConstants.IS_SEND_REPOSE_CMD = true;
        }
        // A pause is acted on only for non-sale boxes while the update is in stage 3; any other
        // pause broadcast sends nothing.
        if (intent.getAction().equals(IotConstants.SOCKET_CON_PAUSE) && boxCode != 15 && RecyclingSerialPort.updateFlag == 3) {
            socketHaveDisconnect(boxCode, socketId);
            if (recyclingSerialPort != null && recyclingSerialPort.getControlCallBack() != null)
                recyclingSerialPort.getControlCallBack().onDeviceStatusResult(CmdConstants.SocketDataId.UPDATE_PAUSE, socketId + "  被中断");
        }
    }


    /**
     * Sends 16 zero bytes on channel socketId + 1 (socket 2 becomes channel 3), numbered with the
     * current serial number.
     */
    private void socketHaveDisconnect(int boxCode, int socketId) {
        /**
         * 通道中断处理
         */
        sendBytes = CmdHelper.getInstance().transToRawData(send_serial_num, boxCode, (byte) 2, socketId + 1, new byte[16]);
        sendBySerialPosition(sendBytes, boxCode);
    }

    private void sendBySerialPosition(byte[] sendBytes, int boxCode) {
        // Box 15 goes to the sale port and every other code to the recycling port; if the chosen
        // port is null, the frame is not sent.
        if (boxCode == 15) {
            if (saleSerialHelper != null)
                saleSerialHelper.sendCmdToPort(sendBytes);
        } else {
            if (recyclingSerialPort != null) {
                recyclingSerialPort.sendCmdToPort(sendBytes);
            }
        }
    }


    /**
     * Registers the receiver passed in, which need not be this object, for the five socket actions
     * through LocalBroadcastManager, and keeps the manager for unregistering.
     */
    public void registerBroadcastReceiver(Context mContext, BroadcastReceiver broadcastReceiver) {
        usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        IntentFilter filter = new IntentFilter();
        filter.addAction(IotConstants.SOCKET_CON_SUCCESS);
        filter.addAction(IotConstants.SOCKET_SERVER_MSG);
        filter.addAction(IotConstants.SOCKET_CLIENT_MSG);
        filter.addAction(IotConstants.SOCKET_CON_PAUSE);
        filter.addAction(IotConstants.SOCKET_CON_CLOSE);
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(mContext);
        mLocalBroadcastManager.registerReceiver(broadcastReceiver, filter);
    }

    /**
     * Does nothing if registration never ran on this instance; the manager is cleared after
     * unregistering, so a second call does nothing.
     */
    public void unRegisterBroadcastReceiver(Context mContext, BroadcastReceiver broadcastReceiver) {
        try {
            if (mLocalBroadcastManager != null) {
                mLocalBroadcastManager.unregisterReceiver(broadcastReceiver);
                mLocalBroadcastManager = null;
            }
        } catch (Exception e) {
        }
    }

}
