/*
 * Holds the two optional string fields of a hosted checkout result and converts them to and from a
 * JsonNode tree with the helpers inherited from OgoneContainer. Either field may be null. The JSON
 * constructor sets a field only when the matching child exists, and toJsonNode writes only
 * non-null fields, so a field absent on input stays absent on output.
 */
package com.velneria.timapi.protocol.ogone;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.OgoneContainer;

public
class HostedCheckoutSpecificOutput extends OgoneContainer
{

    private String m_HostedCheckoutId;
    private String m_Variant;

    public
    HostedCheckoutSpecificOutput() {
        // Both fields start null, which marks them absent; toJsonNode then produces an empty node.
        m_HostedCheckoutId = null;
        m_Variant = null;
    } // HostedCheckoutSpecificOutput

    public
    HostedCheckoutSpecificOutput(final HostedCheckoutSpecificOutput other) {
        // Strings are immutable, so copying the references gives a copy that is independent of the
        // original.
        super(other);
        m_HostedCheckoutId = other.m_HostedCheckoutId;
        m_Variant = other.m_Variant;
    } // HostedCheckoutSpecificOutput

    public
    HostedCheckoutSpecificOutput(final JsonNode node) {
        m_HostedCheckoutId = null;
        m_Variant = null;
        if ( jsonHasChild(node, "hostedCheckoutId") )
            m_HostedCheckoutId = (String) jsonGetChild(node, "hostedCheckoutId").getValue();
        if ( jsonHasChild(node, "variant") )
            m_Variant = (String) jsonGetChild(node, "variant").getValue();
    } // HostedCheckoutSpecificOutput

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
        final JsonNode p_result = new JsonNode("hostedCheckoutSpecificOutput");
        if ( m_HostedCheckoutId != null )
            jsonAddChild(p_result, "hostedCheckoutId", m_HostedCheckoutId);
        if ( m_Variant != null )
            jsonAddChild(p_result, "variant", m_Variant);
        return p_result;
    } // toJsonNode

} // class HostedCheckoutSpecificOutput
