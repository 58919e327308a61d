/*
 * Maps a sixml:PositiveAnswerList element to a list of byte arrays. Each child's text is decoded
 * from hex through ConversionHelper on read and encoded back to hex on write.
 */
package com.velneria.timapi.protocol.sixml;

import java.util.ArrayList;
import java.util.List;

import com.velneria.timapi.ConversionHelper;
import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

/**
 * sixml:PositiveAnswerList element.
 */
public class PositiveAnswerList extends SixmlContainer {

    private List<byte[]> m_PositiveAnswer = new ArrayList<>();

    public PositiveAnswerList() {
        super();
    }

    public PositiveAnswerList(final PositiveAnswerList other) {
        super(other);
        // Only the list is new. The byte arrays themselves are shared with other, so changing an
        // array's contents shows in both objects.
        this.m_PositiveAnswer.addAll(other.m_PositiveAnswer);
    }

    public PositiveAnswerList(final XmlNode node) {
        super();
        for (XmlNode item : xmlGetChildren(node, "sixml:PositiveAnswer"))
            this.m_PositiveAnswer.add(ConversionHelper.hexStringToByte(item.getTextContent()));
    }

    /**
     * Returns the live list that toXmlNode encodes.
     */
    public List<byte[]> getPositiveAnswer() {
        return this.m_PositiveAnswer;
    }

    @Override
    public XmlNode toXmlNode() {
        final XmlNode node = new XmlNode("sixml:PositiveAnswerList");
        for (byte[] item : this.m_PositiveAnswer)
            xmlAddChild(node, "sixml:PositiveAnswer", ConversionHelper.byteToHexString(item));
        return node;
    }
}
