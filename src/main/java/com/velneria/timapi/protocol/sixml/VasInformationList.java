/*
 * Maps a sixml:VasInformationList element: an optional VasInfoListType attribute plus an ordered
 * list of sixml:VasInformation children. Each child is parsed into a VasInformation and written
 * back in list order by toXmlNode. The list is created with the object, so the constructors never
 * leave it null, though it may be empty.
 */
package com.velneria.timapi.protocol.sixml;

import java.util.ArrayList;
import java.util.List;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

/**
 * sixml:VasInformationList element.
 */
public class VasInformationList extends SixmlContainer {

    private String m_VasInfoListType = null;

    private List<VasInformation> m_VasInformation = new ArrayList<>();

    public VasInformationList() {
        super();
    }

    /**
     * Each entry is copied with the VasInformation copy constructor, so edits to entries of the
     * copy leave the original entries untouched.
     */
    public VasInformationList(final VasInformationList other) {
        super(other);
        this.m_VasInfoListType = other.m_VasInfoListType;
        for (VasInformation item : other.m_VasInformation)
            this.m_VasInformation.add(new VasInformation(item));
    }

    public VasInformationList(final XmlNode node) {
        super();
        if (xmlHasAttribute(node, "VasInfoListType"))
            this.m_VasInfoListType = xmlGetAttribute(node, "VasInfoListType");
        for (XmlNode item : xmlGetChildren(node, "sixml:VasInformation"))
            this.m_VasInformation.add(new VasInformation(item));
    }

    public String getVasInfoListType() {
        return this.m_VasInfoListType;
    }

    public void setVasInfoListType(final String value) {
        this.m_VasInfoListType = value;
    }

    /**
     * Returns the held list itself; adding to it is how callers add entries to the element.
     */
    public List<VasInformation> getVasInformation() {
        return this.m_VasInformation;
    }

    @Override
    public XmlNode toXmlNode() {
        final XmlNode node = new XmlNode("sixml:VasInformationList");
        if (this.m_VasInfoListType != null)
            xmlSetAttribute(node, "VasInfoListType", this.m_VasInfoListType);
        for (VasInformation item : this.m_VasInformation)
            xmlAddChild(node, "sixml:VasInformation", item);
        return node;
    }
}
