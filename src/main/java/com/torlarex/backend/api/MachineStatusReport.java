/*
 * An immutable snapshot filled through the nested Builder: setters store values in the builder's
 * private fields, and build() hands the builder to the private constructor, which copies every
 * value, replaces a missing availability or phase with a default and wraps copies of both lists as
 * unmodifiable. toBuilder() runs the other way, loading every value of a finished report into a
 * fresh builder so a caller can change a few and build a new report while the old one stays as it
 * was. A builder is mutable and can build many reports; each report is fixed.
 */
package com.torlarex.backend.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What the app knows about itself, gathered once.
 *
 * <p>Optional values are carried as {@code null}.
 */
public final class MachineStatusReport {

    public enum Availability { ACCEPTING, NOT_ACCEPTING, BIN_FULL, PAPER_OUT }

    public enum Phase { IDLE, PROCESSING, FINISHING }

    /**
     * Zero when timestamp() was never called, since the builder's long starts at zero.
     */
    public final long timestamp;
    /** {@link Availability#NOT_ACCEPTING} when none was set. */
    public final Availability availability;
    /**
     * Unmodifiable copy taken at build time; empty when faults() was never called.
     */
    public final List<FaultReport> faults;

    public final String appVersion;
    public final String firmwareVersion;
    public final String scanBoardAFirmware;
    public final String scanBoardBFirmware;
    public final String plcVersion;
    public final String plcModel;
    /**
     * Boxed so it can be null, unlike the primitive counters below.
     */
    public final Long freeDiskKb;
    public final Long freeTfKb;

    /**
     * A primitive, so an unset value reads as 0 and cannot be told apart from a real zero.
     */
    public final int voucherIdsLeft;
    /**
     * Both bin fills are null unless binFill() supplied a value.
     */
    public final Integer binFillLeft;
    public final Integer binFillRight;
    public final List<String> recentVoucherIds;

    /** {@link Phase#IDLE} when none was set. */
    public final Phase phase;
    public final String transactionId;
    public final String voucherId;
    /**
     * The three counts are 0 unless transaction() set them.
     */
    public final int bottles;
    public final int cans;
    public final int rejected;
    public final String lastAttempt;
    public final String lastRejectReason;

