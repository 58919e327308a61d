/*
 * Callback that reports a failed camera open with a message, or passes the opened device.
 */
package com.dalvanix.uvc.listener;

import com.dalvanix.uvc.camera.ICameraDevice;

public interface ICameraOpenListener {

    void failed(String errorMsg);

    void success(ICameraDevice cameraDevice);

}
