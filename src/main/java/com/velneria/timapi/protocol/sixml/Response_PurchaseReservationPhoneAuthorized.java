/*
 * Represents one SIXML response to a purchase-reservation phone-authorized call, which can be
 * built empty, copied, parsed from an XmlNode, or serialized back to one. Every field is optional,
 * and null means the item is absent: the XML constructor fills only the items it finds, and
 * toXmlNode writes only the non-null ones. The nested Factory exposes the XML constructor through
 * the SixmlMessageFactories.Factory interface, so code holding only that interface can turn a
 * parsed node into this message. Scalar items travel as attributes of the response element, and
 * structured items and disclaimers travel as child elements.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.TimeDate;
import com.velneria.timapi.protocol.XmlNode;

public class Response_PurchaseReservationPhoneAuthorized extends SixmlMessage
{

    /**
     * The fields down to m_TimeStamp map to attributes of the response element, and the rest map
     * to child elements. A null in any of them means the item was not received or not set.
     */
    private String m_FunctionGroup;
    private String m_Function;
    private Long m_SequenceNumber;
    private Long m_ResultCode;
    private TimeDate m_TimeStamp;
    private Amount m_Amount;
    private AmountDcc m_AmountDcc;
    private AmountTip m_AmountTip;
    private AmountDue m_AmountDue;
    private TransactionInformation m_TransactionInformation;
    private String m_DccDisclaimer;
    private String m_Disclaimer;
    private CardData m_CardData;
    private PrintData m_PrintData;
    
    /**
     * Presets FunctionGroup and Function through the setters and leaves everything else null. A
     * fresh instance therefore serializes to a response element carrying only the namespace,
     * FunctionGroup and Function attributes.
     */
    public Response_PurchaseReservationPhoneAuthorized() 
    {
        m_FunctionGroup = null;
        m_Function = null;
        m_SequenceNumber = null; 
        m_ResultCode = null; 
        m_TimeStamp = null;
        m_Amount = null;
        m_AmountDcc = null;
        m_AmountTip = null;
        m_AmountDue = null;
        m_TransactionInformation = null;
        m_DccDisclaimer = null;
        m_Disclaimer = null;
        m_CardData = null;
        m_PrintData = null;
        setFunctionGroup("FinTransaction");
        setFunction("PurchaseReservationPhoneAuthorized");
    }
    
    /**
     * Each nested structure gets its own instance through that type's copy constructor, so
     * changing a copy's Amount or CardData does not touch the source's. Strings and Longs are
     * immutable, and the same TimeDate instance is shared between source and copy. super(source)
     * carries over whatever state the base message class holds.
     */
    public Response_PurchaseReservationPhoneAuthorized(Response_PurchaseReservationPhoneAuthorized source) 
    {
        super(source); 
        m_FunctionGroup = null;
        m_Function = null;
        m_SequenceNumber = null; 
        m_ResultCode = null; 
        m_TimeStamp = null;
        m_Amount = null;
        m_AmountDcc = null;
        m_AmountTip = null;
        m_AmountDue = null;
        m_TransactionInformation = null;
        m_DccDisclaimer = null;
        m_Disclaimer = null;
        m_CardData = null;
        m_PrintData = null;
        m_FunctionGroup =                       source.m_FunctionGroup; 
        m_Function =                            source.m_Function; 
        m_SequenceNumber =                      source.m_SequenceNumber; 
        m_ResultCode =                          source.m_ResultCode; 
        m_TimeStamp =                           source.m_TimeStamp;
        m_Amount =                              source.m_Amount != null ? new Amount(source.m_Amount) : null ;
        m_AmountDcc =                           source.m_AmountDcc != null ? new AmountDcc(source.m_AmountDcc) : null ;
        m_AmountTip =                           source.m_AmountTip != null ? new AmountTip(source.m_AmountTip) : null ;
        m_AmountDue =                           source.m_AmountDue != null ? new AmountDue(source.m_AmountDue) : null ;
        m_TransactionInformation =              source.m_TransactionInformation != null ? new TransactionInformation(source.m_TransactionInformation) : null ;
        m_DccDisclaimer =                       source.m_DccDisclaimer;
        m_Disclaimer =                          source.m_Disclaimer;
        m_CardData =                            source.m_CardData != null ? new CardData(source.m_CardData) : null ;
        m_PrintData =                           source.m_PrintData != null ? new PrintData(source.m_PrintData) : null ;
    }
    
    /**
     * Unlike the default constructor, this one presets neither FunctionGroup nor Function. They
     * stay null when the node lacks those attributes, and they then also drop out of toXmlNode's
     * output.
     */
    public Response_PurchaseReservationPhoneAuthorized(final XmlNode source)
    {
        m_FunctionGroup = null;
        m_Function = null;
        m_SequenceNumber = null; 
        m_ResultCode = null; 
        m_TimeStamp = null;
        m_Amount = null;
        m_AmountDcc = null;
        m_AmountTip = null;
        m_AmountDue = null;
        m_TransactionInformation = null;
        m_DccDisclaimer = null;
        m_Disclaimer = null;
        m_CardData = null;
        m_PrintData = null;
        if (xmlHasAttribute(source, "FunctionGroup"))                m_FunctionGroup                = xmlGetAttribute(source, "FunctionGroup");
        if (xmlHasAttribute(source, "Function"))                     m_Function                     = xmlGetAttribute(source, "Function");
        // An attribute that is present but empty becomes 0L rather than null, for example
        // SequenceNumber="" gives 0 and SequenceNumber="42" gives 42. Non-numeric text makes
        // Long.parseLong throw NumberFormatException, which aborts construction.
        if (xmlHasAttribute(source, "SequenceNumber"))             m_SequenceNumber             = !xmlGetAttribute(source, "SequenceNumber").isEmpty() ? Long.parseLong(xmlGetAttribute(source, "SequenceNumber")) : 0L;
        // Follows the same rule as SequenceNumber: a missing attribute leaves null, an empty one
        // gives 0L, and non-numeric text throws NumberFormatException.
        if (xmlHasAttribute(source, "ResultCode"))                 m_ResultCode                 = !xmlGetAttribute(source, "ResultCode").isEmpty() ? Long.parseLong(xmlGetAttribute(source, "ResultCode")) : 0L;
        // Uses the same pattern that toXmlNode writes with, so a timestamp read here is written
        // back in the same layout.
        if (xmlHasAttribute(source, "TimeStamp"))                m_TimeStamp                 = new TimeDate("yyyyMMdd'T'HHmmssZ", xmlGetAttribute(source, "TimeStamp"));
        // Child elements are looked up by their prefixed name, and each nested type parses its own
        // subtree from the node it is given.
        if (xmlHasChild(source, "sixml:Amount"))                 m_Amount                     = new Amount( xmlGetChild(source, "sixml:Amount") );;
        if (xmlHasChild(source, "sixml:AmountDcc"))                 m_AmountDcc                     = new AmountDcc( xmlGetChild(source, "sixml:AmountDcc") );;
        if (xmlHasChild(source, "sixml:AmountTip"))                 m_AmountTip                     = new AmountTip( xmlGetChild(source, "sixml:AmountTip") );;
        if (xmlHasChild(source, "sixml:AmountDue"))                 m_AmountDue                     = new AmountDue( xmlGetChild(source, "sixml:AmountDue") );;
        if (xmlHasChild(source, "sixml:TransactionInformation"))         m_TransactionInformation         = new TransactionInformation( xmlGetChild(source, "sixml:TransactionInformation") );;
        // Both disclaimers are kept as the element's plain text content rather than as a
        // structured type.
        if (xmlHasChild(source, "sixml:DccDisclaimer"))             m_DccDisclaimer              = xmlGetChild(source, "sixml:DccDisclaimer").getTextContent();
        if (xmlHasChild(source, "sixml:Disclaimer"))             m_Disclaimer                  = xmlGetChild(source, "sixml:Disclaimer").getTextContent();
        if (xmlHasChild(source, "sixml:CardData"))                 m_CardData                     = new CardData( xmlGetChild(source, "sixml:CardData") );;
        if (xmlHasChild(source, "sixml:PrintData"))                 m_PrintData                     = new PrintData( xmlGetChild(source, "sixml:PrintData") );;
    }
    
    /**
     * Holds no state, and each call returns a new message parsed from the given node.
     */
    public static class Factory implements SixmlMessageFactories.Factory
    {
        @Override
        public SixmlMessage createMessage(XmlNode source)
        {
            return new Response_PurchaseReservationPhoneAuthorized(source);
        }
    }
    
    /**
    * Service group for given function call (used in response)
    * @return Optional
    */
    @Override
    public String               getFunctionGroup() { return m_FunctionGroup; }
    /**
     * Performs no validation. Setting a field to null removes the matching attribute or element
     * from toXmlNode's output, and the same holds for every setter below.
     */
    public void                 setFunctionGroup(String value) { m_FunctionGroup = value; }
    
    /**
    * Service or function name which was called in request (used in response)
    * @return Optional
    */
    @Override
    public String               getFunction() { return m_Function; }
    public void                 setFunction(String value) { m_Function = value; }
    
    /**
    * The sequence number that was transferred with the request (used in response)
    * @return Optional
    */
    @Override
    public Long                 getSequenceNumber() { return m_SequenceNumber; }
    /**
     * Null and 0 differ here: null omits the SequenceNumber attribute, while 0 writes it as "0".
     */
    public void                 setSequenceNumber(Long value) { m_SequenceNumber = value; }
    
    /**
    * The result code of the function
    * Meaningful only in response
    * @return Optional
    */
    @Override
    public Long                 getResultCode() { return m_ResultCode; }
    public void                 setResultCode(Long value) { m_ResultCode = value; }
    
    /**
    * Time stamp for the time when the request has been taken over by the payment terminal (used in response)
    * @return Optional
    */
    public TimeDate             getTimeStamp() { return m_TimeStamp; }
    /**
     * Takes the given TimeDate instance as is, and toXmlNode formats it with the
     * yyyyMMdd'T'HHmmssZ pattern.
     */
    public void                 setTimeStamp(TimeDate value) { m_TimeStamp = value; }
    
    /**
    * The transaction amount
    * @return Optional
    */
    public Amount               getAmount() { return m_Amount; }
    /**
     * Stores the given object without copying, so later changes to it through another reference
     * show up in this message and its XML.
     */
    public void                 setAmount(Amount value) { m_Amount = value; }
    
    /**
    * The value of the transaction amount in the holder currency (DCC)
    * @return Optional
    */
    public AmountDcc            getAmountDcc() { return m_AmountDcc; }
    public void                 setAmountDcc(AmountDcc value) { m_AmountDcc = value; }
    
    /**
    * The value or percentage of the tip
    * @return Optional
    */
    public AmountTip            getAmountTip() { return m_AmountTip; }
    public void                 setAmountTip(AmountTip value) { m_AmountTip = value; }
    
    /**
    * The value of the balance to be paid in the local currency
    * @return Optional
    */
    public AmountDue            getAmountDue() { return m_AmountDue; }
    public void                 setAmountDue(AmountDue value) { m_AmountDue = value; }
    
    /**
    * Contains the transaction information
    * @return Optional
    */
    public TransactionInformation    getTransactionInformation() { return m_TransactionInformation; }
    /**
     * Stores the reference directly, just as setAmount does.
     */
    public void                 setTransactionInformation(TransactionInformation value) { m_TransactionInformation = value; }
    
    /**
    * The currency specific disclaimer for Dynamic Currency Conversion (DCC)
    * @return Optional
    */
    public String               getDccDisclaimer() { return m_DccDisclaimer; }
    /**
     * The value is later written as the text of the DccDisclaimer child element, mirroring how the
     * XML constructor reads it.
     */
    public void                 setDccDisclaimer(String value) { m_DccDisclaimer = value; }
    
    /**
    * The disclaimer
    * @return Optional
    */
    public String               getDisclaimer() { return m_Disclaimer; }
    public void                 setDisclaimer(String value) { m_Disclaimer = value; }
    
    /**
    * Contains the card information
    * @return Optional
    */
    public CardData             getCardData() { return m_CardData; }
    /**
     * Stores the given CardData reference, and the serializer adds it as the CardData child when
     * it is non-null.
     */
    public void                 setCardData(CardData value) { m_CardData = value; }
    
    /**
    * Contains the tagged print information
    * @return Optional
    */
    public PrintData            getPrintData() { return m_PrintData; }
    /**
     * Stores the given PrintData reference, and the serializer adds it last among the child
     * elements when it is non-null.
     */
    public void                 setPrintData(PrintData value) { m_PrintData = value; }
    
    @Override
    public XmlNode toXmlNode()
    {
        // The namespace declaration is set before anything else because every child below uses the
        // sixml prefix.
        final XmlNode destination = new XmlNode("sixml:Response");
        xmlSetAttribute(destination, "xmlns:sixml", "http://www.worldline.com/");
        // FunctionGroup and Function are only written when non-null. A message parsed from a node
        // that lacked them therefore stays without them.
        if (m_FunctionGroup != null)                         xmlSetAttribute(destination, "FunctionGroup", m_FunctionGroup);
        if (m_Function != null)                              xmlSetAttribute(destination, "Function", m_Function);
        // Long.toString writes plain decimal. A SequenceNumber that was read as an empty attribute
        // comes back as "0", so an empty value does not survive a read-write round trip.
        if (m_SequenceNumber != null)                      xmlSetAttribute(destination, "SequenceNumber", m_SequenceNumber.toString());
        if (m_ResultCode != null)                          xmlSetAttribute(destination, "ResultCode", m_ResultCode.toString());
        // Formats with the same pattern the XML constructor parses with.
        if (m_TimeStamp != null)                         xmlSetAttribute(destination, "TimeStamp", m_TimeStamp.format("yyyyMMdd'T'HHmmssZ"));
        // Children are emitted in this fixed order whatever order they had in the parsed input.
        // Each nested object serializes its own subtree.
        if (m_Amount != null)                              xmlAddChild(destination, "sixml:Amount", m_Amount);
        if (m_AmountDcc != null)                              xmlAddChild(destination, "sixml:AmountDcc", m_AmountDcc);
        if (m_AmountTip != null)                              xmlAddChild(destination, "sixml:AmountTip", m_AmountTip);
        if (m_AmountDue != null)                              xmlAddChild(destination, "sixml:AmountDue", m_AmountDue);
        if (m_TransactionInformation != null)              xmlAddChild(destination, "sixml:TransactionInformation", m_TransactionInformation);
        // The disclaimers are passed as plain strings, the counterpart of the getTextContent reads
        // in the XML constructor.
        if (m_DccDisclaimer != null)                          xmlAddChild(destination, "sixml:DccDisclaimer", m_DccDisclaimer);
        if (m_Disclaimer != null)                          xmlAddChild(destination, "sixml:Disclaimer", m_Disclaimer);
        if (m_CardData != null)                              xmlAddChild(destination, "sixml:CardData", m_CardData);
        if (m_PrintData != null)                            xmlAddChild(destination, "sixml:PrintData", m_PrintData);
        // The returned node is newly built on every call. Nested objects are handed to xmlAddChild
        // as they are held, so they reflect the current field values.
        return destination;
    }

}
