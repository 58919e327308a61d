/*
 * Turns an encrypted token string back into a device id, device code and creation timestamp.
 * create decrypts with HashKit and aesKey, splits on colons and fills the fields; toTokenString
 * returns only the device code.
 */
package com.caltevex.velrabex.http.out;

public class DeviceToken {

    private Integer deviceId;
    private String deviceCode;

    private Long createTimestamp;

    public final static String aesKey = "YOUR_AES_KEY_HERE";

    public Integer getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(Integer deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceCode() {
        return deviceCode;
    }

    public void setDeviceCode(String deviceCode) {
        this.deviceCode = deviceCode;
    }

    public Long getCreateTimestamp() {
        return createTimestamp;
    }

    public void setCreateTimestamp(Long createTimestamp) {
        this.createTimestamp = createTimestamp;
    }

    /**
     * Three parts fill every field, so "5:ABC:1000" gives id 5, code ABC and timestamp 1000. Two
     * parts give a token with all fields null, and any other count gives null. A non-numeric id or
     * timestamp throws NumberFormatException.
     */
    public static DeviceToken create(String secretToken) {
        String token = HashKit.decryptToAes(secretToken, aesKey);
        String[] arr = token.split(":");
        DeviceToken result = new DeviceToken();
        int len = arr.length;
        if(len> 3 || len < 2) {
            result = null;
        }else if(len ==3) {
            result.deviceId = Integer.parseInt(arr[0]);
            result.deviceCode = arr[1];
            result.createTimestamp = Long.valueOf(arr[2]);
        }
        return result;
    }


    public String toTokenString() {
        return deviceCode;
    }

    @Override public String toString() {
        return "DeviceToken{" + "deviceId=" + deviceId + ", deviceCode='" + deviceCode + '\''
                + ", createTimestamp=" + createTimestamp + '}';
    }
}
