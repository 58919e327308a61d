/*
 * Singleton that owns one device connection, over either a USB host or a serial port, and runs
 * JSON request/response transactions over it through a CommProtocol. getDevices reports USB
 * candidates to a SearchDeviceListener. connect picks the transport and stores it in comm and
 * deviceInfo. executeTransaction serializes the request, sends it with SemiTransmitHelper, blocks
 * until the reply or the timeout, and then reports to the ITransListener on the calling thread.
 * cancelTrans and sync send protocol control packets over the same comm. Whether the instance
 * counts as connected is recomputed from deviceInfo and comm on every call, so connect must
 * succeed before transactions, cancel or sync will do anything except return
 * SM_COMM_RET_NOT_CONNECT.
 */
package com.pax.paxsemilinklibrary.api;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.text.TextUtils;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.ICommUsbHost;
import com.pax.gl.commhelper.exception.CommException;
import com.pax.gl.commhelper.impl.PaxGLComm;
import com.pax.paxsemilinklibrary.logging.SemiTransmitHelper;
import com.pax.paxsemilinklibrary.listener.ITransListener;
import com.pax.paxsemilinklibrary.listener.SearchDeviceListener;
import com.pax.paxsemilinklibrary.model.BaseSemiRequest;
import com.pax.paxsemilinklibrary.model.DeviceInfo;
import com.pax.paxsemilinklibrary.util.LogUtils;
import com.pax.paxsemilinklibrary.util.JsonUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import pax.comm.protocol.api.CommProtocol;
import pax.comm.protocol.exception.EcrProtocolException;
import pax.comm.protocol.icomm.IProtoComm;

import static com.pax.paxsemilinklibrary.api.ResponseCode.*;

public class SemiLinkApi {
    /**
     * Created lazily under the class lock in getInstance. Only the first Context ever passed in is
     * used.
     */
    private static SemiLinkApi instance;
    /**
     * Starts as NOT_CONNECT and becomes IDLE on a successful connect. It is PROCESSING only while
     * sendTransData waits for a reply.
     */
    private ETransStatus transStatus = ETransStatus.NOT_CONNECT;
    private DeviceInfo deviceInfo;
    private CommProtocol commProtocol;
    /**
     * Used only by cancelTrans, through tryLock. A cancel that arrives while another cancel holds
     * the lock is refused instead of waiting.
     */
    private Lock transLock = new ReentrantLock();
    /**
     * Starts at 0, so the first cancel always passes the 3-second spacing check in cancelTrans.
     */
    private volatile long lastCancelTime;
    private SearchDeviceListener searchListener;
    private Context appContext;
    /**
     * The active transport. connectUsb and connectSerialPort replace it and disconnect clears it.
     * The protocol adapter reads this field on every call, so replacing it redirects all later
     * protocol traffic.
     */
    private IComm comm;

    private SemiLinkApi(Context appContext) {
        // The long-lived singleton keeps the application context rather than the component that
        // first asked for the instance.
        this.appContext = appContext.getApplicationContext();
        initProtocol();
    }

    public static synchronized SemiLinkApi getInstance(Context context) {
        if (instance == null) {
            instance = new SemiLinkApi(context);
        }
        return instance;
    }

