/*
 * Holds machine-local settings: serial port names for the control, scanner, meter and
 * payment-terminal boards, router and PLC network endpoints, the settings unlock and camera
 * passwords, version markers for barcode and DataMatrix content, and the last manager account
 * entered. Fields with initializers give a new instance ready defaults, while the serial-port
 * fields start null. Every accessor is a plain get/set pair with no validation, so whatever a
 * setter receives, including null for the String fields, is what its getter returns.
 */
package com.caltevex.velrabex.entity;

public class LocalConfigEntity {
    /**
     * 上次输入的维护人员账号
     */
    private String lastInputManagerAccount = "";
    /**
     * barcode的版本
     */
    private String barcodeListVersion = "20250330-0000";
    /**
     * DataMatrixCode内容版本
     */
    private String dmCodeVersion = "1";
    /**
     * Version markers are Strings, so compareTo orders them lexically: "10" sorts before "9";
     * compare numerically only after parsing.
     */
    public void setDmCodeVersion(String dmCodeVersion) {
        this.dmCodeVersion = dmCodeVersion;
    }
    public String getDmCodeVersion() {
        return dmCodeVersion;
    }
    /**
     * Serial port names have no initializer and read null until set, unlike the network and
     * password fields below; callers opening a port must check for null first.
     */
    private String controlBoardSerialPort;
    private String barScannerBoardSerialPort;
    private String barScannerBoardSerialPort2;
    private String meterBoardSerialPort;

    public String getControlBoardSerialPort() {
        return controlBoardSerialPort;
    }

    public void setControlBoardSerialPort(String controlBoardSerialPort) {
        this.controlBoardSerialPort = controlBoardSerialPort;
    }

    public String getBarScannerBoardSerialPort() {
        return barScannerBoardSerialPort;
    }

    public void setBarScannerBoardSerialPort(String barScannerBoardSerialPort) {
        this.barScannerBoardSerialPort = barScannerBoardSerialPort;
    }

    public String getBarScannerBoardSerialPort2() {
        return barScannerBoardSerialPort2;
    }

    public void setBarScannerBoardSerialPort2(String barScannerBoardSerialPort2) {
        this.barScannerBoardSerialPort2 = barScannerBoardSerialPort2;
    }

    public String getMeterBoardSerialPort() {
        return meterBoardSerialPort;
    }

    public void setMeterBoardSerialPort(String meterBoardSerialPort) {
        this.meterBoardSerialPort = meterBoardSerialPort;
    }
    // 4G 路由器地址
    private String routerHost = "192.168.2.1";

    public String getRouterHost() {
        return routerHost;
    }

    public void setRouterHost(String routerHost) {
        this.routerHost = routerHost;
    }

    // PLC (Modbus TCP) 地址
    private String plcHost = "192.168.2.88";
    /**
     * 502 is the standard Modbus TCP port; setPlcPort accepts any int, so keeping it within 0 to
     * 65535 falls to the caller.
     */
    private int plcPort = 502;

    public String getPlcHost() {
        return plcHost;
    }

    public void setPlcHost(String plcHost) {
        this.plcHost = plcHost;
    }

    public int getPlcPort() {
        return plcPort;
    }

    public void setPlcPort(int plcPort) {
        this.plcPort = plcPort;
    }

    // 串口设置与系统设置的解锁密码
    private String settingsPassword = "251818";

    /**
     * Starts at a built-in default and is returned as a plain String; compare entered input with
     * equals, since == on Strings tests identity.
     */
    public String getSettingsPassword() {
        return settingsPassword;
    }

    public void setSettingsPassword(String settingsPassword) {
        this.settingsPassword = settingsPassword;
    }

    // IP 摄像头（CGI 与 RTSP）admin 账号的密码
    private String cameraPassword = "123456";

    public String getCameraPassword() {
        return cameraPassword;
    }

    public void setCameraPassword(String cameraPassword) {
        this.cameraPassword = cameraPassword;
    }

    // PaymentTerminal串口
    private  String paymentTerminalBoardSerialPort;

    public void setPaymentTerminalBoardSerialPort(String paymentTerminalBoardSerialPort) {
        this.paymentTerminalBoardSerialPort = paymentTerminalBoardSerialPort;
    }

    public String getPaymentTerminalBoardSerialPort() {
        return paymentTerminalBoardSerialPort;
    }

    /**
     * Starts as an empty string rather than null, so a fresh instance can be read without a null
     * check, though the setter still accepts null.
     */
    public String getLastInputManagerAccount() {
        return lastInputManagerAccount;
    }

    public void setLastInputManagerAccount(String lastInputManagerAccount) {
        this.lastInputManagerAccount = lastInputManagerAccount;
    }

    public String getBarcodeListVersion() {
        return barcodeListVersion;
    }

    public void setBarcodeListVersion(String barcodeListVersion) {
        this.barcodeListVersion = barcodeListVersion;
    }
}
