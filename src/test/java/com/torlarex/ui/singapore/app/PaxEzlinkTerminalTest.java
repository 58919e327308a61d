package com.torlarex.ui.singapore.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.pax.gl.commhelper.impl.PaxGLComm;
import com.pax.paxsemilinklibrary.api.SemiLinkApi;
import com.torlarex.ui.singapore.EzlinkTerminal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import standin.terminal.PaxTerminalStandIn;

/**
 * EZ-Link refunds on the PAX terminal stand-in plugged in on USB: the terminal is found and
 * connected, a sale within its limit is paid, one above it is refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PaxEzlinkTerminalTest {

    private static final String USB_DEVICE = "/dev/bus/usb/001/002";

    /** The host's part: the terminal on the USB bus, its cable a loopback socket. */
    private static void plugIn(PaxTerminalStandIn terminal) {
        // Both static instances are cleared, so each plug-in starts from a fresh SemiLinkApi and
        // PaxGLComm rather than from one created earlier in this JVM.
        ReflectionHelpers.setStaticField(SemiLinkApi.class, "instance", null);
        ReflectionHelpers.setStaticField(PaxGLComm.class, "instance", null);
        // The UsbDevice constructor is called by reflection with the device path, ids,
        // manufacturer and a serial reader that always answers STANDIN.
        UsbDevice device = ReflectionHelpers.callConstructor(UsbDevice.class,
                ClassParameter.from(String.class, USB_DEVICE),
                ClassParameter.from(int.class, 0x2FB8), ClassParameter.from(int.class, 0x0101),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
                ClassParameter.from(int.class, 0),
                ClassParameter.from(String.class, "PAX"), ClassParameter.from(String.class, null),
                ClassParameter.from(String.class, "1.0"),
                ClassParameter.from(UsbConfiguration[].class, new UsbConfiguration[0]),
                ClassParameter.from(android.hardware.usb.IUsbSerialReader.class,
                        new android.hardware.usb.IUsbSerialReader.Stub() {
                            @Override public String getSerial(String packageName) { return "STANDIN"; }
                        }),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false));
        Context app = RuntimeEnvironment.getApplication();
        // The true argument registers the device with permission granted, so the app can open it
        // without asking.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        PaxGLComm.plugIn(USB_DEVICE, terminal.getAddress());
    }

    /**
     * Returns the first outcome as text, such as "paid 1.35" or "refused 51", or null when nothing
     * arrives within the polling budget.
     */
    private static String sale(PaxEzlinkTerminal terminal, String order, long cents) throws InterruptedException {
        BlockingQueue<String> outcome = new LinkedBlockingQueue<>();
        terminal.sale(order, cents, new EzlinkTerminal.Listener() {
            @Override public void paid(EzlinkTerminal.Result r) { outcome.add("paid " + r.charged); }
            @Override public void refused(EzlinkTerminal.Result r) { outcome.add("refused " + r.errorCode); }
            @Override public void pending(EzlinkTerminal.Result r, String detail) { outcome.add("pending " + detail); }
            @Override public void failed(EzlinkTerminal.Result r, String detail) { outcome.add("failed " + detail); }
        });
        // Up to 200 rounds of idling the main looper and then waiting 50 ms, about 10 seconds in
        // all, because the callbacks may be posted to the main looper.
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            String done = outcome.poll(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (done != null) {
                return done;
            }
        }
        return null;
    }

    @Test
    public void paysWithinTheLimitAndIsRefusedAboveIt() throws Exception {
        try (PaxTerminalStandIn stand = new PaxTerminalStandIn(1.50)) {
            plugIn(stand);
            BlockingQueue<String> faults = new LinkedBlockingQueue<>();
            // The host answers fixed values and collects terminal faults, so a failed connection
            // assertion can print them.
            PaxEzlinkTerminal terminal = new PaxEzlinkTerminal(new PaxEzlinkTerminal.Host() {
                @Override public String currentOrderId() { return "ORD-1"; }
                @Override public boolean cardEnabled() { return true; }
                @Override public void terminalFault(String fault, String detail) { faults.add(fault + " " + detail); }
                @Override public boolean maintenanceTest() { return false; }
            });
            terminal.start(RuntimeEnvironment.getApplication());
            // Waits up to 200 × 20 ms, about 4 seconds, idling the main looper so the connection
            // steps can run.
            for (int i = 0; i < 200 && !terminal.available(); i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
            assertTrue("the terminal is connected: " + faults, terminal.available());

            assertEquals("paid 1.35", sale(terminal, "ORD-1", 135));
            assertTrue(stand.requests().get(0).contains("\"amount\":\"1.35\""));
            String refused = sale(terminal, "ORD-2", 250);
            assertNotNull(refused);
            assertEquals("refused 51", refused);
        }
    }
}
