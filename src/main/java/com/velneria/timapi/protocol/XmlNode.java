/*
 * Mutable element tree built by XmlReader and filled by the SixmlContainer helpers; the getters
 * return the live map and list, so callers change the node through them.
 */
package com.velneria.timapi.protocol;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One XML element: its qualified name (e.g. "sixml:Request"), its attributes in document order,
 * its child elements and its text content.
 */
public class XmlNode {

    private String name;
    /**
     * LinkedHashMap keeps attributes in insertion order.
     */
    private final Map<String, String> attributes = new LinkedHashMap<>();
    private final List<XmlNode> children = new ArrayList<>();
    /**
     * Starts empty and setTextContent turns null into empty, so getTextContent never returns null.
     */
    private String textContent = "";

    public XmlNode(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public List<XmlNode> getChildren() {
        return children;
    }

    public String getTextContent() {
        return textContent;
    }

    public void setTextContent(String textContent) {
        this.textContent = textContent == null ? "" : textContent;
    }
}
