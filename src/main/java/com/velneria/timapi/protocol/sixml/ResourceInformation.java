/*
 * Stores a sixml:ResourceInformation element verbatim as an XmlNode tree. The default constructor
 * starts with an empty element, and every other constructor and toXmlNode copy the tree, so it is
 * never shared.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

/**
 * sixml:ResourceInformation element. Its content is not read by the API: the received element is kept as it
 * is and written back unchanged.
 */
public class ResourceInformation extends SixmlContainer {

    private final XmlNode m_node;

    public ResourceInformation() {
        super();
        this.m_node = new XmlNode("sixml:ResourceInformation");
    }

    public ResourceInformation(final ResourceInformation other) {
        super(other);
        this.m_node = copy(other.m_node);
    }

    public ResourceInformation(final XmlNode node) {
        super();
        this.m_node = copy(node);
    }

    /**
     * Deep-copies the name, attributes, text and all descendants, recursing once per nesting
     * level.
     */
    private static XmlNode copy(final XmlNode node) {
        final XmlNode result = new XmlNode(node.getName());
        result.getAttributes().putAll(node.getAttributes());
        result.setTextContent(node.getTextContent());
        for (XmlNode child : node.getChildren())
            result.getChildren().add(copy(child));
        return result;
    }

    @Override
    public XmlNode toXmlNode() {
        final XmlNode node = copy(this.m_node);
        // The name is reset here, so the output name never depends on the node that was stored.
        node.setName("sixml:ResourceInformation");
        return node;
    }
}
