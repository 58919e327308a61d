/*
 * Holds the fields of a cashback purchase request and converts them to and from an XmlNode tree.
 * The XmlNode constructor reads each attribute or child only when present and leaves the rest
 * null. The copy constructor duplicates another instance and builds fresh nested objects.
 * toXmlNode writes back only the non-null fields under a sixml:Request element, and the nested
 * Factory lets the XML constructor be called through the SixmlMessageFactories.Factory interface.
 * A null field means the value is absent and is left out of the output.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

public class Request_PurchaseWithCashback extends SixmlMessage {
    /**
     * Every field starts null, and toXmlNode checks for null to skip an attribute or child, so
     * passing null to a setter removes that value from the generated XML.
     */
    private String                    m_FunctionGroup                 = null;
    private String                    m_Function                      = null;
    private Long                      m_SequenceNumber                = null;
    private Long                      m_UsrId                         = null;
    private Amount                    m_Amount                        = null;
    private AmountOther               m_AmountOther                   = null;
    private TransactionData           m_TransactionData               = null;
    private MerchantOptionList        m_MerchantOptionList            = null;
    private AccessibilityOptionList   m_AccessibilityOptionList       = null;
    private CustomerData              m_CustomerData                  = null;
    private String                    m_Language                      = null;
    private Basket                    m_Basket                        = null;


    /**
     * Presets the function group and function so a newly built request already names its
     * operation; the XmlNode and copy constructors apply no such defaults and keep whatever their
     * source holds, which may be null.
     */
    public Request_PurchaseWithCashback () {
        setFunctionGroup( "FinTransaction" );
        setFunction( "PurchaseWithCashback" );
    }

    /**
     * String and Long values are immutable and are shared, while each non-null nested object is
     * rebuilt through its own copy constructor, so the two requests do not share those nested
     * instances through these fields. Null nested fields stay null.
     */
    public Request_PurchaseWithCashback ( Request_PurchaseWithCashback Request_PurchaseWithCashback ) {
        super( Request_PurchaseWithCashback );
        m_FunctionGroup = Request_PurchaseWithCashback.m_FunctionGroup;
        m_Function = Request_PurchaseWithCashback.m_Function;
        m_SequenceNumber = Request_PurchaseWithCashback.m_SequenceNumber;
        m_UsrId = Request_PurchaseWithCashback.m_UsrId;
        m_Amount = Request_PurchaseWithCashback.m_Amount != null ? new Amount( Request_PurchaseWithCashback.m_Amount ) : null;
        m_AmountOther = Request_PurchaseWithCashback.m_AmountOther != null ? new AmountOther( Request_PurchaseWithCashback.m_AmountOther ) : null;
        m_TransactionData = Request_PurchaseWithCashback.m_TransactionData != null ? new TransactionData( Request_PurchaseWithCashback.m_TransactionData ) : null;
        m_MerchantOptionList = Request_PurchaseWithCashback.m_MerchantOptionList != null ? new MerchantOptionList( Request_PurchaseWithCashback.m_MerchantOptionList ) : null;
        m_AccessibilityOptionList = Request_PurchaseWithCashback.m_AccessibilityOptionList != null ? new AccessibilityOptionList( Request_PurchaseWithCashback.m_AccessibilityOptionList ) : null;
        m_CustomerData = Request_PurchaseWithCashback.m_CustomerData != null ? new CustomerData( Request_PurchaseWithCashback.m_CustomerData ) : null;
        m_Language = Request_PurchaseWithCashback.m_Language;
        m_Basket = Request_PurchaseWithCashback.m_Basket != null ? new Basket( Request_PurchaseWithCashback.m_Basket ) : null;
    }

    /**
     * Fills fields from a parsed request node, one attribute or child at a time; anything missing
     * stays null, including function group and function, because no defaults are applied here.
     */
    public Request_PurchaseWithCashback ( XmlNode xml ) {
        if ( xmlHasAttribute( xml, "FunctionGroup" ) == true ) {
            m_FunctionGroup = xmlGetAttribute( xml, "FunctionGroup" );
        }
        if ( xmlHasAttribute( xml, "Function" ) == true ) {
            m_Function = xmlGetAttribute( xml, "Function" );
        }
        // An empty attribute is read as "0", so SequenceNumber="" yields 0 and SequenceNumber="17"
        // yields 17; non-numeric or out-of-range text makes Long.parseLong throw
        // NumberFormatException, which propagates out of the constructor.
        if ( xmlHasAttribute( xml, "SequenceNumber" ) == true ) {
            m_SequenceNumber = Long.parseLong( ( xmlGetAttribute( xml, "SequenceNumber" ).isEmpty() == false ) ? xmlGetAttribute( xml, "SequenceNumber" ) : "0" );
        }
        // The same empty-to-zero rule applies to the UsrId child's text: an empty element gives 0
        // rather than null, so toXmlNode later writes it as "0".
        if ( xmlHasChild( xml, "sixml:UsrId" ) == true ) {
            m_UsrId = Long.parseLong( ( xmlGetChild( xml, "sixml:UsrId" ).getTextContent().isEmpty() == false ) ? xmlGetChild( xml, "sixml:UsrId" ).getTextContent() : "0" );
        }
        // Each nested child node is handed to the matching type's XmlNode constructor, which does
        // its own parsing.
        if ( xmlHasChild( xml, "sixml:Amount" ) == true ) {
            m_Amount = new Amount( xmlGetChild( xml, "sixml:Amount" ) );
        }
        if ( xmlHasChild( xml, "sixml:AmountOther" ) == true ) {
            m_AmountOther = new AmountOther( xmlGetChild( xml, "sixml:AmountOther" ) );
        }
        if ( xmlHasChild( xml, "sixml:TransactionData" ) == true ) {
            m_TransactionData = new TransactionData( xmlGetChild( xml, "sixml:TransactionData" ) );
        }
        if ( xmlHasChild( xml, "sixml:MerchantOptionList" ) == true ) {
            m_MerchantOptionList = new MerchantOptionList( xmlGetChild( xml, "sixml:MerchantOptionList" ) );
        }
        if ( xmlHasChild( xml, "sixml:AccessibilityOptionList" ) == true ) {
            m_AccessibilityOptionList = new AccessibilityOptionList( xmlGetChild( xml, "sixml:AccessibilityOptionList" ) );
        }
        if ( xmlHasChild( xml, "sixml:CustomerData" ) == true ) {
            m_CustomerData = new CustomerData( xmlGetChild( xml, "sixml:CustomerData" ) );
        }
        // The language text is kept exactly as read, without trimming or validation.
        if ( xmlHasChild( xml, "sixml:Language" ) == true ) {
            m_Language = xmlGetChild( xml, "sixml:Language" ).getTextContent();
        }
        if ( xmlHasChild( xml, "sixml:Basket" ) == true ) {
            m_Basket = new Basket( xmlGetChild( xml, "sixml:Basket" ) );
        }
    }

    /**
     * These three accessors override SixmlMessage and return whatever the fields hold, which can
     * be null after XML parsing.
     */
    @Override
    public String getFunctionGroup () {
        return m_FunctionGroup;
    }
    public void setFunctionGroup ( String FunctionGroup ) {
        m_FunctionGroup = FunctionGroup;
    }

    @Override
    public String getFunction () {
        return m_Function;
    }
    public void setFunction ( String Function ) {
        m_Function = Function;
    }

    @Override
    public Long getSequenceNumber () {
        return m_SequenceNumber;
    }
    public void setSequenceNumber ( Long SequenceNumber ) {
        m_SequenceNumber = SequenceNumber;
    }

    public Long getUsrId () {
        return m_UsrId;
    }
    public void setUsrId ( Long UsrId ) {
        m_UsrId = UsrId;
    }

    public Amount getAmount () {
        return m_Amount;
    }
    /**
     * Setters store the given reference itself rather than a copy, so the caller and this request
     * share the same nested object, unlike after the copy constructor.
     */
    public void setAmount ( Amount Amount ) {
        m_Amount = Amount;
    }

    public AmountOther getAmountOther () {
        return m_AmountOther;
    }
    public void setAmountOther ( AmountOther AmountOther ) {
        m_AmountOther = AmountOther;
    }

    public TransactionData getTransactionData () {
        return m_TransactionData;
    }
    public void setTransactionData ( TransactionData TransactionData ) {
        m_TransactionData = TransactionData;
    }

    public MerchantOptionList getMerchantOptionList () {
        return m_MerchantOptionList;
    }
    public void setMerchantOptionList ( MerchantOptionList MerchantOptionList ) {
        m_MerchantOptionList = MerchantOptionList;
    }

    public AccessibilityOptionList getAccessibilityOptionList () {
        return m_AccessibilityOptionList;
    }
    public void setAccessibilityOptionList ( AccessibilityOptionList AccessibilityOptionList ) {
        m_AccessibilityOptionList = AccessibilityOptionList;
    }

    public CustomerData getCustomerData () {
        return m_CustomerData;
    }
    public void setCustomerData ( CustomerData CustomerData ) {
        m_CustomerData = CustomerData;
    }

    public String getLanguage () {
        return m_Language;
    }
    public void setLanguage ( String Language ) {
        m_Language = Language;
    }

    public Basket getBasket () {
        return m_Basket;
    }
    public void setBasket ( Basket Basket ) {
        m_Basket = Basket;
    }

    /**
     * Builds a sixml:Request element with the namespace declaration, then adds the header
     * attributes and the children in a fixed order that matches the parse order of the XmlNode
     * constructor. Because of the empty-to-zero rule on input, a request read with
     * SequenceNumber="" is written back with SequenceNumber="0".
     */
    @Override
    public XmlNode toXmlNode () {
        XmlNode xml = new XmlNode( "sixml:Request" );
        xmlSetAttribute( xml, "xmlns:sixml", "http://www.worldline.com/" );
        if ( m_FunctionGroup != null ) {
            xmlSetAttribute( xml, "FunctionGroup", m_FunctionGroup );
        }
        if ( m_Function != null ) {
            xmlSetAttribute( xml, "Function", m_Function );
        }
        if ( m_SequenceNumber != null ) {
            xmlSetAttribute( xml, "SequenceNumber", m_SequenceNumber.toString() );
        }
        if ( m_UsrId != null ) {
            // UsrId becomes element text through toString, while the nested types are passed as
            // objects to xmlAddChild.
            xmlAddChild( xml, "sixml:UsrId", m_UsrId.toString() );
        }
        if ( m_Amount != null ) {
            xmlAddChild( xml, "sixml:Amount", m_Amount );
        }
        if ( m_AmountOther != null ) {
            xmlAddChild( xml, "sixml:AmountOther", m_AmountOther );
        }
        if ( m_TransactionData != null ) {
            xmlAddChild( xml, "sixml:TransactionData", m_TransactionData );
        }
        if ( m_MerchantOptionList != null ) {
            xmlAddChild( xml, "sixml:MerchantOptionList", m_MerchantOptionList );
        }
        if ( m_AccessibilityOptionList != null ) {
            xmlAddChild( xml, "sixml:AccessibilityOptionList", m_AccessibilityOptionList );
        }
        if ( m_CustomerData != null ) {
            xmlAddChild( xml, "sixml:CustomerData", m_CustomerData );
        }
        if ( m_Language != null ) {
            xmlAddChild( xml, "sixml:Language", m_Language );
        }
        if ( m_Basket != null ) {
            xmlAddChild( xml, "sixml:Basket", m_Basket );
        }
        return xml;
    }

    /**
     * Adapts the XmlNode constructor to the SixmlMessageFactories.Factory interface; each call
     * returns a new instance.
     */
    public static class Factory implements SixmlMessageFactories.Factory {

        public SixmlMessage createMessage ( XmlNode xml ) {
            return new Request_PurchaseWithCashback( xml );
        }

    }

}
