/*
 * Holds a screenshot as raw bytes together with its file format and pixel size. It reads these
 * from a sixml:ScreenshotInformation element, whose text content is Base64, and writes them back.
 * The bytes travel as element text and the metadata as optional attributes.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.ConversionHelper;
import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

public class ScreenshotInformation extends SixmlContainer
{

    public ScreenshotInformation() {
    }
    
    /**
     * The byte array is assigned by reference, so the copy and the source share one array. Writing
     * into it through either object affects both.
     */
    public ScreenshotInformation(ScreenshotInformation copy) {
        super(copy);
        this.m_value = copy.m_value;
        this.m_ImageFileFormat = copy.m_ImageFileFormat;
        this.m_ImageWidth = copy.m_ImageWidth;
        this.m_ImageHeight = copy.m_ImageHeight;
    }

    public ScreenshotInformation(XmlNode node) {
        // Unlike the attributes, the text content is decoded without any presence check.
        this.m_value = ConversionHelper.base64StringToByte(node.getTextContent());
        if (xmlHasAttribute(node, "ImageFileFormat")) {
            this.m_ImageFileFormat = xmlGetAttribute(node, "ImageFileFormat");
        }
        if (xmlHasAttribute(node, "ImageWidth")) {
            // An empty ImageWidth or ImageHeight becomes 0. Non-numeric text makes Long.parseLong
            // throw NumberFormatException.
            this.m_ImageWidth = (xmlGetAttribute(node, "ImageWidth").isEmpty() == false) ? Long.parseLong(xmlGetAttribute(node, "ImageWidth")) : Long.parseLong("0");
        }
        if (xmlHasAttribute(node, "ImageHeight")) {
            this.m_ImageHeight = (xmlGetAttribute(node, "ImageHeight").isEmpty() == false) ? Long.parseLong(xmlGetAttribute(node, "ImageHeight")) : Long.parseLong("0");
        }
    }
    
    
    
    
    @Override
    public XmlNode toXmlNode() {
        XmlNode node = new XmlNode("sixml:ScreenshotInformation");
        // The bytes are always written as Base64 text. Only the metadata attributes are left out
        // when null.
        node.setTextContent(ConversionHelper.byteToBase64String(this.m_value));
        if (this.m_ImageFileFormat != null) {
            xmlSetAttribute(node, "ImageFileFormat", this.m_ImageFileFormat);
        }
        if (this.m_ImageWidth != null) {
            xmlSetAttribute(node, "ImageWidth", this.m_ImageWidth.toString());
        }
        if (this.m_ImageHeight != null) {
            xmlSetAttribute(node, "ImageHeight", this.m_ImageHeight.toString());
        }
        return node;
    }
    
        public byte[] getValue() {
        return m_value;
    }

    public void setValue(byte[] m_value) {
        this.m_value = m_value;
    }

    public String getImageFileFormat() {
        return m_ImageFileFormat;
    }

    public void setImageFileFormat(String m_ImageFileFormat) {
        this.m_ImageFileFormat = m_ImageFileFormat;
    }

    public Long getImageWidth() {
        return m_ImageWidth;
    }

    public void setImageWidth(Long m_ImageWidth) {
        this.m_ImageWidth = m_ImageWidth;
    }

    public Long getImageHeight() {
        return m_ImageHeight;
    }

    public void setImageHeight(Long m_ImageHeight) {
        this.m_ImageHeight = m_ImageHeight;
    }
    
        /**
         * Starts as an empty array rather than null, so a new object serialises without first
         * calling setValue.
         */
        private byte[] m_value = new byte[0];
    private String m_ImageFileFormat = null;
    private Long m_ImageWidth = null;
    private Long m_ImageHeight = null;
}
