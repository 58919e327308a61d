package com.torlarex.ui.singapore.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torlarex.domain.constants.BackendRuntime;
import com.torlarex.domain.session.UserSession;
import com.torlarex.ui.singapore.PaylahGateway;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import caltevex.velrabex.base.common.Constants;
import standin.singapore.PaylahBackendStandIn;

/**
 * A PayLah refund through the own cloud's BCRS API (stand-in on 127.0.0.1): the customer's QR
 * validates it, the confirmation pays it, a query reads it back; a QR of no wallet is refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HttpPaylahGatewayTest {

    /**
     * Recreated by startCloud and closed by stopCloud for every test, so wallets registered in one
     * test never carry over to another.
     */
    private PaylahBackendStandIn cloud;

    @Before
    public void startCloud() throws Exception {
        cloud = new PaylahBackendStandIn();
        // Only this QR is registered, so the later NOT-A-WALLET validation is the refused case;
        // the last four digits of this number come back masked as ****5678.
        cloud.registerWallet("PAYLAH-QR-1", "+6591235678");
        // The config backend and the session token the machine's login leaves.
        Constants.BASE_URL = "";
        BackendRuntime.BASE_URL = cloud.url();
        UserSession.DEVICE_TOKEN = "device-token";
    }

    @After
    public void stopCloud() {
        cloud.close();
    }

    @Test
    public void validatesPaysAndReadsBackARefund() {
        HttpPaylahGateway gateway = new HttpPaylahGateway();
        PaylahGateway.Answer validated = gateway.validate("ORD-1", "1.20", "PAYLAH-QR-1");
        assertFalse(validated.toString(), validated.failed);
        assertEquals("PENDING", validated.status);
        assertEquals("****5678", validated.maskedMobileNumber);

        PaylahGateway.Answer paid = gateway.proceed(validated.transactionId, true);
        assertEquals("SUCCESS", paid.status);
        assertTrue(paid.txnRefId.startsWith("DBS"));
        // The proceed carries the amount the refund was validated for.
        assertEquals("1.20", cloud.amountOf(validated.transactionId));
        assertEquals("SUCCESS", gateway.query(validated.transactionId).status);

        PaylahGateway.Answer refused = gateway.validate("ORD-2", "0.50", "NOT-A-WALLET");
        assertTrue(refused.failed);
        assertEquals("not a PayLah wallet", refused.message);
    }
}
