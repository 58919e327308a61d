/*
 * Runs AustriaPayoneSelf2000 against a local SixmlTerminal and ThirdPartyServerStandIn. It first
 * wires the server into L88ThrHttpMethods, switches card payment on in PaymentMethodManager and
 * sets the terminal id. It then connects, pays a credit, runs the end of day and asks for a reset.
 * Results come back as BasicMessageEvent ids on the EventBus, which onEvent collects, and the
 * terminal's request log shows the order of commands. waitFor idles the main looper between polls
 * so that posted work and events get to run.
 */
package com.caltevex.paymentterminal.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.activity.ComponentActivity;

import com.caltevex.velrabex.handler.thirdpary.ThrMachineInfo;
import com.caltevex.velrabex.http.out.L88ThrHttpMethods;
import com.caltevex.velrabex.manager.PaymentMethodManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import caltevex.velrabex.base.common.EventType.BasicEvent;
import caltevex.velrabex.base.common.EventType.RVMEvent;
import caltevex.velrabex.base.entity.DevConfigEntity;
import caltevex.velrabex.base.entity.PaymentMethodEntity;
import caltevex.velrabex.base.eventbus.BasicMessageEvent;
import standin.backend.ThirdPartyServerStandIn;
import standin.sixml.SixmlTerminal;

/**
 * The Austrian Pay.One job as the RVM app runs it: AustriaPayoneSelf2000 on the SIXml stand-in
 * terminal connects and activates (init), pays a credit in EUR and reports success on the EventBus,
 * runs the end of day (deactivate, balance, activate) and a reconfig. Receipts it posts go to the
 * third-party server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AustriaPayoneSelf2000JobTest {

	/**
	 * A copy-on-write list, because events may be posted from the job's threads while the test
	 * thread reads the list.
	 */
	private final List<Integer> events = new CopyOnWriteArrayList<>();
	private SixmlTerminal terminal;
	private ThirdPartyServerStandIn server;

	@Subscribe
	public void onEvent(BasicMessageEvent event) {
		events.add(event.getMessage_id());
	}

	@After
	public void tearDown() throws Exception {
		EventBus.getDefault().unregister(this);
		// With the card reader switched off the singleton does not reconnect when the terminal goes.
		PaymentMethodManager.getInstance().setPaymentMethodEntity(null);
		if (terminal != null) {
			terminal.close();
		}
		if (server != null) {
			server.close();
		}
	}

	@Test
	public void creditEndOfDayAndReconfig() throws Exception {
		// The id must equal ThrMachineInfo.paymentTerminalId set below.
		terminal = new SixmlTerminal("21000123", 50000);
		server = new ThirdPartyServerStandIn();
		DevConfigEntity.ThirdPartyApiServer api = new DevConfigEntity.ThirdPartyApiServer();
		api.setServerDomain(server.url());
		L88ThrHttpMethods.getInstance().setThirdPartyApiServer(api);
		PaymentMethodEntity paymentMethods = new PaymentMethodEntity();
		PaymentMethodEntity.SwipeCardEntity swipeCard = new PaymentMethodEntity.SwipeCardEntity();
		// Marks the swipe card method as selected, which the job reads through
		// PaymentMethodManager.
		swipeCard.setIsSelected("y");
		paymentMethods.setIsSwipeCardEnabled(swipeCard);
		PaymentMethodManager.getInstance().setPaymentMethodEntity(paymentMethods);
		ThrMachineInfo.paymentTerminalId = "21000123";
		EventBus.getDefault().register(this);

		AustriaPayoneSelf2000 payone = AustriaPayoneSelf2000.getInstance();
		payone.setTerminalAddress("127.0.0.1", terminal.getPort());
		// onCreate needs a live activity; a plain ComponentActivity set up by Robolectric is
		// enough.
		payone.onCreate(Robolectric.buildActivity(ComponentActivity.class).setup().get());
		// The next line checks isConnected with no wait, so init must return already connected.
		payone.init(10000);
		assertTrue(payone.isConnected());

		payone.doCredit(1250);
		// SKIP_TO_ASSIGN_PAGE is the success event, and Result_Failed must not have appeared
		// alongside it.
		waitFor(() -> events.contains(BasicEvent.SKIP_TO_ASSIGN_PAGE));
		assertFalse(events.contains(RVMEvent.Result_Failed));
		assertFalse(payone.getLastTraceNumber().isEmpty());

		payone.startDailyClose();
		// The end of day is done once Balance was sent and an Activate comes after it.
		waitFor(() -> terminal.requests().contains("Balance")
				&& terminal.requests().lastIndexOf("Activate") > terminal.requests().indexOf("Balance"));
		// The last Deactivate must sit directly before Balance, with no other request in between.
		assertEquals(terminal.requests().indexOf("Balance") - 1, terminal.requests().lastIndexOf("Deactivate"));
		// A reset while the activation of the end of day still counts as running is dropped by
		// the code (one request at a time): it is asked again until the terminal gets it.
		waitFor(() -> {
			payone.resetTerminal();
			return terminal.requests().contains("Reconfig");
		});
		// indexOf giving -1 means no failure was posted anywhere in the run.
		assertEquals(-1, events.indexOf(RVMEvent.Result_Failed));
		payone.onDestroy();
	}

	/**
	 * Polls up to 200 times at 50 ms, about 10 s, and fails by assertion on timeout. The condition
	 * runs once more in that assertion, so a condition with side effects, like the reset loop,
	 * runs one extra time.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}
}
