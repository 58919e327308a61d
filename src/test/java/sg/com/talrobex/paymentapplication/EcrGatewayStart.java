/*
 * Drives the payment app from boot to a result dialog inside Robolectric and prints what the
 * screen shows. It also provides the helpers that EcrGatewayTest reuses. plugInTerminal resets the
 * PAX libraries' static instances, registers a USB device with the shadow UsbManager and ties that
 * device name to the terminal's address. boot then broadcasts BOOT_COMPLETED, runs the main looper
 * and builds the activity from the intent the receiver started, so plugInTerminal must come first.
 * awaitResultDialog polls the main looper with a 30-second limit until a new result dialog shows.
 */
package sg.com.talrobex.paymentapplication;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.pax.gl.commhelper.impl.PaxGLComm;
import com.pax.paxsemilinklibrary.api.SemiLinkApi;
import com.pax.paxsemilinklibrary.model.TaskType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import sg.com.talrobex.paymentapplication.ecr.EcrGatewayActivity;
import standin.terminal.PaxTerminalStandIn;

/**
 * Starts the ECR gateway the way the device does: a PAX terminal (stand-in) is plugged in on USB,
 * BOOT_COMPLETED reaches the boot receiver, which starts EcrGatewayActivity. The runner then taps
 * the first payment tile (sale) and asks for a transaction inquiry, and prints what the screen
 * shows after each.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FinancialApplication.class)
public class EcrGatewayStart {

    /**
     * A path of the form /dev/bus/usb/BBB/DDD, bus 001 and device 002.
     */
    static final String USB_DEVICE = "/dev/bus/usb/001/002";

    /** Plugs the terminal stand-in in on USB as a PAX device. */
    public static void plugInTerminal(PaxTerminalStandIn terminal) {
        plugInTerminal(terminal, USB_DEVICE);
    }

    /** The same, under another USB device name. */
    static void plugInTerminal(PaxTerminalStandIn terminal, String deviceName) {
        // SemiLinkApi keeps the first Application it saw; a new test gets a new one.
        ReflectionHelpers.setStaticField(SemiLinkApi.class, "instance", null);
        // The same reset for PaxGLComm's static instance.
        ReflectionHelpers.setStaticField(PaxGLComm.class, "instance", null);
        // UsbDevice has no public constructor, so its hidden one is called by reflection; the
        // argument types and order must match that constructor exactly.
        UsbDevice device = ReflectionHelpers.callConstructor(UsbDevice.class,
                ClassParameter.from(String.class, deviceName),
                ClassParameter.from(int.class, 0x2FB8), ClassParameter.from(int.class, 0x0101),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
                ClassParameter.from(int.class, 0),
                ClassParameter.from(String.class, "PAX"), ClassParameter.from(String.class, null),
                ClassParameter.from(String.class, "1.0"),
                ClassParameter.from(UsbConfiguration[].class, new UsbConfiguration[0]),
                ClassParameter.from(android.hardware.usb.IUsbSerialReader.class,
                        new android.hardware.usb.IUsbSerialReader.Stub() {
                            // Gives the same serial to every package that asks.
                            @Override public String getSerial(String packageName) { return "STANDIN"; }
                        }),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false));
        Context app = RuntimeEnvironment.getApplication();
        // Passing true grants permission, so the app can open the device without asking.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        // Ties the device name to the terminal's address. Calling again under another name adds a
        // second device for the same terminal, as EcrGatewayTest does.
        PaxGLComm.plugIn(deviceName, terminal.getAddress());
    }

    /** Boots: the receiver starts the gateway activity. */
    static EcrGatewayActivity boot() {
        Context app = RuntimeEnvironment.getApplication();
        // The broadcast is delivered only when the main looper is idled below.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records the activity the receiver started without creating it, so it is
        // built here from that intent.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(EcrGatewayActivity.class, started).setup().get();
    }

    /** Runs the main looper until a dialog other than the progress dialog shows, and returns it. */
    static AlertDialog awaitResultDialog(AlertDialog before) throws InterruptedException {
        // Each pass idles the main looper, checks the latest dialog, then sleeps 20 ms, until 30
        // seconds have passed.
        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            android.app.Dialog latest = ShadowDialog.getLatestDialog();
            // getLatestDialog keeps returning an earlier dialog until a new one shows, so the one
            // passed in is skipped. ProgressDialog is excluded by name because it is also an
            // AlertDialog.
            if (latest instanceof AlertDialog && latest != before
                    && !(latest instanceof android.app.ProgressDialog) && latest.isShowing()) {
                return (AlertDialog) latest;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no result dialog");
    }

    static String text(AlertDialog dialog) {
        // A missing title or message prints as "null" in the joined text.
        return shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
    }

    static String screen(Activity activity) {
        StringBuilder sb = new StringBuilder();
        GridView grid = activity.findViewById(R.id.payment_grid);
        // Builds each tile view fresh from the adapter and reads it as a TextView.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View tile = grid.getAdapter().getView(i, null, grid);
            sb.append(i == 0 ? "" : " | ").append(((TextView) tile).getText());
        }
        return sb.toString();
    }

    static void tapTile(EcrGatewayActivity activity, int position) {
        GridView grid = activity.findViewById(R.id.payment_grid);
        // performItemClick needs a view, so one is built from the adapter; position is passed as
        // both the position and the id.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
    }

    @Test
    public void start() throws Exception {
        // try-with-resources closes the terminal even when the wait for a dialog throws.
        try (PaxTerminalStandIn terminal = new PaxTerminalStandIn(100.00)) {
            plugInTerminal(terminal);
            EcrGatewayActivity activity = boot();
            System.out.println("[EcrGatewayStart] screen: payment tiles: " + screen(activity));

            tapTile(activity, 0);
            AlertDialog sale = awaitResultDialog(null);
            System.out.println("[EcrGatewayStart] after tapping the first tile (sale), dialog " + text(sale));
            sale.dismiss();

            // The inquiry is started directly on the activity, not through a tile.
            activity.getWalletMoney(TaskType.LAST_TRANSACTION_INFO);
            // The dismissed sale dialog is passed in so that it is not returned again.
            AlertDialog inquiry = awaitResultDialog(sale);
            System.out.println("[EcrGatewayStart] after the inquiry, dialog " + text(inquiry));
            System.out.println("[EcrGatewayStart] terminal received: " + terminal.requests());
        }
    }
}