    private void initProtocol() {
        // Adapter between CommProtocol and whatever comm currently holds. With no comm, send does
        // nothing and recv returns an empty array. A CommException is printed, not rethrown, so
        // recv then also returns an empty array.
        IProtoComm protoComm = new IProtoComm() {
            @Override
            public boolean isConnected() {
                return isCommConnected();
            }

            @Override
            public void send(byte[] data) throws EcrProtocolException {
                if (comm != null) {
                    try {
                        comm.send(data);
                    } catch (CommException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public byte[] recv(int timeout) throws EcrProtocolException {
                if (comm != null) {
                    try {
                        return comm.recv(timeout);
                    } catch (CommException e) {
                        e.printStackTrace();
                    }
                }
                return new byte[0];
            }

            @Override
            public void reset() {
                if (comm != null) {
                    comm.reset();
                }
            }
        };
        // The protocol is built once, here, and keeps the same adapter for the life of the
        // singleton.
        commProtocol = new CommProtocol(protoComm);
    }

    /**
     * Only CommType.USB is searched; any other type, or null, reports SM_COMM_RET_INVALID_PARAM
     * through onError. A null listener returns with no callback at all, because errors could not
     * be reported. The listener is kept in a field because searchUsbDevices reports through it.
     */
    public void getDevices(DeviceInfo.CommType type, SearchDeviceListener searchListener) {
        if (searchListener == null) {
            return;
        }
        this.searchListener = searchListener;
        if (type == null) {
            LogUtils.e("SemiLinkApi", "error commType");
            this.searchListener.onError(SM_COMM_RET_INVALID_PARAM);
            return;
        }
        if (type == DeviceInfo.CommType.USB) {
            searchUsbDevices();
        } else {
            LogUtils.e("SemiLinkApi", "The method does not apply to this commType");
            this.searchListener.onError(SM_COMM_RET_INVALID_PARAM);
        }
    }

    private void searchUsbDevices() {
        ICommUsbHost commUsbHost = PaxGLComm.getInstance(appContext).createUsbHost();
        List<ICommUsbHost.IUsbDeviceInfo> usbDeviceInfoList = commUsbHost.getPeerDevice();
        LogUtils.d("SemiLinkApi", "processSearchUsbDevice, usbDeviceInfoList=" + usbDeviceInfoList);

        // With no peer devices, the listener gets onFinished without any onDiscovered.
        if (null == usbDeviceInfoList || usbDeviceInfoList.isEmpty()) {
            if (searchListener != null) {
                searchListener.onFinished();
            }
        } else {
            LogUtils.d("SemiLinkApi", "processSearchUsbDevice, size=" + usbDeviceInfoList.size());
            for (int i=0; i<usbDeviceInfoList.size(); i++) {
                ICommUsbHost.IUsbDeviceInfo usbDeviceInfo = usbDeviceInfoList.get(i);
                // Entries that are null, or for which isPaxDevice() is false, produce no
                // DeviceInfo. They still count toward the last-index test below.
                if (usbDeviceInfo != null && usbDeviceInfo.isPaxDevice()) {
                    UsbDevice usbDevice = usbDeviceInfo.getDevice();
                    if (usbDevice != null) {
                        DeviceInfo deviceObj = new DeviceInfo();
                        deviceObj.setCommType(DeviceInfo.CommType.USB);
                        deviceObj.setProductId(usbDevice.getProductId());
                        deviceObj.setVendorId(usbDevice.getVendorId());
                        // Uses the USB product name when it is present, otherwise falls back to
                        // getDeviceName().
                        if (!TextUtils.isEmpty(usbDevice.getProductName())) {
                            deviceObj.setDeviceName(usbDevice.getProductName());
                            LogUtils.d("SemiLinkApi", "productName:"+ usbDevice.getProductName() + ", SN:" + usbDevice.getSerialNumber());
                        } else {
                            deviceObj.setDeviceName(usbDevice.getDeviceName());
                        }
                        //return device id to onDiscovered
                        deviceObj.setIdentifier(String.valueOf(usbDevice.getDeviceId()));
                        if (searchListener != null) {
                            searchListener.onDiscovered(deviceObj);
                        }
                    }
                }

                // onFinished fires once, after the last index, even if that entry was skipped.
                // With 3 entries, any matches get onDiscovered at i = 0..2, and onFinished follows
                // at i = 2.
                if (i == usbDeviceInfoList.size() - 1) {
                    if (searchListener != null) {
                        searchListener.onFinished();
                    }
                }
            }
        }
    }

    /**
     * Enumerates the USB devices again and matches by identifier. The identifier is the decimal
     * device id that searchUsbDevices stored, for example "1003" matches getDeviceId() == 1003.
     */
    private int connectUsb(DeviceInfo targetDevice) {
        if ((targetDevice == null) || targetDevice.getIdentifier() == null || TextUtils.isEmpty(targetDevice.getIdentifier())){
            return SM_COMM_RET_INVALID_PARAM;
        }
        UsbDevice usbDevice = null;
        LogUtils.d("target device:" +  targetDevice.getDeviceName() + ",id:" + targetDevice.getIdentifier());
        ICommUsbHost commUsbHost = PaxGLComm.getInstance(appContext.getApplicationContext()).createUsbHost();
        List<ICommUsbHost.IUsbDeviceInfo> paxDeviceList = commUsbHost.getPeerDevice();
        if (paxDeviceList == null || paxDeviceList.isEmpty()) {
            return SM_COMM_RET_DEVICE_NOT_AVAILABLE;
        }

        for (ICommUsbHost.IUsbDeviceInfo paxDevice : paxDeviceList) {
            UsbDevice peerDevice = paxDevice.getDevice();
            if (peerDevice == null) {
                continue;
            }

            // A device must pass isPaxDevice() and have an equal id; the first match wins.
            if (paxDevice.isPaxDevice() && TextUtils.equals(targetDevice.getIdentifier(),String.valueOf(peerDevice.getDeviceId()))) {
                usbDevice = peerDevice;
                break;
            }
        }

        if (usbDevice == null) {
            return SM_COMM_RET_DEVICE_NOT_AVAILABLE;
        }
        commUsbHost.setUsbDevice(usbDevice, null, 0);

        LogUtils.d("connectUSB: start paxDevice = " + usbDevice);
        // comm and deviceInfo are assigned before connect() is tried. They remain set if it fails,
        // and isCommConnected then returns false only because comm does not report CONNECTED.
        this.comm = commUsbHost;
        // Allows 20 000 ms for the connect attempt.
        comm.setConnectTimeout(20 * 1000);
        this.deviceInfo = targetDevice;
        try {
            LogUtils.d("SemiLinkApi", "connectUSB: connect start, " + usbDevice.getDeviceId());
            this.comm.connect();
            setTransStatus(ETransStatus.IDLE);
            LogUtils.d("SemiLinkApi", "connectUSB: connect success!");
        } catch (CommException e) {
            LogUtils.e("SemiLinkApi", e);
            return SM_COMM_RET_CONNECT_ERR;
        }
        return SM_RET_OK;

    }

    /**
     * Needs both the attr string and the file-descriptor path. The path must exist on the file
     * system, otherwise the result is SM_COMM_RET_DEVICE_NOT_AVAILABLE.
     */
    private int connectSerialPort(DeviceInfo targetDevice) {
        if ((targetDevice == null) || TextUtils.isEmpty(targetDevice.getAttr()) || TextUtils.isEmpty(targetDevice.getFileDescriptor())){
            return SM_COMM_RET_INVALID_PARAM;
        }

        String fileDescriptor = targetDevice.getFileDescriptor();
        String attr = targetDevice.getAttr();
        LogUtils.d("connectSerialPort, fileDescriptor:" + fileDescriptor + ",attr:" + attr);
        if (!new File(fileDescriptor).exists()) {
            return SM_COMM_RET_DEVICE_NOT_AVAILABLE;
        }
        // comm is replaced before connecting. Unlike the USB path, deviceInfo is updated only
        // after connect succeeds.
        this.comm = PaxGLComm.getInstance(appContext.getApplicationContext()).createSerialPort(fileDescriptor, attr);
        comm.setConnectTimeout(20 * 1000);
        try {
            LogUtils.d("connect serial port: connect = ");
            comm.connect();
            this.deviceInfo = targetDevice;
            setTransStatus(ETransStatus.IDLE);
            LogUtils.d("connect serial port: connect success ");
        } catch (CommException e) {
            LogUtils.e("connect serial port error:" + e.getErrMsg());
            return SM_COMM_RET_CONNECT_ERR;
        }
        return SM_RET_OK;
    }

    /**
     * Dispatches on the device's CommType. Any type other than USB or SERIAL_PORT returns
     * SM_COMM_RET_CONNECT_ERR.
     */
    public int connect(DeviceInfo device) {
        switch (device.getCommType()) {
            case USB:
                return connectUsb(device);
            case SERIAL_PORT:
                return connectSerialPort(device);
            default:
                break;
        }
        return SM_COMM_RET_CONNECT_ERR;
    }

    /**
     * True only when a device has been recorded and the comm for its type reports
     * EConnectStatus.CONNECTED.
     */
    private boolean isCommConnected() {
        if (deviceInfo == null) {
            return false;
        }
        return isConnectedOfType(deviceInfo.getCommType());
    }

    /**
     * Any type other than USB or SERIAL_PORT yields false. When called from isCommConnected, the
     * type comparison always matches, since both sides come from deviceInfo.
     */
    private boolean isConnectedOfType(DeviceInfo.CommType commType) {
        boolean isConnected = false;
        if (commType == null) {
            return false;
        }
        if (deviceInfo == null) {
            return false;
        }
        if (deviceInfo.getCommType() != commType) {
            return false;
        }
        switch (commType) {
            case USB:
            case SERIAL_PORT:
                isConnected = comm != null && comm.getConnectStatus() == IComm.EConnectStatus.CONNECTED;
                break;
        }
        return isConnected;
    }

    /**
     * Rejects a new request while transStatus is PROCESSING, reporting
     * SM_COMM_RET_NOT_IN_PROCESSING. The check is made without holding the monitor;
     * executeTransaction itself is synchronized.
     */
    public <T> void doTransaction(BaseSemiRequest<T> baseSemiRequest, final int timeoutSeconds, final ITransListener transListener) {
        if (transStatus == ETransStatus.PROCESSING) {
            transListener.onResponseFailure(SM_COMM_RET_NOT_IN_PROCESSING);
            LogUtils.i("SemiLinkApi", "The existing task is executing, and the request of other tasks is rejected");
        } else {
            executeTransaction(baseSemiRequest, timeoutSeconds, transListener);
        }
    }

    /**
     * Synchronized with sync, so only one of them runs at a time on this instance. cancelTrans is
     * not synchronized, which lets it run while a transaction is blocked in receive. All outcomes
     * reach the listener on the calling thread before this method returns.
     */
    public synchronized  <T> void executeTransaction(BaseSemiRequest<T> baseSemiRequest, final int timeoutSeconds, final ITransListener transListener) {
        // A timeout of 0 is rejected; other values pass through unchanged.
        if (baseSemiRequest == null || timeoutSeconds == 0) {
            LogUtils.e("SemiLinkApi", "param error");
            transListener.onResponseFailure(SM_COMM_RET_INVALID_PARAM);
            return;
        }

        if (!isCommConnected()) {
            transListener.onResponseFailure(SM_COMM_RET_NOT_CONNECT);
            return;
        }
        String json = null;

        try {
            // If serialization throws, json stays null and the request fails below with
            // SM_COMM_RET_INVALID_PARAM.
            json = JsonUtils.toJson(baseSemiRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }

        LogUtils.d("SemiLinkApi", "processSendTransData,javeBeanToJSONString = " + json);
        // getBytes() encodes with the platform default charset.
        byte[] transData = json==null?null:json.getBytes();
        if(transData==null || transData.length == 0) {
            transListener.onResponseFailure(SM_COMM_RET_INVALID_PARAM);
        } else {
            // Adds 5 s to the receive wait: timeoutSeconds = 60 gives (60 + 5) * 1000 = 65 000 ms.
            sendTransData(transData, (timeoutSeconds + 5)*1000, transListener);
        }
    }

    private void sendTransData(byte[] transData, int timeoutMilliSeconds, ITransListener transListener) {
        // The send timeout is fixed at 30 000 ms, whatever timeoutSeconds was.
        int sendRet = SemiTransmitHelper.send(comm, commProtocol, transData, 30 * 1000);
        LogUtils.d("SemiLinkApi", "processSendTransData,ret = " + sendRet);
        if (SM_RET_OK == sendRet) {
            // PROCESSING is set only after the send succeeds. This window is the only one in which
            // cancelTrans will send a cancel packet.
            setTransStatus(ETransStatus.PROCESSING);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int processRet = SemiTransmitHelper.receive(comm, commProtocol, timeoutMilliSeconds, baos);
            // Returns to IDLE before the listener is called, so a callback can start the next
            // transaction.
            setTransStatus(ETransStatus.IDLE);
            LogUtils.i("SemiLinkApi", "recv ret = " + processRet);
            if (SM_RET_OK == processRet) {
                transListener.onResponseSuccess(new String(baos.toByteArray()));
            } else {
                transListener.onResponseFailure(processRet);
            }
        } else {
            setTransStatus(ETransStatus.IDLE);
            transListener.onResponseFailure(sendRet);
        }
    }

    /**
     * Requires a live connection. cancelRecv runs first so that any pending receive is released
     * before the link closes. comm and deviceInfo are cleared even when a CommException is thrown,
     * so the instance reads as not connected afterwards. getTransStatus then reports NOT_CONNECT
     * whatever transStatus holds.
     */
    public int disconnect() {
        if (!isCommConnected()) {
            LogUtils.d("disconnect, not connect");
            return SM_COMM_RET_NOT_CONNECT;
        }
        if (comm != null) {    // cancel pending receive and disconnect
            try {
                comm.cancelRecv();
                comm.disconnect();
                comm = null;
                deviceInfo = null;
            } catch (CommException e) {
                LogUtils.d("SemiLinkApi", "reset failed:" + e.getErrCode());
                comm = null;
                deviceInfo = null;
                return SM_COMM_RET_DISCONNECT_ERR;
            }
        }
        return SM_RET_OK;
    }

    /**
     * Sends a protocol cancel packet while a transaction is waiting for its reply on another
     * thread. Calls are spaced at least 3 s apart: after a successful cancel at t = 10 000 ms, a
     * call at 11 500 ms gets SM_COMM_RET_CANCEL_TOO_OFTEN (1 500 < 3 000), while a call at 13 000
     * ms proceeds.
     */
    public int cancelTrans() {
        if (!isCommConnected()) {
            return SM_COMM_RET_NOT_CONNECT;
        }

        if (transLock.tryLock()) {
            try {
                if (ETransStatus.PROCESSING != transStatus) {
                    LogUtils.d("There is no current command");
                    return SM_COMM_RET_NOT_IN_PROCESSING;
                }
                long currentTimeMillis = System.currentTimeMillis();
                if (currentTimeMillis - lastCancelTime < 3 * 1000) {
                    LogUtils.d("CANCEL TOO OFTEN");
                    return SM_COMM_RET_CANCEL_TOO_OFTEN;
                }
                if (commProtocol == null) {
                    return ERR_PROTO_CANCEL;
                }
                try {
                    // Short 100 ms send timeout for the cancel packet. The next transaction's
                    // SemiTransmitHelper.send sets the send timeout again.
                    comm.setSendTimeout(100);
                    LogUtils.d("cancelTrans start");
                    commProtocol.sendCancelPack();
                    LogUtils.d("cancelTrans success");
                    // The timestamp is updated only after a successful send, so a failed cancel
                    // does not hold back the next attempt.
                    lastCancelTime = currentTimeMillis;
                    LogUtils.d("lastCancelTime = " + lastCancelTime);
                } catch (EcrProtocolException e) {
                    LogUtils.e("SemiLinkApi", "cancelTrans,error:" + e);
                    return e.getExceptionCode();
                }
            } finally {
                transLock.unlock();
            }

        } else {
            LogUtils.d("CANCEL TOO OFTEN");
            return SM_COMM_RET_CANCEL_TOO_OFTEN;
        }

        return SM_RET_OK;
    }

    /**
     * Sends the protocol sync with a 100 ms send timeout and a 500 ms receive timeout, which
     * remain on comm afterwards. Because it is synchronized, it waits for any running
     * executeTransaction to finish.
     */
    public synchronized int sync() {
        if (!isCommConnected()) {
            return SM_COMM_RET_NOT_CONNECT;
        }
        if (commProtocol != null) {
            try {
                comm.setSendTimeout(100);
                comm.setRecvTimeout(500);
                LogUtils.d("sync start");
                commProtocol.synWithSlave();
                LogUtils.d("sync success");

            } catch (EcrProtocolException e) {
                LogUtils.e("SemiLinkApi", "sync,error:" + e);
                return e.getExceptionCode();
            }
        } else {
            return ERR_PROTO_CANCEL;
        }
        return SM_RET_OK;
    }

    private void setTransStatus(ETransStatus transStatus) {
        this.transStatus = transStatus;
        LogUtils.i("SemiLinkApi", "trans status - " + transStatus);
    }

    /**
     * Reports NOT_CONNECT whenever isCommConnected is false; otherwise reports the stored status.
     */
    public ETransStatus getTransStatus() {
        if (!isCommConnected()) {
            return ETransStatus.NOT_CONNECT;
        }
        return transStatus;
    }
}
