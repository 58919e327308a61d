/*
 * Wraps an ordered list of MobileTopupValue entries as a sixml:MobileTopupValueList element. The
 * XML constructor parses each sixml:MobileTopupValue child in document order, toXmlNode writes
 * them back in list order, and the copy constructor rebuilds each entry while keeping null entries
 * as null.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

import java.util.ArrayList;
import java.util.List;

public class MobileTopupValueList  extends SixmlContainer {
    private final List<MobileTopupValue> m_MobileTopupValue = new ArrayList<>();

    public MobileTopupValueList() {
    }

    public MobileTopupValueList(MobileTopupValueList o) {
        super(o);
        for (MobileTopupValue item : o.m_MobileTopupValue) {
            this.m_MobileTopupValue.add(item != null ? new MobileTopupValue(item) : null);;
        }
    }

    public MobileTopupValueList(XmlNode node) {
        for (XmlNode item : xmlGetChildren(node, "sixml:MobileTopupValue")) {
            this.m_MobileTopupValue.add(new MobileTopupValue(item));
        }
    }

    /**
     * Returns the live final list; entries are added, removed or replaced through it.
     */
    public List<MobileTopupValue> getMobileTopupValue() {
        return this.m_MobileTopupValue;
    }

    public XmlNode toXmlNode() {
        XmlNode node = new XmlNode("sixml:MobileTopupValueList");
        for (MobileTopupValue item : this.m_MobileTopupValue) {
            xmlAddChild(node, "sixml:MobileTopupValue", item);
        }
        return node;
    }
}
