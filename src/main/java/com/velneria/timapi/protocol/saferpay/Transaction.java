/*
 * Describes one transaction: its type, status, id, timestamp, amount, order id and several
 * acquirer and approval references. The JsonNode constructor reads each key only when present,
 * parsing Date with DATE_FORMAT into a TimeDate and Amount through its own constructor. toJsonNode
 * writes the same keys back in declaration order and formats the date with that same pattern. The
 * response classes that carry a transaction copy and parse it through these constructors.
 */
package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.TimeDate;
import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayContainer;

/**
 * Saferpay JSON object Transaction.
 */
public class Transaction extends SaferpayContainer {

    /**
     * Used both to parse and to format the Date key, so a timestamp that is read and written back
     * keeps the same text layout: date, time to milliseconds, then zone offset.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

    private String m_Type = null;
    private String m_Status = null;
    private String m_Id = null;
    private TimeDate m_Date = null;
    private Amount m_Amount = null;
    private String m_OrderId = null;
    private String m_AcquirerName = null;
    private String m_AcquirerReference = null;
    private String m_SixTransactionReference = null;
    private String m_ApprovalCode = null;

    public Transaction() {
    }

    /**
     * Only Amount is duplicated through its copy constructor. The strings are immutable and the
     * TimeDate reference is assigned as it is, so the copy shares the same TimeDate object.
     */
    public Transaction(final Transaction other) {
        super(other);
        this.m_Type = other.m_Type;
        this.m_Status = other.m_Status;
        this.m_Id = other.m_Id;
        this.m_Date = other.m_Date;
        this.m_Amount = other.m_Amount != null ? new Amount(other.m_Amount) : null;
        this.m_OrderId = other.m_OrderId;
        this.m_AcquirerName = other.m_AcquirerName;
        this.m_AcquirerReference = other.m_AcquirerReference;
        this.m_SixTransactionReference = other.m_SixTransactionReference;
        this.m_ApprovalCode = other.m_ApprovalCode;
    }

    /**
     * Every key is optional: an absent one leaves its field null, and a present string field
     * holding a non-string value makes its cast throw ClassCastException.
     */
    public Transaction(final JsonNode json) {
        if (jsonHasChild(json, "Type"))
            this.m_Type = (String) jsonGetChild(json, "Type").getValue();
        if (jsonHasChild(json, "Status"))
            this.m_Status = (String) jsonGetChild(json, "Status").getValue();
        if (jsonHasChild(json, "Id"))
            this.m_Id = (String) jsonGetChild(json, "Id").getValue();
        // The text is handed to TimeDate together with DATE_FORMAT, so the incoming layout has to
        // match that pattern.
        if (jsonHasChild(json, "Date"))
            this.m_Date = new TimeDate(DATE_FORMAT, (String) jsonGetChild(json, "Date").getValue());
        // Amount parses its own child node, so its inner keys are handled in Amount's constructor.
        if (jsonHasChild(json, "Amount"))
            this.m_Amount = new Amount(jsonGetChild(json, "Amount"));
        if (jsonHasChild(json, "OrderId"))
            this.m_OrderId = (String) jsonGetChild(json, "OrderId").getValue();
        if (jsonHasChild(json, "AcquirerName"))
            this.m_AcquirerName = (String) jsonGetChild(json, "AcquirerName").getValue();
        if (jsonHasChild(json, "AcquirerReference"))
            this.m_AcquirerReference = (String) jsonGetChild(json, "AcquirerReference").getValue();
        if (jsonHasChild(json, "SixTransactionReference"))
            this.m_SixTransactionReference = (String) jsonGetChild(json, "SixTransactionReference").getValue();
        if (jsonHasChild(json, "ApprovalCode"))
            this.m_ApprovalCode = (String) jsonGetChild(json, "ApprovalCode").getValue();
    }

    public String getType() {
        return this.m_Type;
    }

    public void setType(final String value) {
        this.m_Type = value;
    }

    public String getStatus() {
        return this.m_Status;
    }

    public void setStatus(final String value) {
        this.m_Status = value;
    }

    public String getId() {
        return this.m_Id;
    }

    public void setId(final String value) {
        this.m_Id = value;
    }

    public TimeDate getDate() {
        return this.m_Date;
    }

    public void setDate(final TimeDate value) {
        this.m_Date = value;
    }

    public Amount getAmount() {
        return this.m_Amount;
    }

    /**
     * The Amount is stored as given, not copied, so later changes to the passed object show up
     * here and in toJsonNode.
     */
    public void setAmount(final Amount value) {
        this.m_Amount = value;
    }

    public String getOrderId() {
        return this.m_OrderId;
    }

    public void setOrderId(final String value) {
        this.m_OrderId = value;
    }

    public String getAcquirerName() {
        return this.m_AcquirerName;
    }

    public void setAcquirerName(final String value) {
        this.m_AcquirerName = value;
    }

    public String getAcquirerReference() {
        return this.m_AcquirerReference;
    }

    public void setAcquirerReference(final String value) {
        this.m_AcquirerReference = value;
    }

    public String getSixTransactionReference() {
        return this.m_SixTransactionReference;
    }

    public void setSixTransactionReference(final String value) {
        this.m_SixTransactionReference = value;
    }

    public String getApprovalCode() {
        return this.m_ApprovalCode;
    }

    public void setApprovalCode(final String value) {
        this.m_ApprovalCode = value;
    }

    @Override
    public JsonNode toJsonNode() {
        // Fields are written in declaration order into a fresh unnamed dictionary node, and the
        // nested Amount is serialized by passing the object itself to jsonAddChild.
        final JsonNode json = new JsonNode(null);
        json.setIsDictionary(true);
        jsonAddChild(json, "Type", this.m_Type);
        jsonAddChild(json, "Status", this.m_Status);
        jsonAddChild(json, "Id", this.m_Id);
        // A null date goes out as null instead of calling format on null; otherwise the same
        // pattern used for parsing produces the text.
        jsonAddChild(json, "Date", this.m_Date != null ? this.m_Date.format(DATE_FORMAT) : null);
        jsonAddChild(json, "Amount", this.m_Amount);
        jsonAddChild(json, "OrderId", this.m_OrderId);
        jsonAddChild(json, "AcquirerName", this.m_AcquirerName);
        jsonAddChild(json, "AcquirerReference", this.m_AcquirerReference);
        jsonAddChild(json, "SixTransactionReference", this.m_SixTransactionReference);
        jsonAddChild(json, "ApprovalCode", this.m_ApprovalCode);
        return json;
    }
}
