/*
 * Holds invoice details, a transfer reason and a due date, both as plain strings mapped between
 * fields and a JsonNode dictionary, with a copy constructor.
 */
package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayContainer;

/**
 * Saferpay JSON object Invoice.
 */
public class Invoice extends SaferpayContainer {

    private String m_ReasonForTransfer = null;
    /**
     * Kept as text; this class does no date parsing or format check.
     */
    private String m_DueDate = null;

    public Invoice() {
    }

    /**
     * Reference copies are enough, since both fields are strings.
     */
    public Invoice(final Invoice other) {
        super(other);
        this.m_ReasonForTransfer = other.m_ReasonForTransfer;
        this.m_DueDate = other.m_DueDate;
    }

    /**
     * Absent keys leave fields null; a present value that is not a String throws
     * ClassCastException at the cast.
     */
    public Invoice(final JsonNode json) {
        if (jsonHasChild(json, "ReasonForTransfer"))
            this.m_ReasonForTransfer = (String) jsonGetChild(json, "ReasonForTransfer").getValue();
        if (jsonHasChild(json, "DueDate"))
            this.m_DueDate = (String) jsonGetChild(json, "DueDate").getValue();
    }

    public String getReasonForTransfer() {
        return this.m_ReasonForTransfer;
    }

    public void setReasonForTransfer(final String value) {
        this.m_ReasonForTransfer = value;
    }

    public String getDueDate() {
        return this.m_DueDate;
    }

    public void setDueDate(final String value) {
        this.m_DueDate = value;
    }

    @Override
    public JsonNode toJsonNode() {
        // Builds an unnamed dictionary and adds ReasonForTransfer, then DueDate.
        final JsonNode json = new JsonNode(null);
        json.setIsDictionary(true);
        jsonAddChild(json, "ReasonForTransfer", this.m_ReasonForTransfer);
        jsonAddChild(json, "DueDate", this.m_DueDate);
        return json;
    }
}
