/*
 * Drives the card terminal through connect, refund, over-limit refusal and reset against a local
 * standIn peer, and judges each step from two sides. The app side is the BasicMessageEvent stream
 * that the test subscribes to on the default EventBus. The wire side is the frames that standIn
 * records. connect builds all shared state before each test, and disconnect tears it down in
 * reverse order. The terminal reports results on the main looper, so the test only sees them while
 * await keeps idling that looper.
 */
package com.caltevex.paymentterminal.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.caltevex.velrabex.ClientConstant;
import com.caltevex.velrabex.handler.AppConfigHandler;
import com.caltevex.velrabex.manager.PaymentMethodManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import caltevex.velrabex.base.common.EventType.BasicEvent;
import caltevex.velrabex.base.common.EventType.RVMEvent;
import caltevex.velrabex.base.entity.DevConfigEntity;
import caltevex.velrabex.base.entity.PaymentMethodEntity;
import caltevex.velrabex.base.eventbus.BasicMessageEvent;
import standin.terminal.FrobTerminalStandIn;

/**
 * The Polish card terminal (PLPRIMOPARTNER) against the payterm4j terminal stand-in on 127.0.0.1:
 * connect, pay out a refund, refuse one above the terminal's payout limit, and reset.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PolandBrisarexTerminalTest {

    /**
     * Filled by onEvent while await streams over it, so a copy-on-write list keeps a read from
     * meeting a concurrent add.
     */
    private final List<BasicMessageEvent> events = new CopyOnWriteArrayList<>();
    private FrobTerminalStandIn standIn;
    private PolandBrisarexTerminal terminal;

    /**
     * Called by EventBus for every BasicMessageEvent once connect has registered this instance; it
     * keeps them all, and the test filters them by message id.
     */
    @Subscribe
    public void onEvent(BasicMessageEvent event) {
        events.add(event);
    }

    /**
     * The payment method, the screen language and the EventBus registration are set before the
     * terminal is created, so the terminal already sees them when onCreate and init run.
     */
    @Before
    public void connect() throws Exception {
        // Selecting the swipe-card method with "y" enables card payouts in PaymentMethodManager.
        PaymentMethodEntity.SwipeCardEntity swipeCard = new PaymentMethodEntity.SwipeCardEntity();
        swipeCard.setIsSelected("y");
        PaymentMethodEntity paymentMethod = new PaymentMethodEntity();
        paymentMethod.setIsSwipeCardEnabled(swipeCard);
        PaymentMethodManager.getInstance().setPaymentMethodEntity(paymentMethod);
        // The screen language the app loaded from its configuration (failure texts are looked up in it).
        DevConfigEntity.AppViewConfig.ViewLanguages english = new DevConfigEntity.AppViewConfig.ViewLanguages();
        english.setLanguageCode("en-GB");
        english.setLanguageName("English");
        // AppConfigHandler has no setter for this, so the field is written by reflection.
        ReflectionHelpers.setField(AppConfigHandler.getInstance(), "viewLanguages", english);
        EventBus.getDefault().register(this);

        standIn = new FrobTerminalStandIn(10000);
        // The app's one instance: the SDK's wire trace reaches it (refund-on-wire detection).
        terminal = PolandBrisarexTerminal.getInstance();
        // The address must be set before init, which connects using it.
        terminal.setTerminalAddress("127.0.0.1", standIn.getPort());
        terminal.onCreate(null);
        // The connection must be up when init returns, because the assertion below checks it at
        // once and does not wait.
        terminal.init(10000);
        assertTrue(terminal.isConnected());
    }

    @After
    public void disconnect() throws Exception {
        // The terminal is stopped before its peer closes, and the subscriber is dropped last so
        // late events still have a target.
        terminal.onDestroy();
        standIn.close();
        EventBus.getDefault().unregister(this);
    }

    /** Runs the main looper (where the terminal reports results) until the condition holds. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Gives each condition up to 15 seconds of wall-clock time.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Events posted to the main looper run only when it is idled, so without this step the
            // condition could never become true.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Re-checks the condition after the loop, so a timeout fails the test here rather than at
        // a later assertion.
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void refundsArePaidOutUpToTheLimitAndTheTerminalResets() throws Exception {
        terminal.doCredit(250);
        await(() -> events.stream().anyMatch(e -> e.getMessage_id() == BasicEvent.FINISH_PAY_BY_TERMINAL));
        // A completed payout leaves a trace number with the prefix "PL-".
        assertTrue(terminal.getLastTraceNumber().startsWith("PL-"));
        // Exactly one refund frame for 250 must reach the wire, so a repeated send would also fail
        // the test.
        assertEquals(1, standIn.received().stream().filter(f -> refund(f, 250)).count());

        // 20000 is above the payout limit, so the terminal reports Result_Failed with
        // Payment_Failed as the event object instead of paying.
        terminal.doCredit(20000);
        await(() -> events.stream().anyMatch(e -> e.getMessage_id() == RVMEvent.Result_Failed));
        assertEquals(ClientConstant.WorkFlow.Payment_Failed,
                events.stream().filter(e -> e.getMessage_id() == RVMEvent.Result_Failed).findFirst().get().getObject());

        // After the reset the connection is awaited again before the next refund is sent.
        terminal.resetTerminal();
        await(terminal::isConnected);
        terminal.doCredit(100);
        // The count must reach 2 because the event list still holds the FINISH_PAY_BY_TERMINAL
        // event from the first refund.
        await(() -> events.stream().filter(e -> e.getMessage_id() == BasicEvent.FINISH_PAY_BY_TERMINAL).count() == 2);
        assertEquals(1, standIn.received().stream().filter(f -> refund(f, 100)).count());
    }

    /**
     * A refund frame has "S1" in field 1 and the amount in field 4, which may be padded. For
     * example, a frame with "S1" at index 1 and " 250" at index 4 matches amount 250. The size
     * check keeps shorter frames from throwing an index error.
     */
    private static boolean refund(List<String> frame, int amount) {
        return frame.size() > 4 && "S1".equals(frame.get(1)) && Integer.parseInt(frame.get(4).trim()) == amount;
    }
}
