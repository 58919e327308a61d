/*
 * Holds the fields of a response to a transaction-initialisation request and converts them to and
 * from an XmlNode tree. An instance is built with preset function group and function names, copied
 * from another instance, or read from a parsed Response element, and toXmlNode writes back only
 * the fields that are non-null. Numbers and the time stamp travel as attributes. The card data and
 * the reason text travel as child elements, and the card data is parsed and written by its own
 * type.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.TimeDate;
import com.velneria.timapi.protocol.XmlNode;

public class Response_InitTransaction extends SixmlMessage
{
    private String _functionGroup;
    private String _function;
    private Long _sequenceNumber;
    private Long _resultCode;
    private TimeDate _timeStamp;
    private CardData _cardData;
    private String _reason;

    public Response_InitTransaction()
    {
        _functionGroup = null;
        _function = null;
        _sequenceNumber = null;
        _resultCode = null;
        _timeStamp = null;
        _cardData = null;
        _reason = null;

        // Presets the NonFinTransaction group and the InitTransaction function; every other field
        // stays null and is left out of toXmlNode output.
        setFunctionGroup("NonFinTransaction");
        setFunction("InitTransaction");
    }

    public Response_InitTransaction(Response_InitTransaction o)
    {
        super(o);

        _functionGroup = o._functionGroup;
        _function = o._function;
        _sequenceNumber = o._sequenceNumber;
        _resultCode = o._resultCode;
        // The TimeDate object is shared with o rather than recreated; only _cardData gets its own
        // copy below.
        _timeStamp = o._timeStamp;

        if (o._cardData != null)
            _cardData = new CardData(o._cardData);
        else
            _cardData = null;

        _reason = o._reason;
    }

    /**
     * Nothing is preset here: each field stays null unless its attribute or child element is
     * present in the node.
     */
    public Response_InitTransaction(XmlNode node)
    {
        _functionGroup = null;
        _function = null;
        _sequenceNumber = null;
        _resultCode = null;
        _timeStamp = null;
        _cardData = null;
        _reason = null;

        if (xmlHasAttribute(node, "FunctionGroup"))
        {
            _functionGroup = xmlGetAttribute(node, "FunctionGroup");
        }
        if (xmlHasAttribute(node, "Function"))
        {
            _function = xmlGetAttribute(node, "Function");
        }
        if (xmlHasAttribute(node, "SequenceNumber"))
        {
            // An empty attribute gives 0, so "" becomes 0 and "7" becomes 7; non-decimal text
            // makes Long.parseLong throw NumberFormatException.
            _sequenceNumber = !xmlGetAttribute(node, "SequenceNumber").isEmpty() ? Long.parseLong(xmlGetAttribute(node, "SequenceNumber"), 10) : 0;
        }
        if (xmlHasAttribute(node, "ResultCode"))
        {
            _resultCode = !xmlGetAttribute(node, "ResultCode").isEmpty() ? Long.parseLong(xmlGetAttribute(node, "ResultCode"), 10) : 0;
        }
        if (xmlHasAttribute(node, "TimeStamp"))
        {
            // The same pattern string is used by format in toXmlNode, so change both together.
            _timeStamp = new TimeDate("yyyyMMdd'T'HHmmssZ", xmlGetAttribute(node, "TimeStamp"));
        }
        if (xmlHasChild(node, "sixml:CardData"))
        {
            _cardData = new CardData(xmlGetChild(node, "sixml:CardData"));
        }
        if (xmlHasChild(node, "sixml:Reason"))
        {
            // Reason is the child element's raw text, so an empty element gives "" rather than
            // null, and toXmlNode still emits it because it is non-null.
            _reason = xmlGetChild(node, "sixml:Reason").getTextContent();
        }
    }

    public String getFunctionGroup()
    {
        return _functionGroup;
    }

    public void setFunctionGroup(String value)
    {
        _functionGroup = value;
    }
    public String getFunction()
    {
        return _function;
    }

    public void setFunction(String value)
    {
        _function = value;
    }
    public Long getSequenceNumber()
    {
        return _sequenceNumber;
    }

    public void setSequenceNumber(Long value)
    {
        _sequenceNumber = value;
    }
    public Long getResultCode()
    {
        return _resultCode;
    }

    public void setResultCode(Long value)
    {
        _resultCode = value;
    }
    public TimeDate getTimeStamp()
    {
        return _timeStamp;
    }

    public void setTimeStamp(TimeDate value)
    {
        _timeStamp = value;
    }
    public CardData getCardData()
    {
        return _cardData;
    }

    public void setCardData(CardData value)
    {
        // Stores the caller's CardData itself, without the copy the copy constructor makes, so
        // later changes to that object show here.
        _cardData = value;
    }
    public String getReason()
    {
        return _reason;
    }

    public void setReason(String value)
    {
        _reason = value;
    }

    public XmlNode toXmlNode()
    {
        XmlNode node = new XmlNode("sixml:Response");
        xmlSetAttribute(node, "xmlns:sixml", "http://www.worldline.com/");

        if (_functionGroup != null)
            xmlSetAttribute(node, "FunctionGroup", _functionGroup);
        if (_function != null)
            xmlSetAttribute(node, "Function", _function);
        if (_sequenceNumber != null)
            xmlSetAttribute(node, "SequenceNumber", _sequenceNumber.toString());
        if (_resultCode != null)
            xmlSetAttribute(node, "ResultCode", _resultCode.toString());
        if (_timeStamp != null)
            xmlSetAttribute(node, "TimeStamp", _timeStamp.format("yyyyMMdd'T'HHmmssZ"));
        // Children follow the attributes, CardData before Reason, each only when non-null.
        if (_cardData != null)
            xmlAddChild(node, "sixml:CardData", _cardData);
        if (_reason != null)
            xmlAddChild(node, "sixml:Reason", _reason);

        return node;
    }

    /**
     * Builds this message type from a parsed node through the shared factory interface, always
     * using the node constructor.
     */
    public static class Factory implements SixmlMessageFactories.Factory
    {
        public SixmlMessage createMessage(XmlNode node)
        {
            return new Response_InitTransaction(node);
        }
    }
}
