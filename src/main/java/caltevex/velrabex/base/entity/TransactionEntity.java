/*
 * Holds the fields of one transaction record (card, currency, masked mobile number, remaining
 * voucher count, status, deposit value, ids, type, timestamp and voucher code) as a mutable bean.
 * It declares no constructor, so instances come from the implicit no-argument constructor and are
 * filled in through the setters.
 */
package caltevex.velrabex.base.entity;

public class TransactionEntity {

    private String cardNumber;
    private String currency;
    private String maskedMobileNumber;
    /**
     * Boxed, so a missing count stays null rather than 0; unboxing it into an int throws
     * NullPointerException when it is unset.
     */
    private Integer remainingVoucherCount;
    private String status;
    /**
     * Primitive double: it reads 0.0 until set and cannot express an absent value, and as binary
     * floating point it may not hold decimal amounts exactly.
     */
    private double totalDepositValue;
    private String transactionId;
    private String transactionType;
    private String txnEzLinkId;
    private String txnRefId;
    /**
     * The timestamp is kept as an unparsed string, so its format is whatever the setter was given.
     */
    private String txnTimestamp;
    private String voucherCode;

    /**
     * Setters store values as given, with no validation or trimming.
     */
    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }
    public void setCurrency(String currency) {
        this.currency = currency;
    }
    public void setMaskedMobileNumber(String maskedMobileNumber) {
        this.maskedMobileNumber = maskedMobileNumber;
    }
    public void setRemainingVoucherCount(Integer remainingVoucherCount) {
        this.remainingVoucherCount = remainingVoucherCount;
    }
    public void setStatus(String status) {
        this.status = status;
    }
    public void setTotalDepositValue(double totalDepositValue) {
        this.totalDepositValue = totalDepositValue;
    }
    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }
    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }
    public void setTxnEzLinkId(String txnEzLinkId) {
        this.txnEzLinkId = txnEzLinkId;
    }
    public void setTxnRefId(String txnRefId) {
        this.txnRefId = txnRefId;
    }
    public void setTxnTimestamp(String txnTimestamp) {
        this.txnTimestamp = txnTimestamp;
    }
    public void setVoucherCode(String voucherCode) {
        this.voucherCode = voucherCode;
    }


    public String getTransactionType() {
        return transactionType;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public double getTotalDepositValue() {
        return totalDepositValue;
    }

    public String getStatus() {
        return status;
    }

    public String getTxnTimestamp() {
        return txnTimestamp;
    }

    public String getCurrency() {
        return currency;
    }

    public String getVoucherCode() {
        return voucherCode;
    }

    public Integer getRemainingVoucherCount() {
        return remainingVoucherCount;
    }

    public String getMaskedMobileNumber() {
        return maskedMobileNumber;
    }

    public String getTxnRefId() {
        return txnRefId;
    }

    public String getTxnEzLinkId() {
        return txnEzLinkId;
    }

    public String getCardNumber() {
        return cardNumber;
    }

}
