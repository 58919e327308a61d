package com.velneria.timapi;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains information about the value of the card.
 */
public class MobileTopupValue {
    private String issuerName = null;

    private String cardRef = null;

    private TimeDate appExpirationDate = null;

    private List<Amount> amount = new ArrayList<Amount>();

    public MobileTopupValue() {
    }

    /**
     * Copy constructor: each Amount is duplicated with new Amount, so the copy's list can change
     * without affecting the original; the other fields share references.
     */
    public MobileTopupValue(MobileTopupValue original) {
        this.issuerName = original.issuerName;
        this.cardRef = original.cardRef;
        this.appExpirationDate = original.appExpirationDate;
        for (Amount a : original.amount) {
            this.amount.add(new Amount(a));
        }
    }

    /**
     * Issuer name of the card
     *
     * @return The IssuerName
     */
    public String getIssuerName() {
        return issuerName;
    }

    public void setIssuerName(String issuerName) {
        this.issuerName = issuerName;
    }

    /**
     * Reference of the card.
     *
     * @return The CardRef.
     */
    public String getCardRef() {
        return cardRef;
    }

    public void setCardRef(String cardRef) {
        this.cardRef = cardRef;
    }

    /**
     * Application expiration date.
     *
     * @return The AppExpirationDate.
     */
    public TimeDate getAppExpirationDate() {
        return appExpirationDate;
    }

    public void setAppExpirationDate(TimeDate appExpirationDate) {
        this.appExpirationDate = appExpirationDate;
    }

    /**
     * @return The Amount.
     */

    public List<Amount> getAmount() {
        // Returns the live list, so callers add or remove amounts directly on this object.
        return amount;
    }
}
