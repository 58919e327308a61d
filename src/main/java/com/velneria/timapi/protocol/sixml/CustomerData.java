/*
 * Wraps the ordered CustomerDataItem children of a sixml:CustomerData element. Reading builds one
 * item per sixml:CustomerDataItem child, copying copies every item, and writing emits the items in
 * list order.
 */
package com.velneria.timapi.protocol.sixml;

import java.util.ArrayList;
import java.util.List;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

/**
 * sixml:CustomerData element.
 */
public class CustomerData extends SixmlContainer {

    /**
     * Starts empty and is never reassigned. Callers add or remove items through
     * getCustomerDataItem.
     */
    private List<CustomerDataItem> m_CustomerDataItem = new ArrayList<>();

    public CustomerData() {
        super();
    }

    public CustomerData(final CustomerData other) {
        super(other);
        for (CustomerDataItem item : other.m_CustomerDataItem)
            this.m_CustomerDataItem.add(new CustomerDataItem(item));
    }

    public CustomerData(final XmlNode node) {
        super();
        for (XmlNode item : xmlGetChildren(node, "sixml:CustomerDataItem"))
            this.m_CustomerDataItem.add(new CustomerDataItem(item));
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<CustomerDataItem> getCustomerDataItem() {
        return this.m_CustomerDataItem;
    }

    @Override
    public XmlNode toXmlNode() {
        final XmlNode node = new XmlNode("sixml:CustomerData");
        for (CustomerDataItem item : this.m_CustomerDataItem)
            xmlAddChild(node, "sixml:CustomerDataItem", item);
        return node;
    }
}
