/*
 * Represents the reply to a FinTransaction/Combined request: five header values map to XML
 * attributes and six optional parts map to child elements. It can be created empty with the group
 * and function preset, copied from another instance, or read from an XML node through the
 * constructor the nested Factory uses. toXmlNode writes each non-null field back under the name it
 * was read from. Nulls and absent entries are skipped in both directions, so only the parts that
 * are present take part in a round trip.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.TimeDate;
import com.velneria.timapi.protocol.XmlNode;

public class Response_Combined extends SixmlMessage
{
	// attributes
	private String                 m_FunctionGroup   = null;
	private String                 m_Function        = null;
	private Long                   m_SequenceNumber  = null;
	private Long                   m_ResultCode      = null;
	private TimeDate               m_TimeStamp       = null;

	// attributes -> sub elements
	private Amount                 m_Amount                  = null;
	/**
	 * Each sub element is null until it is set or read from a matching child node.
	 */
	private AmountSaldo            m_AmountSaldo             = null;
	/**
	 * Stored as the child's text only, not as a wrapper object.
	 */
	private String                 m_Disclaimer              = null;
	private PrintData              m_PrintData               = null;
	private TransactionInformation m_TransactionInformation  = null;
	private CardData               m_CardData                = null;

	// construction
	public Response_Combined()
	{
		super();
		setFunctionGroup("FinTransaction");
		setFunction("Combined");
	}
	public Response_Combined(Response_Combined _other)
	{
		// The header values and the TimeStamp reference are shared; the sub elements below are
		// cloned through their copy constructors, so the copy and _other can be changed
		// independently there.
		super(_other);

		m_FunctionGroup           = _other.m_FunctionGroup;
		m_Function                = _other.m_Function;
		m_SequenceNumber          = _other.m_SequenceNumber;
		m_ResultCode              = _other.m_ResultCode;
		m_TimeStamp               = _other.m_TimeStamp;

		m_Amount                  = (_other.m_Amount!=null ? new Amount(_other.m_Amount) : null);
		m_AmountSaldo             = (_other.m_AmountSaldo!=null ? new AmountSaldo(_other.m_AmountSaldo) : null);
		m_Disclaimer              = _other.m_Disclaimer;
		m_PrintData               = (_other.m_PrintData!=null ? new PrintData(_other.m_PrintData) : null);
		m_TransactionInformation  = (_other.m_TransactionInformation!=null ? new TransactionInformation(_other.m_TransactionInformation) : null);
		m_CardData                = (_other.m_CardData!=null ? new CardData(_other.m_CardData) : null);
	}
	public Response_Combined(XmlNode _xml)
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
		// Children are fetched by name, so their order in the source XML does not matter here.
		if (xmlHasChild(_xml,"sixml:Amount"))
			m_Amount          = new Amount(xmlGetChild(_xml,"sixml:Amount"));
		if (xmlHasChild(_xml,"sixml:AmountSaldo"))
			m_AmountSaldo     = new AmountSaldo(xmlGetChild(_xml,"sixml:AmountSaldo"));
		if (xmlHasChild(_xml,"sixml:Disclaimer"))
			m_Disclaimer      = xmlGetChild(_xml,"sixml:Disclaimer").getTextContent();
		if (xmlHasChild(_xml,"sixml:PrintData"))
			m_PrintData       = new PrintData(xmlGetChild(_xml,"sixml:PrintData"));
		if (xmlHasChild(_xml,"sixml:TransactionInformation"))
			m_TransactionInformation = new TransactionInformation(xmlGetChild(_xml,"sixml:TransactionInformation"));
		if (xmlHasChild(_xml, "sixml:CardData"))
			m_CardData = new CardData(xmlGetChild(_xml, "sixml:CardData"));
	}

	// properties
	@Override public String    getFunctionGroup  ()                    { return m_FunctionGroup;   }
	public void                setFunctionGroup  (String _value_)      { m_FunctionGroup = _value_;  }
	@Override public String    getFunction       ()                    { return m_Function;        }
	public void                setFunction       (String _value_)      { m_Function = _value_;  }
	@Override public Long      getSequenceNumber ()                    { return m_SequenceNumber;  }
	public void                setSequenceNumber (Long _value_)        { m_SequenceNumber = _value_;  }
	@Override public Long      getResultCode     ()                    { return m_ResultCode;      }
	public void                setResultCode     (Long _value_)        { m_ResultCode = _value_;  }
	public TimeDate            getTimeStamp      ()                    { return m_TimeStamp;       }
	public void                setTimeStamp      (TimeDate _value_)    { m_TimeStamp = _value_;  }

	/**
	 * These accessors hand out and store the actual objects, unlike the copy constructor, so
	 * changing a returned Amount or PrintData changes this message.
	 */
	public Amount              getAmount         ()                    { return m_Amount;          }
	public void                setAmount         (Amount _value_)      { m_Amount = _value_;  }
	public AmountSaldo         getAmountSaldo    ()                    { return m_AmountSaldo;     }
	public void                setAmountSaldo    (AmountSaldo _value_) { m_AmountSaldo = _value_;  }
	public String              getDisclaimer     ()                    { return m_Disclaimer;      }
	public void                setDisclaimer     (String _value_)      { m_Disclaimer = _value_;  }
	public PrintData           getPrintData      ()                    { return m_PrintData;       }
	public void                setPrintData      (PrintData _value_)   { m_PrintData = _value_;  }

	public TransactionInformation          getTransactionInformation      ()                                              { return m_TransactionInformation;    }
	public void                            setTransactionInformation      (TransactionInformation _value_)                { m_TransactionInformation = _value_; }


	public CardData  getCardData  ()                  { return m_CardData;          }
	public void      setCardData  (CardData _value_)  { m_CardData = _value_;  }

	// specific methods
	@Override public XmlNode toXmlNode()
	{
		XmlNode result = new XmlNode("sixml:Response");

		// The namespace declaration is written even when every field is null, so the sixml: prefix
		// is always bound.
		xmlSetAttribute(result, "xmlns:sixml", "http://www.worldline.com/");
		if (m_FunctionGroup!=null) xmlSetAttribute(result, "FunctionGroup", m_FunctionGroup);
		if (m_Function!=null) xmlSetAttribute(result, "Function", m_Function);
		if (m_SequenceNumber!=null) xmlSetAttribute(result, "SequenceNumber", m_SequenceNumber.toString());
		if (m_ResultCode!=null) xmlSetAttribute(result, "ResultCode", m_ResultCode.toString());
		if (m_TimeStamp!=null) xmlSetAttribute(result, "TimeStamp", m_TimeStamp.format("yyyyMMdd'T'HHmmssZ"));

		// Output order is fixed as Amount, AmountSaldo, Disclaimer, PrintData,
		// TransactionInformation, CardData, which differs from CollectPoints' order even though
		// the children are the same.
		if (m_Amount!=null) xmlAddChild(result, "sixml:Amount", m_Amount);
		if (m_AmountSaldo!=null) xmlAddChild(result, "sixml:AmountSaldo", m_AmountSaldo);
		// The String overload adds a child whose content is the disclaimer text.
		if (m_Disclaimer!=null) xmlAddChild(result, "sixml:Disclaimer", m_Disclaimer);
		if (m_PrintData!=null) xmlAddChild(result, "sixml:PrintData", m_PrintData);
		if (m_TransactionInformation!=null) xmlAddChild(result, "sixml:TransactionInformation", m_TransactionInformation);
		if (m_CardData != null) { xmlAddChild(result, "sixml:CardData", m_CardData); }

		return result;
	}

	// internal helpers
	public static class Factory implements SixmlMessageFactories.Factory
	{
		@Override public SixmlMessage createMessage(XmlNode _xml)
		{
			// The XML constructor sets no defaults, so group and function are null unless the node
			// carries them.
			return new Response_Combined(_xml);
		}
	}
}
