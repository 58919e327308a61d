/*
 * Contract for driving one camera. Typed keys tie each parameter value to its type, and the
 * preview size and format plus a display surface or a frame listener decide what is shown.
 * startPreview and stopPreview report success as a boolean.
 */
package com.dalvanix.uvc.camera;

import android.view.Surface;
import android.view.SurfaceView;

import com.dalvanix.uvc.listener.IFrameListener;
import com.dalvanix.uvc.state.CameraDataFormat;
import com.dalvanix.uvc.state.CameraParameter;
import com.dalvanix.uvc.state.CameraPreviewFormat;
import com.dalvanix.uvc.state.CameraSupportParameters;

/**
 * An opened UVC camera (CameraUvcManager.openCamera): its controls, the preview size and format,
 * the surface it draws on and the listener that receives each frame.
 */
public interface ICameraDevice {
    <T> void setParameter(CameraParameter.Key<T> key, T value);

    <T> T getParameter(CameraParameter.Key<T> key);

    <T> T getSupportedParameter(CameraSupportParameters.Key<T> key);

    void setPreviewSize(Integer width, Integer height, CameraPreviewFormat format);

    void setDisplaySurface(SurfaceView surfaceView);

    void setDisplaySurface(Surface surface);

    /**
     * The data format the listener receives is chosen separately from the stream format given to
     * setPreviewSize.
     */
    void setPreviewListener(IFrameListener listener, CameraDataFormat format);

    boolean startPreview();

    boolean stopPreview();

    void close();
}
