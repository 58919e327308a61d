package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

/**
 * Subtransaction
 *
 */
public class SubTransaction extends SixmlContainer {

    // optional
    private String m_Function = null;
    private Amount m_Amount = null;
    private Long m_Rate = null;
    private Long m_RateExponent = null;

    public SubTransaction() {
    }

    /**
     * clone constructor
     *
     * @param aOther the other instance
     */
    public SubTransaction(SubTransaction aOther) {
        super(aOther);
        m_Function = aOther.m_Function;
        // Amount is deep-copied so the clone owns its own instance, while the String and Long
        // fields are immutable and can be shared.
        m_Amount = aOther.m_Amount != null ? new Amount(aOther.m_Amount) : null;
        m_Rate = aOther.m_Rate;
        m_RateExponent = aOther.m_RateExponent;
    }

    /**
     * construct object from xml
     *
     * @param aXml the xml node
     */
    public SubTransaction(XmlNode aXml) {
        if (xmlHasAttribute(aXml, "Function")) {
            m_Function = xmlGetAttribute(aXml, "Function");
        }
        if (xmlHasChild(aXml, "sixml:Amount")) {
            // Only the first sixml:Amount child matters here; when it is absent m_Amount stays
            // null and toXmlNode writes no Amount element.
            m_Amount = new Amount(xmlGetChild(aXml, "sixml:Amount"));
        }
        if (xmlHasAttribute(aXml, "Rate")) {
            // An empty Rate attribute becomes 0 while an absent one stays null; non-numeric text
            // throws NumberFormatException.
            m_Rate = xmlGetAttribute(aXml, "Rate").isEmpty() ? 0 : Long.parseLong(xmlGetAttribute(aXml, "Rate"));
        }
        if (xmlHasAttribute(aXml, "RateExponent")) {
            // The RateExponent attribute follows the same empty-to-0, absent-to-null rule as Rate.
            m_RateExponent = xmlGetAttribute(aXml, "RateExponent").isEmpty() ? 0 : Long.parseLong(xmlGetAttribute(aXml, "RateExponent"));
        }
    }

    //<editor-fold defaultstate="collapsed" desc="getters/setters">
    /**
     * <br><b>OPTIONAL</b>
     *
     * @return the Function
     */
    public String getFunction() {
        return m_Function;
    }

    /**
     * @param aFunction the Function to set
     */
    public void setFunction(String aFunction) {
        m_Function = aFunction;
    }

    /**
     * <br><b>OPTIONAL</b>
     *
     * @return the Amount
     */
    public Amount getAmount() {
        return m_Amount;
    }

    /**
     * @param aAmount the Amount to set
     */
    public void setAmount(Amount aAmount) {
        m_Amount = aAmount;
    }

    /**
     * <br><b>OPTIONAL</b>
     *
     * @return the Rate
     */
    public Long getRate() {
        return m_Rate;
    }

    /**
     * @param aRate the Rate to set
     */
    public void setRate(Long aRate) {
        m_Rate = aRate;
    }

    /**
     * <br><b>OPTIONAL</b>
     *
     * @return the RateExponent
     */
    public Long getRateExponent() {
        return m_RateExponent;
    }

    /**
     * @param aRateExponent the RateExponent to set
     */
    public void setRateExponent(Long aRateExponent) {
        m_RateExponent = aRateExponent;
    }

    //</editor-fold>
    @Override
    public XmlNode toXmlNode() {
        XmlNode node = new XmlNode("sixml:SubTransaction");
        if (m_Function != null) {
            xmlSetAttribute(node, "Function", m_Function);
        }
        if (m_Amount != null) {
            xmlAddChild(node, "sixml:Amount", m_Amount);
        }
        if (m_Rate != null) {
            // Rate and RateExponent are written back as plain decimal strings, so a value read as
            // 0 from an empty attribute comes back out as "0".
            xmlSetAttribute(node, "Rate", m_Rate.toString());
        }
        if (m_RateExponent != null) {
            xmlSetAttribute(node, "RateExponent", m_RateExponent.toString());
        }
        return node;
    }
}
