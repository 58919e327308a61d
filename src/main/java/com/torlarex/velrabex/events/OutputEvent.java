/*
 * Defines the output event types as nested classes inside a holder that cannot be instantiated,
 * and each type implements Event. Each type copies its constructor arguments into public final
 * fields and prints a compact one-line toString. TallyChanged and DisplayStatusChanged define
 * field-based equals and hashCode. AttemptChanged compares two instances through their toString
 * text. Several types also take an optional Data Matrix code: their shorter constructors pass null
 * for it, and toString leaves it out when it is null.
 */
package com.torlarex.velrabex.events;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Outputs — what the outside world has to show the customer or to know.
 */
public final class OutputEvent {

    /**
     * The private constructor blocks instances, so the class only serves as a namespace for the
     * nested event types.
     */
    private OutputEvent() {
    }

    /**
     * A deposit attempt changed: its codes, the expected and measured values,
     * and the outcome.
     *
     * <p>On a reject {@link #outcome} is {@code REJECTED} and {@link #rejectReason}
     * says which rule failed.
     */
    public static final class AttemptChanged implements Event {
        public final int number;
        public final String barcode;
        /** The Data Matrix code, or {@code null} when there was none. */
        public final String dmCode;
        /** Whether the barcode is known; {@code null} when not checked. */
        public final Boolean barcodeKnown;
        /**
         * The attempt state is free text, taken as given and printed between the known flag and
         * the weight block.
         */
        public final String state;
        public final int minWeightGrams;
        public final int maxWeightGrams;
        /**
         * The measured values are boxed Integers, so they can be null while the expected min and
         * max are plain ints; toString prints a null value as the text null.
         */
        public final Integer weightGrams;
        public final int minLengthMm;
        public final int maxLengthMm;
        public final Integer lengthMm;
        public final int minHeightMm;
        public final int maxHeightMm;
        public final Integer heightMm;
        /** The ± size tolerance in mm. */
        public final int sizeToleranceMm;
        /**
         * toString prints the expected material before the observed one as expected=observed,
         * followed by the metal frequency after a slash.
         */
        public final Material expectedMaterial;
        public final Material observedMaterial;
        public final Integer metalFrequency;
        public final String stopPosition;
        public final Boolean stopPositionOk;
        public final Outcome outcome;
        public final RejectReason rejectReason;
        public final String rejectDetail;

        /**
         * All 23 arguments are positional with no checks, and long runs share a type. The order
         * is: weight min, max, measured; length min, max, measured; height min, max, measured;
         * then the tolerance. A swap among these still compiles.
         */
        public AttemptChanged(int number, String barcode, String dmCode, Boolean barcodeKnown, String state,
                              int minWeightGrams, int maxWeightGrams, Integer weightGrams,
                              int minLengthMm, int maxLengthMm, Integer lengthMm,
                              int minHeightMm, int maxHeightMm, Integer heightMm, int sizeToleranceMm,
                              Material expectedMaterial, Material observedMaterial,
                              Integer metalFrequency, String stopPosition, Boolean stopPositionOk,
                              Outcome outcome, RejectReason rejectReason, String rejectDetail) {
            this.number = number;
            this.barcode = barcode;
            this.dmCode = dmCode;
            this.barcodeKnown = barcodeKnown;
            this.state = state;
            this.minWeightGrams = minWeightGrams;
            this.maxWeightGrams = maxWeightGrams;
            this.weightGrams = weightGrams;
            this.minLengthMm = minLengthMm;
            this.maxLengthMm = maxLengthMm;
            this.lengthMm = lengthMm;
            this.minHeightMm = minHeightMm;
            this.maxHeightMm = maxHeightMm;
            this.heightMm = heightMm;
            this.sizeToleranceMm = sizeToleranceMm;
            this.expectedMaterial = expectedMaterial;
            this.observedMaterial = observedMaterial;
            this.metalFrequency = metalFrequency;
            this.stopPosition = stopPosition;
            this.stopPositionOk = stopPositionOk;
            this.outcome = outcome;
            this.rejectReason = rejectReason;
            this.rejectDetail = rejectDetail;
        }

