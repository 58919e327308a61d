/*
 * Carries the device login answer as five plain string fields with hand-written getters and
 * setters and no checks, so any field the answer lacks stays null.
 */
package caltevex.velrabex.base.entity;

/**
 * The device login answer: token and ids of this machine, and its state on the server
 * ("y" = in service, "maintain", else disabled).
 */
public class DeviceInfo {
    private String accessToken;
    private String deviceCode;
    private String deviceId;
    /**
     * Held as raw text; a test such as "y".equals(getDeviceStatus()) also copes with null, while
     * calling equals on a null status throws NullPointerException.
     */
    private String deviceStatus;
    private String contactPhone;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getDeviceCode() {
        return deviceCode;
    }

    public void setDeviceCode(String deviceCode) {
        this.deviceCode = deviceCode;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceStatus() {
        return deviceStatus;
    }

    public void setDeviceStatus(String deviceStatus) {
        this.deviceStatus = deviceStatus;
    }

    public String getContactPhone() {
        return contactPhone;
    }

    public void setContactPhone(String contactPhone) {
        this.contactPhone = contactPhone;
    }
}
