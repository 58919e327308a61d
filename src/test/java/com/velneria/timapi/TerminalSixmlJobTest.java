/*
 * Exercises TerminalAndroid against a SixmlTerminal on a local port, and against a JDK HttpServer
 * for the omnichannel backend. setUp creates that terminal and an activity and calls
 * TerminalAndroid.onCreate on it. Only then does it build a TerminalAndroid for a fixed-IP
 * loopback connection with auto commit and a log directory in the temporary folder. tearDown
 * disconnects and disposes that TerminalAndroid and then closes the SixmlTerminal. Each test
 * expects a TimException with a given result code and fails if the call returns normally.
 */
package com.velneria.timapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import androidx.activity.ComponentActivity;

import com.velneria.timapi.constants.ConnectionMode;
import com.velneria.timapi.constants.Currency;
import com.velneria.timapi.constants.ResultCode;
import com.velneria.timapi.constants.TransactionType;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.sixml.SixmlTerminal;

/**
 * The SIXml terminal API on the stand-in terminal, through TerminalAndroid configured as
 * AustriaPayoneSelf2000.onCreate configures it: a declined credit and a refused connection.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TerminalSixmlJobTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private SixmlTerminal standin;
	private TerminalAndroid terminal;

	@Before
	public void setUp() throws Exception {
		// The same terminal id is set on the settings below.
		standin = new SixmlTerminal("21000123", 50000);
		ComponentActivity activity = Robolectric.buildActivity(ComponentActivity.class).setup().get();
		TerminalAndroid.onCreate(activity);
		TerminalSettings settings = new TerminalSettings();
		settings.setConnectionMode(ConnectionMode.ON_FIX_IP);
		settings.setConnectionIPString("127.0.0.1");
		settings.setConnectionIPPort(standin.getPort());
		settings.setTerminalId("21000123");
		settings.setIntegratorId("<INTEGRATOR_ID>");
		settings.setAutoCommit(true);
		settings.setLogDir(new File(folder.getRoot(), "payment").getPath());
		settings.setDcc(false);
		terminal = new TerminalAndroid(activity, settings);
	}

	@After
	public void tearDown() throws Exception {
		// terminal stays null when setUp throws before constructing it, and the check skips the
		// calls in that case.
		if (terminal != null) {
			terminal.disconnect();
			terminal.dispose();
		}
		standin.close();
	}

	@Test
	public void creditAboveTheCardLimitIsDeclined() throws Exception {
		terminal.connect();
		// The terminal is connected and activated before the transaction is sent.
		terminal.activate();
		try {
			terminal.transaction(TransactionType.CREDIT, new Amount(60000, Currency.EUR));
			// fail throws AssertionError, not TimException, so the catch below cannot swallow it.
			fail("declined credit returned a response");
		} catch (TimException e) {
			assertEquals(ResultCode.DECLINED_GENERIC, e.getResultCode());
		}
	}

	@Test
	public void terminalThatRefusesTheConnectionIsACommunicationFailure() throws Exception {
		// With the port closed, connect is refused, which is reported as
		// TIM_COMMUNICATION_FAILURE.
		standin.close();
		try {
			terminal.connect();
			fail("connect to a closed port succeeded");
		} catch (TimException e) {
			assertEquals(ResultCode.TIM_COMMUNICATION_FAILURE, e.getResultCode());
		}
	}

	@Test
	public void omnichannelHostErrorOnACaptureReachesTheCaller() throws Exception {
		// Port 0 lets the system choose a free port, which is read back into the host URL.
		HttpServer host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Every path answers 404 with the same JSON error body.
		host.createContext("/", exchange -> {
			byte[] body = "{\"errorId\":\"e1\",\"errors\":[{\"errorCode\":\"1002\",\"httpStatusCode\":404,\"id\":\"UNKNOWN_PAYMENT_ID\"}]}"
					.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(404, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		host.start();
		TerminalSettings settings = new TerminalSettings();
		// No terminal connection is configured, so the transaction goes to the HTTP host given by
		// the omnichannel settings.
		settings.setConnectionMode(ConnectionMode.NONE);
		settings.setOmnichannelAPIKey("key");
		settings.setOmnichannelAPISecret("secret");
		settings.setOmnichannelHostURL("http://127.0.0.1:" + host.getAddress().getPort() + "/");
		settings.setLogDir(new File(folder.getRoot(), "omnichannel").getPath());
		TerminalAndroid omnichannel = new TerminalAndroid(Robolectric.buildActivity(ComponentActivity.class).setup().get(), settings);
		TransactionData data = new TransactionData();
		data.setOmnichannelMerchantId("M1");
		data.setOmnichannelPaymentId("P1");
		omnichannel.setTransactionData(data);
		try {
			omnichannel.transaction(TransactionType.FINALIZE_PURCHASE, new Amount(1250, Currency.EUR));
			fail("capture of an unknown payment returned a response");
		} catch (TimException e) {
			// The host's UNKNOWN_PAYMENT_ID error arrives here as SIXML_UNKNOWN_REFERENCE_NUMBER.
			assertEquals(ResultCode.SIXML_UNKNOWN_REFERENCE_NUMBER, e.getResultCode());
		} finally {
			// The finally block disposes the terminal and stops the server even when the assertion
			// fails. stop(0) stops it without waiting.
			omnichannel.dispose();
			host.stop(0);
		}
	}
}
