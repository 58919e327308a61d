/*
 * Holds two optional strings, eligibility and type, and converts them to and from a JsonNode named
 * protectionEligibility. The JsonNode constructor copies only the children that are present, and
 * toJsonNode writes only the fields that are non-null, so an absent field stays absent after a
 * round trip instead of turning into an empty entry.
 */
package com.velneria.timapi.protocol.ogone;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.OgoneContainer;

public class ProtectionEligibility extends OgoneContainer {
    private String eligibility = null;
    private String type = null;

    public ProtectionEligibility() {
    }

    /**
     * Copies the base state through super and then both strings; String is immutable, so sharing
     * the references is enough for an independent copy.
     */
    public ProtectionEligibility(ProtectionEligibility other) {
        super(other);
        this.eligibility = other.eligibility;
        this.type = other.type;
    }

    public ProtectionEligibility(JsonNode jsonNode) {
        if (jsonHasChild(jsonNode, "eligibility")) {
            this.eligibility = (String) jsonGetChild(jsonNode, "eligibility").getValue();
        }
        if (jsonHasChild(jsonNode, "type")) {
            this.type = (String) jsonGetChild(jsonNode, "type").getValue();
        }
    }

    public String getEligibility() {
        return this.eligibility;
    }

    public void setEligibility(String eligibility) {
        this.eligibility = eligibility;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override // com.velneria.timapi.protocol.OgoneContainer
    public JsonNode toJsonNode() {
        JsonNode jsonNode = new JsonNode("protectionEligibility");
        String eligibility = this.eligibility;
        if (eligibility != null) {
            jsonAddChild(jsonNode, "eligibility", eligibility);
        }
        String type = this.type;
        if (type != null) {
            jsonAddChild(jsonNode, "type", type);
        }
        return jsonNode;
    }
}
