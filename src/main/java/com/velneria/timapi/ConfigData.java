/*
 * Immutable pair of the terminal language and the receipt header lines; the list is stored and
 * returned as given.
 */
package com.velneria.timapi;

import java.util.List;

/** The terminal's configuration data as the login reported it. */
public class ConfigData {

    private final String language;
    private final List<String> receiptHeader;

    public ConfigData(String language, List<String> receiptHeader) {
        this.language = language;
        this.receiptHeader = receiptHeader;
    }

    public String getLanguage() {
        return language;
    }

    public List<String> getReceiptHeader() {
        return receiptHeader;
    }

}
