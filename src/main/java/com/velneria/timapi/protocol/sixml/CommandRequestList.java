/*
 * Wraps an ordered list of CommandRequest entries. Reading builds one entry per
 * sixml:CommandRequest child. The copy constructor copies each entry through CommandRequest's copy
 * constructor. toXmlNode emits the entries as children in list order.
 */
package com.velneria.timapi.protocol.sixml;

import java.util.ArrayList;
import java.util.List;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

/**
 * sixml:CommandRequestList element.
 */
public class CommandRequestList extends SixmlContainer {

    /**
     * Starts empty and is never reassigned. Callers edit it through getCommandRequest.
     */
    private List<CommandRequest> m_CommandRequest = new ArrayList<>();

    public CommandRequestList() {
        super();
    }

    public CommandRequestList(final CommandRequestList other) {
        super(other);
        for (CommandRequest item : other.m_CommandRequest)
            this.m_CommandRequest.add(new CommandRequest(item));
    }

    public CommandRequestList(final XmlNode node) {
        super();
        for (XmlNode item : xmlGetChildren(node, "sixml:CommandRequest"))
            this.m_CommandRequest.add(new CommandRequest(item));
    }

    /**
     * Returns the live list, so adding or removing entries changes what toXmlNode writes.
     */
    public List<CommandRequest> getCommandRequest() {
        return this.m_CommandRequest;
    }

    @Override
    public XmlNode toXmlNode() {
        final XmlNode node = new XmlNode("sixml:CommandRequestList");
        for (CommandRequest item : this.m_CommandRequest)
            xmlAddChild(node, "sixml:CommandRequest", item);
        return node;
    }
}
