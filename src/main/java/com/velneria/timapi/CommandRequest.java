/*
 * Describes one card command as mutable settings. It holds its sequence position, the target
 * reader, the command bytes, four resource ids for the dialogs shown around it, and the answers
 * that count as positive. Every field has a plain getter and setter and nothing is checked, so
 * callers set the fields they need after the no-argument constructor.
 */
package com.velneria.timapi;

import com.velneria.timapi.constants.CardReader;
import com.velneria.timapi.constants.ResourceId;
import java.util.ArrayList;
import java.util.List;

/** One command to send to the card in a card reader, with the dialog resources to show and the answers that count as positive. */
public class CommandRequest {

    private int order;
    private CardReader cardReader;
    /**
     * Byte arrays are stored and returned by reference; changing the caller's array after
     * setCardCommand also changes this request.
     */
    private byte[] cardCommand;
    private ResourceId positiveResource;
    private ResourceId negativeResource;
    private ResourceId executionResource;
    private ResourceId preResource;
    /**
     * It starts as an empty list, so getPositiveAnswers returns no null until setPositiveAnswers
     * replaces it.
     */
    private List<byte[]> positiveAnswers = new ArrayList<>();

    public CommandRequest() {
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int value) {
        this.order = value;
    }

    public CardReader getCardReader() {
        return cardReader;
    }

    public void setCardReader(CardReader value) {
        this.cardReader = value;
    }

    public byte[] getCardCommand() {
        return cardCommand;
    }

    public void setCardCommand(byte[] value) {
        this.cardCommand = value;
    }

    public ResourceId getPositiveResource() {
        return positiveResource;
    }

    public void setPositiveResource(ResourceId value) {
        this.positiveResource = value;
    }

    public ResourceId getNegativeResource() {
        return negativeResource;
    }

    public void setNegativeResource(ResourceId value) {
        this.negativeResource = value;
    }

    public ResourceId getExecutionResource() {
        return executionResource;
    }

    public void setExecutionResource(ResourceId value) {
        this.executionResource = value;
    }

    public ResourceId getPreResource() {
        return preResource;
    }

    public void setPreResource(ResourceId value) {
        this.preResource = value;
    }

    public List<byte[]> getPositiveAnswers() {
        return positiveAnswers;
    }

    /**
     * This replaces the whole list rather than adding to it, and the new list is kept by
     * reference.
     */
    public void setPositiveAnswers(List<byte[]> value) {
        this.positiveAnswers = value;
    }

}
