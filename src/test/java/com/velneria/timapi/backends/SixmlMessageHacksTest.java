/*
 * Builds a request holding one additional-merchant-data option with non-ASCII text and runs
 * escapeNonAsciiMerchantData on it with default settings. It then checks that the option's text is
 * pure ASCII and decodes back to the same text.
 */
package com.velneria.timapi.backends;

import static org.junit.Assert.assertEquals;

import com.velneria.timapi.TerminalSettings;
import com.velneria.timapi.TerminalSettingsImmutable;
import com.velneria.timapi.protocol.XmlNode;
import com.velneria.timapi.protocol.XmlReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The rewrites SixmlMessageHacks makes to SIXml requests before they go to the terminal. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SixmlMessageHacksTest {

	@Test
	public void nonAsciiMerchantDataBecomesCharacterReferencesOfTheSameText() throws Exception {
		XmlNode request = new XmlNode("sixml:Request");
		XmlNode optionList = new XmlNode("sixml:MerchantOptionList");
		XmlNode option = new XmlNode("sixml:MerchantOption");
		option.getAttributes().put("MerchantOptionType", "AdditionalMerchantData");
		option.setTextContent("Café 12");
		optionList.getChildren().add(option);
		request.getChildren().add(optionList);

		new SixmlMessageHacks(new TerminalSettingsImmutable(new TerminalSettings())).escapeNonAsciiMerchantData(request);

		String escaped = option.getTextContent();
		// Stripping every non-ASCII character leaves the string unchanged only if the escaped text
		// has none.
		assertEquals(escaped, escaped.replaceAll("[^\\x00-\\x7F]", ""));
		// Parsing the escaped text inside an element resolves the character references, so it must
		// give back the original text.
		assertEquals("Café 12", new XmlReader().readXml("<t>" + escaped + "</t>").getTextContent());
	}
}
