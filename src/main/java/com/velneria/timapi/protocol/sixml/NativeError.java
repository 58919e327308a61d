/*
 * Maps a sixml:NativeError element that has no text and only three optional attributes: a numeric
 * ErrorCode and the strings ErrorMessage and ErrorSource. Each is read only when present and
 * written only when non-null.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

/**
 * sixml:NativeError element.
 */
public class NativeError extends SixmlContainer {

    /**
     * Null when the attribute is missing. A present but empty ErrorCode becomes 0L, so the two
     * cases serialize differently.
     */
    private Long m_ErrorCode = null;

    private String m_ErrorMessage = null;

    private String m_ErrorSource = null;

    public NativeError() {
        super();
    }

    public NativeError(final NativeError other) {
        super(other);
        this.m_ErrorCode = other.m_ErrorCode;
        this.m_ErrorMessage = other.m_ErrorMessage;
        this.m_ErrorSource = other.m_ErrorSource;
    }

    public NativeError(final XmlNode node) {
        super();
        if (xmlHasAttribute(node, "ErrorCode"))
            this.m_ErrorCode = (xmlGetAttribute(node, "ErrorCode").isEmpty() ? 0L : Long.parseLong(xmlGetAttribute(node, "ErrorCode")));
        if (xmlHasAttribute(node, "ErrorMessage"))
            this.m_ErrorMessage = xmlGetAttribute(node, "ErrorMessage");
        if (xmlHasAttribute(node, "ErrorSource"))
            this.m_ErrorSource = xmlGetAttribute(node, "ErrorSource");
    }

    public Long getErrorCode() {
        return this.m_ErrorCode;
    }

    public void setErrorCode(final Long value) {
        this.m_ErrorCode = value;
    }

    public String getErrorMessage() {
        return this.m_ErrorMessage;
    }

    public void setErrorMessage(final String value) {
        this.m_ErrorMessage = value;
    }

    public String getErrorSource() {
        return this.m_ErrorSource;
    }

    public void setErrorSource(final String value) {
        this.m_ErrorSource = value;
    }

    @Override
    public XmlNode toXmlNode() {
        // No text content is set, unlike the value-carrying elements here; only attributes are
        // written.
        final XmlNode node = new XmlNode("sixml:NativeError");
        if (this.m_ErrorCode != null)
            xmlSetAttribute(node, "ErrorCode", this.m_ErrorCode.toString());
        if (this.m_ErrorMessage != null)
            xmlSetAttribute(node, "ErrorMessage", this.m_ErrorMessage);
        if (this.m_ErrorSource != null)
            xmlSetAttribute(node, "ErrorSource", this.m_ErrorSource);
        return node;
    }
}
