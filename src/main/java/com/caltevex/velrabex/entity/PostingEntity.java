/*
 * Carries one posting record as a mutable bean: identifiers for the order, serial number and
 * voucher, start, end and receipt times, a status code and type, the voucher amount, counts of
 * accepted and rejected containers with the container list itself, and the payment terminal's
 * response, transaction id, receipt text and printed flag. Setters store values unchecked and
 * getters return exactly what was stored. The object holds no logic and no consistency rules
 * between its fields.
 */
package com.caltevex.velrabex.entity;

import java.util.List;

import caltevex.velrabex.base.entity.Containers;

public class PostingEntity {
    /**
     * Times are held as Long, and this class sets no unit for them; each stays null until its
     * setter is called.
     */
    private Long timestamp;
    private String orderId;
    private String serialNumber;
    private String voucherId;
    private Long transactionStartTime;
    private Long transactionEndTime;
    private Long receiptIssuedTime;
    private Integer transactionStatus;
    /**
     * This is the only field with a starting value, so getVoucherAmount returns 0.0 before any set
     * call while the other getters return null; setVoucherAmount(null) still replaces it with
     * null.
     */
    private Double voucherAmount = 0.0;
    /**
     * The two counts are stored apart from the containers list and are never derived from it, so a
     * caller that changes one must update the other itself.
     */
    private Integer numberOfAcceptedContainers;
    private Integer numberOfRejectedContainers;
    private String transactionType;
    private String paymentTerminalResponse; // The response from the payment terminal.
    private String paymentTerminalTransactionId; // The transaction number from the payment terminal.
    private String paymentReceiptText; // The customer receipt from the payment terminal.
    /**
     * This field is boxed, so it is null until setPaymentReceiptPrinted is called; that setter
     * takes a primitive boolean and so can never store null again.
     */
    private Boolean paymentReceiptPrinted;

    private List<Containers> containers;

    /**
     * Keeps the list reference as given, so changes the caller later makes to that list show
     * through getContainers, and the reverse.
     */
    public void setContainers(List<Containers> containers) {
        this.containers = containers;
    }

    public void setNumberOfAcceptedContainers(Integer numberOfAcceptedContainers) {
        this.numberOfAcceptedContainers = numberOfAcceptedContainers;
    }

    public void setNumberOfRejectedContainers(Integer numberOfRejectedContainers) {
        this.numberOfRejectedContainers = numberOfRejectedContainers;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setPaymentTerminalResponse(String paymentTerminalResponse) {
        this.paymentTerminalResponse = paymentTerminalResponse;
    }

    public void setPaymentTerminalTransactionId(String paymentTerminalTransactionId) {
        this.paymentTerminalTransactionId = paymentTerminalTransactionId;
    }

    public void setReceiptIssuedTime(Long receiptIssuedTime) {
        this.receiptIssuedTime = receiptIssuedTime;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public void setTransactionEndTime(Long transactionEndTime) {
        this.transactionEndTime = transactionEndTime;
    }

    public void setTransactionStartTime(Long transactionStartTime) {
        this.transactionStartTime = transactionStartTime;
    }

    public void setTransactionStatus(Integer transactionStatus) {
        this.transactionStatus = transactionStatus;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    public void setVoucherAmount(Double voucherAmount) {
        this.voucherAmount = voucherAmount;
    }

    public void setVoucherId(String voucherId) {
        this.voucherId = voucherId;
    }


    public Long getTimestamp() {
        return timestamp;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getVoucherId() {
        return voucherId;
    }

    public Long getTransactionStartTime() {
        return transactionStartTime;
    }

    public Long getTransactionEndTime() {
        return transactionEndTime;
    }

    public Long getReceiptIssuedTime() {
        return receiptIssuedTime;
    }

    public Integer getTransactionStatus() {
        return transactionStatus;
    }

    /**
     * Double holds binary fractions, so an amount such as 0.1 is stored approximately, and sums of
     * many amounts can drift slightly.
     */
    public Double getVoucherAmount() {
        return voucherAmount;
    }

    /**
     * The count is returned boxed, so unboxing one that was never set throws NullPointerException.
     */
    public Integer getNumberOfAcceptedContainers() {
        return numberOfAcceptedContainers;
    }

    public Integer getNumberOfRejectedContainers() {
        return numberOfRejectedContainers;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public String getPaymentTerminalResponse() {
        return paymentTerminalResponse;
    }

    public String getPaymentTerminalTransactionId() {
        return paymentTerminalTransactionId;
    }

    public String getPaymentReceiptText() {
        return paymentReceiptText;
    }

    public void setPaymentReceiptText(String paymentReceiptText) {
        this.paymentReceiptText = paymentReceiptText;
    }

    public Boolean getPaymentReceiptPrinted() {
        return paymentReceiptPrinted;
    }

    public void setPaymentReceiptPrinted(boolean paymentReceiptPrinted) {
        this.paymentReceiptPrinted = paymentReceiptPrinted;
    }

    /**
     * Returns the stored reference itself, or null if setContainers was never called.
     */
    public List<Containers> getContainers() {
        return containers;
    }
}
