/*
 * Represents a cancel reply made of a nested header plus a transaction id, an order id and a
 * timestamp. The JSON constructor reads each key only when it is present and turns the date string
 * into a TimeDate using DATE_FORMAT. toJsonNode formats the date back with the same pattern, so
 * parsing and writing agree on one text form.
 */
package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.TimeDate;
import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayMessage;

/**
 * Saferpay JSON object Response_Cancel.
 */
public class Response_Cancel extends SaferpayMessage {

    /**
     * This pattern is shared by parsing and formatting: a date and a time to milliseconds,
     * followed by a zone offset. Changing it changes both directions at once.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

    private ResponseHeader m_ResponseHeader = null;
    private String m_TransactionId = null;
    private String m_OrderId = null;
    private TimeDate m_Date = null;

    public Response_Cancel() {
    }

    /**
     * The header is copied through its own copy constructor, while the strings and the TimeDate
     * reference are assigned directly.
     */
    public Response_Cancel(final Response_Cancel other) {
        super(other);
        this.m_ResponseHeader = other.m_ResponseHeader != null ? new ResponseHeader(other.m_ResponseHeader) : null;
        this.m_TransactionId = other.m_TransactionId;
        this.m_OrderId = other.m_OrderId;
        this.m_Date = other.m_Date;
    }

    public Response_Cancel(final JsonNode json) {
        if (jsonHasChild(json, "ResponseHeader"))
            this.m_ResponseHeader = new ResponseHeader(jsonGetChild(json, "ResponseHeader"));
        if (jsonHasChild(json, "TransactionId"))
            this.m_TransactionId = (String) jsonGetChild(json, "TransactionId").getValue();
        if (jsonHasChild(json, "OrderId"))
            this.m_OrderId = (String) jsonGetChild(json, "OrderId").getValue();
        // The date string is cast and handed to TimeDate together with DATE_FORMAT, and TimeDate
        // does the actual parsing.
        if (jsonHasChild(json, "Date"))
            this.m_Date = new TimeDate(DATE_FORMAT, (String) jsonGetChild(json, "Date").getValue());
    }

    public ResponseHeader getResponseHeader() {
        return this.m_ResponseHeader;
    }

    public void setResponseHeader(final ResponseHeader value) {
        this.m_ResponseHeader = value;
    }

    public String getTransactionId() {
        return this.m_TransactionId;
    }

    public void setTransactionId(final String value) {
        this.m_TransactionId = value;
    }

    public String getOrderId() {
        return this.m_OrderId;
    }

    public void setOrderId(final String value) {
        this.m_OrderId = value;
    }

    public TimeDate getDate() {
        return this.m_Date;
    }

    public void setDate(final TimeDate value) {
        this.m_Date = value;
    }

    @Override
    public JsonNode toJsonNode() {
        final JsonNode json = new JsonNode(null);
        json.setIsDictionary(true);
        jsonAddChild(json, "ResponseHeader", this.m_ResponseHeader);
        jsonAddChild(json, "TransactionId", this.m_TransactionId);
        jsonAddChild(json, "OrderId", this.m_OrderId);
        // A null date is passed on as null instead of being formatted, since calling format on it
        // would dereference null.
        jsonAddChild(json, "Date", this.m_Date != null ? this.m_Date.format(DATE_FORMAT) : null);
        return json;
    }
}
