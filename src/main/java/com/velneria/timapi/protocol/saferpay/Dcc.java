/*
 * Holds currency-conversion details: a nested Amount for what the payer is charged, plus markup
 * and exchange-rate strings. The nested Amount is built and copied through Amount's own
 * constructors, so its keys are handled there.
 */
package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayContainer;

/**
 * Saferpay JSON object Dcc.
 */
public class Dcc extends SaferpayContainer {

    private Amount m_PayerAmount = null;
    private String m_Markup = null;
    private String m_ExchangeRate = null;

    public Dcc() {
    }

    /**
     * The nested Amount is deep-copied, so editing the copy's payer amount does not affect the
     * source; a null stays null.
     */
    public Dcc(final Dcc other) {
        super(other);
        this.m_PayerAmount = other.m_PayerAmount != null ? new Amount(other.m_PayerAmount) : null;
        this.m_Markup = other.m_Markup;
        this.m_ExchangeRate = other.m_ExchangeRate;
    }

    /**
     * The PayerAmount sub-node goes to the Amount JSON constructor, while Markup and ExchangeRate
     * are read as strings and kept as text.
     */
    public Dcc(final JsonNode json) {
        if (jsonHasChild(json, "PayerAmount"))
            this.m_PayerAmount = new Amount(jsonGetChild(json, "PayerAmount"));
        if (jsonHasChild(json, "Markup"))
            this.m_Markup = (String) jsonGetChild(json, "Markup").getValue();
        if (jsonHasChild(json, "ExchangeRate"))
            this.m_ExchangeRate = (String) jsonGetChild(json, "ExchangeRate").getValue();
    }

    public Amount getPayerAmount() {
        return this.m_PayerAmount;
    }

    public void setPayerAmount(final Amount value) {
        this.m_PayerAmount = value;
    }

    public String getMarkup() {
        return this.m_Markup;
    }

    public void setMarkup(final String value) {
        this.m_Markup = value;
    }

    public String getExchangeRate() {
        return this.m_ExchangeRate;
    }

    public void setExchangeRate(final String value) {
        this.m_ExchangeRate = value;
    }

    @Override
    public JsonNode toJsonNode() {
        // Adds PayerAmount, Markup and ExchangeRate, in that order, to an unnamed dictionary node.
        final JsonNode json = new JsonNode(null);
        json.setIsDictionary(true);
        jsonAddChild(json, "PayerAmount", this.m_PayerAmount);
        jsonAddChild(json, "Markup", this.m_Markup);
        jsonAddChild(json, "ExchangeRate", this.m_ExchangeRate);
        return json;
    }
}
