/*
 * Wraps the Android WifiManager as a process-wide singleton. The constructor captures connection
 * and DHCP details once, and the getters report that snapshot without querying again. startScan
 * caches the scan results and saved network configurations; getScanResults and
 * getConfiguredNetworks call it, and connectConfiguredNetwork indexes into the cached
 * configuration list. Enabling, adding and disconnecting delegate directly to WifiManager.
 */
package selvilor;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.util.List;

public class WiFiSDKAPI {

    private WifiManager mWifiManager = null;
    private List<ScanResult> mScanResults = null;
    private WifiInfo mWifiInfo = null;
    private DhcpInfo mDhcpInfo = null;

    private List<WifiConfiguration> mWifiConfigurations = null;
    /**
     * Created on the first getInstance call and keeps that call's Context; Contexts passed on
     * later calls are ignored.
     */
    private static WiFiSDKAPI mWifiAdmin;
    private static final String LOG_TAG = "SNBC WifiAdmin";
    private Context mContext;

    /**
     * Mirror WifiManager's state codes so callers can compare getWifiState results without
     * importing WifiManager.
     */
    public static final int WIFI_STATE_DISABLING = WifiManager.WIFI_STATE_DISABLING;
    public static final int WIFI_STATE_DISABLED = WifiManager.WIFI_STATE_DISABLED;
    public static final int WIFI_STATE_ENABLING = WifiManager.WIFI_STATE_ENABLING;
    public static final int WIFI_STATE_ENABLED = WifiManager.WIFI_STATE_ENABLED;
    public static final int WIFI_STATE_UNKNOWN = WifiManager.WIFI_STATE_UNKNOWN;

    public static synchronized WiFiSDKAPI getInstance(Context c) {
        if (mWifiAdmin == null)
            mWifiAdmin = new WiFiSDKAPI(c);
        return mWifiAdmin;
    }

    private WiFiSDKAPI(Context c) {
        // Context.WIFI_SERVICE = 'wifi'
        mWifiManager = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
        // Captured once, so later connection changes do not show in getBSSID, getIPAddress,
        // getMacAddress or getNetworkId.
        mWifiInfo = mWifiManager.getConnectionInfo();
        mDhcpInfo = mWifiManager.getDhcpInfo();
        mContext = c;
    }

    /**
     * 扫描 Wifi
     */
    private boolean startScan() {

        // WifiManager.startScan only requests a scan, so the lists read right after it can come
        // from an earlier scan.
        if (!mWifiManager.startScan()) {
            Log.e(LOG_TAG, "Fail to scan");
            return false;
        } else {
            Log.e(LOG_TAG, "Success to scan");
            ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION);
            mScanResults = mWifiManager.getScanResults();
            mWifiConfigurations = mWifiManager.getConfiguredNetworks();
            return true;
        }
    }


    // 获取Wifi的连接信息
    public WifiInfo getConnectionInfo() {
        return mWifiInfo;
    }

    // 获取当前的Wifi BSSID信息
    public String getBSSID() {
        return (mWifiInfo == null) ? "NULL" : mWifiInfo.getBSSID();
    }

    // 获取已存储的Wifi连接信息
    public List<WifiConfiguration> getConfiguredNetworks() {
        startScan();
        // Returned even when the scan request fails; the list is then the one from the last
        // successful scan, or null if none succeeded.
        return mWifiConfigurations;
    }

    // 获取Wifi设备的 IP地址
    public String getIPAddress() {
        // formatIpAddress turns the int address into dotted form; when no info was captured the
        // method returns the text "NULL", not a null reference.
        return (mWifiInfo == null) ? "NULL" : Formatter.formatIpAddress(mWifiInfo.getIpAddress());
    }

    public String getDhcpIPAddress() {
        return (mDhcpInfo == null) ? "NULL" : Formatter.formatIpAddress(mDhcpInfo.ipAddress);
    }

    // 获取Wifi设备的 MAC 地址
    public String getMacAddress() {
        return (mWifiInfo == null) ? "NULL" : mWifiInfo.getMacAddress();
    }

    // 获取当前Wifi连接的网络ID
    public int getNetworkId() {
        return (mWifiInfo == null) ? -1 : mWifiInfo.getNetworkId();
    }

    // 获取扫描到的网络列表
    public List<ScanResult> getScanResults() {
        if (startScan())
            return mScanResults;
        else
            return null;
    }

    // Wifi设备操作  Wifi设备是否打开
    public boolean isWifiEnabled() {
        return getWifiState() == WIFI_STATE_ENABLED;
    }

    // 返回Wifi设备的状态
    public int getWifiState() {
        return mWifiManager.getWifiState();
    }

    //设置wifi设备的开关状态
    public boolean setWifiEnabled(boolean enabled) {
        return mWifiManager.setWifiEnabled(enabled);
    }

    /*
     * 从添加过的Wifi列表中连接WIFI网络
     */
    public boolean connectConfiguredNetwork(int id) {

        // id is a position in the list cached by the last successful scan, not a networkId, so
        // getConfiguredNetworks or getScanResults must have run first.
        if (mWifiConfigurations == null || mWifiConfigurations.size() <= 0)
            return false;

        // A negative id passes this check but makes get throw, and the catch turns that into
        // false.
        if (id >= mWifiConfigurations.size()) {
            Log.e(LOG_TAG, "参数 id超出了网络连接列表的长度");
            return false;
        }

        try {
            return mWifiManager.enableNetwork(mWifiConfigurations.get(id).networkId, true);
        } catch (Exception e) {
            return false;
        }
    }

    /*
     * 添加网络配置并连接
     */
    public boolean addNetwork(WifiConfiguration wcg) {
        try {
            // WifiManager.addNetwork returns -1 on failure, and that value is passed straight to
            // enableNetwork.
            int newNetworkId = mWifiManager.addNetwork(wcg);
            //参数2：在连接时将其他网络禁用
            boolean isConnect = mWifiManager.enableNetwork(newNetworkId, true);
            Log.e("addNetwork result", "" + isConnect);
            return isConnect;
        }
        catch (Exception ex){
            return false;
        }
    }

    /*
     * Wifi设备操作 从指定ID的网络断开
     */

    public boolean disconnectWifi(int netId) {
        // The && short-circuits, so disconnect runs only if disabling the network succeeded.
        return mWifiManager.disableNetwork(netId) && mWifiManager.disconnect();
    }
}
