/*
 * Wraps the five parts of an acquire-transaction reply as separate container objects: header,
 * transaction, payment means, payer and Dcc. The JsonNode constructor builds each part from its
 * child node only when the key exists, and the getters and setters expose the parts directly.
 * toJsonNode asks each part for its own serialization by passing it to jsonAddChild in a fixed
 * order. The copy constructor rebuilds every non-null part through that part's own copy
 * constructor.
 */
package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayMessage;

/**
 * Saferpay JSON object Response_AcquireTransaction.
 */
public class Response_AcquireTransaction extends SaferpayMessage {

    private ResponseHeader m_ResponseHeader = null;
    private Transaction m_Transaction = null;
    private PaymentMeans m_PaymentMeans = null;
    private Payer m_Payer = null;
    private Dcc m_Dcc = null;

    public Response_AcquireTransaction() {
    }

    /**
     * Each part is copied through its own copy constructor and a null part stays null, so changing
     * a part of the copy leaves the original's part object untouched.
     */
    public Response_AcquireTransaction(final Response_AcquireTransaction other) {
        super(other);
        this.m_ResponseHeader = other.m_ResponseHeader != null ? new ResponseHeader(other.m_ResponseHeader) : null;
        this.m_Transaction = other.m_Transaction != null ? new Transaction(other.m_Transaction) : null;
        this.m_PaymentMeans = other.m_PaymentMeans != null ? new PaymentMeans(other.m_PaymentMeans) : null;
        this.m_Payer = other.m_Payer != null ? new Payer(other.m_Payer) : null;
        this.m_Dcc = other.m_Dcc != null ? new Dcc(other.m_Dcc) : null;
    }

    /**
     * Parts whose key is absent stay null, and the parsing of each present part is left to that
     * part's JsonNode constructor.
     */
    public Response_AcquireTransaction(final JsonNode json) {
        if (jsonHasChild(json, "ResponseHeader"))
            this.m_ResponseHeader = new ResponseHeader(jsonGetChild(json, "ResponseHeader"));
        if (jsonHasChild(json, "Transaction"))
            this.m_Transaction = new Transaction(jsonGetChild(json, "Transaction"));
        if (jsonHasChild(json, "PaymentMeans"))
            this.m_PaymentMeans = new PaymentMeans(jsonGetChild(json, "PaymentMeans"));
        if (jsonHasChild(json, "Payer"))
            this.m_Payer = new Payer(jsonGetChild(json, "Payer"));
        if (jsonHasChild(json, "Dcc"))
            this.m_Dcc = new Dcc(jsonGetChild(json, "Dcc"));
    }

    public ResponseHeader getResponseHeader() {
        return this.m_ResponseHeader;
    }

    public void setResponseHeader(final ResponseHeader value) {
        this.m_ResponseHeader = value;
    }

    public Transaction getTransaction() {
        return this.m_Transaction;
    }

    public void setTransaction(final Transaction value) {
        this.m_Transaction = value;
    }

    public PaymentMeans getPaymentMeans() {
        return this.m_PaymentMeans;
    }

    public void setPaymentMeans(final PaymentMeans value) {
        this.m_PaymentMeans = value;
    }

    public Payer getPayer() {
        return this.m_Payer;
    }

    /**
     * The object passed in is stored as it is, not copied, so later changes to it show up in this
     * reply.
     */
    public void setPayer(final Payer value) {
        this.m_Payer = value;
    }

    public Dcc getDcc() {
        return this.m_Dcc;
    }

    public void setDcc(final Dcc value) {
        this.m_Dcc = value;
    }

    @Override
    public JsonNode toJsonNode() {
        // The root node gets a null name and is marked as a dictionary, so its children are keyed
        // entries rather than list items.
        final JsonNode json = new JsonNode(null);
        json.setIsDictionary(true);
        jsonAddChild(json, "ResponseHeader", this.m_ResponseHeader);
        jsonAddChild(json, "Transaction", this.m_Transaction);
        jsonAddChild(json, "PaymentMeans", this.m_PaymentMeans);
        jsonAddChild(json, "Payer", this.m_Payer);
        jsonAddChild(json, "Dcc", this.m_Dcc);
        return json;
    }
}
