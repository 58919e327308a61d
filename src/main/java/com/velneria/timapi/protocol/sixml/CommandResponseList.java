/*
 * Holds the CommandResponse entries of a sixml:CommandResponseList in order. Reading creates one
 * entry per sixml:CommandResponse child. Copying copies each entry through its copy constructor,
 * and writing emits the entries in list order.
 */
package com.velneria.timapi.protocol.sixml;

import java.util.ArrayList;
import java.util.List;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

/**
 * sixml:CommandResponseList element.
 */
public class CommandResponseList extends SixmlContainer {

    /**
     * Starts empty and is never reassigned. getCommandResponse gives direct access to it.
     */
    private List<CommandResponse> m_CommandResponse = new ArrayList<>();

    public CommandResponseList() {
        super();
    }

    public CommandResponseList(final CommandResponseList other) {
        super(other);
        for (CommandResponse item : other.m_CommandResponse)
            this.m_CommandResponse.add(new CommandResponse(item));
    }

    public CommandResponseList(final XmlNode node) {
        super();
        for (XmlNode item : xmlGetChildren(node, "sixml:CommandResponse"))
            this.m_CommandResponse.add(new CommandResponse(item));
    }

    /**
     * Returns the live list, and changes to it appear in the next toXmlNode output.
     */
    public List<CommandResponse> getCommandResponse() {
        return this.m_CommandResponse;
    }

    @Override
    public XmlNode toXmlNode() {
        final XmlNode node = new XmlNode("sixml:CommandResponseList");
        for (CommandResponse item : this.m_CommandResponse)
            xmlAddChild(node, "sixml:CommandResponse", item);
        return node;
    }
}
