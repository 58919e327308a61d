/*
 * Asserts the end-to-end flow that EcrGatewayStart prints. After boot and a tap on the first tile,
 * the sale succeeds and the terminal has seen a sale request for 0.01; an inquiry afterwards shows
 * error 25. The second test plugs the same terminal in under two device names and checks that the
 * gateway still sends just one sale.
 */
package sg.com.talrobex.paymentapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.pax.paxsemilinklibrary.model.TaskType;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import sg.com.talrobex.paymentapplication.ecr.EcrGatewayActivity;
import standin.terminal.PaxTerminalStandIn;

/** Boot → gateway → USB terminal: a sale over pax.comm.protocol, then an inquiry the terminal cannot match. */
@RunWith(RobolectricTestRunner.class)
@Config(application = FinancialApplication.class)
public class EcrGatewayTest {

    @Test
    public void bootStartsGatewayWhichSellsAndInquires() throws Exception {
        try (PaxTerminalStandIn terminal = new PaxTerminalStandIn(100.00)) {
            EcrGatewayStart.plugInTerminal(terminal);
            EcrGatewayActivity activity = EcrGatewayStart.boot();

            EcrGatewayStart.tapTile(activity, 0);
            AlertDialog sale = EcrGatewayStart.awaitResultDialog(null);
            assertEquals("Success", shadowOf(sale).getTitle().toString());
            // requests() holds the raw request text in the order it arrived, so the sale is the
            // first entry.
            assertTrue(terminal.requests().get(0).contains("\"task\":\"sale\""));
            assertTrue(terminal.requests().get(0).contains("\"amount\":\"0.01\""));
            sale.dismiss();

            activity.getWalletMoney(TaskType.LAST_TRANSACTION_INFO);
            AlertDialog inquiry = EcrGatewayStart.awaitResultDialog(sale);
            // The inquiry dialog's whole message is compared, not its title.
            assertEquals("error:25", shadowOf(inquiry).getMessage().toString());
        }
    }

    @Test
    public void twoTerminalsOnUsbGetOneSale() throws Exception {
        try (PaxTerminalStandIn terminal = new PaxTerminalStandIn(100.00)) {
            EcrGatewayStart.plugInTerminal(terminal);
            // A second device name that points at the same terminal.
            EcrGatewayStart.plugInTerminal(terminal, "/dev/bus/usb/001/003");
            EcrGatewayActivity activity = EcrGatewayStart.boot();
            // Reads the terminal's private socket list. The waiting loop and the size check below
            // depend on this being the live list, not a copy.
            List<?> links = ReflectionHelpers.getField(terminal, "sockets");
            // Waits up to 10 s (500 × 20 ms) for the first link, then another 200 ms before
            // tapping.
            for (int i = 0; i < 500 && links.isEmpty(); i++) Thread.sleep(20); // the ECR service's link at start
            Thread.sleep(200);

            EcrGatewayStart.tapTile(activity, 0);
            AlertDialog sale = EcrGatewayStart.awaitResultDialog(null);
            assertEquals("Success", shadowOf(sale).getTitle().toString());
            assertEquals(2, links.size()); // the gateway connects once, not once a device
            // Only one request, even though two devices are plugged in.
            assertEquals(1, terminal.requests().size());
        }
    }
}
