/*
 * Fixes both writer flags so that output has no declaration and is indented one element per line.
 */
package com.velneria.timapi.protocol;

/** {@link XmlWriter} for logs: no declaration, one element per line, indented. */
public class XmlWriterPretty extends XmlWriter {

    public XmlWriterPretty() {
        super(false, false);
    }
}
