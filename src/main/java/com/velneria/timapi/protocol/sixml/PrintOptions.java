/*
 * Carries printing options and converts them to and from XML attributes on a sixml:PrintOptions
 * element. The options are recipient, format, width, flags, receipt-items version and a
 * suppression flag. Each field is null when its attribute is absent, and toXmlNode writes only the
 * non-null ones, so a node read and written back keeps the same set of attributes. Every field is
 * an immutable String, Long or Boolean, so the copy constructor can share references directly.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

public class PrintOptions extends SixmlContainer
{
    private String m_Recipient;
    private String m_PrintFormat;
    private Long m_PrintWidth;
    private Long m_PrintFlags;
    private Long m_ReceiptItemsVersion;
    private Boolean m_ReceiptSuppressionFlag;

    /* Default constructor */
    public PrintOptions()
    {
        super();
        m_Recipient = null;
        m_PrintFormat = null;
        m_PrintWidth = null;
        m_PrintFlags = null;
        m_ReceiptItemsVersion = null;
        m_ReceiptSuppressionFlag = null;
    }

    /* Copy constructor */
    public PrintOptions(PrintOptions that) {
        super(that);
        m_Recipient = that.m_Recipient;
        m_PrintFormat = that.m_PrintFormat;
        m_PrintWidth = that.m_PrintWidth;
        m_PrintFlags = that.m_PrintFlags;
        m_ReceiptItemsVersion = that.m_ReceiptItemsVersion;
        m_ReceiptSuppressionFlag = that.m_ReceiptSuppressionFlag;
    }

    /* Constructor for reading from its XML node */
    public PrintOptions(XmlNode xmlDocDataNode)
    {
        // Every field is reset to null first, so a field whose attribute is missing stays absent
        // instead of taking a default.
        super();
        m_Recipient = null;
        m_PrintFormat = null;
        m_PrintWidth = null;
        m_PrintFlags = null;
        m_ReceiptItemsVersion = null;
        m_ReceiptSuppressionFlag = null;
        if (xmlHasAttribute(xmlDocDataNode, "Recipient")) m_Recipient = xmlGetAttribute(xmlDocDataNode, "Recipient");
        if (xmlHasAttribute(xmlDocDataNode, "PrintFormat")) m_PrintFormat = xmlGetAttribute(xmlDocDataNode, "PrintFormat");
        // An empty attribute becomes 0 instead of failing. Otherwise the text must parse as a
        // long, so PrintWidth="40" gives 40 and PrintWidth="abc" throws NumberFormatException out
        // of this constructor. PrintFlags and ReceiptItemsVersion below follow the same rule.
        if (xmlHasAttribute(xmlDocDataNode, "PrintWidth")) m_PrintWidth = xmlGetAttribute(xmlDocDataNode, "PrintWidth").isEmpty() ? (long)0 : Long.parseLong(xmlGetAttribute(xmlDocDataNode, "PrintWidth"));
        if (xmlHasAttribute(xmlDocDataNode, "PrintFlags")) m_PrintFlags = xmlGetAttribute(xmlDocDataNode, "PrintFlags").isEmpty() ? (long)0 : Long.parseLong(xmlGetAttribute(xmlDocDataNode, "PrintFlags"));
        if (xmlHasAttribute(xmlDocDataNode, "ReceiptItemsVersion")) m_ReceiptItemsVersion = xmlGetAttribute(xmlDocDataNode, "ReceiptItemsVersion").isEmpty() ? (long)0 : Long.parseLong(xmlGetAttribute(xmlDocDataNode, "ReceiptItemsVersion"));
        // Only "1" means true; any other value, including "true", reads as false.
        if (xmlHasAttribute(xmlDocDataNode, "ReceiptSuppressionFlag")) m_ReceiptSuppressionFlag = xmlGetAttribute(xmlDocDataNode, "ReceiptSuppressionFlag").equals("1") ? true : false;
    }

    public String getRecipient()
    {
        return m_Recipient;
    }
    public void setRecipient(String value)
    {
        m_Recipient = value;
    }

    public String getPrintFormat()
    {
        return m_PrintFormat;
    }
    public void setPrintFormat(String value)
    {
        m_PrintFormat = value;
    }

    public Long getPrintWidth()
    {
        return m_PrintWidth;
    }
    public void setPrintWidth(Long value)
    {
        m_PrintWidth = value;
    }

    public Long getPrintFlags()
    {
        return m_PrintFlags;
    }
    public void setPrintFlags(Long value)
    {
        m_PrintFlags = value;
    }

    public Long getReceiptItemsVersion()
    {
        return m_ReceiptItemsVersion;
    }
    public void setReceiptItemsVersion(Long value)
    {
        m_ReceiptItemsVersion = value;
    }

    public Boolean getReceiptSuppressionFlag()
    {
        return m_ReceiptSuppressionFlag;
    }
    public void setReceiptSuppressionFlag(Boolean value)
    {
        m_ReceiptSuppressionFlag = value;
    }

    @Override
    public XmlNode toXmlNode()
    {
        XmlNode xmlNode = new XmlNode("sixml:PrintOptions");
        if (m_Recipient != null) xmlSetAttribute(xmlNode, "Recipient", m_Recipient);
        if (m_PrintFormat != null) xmlSetAttribute(xmlNode, "PrintFormat", m_PrintFormat);
        // Longs are written with toString, so an attribute read as empty comes back out as "0",
        // not as an empty string.
        if (m_PrintWidth != null) xmlSetAttribute(xmlNode, "PrintWidth", m_PrintWidth.toString());
        if (m_PrintFlags != null) xmlSetAttribute(xmlNode, "PrintFlags", m_PrintFlags.toString());
        if (m_ReceiptItemsVersion != null) xmlSetAttribute(xmlNode, "ReceiptItemsVersion", m_ReceiptItemsVersion.toString());
        // Written as "1"/"0" to match the parsing rule in the XML constructor.
        if (m_ReceiptSuppressionFlag != null) xmlSetAttribute(xmlNode, "ReceiptSuppressionFlag", m_ReceiptSuppressionFlag ? "1" : "0");
        return xmlNode;
    }
}
