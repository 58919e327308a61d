package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.ConversionHelper;
import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

/**
 * Represents the signature capture
 *
 */
public class SignatureInformation extends SixmlContainer {

    // required
    // empty possible
    private byte[] m_value = new byte[0];

    // optional
    private String m_ImageFileFormat = null;
    private Long m_ImageWidth = null;
    private Long m_ImageHeight = null;
    private String m_Reason = null;

    public SignatureInformation() {
    }

    /**
     * clone constructor
     *
     * @param aOther the other instance
     */
    public SignatureInformation(SignatureInformation aOther) {
        super(aOther);
        // The byte array is shared with the source rather than copied, so writing into one
        // instance's array also changes the other.
        m_value = aOther.m_value;
        m_ImageFileFormat = aOther.m_ImageFileFormat;
        m_ImageWidth = aOther.m_ImageWidth;
        m_ImageHeight = aOther.m_ImageHeight;
        m_Reason = aOther.m_Reason;
    }

    /**
     * construct object from xml
     *
     * @param aXml the xml node
     */
    public SignatureInformation(XmlNode aXml) {
        // The element text is taken as base64; the attributes below are optional and stay null
        // when absent.
        m_value = ConversionHelper.base64StringToByte(aXml.getTextContent());
        if (xmlHasAttribute(aXml, "ImageFileFormat")) {
            m_ImageFileFormat = xmlGetAttribute(aXml, "ImageFileFormat");
        }
        if (xmlHasAttribute(aXml, "ImageWidth")) {
            // A present but empty attribute becomes 0 rather than null, so it serializes back as
            // "0"; non-numeric text makes Long.parseLong throw NumberFormatException.
            m_ImageWidth = xmlGetAttribute(aXml, "ImageWidth").isEmpty() ? 0 : Long.parseLong(xmlGetAttribute(aXml, "ImageWidth"));
        }
        if (xmlHasAttribute(aXml, "ImageHeight")) {
            // Same rule as ImageWidth: empty gives 0, absent leaves null.
            m_ImageHeight = xmlGetAttribute(aXml, "ImageHeight").isEmpty() ? 0 : Long.parseLong(xmlGetAttribute(aXml, "ImageHeight"));
        }
        if (xmlHasAttribute(aXml, "Reason")) {
            m_Reason = xmlGetAttribute(aXml, "Reason");
        }
    }

    //<editor-fold defaultstate="collapsed" desc="getters/setters">
    /**
     * <br><b>REQUIRED</b>
     * <br><b>EMPTY POSSIBLE</b>
     *
     * @return the value
     */
    public byte[] getValue() {
        return m_value;
    }

    /**
     * @param aValue the value to set
     */
    public void setValue(byte[] aValue) {
        m_value = aValue;
    }

    /**
     * @return the ImageFileFormat
     */
    public String getImageFileFormat() {
        return m_ImageFileFormat;
    }

    /**
     * @param aImageFileFormat the ImageFileFormat to set
     */
    public void setImageFileFormat(String aImageFileFormat) {
        m_ImageFileFormat = aImageFileFormat;
    }

    /**
     * @return the ImageWidth
     */
    public Long getImageWidth() {
        return m_ImageWidth;
    }

    /**
     * @param aImageWidth the ImageWidth to set
     */
    public void setImageWidth(Long aImageWidth) {
        m_ImageWidth = aImageWidth;
    }

    /**
     * @return the ImageHeight
     */
    public Long getImageHeight() {
        return m_ImageHeight;
    }

    /**
     * @param aImageHeight the ImageHeight to set
     */
    public void setImageHeight(Long aImageHeight) {
        m_ImageHeight = aImageHeight;
    }

    /**
     * @return the Reason
     */
    public String getReason() {
        return m_Reason;
    }

    /**
     * @param aReason the Reason to set
     */
    public void setReason(String aReason) {
        m_Reason = aReason;
    }

    //</editor-fold>
    @Override
    public XmlNode toXmlNode() {
        XmlNode node = new XmlNode("sixml:SignatureInformation");
        // The value is always written as base64 text, even when empty; each optional attribute is
        // written only when non-null.
        node.setTextContent(ConversionHelper.byteToBase64String(m_value));
        if (m_ImageFileFormat != null) {
            xmlSetAttribute(node, "ImageFileFormat", m_ImageFileFormat);
        }
        if (m_ImageWidth != null) {
            xmlSetAttribute(node, "ImageWidth", m_ImageWidth.toString());
        }
        if (m_ImageHeight != null) {
            xmlSetAttribute(node, "ImageHeight", m_ImageHeight.toString());
        }
        if (m_Reason != null) {
            xmlSetAttribute(node, "Reason", m_Reason);
        }
        return node;
    }
}
