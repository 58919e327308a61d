/*
 * Amount-adjustment notification in the FinTransaction group, carrying an optional amount,
 * accessibility options, loyalty coupons, a discount and loyalty information. It round-trips
 * through an element named sixml:Notification, so the FunctionGroup and Function attributes, not
 * the element name, tell it apart from the other notification types. The default constructor
 * presets those two attributes, the XML constructor takes them only from the node, and the copy
 * constructor rebuilds every nested object. The nested Factory builds an instance from a parsed
 * node.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

public class Notification_AmtAdjustment  extends SixmlMessage {
    private String m_FunctionGroup = null;
    private String m_Function = null;
    private Amount m_Amount = null;
    private AccessibilityOptionList m_AccessibilityOptionList = null;
    private LoyaltyCouponList m_LoyaltyCouponList = null;
    private AmountDiscount m_AmountDiscount = null;
    private LoyaltyInformationList m_LoyaltyInformationList = null;

    /**
     * Presets the identifying pair so a message built in code serialises as
     * FinTransaction/AmtAdjustment without further setup.
     */
    public Notification_AmtAdjustment() {
        setFunctionGroup("FinTransaction");
        setFunction("AmtAdjustment");
    }

    public Notification_AmtAdjustment(Notification_AmtAdjustment o) {
        super(o);
        this.m_FunctionGroup = o.m_FunctionGroup;
        this.m_Function = o.m_Function;
        // Each nested object is rebuilt through its own copy constructor instead of sharing the
        // reference; null fields stay null.
        this.m_Amount = o.m_Amount != null ? new Amount(o.m_Amount) : null;
        this.m_AccessibilityOptionList = o.m_AccessibilityOptionList != null ? new AccessibilityOptionList(o.m_AccessibilityOptionList) : null;
        this.m_LoyaltyCouponList = o.m_LoyaltyCouponList != null ? new LoyaltyCouponList(o.m_LoyaltyCouponList) : null;
        this.m_AmountDiscount = o.m_AmountDiscount != null ? new AmountDiscount(o.m_AmountDiscount) : null;
        this.m_LoyaltyInformationList = o.m_LoyaltyInformationList != null ? new LoyaltyInformationList(o.m_LoyaltyInformationList) : null;
    }

    /**
     * Attributes missing from the node leave FunctionGroup and Function null, not the defaults,
     * and toXmlNode then omits them. Each child element is optional and parsed only when present.
     */
    public Notification_AmtAdjustment(XmlNode node) {
        if (xmlHasAttribute(node, "FunctionGroup")) this.m_FunctionGroup = xmlGetAttribute(node, "FunctionGroup");
        if (xmlHasAttribute(node, "Function")) this.m_Function = xmlGetAttribute(node, "Function");
        if (xmlHasChild(node, "sixml:Amount")) this.m_Amount = new Amount(xmlGetChild(node, "sixml:Amount"));
        if (xmlHasChild(node, "sixml:AccessibilityOptionList")) this.m_AccessibilityOptionList = new AccessibilityOptionList(xmlGetChild(node, "sixml:AccessibilityOptionList"));
        if (xmlHasChild(node, "sixml:LoyaltyCouponList")) this.m_LoyaltyCouponList = new LoyaltyCouponList(xmlGetChild(node, "sixml:LoyaltyCouponList"));
        if (xmlHasChild(node, "sixml:AmountDiscount")) this.m_AmountDiscount = new AmountDiscount(xmlGetChild(node, "sixml:AmountDiscount"));
        if (xmlHasChild(node, "sixml:LoyaltyInformationList")) this.m_LoyaltyInformationList = new LoyaltyInformationList(xmlGetChild(node, "sixml:LoyaltyInformationList"));
    }

    public String getFunctionGroup() {
        return this.m_FunctionGroup;
    }
    public void setFunctionGroup(String value) {
        this.m_FunctionGroup = value;
    }

    public String getFunction() {
        return this.m_Function;
    }
    public void setFunction(String value) {
        this.m_Function = value;
    }

    public Amount getAmount() {
        return this.m_Amount;
    }
    public void setAmount(Amount value) {
        this.m_Amount = value;
    }

    public AccessibilityOptionList getAccessibilityOptionList() {
        return this.m_AccessibilityOptionList;
    }
    public void setAccessibilityOptionList(AccessibilityOptionList value) {
        this.m_AccessibilityOptionList = value;
    }

    public LoyaltyCouponList getLoyaltyCouponList() {
        return this.m_LoyaltyCouponList;
    }
    public void setLoyaltyCouponList(LoyaltyCouponList value) {
        this.m_LoyaltyCouponList = value;
    }

    public AmountDiscount getAmountDiscount() {
        return this.m_AmountDiscount;
    }
    public void setAmountDiscount(AmountDiscount value) {
        this.m_AmountDiscount = value;
    }

    public LoyaltyInformationList getLoyaltyInformationList() {
        return this.m_LoyaltyInformationList;
    }
    public void setLoyaltyInformationList(LoyaltyInformationList value) {
        this.m_LoyaltyInformationList = value;
    }

    /**
     * Children are written in a fixed order (amount, accessibility options, coupons, discount,
     * loyalty information), and null ones are skipped.
     */
    public XmlNode toXmlNode() {
        XmlNode node = new XmlNode("sixml:Notification");
        xmlSetAttribute(node, "xmlns:sixml", "http://www.worldline.com/");
        if (this.m_FunctionGroup != null) xmlSetAttribute(node, "FunctionGroup", this.m_FunctionGroup);
        if (this.m_Function != null) xmlSetAttribute(node, "Function", this.m_Function);
        if (this.m_Amount != null) xmlAddChild(node, "sixml:Amount", this.m_Amount);
        if (this.m_AccessibilityOptionList != null) xmlAddChild(node, "sixml:AccessibilityOptionList", this.m_AccessibilityOptionList);
        if (this.m_LoyaltyCouponList != null) xmlAddChild(node, "sixml:LoyaltyCouponList", this.m_LoyaltyCouponList);
        if (this.m_AmountDiscount != null) xmlAddChild(node, "sixml:AmountDiscount", this.m_AmountDiscount);
        if (this.m_LoyaltyInformationList != null) xmlAddChild(node, "sixml:LoyaltyInformationList", this.m_LoyaltyInformationList);
        return node;
    }

    public static class Factory implements SixmlMessageFactories.Factory {
        /**
         * Builds the message through the XML constructor for the node it is given.
         */
        public SixmlMessage createMessage(XmlNode node) {
            return new Notification_AmtAdjustment(node);
        }
    }
}
