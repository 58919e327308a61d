/*
 * Holds 3-D Secure results, namely two flags, an Xid string and an optional verification value,
 * and converts them to and from a JsonNode named "ThreeDs". Authenticated, LiabilityShift and Xid
 * are read without presence checks and are always written. Only VerificationValue is optional: it
 * is read when its key exists and written when it is non-null.
 */
package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayContainer;

public class ThreeDs extends SaferpayContainer
{
	private Boolean m_Authenticated;
	private Boolean m_LiabilityShift;
	private String m_Xid;
	private String m_VerificationValue;

	public ThreeDs()
	{
		m_Authenticated = null;
		m_LiabilityShift = null;
		m_Xid = null;
		m_VerificationValue = null;
	}

	public ThreeDs(final ThreeDs i_value)
	{
		super(i_value);
		// A field copy is enough here because all four fields hold immutable values.
		m_Authenticated = i_value.m_Authenticated;
		m_LiabilityShift = i_value.m_LiabilityShift;
		m_Xid = i_value.m_Xid;
		m_VerificationValue = i_value.m_VerificationValue;
	}

	public ThreeDs(final JsonNode i_node)
	{
		// The value is cast and then unboxed. A null value throws NullPointerException and a
		// non-Boolean one throws ClassCastException, and LiabilityShift below behaves the same
		// way.
		final boolean authenticated = (Boolean) jsonGetChild(i_node, "Authenticated").getValue();
		m_Authenticated = authenticated;
		final boolean liabilityShift = (Boolean) jsonGetChild(i_node, "LiabilityShift").getValue();
		m_LiabilityShift = liabilityShift;
		m_Xid = (String) jsonGetChild(i_node, "Xid").getValue();
		if (jsonHasChild(i_node, "VerificationValue"))
			m_VerificationValue = (String) jsonGetChild(i_node, "VerificationValue").getValue();
	}

	public Boolean getAuthenticated()
	{
		return m_Authenticated;
	}

	public void setAuthenticated(final Boolean i_value)
	{
		m_Authenticated = i_value;
	}

	public Boolean getLiabilityShift()
	{
		return m_LiabilityShift;
	}

	public void setLiabilityShift(final Boolean i_value)
	{
		m_LiabilityShift = i_value;
	}

	public String getXid()
	{
		return m_Xid;
	}

	public void setXid(final String i_value)
	{
		m_Xid = i_value;
	}

	public String getVerificationValue()
	{
		return m_VerificationValue;
	}

	public void setVerificationValue(final String i_value)
	{
		m_VerificationValue = i_value;
	}

	@Override
	public JsonNode toJsonNode()
	{
		JsonNode children = new JsonNode("ThreeDs");
		// These three keys are added even when their field is null, unlike VerificationValue.
		jsonAddChild(children, "Authenticated", m_Authenticated);
		jsonAddChild(children, "LiabilityShift", m_LiabilityShift);
		jsonAddChild(children, "Xid", m_Xid);
		if (m_VerificationValue != null)
			jsonAddChild(children, "VerificationValue", m_VerificationValue);
		return children;
	}
}
