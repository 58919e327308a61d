/*
 * Drives one USB device from the Android host side. getUsbDevList wraps each attached device in a
 * UsbDevInfo, and a device-selection method or connect itself stores a device and interface in
 * currentDevInfo. connect then obtains permission, claims the interface and opens one of two
 * singleton channels, PosVcomChannel or UsbBulkChannel2, which send, recv, recvNonBlocking, reset
 * and isConnected pick again on each call through usesPosvcomProtocol. connect, send, recv,
 * recvNonBlocking and the selection methods synchronize on this instance, while disconnect,
 * cancelRecv and reset clear the receiving flag without the lock so a blocked recv leaves its loop
 * and frees the monitor. A detach receiver registered by connect calls disconnect when the current
 * device is unplugged.
 */
package com.pax.usbhost;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.pax.usbhost.exception.UsbHostException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Android USB Host API,based on Android official library android.jar.
 *
 * 本类目前支持两种模式下的设备通信：<br>
 * 1）CDC模式：根据USB通用CDC协议进行通信；<br>
 * 2）PosVcom模式：通过厂商专用接口使用PosVcom协议进行通信；<br>
 * 注意，Daemon模式已废弃。<br>
 */
public class UsbHost {
    /** log label */
    private static final String TAG = "UsbHost";
    /** 设备VID，老的未注册的VID值 */
    private static final int VENDOR_ID_LEGACY = 0x1234;
    /** 设备VID，老的未注册的一个特殊VID值 */
    private static final int VENDOR_ID_ALT = 0x327;
    /** 设备VID，新的注册的VID值 */
    private static final int VENDOR_ID_REGISTERED = 0x2FB8;
    /** application context */
    private final Context context;
    /** connect timeout */
    private int connectTimeout;
    /** send data timeout */
    private int sendTimeout;
    /** receive data timeout */
    private int recvTimeout;
    /** receive broadcast for the unplugging of USB */
    private BroadcastReceiver detachReceiver;
    /** USB device info that is to be connected */
    private UsbDevInfo currentDevInfo;
    /** flag of receive */
    private boolean receiving;

    /**
     * Daemon模式选项，默认关闭（0）.
     * 该模式已废弃。
     */
    @Deprecated
    private int daemonMode = 0;

    /**
     * UsbHost constructor.
     *
     * @param context parent application page context
     */
    public UsbHost(Context context) {
        // connectTimeout is passed to the permission request in connect, sendTimeout to each CDC
        // bulk write, and recvTimeout sets one deadline for a whole recv call rather than a limit
        // per read.
        this.context = context;
        this.connectTimeout = 20 * 1000;
        this.sendTimeout = 20 * 1000;
        this.recvTimeout = 20 * 1000;
    }

    /**
     * 获取连接动作默认超时时间.
     *
     * @return 获取超时值，单位为毫秒（milliseconds）；默认情况下返回20000毫秒。
     */
    public int getConnectTimeout() {
        return connectTimeout;
    }

    /**
     * 设置连接动作默认超时时间.
     *
     * @param connectTimeout 设置超时值，单位为毫秒（milliseconds）。
     */
    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    /**
     * 获取接收数据默认超时时间.
     *
     * @return 获取超时值，单位为毫秒（milliseconds）；默认情况下返回20000毫秒。
     */
    public int getRecvTimeout() {
        return recvTimeout;
    }

    /**
     * 设置接收数据默认超时时间.
     *
     * @param recvTimeout
     *            超时值，单位为毫秒（milliseconds）。
     */
    public void setRecvTimeout(int recvTimeout) {
        this.recvTimeout = recvTimeout;
    }

    /**
     * 获取发送数据默认超时时间.
     *
     * @return 获取超时值，单位为毫秒（milliseconds）；默认情况下返回20000毫秒。
     */
    public int getSendTimeout() {
        return sendTimeout;
    }

    /**
     * 设置发送数据默认超时时间.
     *
     * @param sendTimeout
     *            超时值，单位为毫秒（milliseconds）。
     */
    public void setSendTimeout(int sendTimeout) {
        this.sendTimeout = sendTimeout;
    }

