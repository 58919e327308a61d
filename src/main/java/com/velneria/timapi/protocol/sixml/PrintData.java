/*
 * Holds the print data block of a message and converts it to and from a sixml:PrintData XML node.
 * The block has two optional receipt-suppression flags and ordered lists of Receipt and
 * ReceiptItems containers. The flags are tri-state Booleans, where null means the element is
 * absent. Every constructor creates both lists, and the lists have no setters, so callers change
 * them through the list their getter returns. The copy constructor gives each list entry its own
 * object, so the copy can be edited without touching the source's entries.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

import java.util.ArrayList;
import java.util.List;

public class PrintData extends SixmlContainer
{
    private Boolean m_ReceiptMerchantSuppression;
    private Boolean m_ReceiptCardholderSuppression;
    private List<Receipt> m_Receipt;
    private List<ReceiptItems> m_ReceiptItems;

    /* Default constructor */
    public PrintData()
    {
        super();
        m_ReceiptMerchantSuppression = null;
        m_ReceiptCardholderSuppression = null;
        m_Receipt = new ArrayList<>();
        m_ReceiptItems = new ArrayList<>();
    }

    /* Copy constructor - performs a deep copy */
    public PrintData(PrintData that) {
        super(that);
        m_Receipt = new ArrayList<>();
        m_ReceiptItems = new ArrayList<>();
        m_ReceiptMerchantSuppression = that.m_ReceiptMerchantSuppression;
        m_ReceiptCardholderSuppression = that.m_ReceiptCardholderSuppression;
        // Null entries stay null. Non-null entries go through their own copy constructors, so each
        // entry in the copy is a separate object from its source entry.
        for (Receipt Receipt : that.m_Receipt) m_Receipt.add((Receipt == null) ? null : new Receipt(Receipt));
        for (ReceiptItems ReceiptItems : that.m_ReceiptItems) m_ReceiptItems.add((ReceiptItems == null) ? null : new ReceiptItems(ReceiptItems));
    }

    /* Constructor for reading from its XML node */
    public PrintData(XmlNode xmlDocDataNode)
    {
        super();
        m_ReceiptMerchantSuppression = null;
        m_ReceiptCardholderSuppression = null;
        m_Receipt = new ArrayList<>();
        m_ReceiptItems = new ArrayList<>();
        // Only the exact text "1" gives true. "0", "true" or an empty element all give false, and
        // a missing element leaves the flag null.
        if (xmlHasChild(xmlDocDataNode, "sixml:ReceiptMerchantSuppression")) m_ReceiptMerchantSuppression = xmlGetChild(xmlDocDataNode, "sixml:ReceiptMerchantSuppression").getTextContent().equals("1") ? true : false;
        if (xmlHasChild(xmlDocDataNode, "sixml:ReceiptCardholderSuppression")) m_ReceiptCardholderSuppression = xmlGetChild(xmlDocDataNode, "sixml:ReceiptCardholderSuppression").getTextContent().equals("1") ? true : false;
        // Every matching child is appended in document order, so two sixml:Receipt elements give a
        // two-entry list and none gives an empty list, never null.
        for (XmlNode xmlNode : xmlGetChildren(xmlDocDataNode, "sixml:Receipt")) m_Receipt.add(new Receipt(xmlNode));
        for (XmlNode xmlNode : xmlGetChildren(xmlDocDataNode, "sixml:ReceiptItems")) m_ReceiptItems.add(new ReceiptItems(xmlNode));
    }

    public Boolean getReceiptMerchantSuppression()
    {
        return m_ReceiptMerchantSuppression;
    }
    public void setReceiptMerchantSuppression(Boolean value)
    {
        m_ReceiptMerchantSuppression = value;
    }

    public Boolean getReceiptCardholderSuppression()
    {
        return m_ReceiptCardholderSuppression;
    }
    public void setReceiptCardholderSuppression(Boolean value)
    {
        m_ReceiptCardholderSuppression = value;
    }

    public List<Receipt> getReceipt()
    {
        // Returns the live field, not a copy, so adding to it changes what toXmlNode writes.
        return m_Receipt;
    }

    public List<ReceiptItems> getReceiptItems()
    {
        return m_ReceiptItems;
    }

    @Override
    public XmlNode toXmlNode()
    {
        XmlNode xmlNode = new XmlNode("sixml:PrintData");
        // A null flag is left out entirely, and true/false are written as "1"/"0", matching what
        // the XML constructor reads.
        if (m_ReceiptMerchantSuppression != null) xmlAddChild(xmlNode, "sixml:ReceiptMerchantSuppression", m_ReceiptMerchantSuppression ? "1" : "0");
        if (m_ReceiptCardholderSuppression != null) xmlAddChild(xmlNode, "sixml:ReceiptCardholderSuppression", m_ReceiptCardholderSuppression ? "1" : "0");
        // Receipts are written before receipt items, each list in its stored order.
        for (Receipt Receipt : m_Receipt)xmlAddChild(xmlNode, "sixml:Receipt", Receipt);
        for (ReceiptItems ReceiptItems : m_ReceiptItems)xmlAddChild(xmlNode, "sixml:ReceiptItems", ReceiptItems);
        return xmlNode;
    }
}
