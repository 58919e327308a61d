/*
 * Gathers the card-specific result of a payment. It holds product id, authorisation code, scheme
 * transaction id, token, payment option and authenticated amount, plus four nested containers:
 * Card, FraudResults, ThreeDsecureResults and ExternalTokenLinked. Every field is optional. The
 * JsonNode constructor sets a field only when its key is present and passes nested keys to the
 * nested classes' own JsonNode constructors; toJsonNode mirrors this by adding only non-null
 * fields. The copy constructor deep-copies the nested containers and shares the immutable scalar
 * values.
 */
package com.velneria.timapi.protocol.ogone;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.OgoneContainer;

public class CardPaymentMethodSpecificOutput extends OgoneContainer {

    /**
     * Declared as Long because the JsonNode constructor casts the stored value to Long, so the
     * parsed node must hold a Long for this field and for m_AuthenticatedAmount.
     */
    private Long m_PaymentProductId = null;
    private String m_AuthorisationCode = null;
    private Card m_Card = null;
    private FraudResults m_FraudResults = null;
    private String m_InitialSchemeTransactionId = null;
    private ThreeDsecureResults m_ThreeDsecureResults = null;
    private String m_Token = null;
    private String m_PaymentOption = null;
    private ExternalTokenLinked m_ExternalTokenLinked = null;
    private Long m_AuthenticatedAmount = null;

    public CardPaymentMethodSpecificOutput() {
        super();
    }
    
    /**
     * Each nested container is rebuilt through its own copy constructor after a null check, so
     * changing a nested object in the copy does not affect the original. Long and String fields
     * are shared, which is harmless because both types are immutable.
     */
    public CardPaymentMethodSpecificOutput(CardPaymentMethodSpecificOutput other) {
        super(other);
        m_PaymentProductId = other.m_PaymentProductId;
        m_AuthorisationCode = other.m_AuthorisationCode;
        m_Card = other.m_Card != null ? new Card(other.m_Card) : null;
        m_FraudResults = other.m_FraudResults != null ? new FraudResults(other.m_FraudResults) : null;
        m_InitialSchemeTransactionId = other.m_InitialSchemeTransactionId;
        m_ThreeDsecureResults = other.m_ThreeDsecureResults != null ? new ThreeDsecureResults(other.m_ThreeDsecureResults) : null;
        m_Token = other.m_Token;
        m_PaymentOption = other.m_PaymentOption;
        m_ExternalTokenLinked = other.m_ExternalTokenLinked != null ? new ExternalTokenLinked(other.m_ExternalTokenLinked) : null;
        m_AuthenticatedAmount = other.m_AuthenticatedAmount;
    }
    
    /**
     * Fields whose key is missing keep their null default. For example, a node holding only
     * paymentProductId and card leaves the other eight fields null, and the card child is parsed
     * by Card's JsonNode constructor.
     */
    public CardPaymentMethodSpecificOutput(JsonNode jsonNode) {
        super();
        if (jsonHasChild(jsonNode, "paymentProductId")) {
            m_PaymentProductId = (Long) jsonGetChild(jsonNode, "paymentProductId").getValue();
        }
        if (jsonHasChild(jsonNode, "authorisationCode")) {
            m_AuthorisationCode = (String) jsonGetChild(jsonNode, "authorisationCode").getValue();
        }
        if (jsonHasChild(jsonNode, "card")) {
            m_Card = new Card(jsonGetChild(jsonNode, "card"));
        }
        if (jsonHasChild(jsonNode, "fraudResults")) {
            m_FraudResults = new FraudResults(jsonGetChild(jsonNode, "fraudResults"));
        }
        if (jsonHasChild(jsonNode, "initialSchemeTransactionId")) {
            m_InitialSchemeTransactionId = (String) jsonGetChild(jsonNode, "initialSchemeTransactionId").getValue();
        }
        // The JSON key spells threeDSecureResults with a capital S, while the field and class use
        // ThreeDsecure. The key string is what must match toJsonNode and the incoming data.
        if (jsonHasChild(jsonNode, "threeDSecureResults")) {
            m_ThreeDsecureResults = new ThreeDsecureResults(jsonGetChild(jsonNode, "threeDSecureResults"));
        }
        if (jsonHasChild(jsonNode, "token")) {
            m_Token = (String) jsonGetChild(jsonNode, "token").getValue();
        }
        if (jsonHasChild(jsonNode, "paymentOption")) {
            m_PaymentOption = (String) jsonGetChild(jsonNode, "paymentOption").getValue();
        }
        if (jsonHasChild(jsonNode, "externalTokenLinked")) {
            m_ExternalTokenLinked = new ExternalTokenLinked(jsonGetChild(jsonNode, "externalTokenLinked"));
        }
        if (jsonHasChild(jsonNode, "authenticatedAmount")) {
            m_AuthenticatedAmount = (Long) jsonGetChild(jsonNode, "authenticatedAmount").getValue();
        }
    }

