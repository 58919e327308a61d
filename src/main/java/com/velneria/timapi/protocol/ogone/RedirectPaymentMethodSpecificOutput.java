/*
 * Carries the redirect-specific part of a payment result: a product id, fraud results, three
 * product-keyed nested outputs, a payment option and a token, each optional. The JsonNode
 * constructor reads each key only if it is present and builds nested containers through their own
 * JsonNode constructors. toJsonNode mirrors this, emitting a key only for a non-null field and
 * using the same key strings. The copy constructor builds new nested containers through their copy
 * constructors and shares the immutable Long and String values.
 */
package com.velneria.timapi.protocol.ogone;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.OgoneContainer;

public class RedirectPaymentMethodSpecificOutput extends OgoneContainer {
    /**
     * Boxed rather than primitive so that an absent id (null) can be told apart from an id of 0.
     */
    private Long paymentProductId = null;
    private FraudResults fraudResults = null;
    private PaymentProduct840specificOutput paymentProduct840specificOutput = null;
    private Paymentproduct5500specificOutput paymentproduct5500specificOutput = null;
    private PaymentProduct5402specificOutput paymentProduct5402specificOutput = null;
    private String paymentOption = null;
    private String token = null;

    public RedirectPaymentMethodSpecificOutput() {
    }

    /**
     * Each nested container is rebuilt with its own copy constructor, so the copy holds new nested
     * instances rather than the source's; a null nested field stays null.
     */
    public RedirectPaymentMethodSpecificOutput(RedirectPaymentMethodSpecificOutput other) {
        super(other);
        this.paymentProductId = other.paymentProductId;
        FraudResults fraudResults = other.fraudResults;
        // Always null; it is the fallback on the 5402 branch below and gives the same result as
        // the literal null used for the other fields.
        PaymentProduct5402specificOutput noOutput = null;
        this.fraudResults = fraudResults != null ? new FraudResults(fraudResults) : null;
        PaymentProduct840specificOutput paymentProduct840specificOutput = other.paymentProduct840specificOutput;
        this.paymentProduct840specificOutput = paymentProduct840specificOutput != null ? new PaymentProduct840specificOutput(paymentProduct840specificOutput) : null;
        Paymentproduct5500specificOutput paymentproduct5500specificOutput = other.paymentproduct5500specificOutput;
        this.paymentproduct5500specificOutput = paymentproduct5500specificOutput != null ? new Paymentproduct5500specificOutput(paymentproduct5500specificOutput) : null;
        PaymentProduct5402specificOutput paymentProduct5402specificOutput = other.paymentProduct5402specificOutput;
        this.paymentProduct5402specificOutput = paymentProduct5402specificOutput != null ? new PaymentProduct5402specificOutput(paymentProduct5402specificOutput) : noOutput;
        this.paymentOption = other.paymentOption;
        this.token = other.token;
    }

    /**
     * Fields whose key is missing keep their null initializer, so a partial node yields a partly
     * filled object rather than an error from this constructor.
     */
    public RedirectPaymentMethodSpecificOutput(JsonNode jsonNode) {
        if (jsonHasChild(jsonNode, "paymentProductId")) {
            // The child value is cast to Long, unboxed and boxed again; a value node holding any
            // other type, such as an Integer, throws ClassCastException here.
            this.paymentProductId = Long.valueOf(((Long) jsonGetChild(jsonNode, "paymentProductId").getValue()).longValue());
        }
        if (jsonHasChild(jsonNode, "fraudResults")) {
            this.fraudResults = new FraudResults(jsonGetChild(jsonNode, "fraudResults"));
        }
        // The key spellings differ from the field names: the JSON keys use a capital S in
        // SpecificOutput, and the 5500 key starts with a lowercase paymentproduct. toJsonNode
        // writes the same strings, so changing a key on only one side breaks round trips.
        if (jsonHasChild(jsonNode, "paymentProduct840SpecificOutput")) {
            this.paymentProduct840specificOutput = new PaymentProduct840specificOutput(jsonGetChild(jsonNode, "paymentProduct840SpecificOutput"));
        }
        if (jsonHasChild(jsonNode, "paymentproduct5500SpecificOutput")) {
            this.paymentproduct5500specificOutput = new Paymentproduct5500specificOutput(jsonGetChild(jsonNode, "paymentproduct5500SpecificOutput"));
        }
        if (jsonHasChild(jsonNode, "paymentProduct5402SpecificOutput")) {
            this.paymentProduct5402specificOutput = new PaymentProduct5402specificOutput(jsonGetChild(jsonNode, "paymentProduct5402SpecificOutput"));
        }
        if (jsonHasChild(jsonNode, "paymentOption")) {
            this.paymentOption = (String) jsonGetChild(jsonNode, "paymentOption").getValue();
        }
        if (jsonHasChild(jsonNode, "token")) {
            this.token = (String) jsonGetChild(jsonNode, "token").getValue();
        }
    }

