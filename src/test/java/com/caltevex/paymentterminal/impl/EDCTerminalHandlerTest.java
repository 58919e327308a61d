/*
 * Runs EDCTerminalHandler with a PaxTerminalStandIn plugged in through EcrGatewayStart. After
 * onCreate, the test waits for SemiLinkApi to report a connection, then pays a credit and queries
 * the sale by its trace number. Outcomes arrive as BasicMessageEvents on the EventBus. awaitEvent
 * idles the main looper while it polls and stops at once on a failure event.
 */
package com.caltevex.paymentterminal.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.caltevex.velrabex.R;
import com.pax.paxsemilinklibrary.api.SemiLinkApi;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import caltevex.velrabex.base.common.EventType.BasicEvent;
import caltevex.velrabex.base.common.EventType.RVMEvent;
import caltevex.velrabex.base.eventbus.BasicMessageEvent;
import sg.com.talrobex.paymentapplication.EcrGatewayStart;
import standin.terminal.PaxTerminalStandIn;

/** Singapore EDC in the RVM app: a credit finds the USB terminal, connects and sells; an inquiry finds the sale. */
@RunWith(RobolectricTestRunner.class)
public class EDCTerminalHandlerTest {

    private final List<BasicMessageEvent> events = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void pointBackendHere() {
        // Set once before any test in the class, so the app's backend address points at loopback
        // and not at a real host.
        System.setProperty("rvm.backend", "127.0.0.1:9");
    }

    @Subscribe
    public void onEvent(BasicMessageEvent event) {
        events.add(event);
    }

    @After
    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void creditSellsOnTheTerminalAndInquiryFindsTheSale() throws Exception {
        try (PaxTerminalStandIn terminal = new PaxTerminalStandIn(100.00)) {
            // Plugged in before onCreate, so the handler finds this terminal when it looks for the
            // device.
            EcrGatewayStart.plugInTerminal(terminal);
            EventBus.getDefault().register(this);
            AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
            EDCTerminalHandler handler = EDCTerminalHandler.getInstance();
            handler.onCreate(activity);
            // The app's ECR service connects to the terminal on its own; the customer credits later.
            SemiLinkApi api = SemiLinkApi.getInstance(activity);
            // isCommConnected is reached by reflection. The loop polls up to 500 times at 20 ms,
            // about 10 s, and carries on even if no connection came.
            for (int i = 0; i < 500 && !(boolean) ReflectionHelpers.callInstanceMethod(api, "isCommConnected"); i++) {
                Thread.sleep(20);
            }

            handler.doCredit(1234);
            // The success event must carry a message flag of 0.
            assertEquals(0, awaitEvent(BasicEvent.SKIP_TO_ASSIGN_PAGE).getMsg_flag());
            // The last request the terminal received carries 1234 as 12.34, so the amount is
            // passed in hundredths.
            assertTrue(terminal.requests().get(terminal.requests().size() - 1).contains("\"amount\":\"12.34\""));

            // Queries with the trace number kept from the sale just made.
            handler.queryOrder(handler.getLastTraceNumber());
            // The query result arrives under PLC_MOTOR_DEBUG_INFO, and its text starts with the
            // query_success string.
            assertTrue(awaitEvent(BasicEvent.PLC_MOTOR_DEBUG_INFO).getContent().startsWith(activity.getString(R.string.query_success)));
        }
    }

    /**
     * Polls up to 1500 times at 20 ms, about 30 s, and scans every collected event each round. An
     * event posted earlier still counts, and a Result_Failed met first ends the wait with its
     * object in the message.
     */
    private BasicMessageEvent awaitEvent(int id) throws InterruptedException {
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (BasicMessageEvent e : events) {
                if (e.getMessage_id() == id) return e;
                if (e.getMessage_id() == RVMEvent.Result_Failed) throw new AssertionError("payment failed: " + e.getObject());
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no event " + id);
    }
}