    private MachineStatusReport(Builder builder) {
        this.timestamp = builder.timestamp;
        this.availability = builder.availability == null ? Availability.NOT_ACCEPTING : builder.availability;
        // Copying before wrapping detaches the report from the builder, whose faults() and
        // recentVoucherIds() clear and refill the same list objects.
        this.faults = Collections.unmodifiableList(new ArrayList<>(builder.faults));
        this.appVersion = builder.appVersion;
        this.firmwareVersion = builder.firmwareVersion;
        this.scanBoardAFirmware = builder.scanBoardAFirmware;
        this.scanBoardBFirmware = builder.scanBoardBFirmware;
        this.plcVersion = builder.plcVersion;
        this.plcModel = builder.plcModel;
        this.freeDiskKb = builder.freeDiskKb;
        this.freeTfKb = builder.freeTfKb;
        this.voucherIdsLeft = builder.voucherIdsLeft;
        this.binFillLeft = builder.binFillLeft;
        this.binFillRight = builder.binFillRight;
        this.recentVoucherIds = Collections.unmodifiableList(new ArrayList<>(builder.recentVoucherIds));
        this.phase = builder.phase == null ? Phase.IDLE : builder.phase;
        this.transactionId = builder.transactionId;
        this.voucherId = builder.voucherId;
        this.bottles = builder.bottles;
        this.cans = builder.cans;
        this.rejected = builder.rejected;
        this.lastAttempt = builder.lastAttempt;
        this.lastRejectReason = builder.lastRejectReason;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** A builder holding every value of this report, to change some of them. */
    public Builder toBuilder() {
        // Copies every field, so build() on an unchanged builder gives an equal report, again with
        // fresh list copies.
        Builder builder = new Builder();
        builder.timestamp = timestamp;
        // Availability and phase are never null on a built report, so the round trip carries the
        // values the constructor chose rather than leaving them unset.
        builder.availability = availability;
        // Appends into the builder's own list, so later edits on the builder never reach this
        // report.
        builder.faults.addAll(faults);
        builder.appVersion = appVersion;
        builder.firmwareVersion = firmwareVersion;
        builder.scanBoardAFirmware = scanBoardAFirmware;
        builder.scanBoardBFirmware = scanBoardBFirmware;
        builder.plcVersion = plcVersion;
        builder.plcModel = plcModel;
        builder.freeDiskKb = freeDiskKb;
        builder.freeTfKb = freeTfKb;
        builder.voucherIdsLeft = voucherIdsLeft;
        builder.binFillLeft = binFillLeft;
        builder.binFillRight = binFillRight;
        builder.recentVoucherIds.addAll(recentVoucherIds);
        builder.phase = phase;
        builder.transactionId = transactionId;
        builder.voucherId = voucherId;
        builder.bottles = bottles;
        builder.cans = cans;
        builder.rejected = rejected;
        builder.lastAttempt = lastAttempt;
        builder.lastRejectReason = lastRejectReason;
        return builder;
    }

    @Override
    public String toString() {
        // Shows only availability, phase and faults; versions, counts and ids are left out.
        return "MachineStatusReport[" + availability + ", " + phase + ", faults " + faults + "]";
    }

    public static final class Builder {
        private long timestamp;
        private Availability availability;
        private final List<FaultReport> faults = new ArrayList<>();

        private String appVersion;
        private String firmwareVersion;
        private String scanBoardAFirmware;
        private String scanBoardBFirmware;
        private String plcVersion;
        private String plcModel;
        // null when nothing was measured
        private Long freeDiskKb;
        private Long freeTfKb;

        private int voucherIdsLeft;
        private Integer binFillLeft;
        private Integer binFillRight;
        private final List<String> recentVoucherIds = new ArrayList<>();

        private Phase phase;
        private String transactionId;
        private String voucherId;
        private int bottles;
        private int cans;
        private int rejected;
        private String lastAttempt;
        private String lastRejectReason;

        public Builder timestamp(long value) { this.timestamp = value; return this; }
        public Builder availability(Availability value) { this.availability = value; return this; }
        /**
         * Replaces rather than appends: two calls keep only the second list; a null list makes
         * addAll throw NullPointerException.
         */
        public Builder faults(List<FaultReport> value) {
            this.faults.clear();
            this.faults.addAll(value);
            return this;
        }

        public Builder appVersion(String value) { this.appVersion = value; return this; }
        public Builder firmwareVersion(String value) { this.firmwareVersion = value; return this; }
        public Builder scanBoardFirmware(String a, String b) {
            this.scanBoardAFirmware = a;
            this.scanBoardBFirmware = b;
            return this;
        }
        public Builder plc(String version, String model) {
            this.plcVersion = version;
            this.plcModel = model;
            return this;
        }
        public Builder freeSpace(Long diskKb, Long tfKb) {
            this.freeDiskKb = diskKb;
            this.freeTfKb = tfKb;
            return this;
        }

        public Builder voucherIdsLeft(int value) { this.voucherIdsLeft = value; return this; }
        public Builder binFill(Integer left, Integer right) {
            this.binFillLeft = left;
            this.binFillRight = right;
            return this;
        }
        /**
         * Same replace semantics as faults(): the list is cleared before the new values are added.
         */
        public Builder recentVoucherIds(List<String> value) {
            this.recentVoucherIds.clear();
            this.recentVoucherIds.addAll(value);
            return this;
        }

        public Builder phase(Phase value) { this.phase = value; return this; }
        /**
         * Also sets voucherId, so the call made last wins: transaction("t1", "v1", 3, 2, 0)
         * followed by voucherId("v2") builds voucher v2, while the reverse order builds v1.
         */
        public Builder transaction(String id, String voucher, int bottles, int cans, int rejected) {
            this.transactionId = id;
            this.voucherId = voucher;
            this.bottles = bottles;
            this.cans = cans;
            this.rejected = rejected;
            return this;
        }
        public Builder voucherId(String value) { this.voucherId = value; return this; }
        public Builder lastAttempt(String text, String reason) {
            this.lastAttempt = text;
            this.lastRejectReason = reason;
            return this;
        }

        /**
         * Can be called repeatedly; each report gets its own list copies and is unaffected by
         * later builder changes.
         */
        public MachineStatusReport build() {
            return new MachineStatusReport(this);
        }
    }
}
