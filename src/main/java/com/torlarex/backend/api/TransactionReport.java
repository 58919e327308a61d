package com.torlarex.backend.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * One finished deposit as the backends are told of it: when it ran, what was counted, each
 * container's decision, how it was paid out and the payments made for it.
 */
public final class TransactionReport {

    /** How the deposit was paid out. */
    public enum Payout {
        NONE,
        VOUCHER,
        DONATION,
        CARD,
        PAYMENT
    }

    /** One payment made for the deposit (e.g. PayLah, EZ-Link). */
    public static final class Payment {
        public final String method;
        public final String status;
        public final String transactionId;
        public final double amount;
        public final long at;
        public final Map<String, String> details;

        public Payment(String method, String status, String transactionId, double amount, long at,
                       Map<String, String> details) {
            this.method = method;
            this.status = status;
            this.transactionId = transactionId;
            this.amount = amount;
            this.at = at;
            this.details = details;
        }
    }

    public final String transactionId;
    public final long startedAt;
    public final long endedAt;
    public final Payout payout;
    public final String voucherId;
    public final double amount;
    public final int bottles;
    public final int cans;
    public final int rejected;
    public final List<ContainerReport> containers;
    public final List<Payment> payments;

    public TransactionReport(String transactionId, long startedAt, long endedAt, Payout payout,
                             String voucherId, double amount, int bottles, int cans, int rejected,
                             List<ContainerReport> containers) {
        this(transactionId, startedAt, endedAt, payout, voucherId, amount, bottles, cans, rejected,
                containers, null);
    }

    public TransactionReport(String transactionId, long startedAt, long endedAt, Payout payout,
                             String voucherId, double amount, int bottles, int cans, int rejected,
                             List<ContainerReport> containers, List<Payment> payments) {
        this.transactionId = transactionId;
        this.startedAt = startedAt;
        this.endedAt = endedAt;
        this.payout = payout == null ? Payout.NONE : payout;
        this.voucherId = voucherId;
        this.amount = amount;
        this.bottles = bottles;
        this.cans = cans;
        this.rejected = rejected;
        this.containers = Collections.unmodifiableList(new ArrayList<>(
                containers == null ? Collections.<ContainerReport>emptyList() : containers));
        this.payments = payments == null ? Collections.<Payment>emptyList()
                : Collections.unmodifiableList(new ArrayList<>(payments));
    }

    /** The accepted containers: bottles and cans. */
    public int accepted() {
        return bottles + cans;
    }

    /** This report with another payout and voucher id. */
    public TransactionReport with(Payout payout, String voucherId) {
        return new TransactionReport(transactionId, startedAt, endedAt, payout, voucherId, amount,
                bottles, cans, rejected, containers, payments);
    }

    @Override
    public String toString() {
        return "transaction " + transactionId + " " + payout + " " + amount + " (" + bottles
                + " bottles, " + cans + " cans, " + rejected + " rejected"
                + (voucherId == null ? "" : ", voucher " + voucherId) + ")";
    }
}
