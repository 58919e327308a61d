/*
 * An immutable basket-item quantity made of an int mantissa, an exponent and a free-text unit. The
 * three are stored as given and never combined here.
 */
package com.velneria.timapi;

/** A quantity of a basket item: value * 10^-exponent in the given unit. */
public class ItemQuantity {

    private final int quantity;
    private final int exponent;
    private final String quantityType;

    public ItemQuantity(int quantity, int exponent, String quantityType) {
        this.quantity = quantity;
        this.exponent = exponent;
        this.quantityType = quantityType;
    }

    public int getQuantity() {
        return quantity;
    }

    public int getExponent() {
        return exponent;
    }

    public String getQuantityType() {
        return quantityType;
    }

}
