/*
 * Lets a subclass replace its own formatting with a layout read from the class path. Once
 * loadDelegate succeeds, every formatReceipt call goes to the loaded RdfReceiptFormatter. Until
 * then, or if loading fails, the inherited CustomReceiptFormatter layout is used.
 */
package com.velneria.timapi.receipts;

import com.velneria.timapi.Receipt;
import com.velneria.timapi.ReceiptItems;
import com.velneria.timapi.Terminal;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * A receipt formatter that uses the layout of a receipt definition (RDF) from the class path when
 * one loads, and its own built-in layout otherwise.
 */
public abstract class DelegatableReceiptFormatter extends CustomReceiptFormatter {

    /** The receipt definitions file read by {@link #loadDelegate(int)}. */
    public static final String RDF_RESOURCE = "/resources/receipts.rdf";

    /**
     * Null until loadDelegate succeeds; a later successful call replaces it.
     */
    private CustomReceiptFormatter delegate = null;

    /** Loads the definition of that receipt type id from {@link #RDF_RESOURCE}. */
    protected void loadDelegate(int receiptTypeId) throws IOException {
        // The leading slash makes the path absolute from the class path root, not relative to this
        // package.
        InputStream rdf = DelegatableReceiptFormatter.class.getResourceAsStream(RDF_RESOURCE);
        // A missing resource throws before delegate is touched, so any earlier delegate stays in
        // use.
        if (rdf == null)
            throw new IOException("Receipt definition " + RDF_RESOURCE + " not found");
        delegate = new RdfReceiptFormatter(rdf, receiptTypeId);
    }

    @Override
    public List<Receipt> formatReceipt(Terminal terminal, ReceiptItems items) {
        if (delegate != null)
            return delegate.formatReceipt(terminal, items);
        return super.formatReceipt(terminal, items);
    }
}
