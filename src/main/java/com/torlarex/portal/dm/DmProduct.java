package com.torlarex.portal.dm;

/**
 * A product as the backend describes it.
 */
public final class DmProduct {

    /** Product id of the container type. */
    public String productId;

    /** Human readable display name (for logging). */
    public String productName;

    public String material;

    /** Material code of the product. */
    public String materialCode;

    /** Container type of this product. */
    public String containerType;

    public String containerCode;

    /** Lower weight limit. */
    public Double weightMin;

    /** Upper weight limit. */
    public Double weightMax;

    /** {@code false} switches the size check off; a missing value counts as {@code true}. */
    public Boolean checkSizes;

    public Double toleranceGrams;

    public Double diameterMin;

    public Double diameterMax;

    public Double heightMin;

    public Double heightMax;

    public Double widthMin;

    public Double widthMax;

    public Double lengthMin;

    public Double lengthMax;

    public Double depositValue;

    /** {@code true} on an accepted product; a missing value counts as not accepted. */
    public Boolean accepted;

    /** Reason given for a product that is not accepted. */
    public String notAcceptedReason;

    public boolean isAccepted() {
        // A null accepted counts as false.
        return Boolean.TRUE.equals(accepted);
    }

    public boolean sizesChecked() {
        // A null checkSizes counts as true, so sizes are checked unless the backend explicitly
        // sends false.
        return !Boolean.FALSE.equals(checkSizes);
    }
}
