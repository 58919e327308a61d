/*
 * Wraps a single optional merchant reference string and converts it to and from a JsonNode named
 * references. The JsonNode constructor leaves the field null when the key is missing, and
 * toJsonNode omits the key when the field is null, so absence survives a round trip. RefundOutput
 * copies it through the copy constructor.
 */
package com.velneria.timapi.protocol.ogone;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.OgoneContainer;

public class References extends OgoneContainer {
    private String merchantReference = null;

    public References() {
    }

    public References(References other) {
        super(other);
        this.merchantReference = other.merchantReference;
    }

    public References(JsonNode jsonNode) {
        if (jsonHasChild(jsonNode, "merchantReference")) {
            this.merchantReference = (String) jsonGetChild(jsonNode, "merchantReference").getValue();
        }
    }

    public String getMerchantReference() {
        return this.merchantReference;
    }

    public void setMerchantReference(String merchantReference) {
        this.merchantReference = merchantReference;
    }

    @Override // com.velneria.timapi.protocol.OgoneContainer
    public JsonNode toJsonNode() {
        JsonNode jsonNode = new JsonNode("references");
        String merchantReference = this.merchantReference;
        if (merchantReference != null) {
            jsonAddChild(jsonNode, "merchantReference", merchantReference);
        }
        return jsonNode;
    }
}
