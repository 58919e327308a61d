/*
 * Holds a payment alias identifier and its lifetime, read from and written to a JsonNode
 * dictionary, with a copy constructor for independent duplicates.
 */
package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayContainer;

/**
 * Saferpay JSON object Alias.
 */
public class Alias extends SaferpayContainer {

    private String m_Id = null;
    private Long m_Lifetime = null;

    public Alias() {
    }

    /**
     * Both fields are immutable types, so copying the references gives an independent object.
     */
    public Alias(final Alias other) {
        super(other);
        this.m_Id = other.m_Id;
        this.m_Lifetime = other.m_Lifetime;
    }

    /**
     * Each key is optional, and a missing key leaves its field null.
     */
    public Alias(final JsonNode json) {
        if (jsonHasChild(json, "Id"))
            this.m_Id = (String) jsonGetChild(json, "Id").getValue();
        // The node value must already be a Long; any other number type makes the cast throw
        // ClassCastException.
        if (jsonHasChild(json, "Lifetime"))
            this.m_Lifetime = (Long) jsonGetChild(json, "Lifetime").getValue();
    }

    public String getId() {
        return this.m_Id;
    }

    public void setId(final String value) {
        this.m_Id = value;
    }

    public Long getLifetime() {
        return this.m_Lifetime;
    }

    public void setLifetime(final Long value) {
        this.m_Lifetime = value;
    }

    @Override
    public JsonNode toJsonNode() {
        final JsonNode json = new JsonNode(null);
        json.setIsDictionary(true);
        jsonAddChild(json, "Id", this.m_Id);
        jsonAddChild(json, "Lifetime", this.m_Lifetime);
        return json;
    }
}
