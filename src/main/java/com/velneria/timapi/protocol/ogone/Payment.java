/*
 * Represents a payment as an id, a status string and three optional nested containers for hosted
 * checkout, payment output and status output details. Every field is optional. The JSON
 * constructor sets a field only when its key is present, and toJsonNode writes only non-null
 * fields, so missing keys round-trip as missing. Nested containers are built and written through
 * their own JsonNode constructor and toJsonNode, and the copy constructor clones them.
 */
package com.velneria.timapi.protocol.ogone;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.OgoneContainer;

public
class Payment extends OgoneContainer
{

    /**
     * This field uses HostedCheckoutSpecificOutput, whose keys are optional, not
     * HoustedCheckoutSpecificOutput.
     */
    private HostedCheckoutSpecificOutput m_HostedCheckoutSpecificOutput;
    private PaymentOutput m_PaymentOutput;
    private String m_Status;
    private StatusOutput m_StatusOutput;
    private String m_Id;

    public
    Payment() {
        m_HostedCheckoutSpecificOutput = null;
        m_PaymentOutput = null;
        m_Status = null;
        m_StatusOutput = null;
        m_Id = null;
    } // Payment

    public
    Payment(final Payment other) {
        super(other);
        // Nested containers are deep-copied, with null staying null; status and id are immutable
        // Strings and are shared.
        m_HostedCheckoutSpecificOutput = ( other.m_HostedCheckoutSpecificOutput != null ? new HostedCheckoutSpecificOutput(other.m_HostedCheckoutSpecificOutput) : null );
        m_PaymentOutput = ( other.m_PaymentOutput != null ? new PaymentOutput(other.m_PaymentOutput) : null );
        m_Status = other.m_Status;
        m_StatusOutput = ( other.m_StatusOutput != null ? new StatusOutput(other.m_StatusOutput) : null );
        m_Id = other.m_Id;
    } // Payment

    public
    Payment(final JsonNode node) {
        // All fields start null, so a key missing from the node leaves its field null.
        m_HostedCheckoutSpecificOutput = null;
        m_PaymentOutput = null;
        m_Status = null;
        m_StatusOutput = null;
        m_Id = null;
        // A present nested object is passed whole to the child constructor, so the nested class
        // decides which of its own keys are required.
        if ( jsonHasChild(node, "hostedCheckoutSpecificOutput") )
            m_HostedCheckoutSpecificOutput = new HostedCheckoutSpecificOutput( jsonGetChild(node, "hostedCheckoutSpecificOutput") );
        if ( jsonHasChild(node, "paymentOutput") )
            m_PaymentOutput = new PaymentOutput( jsonGetChild(node, "paymentOutput") );
        if ( jsonHasChild(node, "status") )
            m_Status = (String) jsonGetChild(node, "status").getValue();
        if ( jsonHasChild(node, "statusOutput") )
            m_StatusOutput = new StatusOutput( jsonGetChild(node, "statusOutput") );
        if ( jsonHasChild(node, "id") )
            m_Id = (String) jsonGetChild(node, "id").getValue();
    } // Payment

    public
    HostedCheckoutSpecificOutput getHostedCheckoutSpecificOutput() {
        return m_HostedCheckoutSpecificOutput;
    } // getHostedCheckoutSpecificOutput

    public
    void setHostedCheckoutSpecificOutput(final HostedCheckoutSpecificOutput hostedCheckoutSpecificOutput) {
        m_HostedCheckoutSpecificOutput = hostedCheckoutSpecificOutput;
    } // setHostedCheckoutSpecificOutput

    public
    PaymentOutput getPaymentOutput() {
        return m_PaymentOutput;
    } // getPaymentOutput

    public
    void setPaymentOutput(final PaymentOutput paymentOutput) {
        m_PaymentOutput = paymentOutput;
    } // setPaymentOutput

    public
    String getStatus() {
        return m_Status;
    } // getStatus

    public
    void setStatus(final String status) {
        m_Status = status;
    } // setStatus

    public
    StatusOutput getStatusOutput() {
        return m_StatusOutput;
    } // getStatusOutput

    public
    void setStatusOutput(final StatusOutput statusOutput) {
        m_StatusOutput = statusOutput;
    } // setStatusOutput

    public
    String getId() {
        return m_Id;
    } // getId

    public
    void setId(final String id) {
        m_Id = id;
    } // setId

    public
    JsonNode toJsonNode() {
        final JsonNode p_result = new JsonNode("payment");
        // Keys are written in the same order they are read: hostedCheckoutSpecificOutput,
        // paymentOutput, status, statusOutput, id. An object with nothing set yields an empty
        // payment node.
        if ( m_HostedCheckoutSpecificOutput != null )
            jsonAddChild(p_result, "hostedCheckoutSpecificOutput", m_HostedCheckoutSpecificOutput);
        if ( m_PaymentOutput != null )
            jsonAddChild(p_result, "paymentOutput", m_PaymentOutput);
        if ( m_Status != null )
            jsonAddChild(p_result, "status", m_Status);
        if ( m_StatusOutput != null )
            jsonAddChild(p_result, "statusOutput", m_StatusOutput);
        if ( m_Id != null )
            jsonAddChild(p_result, "id", m_Id);
        return p_result;
    } // toJsonNode

} // class Payment
