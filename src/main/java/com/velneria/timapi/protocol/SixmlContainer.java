/*
 * Base for classes that map themselves to XmlNode elements. Writing goes through toXmlNode and the
 * add and set helpers, which skip null values so optional fields are left out. Reading goes
 * through the has and get helpers: the get forms throw NoSuchElementException naming the missing
 * attribute or element, and the has forms let callers test first.
 */
package com.velneria.timapi.protocol;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Base of the SIXml data types: each one converts itself to an {@link XmlNode} and reads itself
 * from one with these helpers.
 */
public abstract class SixmlContainer {

    public SixmlContainer() {
    }

    public SixmlContainer(SixmlContainer other) {
    }

    public abstract XmlNode toXmlNode();

    protected boolean xmlHasAttribute(XmlNode node, String name) {
        // Uses containsKey, so an attribute present with an empty value still counts as present.
        return node.getAttributes().containsKey(name);
    }

    /** The attribute's value; an absent attribute throws {@link NoSuchElementException}. */
    protected String xmlGetAttribute(XmlNode node, String name) {
        String value = node.getAttributes().get(name);
        if (value == null)
            throw new NoSuchElementException(name);
        return value;
    }

    protected void xmlSetAttribute(XmlNode node, String name, String value) {
        if (value == null)
            return;
        // put replaces an earlier value of the same name but keeps that attribute's first position
        // in the LinkedHashMap.
        node.getAttributes().put(name, value);
    }

    protected boolean xmlHasChild(XmlNode node, String name) {
        for (XmlNode child : node.getChildren()) {
            if (child.getName().equals(name))
                return true;
        }
        return false;
    }

    /** The first child of that name; none throws {@link NoSuchElementException}. */
    protected XmlNode xmlGetChild(XmlNode node, String name) {
        for (XmlNode child : node.getChildren()) {
            if (child.getName().equals(name))
                return child;
        }
        throw new NoSuchElementException(name);
    }

    protected List<XmlNode> xmlGetChildren(XmlNode node, String name) {
        // A new list in document order; no match gives an empty list, never an exception.
        List<XmlNode> result = new ArrayList<>();
        for (XmlNode child : node.getChildren()) {
            if (child.getName().equals(name))
                result.add(child);
        }
        return result;
    }

    /** Adds a text element; a null value adds nothing. */
    protected void xmlAddChild(XmlNode node, String name, String value) {
        if (value == null)
            return;
        XmlNode child = new XmlNode(name);
        child.setTextContent(value);
        node.getChildren().add(child);
    }

    /** Adds the container's element under the given name; a null container adds nothing. */
    protected void xmlAddChild(XmlNode node, String name, SixmlContainer container) {
        if (container == null)
            return;
        XmlNode child = container.toXmlNode();
        // Renamed after conversion, so the element name comes from the parent's slot, not from the
        // container.
        child.setName(name);
        node.getChildren().add(child);
    }
}