    /**
     * 获取当前连接的USB设备信息.
     *
     * @return USB设备信息链表；没有设备时返回空。
     */
    public ArrayList<UsbDevInfo> getUsbDevList() {
        UsbHostLog.logDebug(TAG, ">>getUsbDevList");
        // Every call builds new UsbDevInfo objects, so an interface chosen on an entry of an
        // earlier list is not present on the entries returned here.
        ArrayList<UsbDevInfo> deviceList = new ArrayList<>();
        // Without the USB host feature the list comes back empty, which connect turns into
        // ERR_CONNECT.
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
            UsbHostLog.logDebug(TAG, "SUPPORT USB HOST!");
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            Map<String, UsbDevice> usbDevList = usbManager.getDeviceList();
            UsbHostLog.logDebug(TAG, "device count: " + usbDevList.size());
            for (UsbDevice device : usbDevList.values()) {
                UsbHostLog.logDebug(TAG, "###########################################");
                UsbHostLog.logDebug(TAG, "" + device);
                UsbHostLog.logDebug(TAG, "###########################################");
                deviceList.add(new UsbDevInfo(device));
            }
        } else {
            UsbHostLog.logError(TAG, "NOT SUPPORT USB HOST!");
        }
        return deviceList;
    }

    /**
     * 设定指定的USB设备，作为当前连接的设备。（用户作为USB Host，连接外部USB设备的场景）.<br>
     * 该方法通常在用户要连接非Android设备时使用，用于根据VID/PID自主选择连接的设备，以及根据收发数据需要进行自主选择接口。
     *
     * @param usbDevInfo 想要进行连接的USB设备实体
     * @param usbInterfaceIndex 连接设备时，使用的接口索引号，该索引号范围应该在 usbDevInfo.getInterfaceList().size()范围内。
     * @return true - 操作成功；false - 操作失败。
     */
    public synchronized boolean setUsbDevTobeConnected(UsbDevInfo usbDevInfo,
            int usbInterfaceIndex) {
        UsbHostLog.logDebug(TAG, ">>setUsbDevTobeConnected");
        // On a null object, an empty filtered interface list or an index outside the list, false
        // is returned and currentDevInfo is left unchanged; with two listed interfaces only 0 and
        // 1 are accepted.
        if (usbDevInfo == null) {
            UsbHostLog.logError(TAG, "Parameter usbDevInfo == null");
            return false;
        }
        if (usbDevInfo.interfaces.isEmpty()) {
            UsbHostLog.logError(TAG, "Parameter usbDevInfo.interfaceList count == 0");
            return false;
        }
        UsbHostLog.logDebug(TAG, ">>setUsbDevTobeConnected usbDevInfo: " + usbDevInfo.describe());
        UsbHostLog.logDebug(TAG, ">>setUsbDevTobeConnected usbInterfaceIndex: "
                + usbInterfaceIndex);
        int size = usbDevInfo.interfaces.size();
        if (usbInterfaceIndex < 0 || usbInterfaceIndex >= size) {
            UsbHostLog.logError(TAG, "setUsbDevTobeConnected failed, usbInterface not found");
            return false;
        } else {
            // The interface is stored on the caller's own object, which becomes currentDevInfo, so
            // connect skips its own selection and claims this interface.
            currentDevInfo = usbDevInfo;
            usbDevInfo.usbInterface = usbDevInfo.interfaces.get(usbInterfaceIndex);
            UsbHostLog.logDebug(TAG, "Set usbInterface: " + currentDevInfo.usbInterface);
            return true;
        }
    }


    /**
     * 设定指定的USB设备，作为当前连接的设备。<br>
     * 该方法不推荐使用，请使用功能一致的 setUsbDevTobeConnected(UsbDevInfo usbDevInfo, int usbInterfaceIndex)方法替代。
     *
     * @param device
     *            USB设备实体，用户可以在getUsbDevList()返回的链表中进行选择；
     * @param usbInterface
     *            要使用的USB接口；
     * @param endPointXferType
     *            端点传输类型，仅记录在日志中。
     */
    @Deprecated
    public synchronized void setUsbDevTobeConnected(UsbDevice device, UsbInterface usbInterface,
            int endPointXferType) {
        UsbHostLog.logDebug(TAG, ">>setUsbDevTobeConnected");
        UsbHostLog.logDebug(TAG, ">>setUsbDevTobeConnected device: " + device);
        UsbHostLog.logDebug(TAG, ">>setUsbDevTobeConnected interface: " + usbInterface);
        UsbHostLog.logDebug(TAG, ">>setUsbDevTobeConnected endPointXferType: " + endPointXferType);
        // Unlike the index-based variant, the device is matched by UsbDevice.equals against a
        // freshly built list. The interface is stored without being checked against that entry's
        // filtered list, and when nothing matches the method returns with currentDevInfo
        // unchanged.
        if (device == null) {
            UsbHostLog.logError(TAG, "Parameter device == null");
            return;
        }
        List<UsbDevInfo> usbDevList = getUsbDevList();
        for (int i = 0; i < usbDevList.size(); i++) {
            UsbHostLog.logDebug(TAG, "Try device index " + i);
            UsbDevInfo usbDevInfo = usbDevList.get(i);
            if (usbDevInfo.device.equals(device)) {
                UsbHostLog.logDebug(TAG, "device " + i + " match");
                currentDevInfo = usbDevInfo;
                // A null usbInterface here leaves interface selection to connect.
                usbDevInfo.usbInterface = usbInterface;
                return;
            }
            UsbHostLog.logError(TAG, "device " + i + " mismatch, continue");
        }
    }

    /**
     * 针对Android设备设定USB连接.
     * 从设备的CDC接口中按端口号选择要连接的接口。<br>
     *
     * @param usbDevInfo 想要进行连接的USB设备实体
     * @param portType 指定连接的端口顺序号（一般与端口号一致）。
     * @return true - 操作成功；false - 操作失败。
     */
    public synchronized boolean setUsbDevTobeConnected4Android(UsbDevInfo usbDevInfo, int portType) {
        UsbHostLog.logDebug(TAG, ">>setUsbDevTobeConnected4Android");
        if (usbDevInfo == null) {
            UsbHostLog.logError(TAG, "Parameter usbDevInfo == null");
            return false;
        }
        if (usbDevInfo.interfaces.isEmpty()) {
            UsbHostLog.logError(TAG, "Parameter usbDevInfo.interfaceList count == 0");
            return false;
        }
        UsbHostLog.logDebug(TAG, ">>setUsbDevTobeConnected4Android usbDevInfo: " + usbDevInfo.describe());
        UsbHostLog.logDebug(TAG, ">>setUsbDevTobeConnected4Android portType: " + portType);
        // currentDevInfo is replaced before the product ID is checked, so a later false return
        // still leaves this device selected.
        currentDevInfo = usbDevInfo;

        int productId = currentDevInfo.getDevice().getProductId();
        UsbHostLog.logDebug(TAG, "pid = 0x" + Integer.toHexString(productId));
        // Product ID 0x2013 gives family 2 and model 3, and 0x5A01 gives family 5 and model 1. Any
        // family other than 2 or 5 returns false.
        int family = (productId >>> 12) & 0xF;
        int model = (productId) & 0xF;
        if(family == 2||family==5)
        {
            //认为Android设备，论证启动Acm接口
        }else {
            UsbHostLog.logError(TAG, "Not Android device");
            return false;
        }
        // Only CDC data interfaces count as ports, in device order. If the filtered list holds
        // 0xFF-class interfaces instead, this list is empty and every port lookup below fails.
        List<UsbInterface> acmInterfaces = new ArrayList<>();
        for (UsbInterface inter : usbDevInfo.interfaces) {
            int interfaceClass = inter.getInterfaceClass();
            if(interfaceClass == UsbConstants.USB_CLASS_CDC_DATA) {
                UsbHostLog.logDebug(TAG, "CDC interface, class = " + interfaceClass);
                acmInterfaces.add(inter);
            } else {
                UsbHostLog.logDebug(TAG, "NON-CDC interface, class = " + interfaceClass);
            }
        }

        int cdcInterfaceCount = acmInterfaces.size();
        UsbHostLog.logDebug(TAG, "CDC interface count: " + cdcInterfaceCount);
        for (int i = 0; i < cdcInterfaceCount; i++) {
            UsbInterface acmInterface = acmInterfaces.get(i);
            UsbHostLog.logDebug(TAG, "CDC usbInterface " + i + " : " + acmInterface);
        }

        // For family 2 with model 3 or 0xF, ports 0 and 2 map to the first and second CDC data
        // interface. Family 5 with model 0 or 1 maps ports 1 and 2 the same way. Any other port,
        // or too few interfaces, returns false.
        if(family == 0x2 && (model == 0x3 || model == 0xF)) {
            if(portType == 0&&!acmInterfaces.isEmpty()){//port 0
                currentDevInfo.usbInterface = acmInterfaces.get(0);
                UsbHostLog.logDebug(TAG, "Set usbInterface: " + currentDevInfo.usbInterface);
            } else if(portType == 2 && acmInterfaces.size() >=2) {//port 2
                currentDevInfo.usbInterface = acmInterfaces.get(1);
                UsbHostLog.logDebug(TAG, "Set usbInterface: " + currentDevInfo.usbInterface);
            } else {
                UsbHostLog.logError(TAG, "acm" + portType + " not found");
                return false;
            }
        }else if(family == 0x5 && (model == 0x0 || model == 0x1)) {
            if(portType == 1&&!acmInterfaces.isEmpty()){//port 1
                currentDevInfo.usbInterface = acmInterfaces.get(0);
                UsbHostLog.logDebug(TAG, "Set usbInterface: " + currentDevInfo.usbInterface);
            } else if(portType == 2 && acmInterfaces.size() >=2) {//port 2
                currentDevInfo.usbInterface = acmInterfaces.get(1);
                UsbHostLog.logDebug(TAG, "Set usbInterface: " + currentDevInfo.usbInterface);
            } else {
                UsbHostLog.logError(TAG, "acm" + portType + " not found");
                return false;
            }
        }else if(portType<cdcInterfaceCount){
            currentDevInfo.usbInterface = acmInterfaces.get(portType);
            UsbHostLog.logDebug(TAG, "Set usbInterface: " + currentDevInfo.usbInterface);
        } else {
            UsbHostLog.logError(TAG, "setUsbDevTobeConnected4Android failed");
            return false;
        }
        return true;
    }

    /**
     * 设置Daemon模式参数.
     *
     * 本模式已废弃。
     * @param enabled true - 启用Daemon模式；false - 停用Daemon模式，即使用CDC模式。
     */
    @Deprecated
    public void setPaxDaemonMode(boolean enabled) {
        UsbHostLog.logDebug(TAG, ">>setPaxDaemonMode:" + enabled);
        // When connect chooses the interface itself, it passes this value as the port number or
        // interface index, so enabling it selects 1 instead of 0.
        this.daemonMode = enabled ? 1 : 0;
    }

    /**
     * 连接设备.
     *
     * @throws UsbHostException 连接失败时抛出。
     */
    public synchronized void connect() throws UsbHostException {
        UsbHostLog.logDebug(TAG, ">>connect timeout=" + getConnectTimeout());
        // With no device chosen, the first first-party device in the list is taken, or the first
        // device when there is none.
        if (currentDevInfo == null) {
            UsbHostLog.logDebug(TAG, "Use default settings");
            List<UsbDevInfo> usbDevList = getUsbDevList();
            if (usbDevList.isEmpty()) {
                UsbHostLog.logError(TAG, "UsbDevInfo count : 0");
                throw new UsbHostException(UsbHostException.ERR_CONNECT);
            }
            currentDevInfo = usbDevList.get(0);
            // 优先使用本厂设备
            for (UsbDevInfo devInfo : usbDevList) {
                if (devInfo.firstPartyDevice == true) {
                    currentDevInfo = devInfo;
                    break;
                }
            }
        }
        // A null interface means none was chosen or disconnect released it. The saved device is
        // then looked for by name in a fresh enumeration; a match keeps the existing
        // currentDevInfo object, and no match repeats the default choice on the new list.
        if (currentDevInfo.usbInterface == null) {
            final String deviceName = currentDevInfo.device.getDeviceName();
            UsbHostLog.logDebug(TAG, "device name: " + deviceName);
            final List<UsbDevInfo> usbDevList = getUsbDevList();
            if (usbDevList.isEmpty()) {
                UsbHostLog.logError(TAG, "UsbDevInfo count : 0");
                throw new UsbHostException(UsbHostException.ERR_CONNECT);
            }
            int idx;
            for (idx = 0; idx < usbDevList.size(); ++idx) {
                final UsbDevInfo usbDevInfo = usbDevList.get(idx);
                if (usbDevInfo.device.getDeviceName().equals(deviceName)) {
                    break;
                }
            }
            if (idx == usbDevList.size()) {
                // 原来的设备已经找不到，尝试设置一个默认设备
                UsbHostLog.logError(TAG, "device " + deviceName + " not found");
                currentDevInfo = usbDevList.get(0);
                // 优先使用本厂设备
                for (UsbDevInfo devInfo : usbDevList) {
                    if (devInfo.firstPartyDevice == true) {
                        currentDevInfo = devInfo;
                        break;
                    }
                }
            }

            // 根据更新后的信息，设置连接接口
            int productId = currentDevInfo.device.getProductId();
            // Family 2 or 5 in the product ID (0x2013 gives 2) takes the port-based selection, and
            // any other family takes the index-based one. Both receive daemonMode, and a false
            // return becomes ERR_CONNECT.
            int deviceType =(productId >>> 12) & 0xF;
            if(deviceType == 2||deviceType==5)
            {
                //认为Android设备，论证启动Acm接口
                if(!setUsbDevTobeConnected4Android(currentDevInfo, daemonMode)){
                    throw new UsbHostException(UsbHostException.ERR_CONNECT);
                }
            } else {
                if (!setUsbDevTobeConnected(currentDevInfo, daemonMode)) {
                    throw new UsbHostException(UsbHostException.ERR_CONNECT);
                }
            }

        }

        // A negative result from the permission request aborts before the device is opened,
        // because opening it requires that permission.
        if (UsbDeviceHelper.requestUsbPermission(context, currentDevInfo.device,
                connectTimeout) < 0) {
            UsbHostLog.logError(TAG, "requestPermission error");
            throw new UsbHostException(UsbHostException.ERR_CONNECT);
        }
        // openAndClaim returns null on failure. The connection is kept on currentDevInfo so that
        // disconnect can release the interface and close it.
        currentDevInfo.connection = UsbDeviceHelper.openAndClaim(context, currentDevInfo.device,
                currentDevInfo.usbInterface);
        if (currentDevInfo.connection == null) {
            UsbHostLog.logError(TAG, "claimInterface error");
            throw new UsbHostException(UsbHostException.ERR_CONNECT);
        }
        // Both endpoint slots must be filled. Slots 0 and 1 reach the channel as its first and
        // second endpoint, in that order.
        UsbEndpoint[] endpoints = UsbDeviceHelper.findEndpoints(currentDevInfo.usbInterface);
        if (endpoints[0] == null || endpoints[1] == null) {
            UsbHostLog.logError(TAG, "findEndpoints error");
            throw new UsbHostException(UsbHostException.ERR_CONNECT);
        }
        // The channel is chosen by the same test that send, recv and reset use, so they reach the
        // singleton opened here.
        if (currentDevInfo.usesPosvcomProtocol()) {
            PosVcomChannel usbChannel = PosVcomChannel.getInstance();
            usbChannel.open(currentDevInfo.connection, endpoints[0], endpoints[1]);
        } else {
            UsbBulkChannel2 usbChannel = UsbBulkChannel2.getInstance();
            usbChannel.open(currentDevInfo.connection, endpoints[0], endpoints[1]);
        }
        // A receiver is registered only when none exists, so repeated connects without a
        // disconnect keep one registration.
        registerDetachReceiver();
        UsbHostLog.logDebug(TAG, ">connect success");
    }

    /**
     * 断开已连接设备.
     *
     * 注意，如果此时有线程还处于阻塞接收状态，则该线程的接收将以异常中止。<br>
     */
    public void disconnect() {
        UsbHostLog.logDebug(TAG, ">>disconnect");
        // The flag is cleared before the lock is taken: a recv that holds the monitor sees it on
        // its next pass, throws ERR_CANCEL and releases the lock so this block can run.
        receiving = false;
        synchronized (this) {
            UsbHostLog.logDebug(TAG, ">disconnect");
            if (currentDevInfo != null) {
                if (currentDevInfo.connection != null) {
                    if (currentDevInfo.usbInterface != null) {
                        UsbHostLog.logDebug(TAG, ">>device connection: "
                                + currentDevInfo.connection);
                        // Nulling usbInterface makes isConnected false and makes the next connect
                        // choose an interface again. currentDevInfo is kept so that connect can
                        // find the same device by name, and both channel singletons are closed
                        // whichever was in use.
                        currentDevInfo.connection.releaseInterface(currentDevInfo.usbInterface);
                        currentDevInfo.usbInterface = null;
                        UsbHostLog.logDebug(TAG, "release interface");
                    }
                    currentDevInfo.connection.close();
                }
                PosVcomChannel.getInstance().close();
                UsbBulkChannel2.getInstance().close();
                UsbHostLog.logDebug(TAG, "device connection has been closed");
            }
            // Nulling the field lets the next connect register a new receiver.
            if (detachReceiver != null) {
                context.unregisterReceiver(detachReceiver);
                detachReceiver = null;
            }
        }
    }

    /**
     * 当前是否已连接了USB设备.
     *
     * @return true - 已连接；false - 未连接。
     */
    public boolean isConnected() {
        // Without a device and a selected interface this is false. Otherwise it is the open flag
        // of the channel that usesPosvcomProtocol picks.
        if (currentDevInfo == null || currentDevInfo.usbInterface == null) {
            return false;
        }

        if (currentDevInfo.usesPosvcomProtocol()) {
            PosVcomChannel usbChannel = PosVcomChannel.getInstance();
            return usbChannel.isOpen();
        } else {
            UsbBulkChannel2 usbChannel = UsbBulkChannel2.getInstance();
            return usbChannel.isOpen();
        }
    }

    /**
     * 注册广播监听器，用于监听当前连接设备断开的事件.
     * 如果当前连接的设备断开，则调用disconnect()。
     */
    private void registerDetachReceiver() {
        if (detachReceiver == null) {
            detachReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Broadcasts without a device extra are ignored. Only a device that matches
                    // the current one in id, name, vendor ID and product ID triggers disconnect.
                    final String action = intent.getAction();
                    final UsbDevice device = intent.getParcelableExtra(
                            UsbManager.EXTRA_DEVICE);
                    if (device != null) {
                        if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                            UsbHostLog.logWarn(TAG, ">>ACTION_USB_DEVICE_DETACHED");
                            if (device.getDeviceId() == currentDevInfo.device.getDeviceId()
                                    && device.getDeviceName().equals(
                                    currentDevInfo.device.getDeviceName())
                                    && device.getVendorId() == currentDevInfo.device.getVendorId()
                                    && device.getProductId() == currentDevInfo.device
                                    .getProductId()) {
                                UsbHostLog.logWarn(TAG, ">>call disconnect");
                                // disconnect clears the receiving flag before waiting for the
                                // lock, so a running recv ends with ERR_CANCEL and a running send
                                // completes first.
                                disconnect();
                            }
                        }
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            context.registerReceiver(detachReceiver, filter);
        }
    }

    /**
     * 发送数据到已连接的USB设备.
     *
     * @param buf send buffer
     * @throws UsbHostException 未连接时抛出。
     */
    public synchronized void send(byte[] buf) throws UsbHostException {
        UsbHostLog.logDebug(TAG, ">>send, timeout=" + sendTimeout);
        // A null or empty buffer returns at once without checking the connection, so it does not
        // throw.
        if (buf == null || buf.length == 0) {
            UsbHostLog.logDebug(TAG, "no data, noting to do");
        } else {
            int ret;
            if (!isConnected()) {
                UsbHostLog.logError(TAG, "send error - not connected");
                throw new UsbHostException(UsbHostException.ERR_SEND);
            }
            // PosVcomChannel.write takes no timeout, while the CDC path passes sendTimeout. A
            // negative result from either becomes ERR_SEND; zero or more is only logged.
            if (currentDevInfo.usesPosvcomProtocol()) {
                UsbHostLog.logDebug(TAG, ">>posvcom send");
                ret = PosVcomChannel.getInstance().write(buf, 0, buf.length);
            } else {
                UsbHostLog.logDebug(TAG, ">>cdc send: " + buf.length);
                ret = UsbBulkChannel2.getInstance().bulkWrite(buf, 0,
                        buf.length, sendTimeout);
            }
            if (ret < 0) {
                UsbHostLog.logError(TAG, "send error, ret: " + ret);
                throw new UsbHostException(UsbHostException.ERR_SEND);
            }
            UsbHostLog.logDebug(TAG, "send success, send data bytes=" + ret);
        }
    }

    /**
     * 从已连接的USB设备接收数据.
     *
     * @param expLen 期望接收到的数据长度，该长度应该大于0；<=0时直接返回一个空数组。
     * @return 接收到的有效数据，超时时其长度可能<expLen。
     * @throws UsbHostException
     *             未连接、接收错误或接收被取消时抛出异常。
     */
    public synchronized byte[] recv(int expLen) throws UsbHostException {
        UsbHostLog.logDebug(TAG, ">>recv, expLen=" + expLen + ", timeout=" + recvTimeout);
        // The connection is checked before the length, so recv(0) on a closed connection still
        // throws ERR_RECV.
        if (!isConnected()) {
            UsbHostLog.logError(TAG, "recv error - not connected");
            throw new UsbHostException(UsbHostException.ERR_RECV);
        }
        if (expLen <= 0) {
            UsbHostLog.logWarn(TAG, "expect len <=0, nothing to do");
            return new byte[0];
        }
        int alreadyRecvLen = 0;
        final byte[] data = new byte[expLen];
        // Setting the flag here discards a cancelRecv made before this call; only a cancel during
        // the loop stops it.
        receiving = true;
        // With the default 20000 ms, a read of 4 bytes followed by nothing keeps the loop retrying
        // for 20 s and then returns those 4 bytes. A recvTimeout of 0 or less skips the loop and
        // returns an empty array.
        final long finishTimeMillis =
                System.currentTimeMillis() + getRecvTimeout();
        final int minReadCount = 100;
        while (alreadyRecvLen < expLen && System.currentTimeMillis() < finishTimeMillis) {
            // Cancellation is seen only here, after the previous channel read has returned, and
            // the bytes gathered so far are dropped when this throws.
            if (!receiving) {
                UsbHostLog.logError(TAG, "recv terminated! currently recved "
                        + alreadyRecvLen);
                throw new UsbHostException(UsbHostException.ERR_CANCEL);
            }
            int recvLenRet;
            // Each pass asks only for the missing bytes, written at offset alreadyRecvLen. The
            // last argument is 200 for PosVcom and minReadCount for CDC, separate from the overall
            // deadline.
            if (currentDevInfo.usesPosvcomProtocol()) {
                int remainLen = expLen - alreadyRecvLen;
                UsbHostLog.logDebug(TAG, ">>posvcom recv, remaining data len=" + remainLen);
                recvLenRet = PosVcomChannel.getInstance()
                        .read(data, alreadyRecvLen, remainLen, 200);
            } else {
                int remainLen = expLen - alreadyRecvLen;
                UsbHostLog.logDebug(TAG, ">>cdc recv, remaining data len=" + remainLen);
                recvLenRet = UsbBulkChannel2.getInstance()
                        .read(data, alreadyRecvLen, remainLen, minReadCount);
            }
            // Only -101 aborts with ERR_RECV. Zero and other negative values are logged and
            // retried until the deadline, so expLen 10 with reads of 6, then 0, then 4 returns all
            // 10 bytes.
            if (recvLenRet <= 0) {
                if (recvLenRet == -101) {
                    UsbHostLog.logError(TAG, "recv error");
                    throw new UsbHostException(UsbHostException.ERR_RECV);
                } else {
                    UsbHostLog.logError(TAG, "recv ret: " + recvLenRet);
                }
            } else {
                alreadyRecvLen += recvLenRet;
            }
        }

        receiving = false;
        if (alreadyRecvLen > 0) {
            UsbHostLog.logDebug(TAG, "recv len=" + alreadyRecvLen);
            // A short result is copied into an array of exactly the received length, so 4 of 10
            // bytes gives a 4-byte array. A full read returns the working buffer itself.
            if (alreadyRecvLen < expLen) {
                UsbHostLog.logWarn(TAG, "recv not enough data");
                final byte[] bufRtn = new byte[alreadyRecvLen];
                System.arraycopy(data, 0, bufRtn, 0, alreadyRecvLen);
                return bufRtn;
            } else {
                return data;
            }
        } else {
            UsbHostLog.logDebug(TAG, "recv nothing");
            return new byte[0];
        }
    }

    /**
     * 从已连接的USB设备非阻塞地接收当前已缓存的数据.
     *
     * 非阻塞，不需要等待。
     *
     * @return 接收到的有效数据，可能是空数组。
     * @throws UsbHostException
     *             未连接或连接已关闭时抛出异常。
     */
    public synchronized byte[] recvNonBlocking() throws UsbHostException {
        UsbHostLog.logDebug(TAG, ">>recvNonBlocking");
        if (!isConnected()) {
            UsbHostLog.logDebug(TAG, "recvNonBlocking - not connected");
            throw new UsbHostException(UsbHostException.ERR_RECV);
        }

        byte[] buf;
        // Whatever the chosen channel already holds is returned, possibly empty. A null result is
        // treated as a closed channel.
        if (currentDevInfo.usesPosvcomProtocol()) {
            buf = PosVcomChannel.getInstance().readAll();
        } else {
            buf = UsbBulkChannel2.getInstance().readAvailable();
        }
        if (buf == null) {
            UsbHostLog.logError(TAG, "connection closed");
            throw new UsbHostException(UsbHostException.ERR_RECV);
        }
        return buf;
    }

    /**
     * 强制停止当前的阻塞接收动作.
     */
    public void cancelRecv() {
        UsbHostLog.logDebug(TAG, ">>cancelRecv");
        // No lock is taken, so this can run while recv holds the monitor; recv sees the cleared
        // flag at the start of its next pass and throws ERR_CANCEL. A call made when no recv is
        // running is undone by the next recv.
        receiving = false;
    }

    /**
     * 重置连接.
     *
     * 该方法用于释放多余的缓存数据，一般在确定接收逻辑完成后使用，比如两个独立的数据双工逻辑（来一段请求，回一段结果逻辑）。
     */
    public void reset() {
        UsbHostLog.logDebug(TAG, ">>reset");
        // The connection test runs before locking. Clearing receiving then lets a running recv
        // leave its loop and free the monitor.
        if (!isConnected()) {
            UsbHostLog.logDebug(TAG, "reset - not connected");
            return;
        }
        receiving = false;
        synchronized (this) {
            UsbHostLog.logDebug(TAG, ">reset");
            // For CDC, flushBuffer runs first. Both paths then read until a read returns empty or
            // null, discarding everything already buffered.
            if (!currentDevInfo.usesPosvcomProtocol()) {
                UsbBulkChannel2.getInstance().flushBuffer();
            }
            byte[] buf;
            do {
                if (currentDevInfo.usesPosvcomProtocol()) {
                    buf = PosVcomChannel.getInstance().readAll();
                } else {
                    buf = UsbBulkChannel2.getInstance().readAvailable();
                }
            }
            while (buf != null && buf.length != 0);
            UsbHostLog.logDebug(TAG, "clear cache buffer success");
        }
    }

    /**
     * USB设备信息<br>
     */
    public static class UsbDevInfo {
        /** 当前连接的USB Device对象 */
        private UsbDevice device;
        /** 当前连接的Device的所有接口 */
        private final ArrayList<UsbInterface> interfaces;
        /** 当前连接的接口对象 */
        private UsbInterface usbInterface;
        /** 当前的连接对象 */
        private UsbDeviceConnection connection;

        /**
         * 是否本厂设备：true - 是；false - 否，即第三方设备.
         */
        private final boolean firstPartyDevice;

        /**
         * Instances come only from getUsbDevList. The first-party flag is set when the vendor ID
         * equals any of the three vendor constants, and the interface list is filtered once here.
         */
        private UsbDevInfo(UsbDevice device) {
            this.device = device;
            this.firstPartyDevice = device.getVendorId() == VENDOR_ID_LEGACY
                    || device.getVendorId() == VENDOR_ID_ALT
                    || device.getVendorId() == VENDOR_ID_REGISTERED;
            interfaces = findInterfaces(device);
        }

        public UsbDevice getDevice() {
            return device;
        }

        /**
         * @return 是否本厂设备：true - 是；false - 否，即第三方设备.
         */
        public boolean isPaxDevice() {
            return firstPartyDevice;
        }

        /**
         * true if device uses posvcom protocol
         */
        private boolean usesPosvcomProtocol() {
            // usbInterface must be set or this throws NullPointerException. Class 0xFF is the USB
            // vendor-specific class, so only a first-party device with a vendor-specific interface
            // selected uses PosVcom.
            return firstPartyDevice && usbInterface.getInterfaceClass() == 0xFF;
        }

        /**
         * 获取该设备支持的接口链表.
         *
         * 根据设备的VID/PID，只包含PosVcom接口或CDC接口。
         *
         * @return 接口链表
         */
        public ArrayList<UsbInterface> getInterfaceList() {
            // The field itself is returned, so a caller's changes affect later selection by index.
            return interfaces;
        }

        private ArrayList<UsbInterface> findInterfaces(final UsbDevice device) {
            // The class to keep starts as 0xFF. The legacy vendor ID keeps it, the registered one
            // decides by product ID, and any other vendor ID, VENDOR_ID_ALT included, switches to
            // the CDC data class.
            int interfaceClass = 0xFF; // POSVCOM
            int vid = device.getVendorId();
            UsbHostLog.logDebug(TAG, "getVendorId = 0x" + Integer.toHexString(vid));
            if (vid == VENDOR_ID_LEGACY) {
                // 老的非注册的VID
                UsbHostLog.logDebug(TAG, "Acme traditional unregistered device - Take Posvcom protocol");
            } else if (vid == VENDOR_ID_REGISTERED) {
                // 新注册的VID，需要区分具体PID
                UsbHostLog.logDebug(TAG, "Acme new registered device");
                int pid = device.getProductId();
                UsbHostLog.logDebug(TAG, "getProductId = 0x" + Integer.toHexString(pid));
                // Product ID 0x100E gives customer 1 and model 14, so 0xFF interfaces are kept.
                // 0x2003 gives customer 2, so CDC data interfaces are kept.
                int customer = (pid >>> 12) & 0xF;
                int model = (pid) & 0xF;
                if ((customer == 0 || customer == 1) &&
                        (model == 1 || model == 11 || model == 14 || model == 15)) {
                    UsbHostLog.logDebug(TAG, "Acme new registered device - Take Posvcom protocol");
                } else {
                    UsbHostLog.logDebug(TAG, "Acme new registered device - Take CDC protocol");
                    interfaceClass = UsbConstants.USB_CLASS_CDC_DATA;
                }
            } else {
                // 第三方设备，选择CDC
                UsbHostLog.logDebug(TAG, "Other device - Take CDC protocol");
                interfaceClass = UsbConstants.USB_CLASS_CDC_DATA;
            }

            ArrayList<UsbInterface> list = new ArrayList<>();
            int count = device.getInterfaceCount();
            UsbHostLog.logDebug(TAG, "interface count: " + count);
            // Only interfaces of exactly the chosen class are kept, in device order. An empty
            // result makes both selection methods return false.
            for (int i = 0; i < count; i++) {
                UsbInterface inter = device.getInterface(i);
                UsbHostLog.logDebug(TAG, "interface " + i + " : " + inter);
                if (inter.getInterfaceClass() == interfaceClass) {
                    list.add(inter);
                    UsbHostLog.logDebug(TAG, "found one interface");
                }
            }
            return list;
        }

        /**
         * Builds multi-line text of the device, its filtered interfaces and the selected
         * interface, for debug logs.
         */
        private String describe() {
            final StringBuilder sb = new StringBuilder("current device: ");
            sb.append(device).append("\n");

            sb.append(", interface count: ").append(interfaces.size());
            for (UsbInterface inter : interfaces) {
                sb.append("\n");
                sb.append(inter.toString());
            }
            sb.append("\n");

            sb.append("current usbInterface: ").append(usbInterface);
            return sb.toString();
        }
    }

}
