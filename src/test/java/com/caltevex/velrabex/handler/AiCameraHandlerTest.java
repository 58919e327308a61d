/*
 * Adds a USB video-class device to Robolectric's UsbManager and names a 64 × 36 all-red PNG in the
 * standin.uvc.image property. It then drives AiCameraHandler through initAiObject,
 * openAndCloseAiCamera and takePicture. The work starts off the test thread, so the test polls
 * with await between the steps: first for a camera device, then for isReady. The picture's path
 * arrives through a callback into a CompletableFuture. The saved file must be 1920 wide and red at
 * its centre. tearDown destroys the handler and clears the property, so neither leaks into other
 * tests.
 */
package com.caltevex.velrabex.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.SurfaceView;

import androidx.activity.ComponentActivity;

import com.dalvanix.uvc.provider.OverallContext;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import caltevex.velrabex.base.BaseApplication;

/**
 * The AI camera on the USB bus: MainActivity's initAiObject opens the attached UVC camera and sets
 * it up for MJPEG preview; once the preview is opened (openAndCloseAiCamera) its frames reach the
 * handler, and a picture taken the way ClosedDoorHandler takes its reference image shows what the
 * camera sees.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class AiCameraHandlerTest {

    @After
    public void tearDown() {
        AiCameraHandler.getInstance().onDestroy();
        System.clearProperty("standin.uvc.image");
    }

    @Test
    public void theAttachedUsbCameraStreamsAndAPictureShowsItsView() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A static field of the camera library, set to the application before any camera call.
        OverallContext.baseContext = app;
        // The camera looks at a red surface.
        BufferedImage view = new BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB);
        // Every pixel is filled, so any point sampled from the picture should be red, whatever the
        // picture's size.
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 36; y++) {
                view.setRGB(x, y, Color.RED.getRGB());
            }
        }
        File image = new File(app.getCacheDir(), "view.png");
        ImageIO.write(view, "png", image);
        System.setProperty("standin.uvc.image", image.getPath());
        // The true argument gives the app permission for the device, so the handler can open it
        // without a permission request.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(usbCamera(), true);

        ComponentActivity activity = Robolectric.buildActivity(ComponentActivity.class).setup().get();
        AiCameraHandler.getInstance().initAiObject(activity, new SurfaceView(activity));
        // await gives up after about 1000 × 10 ms, 10 s, without failing. Only the assertTrue
        // after the second wait turns a timeout into a failure.
        await(() -> AiCameraHandler.getInstance().getMCameraDevice() != null);
        AiCameraHandler.getInstance().openAndCloseAiCamera(activity, true);
        await(() -> AiCameraHandler.getInstance().isReady());
        assertTrue(AiCameraHandler.getInstance().isReady());

        CompletableFuture<String> picture = new CompletableFuture<>();
        // takePicture reports the saved file's path through the callback; picture.get waits up to
        // 10 s and throws TimeoutException if none arrives.
        AiCameraHandler.getInstance().takePicture("BlockedDoor-ReferenceImage", "blocked", 100, picture::complete);
        BufferedImage saved = ImageIO.read(new File(picture.get(10, TimeUnit.SECONDS)));
        assertEquals(1920, saved.getWidth());
        // (960, 540) is the centre of a 1920 × 1080 frame; only the width is checked. The limits
        // of red above 200 and green and blue below 60 allow for compression drift, and the
        // colour's toString is the failure message.
        Color centre = new Color(saved.getRGB(960, 540));
        assertTrue(centre.toString(), centre.getRed() > 200 && centre.getGreen() < 60 && centre.getBlue() < 60);
    }

    /**
     * Builds a UsbDevice through its hidden constructor by reflection, with the video class as the
     * device class and a serial reader that returns CAM1. The arguments must match that
     * constructor's parameter list in number, type and order, or callConstructor throws.
     */
    private static UsbDevice usbCamera() {
        return ReflectionHelpers.callConstructor(UsbDevice.class,
                ClassParameter.from(String.class, "/dev/bus/usb/001/004"),
                ClassParameter.from(int.class, 0x0C45), ClassParameter.from(int.class, 0x6366),
                ClassParameter.from(int.class, UsbConstants.USB_CLASS_VIDEO), ClassParameter.from(int.class, 0),
                ClassParameter.from(int.class, 0),
                ClassParameter.from(String.class, "UVC"), ClassParameter.from(String.class, "USB Camera"),
                ClassParameter.from(String.class, "1.0"),
                ClassParameter.from(UsbConfiguration[].class, new UsbConfiguration[0]),
                ClassParameter.from(IUsbSerialReader.class, new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "CAM1";
                    }
                }),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, true));
    }

    /**
     * Polls every 10 ms for at most 1000 rounds and returns silently either way; callers check the
     * outcome themselves.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
    }
}
