package com.alnolix.pclservice;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.alnolix.pclutilities.PclLog;
import com.alnolix.pclutilities.PclUtilities;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;

/**
 * Internal class.
 * Thread for sending connect request to IP Terminals.
 * */
class SendConnectIpTerminals extends Thread {

    static final String TAG = "PCLSERVICELIB_2.24.03";

    /**
     * Port to listen for discover.
     * All the discover must be send on this port, do not modify it.
     */
    private static final int DISCOVER_SEND_PORT = 65004;

    /**
     * Number of tries for direct connection before using broadcast connection
     */
    static final int TRIES_ON_REACHABLE_BEFORE_BROADCAST = 5;

    /**
     * Public CAT Android activity context.
     */
    Context context;

    /**
     * The {@link PclUtilities} object.
     */
    private PclUtilities pclUtilities;

    /**
     * Flag to know if the thread must be stopped.
     */
    private boolean exitTask = false;

    /**
     * Flag to know if the PCL connection has been established.
     */
    private boolean pclIsConnected = false;

    /**
     * Name sent in the connect request
     */
    String name;

    /**
     * InetAdress of the terminal to connect
     */
    InetAddress connectRequestAdress;

    /**
     * MAC address of the terminal to connect
     */
    String macAddress;

    /**
     * Flag to know if SSL is requested to connect to the terminal.
     */
    boolean isSSL = false;

    /**
     * Constructor for SendConnectIpTerminals thread.
     *
     * @param context The public CAT Android activity context.
     * @param pclUtilities The {@link PclUtilities} object.
     * @param name Name to send to the terminal
     * @param address Address to send the request to
     * @param macAddress MAC address to send the request to
     * @param isSSL Flag for SSL request to the terminal
     */
    public SendConnectIpTerminals(Context context,
                                  PclUtilities pclUtilities,
                                  String name,
                                  String address,
                                  String macAddress,
                                  boolean isSSL) {

        this.context = context;
        this.pclUtilities = pclUtilities;
        this.name = name;
        this.connectRequestAdress = getInetAddress(context, address);
        this.macAddress = macAddress;
        this.isSSL = isSSL;
    }

    public void cancel() {
        this.exitTask = true;
        interrupt();
    }

    /**
     * To know when the PCL setup has been done between the POS and the terminal.
     *
     * @param status {@code true}: connection successed; {@code false}: connection failed.
     */
    public void setPclIsConnected(boolean status) {
        this.pclIsConnected = status;
    }

    public void run() {
        // start connection
        DatagramSocket connectRequestSend = null;
        // Counts consecutive reachable probes that led to no PCL connection; after more than
        // TRIES_ON_REACHABLE_BEFORE_BROADCAST of them the request goes to the subnet broadcast
        // instead.
        int nbTriesReachable = 0; // > TRIES_ON_REACHABLE_BEFORE_BROADCAST : use subnet broadcast
        while (!exitTask) {
            try {
                if (!pclIsConnected && NetworkUtils.isConnected(context)) {
                    connectRequestSend = new DatagramSocket();
                    // Check whether the terminal address answers within 500 ms
                    long probeStart = System.currentTimeMillis();
                    boolean reachable = connectRequestAdress.isReachable(500);
                    if (reachable) {
                        // Post-increment compares the old count, so the switch to broadcast
                        // happens on the seventh reachable probe in a row (counts 0 to 5 pass, 6
                        // exceeds 5).
                        if (nbTriesReachable++ > TRIES_ON_REACHABLE_BEFORE_BROADCAST) {
                            PclLog.i(TAG, "reachable address does not connect. Trying broadcast");
                            // A null ip makes getInetAddress fall back to the Wi-Fi DHCP broadcast
                            // address, and setBroadcast is needed before sending to it.
                            connectRequestAdress = getInetAddress(context, null);
                            connectRequestSend.setBroadcast(true);
                            nbTriesReachable = 0;
                        }
                    } else {
                        // look for a known terminal with the same MAC address
                        PclLog.i(TAG, connectRequestAdress.getHostAddress() + " unreachable");
                        // When the address is unreachable, the first known IP terminal with the
                        // same MAC takes its place, and only that entry is activated; with no
                        // match the old address is kept for the next round.
                        for (PclUtilities.IpTerminal ipTerminal : pclUtilities.getIPTerminals()) {
                            if (macAddress.equals(ipTerminal.getMac())) {
                                PclLog.d(TAG, "same mac address found: " + ipTerminal);
                                try {
                                    connectRequestAdress = InetAddress.getByName(ipTerminal.getIp());
                                    ipTerminal.activate();
                                    break;
                                } catch (UnknownHostException e) {
                                    PclLog.w(TAG, e);
                                }
                            }
                        }
                        // Any unreachable probe restarts the count, so the switch to broadcast
                        // needs consecutive reachable probes.
                        nbTriesReachable = 0;
                    }

                    Log.w(TAG, "isreachable " + (System.currentTimeMillis() - probeStart));
                    int[] outputDataTlvLen = new int[1];
                    // Fixed 200-byte output buffer; the native encoder reports the used length in
                    // outputDataTlvLen[0].
                    byte[] outputDataTlv = new byte[200];
                    long ipAddressLong = getIPAddress();
                    byte[] macByteArray = macStringToByteArray(macAddress);
                    byte[] nameBytes = name.getBytes();
                    // The long from getIPAddress is cast to int, keeping its 32 bits; 0 is sent
                    // when no site-local IPv4 address was found.
                    boolean resExec = encodeConnectRequestC((int) ipAddressLong,
                            nameBytes,
                            nameBytes.length,
                            macByteArray,
                            macByteArray.length,
                            isSSL ? 1 : 0,
                            outputDataTlv,
                            outputDataTlvLen);

                    PclLog.d(TAG, "encodeConnectRequest:name=%s mac=%s to %s", name, macAddress, connectRequestAdress.getHostAddress());
                    if (resExec) {
                        DatagramPacket sendPacket = new DatagramPacket(
                                outputDataTlv, outputDataTlvLen[0],
                                connectRequestAdress, DISCOVER_SEND_PORT);
                        connectRequestSend.send(sendPacket);
                    } else {
                        throw new Exception("Unable to encode TLV_Tree");
                    }
                } else {
                    // Resetting here means a connection or a network loss starts the
                    // direct/broadcast cycle again.
                    nbTriesReachable = 0;
                }

            } catch (InterruptedException e) {
                // Restores the interrupt flag so the sleep below ends at once and cancel() is not
                // lost.
                interrupt();
                Log.e(TAG, Log.getStackTraceString(e));

            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            } finally {
                // The socket is created anew on every round and always closed here, even after an
                // exception.
                if (connectRequestSend != null) {
                    connectRequestSend.close();
                    connectRequestSend = null;
                }

                try {
                    // The request is resent every 500 ms, plus the isReachable wait, until
                    // exitTask is set.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    interrupt();
                    Log.w(TAG, Log.getStackTraceString(e));
                }
            }
        }
    }