    public Long getPaymentProductId() {
        return m_PaymentProductId;
    }

    public void setPaymentProductId(Long paymentProductId) {
        m_PaymentProductId = paymentProductId;
    }

    public String getAuthorisationCode() {
        return m_AuthorisationCode;
    }

    public void setAuthorisationCode(String authorisationCode) {
        m_AuthorisationCode = authorisationCode;
    }

    public Card getCard() {
        return m_Card;
    }

    /**
     * Setters like this one store the passed object itself, not a copy, so later changes to that
     * Card show through this output.
     */
    public void setCard(Card card) {
        m_Card = card;
    }

    public FraudResults getFraudResults() {
        return m_FraudResults;
    }

    public void setFraudResults(FraudResults fraudResults) {
        m_FraudResults = fraudResults;
    }

    public String getInitialSchemeTransactionId() {
        return m_InitialSchemeTransactionId;
    }

    public void setInitialSchemeTransactionId(String initialSchemeTransactionId) {
        m_InitialSchemeTransactionId = initialSchemeTransactionId;
    }

    public ThreeDsecureResults getThreeDsecureResults() {
        return m_ThreeDsecureResults;
    }

    public void setThreeDsecureResults(ThreeDsecureResults threeDsecureResults) {
        m_ThreeDsecureResults = threeDsecureResults;
    }

    public String getToken() {
        return m_Token;
    }

    public void setToken(String token) {
        m_Token = token;
    }

    public String getPaymentOption() {
        return m_PaymentOption;
    }

    public void setPaymentOption(String paymentOption) {
        m_PaymentOption = paymentOption;
    }

    public ExternalTokenLinked getExternalTokenLinked() {
        return m_ExternalTokenLinked;
    }

    public void setExternalTokenLinked(ExternalTokenLinked externalTokenLinked) {
        m_ExternalTokenLinked = externalTokenLinked;
    }

    public Long getAuthenticatedAmount() {
        return m_AuthenticatedAmount;
    }

    public void setAuthenticatedAmount(Long authenticatedAmount) {
        m_AuthenticatedAmount = authenticatedAmount;
    }

    /**
     * The null checks here match the jsonHasChild checks in the JsonNode constructor key for key.
     * Adding a field therefore means updating the field list, both constructors, the accessors and
     * this method together.
     */
    @Override
    public JsonNode toJsonNode() {
        JsonNode jsonNode = new JsonNode("cardPaymentMethodSpecificOutput");
        
        if (m_PaymentProductId != null) {
            jsonAddChild(jsonNode, "paymentProductId", m_PaymentProductId);
        }
        
        if (m_AuthorisationCode != null) {
            jsonAddChild(jsonNode, "authorisationCode", m_AuthorisationCode);
        }
        
        if (m_Card != null) {
            jsonAddChild(jsonNode, "card", m_Card);
        }
        
        if (m_FraudResults != null) {
            jsonAddChild(jsonNode, "fraudResults", m_FraudResults);
        }
        
        if (m_InitialSchemeTransactionId != null) {
            jsonAddChild(jsonNode, "initialSchemeTransactionId", m_InitialSchemeTransactionId);
        }
        
        // Writes under threeDSecureResults, the same key spelling that the JsonNode constructor
        // reads back.
        if (m_ThreeDsecureResults != null) {
            jsonAddChild(jsonNode, "threeDSecureResults", m_ThreeDsecureResults);
        }
        
        if (m_Token != null) {
            jsonAddChild(jsonNode, "token", m_Token);
        }
        
        if (m_PaymentOption != null) {
            jsonAddChild(jsonNode, "paymentOption", m_PaymentOption);
        }
        
        if (m_ExternalTokenLinked != null) {
            jsonAddChild(jsonNode, "externalTokenLinked", m_ExternalTokenLinked);
        }
        
        if (m_AuthenticatedAmount != null) {
            jsonAddChild(jsonNode, "authenticatedAmount", m_AuthenticatedAmount);
        }
        
        return jsonNode;
    }        
}
