/*
 * Collects the Receipt and ReceiptItems entries of a last-status message and converts them to and
 * from XmlNode. Both lists are final and start empty, and the getters return them live, so callers
 * fill them in place before calling toXmlNode.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

import java.util.ArrayList;
import java.util.List;

public class LastStatusReceipt extends SixmlContainer {

	private final List<Receipt> m_Receipt = new ArrayList<Receipt>();
	private final List<ReceiptItems> m_ReceiptItems = new ArrayList<ReceiptItems>();

	public LastStatusReceipt() {
		super();
	}
	
	public LastStatusReceipt(final LastStatusReceipt rhs) {
		super(rhs);
		// Copies each entry through its copy constructor, and a null entry stays null.
		for (Receipt first : rhs.m_Receipt) {
			m_Receipt.add((null != first) ? new Receipt(first) : null);
		}
		for (ReceiptItems second : rhs.m_ReceiptItems) {
			m_ReceiptItems.add((null != second) ? new ReceiptItems(second) : null);
		}
	}

	public LastStatusReceipt(final XmlNode node) {
		super();
		for (XmlNode xmlReceipt : xmlGetChildren(node, "sixml:Receipt")) {
			m_Receipt.add(new Receipt(xmlReceipt));
		}
		for (XmlNode xmlReceiptItems : xmlGetChildren(node, "sixml:ReceiptItems")) {
			m_ReceiptItems.add(new ReceiptItems(xmlReceiptItems));
		}
	}

	public List<Receipt> getReceipt() {
		return m_Receipt;
	}

	public List<ReceiptItems> getReceiptItems() {
		return m_ReceiptItems;
	}

	@Override
	public XmlNode toXmlNode() {
		final XmlNode result = new XmlNode("sixml:LastStatusReceipt");
		// Every Receipt child is written before any ReceiptItems, so interleaved input comes back
		// grouped by element name.
		for (Receipt receipt : m_Receipt) {
			xmlAddChild(result, "sixml:Receipt", receipt);
		}
		for (ReceiptItems receiptItems : m_ReceiptItems) {
			xmlAddChild(result, "sixml:ReceiptItems", receiptItems);
		}
		return result;
	}
}
