/*
 * EcrInfo maps a sixml:EcrInfo element that carries nine optional string attributes, among them
 * type, name, version, serial number, architecture, remote IP, integrator solution and
 * configuration. The XmlNode constructor copies each attribute that is present into its field, and
 * the setters change them. toXmlNode rebuilds an element of the same name with one attribute per
 * non-null field. No value is parsed, trimmed or checked, so text passes through unchanged in both
 * directions.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

public class EcrInfo extends SixmlContainer {

	/**
	 * Every field starts null, meaning the attribute was not given, and null is the only value
	 * toXmlNode leaves out.
	 */
	private String m_EcrInfoType = null;

	private String m_EcrInfoName = null;

	private String m_EcrInfoManufacturerName = null;

	private String m_EcrInfoVers = null;

	private String m_EcrInfoSerialNumber = null;

	private String m_EcrInfoArchitecture = null;

	/**
	 * The value is held as plain text, and no address format is checked here or on output.
	 */
	private String m_RemoteIp = null;

	private String m_IntegratorSolution = null;

	private String m_EcrInfoConfiguration = null;

	public EcrInfo() {
	}

	/**
	 * All fields are Strings, which are immutable, so copying the references gives an object whose
	 * setters do not affect the source.
	 */
	public EcrInfo(final EcrInfo x_Other) {
		super(x_Other);
		m_EcrInfoType = x_Other.m_EcrInfoType;
		m_EcrInfoName = x_Other.m_EcrInfoName;
		m_EcrInfoManufacturerName = x_Other.m_EcrInfoManufacturerName;
		m_EcrInfoVers = x_Other.m_EcrInfoVers;
		m_EcrInfoSerialNumber = x_Other.m_EcrInfoSerialNumber;
		m_EcrInfoArchitecture = x_Other.m_EcrInfoArchitecture;
		m_RemoteIp = x_Other.m_RemoteIp;
		m_IntegratorSolution = x_Other.m_IntegratorSolution;
		m_EcrInfoConfiguration = x_Other.m_EcrInfoConfiguration;
	}

	public EcrInfo(final XmlNode x_XmlNode) {

		// Each attribute is read only when present, so a missing one keeps its field null while a
		// present but empty one becomes the empty string. Unlike the numeric attributes in Counter
		// and DisplayProductInfo, there is no conversion to 0.
		if (xmlHasAttribute(x_XmlNode, "EcrInfoType")) {
			m_EcrInfoType = xmlGetAttribute(x_XmlNode, "EcrInfoType");
		}

		if (xmlHasAttribute(x_XmlNode, "EcrInfoName")) {
			m_EcrInfoName = xmlGetAttribute(x_XmlNode, "EcrInfoName");
		}

		if (xmlHasAttribute(x_XmlNode, "EcrInfoManufacturerName")) {
			m_EcrInfoManufacturerName = xmlGetAttribute(x_XmlNode, "EcrInfoManufacturerName");
		}

		if (xmlHasAttribute(x_XmlNode, "EcrInfoVers")) {
			m_EcrInfoVers = xmlGetAttribute(x_XmlNode, "EcrInfoVers");
		}

		if (xmlHasAttribute(x_XmlNode, "EcrInfoSerialNumber")) {
			m_EcrInfoSerialNumber = xmlGetAttribute(x_XmlNode, "EcrInfoSerialNumber");
		}

		if (xmlHasAttribute(x_XmlNode, "EcrInfoArchitecture")) {
			m_EcrInfoArchitecture = xmlGetAttribute(x_XmlNode, "EcrInfoArchitecture");
		}

		if (xmlHasAttribute(x_XmlNode, "RemoteIp")) {
			m_RemoteIp = xmlGetAttribute(x_XmlNode, "RemoteIp");
		}

		if (xmlHasAttribute(x_XmlNode, "IntegratorSolution")) {
			m_IntegratorSolution = xmlGetAttribute(x_XmlNode, "IntegratorSolution");
		}

		if (xmlHasAttribute(x_XmlNode, "EcrInfoConfiguration")) {
			m_EcrInfoConfiguration = xmlGetAttribute(x_XmlNode, "EcrInfoConfiguration");
		}
	}

	/**
	 * The getters and setters store and return values as given, and setting null removes that
	 * attribute from the next toXmlNode output.
	 */
	public String getEcrInfoType() {
		return m_EcrInfoType;
	}

	public void setEcrInfoType(String x_EcrInfoType) {
		m_EcrInfoType = x_EcrInfoType;
	}

	public String getEcrInfoName() {
		return m_EcrInfoName;
	}

	public void setEcrInfoName(String x_EcrInfoName) {
		m_EcrInfoName = x_EcrInfoName;
	}

	public String getEcrInfoManufacturerName() {
		return m_EcrInfoManufacturerName;
	}

	public void setEcrInfoManufacturerName(String x_EcrInfoManufacturerName) {
		m_EcrInfoManufacturerName = x_EcrInfoManufacturerName;
	}

	public String getEcrInfoVers() {
		return m_EcrInfoVers;
	}

	public void setEcrInfoVers(String x_EcrInfoVers) {
		m_EcrInfoVers = x_EcrInfoVers;
	}

	public String getEcrInfoSerialNumber() {
		return m_EcrInfoSerialNumber;
	}

	public void setEcrInfoSerialNumber(String x_EcrInfoSerialNumber) {
		m_EcrInfoSerialNumber = x_EcrInfoSerialNumber;
	}

	public String getEcrInfoArchitecture() {
		return m_EcrInfoArchitecture;
	}

	public void setEcrInfoArchitecture(String x_EcrInfoArchitecture) {
		m_EcrInfoArchitecture = x_EcrInfoArchitecture;
	}

	public String getRemoteIp() {
		return m_RemoteIp;
	}

	public void setRemoteIp(String x_RemoteIp) {
		m_RemoteIp = x_RemoteIp;
	}

	public String getIntegratorSolution() {
		return m_IntegratorSolution;
	}

	public void setIntegratorSolution(String x_IntegratorSolution) {
		m_IntegratorSolution = x_IntegratorSolution;
	}

	public String getEcrInfoConfiguration() {
		return m_EcrInfoConfiguration;
	}

	public void setEcrInfoConfiguration(String x_EcrInfoConfiguration) {
		m_EcrInfoConfiguration = x_EcrInfoConfiguration;
	}

	/**
	 * Attributes are set in field declaration order, and an empty string is still written as an
	 * empty attribute; for example EcrInfoVers="" read in is written back as EcrInfoVers="".
	 */
	public XmlNode toXmlNode() {
		XmlNode xml = new XmlNode("sixml:EcrInfo");

		if (m_EcrInfoType != null) {
			xmlSetAttribute(xml, "EcrInfoType", m_EcrInfoType);
		}

		if (m_EcrInfoName != null) {
			xmlSetAttribute(xml, "EcrInfoName", m_EcrInfoName);
		}

		if (m_EcrInfoManufacturerName != null) {
			xmlSetAttribute(xml, "EcrInfoManufacturerName", m_EcrInfoManufacturerName);
		}

		if (m_EcrInfoVers != null) {
			xmlSetAttribute(xml, "EcrInfoVers", m_EcrInfoVers);
		}

		if (m_EcrInfoSerialNumber != null) {
			xmlSetAttribute(xml, "EcrInfoSerialNumber", m_EcrInfoSerialNumber);
		}

		if (m_EcrInfoArchitecture != null) {
			xmlSetAttribute(xml, "EcrInfoArchitecture", m_EcrInfoArchitecture);
		}

		if (m_RemoteIp != null) {
			xmlSetAttribute(xml, "RemoteIp", m_RemoteIp);
		}

		if (m_IntegratorSolution != null) {
			xmlSetAttribute(xml, "IntegratorSolution", m_IntegratorSolution);
		}

		if (m_EcrInfoConfiguration != null) {
			xmlSetAttribute(xml, "EcrInfoConfiguration", m_EcrInfoConfiguration);
		}

		return xml;
	}
}
