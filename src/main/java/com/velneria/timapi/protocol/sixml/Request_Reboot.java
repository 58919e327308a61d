/*
 * Represents a reboot request that carries only the three header attributes FunctionGroup,
 * Function and SequenceNumber, and maps them to and from a sixml:Request XmlNode. The no-argument
 * constructor presets the group and function, the XmlNode constructor reads whichever attributes
 * are present, and toXmlNode writes back only the non-null ones.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

public class Request_Reboot extends SixmlMessage {
    private String m_FunctionGroup   = null;
    private String m_Function        = null;
    private Long   m_SequenceNumber  = null;


    public Request_Reboot () {
        setFunctionGroup( "Admin" );
        setFunction( "Reboot" );
    }

    /**
     * All three values are immutable String or Long objects, so copying the references gives an
     * independent request.
     */
    public Request_Reboot ( Request_Reboot Request_Reboot ) {
        super( Request_Reboot );
        m_FunctionGroup = Request_Reboot.m_FunctionGroup;
        m_Function = Request_Reboot.m_Function;
        m_SequenceNumber = Request_Reboot.m_SequenceNumber;
    }

    public Request_Reboot ( XmlNode xml ) {
        if ( xmlHasAttribute( xml, "FunctionGroup" ) == true ) {
            m_FunctionGroup = xmlGetAttribute( xml, "FunctionGroup" );
        }
        if ( xmlHasAttribute( xml, "Function" ) == true ) {
            m_Function = xmlGetAttribute( xml, "Function" );
        }
        // An empty SequenceNumber becomes 0, and non-numeric text makes Long.parseLong throw
        // NumberFormatException.
        if ( xmlHasAttribute( xml, "SequenceNumber" ) == true ) {
            m_SequenceNumber = Long.parseLong( ( xmlGetAttribute( xml, "SequenceNumber" ).isEmpty() == false ) ? xmlGetAttribute( xml, "SequenceNumber" ) : "0" );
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

    /**
     * With no body fields, the output has only the namespace declaration and the non-null header
     * attributes, so a request whose fields are all null yields a bare element.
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
        return xml;
    }

    /**
     * Lets the XmlNode constructor be reached through the SixmlMessageFactories.Factory interface.
     */
    public static class Factory implements SixmlMessageFactories.Factory {

        public SixmlMessage createMessage ( XmlNode xml ) {
            return new Request_Reboot( xml );
        }

    }

}