        /** Whether {@code other} renders to the same text as this attempt. */
        public boolean sameAs(AttemptChanged other) {
            // The comparison runs on the full rendered text, so it covers every field that
            // toString prints. rejectDetail only counts when rejectReason is non-null, because
            // toString drops the detail otherwise. A null other gives false.
            return other != null && toString().equals(other.toString());
        }

        /** Accepted, rejected, or still being measured — see {@link #outcome}. */
        public enum Outcome {PENDING, ACCEPTED, REJECTED}

        @Override
        public String toString() {
            // Example: attempt 3, barcode 123, no DM code, known true, state WEIGH, weight 20-40
            // measured 31, length 100-120 measured 110, height 60-80 unmeasured, tolerance 2. This
            // prints AttemptChanged[#3 123 known=true WEIGH w20-40=31 h100-120=110 d60-80=null±2
            // ...]. The h block shows the length fields and the d block shows the height fields.
            return "AttemptChanged[#" + number + " " + barcode
                    + (dmCode == null ? "" : " dm=" + dmCode)
                    + " known=" + barcodeKnown
                    + " " + state
                    + " w" + minWeightGrams + "-" + maxWeightGrams + "=" + weightGrams
                    + " h" + minLengthMm + "-" + maxLengthMm + "=" + lengthMm
                    + " d" + minHeightMm + "-" + maxHeightMm + "=" + heightMm + "\u00b1" + sizeToleranceMm
                    + " " + expectedMaterial + "=" + observedMaterial + "/" + metalFrequency
                    + " stop=" + stopPosition + "/" + stopPositionOk
                    + " " + outcome + (rejectReason != null ? " " + rejectReason + " " + rejectDetail : "") + "]";
        }
    }

    /** The cleaning ended — finished its steps, or was cancelled. */
    public static final class CleaningEnded implements Event {
        /**
         * true prints completed, false prints cancelled.
         */
        public final boolean completed;

        public CleaningEnded(boolean completed) {
            this.completed = completed;
        }

        @Override
        public String toString() {
            return "CleaningEnded[" + (completed ? "completed" : "cancelled") + "]";
        }
    }

    /**
     * Show a cleaning step — its number, the total step count, the media to
     * play, and when this step ends.
     */
    public static final class CleaningStepShown implements Event {
        public final int step;
        public final int steps;
        public final String mediaUrl;
        /**
         * A point in time in milliseconds rather than a length of time. toString leaves it out,
         * and mediaUrl too.
         */
        public final long endsAtMillis;

        public CleaningStepShown(int step, int steps, String mediaUrl, long endsAtMillis) {
            this.step = step;
            this.steps = steps;
            this.mediaUrl = mediaUrl;
            this.endsAtMillis = endsAtMillis;
        }

        @Override
        public String toString() {
            return "CleaningStepShown[" + step + "/" + steps + "]";
        }
    }

    /**
     * The running tally changed: bottles and cans accepted, containers returned,
     * and the total deposit.
     */
    public static final class TallyChanged implements Event {
        public final int bottles;
        public final int cans;
        /** Containers returned. */
        public final int returned;
        /**
         * A double, so the amount keeps floating-point rounding. toString prints it with Double's
         * default text form.
         */
        public final double totalDeposit;

        public TallyChanged(int bottles, int cans, int returned, double totalDeposit) {
            this.bottles = bottles;
            this.cans = cans;
            this.returned = returned;
            this.totalDeposit = totalDeposit;
        }

        /**
         * Returned containers are not counted. Example: 4 bottles, 2 cans and 1 returned give 6.
         */
        public int accepted() {
            return bottles + cans;
        }

        // Value equality.
        @Override
        public boolean equals(Object o) {
            // instanceof is false for null and for other types. The class is final, so no subclass
            // can make equals asymmetric.
            if (!(o instanceof TallyChanged)) {
                return false;
            }
            TallyChanged other = (TallyChanged) o;
            // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==.
            // This matches Double.hashCode, so equal tallies hash alike.
            return bottles == other.bottles && cans == other.cans
                    && returned == other.returned
                    && Double.compare(totalDeposit, other.totalDeposit) == 0;
        }

