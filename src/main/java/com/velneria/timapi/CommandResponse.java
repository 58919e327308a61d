/*
 * The card's answer to one command, tied to it by the order number. All fields are fixed at
 * construction, and the byte arrays are held and returned by reference.
 */
package com.velneria.timapi;

import com.velneria.timapi.constants.ResponseType;

/** The card's answer to one card command. */
public class CommandResponse {

    private final int orderNumber;
    private final ResponseType responseType;
    private final byte[] cardResponse;
    private final byte[] uid;
    /**
     * The field name is used as it stands; its getter is getATR.
     */
    private final byte[] aTR;

    public CommandResponse(int orderNumber, ResponseType responseType, byte[] cardResponse, byte[] uid, byte[] aTR) {
        this.orderNumber = orderNumber;
        this.responseType = responseType;
        this.cardResponse = cardResponse;
        this.uid = uid;
        this.aTR = aTR;
    }

    public int getOrderNumber() {
        return orderNumber;
    }

    public ResponseType getResponseType() {
        return responseType;
    }

    public byte[] getCardResponse() {
        return cardResponse;
    }

    public byte[] getUid() {
        return uid;
    }

    public byte[] getATR() {
        return aTR;
    }

}
