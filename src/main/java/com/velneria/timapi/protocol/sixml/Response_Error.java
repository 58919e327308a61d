/*
 * Represents an error response that carries the common header attributes (function group,
 * function, sequence number, result code, time stamp). It also holds an error message and optional
 * nested elements for native error details, PpInfo, additional error info, print data and a
 * basket. It can be built empty, copied, or parsed from an XmlNode, and toXmlNode writes it back.
 * The XML constructor and toXmlNode handle the same attributes and children, each optional and
 * stored as null when missing. Unlike Response_EjectCard, the no-argument constructor presets
 * nothing, so function group and function stay null until set.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.TimeDate;
import com.velneria.timapi.protocol.XmlNode;

public class Response_Error extends SixmlMessage
{
    /**
     * Leaves every field null. A caller must set the function group and function before calling
     * toXmlNode if those attributes are wanted in the output.
     */
    public Response_Error()
    {
    }

    public Response_Error(final Response_Error o)
    {
        super(o);
        m_FunctionGroup = o.m_FunctionGroup;
        m_Function = o.m_Function;
        m_SequenceNumber = o.m_SequenceNumber;
        m_ResultCode = o.m_ResultCode;
        m_TimeStamp = o.m_TimeStamp;
        m_ErrorMessage = o.m_ErrorMessage;
        // Each nested element that is present is rebuilt through its constructor that takes an
        // instance of its own type. The error message string and the TimeDate are assigned by
        // reference.
        m_NativeError = o.m_NativeError != null ? new NativeError(o.m_NativeError) : null;
        m_PpInfo = o.m_PpInfo != null ? new PpInfo(o.m_PpInfo) : null;
        m_AdditionalErrorInfoList = o.m_AdditionalErrorInfoList != null ? new AdditionalErrorInfoList(o.m_AdditionalErrorInfoList) : null;
        m_PrintData = o.m_PrintData != null ? new PrintData(o.m_PrintData) : null;
        m_Basket = o.m_Basket != null ? new Basket(o.m_Basket) : null;
    }

    public Response_Error(final XmlNode node)
    {
        if (xmlHasAttribute(node, "FunctionGroup"))
        {
            m_FunctionGroup = xmlGetAttribute(node, "FunctionGroup");
        }
        if (xmlHasAttribute(node, "Function"))
        {
            m_Function = xmlGetAttribute(node, "Function");
        }
        if (xmlHasAttribute(node, "SequenceNumber"))
        {
            // An empty value becomes 0. A non-numeric value makes Long.parseLong throw
            // NumberFormatException, which aborts construction.
            m_SequenceNumber = xmlGetAttribute(node, "SequenceNumber").isEmpty() ? 0L : Long.parseLong(xmlGetAttribute(node, "SequenceNumber"));
        }
        if (xmlHasAttribute(node, "ResultCode"))
        {
            // Once parsed, a ResultCode attribute with an empty value cannot be told apart from
            // one that held "0".
            m_ResultCode = xmlGetAttribute(node, "ResultCode").isEmpty() ? 0L : Long.parseLong(xmlGetAttribute(node, "ResultCode"));
        }
        if (xmlHasAttribute(node, "TimeStamp"))
        {
            m_TimeStamp = new TimeDate("yyyyMMdd'T'HHmmssZ", xmlGetAttribute(node, "TimeStamp"));
        }
        if (xmlHasChild(node, "sixml:ErrorMessage"))
        {
            // The error message is kept as the element's plain text. The nested types below each
            // receive their child node and read their own subtree from it.
            m_ErrorMessage = xmlGetChild(node, "sixml:ErrorMessage").getTextContent();
        }
        if (xmlHasChild(node, "sixml:NativeError"))
        {
            m_NativeError = new NativeError(xmlGetChild(node, "sixml:NativeError"));
        }
        if (xmlHasChild(node, "sixml:PpInfo"))
        {
            m_PpInfo = new PpInfo(xmlGetChild(node, "sixml:PpInfo"));
        }
        if (xmlHasChild(node, "sixml:AdditionalErrorInfoList"))
        {
            m_AdditionalErrorInfoList = new AdditionalErrorInfoList(xmlGetChild(node, "sixml:AdditionalErrorInfoList"));
        }
        if (xmlHasChild(node, "sixml:PrintData"))
        {
            m_PrintData = new PrintData(xmlGetChild(node, "sixml:PrintData"));
        }
        if (xmlHasChild(node, "sixml:Basket"))
        {
            m_Basket = new Basket(xmlGetChild(node, "sixml:Basket"));
        }
    }

    @Override
    public String getFunctionGroup()
    {
        return m_FunctionGroup;
    }

    public void setFunctionGroup(final String functionGroup)
    {
        m_FunctionGroup = functionGroup;
    }

    @Override
    public String getFunction()
    {
        return m_Function;
    }

    public void setFunction(final String function)
    {
        m_Function = function;
    }

    @Override
    public Long getSequenceNumber()
    {
        return m_SequenceNumber;
    }

    public void setSequenceNumber(final Long sequenceNumber)
    {
        m_SequenceNumber = sequenceNumber;
    }

    @Override
    public Long getResultCode()
    {
        return m_ResultCode;
    }

    public void setResultCode(final Long resultCode)
    {
        m_ResultCode = resultCode;
    }

    public TimeDate getTimeStamp()
    {
        return m_TimeStamp;
    }

    public void setTimeStamp(final TimeDate timeStamp)
    {
        m_TimeStamp = timeStamp;
    }

    public String getErrorMessage()
    {
        return m_ErrorMessage;
    }

    public void setErrorMessage(final String errorMessage)
    {
        m_ErrorMessage = errorMessage;
    }

    public NativeError getNativeError()
    {
        return m_NativeError;
    }

    public void setNativeError(final NativeError nativeError)
    {
        m_NativeError = nativeError;
    }

    public PpInfo getPpInfo()
    {
        return m_PpInfo;
    }

    public void setPpInfo(final PpInfo ppInfo)
    {
        m_PpInfo = ppInfo;
    }

    public AdditionalErrorInfoList getAdditionalErrorInfoList()
    {
        return m_AdditionalErrorInfoList;
    }

    public void setAdditionalErrorInfoList(final AdditionalErrorInfoList additionalErrorInfoList)
    {
        m_AdditionalErrorInfoList = additionalErrorInfoList;
    }

    public PrintData getPrintData()
    {
        return m_PrintData;
    }

    public void setPrintData(final PrintData printData)
    {
        m_PrintData = printData;
    }

    public Basket getBasket()
    {
        return m_Basket;
    }

    public void setBasket(final Basket basket)
    {
        m_Basket = basket;
    }

    @Override
    public XmlNode toXmlNode()
    {
        // The root element name is the same one the other response types use, so the element name
        // alone does not distinguish this message from them.
        final XmlNode node = new XmlNode("sixml:Response");
        xmlSetAttribute(node, "xmlns:sixml", "http://www.worldline.com/");
        if (m_FunctionGroup != null)
        {
            xmlSetAttribute(node, "FunctionGroup", m_FunctionGroup);
        }
        if (m_Function != null)
        {
            xmlSetAttribute(node, "Function", m_Function);
        }
        if (m_SequenceNumber != null)
        {
            xmlSetAttribute(node, "SequenceNumber", m_SequenceNumber.toString());
        }
        if (m_ResultCode != null)
        {
            xmlSetAttribute(node, "ResultCode", m_ResultCode.toString());
        }
        if (m_TimeStamp != null)
        {
            xmlSetAttribute(node, "TimeStamp", m_TimeStamp.format("yyyyMMdd'T'HHmmssZ"));
        }
        // Children are appended in a fixed order: message, native error, PpInfo, additional info,
        // print data, basket. Null ones are skipped. The XML constructor looks children up by
        // name, so it does not depend on this order.
        if (m_ErrorMessage != null)
        {
            xmlAddChild(node, "sixml:ErrorMessage", m_ErrorMessage);
        }
        if (m_NativeError != null)
        {
            xmlAddChild(node, "sixml:NativeError", m_NativeError);
        }
        if (m_PpInfo != null)
        {
            xmlAddChild(node, "sixml:PpInfo", m_PpInfo);
        }
        if (m_AdditionalErrorInfoList != null)
        {
            xmlAddChild(node, "sixml:AdditionalErrorInfoList", m_AdditionalErrorInfoList);
        }
        if (m_PrintData != null)
        {
            xmlAddChild(node, "sixml:PrintData", m_PrintData);
        }
        if (m_Basket != null)
        {
            xmlAddChild(node, "sixml:Basket", m_Basket);
        }
        return node;
    }

    /**
     * Lets code that holds only a SixmlMessageFactories.Factory turn a parsed node into a
     * Response_Error.
     */
    public static class Factory implements SixmlMessageFactories.Factory
    {
        @Override
        public SixmlMessage createMessage(final XmlNode node)
        {
            return new Response_Error(node);
        }
    }

    /**
     * A null field means the attribute or child was absent or never set, and it is then left out
     * by toXmlNode.
     */
    private String m_FunctionGroup = null;
    private String m_Function = null;
    private Long m_SequenceNumber = null;
    private Long m_ResultCode = null;
    private TimeDate m_TimeStamp = null;
    private String m_ErrorMessage = null;
    private NativeError m_NativeError = null;
    private PpInfo m_PpInfo = null;
    private AdditionalErrorInfoList m_AdditionalErrorInfoList = null;
    private PrintData m_PrintData = null;
    private Basket m_Basket = null;
}