        @Override
        public int hashCode() {
            // The same fields as equals, folded with factor 31. Example: bottles 1, cans 2,
            // returned 3, total 0.0 gives ((1*31+2)*31+3)*31 + 0 = 31806. Int overflow on large
            // counts just wraps.
            return ((bottles * 31 + cans) * 31 + returned) * 31 + Double.hashCode(totalDeposit);
        }

        @Override
        public String toString() {
            return "TallyChanged[" + bottles + " bottle(s), " + cans + " can(s), "
                    + returned + " returned, " + totalDeposit + "]";
        }
    }

    /**
     * A payout is requested — the {@link TallyChanged} quantities plus which
     * {@code kind} of settlement to perform.
     */
    public static final class PayoutRequested implements Event {
        /**
         * The fields repeat TallyChanged's quantities, but unlike TallyChanged this class does not
         * override equals or hashCode.
         */
        public final PayoutKind kind;
        public final int bottles;
        public final int cans;
        public final int returned;
        public final double totalDeposit;
        /** The individual payments collected; empty when none were given. */
        public final List<PaymentRecord> payments;

        public PayoutRequested(PayoutKind kind, int bottles, int cans, int returned, double totalDeposit) {
            // Passing null makes the full constructor store an empty list.
            this(kind, bottles, cans, returned, totalDeposit, null);
        }

        public PayoutRequested(PayoutKind kind, int bottles, int cans, int returned, double totalDeposit,
                               List<PaymentRecord> payments) {
            this.kind = kind;
            this.bottles = bottles;
            this.cans = cans;
            this.returned = returned;
            this.totalDeposit = totalDeposit;
            // A non-null list is stored as the same object, not copied, so later changes the
            // caller makes to it show through this field. Only the null case becomes an immutable
            // empty list.
            this.payments = payments == null ? Collections.emptyList() : payments;
        }

        @Override
        public String toString() {
            // The payments list is not printed.
            return "PayoutRequested[" + kind + " " + bottles + " bottle(s), " + cans + " can(s), "
                    + returned + " returned, " + totalDeposit + "]";
        }
    }

    /** A barcode should be looked up. */
    public static final class BarcodeLookupRequested implements Event {
        public final String barcode;
        /** The Data Matrix code, or {@code null} when there was none. */
        public final String dmCode;

        public BarcodeLookupRequested(String barcode) {
            // dmCode stays null, so toString omits the dm= part.
            this(barcode, null);
        }

        public BarcodeLookupRequested(String barcode, String dmCode) {
            this.barcode = barcode;
            this.dmCode = dmCode;
        }

        @Override
        public String toString() {
            return "BarcodeLookupRequested[" + barcode + (dmCode == null ? "" : " dm=" + dmCode) + "]";
        }
    }

    /** A container was accepted, with the accepted container's data. */
    public static final class ContainerAccepted implements Event {
        public final String barcode;
        /** The Data Matrix code, or {@code null} when there was none. */
        public final String dmCode;
        public final int weightGrams;
        public final Material material;
        public final double depositFee;

        public ContainerAccepted(String barcode, int weightGrams, Material material) {
            // This form leaves dmCode null and sets depositFee to 0.
            this(barcode, null, weightGrams, material, 0);
        }

        public ContainerAccepted(String barcode, int weightGrams, Material material, double depositFee) {
            // The Data Matrix code is left null here.
            this(barcode, null, weightGrams, material, depositFee);
        }

        public ContainerAccepted(String barcode, String dmCode, int weightGrams, Material material,
                                 double depositFee) {
            this.barcode = barcode;
            this.dmCode = dmCode;
            this.weightGrams = weightGrams;
            this.material = material;
            this.depositFee = depositFee;
        }

        @Override
        public String toString() {
            return "ContainerAccepted[" + barcode + (dmCode == null ? "" : " dm=" + dmCode) + " "
                    + weightGrams + "g " + material + " " + depositFee + "]";
        }
    }

    /** A container was rejected — carries the {@link RejectReason}. */
    public static final class ContainerRejected implements Event {
        public final String barcode;
        /** The Data Matrix code, or {@code null} when there was none. */
        public final String dmCode;
        public final RejectReason reason;

