/*
 * Checks two SIXml messages where typed classes meet XML. A credit request is written, read back
 * as a node and rebuilt by the factory registered under its class name. A response read from raw
 * XML has its numeric result code mapped to the API's ResultCode.
 */
package com.velneria.timapi.protocol.sixml;

import static org.junit.Assert.assertEquals;

import com.velneria.timapi.constants.ResultCode;
import com.velneria.timapi.protocol.XmlNode;
import com.velneria.timapi.protocol.XmlReader;
import com.velneria.timapi.protocol.XmlWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The SIXml messages of the Austrian job on the wire: the credit request and a refused answer. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SixmlMessagesTest {

	@Test
	public void creditRequestCarriesHeaderAndAmount() throws Exception {
		Request_Credit credit = new Request_Credit();
		credit.setSequenceNumber(7L);
		Amount amount = new Amount();
		amount.setValue(1250L);
		amount.setCurrency("EUR");
		amount.setExponent(2L);
		credit.setAmount(amount);

		// Writing and then reading makes the asserts check what the wire carries, not the object.
		XmlNode read = new XmlReader().readXml(new XmlWriter(true, true).writeXml(credit.toXmlNode()));

		assertEquals("sixml:Request", read.getName());
		assertEquals("FinTransaction", read.getAttributes().get("FunctionGroup"));
		assertEquals("Credit", read.getAttributes().get("Function"));
		// The sequence number travels as the attribute text "7".
		assertEquals("7", read.getAttributes().get("SequenceNumber"));
		// The factory is looked up by message name and rebuilds the typed request from the node
		// that was read back.
		Request_Credit again = (Request_Credit) SixmlMessageFactories.named("Request_Credit").createMessage(read);
		assertEquals(Long.valueOf(1250L), again.getAmount().getValue());
		assertEquals("EUR", again.getAmount().getCurrency());
	}

	@Test
	public void answerResultCodeMapsToTheApiResultCode() throws Exception {
		XmlNode refused = new XmlReader().readXml("<sixml:Response xmlns:sixml=\"http://www.worldline.com/\""
				+ " FunctionGroup=\"Admin\" Function=\"Activate\" SequenceNumber=\"3\" ResultCode=\"705\"/>");
		Response_Activate response = (Response_Activate) SixmlMessageFactories.named("Response_Activate").createMessage(refused);

		assertEquals(Long.valueOf(3L), response.getSequenceNumber());
		assertEquals(ResultCode.SIXML_WRONG_STATE,
				com.velneria.timapi.protocol.constants.sixml.ResultCode.convert(response.getResultCode().intValue()));
		// A wire code of 0 maps to OK.
		assertEquals(ResultCode.OK, com.velneria.timapi.protocol.constants.sixml.ResultCode.convert(0));
	}
}
