/*
 * Represents a receipt request: the header attributes plus an optional ReceiptRequestType string
 * carried as the text of a child element. The XML constructor fills only what is present, the copy
 * constructor copies all four values, and toXmlNode writes the header attributes and then the
 * child when it is non-null. Only the no-argument constructor presets group and function. The
 * other two constructors take these values from their source.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

public class Request_ReceiptRequest extends SixmlMessage {
    private String m_FunctionGroup      = null;
    private String m_Function           = null;
    private Long   m_SequenceNumber     = null;
    private String m_ReceiptRequestType = null;


    public Request_ReceiptRequest () {
        setFunctionGroup( "Admin" );
        setFunction( "ReceiptRequest" );
    }

    /**
     * All four fields are immutable String or Long values, so a plain field copy yields an
     * independent request.
     */
    public Request_ReceiptRequest ( Request_ReceiptRequest Request_ReceiptRequest ) {
        super( Request_ReceiptRequest );
        m_FunctionGroup = Request_ReceiptRequest.m_FunctionGroup;
        m_Function = Request_ReceiptRequest.m_Function;
        m_SequenceNumber = Request_ReceiptRequest.m_SequenceNumber;
        m_ReceiptRequestType = Request_ReceiptRequest.m_ReceiptRequestType;
    }

    public Request_ReceiptRequest ( XmlNode xml ) {
        if ( xmlHasAttribute( xml, "FunctionGroup" ) == true ) {
            m_FunctionGroup = xmlGetAttribute( xml, "FunctionGroup" );
        }
        if ( xmlHasAttribute( xml, "Function" ) == true ) {
            m_Function = xmlGetAttribute( xml, "Function" );
        }
        // The same empty-to-zero rule applies: SequenceNumber="" parses as 0, and non-numeric text
        // throws NumberFormatException.
        if ( xmlHasAttribute( xml, "SequenceNumber" ) == true ) {
            m_SequenceNumber = Long.parseLong( ( xmlGetAttribute( xml, "SequenceNumber" ).isEmpty() == false ) ? xmlGetAttribute( xml, "SequenceNumber" ) : "0" );
        }
        // The child's text is stored as is, so an empty element gives an empty string rather than
        // null and is still written back as an empty child.
        if ( xmlHasChild( xml, "sixml:ReceiptRequestType" ) == true ) {
            m_ReceiptRequestType = xmlGetChild( xml, "sixml:ReceiptRequestType" ).getTextContent();
        }
    }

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

    public String getReceiptRequestType () {
        return m_ReceiptRequestType;
    }
    /**
     * The value is not checked against any set of allowed types here; the string is sent as given.
     */
    public void setReceiptRequestType ( String ReceiptRequestType ) {
        m_ReceiptRequestType = ReceiptRequestType;
    }

    /**
     * Header attributes go on the root element and the type goes in a child element, so leaving
     * the type null omits the child entirely.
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
        if ( m_ReceiptRequestType != null ) {
            xmlAddChild( xml, "sixml:ReceiptRequestType", m_ReceiptRequestType );
        }
        return xml;
    }

    public static class Factory implements SixmlMessageFactories.Factory {

        public SixmlMessage createMessage ( XmlNode xml ) {
            return new Request_ReceiptRequest( xml );
        }

    }

}