        public ContainerRejected(String barcode, RejectReason reason) {
            // The Data Matrix code is null here, so toString prints only the barcode and reason.
            this(barcode, null, reason);
        }

        public ContainerRejected(String barcode, String dmCode, RejectReason reason) {
            this.barcode = barcode;
            this.dmCode = dmCode;
            this.reason = reason;
        }

        @Override
        public String toString() {
            return "ContainerRejected[" + barcode + (dmCode == null ? "" : " dm=" + dmCode) + " " + reason + "]";
        }
    }

    /** The customer screen was switched on or off. */
    public static final class ScreenSwitched implements Event {
        public final boolean on;

        public ScreenSwitched(boolean on) {
            this.on = on;
        }

        @Override
        public String toString() {
            return "ScreenSwitched[" + (on ? "on" : "off") + "]";
        }
    }

    /** A seal code was scanned. */
    public static final class SealCodeScanned implements Event {
        public final String value;

        public SealCodeScanned(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return "SealCodeScanned[" + value + "]";
        }
    }

    /** The seal dialog opened, offering the given bag sizes. */
    public static final class SealDialogOpened implements Event {
        public final List<String> bagSizes;

        public SealDialogOpened(List<String> bagSizes) {
            // The sizes are copied and then wrapped read-only, so the caller's list can change
            // without affecting this event. A null argument throws NullPointerException from the
            // ArrayList copy.
            this.bagSizes = Collections.unmodifiableList(new ArrayList<>(bagSizes));
        }

        @Override
        public String toString() {
            // List's own toString supplies the brackets, e.g. SealDialogOpened[S, M].
            return "SealDialogOpened" + bagSizes;
        }
    }

    /** The seal dialog closed. */
    public static final class SealDialogClosed implements Event {
        public final String sealNumber;

        public SealDialogClosed(String sealNumber) {
            this.sealNumber = sealNumber;
        }

        @Override
        public String toString() {
            return "SealDialogClosed[" + sealNumber + "]";
        }
    }

    /** An extra container was returned, with the reason. */
    public static final class ExtraContainerReturned implements Event {
        public final String reason;

        public ExtraContainerReturned(String reason) {
            this.reason = reason;
        }

        @Override
        public String toString() {
            return "ExtraContainerReturned[" + reason + "]";
        }
    }

    /**
     * Two reads named different codes: {@link #held} is the code in hand and
     * {@link #alsoRead} is the conflicting one.
     */
    public static final class ScanConflict implements Event {
        public final String held;
        public final String alsoRead;
        /**
         * Unlike the String dmCode fields elsewhere, this is a flag saying the two codes were Data
         * Matrix codes. toString then adds the prefix DM.
         */
        public final boolean dmCode;

        public ScanConflict(String held, String alsoRead, boolean dmCode) {
            this.held = held;
            this.alsoRead = alsoRead;
            this.dmCode = dmCode;
        }

        @Override
        public String toString() {
            return "ScanConflict[" + (dmCode ? "DM " : "") + held + " vs " + alsoRead + "]";
        }
    }

    /**
     * What the customer screen shows: the status, a reject reason, the readiness
     * problems and the progress of the startup check.
     */
    public static final class DisplayStatusChanged implements Event {
        public final Status status;
        public final RejectReason rejectReason;
        public final String rejectDetail;
        public final List<ReadinessItem> problems;
        public final int checked;
        public final int toCheck;
        public final String checking;

        public DisplayStatusChanged(Status status, RejectReason rejectReason, String rejectDetail,
                                    List<ReadinessItem> problems, int checked, int toCheck, String checking) {
            this.status = status;
            this.rejectReason = rejectReason;
            this.rejectDetail = rejectDetail;
            // Null becomes an empty list, and any other list is copied and made read-only.
            // problems is therefore never null, which ids, equals and toString depend on when they
            // iterate it.
            this.problems = Collections.unmodifiableList(new ArrayList<ReadinessItem>(
                    problems == null ? Collections.<ReadinessItem>emptyList() : problems));
            this.checked = checked;
            this.toCheck = toCheck;
            this.checking = checking;
        }

