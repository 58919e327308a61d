package com.torlarex.backend.api;

/** One ticket code of the pool: the code, the day it is for, its order within the day and how it was made. */
public final class VoucherCode {

    public final String code;
    public final String voucherDate;
    public final Integer seqNo;
    public final String genType;

    public VoucherCode(String code, String voucherDate, Integer seqNo, String genType) {
        this.code = code;
        this.voucherDate = voucherDate;
        this.seqNo = seqNo;
        this.genType = genType;
    }
}
