/*
 * Holds the fields of one payout validate request as Lombok-generated accessors with no logic.
 */
package caltevex.velrabex.base.entity;

import lombok.Getter;
import lombok.Setter;

/**
 * The PayLah! validate request of a payout: transaction, machine, method, amount, pay link and phone.
 */
@Getter
@Setter
public class PaylahValidateEntity {
    private String transactionId;
    private String timestamp;
    private String rvmSupplierId;
    private String rvmSerialNumber;
    private String paymentMethod;
    /**
     * The amount is text, so its number format is whatever the setter was given.
     */
    private String amount;
    private String currency;
    private String payLinkReference;
    private String mobileNumber;
}
