/*
 * Carries the optional parts of a billing address as Strings: street, house number, zip, city,
 * state, country code and additional info. Any part may be null. The JsonNode constructor reads
 * only the keys that are present, and toJsonNode writes only the fields that are non-null, so a
 * missing part stays absent in both directions. The copy constructor and setters assign the
 * references directly, which gives an independent copy because String is immutable.
 */
package com.velneria.timapi.protocol.ogone;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.OgoneContainer;

public class BillingAddress extends OgoneContainer {

    private String m_AdditionalInfo = null;
    private String m_City = null;
    private String m_CountryCode = null;
    private String m_HouseNumber = null;
    private String m_State = null;
    private String m_Street = null;
    private String m_Zip = null;
    
    public BillingAddress() {
        super();
    }
    
    /**
     * Field-by-field copy. The seven assignments must be kept in step with the field list, since a
     * field added above but not here would be left null in the copy.
     */
    public BillingAddress(BillingAddress other) {
        super(other);
        m_AdditionalInfo = other.m_AdditionalInfo;
        m_City = other.m_City;
        m_CountryCode = other.m_CountryCode;
        m_HouseNumber = other.m_HouseNumber;
        m_State = other.m_State;
        m_Street = other.m_Street;
        m_Zip = other.m_Zip;
    }
    
    /**
     * Each key is guarded by jsonHasChild. For example, a node holding only city and zip gives an
     * address with those two set and the other five left null.
     */
    public BillingAddress(JsonNode jsonNode) {
        super();
        if (jsonHasChild(jsonNode, "additionalInfo")) {
            m_AdditionalInfo = (String) jsonGetChild(jsonNode, "additionalInfo").getValue();
        }
        if (jsonHasChild(jsonNode, "city")) {
            m_City = (String) jsonGetChild(jsonNode, "city").getValue();
        }
        if (jsonHasChild(jsonNode, "countryCode")) {
            m_CountryCode = (String) jsonGetChild(jsonNode, "countryCode").getValue();
        }
        if (jsonHasChild(jsonNode, "houseNumber")) {
            m_HouseNumber = (String) jsonGetChild(jsonNode, "houseNumber").getValue();
        }
        if (jsonHasChild(jsonNode, "state")) {
            m_State = (String) jsonGetChild(jsonNode, "state").getValue();
        }
        if (jsonHasChild(jsonNode, "street")) {
            m_Street = (String) jsonGetChild(jsonNode, "street").getValue();
        }
        if (jsonHasChild(jsonNode, "zip")) {
            m_Zip = (String) jsonGetChild(jsonNode, "zip").getValue();
        }
    }
    
    public String getAdditionalInfo() {
        return m_AdditionalInfo;
    }

    public void setAdditionalInfo(String additionalInfo) {
        m_AdditionalInfo = additionalInfo;
    }

    public String getCity() {
        return m_City;
    }

    public void setCity(String city) {
        m_City = city;
    }

    public String getCountryCode() {
        return m_CountryCode;
    }

    public void setCountryCode(String countryCode) {
        m_CountryCode = countryCode;
    }

    public String getHouseNumber() {
        return m_HouseNumber;
    }

    public void setHouseNumber(String houseNumber) {
        m_HouseNumber = houseNumber;
    }

    public String getState() {
        return m_State;
    }

    public void setState(String state) {
        m_State = state;
    }

    public String getStreet() {
        return m_Street;
    }

    public void setStreet(String street) {
        m_Street = street;
    }

    public String getZip() {
        return m_Zip;
    }

    public void setZip(String zip) {
        m_Zip = zip;
    }

    @Override
    public JsonNode toJsonNode() {
        // Only non-null fields become children, so an address with just countryCode set produces a
        // billingAddress node with that one child. The key strings here must match the ones read
        // by the JsonNode constructor, or a round trip will not restore the same fields.
        JsonNode jsonNode = new JsonNode("billingAddress");
        if (m_AdditionalInfo != null) {
            jsonAddChild(jsonNode, "additionalInfo", m_AdditionalInfo);
        }
        
        if (m_City != null) {
            jsonAddChild(jsonNode, "city", m_City);
        }
        
        if (m_CountryCode != null) {
            jsonAddChild(jsonNode, "countryCode", m_CountryCode);
        }
        
        if (m_HouseNumber != null) {
            jsonAddChild(jsonNode, "houseNumber", m_HouseNumber);
        }
        
        if (m_State != null) {
            jsonAddChild(jsonNode, "state", m_State);
        }
        
        if (m_Street != null) {
            jsonAddChild(jsonNode, "street", m_Street);
        }
        
        if (m_Zip != null) {
            jsonAddChild(jsonNode, "zip", m_Zip);
        }
        
        return jsonNode;
    }
}
