/*
 * Carries an error name and message as strings, converted between a JsonNode dictionary and
 * fields. Inside this package the simple name Error means this class, not java.lang.Error, because
 * package members take precedence over the implicit java.lang import.
 */
package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayContainer;

/**
 * Saferpay JSON object Error.
 */
public class Error extends SaferpayContainer {

    private String m_ErrorName = null;
    private String m_ErrorMessage = null;

    public Error() {
    }

    /**
     * Both fields are immutable strings, so reference copies are enough.
     */
    public Error(final Error other) {
        super(other);
        this.m_ErrorName = other.m_ErrorName;
        this.m_ErrorMessage = other.m_ErrorMessage;
    }

    /**
     * A missing key leaves its field null; a present non-string value makes the cast throw
     * ClassCastException.
     */
    public Error(final JsonNode json) {
        if (jsonHasChild(json, "ErrorName"))
            this.m_ErrorName = (String) jsonGetChild(json, "ErrorName").getValue();
        if (jsonHasChild(json, "ErrorMessage"))
            this.m_ErrorMessage = (String) jsonGetChild(json, "ErrorMessage").getValue();
    }

    public String getErrorName() {
        return this.m_ErrorName;
    }

    public void setErrorName(final String value) {
        this.m_ErrorName = value;
    }

    public String getErrorMessage() {
        return this.m_ErrorMessage;
    }

    public void setErrorMessage(final String value) {
        this.m_ErrorMessage = value;
    }

    @Override
    public JsonNode toJsonNode() {
        // Adds ErrorName, then ErrorMessage, to a new unnamed dictionary node.
        final JsonNode json = new JsonNode(null);
        json.setIsDictionary(true);
        jsonAddChild(json, "ErrorName", this.m_ErrorName);
        jsonAddChild(json, "ErrorMessage", this.m_ErrorMessage);
        return json;
    }
}
