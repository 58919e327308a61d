package com.dalvanix.uvc;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.dalvanix.uvc.camera.ICameraDevice;
import com.dalvanix.uvc.provider.OverallContext;

import java.util.ArrayList;
import java.util.List;

import standin.camera.ImageUvcCamera;

/**
 * Stand-in for the UVC driver library's entry point (native libuvc over USB host; not served).
 * It lists the attached USB devices that have a video-class interface, like the real one, and
 * opens each as an ImageUvcCamera: a camera that streams the picture named by the system property
 * "standin.uvc.image" as MJPEG frames.
 */
public class CameraUvcManager {

    public static List<UsbDevice> getCameraDevices() {
        List<UsbDevice> cameras = new ArrayList<>();
        UsbManager usbManager = (UsbManager) OverallContext.baseContext.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            return cameras;
        }
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getDeviceClass() == UsbConstants.USB_CLASS_VIDEO) {
                cameras.add(device);
                continue;
            }
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_VIDEO) {
                    cameras.add(device);
                    break;
                }
            }
        }
        return cameras;
    }

    public static ICameraDevice openCamera(UsbDevice usbDevice) {
        return new ImageUvcCamera(System.getProperty("standin.uvc.image"));
    }
}
