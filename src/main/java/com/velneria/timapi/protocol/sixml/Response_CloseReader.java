/*
 * Holds the reply to an Admin/CloseReader request, built empty, copied from another instance, or
 * read from an XML node, and turned back into XML by toXmlNode. All of its data lives in five
 * header attributes. Each one is null until it is set or found in the XML, and toXmlNode writes
 * only the non-null ones, so an absent value stays absent after a read-and-write round trip. The
 * nested Factory lets generic code build this type from a node.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.TimeDate;
import com.velneria.timapi.protocol.XmlNode;

public class Response_CloseReader extends SixmlMessage
{
	// attributes
	private String        m_FunctionGroup   = null;
	private String        m_Function        = null;
	private Long          m_SequenceNumber  = null;
	private Long          m_ResultCode      = null;
	private TimeDate      m_TimeStamp       = null;

	// construction
	public Response_CloseReader()
	{
		// Only this no-argument constructor fills in the group and function names; the copy and
		// XML constructors take them from their source, where they may be null.
		setFunctionGroup("Admin");
		setFunction("CloseReader");
	}
	public Response_CloseReader(Response_CloseReader _other)
	{
		// Strings and Longs are immutable, so sharing them is harmless; the TimeStamp object
		// itself is shared with _other, not cloned.
		super(_other);

		m_FunctionGroup   = _other.m_FunctionGroup;
		m_Function        = _other.m_Function;
		m_SequenceNumber  = _other.m_SequenceNumber;
		m_ResultCode      = _other.m_ResultCode;
		m_TimeStamp       = _other.m_TimeStamp;
	}
	public Response_CloseReader(XmlNode _xml)
	{
		if (xmlHasAttribute(_xml, "FunctionGroup"))
			m_FunctionGroup   = xmlGetAttribute(_xml, "FunctionGroup");
		if (xmlHasAttribute(_xml, "Function"))
			m_Function        = xmlGetAttribute(_xml, "Function");
		if (xmlHasAttribute(_xml, "SequenceNumber"))
			m_SequenceNumber  = (xmlGetAttribute(_xml, "SequenceNumber").isEmpty() ? 0 : Long.parseLong(xmlGetAttribute(_xml, "SequenceNumber")));
		if (xmlHasAttribute(_xml, "ResultCode"))
			m_ResultCode      = (xmlGetAttribute(_xml, "ResultCode").isEmpty() ? 0 : Long.parseLong(xmlGetAttribute(_xml, "ResultCode")));
		if (xmlHasAttribute(_xml, "TimeStamp"))
			m_TimeStamp       = new TimeDate("yyyyMMdd'T'HHmmssZ", xmlGetAttribute(_xml, "TimeStamp"));
	}

	// properties
	@Override public String        getFunctionGroup  ()                    { return m_FunctionGroup;   }
	public void                    setFunctionGroup  (String _value_)      { m_FunctionGroup = _value_;  }
	@Override public String        getFunction       ()                    { return m_Function;        }
	public void                    setFunction       (String _value_)      { m_Function = _value_;  }
	@Override public Long          getSequenceNumber ()                    { return m_SequenceNumber;  }
	public void                    setSequenceNumber (Long _value_)        { m_SequenceNumber = _value_;  }
	@Override public Long          getResultCode     ()                    { return m_ResultCode;      }
	public void                    setResultCode     (Long _value_)        { m_ResultCode = _value_;  }
	public TimeDate                getTimeStamp      ()                    { return m_TimeStamp;       }
	public void                    setTimeStamp      (TimeDate _value_)    { m_TimeStamp = _value_;  }

	// specific methods
	@Override public XmlNode toXmlNode()
	{
		XmlNode result = new XmlNode("sixml:Response");

		// The namespace declaration is written unconditionally, so the sixml: prefix of the
		// element name is bound even when every field is null.
		xmlSetAttribute(result, "xmlns:sixml", "http://www.worldline.com/");
		if (m_FunctionGroup!=null) xmlSetAttribute(result, "FunctionGroup", m_FunctionGroup);
		if (m_Function!=null) xmlSetAttribute(result, "Function", m_Function);
		if (m_SequenceNumber!=null) xmlSetAttribute(result, "SequenceNumber", m_SequenceNumber.toString());
		if (m_ResultCode!=null) xmlSetAttribute(result, "ResultCode", m_ResultCode.toString());
		if (m_TimeStamp!=null) xmlSetAttribute(result, "TimeStamp", m_TimeStamp.format("yyyyMMdd'T'HHmmssZ"));

		return result;
	}

	// internal helpers
	public static class Factory implements SixmlMessageFactories.Factory
	{
		@Override public SixmlMessage createMessage(XmlNode _xml)
		{
			// The XML constructor applies no defaults, so a node without a Function attribute
			// yields a message whose getFunction returns null.
			return new Response_CloseReader(_xml);
		}
	}
}
