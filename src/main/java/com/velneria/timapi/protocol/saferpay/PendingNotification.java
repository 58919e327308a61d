/*
 * Holds notification targets: a notify URL and a list of merchant email strings. The list always
 * exists, starts empty, has no setter, and is changed in place through its getter.
 */
package com.velneria.timapi.protocol.saferpay;

import java.util.ArrayList;
import java.util.List;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayContainer;

/**
 * Saferpay JSON object PendingNotification.
 */
public class PendingNotification extends SaferpayContainer {

    private String m_NotifyUrl = null;
    private List<String> m_MerchantEmails = new ArrayList<>();

    public PendingNotification() {
    }

    /**
     * Copies the emails into this object's own list, so later changes to either list do not show
     * in the other.
     */
    public PendingNotification(final PendingNotification other) {
        super(other);
        this.m_NotifyUrl = other.m_NotifyUrl;
        for (String item : other.m_MerchantEmails)
            this.m_MerchantEmails.add(item);
    }

    public PendingNotification(final JsonNode json) {
        if (jsonHasChild(json, "NotifyUrl"))
            this.m_NotifyUrl = (String) jsonGetChild(json, "NotifyUrl").getValue();
        // Each child of the MerchantEmails node is read as one email; a non-string child throws
        // ClassCastException.
        if (jsonHasChild(json, "MerchantEmails"))
            for (JsonNode item : jsonGetChild(json, "MerchantEmails").getChildren())
                this.m_MerchantEmails.add((String) item.getValue());
    }

    public String getNotifyUrl() {
        return this.m_NotifyUrl;
    }

    public void setNotifyUrl(final String value) {
        this.m_NotifyUrl = value;
    }

    /**
     * Returns the live list rather than a copy, so callers add or remove emails through it.
     */
    public List<String> getMerchantEmails() {
        return this.m_MerchantEmails;
    }

    @Override
    public JsonNode toJsonNode() {
        final JsonNode json = new JsonNode(null);
        json.setIsDictionary(true);
        jsonAddChild(json, "NotifyUrl", this.m_NotifyUrl);
        // An empty list writes no MerchantEmails key at all; with two emails, the key holds a list
        // node with two elements, attached directly to the dictionary's children.
        if (!this.m_MerchantEmails.isEmpty()) {
            final JsonNode list = new JsonNode("MerchantEmails");
            list.setIsDictionary(false);
            for (String item : this.m_MerchantEmails)
                jsonAddListChild(list, item);
            json.getChildren().add(list);
        }
        return json;
    }
}
