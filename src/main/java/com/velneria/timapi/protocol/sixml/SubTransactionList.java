/*
 * Holds an ordered list of SubTransaction entries and converts it to and from a
 * sixml:SubTransactionList node, with one sixml:SubTransaction child per entry in list order.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

import java.util.ArrayList;
import java.util.List;

/**
 * List of SubTransactions
 *
 */
public class SubTransactionList extends SixmlContainer {

    /**
     * The list itself is returned by getSubTransaction, so callers add, remove and edit entries in
     * place. Null elements can be added that way, and the clone constructor keeps them as null.
     */
    private final List<SubTransaction> m_SubTransaction = new ArrayList<>();

    public SubTransactionList() {
    }

    /**
     * clone constructor
     *
     * @param aOther the other instance
     */
    public SubTransactionList(SubTransactionList aOther) {
        super(aOther);
        for (SubTransaction item : aOther.m_SubTransaction) {
            // Each entry is copied through the SubTransaction clone constructor, so the new list
            // holds no SubTransaction object of the original.
            m_SubTransaction.add(item != null ? new SubTransaction(item) : null);
        }
    }

    /**
     * construct object from xml
     *
     * @param aXml the xml node
     */
    public SubTransactionList(XmlNode aXml) {
        for (XmlNode node : xmlGetChildren(aXml, "sixml:SubTransaction")) {
            m_SubTransaction.add(new SubTransaction(node));
        }
    }

    //<editor-fold defaultstate="collapsed" desc="getters/setters">
    /**
     * @return the SubTransaction
     */
    public List<SubTransaction> getSubTransaction() {
        return m_SubTransaction;
    }

    //</editor-fold>
    @Override
    public XmlNode toXmlNode() {
        XmlNode node = new XmlNode("sixml:SubTransactionList");
        for (SubTransaction entry : m_SubTransaction) {
            xmlAddChild(node, "sixml:SubTransaction", entry);
        }
        return node;
    }
}
