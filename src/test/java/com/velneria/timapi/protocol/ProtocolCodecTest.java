/*
 * Round-trip tests for the protocol codecs. One writes an XML node tree on a single line and reads
 * it back. Others parse JSON, write it and parse it again, keep nulls in lists and objects, and
 * refuse truncated input with a ParseException.
 */
package com.velneria.timapi.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velneria.timapi.protocol.sixml.AmountSaldo;

import java.text.ParseException;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The SIXml XML codec and the JSON codec of the Saferpay/Omnichannel backends. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ProtocolCodecTest {

	@Test
	public void sixmlMessageSurvivesWriteAndRead() throws Exception {
		XmlNode request = new XmlNode("sixml:Response");
		request.getAttributes().put("xmlns:sixml", "http://www.worldline.com/");
		request.getAttributes().put("FunctionGroup", "Admin");
		request.getAttributes().put("Function", "Balance");
		request.getAttributes().put("ResultCode", "0");
		AmountSaldo saldo = new AmountSaldo();
		saldo.setValue(1250L);
		saldo.setCurrency("EUR");
		saldo.setExponent(2L);
		request.getChildren().add(saldo.toXmlNode());
		XmlNode text = new XmlNode("sixml:Disclaimer");
		// Ampersand, angle brackets and quotes must be escaped by the writer and restored by the
		// reader.
		text.setTextContent("A & B <\"C\">");
		request.getChildren().add(text);

		String xml = new XmlWriter(true, true).writeXml(request);
		// With these writer flags the output has no line breaks.
		assertFalse(xml.contains("\n"));
		XmlNode read = new XmlReader().readXml(xml);

		assertEquals("sixml:Response", read.getName());
		assertEquals("Balance", read.getAttributes().get("Function"));
		// Child 0 is the saldo because it was added before the disclaimer.
		AmountSaldo readSaldo = new AmountSaldo(read.getChildren().get(0));
		assertEquals(Long.valueOf(1250L), readSaldo.getValue());
		assertEquals("EUR", readSaldo.getCurrency());
		assertEquals(Long.valueOf(2L), readSaldo.getExponent());
		assertEquals("A & B <\"C\">", read.getChildren().get(1).getTextContent());
	}

	@Test
	public void jsonObjectsAndListsRoundTripAndBadJsonIsRefused() throws Exception {
		JsonNode node = new JsonReader().readJson("{\"Amount\":{\"Value\":\"1250\",\"CurrencyCode\":\"EUR\"},\"Ids\":[1,2],\"Ok\":true}");
		String written = new JsonWriter().writeJson(node);
		JsonNode again = new JsonReader().readJson(written);

		assertTrue(again.isDictionary());
		JsonNode ids = null;
		// The Ids member is found by name, not by position.
		for (JsonNode child : again.getChildren()) {
			if ("Ids".equals(child.getName())) ids = child;
		}
		List<JsonNode> items = ids.getChildren();
		assertFalse(ids.isDictionary());
		assertEquals(2, items.size());
		// The JSON number 2 reads back as a Long.
		assertEquals(2L, items.get(1).getValue());

		// Nulls in a list and in an object are written back as null, in their original order.
		assertEquals("{\"Ids\":[null,{\"Note\":null}]}",
				new JsonWriter().writeJson(new JsonReader().readJson("{\"Ids\":[null,{\"Note\":null}]}")));

		try {
			new JsonReader().readJson("{\"Amount\":");
			// This AssertionError is not a ParseException, so it escapes the catch and fails the
			// test.
			throw new AssertionError("truncated JSON accepted");
		} catch (ParseException expected) {
			// refused, as the backends expect
		}
	}
}
