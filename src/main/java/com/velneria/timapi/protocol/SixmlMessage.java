/*
 * Base for SIXml messages: subclasses must name their function group and function, and override
 * the optional getters and setters for the header values they carry.
 */
package com.velneria.timapi.protocol;

/**
 * A SIXml message (sixml:Request, sixml:Response or sixml:Notification): its header attributes
 * FunctionGroup, Function and SequenceNumber, and for responses the ResultCode.
 */
public abstract class SixmlMessage extends SixmlContainer {

    public SixmlMessage() {
    }

    public SixmlMessage(SixmlMessage other) {
        super(other);
    }

    public abstract String getFunctionGroup();

    public abstract String getFunction();

    /** The sequence number; messages that carry none (e.g. KeepAlive) return null. */
    public Long getSequenceNumber() {
        return null;
    }

    public void setFunctionGroup(String value) {
        // The setters throw by default, so calling one on a message type that does not override it
        // fails at run time instead of being ignored.
        throw new UnsupportedOperationException();
    }

    public void setFunction(String value) {
        throw new UnsupportedOperationException();
    }

    public void setSequenceNumber(Long value) {
        throw new UnsupportedOperationException();
    }

    /** The response result code; messages that carry none return null. */
    public Long getResultCode() {
        return null;
    }

    public void setResultCode(Long value) {
        throw new UnsupportedOperationException();
    }
}
