/*
 * Models the reply to a FinTransaction/CollectPoints request: five header values are carried as
 * XML attributes and six optional parts as child elements. Instances come from the no-argument
 * constructor, which presets the group and function names, from a copy constructor, or from the
 * XML constructor, which the nested Factory calls. toXmlNode reverses the XML constructor by
 * writing each non-null field under the same attribute or child name it was read from. Every field
 * may be null, and both reading and writing skip null or absent entries, so a message with only
 * some parts round-trips without gaining empty elements.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.TimeDate;
import com.velneria.timapi.protocol.XmlNode;

public class Response_CollectPoints extends SixmlMessage
{
	// attributes
	private String                 m_FunctionGroup           = null;
	private String                 m_Function                = null;
	private Long                   m_SequenceNumber          = null;
	private Long                   m_ResultCode              = null;
	private TimeDate               m_TimeStamp               = null;

	// attributes -> sub elements
	private TransactionInformation m_TransactionInformation  = null;
	private Amount                 m_Amount                  = null;
	private AmountSaldo            m_AmountSaldo             = null;
	/**
	 * Kept as plain text, unlike the other sub elements, which are wrapped in their own types.
	 */
	private String                 m_Disclaimer              = null;
	private CardData               m_CardData                = null;
	private PrintData              m_PrintData               = null;

	// construction
	public Response_CollectPoints()
	{
		super();
		setFunctionGroup("FinTransaction");
		setFunction("CollectPoints");
	}

	public Response_CollectPoints(Response_CollectPoints _other)
	{
		super(_other);
		m_FunctionGroup           = _other.m_FunctionGroup;
		m_Function                = _other.m_Function;
		m_SequenceNumber          = _other.m_SequenceNumber;
		m_ResultCode              = _other.m_ResultCode;
		m_TimeStamp               = _other.m_TimeStamp;

		// Sub elements are deep-copied through their own copy constructors, so changing one in the
		// copy leaves _other untouched; the header values and TimeStamp are shared as references.
		m_TransactionInformation  = (_other.m_TransactionInformation != null ? new TransactionInformation(_other.m_TransactionInformation) : null);
		m_Amount                  = (_other.m_Amount != null ? new Amount(_other.m_Amount) : null);
		m_AmountSaldo             = (_other.m_AmountSaldo != null ? new AmountSaldo(_other.m_AmountSaldo) : null);
		// Strings are immutable, so a plain reference copy is enough here.
		m_Disclaimer              = _other.m_Disclaimer;
		m_CardData                = (_other.m_CardData != null ? new CardData(_other.m_CardData) : null);
		m_PrintData               = (_other.m_PrintData != null ? new PrintData(_other.m_PrintData) : null);
	}

	public Response_CollectPoints(XmlNode _xml)
	{
		if (xmlHasAttribute(_xml, "FunctionGroup"))
			m_FunctionGroup           = xmlGetAttribute(_xml, "FunctionGroup");
		if (xmlHasAttribute(_xml, "Function"))
			m_Function                = xmlGetAttribute(_xml, "Function");
		if (xmlHasAttribute(_xml, "SequenceNumber"))
			m_SequenceNumber          = (xmlGetAttribute(_xml, "SequenceNumber").isEmpty() ? 0 : Long.parseLong(xmlGetAttribute(_xml, "SequenceNumber")));
		if (xmlHasAttribute(_xml, "ResultCode"))
			m_ResultCode              = (xmlGetAttribute(_xml, "ResultCode").isEmpty() ? 0 : Long.parseLong(xmlGetAttribute(_xml, "ResultCode")));
		if (xmlHasAttribute(_xml, "TimeStamp"))
			m_TimeStamp               = new TimeDate("yyyyMMdd'T'HHmmssZ", xmlGetAttribute(_xml, "TimeStamp"));
		if (xmlHasChild(_xml, "sixml:TransactionInformation"))
			m_TransactionInformation  = new TransactionInformation(xmlGetChild(_xml, "sixml:TransactionInformation"));
		if (xmlHasChild(_xml, "sixml:Amount"))
			m_Amount                  = new Amount(xmlGetChild(_xml, "sixml:Amount"));
		if (xmlHasChild(_xml, "sixml:AmountSaldo"))
			m_AmountSaldo             = new AmountSaldo(xmlGetChild(_xml, "sixml:AmountSaldo"));
		if (xmlHasChild(_xml, "sixml:Disclaimer"))
			m_Disclaimer              = xmlGetChild(_xml, "sixml:Disclaimer").getTextContent();
		if (xmlHasChild(_xml, "sixml:CardData"))
			m_CardData                = new CardData(xmlGetChild(_xml, "sixml:CardData"));
		if (xmlHasChild(_xml, "sixml:PrintData"))
			m_PrintData               = new PrintData(xmlGetChild(_xml, "sixml:PrintData"));
	}

	// properties
	@Override public String        getFunctionGroup  ()                                   { return m_FunctionGroup;            }
	public void                    setFunctionGroup  (String _functionGroup)              { m_FunctionGroup = _functionGroup;  }

	@Override public String        getFunction       ()                                   { return m_Function;                 }
	public void                    setFunction       (String _function)                   { m_Function = _function;            }

	@Override public Long          getSequenceNumber ()                                   { return m_SequenceNumber;           }
	public void                    setSequenceNumber (Long _sequenceNumber)               { m_SequenceNumber = _sequenceNumber;}

	@Override public Long          getResultCode     ()                                   { return m_ResultCode;               }
	public void                    setResultCode     (Long _resultCode)                   { m_ResultCode = _resultCode;        }

	public TimeDate                getTimeStamp      ()                                   { return m_TimeStamp;                }
	public void                    setTimeStamp      (TimeDate _timeStamp)                { m_TimeStamp = _timeStamp;          }

	/**
	 * Getters and setters pass references straight through without copying, so a caller who
	 * changes a returned sub element changes this message too.
	 */
	public TransactionInformation  getTransactionInformation  ()                          { return m_TransactionInformation;          }
	public void                    setTransactionInformation  (TransactionInformation _transactionInformation)   { m_TransactionInformation = _transactionInformation;  }

	public Amount                  getAmount         ()                                   { return m_Amount;                   }
	public void                    setAmount         (Amount _amount)                     { m_Amount = _amount;                }

	public AmountSaldo             getAmountSaldo    ()                                   { return m_AmountSaldo;              }
	public void                    setAmountSaldo    (AmountSaldo _amountSaldo)           { m_AmountSaldo = _amountSaldo;      }

	public String                  getDisclaimer     ()                                   { return m_Disclaimer;               }
	public void                    setDisclaimer     (String _disclaimer)                 { m_Disclaimer = _disclaimer;        }

	public CardData                getCardData        ()                                   { return m_CardData;                 }
	public void                    setCardData        (CardData _cardData)                 { m_CardData = _cardData;            }

	public PrintData               getPrintData       ()                                   { return m_PrintData;                }
	public void                    setPrintData       (PrintData _printData)               { m_PrintData = _printData;          }

	// specific methods
	@Override public XmlNode toXmlNode()
	{
		XmlNode result = new XmlNode("sixml:Response");
		// The namespace declaration is always written, so the sixml: prefix used by the element
		// and child names is bound.
		xmlSetAttribute(result, "xmlns:sixml", "http://www.worldline.com/");

		if (m_FunctionGroup!=null) xmlSetAttribute(result, "FunctionGroup", m_FunctionGroup);
		if (m_Function!=null) xmlSetAttribute(result, "Function", m_Function);
		if (m_SequenceNumber!=null) xmlSetAttribute(result, "SequenceNumber", m_SequenceNumber.toString());
		if (m_ResultCode!=null) xmlSetAttribute(result, "ResultCode", m_ResultCode.toString());
		if (m_TimeStamp!=null) xmlSetAttribute(result, "TimeStamp", m_TimeStamp.format("yyyyMMdd'T'HHmmssZ"));
		// Children are emitted in this fixed order, whatever order they had when parsed:
		// TransactionInformation, Amount, AmountSaldo, Disclaimer, CardData, PrintData.
		if (m_TransactionInformation != null) xmlAddChild(result, "sixml:TransactionInformation", m_TransactionInformation);
		if (m_Amount != null) xmlAddChild(result, "sixml:Amount", m_Amount);
		if (m_AmountSaldo != null) xmlAddChild(result, "sixml:AmountSaldo", m_AmountSaldo);
		// The Disclaimer is passed as a String, so a child holding that text is added instead of a
		// nested object.
		if (m_Disclaimer != null) xmlAddChild(result, "sixml:Disclaimer", m_Disclaimer);
		if (m_CardData != null) xmlAddChild(result, "sixml:CardData", m_CardData);
		if (m_PrintData != null) xmlAddChild(result, "sixml:PrintData", m_PrintData);

		return result;
	}

	// internal helpers
	public static class Factory implements SixmlMessageFactories.Factory
	{
		@Override public SixmlMessage createMessage(XmlNode _xml)
		{
			// No defaults are applied on this path; group and function come only from the node's
			// attributes.
			return new Response_CollectPoints(_xml);
		}
	}
}