    /**
     * Convert MAC address "30:6b:e1:89:91:50" to byte array
     * @param addressMac The MAC address. For example: "30:6b:e1:89:91:50"
     * @return Byte array of the MAC address.
     */
    private static byte[] macStringToByteArray(String addressMac) {
        String[] macAddressParts = addressMac.toLowerCase().split(":");

        // convert hex string to byte values
        byte[] ret = new byte[6];
        // Fills one byte per colon-separated part; more than six parts overflow the six-byte
        // array, and fewer leave trailing zero bytes.
        for(int i = 0; i < macAddressParts.length; i++) {
            Integer hex = Integer.parseInt(macAddressParts[i], 16);
            ret[i] = hex.byteValue();
        }
        return ret;
    }



    /**
     * Get the first site-local IPv4 address of the interfaces
     * @return  address or 0
     */
    public long getIPAddress() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (addr.isSiteLocalAddress()) {
                        String ip = addr.getHostAddress();
                        // Skips addresses whose text contains ':', keeping IPv4 only.
                        if (ip.indexOf(':') < 0)
                            return ipToLong(ip);
                    }
                }
            }
        } catch (Exception e) {
            Log.d(getClass().getName(), "Error:" + e);
        }
        return 0;
    }

    /**
     * @param addr IP address (string)
     * @return IP address converted to Int
     */
    public long ipToLong(String addr) {
        String[] a = addr.split("\\.");
        long sum = 0L;
        for (int i = 0; i < a.length; i++) {
            sum += Integer.parseInt(a[i])*Math.pow(256, i);
        }
        return sum;
    }

    /**
     * @param ip The IP to retrieve the InetAddress instance
     * @return  An InetAddress instance otherwise null
     */
    private InetAddress getInetAddress(Context context, String ip) {
        // An address that cannot be resolved also falls back to the broadcast address.
        if (ip != null) {
            try {
                return InetAddress.getByName(ip);
            } catch (UnknownHostException e) {
                PclLog.w(TAG, e);
            }
        }
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifiManager.getDhcpInfo();

        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        // DhcpInfo holds the address with its first octet in the low byte, so the bytes are taken
        // from low to high.
        for (int k = 0; k < 4; k++)
            quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        try {
            return InetAddress.getByAddress(quads);
        } catch (UnknownHostException e) {
            Log.i(getClass().getName(), "Error" + e);
        }
        return null;
    }

    /**
     * Call to the JNI function for encoding the connect request to IP Terminals.
     * @param ipAddress IP Address of the POS
     * @param name Name sent in the request
     * @param lName Length of the name
     * @param mac MAC address of the terminal
     * @param lMac Length of the MAC address
     * @param isSSL Flag to indicates if SSL is required
     * @param tlv TLV
     * @param lTlv Length of TLV
     * @return {@code true} if encoding succeed; {@code false} otherwise.
     */
    private native boolean encodeConnectRequestC(int ipAddress,
                                                 byte[] name,
                                                 int lName,
                                                 byte[] mac,
                                                 int lMac,
                                                 int isSSL,
                                                 byte[] tlv,
                                                 int[] lTlv);

}
