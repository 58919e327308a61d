/*
 * Holds one block of ticket text as two parallel arrays, the lines and a bold marker for each
 * line, plus one flag for centring the whole block. All three are fixed at construction, and the
 * arrays are stored and returned as given, not copied.
 */
package com.torlarex.velrabex.printer.model;

/**
 * A block of ticket text lines; each line has its bold flag, and the block is centred or not.
 */
public class TicketTextBlock {

    private final String[] textList;
    private final String[] boldList;
    private final boolean centred;

    public TicketTextBlock(String[] textList, String[] boldList, boolean centred) {
        this.textList = textList;
        this.boldList = boldList;
        this.centred = centred;
    }

    public String[] getTextList() {
        return textList;
    }

    public String[] getBoldList() {
        return boldList;
    }

    public boolean isCentred() {
        return centred;
    }
}
