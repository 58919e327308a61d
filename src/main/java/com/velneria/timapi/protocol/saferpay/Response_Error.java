/*
 * Models an error reply: a nested header, seven plain strings describing the error and the
 * processor outcome, and a list of detail strings. The JSON constructor fills each field only when
 * its key exists and appends every element of the ErrorDetail array to the list. toJsonNode writes
 * the strings back by key and emits the list only when it holds items. The list is created with
 * the object and never replaced, so it is never null, and callers change it through getErrorDetail
 * because there is no setter.
 */
package com.velneria.timapi.protocol.saferpay;

import java.util.ArrayList;
import java.util.List;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayMessage;

/**
 * Saferpay JSON object Response_Error.
 */
public class Response_Error extends SaferpayMessage {

    private ResponseHeader m_ResponseHeader = null;
    private String m_Behavior = null;
    private String m_ErrorName = null;
    private String m_ErrorMessage = null;
    private String m_TransactionId = null;
    private String m_ProcessorName = null;
    private String m_ProcessorResult = null;
    private String m_ProcessorMessage = null;
    /**
     * Starts empty and is never reassigned, so an empty list stands for both a missing ErrorDetail
     * array and an empty one.
     */
    private List<String> m_ErrorDetail = new ArrayList<>();

    public Response_Error() {
    }

    /**
     * The detail strings are added one by one into this object's own list, so the two lists can
     * change independently while sharing the immutable String items.
     */
    public Response_Error(final Response_Error other) {
        super(other);
        this.m_ResponseHeader = other.m_ResponseHeader != null ? new ResponseHeader(other.m_ResponseHeader) : null;
        this.m_Behavior = other.m_Behavior;
        this.m_ErrorName = other.m_ErrorName;
        this.m_ErrorMessage = other.m_ErrorMessage;
        this.m_TransactionId = other.m_TransactionId;
        this.m_ProcessorName = other.m_ProcessorName;
        this.m_ProcessorResult = other.m_ProcessorResult;
        this.m_ProcessorMessage = other.m_ProcessorMessage;
        for (String item : other.m_ErrorDetail)
            this.m_ErrorDetail.add(item);
    }

    public Response_Error(final JsonNode json) {
        if (jsonHasChild(json, "ResponseHeader"))
            this.m_ResponseHeader = new ResponseHeader(jsonGetChild(json, "ResponseHeader"));
        if (jsonHasChild(json, "Behavior"))
            this.m_Behavior = (String) jsonGetChild(json, "Behavior").getValue();
        if (jsonHasChild(json, "ErrorName"))
            this.m_ErrorName = (String) jsonGetChild(json, "ErrorName").getValue();
        if (jsonHasChild(json, "ErrorMessage"))
            this.m_ErrorMessage = (String) jsonGetChild(json, "ErrorMessage").getValue();
        if (jsonHasChild(json, "TransactionId"))
            this.m_TransactionId = (String) jsonGetChild(json, "TransactionId").getValue();
        if (jsonHasChild(json, "ProcessorName"))
            this.m_ProcessorName = (String) jsonGetChild(json, "ProcessorName").getValue();
        if (jsonHasChild(json, "ProcessorResult"))
            this.m_ProcessorResult = (String) jsonGetChild(json, "ProcessorResult").getValue();
        if (jsonHasChild(json, "ProcessorMessage"))
            this.m_ProcessorMessage = (String) jsonGetChild(json, "ProcessorMessage").getValue();
        // Each array element's value is cast to String and appended in array order, and an element
        // holding a non-string value makes the cast throw ClassCastException. For example, an
        // array of two strings yields a list of size 2 in the same order.
        if (jsonHasChild(json, "ErrorDetail"))
            for (JsonNode item : jsonGetChild(json, "ErrorDetail").getChildren())
                this.m_ErrorDetail.add((String) item.getValue());
    }

    public ResponseHeader getResponseHeader() {
        return this.m_ResponseHeader;
    }

    public void setResponseHeader(final ResponseHeader value) {
        this.m_ResponseHeader = value;
    }

    public String getBehavior() {
        return this.m_Behavior;
    }

    public void setBehavior(final String value) {
        this.m_Behavior = value;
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

    public String getTransactionId() {
        return this.m_TransactionId;
    }

    public void setTransactionId(final String value) {
        this.m_TransactionId = value;
    }

    public String getProcessorName() {
        return this.m_ProcessorName;
    }

    public void setProcessorName(final String value) {
        this.m_ProcessorName = value;
    }

    public String getProcessorResult() {
        return this.m_ProcessorResult;
    }

    public void setProcessorResult(final String value) {
        this.m_ProcessorResult = value;
    }

    public String getProcessorMessage() {
        return this.m_ProcessorMessage;
    }

    public void setProcessorMessage(final String value) {
        this.m_ProcessorMessage = value;
    }

    /**
     * Returns the live list, not a copy, so adding to it or clearing it changes what toJsonNode
     * will emit.
     */
    public List<String> getErrorDetail() {
        return this.m_ErrorDetail;
    }

    @Override
    public JsonNode toJsonNode() {
        final JsonNode json = new JsonNode(null);
        json.setIsDictionary(true);
        jsonAddChild(json, "ResponseHeader", this.m_ResponseHeader);
        jsonAddChild(json, "Behavior", this.m_Behavior);
        jsonAddChild(json, "ErrorName", this.m_ErrorName);
        jsonAddChild(json, "ErrorMessage", this.m_ErrorMessage);
        jsonAddChild(json, "TransactionId", this.m_TransactionId);
        jsonAddChild(json, "ProcessorName", this.m_ProcessorName);
        jsonAddChild(json, "ProcessorResult", this.m_ProcessorResult);
        jsonAddChild(json, "ProcessorMessage", this.m_ProcessorMessage);
        // An empty list adds no ErrorDetail key at all, so a reply parsed from an empty array is
        // written back without that key.
        if (!this.m_ErrorDetail.isEmpty()) {
            // Unlike the other entries, this child is built by hand. It is a named node marked as
            // a list, filled through jsonAddListChild and appended directly to the root's
            // children, which places it after all the other keys.
            final JsonNode list = new JsonNode("ErrorDetail");
            list.setIsDictionary(false);
            for (String item : this.m_ErrorDetail)
                jsonAddListChild(list, item);
            json.getChildren().add(list);
        }
        return json;
    }
}
