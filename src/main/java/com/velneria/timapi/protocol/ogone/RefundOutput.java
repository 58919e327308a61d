/*
 * Models the result of a refund: an amount of money, merchant parameters, references, an amount
 * paid, method-specific outputs for card, redirect and e-wallet refunds, and a payment method
 * string. The amount of money is handled as required: it is read with no presence check and
 * serialized with no null check. Every other field is optional, read only when its key exists and
 * written only when non-null. Nested containers are built through their own JsonNode constructors
 * when parsing and through their own copy constructors when cloning, so a copy gets new nested
 * instances rather than the source's.
 */
package com.velneria.timapi.protocol.ogone;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.OgoneContainer;

public class RefundOutput extends OgoneContainer {
    /**
     * Always set by the JsonNode constructor; the no-argument constructor leaves it null until
     * setAmountOfMoney is called, and toJsonNode passes it to jsonAddChild either way.
     */
    private AmountOfMoney amountOfMoney = null;
    private String merchantParameters = null;
    private References references = null;
    /**
     * Boxed so that an absent amount (null) stays distinct from an amount of 0.
     */
    private Long amountPaid = null;
    private CardRefundMethodSpecificOutput cardRefundMethodSpecificOutput = null;
    private RedirectRefundMethodSpecificOutput redirectRefundMethodSpecificOutput = null;
    private EWalletRefundMethodSpecificOutput eWalletRefundMethodSpecificOutput = null;
    private String paymentMethod = null;

    public RefundOutput() {
    }

    /**
     * Each nested container field is copied with its own copy constructor, and a null source field
     * yields null; the strings and the Long are shared because they are immutable.
     */
    public RefundOutput(RefundOutput other) {
        super(other);
        AmountOfMoney amountOfMoney = other.amountOfMoney;
        // Always null; it is the fallback on the e-wallet branch below and gives the same result
        // as the literal null used in the other branches.
        EWalletRefundMethodSpecificOutput noOutput = null;
        this.amountOfMoney = amountOfMoney != null ? new AmountOfMoney(amountOfMoney) : null;
        this.merchantParameters = other.merchantParameters;
        References references = other.references;
        this.references = references != null ? new References(references) : null;
        this.amountPaid = other.amountPaid;
        CardRefundMethodSpecificOutput cardRefundMethodSpecificOutput = other.cardRefundMethodSpecificOutput;
        this.cardRefundMethodSpecificOutput = cardRefundMethodSpecificOutput != null ? new CardRefundMethodSpecificOutput(cardRefundMethodSpecificOutput) : null;
        RedirectRefundMethodSpecificOutput redirectRefundMethodSpecificOutput = other.redirectRefundMethodSpecificOutput;
        this.redirectRefundMethodSpecificOutput = redirectRefundMethodSpecificOutput != null ? new RedirectRefundMethodSpecificOutput(redirectRefundMethodSpecificOutput) : null;
        EWalletRefundMethodSpecificOutput eWalletRefundMethodSpecificOutput = other.eWalletRefundMethodSpecificOutput;
        this.eWalletRefundMethodSpecificOutput = eWalletRefundMethodSpecificOutput != null ? new EWalletRefundMethodSpecificOutput(eWalletRefundMethodSpecificOutput) : noOutput;
        this.paymentMethod = other.paymentMethod;
    }

    public RefundOutput(JsonNode jsonNode) {
        // Built before any optional field and without a jsonHasChild check, so the input node is
        // expected to contain amountOfMoney.
        this.amountOfMoney = new AmountOfMoney(jsonGetChild(jsonNode, "amountOfMoney"));
        if (jsonHasChild(jsonNode, "merchantParameters")) {
            this.merchantParameters = (String) jsonGetChild(jsonNode, "merchantParameters").getValue();
        }
        if (jsonHasChild(jsonNode, "references")) {
            this.references = new References(jsonGetChild(jsonNode, "references"));
        }
        if (jsonHasChild(jsonNode, "amountPaid")) {
            // The value must be stored as a Long; it is cast, unboxed and boxed again, and any
            // other numeric type throws ClassCastException.
            this.amountPaid = Long.valueOf(((Long) jsonGetChild(jsonNode, "amountPaid").getValue()).longValue());
        }
        if (jsonHasChild(jsonNode, "cardRefundMethodSpecificOutput")) {
            this.cardRefundMethodSpecificOutput = new CardRefundMethodSpecificOutput(jsonGetChild(jsonNode, "cardRefundMethodSpecificOutput"));
        }
        if (jsonHasChild(jsonNode, "redirectRefundMethodSpecificOutput")) {
            this.redirectRefundMethodSpecificOutput = new RedirectRefundMethodSpecificOutput(jsonGetChild(jsonNode, "redirectRefundMethodSpecificOutput"));
        }
        // The key begins with a lowercase e and matches the key toJsonNode writes, while the
        // accessors capitalize it as EWallet, so the JSON key cannot be derived from the accessor
        // name.
        if (jsonHasChild(jsonNode, "eWalletRefundMethodSpecificOutput")) {
            this.eWalletRefundMethodSpecificOutput = new EWalletRefundMethodSpecificOutput(jsonGetChild(jsonNode, "eWalletRefundMethodSpecificOutput"));
        }
        if (jsonHasChild(jsonNode, "paymentMethod")) {
            this.paymentMethod = (String) jsonGetChild(jsonNode, "paymentMethod").getValue();
        }
    }

