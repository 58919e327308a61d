/*
 * Starting the preview runs one daemon thread that keeps the encoded JPEG and encodes it again
 * only when the file's modification time differs from the last encode. A second startPreview while
 * that thread runs does nothing. stopPreview interrupts the thread and waits up to one second for
 * it. close also drops the listener.
 */
package standin.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.Surface;
import android.view.SurfaceView;

import com.dalvanix.uvc.camera.ICameraDevice;
import com.dalvanix.uvc.listener.IFrameListener;
import com.dalvanix.uvc.mode.CameraSize;
import com.dalvanix.uvc.mode.IntRange;
import com.dalvanix.uvc.state.CameraDataFormat;
import com.dalvanix.uvc.state.CameraParameter;
import com.dalvanix.uvc.state.CameraPreviewFormat;
import com.dalvanix.uvc.state.CameraSupportParameters;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for a USB UVC camera: while previewing it delivers the given image file (scaled to the
 * preview size, grey when no image is given; read again when the file changes) as an MJPEG frame
 * every 100 ms to the preview listener. Controls are kept as set, within the ranges it reports
 * (0..255 for every integer control).
 */
public class ImageUvcCamera implements ICameraDevice {
    private static final IntRange CONTROL_RANGE = new IntRange(0, 255);
    private final String imagePath;
    private final Map<String, Object> parameters = new HashMap<>();
    private int width = 1920;
    private int height = 1080;
    private IFrameListener listener;
    private volatile Thread streamThread;

    public ImageUvcCamera(String imagePath) {
        this.imagePath = imagePath;
    }

    @Override
    public <T> void setParameter(CameraParameter.Key<T> key, T value) {
        parameters.put(key.type, value);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getParameter(CameraParameter.Key<T> key) {
        return (T) parameters.get(key.type);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getSupportedParameter(CameraSupportParameters.Key<T> key) {
        if (key.mClass == IntRange.class) {
            return (T) CONTROL_RANGE;
        }
        if (key.mClass == CameraSize[].class) {
            return (T) new CameraSize[]{new CameraSize(1920, 1080, CameraPreviewFormat.MJPEG),
                    new CameraSize(640, 480, CameraPreviewFormat.MJPEG)};
        }
        return (T) Boolean.TRUE;
    }

    @Override
    public void setPreviewSize(Integer width, Integer height, CameraPreviewFormat format) {
        this.width = width;
        this.height = height;
    }

    @Override
    public void setDisplaySurface(SurfaceView surfaceView) {
    }

    @Override
    public void setDisplaySurface(Surface surface) {
    }

    @Override
    public void setPreviewListener(IFrameListener listener, CameraDataFormat format) {
        this.listener = listener;
    }

    @Override
    public synchronized boolean startPreview() {
        if (streamThread != null) {
            return true;
        }
        Thread thread = new Thread(() -> {
            byte[] frame = null;
            long taken = 0;
            while (!Thread.currentThread().isInterrupted()) {
                // What is in front of the camera changed: a new picture.
                long modified = imagePath == null ? 0 : new File(imagePath).lastModified();
                if (frame == null || modified != taken) {
                    frame = frame();
                    taken = modified;
                }
                IFrameListener current = listener;
                if (current != null) {
                    current.onFrame(width, height, ByteBuffer.wrap(frame));
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "uvc-standin-frames");
        thread.setDaemon(true);
        streamThread = thread;
        thread.start();
        return true;
    }

    @Override
    public synchronized boolean stopPreview() {
        Thread thread = streamThread;
        streamThread = null;
        if (thread != null) {
            thread.interrupt();
            try {
                thread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return true;
    }

    @Override
    public void close() {
        stopPreview();
        listener = null;
    }

    private byte[] frame() {
        Bitmap source = imagePath == null ? null : BitmapFactory.decodeFile(imagePath);
        Bitmap scaled;
        if (source == null) {
            scaled = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            scaled.eraseColor(Color.GRAY);
        } else {
            scaled = Bitmap.createScaledBitmap(source, width, height, true);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        scaled.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
