/*
 * Carries the same two string fields as a hosted checkout result but is written under the node
 * name houstedCheckoutSpecificOutput, and it treats both keys as required instead of optional. The
 * JSON constructor reads both children without checking for them, and toJsonNode adds both
 * children whatever their values.
 */
package com.velneria.timapi.protocol.ogone;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.OgoneContainer;

public
class HoustedCheckoutSpecificOutput extends OgoneContainer
{

    private String m_HostedCheckoutId;
    private String m_Variant;

    public
    HoustedCheckoutSpecificOutput() {
        m_HostedCheckoutId = null;
        m_Variant = null;
    } // HoustedCheckoutSpecificOutput

    public
    HoustedCheckoutSpecificOutput(final HoustedCheckoutSpecificOutput other) {
        super(other);
        m_HostedCheckoutId = other.m_HostedCheckoutId;
        m_Variant = other.m_Variant;
    } // HoustedCheckoutSpecificOutput

    public
    HoustedCheckoutSpecificOutput(final JsonNode node) {
        // There is no jsonHasChild guard here, so both hostedCheckoutId and variant are expected
        // in the node.
        m_HostedCheckoutId = (String) jsonGetChild(node, "hostedCheckoutId").getValue();
        m_Variant = (String) jsonGetChild(node, "variant").getValue();
    } // HoustedCheckoutSpecificOutput

    public
    String getHostedCheckoutId() {
        return m_HostedCheckoutId;
    } // getHostedCheckoutId

    public
    void setHostedCheckoutId(final String hostedCheckoutId) {
        m_HostedCheckoutId = hostedCheckoutId;
    } // setHostedCheckoutId

    public
    String getVariant() {
        return m_Variant;
    } // getVariant

    public
    void setVariant(final String variant) {
        m_Variant = variant;
    } // setVariant

    public
    JsonNode toJsonNode() {
        final JsonNode p_result = new JsonNode("houstedCheckoutSpecificOutput");
        // Both keys are added even when their field is null.
        jsonAddChild(p_result, "hostedCheckoutId", m_HostedCheckoutId);
        jsonAddChild(p_result, "variant", m_Variant);
        return p_result;
    } // toJsonNode

} // class HoustedCheckoutSpecificOutput
