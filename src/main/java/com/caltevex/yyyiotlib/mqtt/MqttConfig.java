/*
 * Plain mutable bean. Each of the three fields starts null, is set through its setter and is read
 * back unchanged, and nothing here checks that a value is present or well formed.
 */
package com.caltevex.yyyiotlib.mqtt;

/**
 * Device identity on the IoT platform: product key, device name and secret.
 */
public class MqttConfig {
    private String productKey;
    private String deviceName;
    private String deviceSecret;

    public String getProductKey() {
        return productKey;
    }

    public void setProductKey(String productKey) {
        this.productKey = productKey;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceSecret() {
        return deviceSecret;
    }

    public void setDeviceSecret(String deviceSecret) {
        this.deviceSecret = deviceSecret;
    }
}
