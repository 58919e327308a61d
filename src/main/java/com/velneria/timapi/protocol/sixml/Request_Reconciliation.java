/*
 * Represents a reconciliation request made of the common header attributes and an optional
 * ReconciliationParameters child. The XmlNode constructor reads the attributes and hands the child
 * node to ReconciliationParameters for parsing. The copy constructor rebuilds that nested object,
 * and toXmlNode writes every non-null value back under a sixml:Request element. Only the
 * no-argument constructor presets FunctionGroup and Function.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

public class Request_Reconciliation extends SixmlMessage {
    private String                   m_FunctionGroup           = null;
    private String                   m_Function                = null;
    private Long                     m_SequenceNumber          = null;
    private ReconciliationParameters m_ReconciliationParameters = null;


    public Request_Reconciliation () {
        setFunctionGroup( "Admin" );
        setFunction( "Reconciliation" );
    }

    /**
     * The parameters object is rebuilt with its copy constructor so the copy does not share it
     * with the source, and a null stays null.
     */
    public Request_Reconciliation ( Request_Reconciliation Request_Reconciliation ) {
        super( Request_Reconciliation );
        m_FunctionGroup = Request_Reconciliation.m_FunctionGroup;
        m_Function = Request_Reconciliation.m_Function;
        m_SequenceNumber = Request_Reconciliation.m_SequenceNumber;
        m_ReconciliationParameters = Request_Reconciliation.m_ReconciliationParameters != null ? new ReconciliationParameters( Request_Reconciliation.m_ReconciliationParameters ) : null;
    }

    public Request_Reconciliation ( XmlNode xml ) {
        if ( xmlHasAttribute( xml, "FunctionGroup" ) == true ) {
            m_FunctionGroup = xmlGetAttribute( xml, "FunctionGroup" );
        }
        if ( xmlHasAttribute( xml, "Function" ) == true ) {
            m_Function = xmlGetAttribute( xml, "Function" );
        }
        if ( xmlHasAttribute( xml, "SequenceNumber" ) == true ) {
            // An empty SequenceNumber maps to 0, and malformed text throws NumberFormatException
            // out of the constructor.
            m_SequenceNumber = Long.parseLong( ( xmlGetAttribute( xml, "SequenceNumber" ).isEmpty() == false ) ? xmlGetAttribute( xml, "SequenceNumber" ) : "0" );
        }
        if ( xmlHasChild( xml, "sixml:ReconciliationParameters" ) == true ) {
            // Parsing of the child's content is left entirely to the ReconciliationParameters
            // XmlNode constructor.
            m_ReconciliationParameters = new ReconciliationParameters( xmlGetChild( xml, "sixml:ReconciliationParameters" ) );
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

    public ReconciliationParameters getReconciliationParameters () {
        return m_ReconciliationParameters;
    }
    /**
     * Stores the given object itself without copying, so the caller and this request hold the same
     * instance.
     */
    public void setReconciliationParameters ( ReconciliationParameters ReconciliationParameters ) {
        m_ReconciliationParameters = ReconciliationParameters;
    }

    /**
     * Writes the header attributes first and then the parameters child only when it is set, so a
     * child absent on input stays absent on output.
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
        if ( m_ReconciliationParameters != null ) {
            xmlAddChild( xml, "sixml:ReconciliationParameters", m_ReconciliationParameters );
        }
        return xml;
    }

    /**
     * Adapts the XmlNode constructor to SixmlMessageFactories.Factory, and each call returns a new
     * instance.
     */
    public static class Factory implements SixmlMessageFactories.Factory {

        public SixmlMessage createMessage ( XmlNode xml ) {
            return new Request_Reconciliation( xml );
        }

    }

}
