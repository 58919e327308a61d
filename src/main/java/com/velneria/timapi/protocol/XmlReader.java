package com.velneria.timapi.protocol;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.zip.DataFormatException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Parses XML text into an {@link XmlNode} tree. Names keep their prefixes ("sixml:Request"); the
 * text of an element is the concatenation of its text children, whitespace-only text is dropped.
 */
public class XmlReader {

    /** Text that is no well-formed XML is reported as a DataFormatException. */
    public XmlNode readXml(String xml) throws DataFormatException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(false);
            factory.setExpandEntityReferences(false);
            try {
                // A DOCTYPE is refused, so no DTD is loaded and no entity is resolved or expanded.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                // Android's parser has no such feature; it loads no DTD and defines no entity.
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(new InputSource(new StringReader(xml)));
            return convert(document.getDocumentElement());
        } catch (Exception e) {
            throw new DataFormatException(e.getMessage());
        }
    }

    private XmlNode convert(Element element) {
        XmlNode node = new XmlNode(element.getTagName());
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node attribute = attributes.item(i);
            node.getAttributes().put(attribute.getNodeName(), attribute.getNodeValue());
        }
        StringBuilder text = new StringBuilder();
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                node.getChildren().add(convert((Element) child));
            } else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(child.getNodeValue());
            }
        }
        String content = text.toString();
        node.setTextContent(content.trim().isEmpty() && !node.getChildren().isEmpty() ? "" : content);
        return node;
    }
}
