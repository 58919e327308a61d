/*
 * Maps a sixml:LoyaltyItem element made of two optional string attributes, ItemId and
 * ProdDescription, and up to six optional child elements, each held as its own container type. The
 * XmlNode constructor reads each child only if it is present and passes it to that type's XmlNode
 * constructor. The copy constructor deep-copies every non-null child through its copy constructor,
 * and toXmlNode asks each child to serialize itself under a fixed element name. Coupon and
 * discount lists are parsed and copied recursively through LoyaltyCouponList and
 * LoyaltyDiscountList.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

/**
 * sixml:LoyaltyItem element.
 */
public class LoyaltyItem extends SixmlContainer {

    /**
     * Both string fields are null when the attribute is absent, and they are written back only
     * when non-null.
     */
    private String m_ItemId = null;

    private String m_ProdDescription = null;

    /**
     * Each child field is null when the element is missing from the source node.
     */
    private Amount m_Amount = null;

    private AmountTotal m_AmountTotal = null;

    private ItemQuantity m_ItemQuantity = null;

    private DisplayProductInfo m_DisplayProductInfo = null;

    private LoyaltyCouponList m_LoyaltyCouponList = null;

    private LoyaltyDiscountList m_LoyaltyDiscountList = null;

    public LoyaltyItem() {
        super();
    }

    public LoyaltyItem(final LoyaltyItem other) {
        super(other);
        this.m_ItemId = other.m_ItemId;
        this.m_ProdDescription = other.m_ProdDescription;
        // Each child goes through its own copy constructor, so the new item shares no child object
        // with other, and null stays null. For example, a coupon list with two coupons yields a
        // new list holding two new LoyaltyCoupon objects.
        this.m_Amount = other.m_Amount != null ? new Amount(other.m_Amount) : null;
        this.m_AmountTotal = other.m_AmountTotal != null ? new AmountTotal(other.m_AmountTotal) : null;
        this.m_ItemQuantity = other.m_ItemQuantity != null ? new ItemQuantity(other.m_ItemQuantity) : null;
        this.m_DisplayProductInfo = other.m_DisplayProductInfo != null ? new DisplayProductInfo(other.m_DisplayProductInfo) : null;
        this.m_LoyaltyCouponList = other.m_LoyaltyCouponList != null ? new LoyaltyCouponList(other.m_LoyaltyCouponList) : null;
        this.m_LoyaltyDiscountList = other.m_LoyaltyDiscountList != null ? new LoyaltyDiscountList(other.m_LoyaltyDiscountList) : null;
    }

    public LoyaltyItem(final XmlNode node) {
        super();
        if (xmlHasAttribute(node, "ItemId"))
            this.m_ItemId = xmlGetAttribute(node, "ItemId");
        if (xmlHasAttribute(node, "ProdDescription"))
            this.m_ProdDescription = xmlGetAttribute(node, "ProdDescription");
        // xmlHasChild guards each lookup, so a missing child leaves the field null instead of
        // reaching a child constructor.
        if (xmlHasChild(node, "sixml:Amount"))
            this.m_Amount = new Amount(xmlGetChild(node, "sixml:Amount"));
        if (xmlHasChild(node, "sixml:AmountTotal"))
            this.m_AmountTotal = new AmountTotal(xmlGetChild(node, "sixml:AmountTotal"));
        if (xmlHasChild(node, "sixml:ItemQuantity"))
            this.m_ItemQuantity = new ItemQuantity(xmlGetChild(node, "sixml:ItemQuantity"));
        if (xmlHasChild(node, "sixml:DisplayProductInfo"))
            this.m_DisplayProductInfo = new DisplayProductInfo(xmlGetChild(node, "sixml:DisplayProductInfo"));
        // Parsing this list builds one LoyaltyCoupon per sixml:LoyaltyCoupon child, so a
        // NumberFormatException in any coupon aborts construction of the whole item.
        if (xmlHasChild(node, "sixml:LoyaltyCouponList"))
            this.m_LoyaltyCouponList = new LoyaltyCouponList(xmlGetChild(node, "sixml:LoyaltyCouponList"));
        if (xmlHasChild(node, "sixml:LoyaltyDiscountList"))
            this.m_LoyaltyDiscountList = new LoyaltyDiscountList(xmlGetChild(node, "sixml:LoyaltyDiscountList"));
    }

    public String getItemId() {
        return this.m_ItemId;
    }

    public void setItemId(final String value) {
        this.m_ItemId = value;
    }

    public String getProdDescription() {
        return this.m_ProdDescription;
    }

    public void setProdDescription(final String value) {
        this.m_ProdDescription = value;
    }

    public Amount getAmount() {
        return this.m_Amount;
    }

    /**
     * Setters store the given object itself, so later changes to it show in this item's output.
     */
    public void setAmount(final Amount value) {
        this.m_Amount = value;
    }

    public AmountTotal getAmountTotal() {
        return this.m_AmountTotal;
    }

    public void setAmountTotal(final AmountTotal value) {
        this.m_AmountTotal = value;
    }

    public ItemQuantity getItemQuantity() {
        return this.m_ItemQuantity;
    }

    public void setItemQuantity(final ItemQuantity value) {
        this.m_ItemQuantity = value;
    }

    public DisplayProductInfo getDisplayProductInfo() {
        return this.m_DisplayProductInfo;
    }

    public void setDisplayProductInfo(final DisplayProductInfo value) {
        this.m_DisplayProductInfo = value;
    }

    public LoyaltyCouponList getLoyaltyCouponList() {
        return this.m_LoyaltyCouponList;
    }

    public void setLoyaltyCouponList(final LoyaltyCouponList value) {
        this.m_LoyaltyCouponList = value;
    }

    public LoyaltyDiscountList getLoyaltyDiscountList() {
        return this.m_LoyaltyDiscountList;
    }

    public void setLoyaltyDiscountList(final LoyaltyDiscountList value) {
        this.m_LoyaltyDiscountList = value;
    }

    @Override
    public XmlNode toXmlNode() {
        final XmlNode node = new XmlNode("sixml:LoyaltyItem");
        if (this.m_ItemId != null)
            xmlSetAttribute(node, "ItemId", this.m_ItemId);
        if (this.m_ProdDescription != null)
            xmlSetAttribute(node, "ProdDescription", this.m_ProdDescription);
        // Children are added in this fixed order whatever their order in the parsed node, and null
        // fields are passed to xmlAddChild as they are.
        xmlAddChild(node, "sixml:Amount", this.m_Amount);
        xmlAddChild(node, "sixml:AmountTotal", this.m_AmountTotal);
        xmlAddChild(node, "sixml:ItemQuantity", this.m_ItemQuantity);
        xmlAddChild(node, "sixml:DisplayProductInfo", this.m_DisplayProductInfo);
        xmlAddChild(node, "sixml:LoyaltyCouponList", this.m_LoyaltyCouponList);
        xmlAddChild(node, "sixml:LoyaltyDiscountList", this.m_LoyaltyDiscountList);
        return node;
    }
}
