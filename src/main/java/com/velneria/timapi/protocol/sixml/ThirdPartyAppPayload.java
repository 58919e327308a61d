package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.ConversionHelper;
import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

/**
 * Container for payload data from third party application.
 *
 */
public class ThirdPartyAppPayload extends SixmlContainer {

    // required
    // empty possible
    private byte[] m_value = new byte[0];

    // optional
    private String m_ThirdPartyAppId = null;

    public ThirdPartyAppPayload() {
    }

    /**
     * clone constructor
     *
     * @param aOther the other instance
     */
    public ThirdPartyAppPayload(ThirdPartyAppPayload aOther) {
        super(aOther);
        // The payload array is shared with the source, not copied.
        m_value = aOther.m_value;
        m_ThirdPartyAppId = aOther.m_ThirdPartyAppId;
    }

    /**
     * construct object from xml
     *
     * @param aXml the xml node
     */
    public ThirdPartyAppPayload(XmlNode aXml) {
        // Unlike SignatureInformation, this payload is encoded as hex text rather than base64, and
        // toXmlNode must use the same encoding for a round trip.
        m_value = ConversionHelper.hexStringToByte(aXml.getTextContent());
        if (xmlHasAttribute(aXml, "ThirdPartyAppId")) {
			m_ThirdPartyAppId = xmlGetAttribute(aXml, "ThirdPartyAppId");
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
     * <br><b>OPTIONAL</b>
     *
     * @return the ThirdPartyAppId
     */
    public String getThirdPartyAppId() {
        return m_ThirdPartyAppId;
    }

    /**
     * @param aThirdPartyAppId the ThirdPartyAppId to set
     */
    public void setThirdPartyAppId(String aThirdPartyAppId) {
        m_ThirdPartyAppId = aThirdPartyAppId;
    }

    //</editor-fold>
    @Override
    public XmlNode toXmlNode() {
        XmlNode node = new XmlNode("sixml:ThirdPartyAppPayload");
        // Hex encoding matches the parsing constructor; an empty array still produces the element,
        // just with empty text.
        node.setTextContent(ConversionHelper.byteToHexString(m_value));
        if (m_ThirdPartyAppId != null) {
            xmlSetAttribute(node, "ThirdPartyAppId", m_ThirdPartyAppId);
        }
        return node;
    }
}
