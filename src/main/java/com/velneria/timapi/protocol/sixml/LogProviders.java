/*
 * Holds the list of LogProvider entries and converts it to and from XmlNode, with one
 * sixml:LogProvider child per entry in list order. The list is final and the getter returns it
 * live, so entries are added to it directly.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

import java.util.ArrayList;
import java.util.List;

public class LogProviders extends SixmlContainer {

	private final List<LogProvider> m_LogProvider = new ArrayList<LogProvider>();

	public LogProviders() {
		super();
	}
	
	public LogProviders(final LogProviders rhs) {
		super(rhs);
		for (LogProvider logProvider : rhs.m_LogProvider) {
			// Each entry is deep-copied, and null entries stay null.
			m_LogProvider.add((null != logProvider) ? new LogProvider(logProvider) : null);
		}
	}

	public LogProviders(final XmlNode node) {
		super();
		for (XmlNode xmlLogProvider : xmlGetChildren(node, "sixml:LogProvider")) {
			m_LogProvider.add(new LogProvider(xmlLogProvider));
		}
	}

	public List<LogProvider> getLogProvider() {
		return m_LogProvider;
	}

	@Override
	public XmlNode toXmlNode() {
		final XmlNode result = new XmlNode("sixml:LogProviders");
		for (LogProvider logProvider : m_LogProvider) {
			xmlAddChild(result, "sixml:LogProvider", logProvider);
		}
		return result;
	}
}