    public AmountOfMoney getAmountOfMoney() {
        return this.amountOfMoney;
    }

    public void setAmountOfMoney(AmountOfMoney amountOfMoney) {
        this.amountOfMoney = amountOfMoney;
    }

    public String getMerchantParameters() {
        return this.merchantParameters;
    }

    public void setMerchantParameters(String merchantParameters) {
        this.merchantParameters = merchantParameters;
    }

    public References getReferences() {
        return this.references;
    }

    public void setReferences(References references) {
        this.references = references;
    }

    public Long getAmountPaid() {
        return this.amountPaid;
    }

    public void setAmountPaid(Long amountPaid) {
        this.amountPaid = amountPaid;
    }

    public CardRefundMethodSpecificOutput getCardRefundMethodSpecificOutput() {
        return this.cardRefundMethodSpecificOutput;
    }

    public void setCardRefundMethodSpecificOutput(CardRefundMethodSpecificOutput cardRefundMethodSpecificOutput) {
        this.cardRefundMethodSpecificOutput = cardRefundMethodSpecificOutput;
    }

    public RedirectRefundMethodSpecificOutput getRedirectRefundMethodSpecificOutput() {
        return this.redirectRefundMethodSpecificOutput;
    }

    public void setRedirectRefundMethodSpecificOutput(RedirectRefundMethodSpecificOutput redirectRefundMethodSpecificOutput) {
        this.redirectRefundMethodSpecificOutput = redirectRefundMethodSpecificOutput;
    }

    public EWalletRefundMethodSpecificOutput getEWalletRefundMethodSpecificOutput() {
        return this.eWalletRefundMethodSpecificOutput;
    }

    public void setEWalletRefundMethodSpecificOutput(EWalletRefundMethodSpecificOutput eWalletRefundMethodSpecificOutput) {
        // Stores the given reference without copying it, unlike the copy constructor, which builds
        // a new instance.
        this.eWalletRefundMethodSpecificOutput = eWalletRefundMethodSpecificOutput;
    }

    public String getPaymentMethod() {
        return this.paymentMethod;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    @Override // com.velneria.timapi.protocol.OgoneContainer
    public JsonNode toJsonNode() {
        // Children are added in field declaration order; for example, an object with only
        // amountOfMoney and paymentMethod set yields a node with exactly those two children, in
        // that order.
        JsonNode jsonNode = new JsonNode("refundOutput");
        jsonAddChild(jsonNode, "amountOfMoney", this.amountOfMoney);
        String merchantParameters = this.merchantParameters;
        if (merchantParameters != null) {
            jsonAddChild(jsonNode, "merchantParameters", merchantParameters);
        }
        References references = this.references;
        if (references != null) {
            jsonAddChild(jsonNode, "references", references);
        }
        Long amountPaid = this.amountPaid;
        if (amountPaid != null) {
            jsonAddChild(jsonNode, "amountPaid", amountPaid);
        }
        CardRefundMethodSpecificOutput cardRefundMethodSpecificOutput = this.cardRefundMethodSpecificOutput;
        if (cardRefundMethodSpecificOutput != null) {
            jsonAddChild(jsonNode, "cardRefundMethodSpecificOutput", cardRefundMethodSpecificOutput);
        }
        RedirectRefundMethodSpecificOutput redirectRefundMethodSpecificOutput = this.redirectRefundMethodSpecificOutput;
        if (redirectRefundMethodSpecificOutput != null) {
            jsonAddChild(jsonNode, "redirectRefundMethodSpecificOutput", redirectRefundMethodSpecificOutput);
        }
        EWalletRefundMethodSpecificOutput eWalletRefundMethodSpecificOutput = this.eWalletRefundMethodSpecificOutput;
        if (eWalletRefundMethodSpecificOutput != null) {
            jsonAddChild(jsonNode, "eWalletRefundMethodSpecificOutput", eWalletRefundMethodSpecificOutput);
        }
        String paymentMethod = this.paymentMethod;
        if (paymentMethod != null) {
            jsonAddChild(jsonNode, "paymentMethod", paymentMethod);
        }
        return jsonNode;
    }
}
