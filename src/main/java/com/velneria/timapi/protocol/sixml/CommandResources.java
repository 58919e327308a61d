/*
 * Maps a sixml:CommandResources element that carries four optional numeric attributes:
 * PositiveResource, NegativeResource, ExecutionResource and PreResource. Each is a Long that stays
 * null when its attribute is absent. Reading parses the attributes that are present with
 * Long.parseLong, and toXmlNode writes back only the non-null ones through toString. The element
 * has no text and no children.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

/**
 * sixml:CommandResources element.
 */
public class CommandResources extends SixmlContainer {

    /**
     * Null means absent. Any other Long, including 0, is written out.
     */
    private Long m_PositiveResource = null;

    private Long m_NegativeResource = null;

    private Long m_ExecutionResource = null;

    private Long m_PreResource = null;

    public CommandResources() {
        super();
    }

    public CommandResources(final CommandResources other) {
        // Long values are immutable, so copying the references gives a fully independent copy.
        super(other);
        this.m_PositiveResource = other.m_PositiveResource;
        this.m_NegativeResource = other.m_NegativeResource;
        this.m_ExecutionResource = other.m_ExecutionResource;
        this.m_PreResource = other.m_PreResource;
    }

    public CommandResources(final XmlNode node) {
        super();
        // All four attributes are handled the same way. Empty text gives 0L and "7" gives 7L. Text
        // that Long.parseLong cannot read throws NumberFormatException, and no object is built.
        if (xmlHasAttribute(node, "PositiveResource"))
            this.m_PositiveResource = (xmlGetAttribute(node, "PositiveResource").isEmpty() ? 0L : Long.parseLong(xmlGetAttribute(node, "PositiveResource")));
        if (xmlHasAttribute(node, "NegativeResource"))
            this.m_NegativeResource = (xmlGetAttribute(node, "NegativeResource").isEmpty() ? 0L : Long.parseLong(xmlGetAttribute(node, "NegativeResource")));
        if (xmlHasAttribute(node, "ExecutionResource"))
            this.m_ExecutionResource = (xmlGetAttribute(node, "ExecutionResource").isEmpty() ? 0L : Long.parseLong(xmlGetAttribute(node, "ExecutionResource")));
        if (xmlHasAttribute(node, "PreResource"))
            this.m_PreResource = (xmlGetAttribute(node, "PreResource").isEmpty() ? 0L : Long.parseLong(xmlGetAttribute(node, "PreResource")));
    }

    public Long getPositiveResource() {
        return this.m_PositiveResource;
    }

    public void setPositiveResource(final Long value) {
        this.m_PositiveResource = value;
    }

    public Long getNegativeResource() {
        return this.m_NegativeResource;
    }

    public void setNegativeResource(final Long value) {
        this.m_NegativeResource = value;
    }

    public Long getExecutionResource() {
        return this.m_ExecutionResource;
    }

    public void setExecutionResource(final Long value) {
        this.m_ExecutionResource = value;
    }

    public Long getPreResource() {
        return this.m_PreResource;
    }

    public void setPreResource(final Long value) {
        this.m_PreResource = value;
    }

    @Override
    public XmlNode toXmlNode() {
        final XmlNode node = new XmlNode("sixml:CommandResources");
        // Attributes are set in a fixed order. One that was absent on read stays absent after
        // writing, while one that was empty comes back as "0".
        if (this.m_PositiveResource != null)
            xmlSetAttribute(node, "PositiveResource", this.m_PositiveResource.toString());
        if (this.m_NegativeResource != null)
            xmlSetAttribute(node, "NegativeResource", this.m_NegativeResource.toString());
        if (this.m_ExecutionResource != null)
            xmlSetAttribute(node, "ExecutionResource", this.m_ExecutionResource.toString());
        if (this.m_PreResource != null)
            xmlSetAttribute(node, "PreResource", this.m_PreResource.toString());
        return node;
    }
}
