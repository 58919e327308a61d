/*
 * Holds one line item of a sixml message and converts it to and from an XmlNode. The XmlNode
 * constructor reads ItemAuthResult, ItemId, ProdDescription, LoyaltyId and PetrolPumpNumber from
 * attributes, and the eight amount and quantity parts from child elements, each parsed by that
 * part's own constructor. toXmlNode writes the same names back. Every field starts null and stays
 * null when its attribute or child is absent, and toXmlNode skips null fields, so absent data
 * stays absent on a round trip. The setters store the given reference without checks.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

public class Item extends SixmlContainer {

	/**
	 * Null means the attribute was absent. An empty attribute is read as 0, not null.
	 */
	private Long m_ItemAuthResult;
	private String m_ItemId;
	private String m_ProdDescription;
	private String m_LoyaltyId;
	private Amount m_Amount;
	private AmountTotal m_AmountTotal;
	private AmountDiscount m_AmountDiscount;
	private AmountGross m_AmountGross;
	private UnitAmountGross m_UnitAmountGross;
	private UnitAmountDiscount m_UnitAmountDiscount;
	private AmountTax m_AmountTax;
	private ItemQuantity m_ItemQuantity;
	/**
	 * Read and written as an attribute, like ItemAuthResult, with the same empty-to-0 rule, even
	 * though it is declared after the child-element fields.
	 */
	private Long m_PetrolPumpNumber;

	/**
	 * Creates an item with no data, so toXmlNode adds no attributes or children to the sixml:Item
	 * element.
	 */
	public Item() {
		super();
		m_ItemAuthResult = null;
		m_ItemId = null;
		m_ProdDescription = null;
		m_LoyaltyId = null;
		m_Amount = null;
		m_AmountTotal = null;
		m_AmountDiscount = null;
		m_AmountGross = null;
		m_UnitAmountGross = null;
		m_UnitAmountDiscount = null;
		m_AmountTax = null;
		m_ItemQuantity = null;
		m_PetrolPumpNumber = null;
	}
	
	/**
	 * The eight container fields get fresh copies through their own copy constructors, so changing
	 * one on the copy leaves rhs untouched. Strings and Longs are immutable and are shared. rhs
	 * must be non-null.
	 */
	public Item(final Item rhs) {
		super(rhs);
		m_ItemAuthResult = rhs.m_ItemAuthResult;
		m_ItemId = rhs.m_ItemId;
		m_ProdDescription = rhs.m_ProdDescription;
		m_LoyaltyId = rhs.m_LoyaltyId;
		m_Amount = (null != rhs.m_Amount) ? new Amount(rhs.m_Amount) : null;
		m_AmountTotal = (null != rhs.m_AmountTotal) ? new AmountTotal(rhs.m_AmountTotal) : null;
		m_AmountDiscount = (null != rhs.m_AmountDiscount) ? new AmountDiscount(rhs.m_AmountDiscount) : null;
		m_AmountGross = (null != rhs.m_AmountGross) ? new AmountGross(rhs.m_AmountGross) : null;
		m_UnitAmountGross = (null != rhs.m_UnitAmountGross) ? new UnitAmountGross(rhs.m_UnitAmountGross) : null;
		m_UnitAmountDiscount = (null != rhs.m_UnitAmountDiscount) ? new UnitAmountDiscount(rhs.m_UnitAmountDiscount) : null;
		m_AmountTax = (null != rhs.m_AmountTax) ? new AmountTax(rhs.m_AmountTax) : null;
		m_ItemQuantity = (null != rhs.m_ItemQuantity) ? new ItemQuantity(rhs.m_ItemQuantity) : null;
		m_PetrolPumpNumber = rhs.m_PetrolPumpNumber;
	}

	/**
	 * Fields are nulled first so that every attribute or child missing from node leaves its field
	 * null.
	 */
	public Item(final XmlNode node) {
		super();
		m_ItemAuthResult = null;
		m_ItemId = null;
		m_ProdDescription = null;
		m_LoyaltyId = null;
		m_Amount = null;
		m_AmountTotal = null;
		m_AmountDiscount = null;
		m_AmountGross = null;
		m_UnitAmountGross = null;
		m_UnitAmountDiscount = null;
		m_AmountTax = null;
		m_ItemQuantity = null;
		m_PetrolPumpNumber = null;
		// An empty ItemAuthResult attribute becomes 0 instead of reaching Long.valueOf. Any other
		// text must be a decimal long, or Long.valueOf throws NumberFormatException. Example: ""
		// gives 0 and "17" gives 17, so an input that was empty is written back by toXmlNode as
		// "0".
		if (xmlHasAttribute(node, "ItemAuthResult")) {
			m_ItemAuthResult = ((xmlGetAttribute(node, "ItemAuthResult").isEmpty())
					? Long.valueOf(0)
					: Long.valueOf(xmlGetAttribute(node, "ItemAuthResult")));
		}
		if (xmlHasAttribute(node, "ItemId")) {
			m_ItemId = xmlGetAttribute(node, "ItemId");
		}
		if (xmlHasAttribute(node, "ProdDescription")) {
			m_ProdDescription = xmlGetAttribute(node, "ProdDescription");
		}
		if (xmlHasAttribute(node, "LoyaltyId")) {
			m_LoyaltyId = xmlGetAttribute(node, "LoyaltyId");
		}
		// Each child element that is present is handed to the matching part's XmlNode constructor,
		// which reads the rest of that subtree.
		if (xmlHasChild(node, "sixml:Amount")) {
			m_Amount = new Amount(xmlGetChild(node, "sixml:Amount"));
		}
		if (xmlHasChild(node, "sixml:AmountTotal")) {
			m_AmountTotal = new AmountTotal(xmlGetChild(node, "sixml:AmountTotal"));
		}
		if (xmlHasChild(node, "sixml:AmountDiscount")) {
			m_AmountDiscount = new AmountDiscount(xmlGetChild(node, "sixml:AmountDiscount"));
		}
		if (xmlHasChild(node, "sixml:AmountGross")) {
			m_AmountGross = new AmountGross(xmlGetChild(node, "sixml:AmountGross"));
		}
		if (xmlHasChild(node, "sixml:UnitAmountGross")) {
			m_UnitAmountGross = new UnitAmountGross(xmlGetChild(node, "sixml:UnitAmountGross"));
		}
		if (xmlHasChild(node, "sixml:UnitAmountDiscount")) {
			m_UnitAmountDiscount = new UnitAmountDiscount(xmlGetChild(node, "sixml:UnitAmountDiscount"));
		}
		if (xmlHasChild(node, "sixml:AmountTax")) {
			m_AmountTax = new AmountTax(xmlGetChild(node, "sixml:AmountTax"));
		}
		if (xmlHasChild(node, "sixml:ItemQuantity")) {
			m_ItemQuantity = new ItemQuantity(xmlGetChild(node, "sixml:ItemQuantity"));
		}
		// Same rule as ItemAuthResult: empty text yields 0, and any other text is parsed as a
		// long.
		if (xmlHasAttribute(node, "PetrolPumpNumber")) {
			m_PetrolPumpNumber = ((xmlGetAttribute(node, "PetrolPumpNumber").isEmpty())
					? Long.valueOf(0)
					: Long.valueOf(xmlGetAttribute(node, "PetrolPumpNumber")));
		}
	}

	public Long getItemAuthResult() {
		return m_ItemAuthResult;
	}

	public void setItemAuthResult(final Long itemAuthResult) {
		m_ItemAuthResult = itemAuthResult;
	}

	public String getItemId() {
		return m_ItemId;
	}

	public void setItemId(final String itemId) {
		m_ItemId = itemId;
	}

	public String getProdDescription() {
		return m_ProdDescription;
	}

	public void setProdDescription(final String prodDescription) {
		m_ProdDescription = prodDescription;
	}

	public String getLoyaltyId() {
		return m_LoyaltyId;
	}

	public void setLoyaltyId(final String loyaltyId) {
		m_LoyaltyId = loyaltyId;
	}

	public Amount getAmount() {
		return m_Amount;
	}

	public void setAmount(final Amount amount) {
		m_Amount = amount;
	}

	public AmountTotal getAmountTotal() {
		return m_AmountTotal;
	}

	public void setAmountTotal(final AmountTotal amountTotal) {
		m_AmountTotal = amountTotal;
	}

	public AmountDiscount getAmountDiscount() {
		return m_AmountDiscount;
	}

	public void setAmountDiscount(final AmountDiscount amountDiscount) {
		m_AmountDiscount = amountDiscount;
	}

	public AmountGross getAmountGross() {
		return m_AmountGross;
	}

	public void setAmountGross(final AmountGross amountGross) {
		m_AmountGross = amountGross;
	}

	public UnitAmountGross getUnitAmountGross() {
		return m_UnitAmountGross;
	}

	public void setUnitAmountGross(final UnitAmountGross unitAmountGross) {
		m_UnitAmountGross = unitAmountGross;
	}

	public UnitAmountDiscount getUnitAmountDiscount() {
		return m_UnitAmountDiscount;
	}

	public void setUnitAmountDiscount(final UnitAmountDiscount unitAmountDiscount) {
		m_UnitAmountDiscount = unitAmountDiscount;
	}

	public AmountTax getAmountTax() {
		return m_AmountTax;
	}

	public void setAmountTax(final AmountTax amountTax) {
		m_AmountTax = amountTax;
	}

	public ItemQuantity getItemQuantity() {
		return m_ItemQuantity;
	}

	public void setItemQuantity(final ItemQuantity itemQuantity) {
		m_ItemQuantity = itemQuantity;
	}

	public Long getPetrolPumpNumber() {
		return m_PetrolPumpNumber;
	}

	public void setPetrolPumpNumber(final Long petrolPumpNumber) {
		m_PetrolPumpNumber = petrolPumpNumber;
	}

	@Override
	public XmlNode toXmlNode() {
		// Attributes and children are added only for non-null fields. Children go in a fixed
		// order, Amount through ItemQuantity, whatever order they had in parsed input.
		final XmlNode result = new XmlNode("sixml:Item");
		if (null != m_ItemAuthResult) {
			// Long.toString gives plain decimal text, which the XmlNode constructor parses back
			// with Long.valueOf.
			xmlSetAttribute(result, "ItemAuthResult", m_ItemAuthResult.toString());
		}
		if (null != m_ItemId) {
			xmlSetAttribute(result, "ItemId", m_ItemId);
		}
		if (null != m_ProdDescription) {
			xmlSetAttribute(result, "ProdDescription", m_ProdDescription);
		}
		if (null != m_LoyaltyId) {
			xmlSetAttribute(result, "LoyaltyId", m_LoyaltyId);
		}
		if (null != m_Amount) {
			xmlAddChild(result, "sixml:Amount", m_Amount);
		}
		if (null != m_AmountTotal) {
			xmlAddChild(result, "sixml:AmountTotal", m_AmountTotal);
		}
		if (null != m_AmountDiscount) {
			xmlAddChild(result, "sixml:AmountDiscount", m_AmountDiscount);
		}
		if (null != m_AmountGross) {
			xmlAddChild(result, "sixml:AmountGross", m_AmountGross);
		}
		if (null != m_UnitAmountGross) {
			xmlAddChild(result, "sixml:UnitAmountGross", m_UnitAmountGross);
		}
		if (null != m_UnitAmountDiscount) {
			xmlAddChild(result, "sixml:UnitAmountDiscount", m_UnitAmountDiscount);
		}
		if (null != m_AmountTax) {
			xmlAddChild(result, "sixml:AmountTax", m_AmountTax);
		}
		if (null != m_ItemQuantity) {
			xmlAddChild(result, "sixml:ItemQuantity", m_ItemQuantity);
		}
		if (null != m_PetrolPumpNumber) {
			xmlSetAttribute(result, "PetrolPumpNumber", m_PetrolPumpNumber.toString());
		}
		return result;
	}
}