    public Long getPaymentProductId() {
        return this.paymentProductId;
    }

    public void setPaymentProductId(Long paymentProductId) {
        this.paymentProductId = paymentProductId;
    }

    public FraudResults getFraudResults() {
        return this.fraudResults;
    }

    /**
     * The object is stored by reference, not copied, so later changes made through the caller's
     * reference show up here and in toJsonNode output.
     */
    public void setFraudResults(FraudResults fraudResults) {
        this.fraudResults = fraudResults;
    }

    public PaymentProduct840specificOutput getPaymentProduct840specificOutput() {
        return this.paymentProduct840specificOutput;
    }

    public void setPaymentProduct840specificOutput(PaymentProduct840specificOutput paymentProduct840specificOutput) {
        this.paymentProduct840specificOutput = paymentProduct840specificOutput;
    }

    public Paymentproduct5500specificOutput getPaymentproduct5500specificOutput() {
        return this.paymentproduct5500specificOutput;
    }

    public void setPaymentproduct5500specificOutput(Paymentproduct5500specificOutput paymentproduct5500specificOutput) {
        this.paymentproduct5500specificOutput = paymentproduct5500specificOutput;
    }

    public PaymentProduct5402specificOutput getPaymentProduct5402specificOutput() {
        return this.paymentProduct5402specificOutput;
    }

    public void setPaymentProduct5402specificOutput(PaymentProduct5402specificOutput paymentProduct5402specificOutput) {
        this.paymentProduct5402specificOutput = paymentProduct5402specificOutput;
    }

    public String getPaymentOption() {
        return this.paymentOption;
    }

    public void setPaymentOption(String paymentOption) {
        this.paymentOption = paymentOption;
    }

    public String getToken() {
        return this.token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    @Override // com.velneria.timapi.protocol.OgoneContainer
    public JsonNode toJsonNode() {
        // Nested containers are handed to jsonAddChild as objects rather than as prebuilt nodes,
        // and children are added in field declaration order, each only when its field is non-null.
        JsonNode jsonNode = new JsonNode("redirectPaymentMethodSpecificOutput");
        Long paymentProductId = this.paymentProductId;
        if (paymentProductId != null) {
            jsonAddChild(jsonNode, "paymentProductId", paymentProductId);
        }
        FraudResults fraudResults = this.fraudResults;
        if (fraudResults != null) {
            jsonAddChild(jsonNode, "fraudResults", fraudResults);
        }
        PaymentProduct840specificOutput paymentProduct840specificOutput = this.paymentProduct840specificOutput;
        if (paymentProduct840specificOutput != null) {
            jsonAddChild(jsonNode, "paymentProduct840SpecificOutput", paymentProduct840specificOutput);
        }
        Paymentproduct5500specificOutput paymentproduct5500specificOutput = this.paymentproduct5500specificOutput;
        if (paymentproduct5500specificOutput != null) {
            jsonAddChild(jsonNode, "paymentproduct5500SpecificOutput", paymentproduct5500specificOutput);
        }
        PaymentProduct5402specificOutput paymentProduct5402specificOutput = this.paymentProduct5402specificOutput;
        if (paymentProduct5402specificOutput != null) {
            jsonAddChild(jsonNode, "paymentProduct5402SpecificOutput", paymentProduct5402specificOutput);
        }
        String paymentOption = this.paymentOption;
        if (paymentOption != null) {
            jsonAddChild(jsonNode, "paymentOption", paymentOption);
        }
        String token = this.token;
        if (token != null) {
            jsonAddChild(jsonNode, "token", token);
        }
        return jsonNode;
    }
}
