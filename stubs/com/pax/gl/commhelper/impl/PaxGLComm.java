package com.pax.gl.commhelper.impl;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.ICommUsbHost;
import com.pax.gl.commhelper.exception.CommException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for PAX GL's comm factory (PAX comm SDK, not served). The USB host lists the devices of
 * Android's UsbManager and takes PAX's vendor ids as PAX devices. There is no USB wire here: a
 * device stand-in plugs its end of the cable in with {@link #plugIn(String, InetSocketAddress)}
 * (a loopback socket), under the UsbDevice's name; connecting to that device opens the cable.
 * Serial ports are reached the same way, under their device path.
 */
public class PaxGLComm {

    private static final int[] PAX_VENDOR_IDS = {0x1234, 0x0327, 0x2FB8};

    private static final Map<String, InetSocketAddress> cables = new ConcurrentHashMap<>();

    private static PaxGLComm instance;

    private final Context context;

    private PaxGLComm(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized PaxGLComm getInstance(Context context) {
        if (instance == null) {
            instance = new PaxGLComm(context);
        }
        return instance;
    }

    /** Plugs a device stand-in in under a USB device name or serial device path. */
    public static void plugIn(String deviceName, InetSocketAddress peer) {
        cables.put(deviceName, peer);
    }

    public static void unplug(String deviceName) {
        cables.remove(deviceName);
    }

    public ICommUsbHost createUsbHost() {
        return new UsbHost(context);
    }

    public IComm createSerialPort(String path, String attr) {
        // The attr argument is ignored in this stub, while PAX GL reads the port's serial
        // settings, such as the baud rate, from it.
        Channel channel = new Channel();
        channel.deviceName = path;
        return channel;
    }

    private static class Channel implements IComm {
        String deviceName;
        private int connectTimeout = 20000;
        private int recvTimeout = 500;
        private volatile Socket socket;
        private InputStream in;
        private OutputStream out;

        @Override public void setConnectTimeout(int timeoutMs) { connectTimeout = timeoutMs; }
        /**
         * The send timeout is ignored in this stub, so a write blocks as long as the socket does;
         * PAX GL applies the timeout to send.
         */
        @Override public void setSendTimeout(int timeoutMs) { }
        @Override public void setRecvTimeout(int timeoutMs) { recvTimeout = timeoutMs; }

        @Override
        public void connect() throws CommException {
            InetSocketAddress peer = deviceName == null ? null : cables.get(deviceName);
            if (peer == null) {
                throw new CommException(CommException.ERR_CONNECT, "no device on " + deviceName);
            }
            try {
                Socket s = new Socket();
                s.connect(peer, connectTimeout);
                s.setTcpNoDelay(true);
                in = s.getInputStream();
                out = s.getOutputStream();
                socket = s;
            } catch (IOException e) {
                throw new CommException(CommException.ERR_CONNECT, e.toString());
            }
        }

        @Override
        public void disconnect() throws CommException {
            Socket s = socket;
            socket = null;
            if (s != null) {
                try {
                    s.close();
                } catch (IOException e) {
                    throw new CommException(CommException.ERR_DISCONNECT, e.toString());
                }
            }
        }

        @Override
        public EConnectStatus getConnectStatus() {
            Socket s = socket;
            return s != null && !s.isClosed() ? EConnectStatus.CONNECTED : EConnectStatus.DISCONNECTED;
        }

        @Override
        public void send(byte[] data) throws CommException {
            try {
                out.write(data);
                out.flush();
            } catch (IOException | NullPointerException e) {
                throw new CommException(CommException.ERR_SEND, String.valueOf(e));
            }
        }

        @Override
        public byte[] recv(int expLen) throws CommException {
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            if (expLen <= 0) {
                return got.toByteArray();
            }
            try {
                Socket s = socket;
                if (s == null) {
                    throw new CommException(CommException.ERR_RECV, "not connected");
                }
                // The first byte waits the receive timeout; once bytes flow, the rest of the
                // block is waited for as well, so a block is never cut in two.
                s.setSoTimeout(Math.max(1, recvTimeout));
                int b = in.read();
                if (b < 0) {
                    throw new CommException(CommException.ERR_RECV, "closed");
                }
                got.write(b);
                s.setSoTimeout(Math.max(recvTimeout, 5000));
                while (got.size() < expLen && (b = in.read()) >= 0) {
                    got.write(b);
                }
            } catch (SocketTimeoutException e) {
                // fewer bytes than asked for
            } catch (IOException e) {
                throw new CommException(CommException.ERR_RECV, e.toString());
            }
            return got.toByteArray();
        }

        @Override
        public void cancelRecv() {
        }

        @Override
        public void reset() {
            try {
                if (in != null) {
                    while (in.available() > 0) {
                        in.skip(in.available());
                    }
                }
            } catch (IOException ignored) {
            }
        }
    }

    private static class UsbHost extends Channel implements ICommUsbHost {
        private final Context context;

        UsbHost(Context context) {
            this.context = context;
        }

        @Override
        public List<IUsbDeviceInfo> getPeerDevice() {
            List<IUsbDeviceInfo> list = new ArrayList<>();
            UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            if (manager == null) {
                return list;
            }
            for (UsbDevice device : manager.getDeviceList().values()) {
                list.add(new IUsbDeviceInfo() {
                    @Override public UsbDevice getDevice() { return device; }
                    @Override public boolean isPaxDevice() {
                        for (int id : PAX_VENDOR_IDS) {
                            if (device.getVendorId() == id) return true;
                        }
                        return false;
                    }
                });
            }
            return list;
        }

        @Override
        public void setUsbDevice(UsbDevice device, String interfaceName, int interfaceIndex) {
            deviceName = device == null ? null : device.getDeviceName();
        }
    }
}
