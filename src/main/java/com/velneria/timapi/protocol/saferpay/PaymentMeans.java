/*
 * Describes how a payment is made: a nested Brand, a display-text string, and nested Card, Alias
 * and BankAccount objects, each of them optional. The JSON constructor, the copy constructor and
 * toJsonNode all work through the nested classes' own constructors, so adding a key inside Brand
 * or Alias needs no change in this class.
 */
package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayContainer;

/**
 * Saferpay JSON object PaymentMeans.
 */
public class PaymentMeans extends SaferpayContainer {

    private Brand m_Brand = null;
    private String m_DisplayText = null;
    private Card m_Card = null;
    private Alias m_Alias = null;
    private BankAccount m_BankAccount = null;

    public PaymentMeans() {
    }

    /**
     * Brand and Alias copies hold only strings and a Long, so they are fully independent of the
     * source; Card and BankAccount go through their own copy constructors, and null parts stay
     * null.
     */
    public PaymentMeans(final PaymentMeans other) {
        super(other);
        this.m_Brand = other.m_Brand != null ? new Brand(other.m_Brand) : null;
        this.m_DisplayText = other.m_DisplayText;
        this.m_Card = other.m_Card != null ? new Card(other.m_Card) : null;
        this.m_Alias = other.m_Alias != null ? new Alias(other.m_Alias) : null;
        this.m_BankAccount = other.m_BankAccount != null ? new BankAccount(other.m_BankAccount) : null;
    }

    /**
     * Missing keys leave fields null; for a node holding only Brand and DisplayText, Card, Alias
     * and BankAccount stay null.
     */
    public PaymentMeans(final JsonNode json) {
        if (jsonHasChild(json, "Brand"))
            this.m_Brand = new Brand(jsonGetChild(json, "Brand"));
        if (jsonHasChild(json, "DisplayText"))
            this.m_DisplayText = (String) jsonGetChild(json, "DisplayText").getValue();
        if (jsonHasChild(json, "Card"))
            this.m_Card = new Card(jsonGetChild(json, "Card"));
        if (jsonHasChild(json, "Alias"))
            this.m_Alias = new Alias(jsonGetChild(json, "Alias"));
        if (jsonHasChild(json, "BankAccount"))
            this.m_BankAccount = new BankAccount(jsonGetChild(json, "BankAccount"));
    }

    public Brand getBrand() {
        return this.m_Brand;
    }

    public void setBrand(final Brand value) {
        this.m_Brand = value;
    }

    public String getDisplayText() {
        return this.m_DisplayText;
    }

    public void setDisplayText(final String value) {
        this.m_DisplayText = value;
    }

    public Card getCard() {
        return this.m_Card;
    }

    public void setCard(final Card value) {
        this.m_Card = value;
    }

    public Alias getAlias() {
        return this.m_Alias;
    }

    public void setAlias(final Alias value) {
        this.m_Alias = value;
    }

    public BankAccount getBankAccount() {
        return this.m_BankAccount;
    }

    public void setBankAccount(final BankAccount value) {
        this.m_BankAccount = value;
    }

    @Override
    public JsonNode toJsonNode() {
        // Adds Brand, DisplayText, Card, Alias and BankAccount, in that order, to an unnamed
        // dictionary.
        final JsonNode json = new JsonNode(null);
        json.setIsDictionary(true);
        jsonAddChild(json, "Brand", this.m_Brand);
        jsonAddChild(json, "DisplayText", this.m_DisplayText);
        jsonAddChild(json, "Card", this.m_Card);
        jsonAddChild(json, "Alias", this.m_Alias);
        jsonAddChild(json, "BankAccount", this.m_BankAccount);
        return json;
    }
}
