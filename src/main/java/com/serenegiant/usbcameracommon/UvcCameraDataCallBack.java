/*
 * Callback for receiving frame data as a byte array through getData.
 */
package com.serenegiant.usbcameracommon;

public interface UvcCameraDataCallBack {
    void getData(byte[] frameData);
}
