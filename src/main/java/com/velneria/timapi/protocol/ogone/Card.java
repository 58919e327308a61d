/*
 * Holds optional card data as Strings: card number, expiry date, bin and country code. Reading
 * from a JsonNode picks up only the keys that are present, and toJsonNode writes only the non-null
 * fields, so absent values stay absent in both directions.
 */
package com.velneria.timapi.protocol.ogone;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.OgoneContainer;

public class Card extends OgoneContainer {
    
    private String m_CardNumber = null;
    private String m_ExpiryDate = null;
    private String m_Bin = null;
    private String m_CountryCode = null;
    
    public Card() {
        super();
    }
    
    /**
     * Copying the String references gives an independent copy because String is immutable.
     * CardPaymentMethodSpecificOutput calls this constructor when it deep-copies its card.
     */
    public Card(Card other) {
        super(other);
        m_CardNumber = other.m_CardNumber;
        m_ExpiryDate = other.m_ExpiryDate;
        m_Bin = other.m_Bin;
        m_CountryCode = other.m_CountryCode;
    }
    
    public Card(JsonNode jsonNode) {
        super();
        if (jsonHasChild(jsonNode, "cardNumber")) {
            m_CardNumber = (String) jsonGetChild(jsonNode, "cardNumber").getValue();
        }
        if (jsonHasChild(jsonNode, "expiryDate")) {
            m_ExpiryDate = (String) jsonGetChild(jsonNode, "expiryDate").getValue();
        }
        if (jsonHasChild(jsonNode, "bin")) {
            m_Bin = (String) jsonGetChild(jsonNode, "bin").getValue();
        }
        if (jsonHasChild(jsonNode, "countryCode")) {
            m_CountryCode = (String) jsonGetChild(jsonNode, "countryCode").getValue();
        }
    }

    public String getCardNumber() {
        return m_CardNumber;
    }

    public void setCardNumber(String cardNumber) {
        m_CardNumber = cardNumber;
    }

    public String getExpiryDate() {
        return m_ExpiryDate;
    }

    public void setExpiryDate(String expiryDate) {
        m_ExpiryDate = expiryDate;
    }

    public String getBin() {
        return m_Bin;
    }

    public void setBin(String bin) {
        m_Bin = bin;
    }

    public String getCountryCode() {
        return m_CountryCode;
    }

    public void setCountryCode(String countryCode) {
        m_CountryCode = countryCode;
    }

    /**
     * Writes the four keys in a fixed order under a node named card, which is the same key the
     * enclosing payment output reads back. An all-null Card yields a card node with no children.
     */
    @Override
    public JsonNode toJsonNode() {
        JsonNode jsonNode = new JsonNode("card");
        
        if (m_CardNumber != null) {
            jsonAddChild(jsonNode, "cardNumber", m_CardNumber);
        }
        
        if (m_ExpiryDate != null) {
            jsonAddChild(jsonNode, "expiryDate", m_ExpiryDate);
        }
        
        if (m_Bin != null) {
            jsonAddChild(jsonNode, "bin", m_Bin);
        }
        
        if (m_CountryCode != null) {
            jsonAddChild(jsonNode, "countryCode", m_CountryCode);
        }
        
        return jsonNode;
    }
}
