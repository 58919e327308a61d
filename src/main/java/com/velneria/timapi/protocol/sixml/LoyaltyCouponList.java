/*
 * Holds an ordered list of LoyaltyCoupon objects, built from the node's sixml:LoyaltyCoupon
 * children and written back as children in list order by toXmlNode.
 */
package com.velneria.timapi.protocol.sixml;

import java.util.ArrayList;
import java.util.List;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

/**
 * sixml:LoyaltyCouponList element.
 */
public class LoyaltyCouponList extends SixmlContainer {

    /**
     * The getter returns this same list, so callers add, remove or reorder coupons through it. It
     * starts empty and is never replaced.
     */
    private List<LoyaltyCoupon> m_LoyaltyCoupon = new ArrayList<>();

    public LoyaltyCouponList() {
        super();
    }

    public LoyaltyCouponList(final LoyaltyCouponList other) {
        super(other);
        // Each coupon is copied through its copy constructor, so the two lists share no coupon
        // objects.
        for (LoyaltyCoupon item : other.m_LoyaltyCoupon)
            this.m_LoyaltyCoupon.add(new LoyaltyCoupon(item));
    }

    public LoyaltyCouponList(final XmlNode node) {
        super();
        for (XmlNode item : xmlGetChildren(node, "sixml:LoyaltyCoupon"))
            this.m_LoyaltyCoupon.add(new LoyaltyCoupon(item));
    }

    public List<LoyaltyCoupon> getLoyaltyCoupon() {
        return this.m_LoyaltyCoupon;
    }

    @Override
    public XmlNode toXmlNode() {
        final XmlNode node = new XmlNode("sixml:LoyaltyCouponList");
        for (LoyaltyCoupon item : this.m_LoyaltyCoupon)
            xmlAddChild(node, "sixml:LoyaltyCoupon", item);
        return node;
    }
}
