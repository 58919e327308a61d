/*
 * Holds one mobile top-up entry (issuer name, card reference, an expiry date and any number of
 * amounts) and converts it to and from a sixml:MobileTopupValue XML element. The XML constructor
 * reads the three optional attributes and every sixml:Amount child, toXmlNode writes back only the
 * non-null attributes plus one child per amount, and the copy constructor rebuilds each nested
 * Amount. Attributes missing from the node stay null and are omitted on output.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.TimeDate;
import com.velneria.timapi.protocol.XmlNode;

import java.util.ArrayList;
import java.util.List;

public class MobileTopupValue  extends SixmlContainer {
    private String m_IssuerName = null;
    private String m_CardRef = null;
    private TimeDate m_AppExpirationDate = null;
    /**
     * Final and never replaced; getAmount hands out this same list, so callers add or remove
     * amounts on it directly because there is no setter.
     */
    private final List<Amount> m_Amount = new ArrayList<>();

    public MobileTopupValue() {
    }

    public MobileTopupValue(MobileTopupValue o) {
        super(o);
        this.m_IssuerName = o.m_IssuerName;
        this.m_CardRef = o.m_CardRef;
        // The TimeDate reference is shared with the source rather than copied, while each Amount
        // below gets its own instance and null entries stay null.
        this.m_AppExpirationDate = o.m_AppExpirationDate;
        for (Amount item : o.m_Amount) {
            this.m_Amount.add(item != null ? new Amount(item) : null);;
        }
    }

    public MobileTopupValue(XmlNode node) {
        if (xmlHasAttribute(node, "IssuerName")) this.m_IssuerName = xmlGetAttribute(node, "IssuerName");
        if (xmlHasAttribute(node, "CardRef")) this.m_CardRef = xmlGetAttribute(node, "CardRef");
        // Parsed with the "MMyy" pattern, the same pattern toXmlNode formats with, so the
        // attribute is read and written in one layout.
        if (xmlHasAttribute(node, "AppExpirationDate")) this.m_AppExpirationDate = new TimeDate("MMyy", xmlGetAttribute(node, "AppExpirationDate"));
        for (XmlNode item : xmlGetChildren(node, "sixml:Amount")) {
            this.m_Amount.add(new Amount(item));
        }
    }

    public String getIssuerName() {
        return this.m_IssuerName;
    }
    public void setIssuerName(String value) {
        this.m_IssuerName = value;
    }

    public String getCardRef() {
        return this.m_CardRef;
    }
    public void setCardRef(String value) {
        this.m_CardRef = value;
    }

    public TimeDate getAppExpirationDate() {
        return this.m_AppExpirationDate;
    }
    public void setAppExpirationDate(TimeDate value) {
        this.m_AppExpirationDate = value;
    }

    public List<Amount> getAmount() {
        return this.m_Amount;
    }

    public XmlNode toXmlNode() {
        XmlNode node = new XmlNode("sixml:MobileTopupValue");
        if (this.m_IssuerName != null) xmlSetAttribute(node, "IssuerName", this.m_IssuerName);
        if (this.m_CardRef != null) xmlSetAttribute(node, "CardRef", this.m_CardRef);
        if (this.m_AppExpirationDate != null) xmlSetAttribute(node, "AppExpirationDate", this.m_AppExpirationDate.format("MMyy"));
        // Each list entry becomes one sixml:Amount child, in list order.
        for (Amount item : this.m_Amount) {
            xmlAddChild(node, "sixml:Amount", item);
        }
        return node;
    }
}
