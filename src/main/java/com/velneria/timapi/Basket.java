/*
 * A transaction basket: a mutable item list and a loyalty authorisation result that can be changed
 * later.
 */
package com.velneria.timapi;

import java.util.ArrayList;
import java.util.List;

/** The basket of a transaction: its items and the loyalty authorisation result. */
public class Basket {

    private final List<BasketItem> items = new ArrayList<>();
    private String loyaltyAuthResult;

    public Basket() {
    }

    /**
     * The copy has its own list holding the same item objects, so adding or removing items in one
     * basket does not touch the other.
     */
    public Basket(Basket other) {
        this.items.addAll(other.items);
        this.loyaltyAuthResult = other.loyaltyAuthResult;
    }

    /**
     * This returns the live list; callers add items here.
     */
    public List<BasketItem> getItems() {
        return items;
    }

    public String getLoyaltyAuthResult() {
        return loyaltyAuthResult;
    }

    public void setLoyaltyAuthResult(String loyaltyAuthResult) {
        this.loyaltyAuthResult = loyaltyAuthResult;
    }

    @Override
    public String toString() {
        return this.getClass().getCanonicalName() + "(items=" + items + " loyaltyAuthResult=" + loyaltyAuthResult + ")";
    }
}
