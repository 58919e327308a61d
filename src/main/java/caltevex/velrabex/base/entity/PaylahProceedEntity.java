/*
 * Holds the fields of one payout proceed request as Lombok-generated accessors with no logic.
 */
package caltevex.velrabex.base.entity;

import lombok.Getter;
import lombok.Setter;

/**
 * The PayLah! proceed request of a payout, once the customer confirmed (or not).
 */
@Getter
@Setter
public class PaylahProceedEntity {
    private String transactionId;
    private String timestamp;
    private String rvmSupplierId;
    private String rvmSerialNumber;
    private String paymentMethod;
    private String amount;
    private String currency;
    /**
     * Boxed, so null means the answer is not set, apart from true and false.
     */
    private Boolean customerConfirmed;
}
