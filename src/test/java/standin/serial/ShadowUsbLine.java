/*
 * Replaces the bulk transfers of UsbDeviceConnection in Robolectric with a two-way in-memory line.
 * claimInterface looks up the device's name in SerialDevices and keeps the link it gets.
 * bulkTransfer then writes OUT data to that link and polls its input for IN data until the
 * timeout. With no link it falls back to the parent shadow, and releaseInterface closes and drops
 * the link. The nested shadow gives each UsbDevice an id worked out from its path.
 */
package standin.serial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

/**
 * The host's USB connection (registered for all tests in robolectric.properties): a connection to a
 * device whose name a device peer registered in {@link SerialDevices} (e.g. the receipt printer
 * plugged in with ReceiptPrinterStandIn.overUsb) gets a line to that peer when the app claims the
 * interface; bulk OUT transfers go to the peer, bulk IN transfers read what it answered within the
 * timeout. Robolectric's own connection writes every bulk transfer, IN ones too, to its outgoing
 * stream and hands incoming data to UsbRequests only, so nothing could be read back. Other devices
 * keep Robolectric's behaviour. {@link DeviceIds} gives each device the id the platform gives it.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowUsbLine extends ShadowUsbDeviceConnection {

    @RealObject
    private UsbDeviceConnection realConnection;
    /**
     * Null before a claim, after a release, or when no link was found; while null, every transfer
     * takes Robolectric's path.
     */
    private SerialDevices.Link link;

    @Implementation
    @Override
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        // The real connection's private mDevice field supplies the device name the link is looked
        // up by.
        UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
        link = SerialDevices.open(device.getDeviceName());
        return super.claimInterface(intf, force);
    }

    @Implementation
    @Override
    protected boolean releaseInterface(UsbInterface intf) {
        // Both streams are closed, any IOException is ignored, and the link is dropped either way.
        if (link != null) {
            try {
                link.output.close();
                link.input.close();
            } catch (IOException ignored) {
                // in-memory line
            }
            link = null;
        }
        return super.releaseInterface(intf);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (link == null) {
            return super.bulkTransfer(endpoint, buffer, offset, length, timeout);
        }
        try {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                link.output.write(buffer, offset, length);
                // Always reports the full length as written, never a partial write.
                return length;
            }
            // A timeout of 0 waits until the device answers.
            long end = System.currentTimeMillis() + timeout;
            // With a timeout of 0 the loop is skipped and read waits. Otherwise it polls every 5
            // ms; e.g. a timeout of 100 with nothing arriving returns -1 after about 100 ms.
            while (timeout > 0 && link.input.available() == 0) {
                if (System.currentTimeMillis() >= end) {
                    return -1;
                }
                Thread.sleep(5);
            }
            // Returns at most length bytes and may return fewer, following InputStream.read.
            return link.input.read(buffer, offset, length);
        } catch (IOException e) {
            return -1;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the calling thread can still see it.
            Thread.currentThread().interrupt();
            return -1;
        }
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        // The form without an offset starts at 0.
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    /**
     * The id of a USB device node /dev/bus/usb/BBB/DDD, BBB * 1000 + DDD as on the device (native
     * there; Robolectric answers 0 for every device, so an id would not tell devices apart).
     */
    @Implements(UsbDevice.class)
    public static class DeviceIds {

        @Implementation
        protected static int getDeviceId(String name) {
            // E.g. /dev/bus/usb/001/002 splits into parts ending "001" and "002" and gives 1 *
            // 1000 + 2 = 1002.
            String[] parts = name.split("/");
            try {
                return Integer.parseInt(parts[parts.length - 2]) * 1000 + Integer.parseInt(parts[parts.length - 1]);
            } catch (RuntimeException e) {
                return 0;
            }
        }
    }
}
