/*
 * DisplayProductInfo maps a sixml:DisplayProductInfo element whose text content is base64 data and
 * whose attributes carry image format, width, height, display name and background colour. The
 * XmlNode constructor decodes the text into a byte array and reads the optional attributes.
 * toXmlNode encodes the bytes back into text and writes only the attributes whose fields are
 * non-null.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.ConversionHelper;
import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

public class DisplayProductInfo extends SixmlContainer {

	/**
	 * The field starts as an empty array rather than null, so a default-built object still has
	 * bytes to encode in toXmlNode.
	 */
	private byte[] m_value = new byte[] {};

	private String m_ImageFileFormat = null;

	private Long m_ImageWidth = null;

	private Long m_ImageHeight = null;

	private String m_ProductDisplayName = null;

	private String m_BackgroundColor = null;

	public DisplayProductInfo() {
	}

	public DisplayProductInfo(final DisplayProductInfo x_Other) {
		super(x_Other);
		// The byte array is shared, not copied, so writing into it through one object shows in the
		// other; the remaining fields are immutable values.
		m_value = x_Other.m_value;
		m_ImageFileFormat = x_Other.m_ImageFileFormat;
		m_ImageWidth = x_Other.m_ImageWidth;
		m_ImageHeight = x_Other.m_ImageHeight;
		m_ProductDisplayName = x_Other.m_ProductDisplayName;
		m_BackgroundColor = x_Other.m_BackgroundColor;
	}

	public DisplayProductInfo(final XmlNode x_XmlNode) {

		// The text content is decoded unconditionally, before any attribute is read.
		m_value = ConversionHelper.base64StringToByte(x_XmlNode.getTextContent());
		if (xmlHasAttribute(x_XmlNode, "ImageFileFormat")) {
			m_ImageFileFormat = xmlGetAttribute(x_XmlNode, "ImageFileFormat");
		}

		if (xmlHasAttribute(x_XmlNode, "ImageWidth")) {
			// An empty width or height attribute becomes 0, and non-numeric text makes
			// Long.parseLong throw NumberFormatException; for example ImageWidth="320" gives 320.
			m_ImageWidth = xmlGetAttribute(x_XmlNode, "ImageWidth").isEmpty() ? 0 : Long.parseLong(xmlGetAttribute(x_XmlNode, "ImageWidth"));
		}

		if (xmlHasAttribute(x_XmlNode, "ImageHeight")) {
			m_ImageHeight = xmlGetAttribute(x_XmlNode, "ImageHeight").isEmpty() ? 0 : Long.parseLong(xmlGetAttribute(x_XmlNode, "ImageHeight"));
		}

		if (xmlHasAttribute(x_XmlNode, "ProductDisplayName")) {
			m_ProductDisplayName = xmlGetAttribute(x_XmlNode, "ProductDisplayName");
		}

		if (xmlHasAttribute(x_XmlNode, "BackgroundColor")) {
			m_BackgroundColor = xmlGetAttribute(x_XmlNode, "BackgroundColor");
		}
	}

	/**
	 * Returns the stored array itself, so changes made to it change what toXmlNode encodes.
	 */
	public byte[] getValue() {
		return m_value;
	}

	public void setValue(byte[] x_Value) {
		m_value = x_Value;
	}

	public String getImageFileFormat() {
		return m_ImageFileFormat;
	}

	public void setImageFileFormat(String x_ImageFileFormat) {
		m_ImageFileFormat = x_ImageFileFormat;
	}

	public Long getImageWidth() {
		return m_ImageWidth;
	}

	public void setImageWidth(Long x_ImageWidth) {
		m_ImageWidth = x_ImageWidth;
	}

	public Long getImageHeight() {
		return m_ImageHeight;
	}

	public void setImageHeight(Long x_ImageHeight) {
		m_ImageHeight = x_ImageHeight;
	}

	public String getProductDisplayName() {
		return m_ProductDisplayName;
	}

	public void setProductDisplayName(String x_ProductDisplayName) {
		m_ProductDisplayName = x_ProductDisplayName;
	}

	public String getBackgroundColor() {
		return m_BackgroundColor;
	}

	public void setBackgroundColor(String x_BackgroundColor) {
		m_BackgroundColor = x_BackgroundColor;
	}

	public XmlNode toXmlNode() {
		XmlNode xml = new XmlNode("sixml:DisplayProductInfo");

		// The text content is always written, even for an empty array, whereas each attribute is
		// added only when its field is non-null.
		xml.setTextContent(ConversionHelper.byteToBase64String(m_value));

		if (m_ImageFileFormat != null) {
			xmlSetAttribute(xml, "ImageFileFormat", m_ImageFileFormat);
		}

		if (m_ImageWidth != null) {
			xmlSetAttribute(xml, "ImageWidth", m_ImageWidth.toString());
		}

		if (m_ImageHeight != null) {
			xmlSetAttribute(xml, "ImageHeight", m_ImageHeight.toString());
		}

		if (m_ProductDisplayName != null) {
			xmlSetAttribute(xml, "ProductDisplayName", m_ProductDisplayName);
		}

		if (m_BackgroundColor != null) {
			xmlSetAttribute(xml, "BackgroundColor", m_BackgroundColor);
		}

		return xml;
	}
}
