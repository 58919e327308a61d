/*
 * Holds optional page styling settings, namely a CSS URL, a content-security flag and a theme, and
 * maps them to and from a JsonNode named "Styling". Every field is optional in both directions.
 * The JsonNode constructor sets a field only when its key exists, and toJsonNode writes a key only
 * when the field is non-null, so unset fields stay absent after a round trip.
 */
package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayContainer;

public class Styling extends SaferpayContainer
{
	private String m_CssUrl;
	private Boolean m_ContentSecurityEnabled;
	private String m_Theme;

	public Styling()
	{
		m_CssUrl = null;
		m_ContentSecurityEnabled = null;
		m_Theme = null;
	}

	public Styling(final Styling i_value)
	{
		super(i_value);
		// A plain field copy is enough because String and Boolean values are immutable.
		m_CssUrl = i_value.m_CssUrl;
		m_ContentSecurityEnabled = i_value.m_ContentSecurityEnabled;
		m_Theme = i_value.m_Theme;
	}

	public Styling(final JsonNode i_node)
	{
		if (jsonHasChild(i_node, "CssUrl"))
			m_CssUrl = (String) jsonGetChild(i_node, "CssUrl").getValue();
		if (jsonHasChild(i_node, "ContentSecurityEnabled"))
		{
			// The value is cast to Boolean and then unboxed, so a non-Boolean value throws
			// ClassCastException and a null value throws NullPointerException.
			final boolean contentSecurityEnabled = (Boolean) jsonGetChild(i_node, "ContentSecurityEnabled").getValue();
			m_ContentSecurityEnabled = contentSecurityEnabled;
		}
		if (jsonHasChild(i_node, "Theme"))
			m_Theme = (String) jsonGetChild(i_node, "Theme").getValue();
	}

	public String getCssUrl()
	{
		return m_CssUrl;
	}

	public void setCssUrl(final String i_value)
	{
		m_CssUrl = i_value;
	}

	public Boolean getContentSecurityEnabled()
	{
		return m_ContentSecurityEnabled;
	}

	public void setContentSecurityEnabled(final Boolean i_value)
	{
		m_ContentSecurityEnabled = i_value;
	}

	public String getTheme()
	{
		return m_Theme;
	}

	public void setTheme(final String i_value)
	{
		m_Theme = i_value;
	}

	@Override
	public JsonNode toJsonNode()
	{
		JsonNode children = new JsonNode("Styling");
		if (m_CssUrl != null)
			jsonAddChild(children, "CssUrl", m_CssUrl);
		if (m_ContentSecurityEnabled != null)
			jsonAddChild(children, "ContentSecurityEnabled", m_ContentSecurityEnabled);
		if (m_Theme != null)
			jsonAddChild(children, "Theme", m_Theme);
		return children;
	}
}
