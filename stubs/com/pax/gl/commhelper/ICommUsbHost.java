package com.pax.gl.commhelper;

import android.hardware.usb.UsbDevice;

import java.util.List;

/**
 * Stand-in for PAX GL's USB host channel (PAX comm SDK, not served).
 */
public interface ICommUsbHost extends IComm {

    interface IUsbDeviceInfo {
        UsbDevice getDevice();

        boolean isPaxDevice();
    }

    /** The USB devices attached to this host. */
    List<IUsbDeviceInfo> getPeerDevice();

    /** Chooses the device the channel connects to. */
    void setUsbDevice(UsbDevice device, String interfaceName, int interfaceIndex);
}
