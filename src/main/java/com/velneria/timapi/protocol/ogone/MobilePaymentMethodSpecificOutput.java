/*
 * Models a mobile payment result: an optional product id and authorisation code plus three nested
 * containers, of which only paymentData is treated as required. The JSON constructor builds each
 * nested container from its child node through that type's own JsonNode constructor, and
 * toJsonNode hands the nested objects back to jsonAddChild, so reading and writing recurse through
 * FraudResults, PaymentData and ThreeDsecureResults. The copy constructor clones the nested
 * containers, so the copy can be changed without touching the original.
 */
package com.velneria.timapi.protocol.ogone;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.OgoneContainer;

public
class MobilePaymentMethodSpecificOutput extends OgoneContainer
{

    /**
     * Held as a boxed Long so that null can mean absent. The JSON value is cast to Long, so a
     * value stored as another numeric class would throw ClassCastException.
     */
    private Long m_PaymentProductId;
    private String m_AuthorisationCode;
    private FraudResults m_FraudResults;
    private PaymentData m_PaymentData;
    private ThreeDsecureResults m_ThreeDsecureResults;

    public
    MobilePaymentMethodSpecificOutput() {
        m_PaymentProductId = null;
        m_AuthorisationCode = null;
        m_FraudResults = null;
        m_PaymentData = null;
        m_ThreeDsecureResults = null;
    } // MobilePaymentMethodSpecificOutput

    public
    MobilePaymentMethodSpecificOutput(final MobilePaymentMethodSpecificOutput other) {
        super(other);
        m_PaymentProductId = null;
        m_AuthorisationCode = null;
        m_FraudResults = null;
        m_PaymentData = null;
        m_ThreeDsecureResults = null;
        // The Long and String references are shared, which cannot leak changes because both types
        // are immutable.
        m_PaymentProductId = other.m_PaymentProductId;
        m_AuthorisationCode = other.m_AuthorisationCode;
        // Each nested container is cloned through its copy constructor, with null staying null, so
        // changes made through the copy's nested objects do not reach the original.
        m_FraudResults = ( other.m_FraudResults != null ? new FraudResults(other.m_FraudResults) : null );
        m_PaymentData = ( other.m_PaymentData != null ? new PaymentData(other.m_PaymentData) : null );
        m_ThreeDsecureResults = ( other.m_ThreeDsecureResults != null ? new ThreeDsecureResults(other.m_ThreeDsecureResults) : null );
    } // MobilePaymentMethodSpecificOutput

    public
    MobilePaymentMethodSpecificOutput(final JsonNode node) {
        m_PaymentProductId = null;
        m_AuthorisationCode = null;
        m_FraudResults = null;
        m_PaymentData = null;
        m_ThreeDsecureResults = null;
        if ( jsonHasChild(node, "paymentProductId") )
            m_PaymentProductId = (Long) jsonGetChild(node, "paymentProductId").getValue();
        if ( jsonHasChild(node, "authorisationCode") )
            m_AuthorisationCode = (String) jsonGetChild(node, "authorisationCode").getValue();
        if ( jsonHasChild(node, "fraudResults") )
            m_FraudResults = new FraudResults( jsonGetChild(node, "fraudResults") );
        // paymentData has no jsonHasChild guard, so the node is expected to contain it;
        // PaymentData in turn reads dpan and expiryDate from that child.
        m_PaymentData = new PaymentData( jsonGetChild(node, "paymentData") );
        // The key is threeDSecureResults, with a capital S, unlike the field and accessor names,
        // so edits must keep that spelling on both the read and the write side.
        if ( jsonHasChild(node, "threeDSecureResults") )
            m_ThreeDsecureResults = new ThreeDsecureResults( jsonGetChild(node, "threeDSecureResults") );
    } // MobilePaymentMethodSpecificOutput

    public
    Long getPaymentProductId() {
        return m_PaymentProductId;
    } // getPaymentProductId

    public
    void setPaymentProductId(final Long paymentProductId) {
        m_PaymentProductId = paymentProductId;
    } // setPaymentProductId

    public
    String getAuthorisationCode() {
        return m_AuthorisationCode;
    } // getAuthorisationCode

    public
    void setAuthorisationCode(final String authorisationCode) {
        m_AuthorisationCode = authorisationCode;
    } // setAuthorisationCode

    public
    FraudResults getFraudResults() {
        return m_FraudResults;
    } // getFraudResults

    public
    void setFraudResults(final FraudResults fraudResults) {
        m_FraudResults = fraudResults;
    } // setFraudResults

    public
    PaymentData getPaymentData() {
        return m_PaymentData;
    } // getPaymentData

    public
    void setPaymentData(final PaymentData paymentData) {
        m_PaymentData = paymentData;
    } // setPaymentData

    public
    ThreeDsecureResults getThreeDsecureResults() {
        return m_ThreeDsecureResults;
    } // getThreeDsecureResults

    public
    void setThreeDsecureResults(final ThreeDsecureResults threeDsecureResults) {
        m_ThreeDsecureResults = threeDsecureResults;
    } // setThreeDsecureResults

    public
    JsonNode toJsonNode() {
        final JsonNode p_result = new JsonNode("mobilePaymentMethodSpecificOutput");
        if ( m_PaymentProductId != null )
            jsonAddChild(p_result, "paymentProductId", m_PaymentProductId);
        if ( m_AuthorisationCode != null )
            jsonAddChild(p_result, "authorisationCode", m_AuthorisationCode);
        if ( m_FraudResults != null )
            jsonAddChild(p_result, "fraudResults", m_FraudResults);
        // paymentData is added without a null check, matching the JSON constructor, which always
        // builds it.
        jsonAddChild(p_result, "paymentData", m_PaymentData);
        if ( m_ThreeDsecureResults != null )
            jsonAddChild(p_result, "threeDSecureResults", m_ThreeDsecureResults);
        return p_result;
    } // toJsonNode

} // class MobilePaymentMethodSpecificOutput
