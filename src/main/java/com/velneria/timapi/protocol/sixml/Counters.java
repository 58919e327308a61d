package com.velneria.timapi.protocol.sixml;

import java.util.ArrayList;
import java.util.List;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

/**
 * sixml:Counters element.
 */
public class Counters extends SixmlContainer {

    private List<Counter> m_Counter = new ArrayList<>();

    public Counters() {
        super();
    }

    public Counters(final Counters other) {
        super(other);
        for (Counter item : other.m_Counter)
            this.m_Counter.add(new Counter(item));
    }

    public Counters(final XmlNode node) {
        super();
        for (XmlNode item : xmlGetChildren(node, "sixml:Counter"))
            this.m_Counter.add(new Counter(item));
    }

    public List<Counter> getCounter() {
        return this.m_Counter;
    }

    @Override
    public XmlNode toXmlNode() {
        final XmlNode node = new XmlNode("sixml:Counters");
        for (Counter item : this.m_Counter)
            xmlAddChild(node, "sixml:Counter", item);
        return node;
    }
}