        /** The tone the status is shown in. */
        public Tone tone() {
            // RETURNED, MAINTENANCE, DISABLED, DOORWAY_BLOCKED and OUT_OF_ORDER fall to the
            // default and give STOP, as would any status added later but not listed here. A null
            // status makes the enum switch throw NullPointerException.
            switch (status) {
                case WELCOME:
                case READY:
                case FINISHED:
                    return Tone.GO;
                case STARTING:
                case PROCESSING:
                case PRINTING:
                    return Tone.BUSY;
                default:
                    return Tone.STOP;
            }
        }

        // Value equality; problems compare by id and detail.
        @Override
        public boolean equals(Object o) {
            if (!(o instanceof DisplayStatusChanged)) {
                return false;
            }
            DisplayStatusChanged other = (DisplayStatusChanged) o;
            // Problems compare only by their id=detail strings, in order. Items that differ just
            // in label or ready flag are therefore equal.
            return status == other.status && rejectReason == other.rejectReason
                    && Objects.equals(rejectDetail, other.rejectDetail)
                    && Objects.equals(ids(problems), ids(other.problems))
                    && checked == other.checked && toCheck == other.toCheck
                    && Objects.equals(checking, other.checking);
        }

        @Override
        public int hashCode() {
            // It hashes the same fields and the same id=detail list that equals compares, so equal
            // events give equal hash codes.
            return Objects.hash(status, rejectReason, rejectDetail, ids(problems), checked, toCheck, checking);
        }

        /**
         * Each entry is id and detail joined by an equals sign. A null detail becomes the text
         * null, so id "bin" with no detail yields bin=null.
         */
        private static List<String> ids(List<ReadinessItem> items) {
            List<String> ids = new ArrayList<>();
            for (ReadinessItem item : items) {
                ids.add(item.id + "=" + item.detail);
            }
            return ids;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder("DisplayStatusChanged[").append(status);
            // rejectDetail and checking never appear in the text, even though equals compares
            // them.
            if (rejectReason != null) {
                builder.append(' ').append(rejectReason);
            }
            if (!problems.isEmpty()) {
                builder.append(' ').append(ids(problems));
            }
            // Progress is shown only while starting and only when the total is positive. Example:
            // STARTING with 2 of 5 checked prints DisplayStatusChanged[STARTING 2/5].
            if (status == Status.STARTING && toCheck > 0) {
                builder.append(' ').append(checked).append('/').append(toCheck);
            }
            return builder.append(']').toString();
        }

        public enum Status {
            STARTING,
            WELCOME,
            READY,
            PROCESSING,
            RETURNED,
            FINISHED,
            PRINTING,
            MAINTENANCE,
            DISABLED,
            DOORWAY_BLOCKED,
            OUT_OF_ORDER
        }

        public enum Tone {GO, BUSY, STOP}
    }

    /** The state changed. */
    public static final class StateChanged implements Event {
        public final String from;
        public final String to;

        public StateChanged(String from, String to) {
            this.from = from;
            this.to = to;
        }

        @Override
        public String toString() {
            return "StateChanged[" + from + " -> " + to + "]";
        }
    }

    /** The doorway became blocked or clear, and how long it was blocked. */
    public static final class DoorBlocked implements Event {
        public final boolean blocked;
        /**
         * The duration is printed whether the event reports blocked or clear.
         */
        public final long millisBlocked;

        public DoorBlocked(boolean blocked, long millisBlocked) {
            this.blocked = blocked;
            this.millisBlocked = millisBlocked;
        }

        @Override
        public String toString() {
            return "DoorBlocked[" + (blocked ? "blocked" : "clear") + " after " + millisBlocked + "ms]";
        }
    }

    /** The deposit ended, with its cause. */
    public static final class DepositEnded implements Event {
        public final String cause;

        public DepositEnded(String cause) {
            this.cause = cause;
        }

        @Override
        public String toString() {
            return "DepositEnded[" + cause + "]";
        }
    }

    /** The machine is ready for the next container. */
    public static final class ReadyForNextContainer implements Event {
        /**
         * With no fields and no equals override, two instances compare equal only when they are
         * the same object.
         */
        @Override
        public String toString() {
            return "ReadyForNextContainer";
        }
    }
}
