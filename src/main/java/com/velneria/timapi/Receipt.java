/*
 * Pairs a receipt text with its recipient in final fields; toString prints both for logs.
 */
package com.velneria.timapi;

import com.velneria.timapi.constants.Recipient;

/** A formatted receipt text and who it is for. */
public class Receipt {

    private final Recipient recipient;
    private final String value;

    public Receipt(Recipient recipient, String value) {
        this.recipient = recipient;
        this.value = value;
    }

    public Recipient getRecipient() {
        return recipient;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        // Yields for example com.velneria.timapi.Receipt(recipient=X value=text), with a null
        // field printed as null.
        return this.getClass().getCanonicalName() + "(recipient=" + recipient + " value=" + value + ")";
    }
}
