/*
 * Maps a sixml:Counters element: a CounterType string, two numeric sequence attributes and an
 * ordered list of Counter children. Reading fills each attribute only when it is present and
 * builds one Counter per sixml:Counter child. The copy constructor copies every Counter through
 * its own copy constructor. toXmlNode writes the non-null attributes, then the Counter children in
 * list order.
 */
package com.velneria.timapi.protocol.sixml;

import java.util.ArrayList;
import java.util.List;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

/**
 * sixml:Counters element.
 */
public class Counters extends SixmlContainer {

    private String m_CounterType = null;

    /**
     * Null when absent. Empty attribute text reads as 0L.
     */
    private Long m_ActSeqCounter = null;

    private Long m_PeriodSeqCounter = null;

    /**
     * Starts empty and is never reassigned. getCounter exposes it for direct editing.
     */
    private List<Counter> m_Counter = new ArrayList<>();

    public Counters() {
        super();
    }

    public Counters(final Counters other) {
        super(other);
        this.m_CounterType = other.m_CounterType;
        this.m_ActSeqCounter = other.m_ActSeqCounter;
        this.m_PeriodSeqCounter = other.m_PeriodSeqCounter;
        for (Counter item : other.m_Counter)
            this.m_Counter.add(new Counter(item));
    }

    public Counters(final XmlNode node) {
        super();
        if (xmlHasAttribute(node, "CounterType"))
            this.m_CounterType = xmlGetAttribute(node, "CounterType");
        // For ActSeqCounter="15", Long.parseLong yields 15L and toXmlNode writes back "15".
        // Non-numeric text throws NumberFormatException.
        if (xmlHasAttribute(node, "ActSeqCounter"))
            this.m_ActSeqCounter = (xmlGetAttribute(node, "ActSeqCounter").isEmpty() ? 0L : Long.parseLong(xmlGetAttribute(node, "ActSeqCounter")));
        if (xmlHasAttribute(node, "PeriodSeqCounter"))
            this.m_PeriodSeqCounter = (xmlGetAttribute(node, "PeriodSeqCounter").isEmpty() ? 0L : Long.parseLong(xmlGetAttribute(node, "PeriodSeqCounter")));
        for (XmlNode item : xmlGetChildren(node, "sixml:Counter"))
            this.m_Counter.add(new Counter(item));
    }

    public String getCounterType() {
        return this.m_CounterType;
    }

    public void setCounterType(final String value) {
        this.m_CounterType = value;
    }

    public Long getActSeqCounter() {
        return this.m_ActSeqCounter;
    }

    public void setActSeqCounter(final Long value) {
        this.m_ActSeqCounter = value;
    }

    public Long getPeriodSeqCounter() {
        return this.m_PeriodSeqCounter;
    }

    public void setPeriodSeqCounter(final Long value) {
        this.m_PeriodSeqCounter = value;
    }

    public List<Counter> getCounter() {
        return this.m_Counter;
    }

    @Override
    public XmlNode toXmlNode() {
        final XmlNode node = new XmlNode("sixml:Counters");
        if (this.m_CounterType != null)
            xmlSetAttribute(node, "CounterType", this.m_CounterType);
        if (this.m_ActSeqCounter != null)
            xmlSetAttribute(node, "ActSeqCounter", this.m_ActSeqCounter.toString());
        if (this.m_PeriodSeqCounter != null)
            xmlSetAttribute(node, "PeriodSeqCounter", this.m_PeriodSeqCounter.toString());
        // Children follow the attributes and keep the list's order.
        for (Counter item : this.m_Counter)
            xmlAddChild(node, "sixml:Counter", item);
        return node;
    }
}
