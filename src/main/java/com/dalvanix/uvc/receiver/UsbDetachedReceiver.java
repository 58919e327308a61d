/*
 * Broadcast receiver that narrows USB detach broadcasts down to one device, matched by its device
 * name, and notifies a listener when that device is removed. Intents with no action, or with any
 * other action, are ignored.
 */
package com.dalvanix.uvc.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.text.TextUtils;

public class UsbDetachedReceiver extends BroadcastReceiver {
    private final UsbEventListener mListener;
    private final String mDeviceName;

    public UsbDetachedReceiver(String name, UsbEventListener listener) {
        mDeviceName = name;
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            return;
        }
        if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            // Detaches of other USB devices are ignored, and a null listener also drops the event.
            if (device != null && mDeviceName.equals(device.getDeviceName())) {
                //离线
                if (mListener != null) {
                    mListener.onDetached();
                }
            }
        }
    }


    public interface UsbEventListener {

        void onDetached();

    }
}
