/*
 * Single callback for when the device is unplugged.
 */
package com.dalvanix.uvc.listener;

public interface IDetachedCloseListener {
    /**
     * 设备拔线
     */
    void onDetach();
}
