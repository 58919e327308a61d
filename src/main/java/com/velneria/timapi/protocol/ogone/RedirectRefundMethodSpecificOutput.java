/*
 * Holds two amounts, the total paid and the total refunded, and converts them to and from a
 * JsonNode named redirectRefundMethodSpecificOutput. Both amounts are treated as required: the
 * JsonNode constructor reads them without a presence check, and toJsonNode adds them without a
 * null check.
 */
package com.velneria.timapi.protocol.ogone;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.OgoneContainer;

public class RedirectRefundMethodSpecificOutput extends OgoneContainer {
    private Long totalAmountPaid = null;
    private Long totalAmountRefunded = null;

    public RedirectRefundMethodSpecificOutput() {
    }

    public RedirectRefundMethodSpecificOutput(RedirectRefundMethodSpecificOutput other) {
        super(other);
        this.totalAmountPaid = other.totalAmountPaid;
        this.totalAmountRefunded = other.totalAmountRefunded;
    }

    public RedirectRefundMethodSpecificOutput(JsonNode jsonNode) {
        // Each value must be held as a Long in the node; for any other value type the cast throws
        // ClassCastException.
        this.totalAmountPaid = Long.valueOf(((Long) jsonGetChild(jsonNode, "totalAmountPaid").getValue()).longValue());
        this.totalAmountRefunded = Long.valueOf(((Long) jsonGetChild(jsonNode, "totalAmountRefunded").getValue()).longValue());
    }

    public Long getTotalAmountPaid() {
        return this.totalAmountPaid;
    }

    public void setTotalAmountPaid(Long totalAmountPaid) {
        this.totalAmountPaid = totalAmountPaid;
    }

    public Long getTotalAmountRefunded() {
        return this.totalAmountRefunded;
    }

    public void setTotalAmountRefunded(Long totalAmountRefunded) {
        this.totalAmountRefunded = totalAmountRefunded;
    }

    @Override // com.velneria.timapi.protocol.OgoneContainer
    public JsonNode toJsonNode() {
        JsonNode jsonNode = new JsonNode("redirectRefundMethodSpecificOutput");
        jsonAddChild(jsonNode, "totalAmountPaid", this.totalAmountPaid);
        jsonAddChild(jsonNode, "totalAmountRefunded", this.totalAmountRefunded);
        return jsonNode;
    }
}
