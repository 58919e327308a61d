/*
 * Maps a sixml:ResourceParameterList element to a list of ResourceParameter objects. There is one
 * object per sixml:ResourceParameter child on read and one child per object on write, keeping list
 * order.
 */
package com.velneria.timapi.protocol.sixml;

import java.util.ArrayList;
import java.util.List;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

/**
 * sixml:ResourceParameterList element.
 */
public class ResourceParameterList extends SixmlContainer {

    private List<ResourceParameter> m_ResourceParameter = new ArrayList<>();

    public ResourceParameterList() {
        super();
    }

    public ResourceParameterList(final ResourceParameterList other) {
        super(other);
        // Each parameter is copied through its copy constructor, so the new list owns its own
        // items.
        for (ResourceParameter item : other.m_ResourceParameter)
            this.m_ResourceParameter.add(new ResourceParameter(item));
    }

    public ResourceParameterList(final XmlNode node) {
        super();
        for (XmlNode item : xmlGetChildren(node, "sixml:ResourceParameter"))
            this.m_ResourceParameter.add(new ResourceParameter(item));
    }

    /**
     * Returns the live list; changes made through it appear in the next toXmlNode.
     */
    public List<ResourceParameter> getResourceParameter() {
        return this.m_ResourceParameter;
    }

    @Override
    public XmlNode toXmlNode() {
        final XmlNode node = new XmlNode("sixml:ResourceParameterList");
        for (ResourceParameter item : this.m_ResourceParameter)
            xmlAddChild(node, "sixml:ResourceParameter", item);
        return node;
    }
}
