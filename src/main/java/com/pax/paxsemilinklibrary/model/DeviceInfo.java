/*
 * Mutable bean filled field by field. Every field starts null or 0, and nothing checks that the
 * fields filled in fit the chosen CommType.
 */
package com.pax.paxsemilinklibrary.model;

/**
 * A terminal found by a device search: how it is reached (USB or serial port) and how it is named.
 * For USB the identifier is the Android USB device id; for a serial port the file descriptor is
 * the device path and attr its settings.
 */
public class DeviceInfo {

    /**
     * Decides which of the remaining fields describe the device.
     */
    public enum CommType {
        USB,
        SERIAL_PORT
    }

    private CommType commType;
    private String deviceName;
    private String identifier;
    /**
     * vendorId and productId stay 0 unless set, so an id of 0 cannot be told apart from an unset
     * one.
     */
    private int vendorId;
    private int productId;
    /**
     * Held only as text, so this object neither opens nor owns anything.
     */
    private String fileDescriptor;
    private String attr;

    public CommType getCommType() {
        return commType;
    }

    public void setCommType(CommType commType) {
        this.commType = commType;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public int getVendorId() {
        return vendorId;
    }

    public void setVendorId(int vendorId) {
        this.vendorId = vendorId;
    }

    public int getProductId() {
        return productId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public String getFileDescriptor() {
        return fileDescriptor;
    }

    public void setFileDescriptor(String fileDescriptor) {
        this.fileDescriptor = fileDescriptor;
    }

    public String getAttr() {
        return attr;
    }

    public void setAttr(String attr) {
        this.attr = attr;
    }
}
