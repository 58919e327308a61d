/*
 * Turns an XmlNode tree into a string by recursive descent. writeXml writes the optional
 * declaration and then hands the root to write. write visits nodes depth first and writes each
 * start tag with its attributes, then one of three shapes: a self-closing tag, a text-only
 * element, or text followed by the children one level deeper and an end tag. Two final flags, set
 * once in the constructor, shape all output: one adds the declaration, the other removes every
 * newline and indent. escape is applied to attribute values and text, never to element or
 * attribute names.
 */
package com.velneria.timapi.protocol;

import java.util.Map;

/**
 * Writes an {@link XmlNode} tree as XML text, with or without the XML declaration, either on one
 * line or indented one level per element.
 */
public class XmlWriter {

    private final boolean writeDeclaration;
    private final boolean compact;

    public XmlWriter() {
        // The default is the wire form: the declaration is written and everything stays on one
        // line.
        this(true, true);
    }

    public XmlWriter(boolean writeDeclaration, boolean compact) {
        this.writeDeclaration = writeDeclaration;
        this.compact = compact;
    }

    public String writeXml(XmlNode node) {
        StringBuilder out = new StringBuilder();
        if (writeDeclaration) {
            out.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            // In pretty mode this newline puts the root element on its own line below the
            // declaration.
            if (!compact)
                out.append('\n');
        }
        write(out, node, 0);
        return out.toString();
    }

    private void write(StringBuilder out, XmlNode node, int level) {
        indent(out, level);
        out.append('<').append(node.getName());
        for (Map.Entry<String, String> attribute : node.getAttributes().entrySet()) {
            // Attributes come out in the iteration order of the node's map, each value in double
            // quotes. For example, x with value 1"2 is written as x="1&quot;2".
            out.append(' ').append(attribute.getKey()).append("=\"").append(escape(attribute.getValue(), true)).append('"');
        }
        // With no children and no text the result is <name/>. With text only it stays on one line.
        // Once there is any child, the text, if any, is written straight after the start tag and
        // before the first child.
        if (node.getChildren().isEmpty() && node.getTextContent().isEmpty()) {
            out.append("/>");
        } else if (node.getChildren().isEmpty()) {
            // For example, name a with text b<c gives <a>b&lt;c</a>, with no newline or indent
            // inside the element.
            out.append('>').append(escape(node.getTextContent(), false)).append("</").append(node.getName()).append('>');
        } else {
            out.append('>');
            out.append(escape(node.getTextContent(), false));
            if (!compact)
                out.append('\n');
            for (XmlNode child : node.getChildren()) {
                write(out, child, level + 1);
            }
            // The end tag gets the same indent as its start tag. In pretty mode, a root r with one
            // empty child c prints as "<r>", then "  <c/>", then "</r>", each on its own line.
            indent(out, level);
            out.append("</").append(node.getName()).append('>');
        }
        // Every element, the root included, ends its line in pretty mode, so pretty output always
        // ends with a newline.
        if (!compact)
            out.append('\n');
    }

    private void indent(StringBuilder out, int level) {
        if (compact)
            return;
        for (int i = 0; i < level; i++)
            out.append("  ");
    }

    private static String escape(String text, boolean attribute) {
        StringBuilder out = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '&': out.append("&amp;"); break;
                // A quote is escaped only inside attribute values, where it would otherwise close
                // the double-quoted value; in text it stays literal. Every character other than
                // these four passes through unchanged.
                case '"': out.append(attribute ? "&quot;" : "\""); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
}
