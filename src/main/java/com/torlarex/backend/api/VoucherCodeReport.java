package com.torlarex.backend.api;

/** The report of one used ticket code: printed or not, for which order, the amount and when. */
public final class VoucherCodeReport {

    public final String code;
    public final boolean printed;
    public final String orderId;
    public final Double amount;
    public final String printTime;
    public final String genType;

    public VoucherCodeReport(String code, boolean printed, String orderId, Double amount,
                             String printTime, String genType) {
        this.code = code;
        this.printed = printed;
        this.orderId = orderId;
        this.amount = amount;
        this.printTime = printTime;
        this.genType = genType;
    }
}
