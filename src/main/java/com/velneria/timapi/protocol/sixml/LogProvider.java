/*
 * Describes one log provider entry and converts it to and from XmlNode. LogProviderType travels as
 * an attribute, while the URL, certificate fingerprint, trace setup and the two trace times travel
 * as the text of child elements. Both trace times are parsed and formatted with the same pattern,
 * yyyyMMdd'T'HHmmssZ, so a value read by the XmlNode constructor is written back in the same
 * layout. Fields left null, whether never set or absent in the input, are omitted by toXmlNode.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.TimeDate;
import com.velneria.timapi.protocol.XmlNode;

public class LogProvider extends SixmlContainer {

	private String m_LogProviderType;
	private String m_LogProviderUrl;
	private String m_LogProviderCertificateFingerprint;
	private String m_TraceLogActSetup;
	private TimeDate m_TraceStart;
	private TimeDate m_TraceEnd;

	public LogProvider() {
		super();
		m_LogProviderType = null;
		m_LogProviderUrl = null;
		m_LogProviderCertificateFingerprint = null;
		m_TraceLogActSetup = null;
		m_TraceStart = null;
		m_TraceEnd = null;
	}
	
	/**
	 * The TimeDate fields are assigned by reference, so the copy and rhs hold the same TimeDate
	 * objects. The strings are immutable.
	 */
	public LogProvider(final LogProvider rhs) {
		super(rhs);
		m_LogProviderType = rhs.m_LogProviderType;
		m_LogProviderUrl = rhs.m_LogProviderUrl;
		m_LogProviderCertificateFingerprint = rhs.m_LogProviderCertificateFingerprint;
		m_TraceLogActSetup = rhs.m_TraceLogActSetup;
		m_TraceStart = rhs.m_TraceStart;
		m_TraceEnd = rhs.m_TraceEnd;
	}

	/**
	 * Every field is nulled first so that any attribute or child missing from node leaves its
	 * field null.
	 */
	public LogProvider(final XmlNode node) {
		super();
		m_LogProviderType = null;
		m_LogProviderUrl = null;
		m_LogProviderCertificateFingerprint = null;
		m_TraceLogActSetup = null;
		m_TraceStart = null;
		m_TraceEnd = null;
		if (xmlHasAttribute(node, "LogProviderType")) {
			m_LogProviderType = xmlGetAttribute(node, "LogProviderType");
		}
		if (xmlHasChild(node, "sixml:LogProviderUrl")) {
			// Only the element's text content is kept. Attributes or nested elements under it are
			// not read.
			m_LogProviderUrl = xmlGetChild(node, "sixml:LogProviderUrl").getTextContent();
		}
		if (xmlHasChild(node, "sixml:LogProviderCertificateFingerprint")) {
			m_LogProviderCertificateFingerprint = xmlGetChild(node, "sixml:LogProviderCertificateFingerprint").getTextContent();
		}
		if (xmlHasChild(node, "sixml:TraceLogActSetup")) {
			m_TraceLogActSetup = xmlGetChild(node, "sixml:TraceLogActSetup").getTextContent();
		}
		if (xmlHasChild(node, "sixml:TraceStart")) {
			// The text must fit the layout yyyyMMdd'T'HHmmssZ. The same literal appears in
			// toXmlNode, so the two must change together.
			final String xs = xmlGetChild(node, "sixml:TraceStart").getTextContent();
			m_TraceStart = new TimeDate("yyyyMMdd'T'HHmmssZ", xs);
		}
		if (xmlHasChild(node, "sixml:TraceEnd")) {
			final String xs = xmlGetChild(node, "sixml:TraceEnd").getTextContent();
			m_TraceEnd = new TimeDate("yyyyMMdd'T'HHmmssZ", xs);
		}
	}

	public String getLogProviderType() {
		return m_LogProviderType;
	}

	public void setLogProviderType(final String logProviderType) {
		m_LogProviderType = logProviderType;
	}

	public String getLogProviderUrl() {
		return m_LogProviderUrl;
	}

	public void setLogProviderUrl(final String logProviderUrl) {
		m_LogProviderUrl = logProviderUrl;
	}

	public String getLogProviderCertificateFingerprint() {
		return m_LogProviderCertificateFingerprint;
	}

	public void setLogProviderCertificateFingerprint(final String logProviderCertificateFingerprint) {
		m_LogProviderCertificateFingerprint = logProviderCertificateFingerprint;
	}

	public String getTraceLogActSetup() {
		return m_TraceLogActSetup;
	}

	public void setTraceLogActSetup(final String traceLogActSetup) {
		m_TraceLogActSetup = traceLogActSetup;
	}

	public TimeDate getTraceStart() {
		return m_TraceStart;
	}

	public void setTraceStart(final TimeDate traceStart) {
		m_TraceStart = traceStart;
	}

	public TimeDate getTraceEnd() {
		return m_TraceEnd;
	}

	public void setTraceEnd(final TimeDate traceEnd) {
		m_TraceEnd = traceEnd;
	}

	@Override
	public XmlNode toXmlNode() {
		final XmlNode result = new XmlNode("sixml:LogProvider");
		if (null != m_LogProviderType) {
			xmlSetAttribute(result, "LogProviderType", m_LogProviderType);
		}
		if (null != m_LogProviderUrl) {
			xmlAddChild(result, "sixml:LogProviderUrl", m_LogProviderUrl);
		}
		if (null != m_LogProviderCertificateFingerprint) {
			xmlAddChild(result, "sixml:LogProviderCertificateFingerprint", m_LogProviderCertificateFingerprint);
		}
		if (null != m_TraceLogActSetup) {
			xmlAddChild(result, "sixml:TraceLogActSetup", m_TraceLogActSetup);
		}
		if (null != m_TraceStart) {
			// Uses the same pattern literal as the parser. Changing one without the other would
			// make written trace times unreadable when parsed back.
			final String xs = m_TraceStart.format("yyyyMMdd'T'HHmmssZ");
			xmlAddChild(result, "sixml:TraceStart", xs);
		}
		if (null != m_TraceEnd) {
			final String xs = m_TraceEnd.format("yyyyMMdd'T'HHmmssZ");
			xmlAddChild(result, "sixml:TraceEnd", xs);
		}
		return result;
	}
}
