/*
 * Immutable event objects for input from the machine and its surroundings: timers, doors, bins,
 * photo eyes, barcode, DataMatrix and QR scans, vision results, weight and metal readings, fraud
 * verdicts, service state, backend endpoints and payouts. Each nested class implements Event and
 * stores any data in public final fields fixed by its constructor. Several classes have
 * constructors that chain to one full constructor and fill unset fields with zero, null or a
 * default kind. Apart from toString for logging, the only logic is a few boolean summaries and the
 * handling of the payment list, and PhotoEyesChanged is the only class that reads the system
 * clock.
 */
package com.torlarex.velrabex.events;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Events that describe things that come <strong>from the world</strong>: scans, sensor
 * readings, timers and similar.
 */
public final class InputEvent {

    /**
     * Private so the class is never instantiated; it only groups the nested event types.
     */
    private InputEvent() {
    }

    /** A timer fired. */
    public static final class TimerFired implements Event {
        /**
         * Opaque token that tells which timer fired; this class neither creates nor interprets it.
         */
        public final String token;

        public TimerFired(String token) {
            this.token = token;
        }

        @Override
        public String toString() {
            return "TimerFired[" + token + "]";
        }
    }

    /** State of the doors. */
    public static final class DoorsChanged implements Event {
        public final boolean upperClosed;
        public final boolean upperLocked;
        public final boolean lowerClosed;
        public final boolean lowerLocked;
        /**
         * Unlike the upper and lower doors, the back door reports only whether it is closed and
         * has no lock state.
         */
        public final boolean backClosed;

        public DoorsChanged(boolean upperClosed, boolean upperLocked,
                            boolean lowerClosed, boolean lowerLocked, boolean backClosed) {
            this.upperClosed = upperClosed;
            this.upperLocked = upperLocked;
            this.lowerClosed = lowerClosed;
            this.lowerLocked = lowerLocked;
            this.backClosed = backClosed;
        }

        /** True when everything is shut and locked. */
        public boolean allSecured() {
            // All five flags must be true; a single open or unlocked door, such as lowerLocked
            // false with everything else true, makes this false.
            return upperClosed && upperLocked && lowerClosed && lowerLocked && backClosed;
        }

        @Override
        public String toString() {
            // Prints open or unlocked states in capitals; with only upperClosed false this gives
            // DoorsChanged[upper OPEN/locked, lower closed/locked, back closed].
            return "DoorsChanged[upper " + (upperClosed ? "closed" : "OPEN")
                    + "/" + (upperLocked ? "locked" : "UNLOCKED")
                    + ", lower " + (lowerClosed ? "closed" : "OPEN")
                    + "/" + (lowerLocked ? "locked" : "UNLOCKED")
                    + ", back " + (backClosed ? "closed" : "OPEN") + "]";
        }
    }

    /** Fill level of the left and right bins. */
    public static final class BinFillChanged implements Event {
        /**
         * The percentages are carried as given, with no range check; whether a bin counts as full
         * comes from the separate flags, not from these numbers.
         */
        public final int leftPercent;
        public final int rightPercent;
        public final boolean leftFull;
        public final boolean rightFull;

        public BinFillChanged(int leftPercent, int rightPercent, boolean leftFull, boolean rightFull) {
            this.leftPercent = leftPercent;
            this.rightPercent = rightPercent;
            this.leftFull = leftFull;
            this.rightFull = rightFull;
        }

        /** True when either bin is full. */
        public boolean anyFull() {
            // Uses only the full flags, so 100 percent on a side whose full flag is false still
            // counts as not full.
            return leftFull || rightFull;
        }

        @Override
        public String toString() {
            // Left 40 and right 95 with only rightFull set prints BinFillChanged[left 40%, right
            // 95% FULL].
            return "BinFillChanged[left " + leftPercent + "%"
                    + (leftFull ? " FULL" : "")
                    + ", right " + rightPercent + "%"
                    + (rightFull ? " FULL" : "") + "]";
        }
    }

    /** The backend endpoints. */
    public static final class BackendEndpoints implements Event {
        public final String standardUrl;
        /** Null when unknown. */
        public final String thirdPartyUrl;

        public BackendEndpoints(String standardUrl, String thirdPartyUrl) {
            this.standardUrl = standardUrl;
            this.thirdPartyUrl = thirdPartyUrl;
        }

        @Override
        public String toString() {
            // A null third-party URL prints as the text "third party unknown" instead of null.
            return "BackendEndpoints[" + standardUrl + " / "
                    + (thirdPartyUrl == null ? "third party unknown" : thirdPartyUrl) + "]";
        }
    }

    /** The RVM service state changed. */
    public static final class ServiceStateChanged implements Event {
        public enum State { IN_SERVICE, MAINTENANCE, DISABLED }

        public final State state;
        /**
         * Free text naming what caused the change; toString prints it after "by".
         */
        public final String source;

        public ServiceStateChanged(State state, String source) {
            this.state = state;
            this.source = source;
        }

        @Override
        public String toString() {
            return "ServiceStateChanged[" + state + " by " + source + "]";
        }
    }

    /** A payout completed (or failed). */
    public static final class PayoutCompleted implements Event {
        public final PayoutKind kind;
        public final boolean ok;
        /**
         * The problem text is printed only when ok is false, so a successful payout prints
         * PayoutCompleted[<kind> ok] even when problem is set.
         */
        public final String problem;

        public PayoutCompleted(PayoutKind kind, boolean ok, String problem) {
            this.kind = kind;
            this.ok = ok;
            this.problem = problem;
        }

        @Override
        public String toString() {
            return "PayoutCompleted[" + kind + (ok ? " ok" : " failed: " + problem) + "]";
        }
    }

    /** A bin is full. */
    public static final class BinFull implements Event {
        @Override
        public String toString() {
            return "BinFull";
        }
    }

    /** A container passed the door. */
    public static final class ContainerPassedDoor implements Event {
        @Override
        public String toString() {
            return "ContainerPassedDoor";
        }
    }

    /** A belt run finished. */
    public static final class BeltRunFinished implements Event {
    }

    /** Metal sensor reading, as a frequency. */
    public static final class MetalMeasured implements Event {
        /**
         * Frequency from the metal sensor as a plain int; no threshold or material decision is
         * made here.
         */
        public final int frequency;

        public MetalMeasured(int frequency) {
            this.frequency = frequency;
        }

        @Override
        public String toString() {
            return "MetalMeasured[" + frequency + "]";
        }
    }

    /** Result of the fraud check. */
    public static final class FraudVerdict implements Event {
        public enum Kind { CLEAN, HAND, SECOND_CONTAINER, MOVEMENT }

        public final boolean fraud;
        public final String reason;
        public final Kind kind;

        public FraudVerdict(boolean fraud, String reason) {
            // The two-argument form picks the kind from the flag: true becomes MOVEMENT and false
            // becomes CLEAN; to report HAND or SECOND_CONTAINER the kind must be passed
            // explicitly.
            this(fraud, reason, fraud ? Kind.MOVEMENT : Kind.CLEAN);
        }

        /**
         * The constructor does not check that kind agrees with fraud, so fraud false with kind
         * HAND is accepted and toString then prints only "clean".
         */
        public FraudVerdict(boolean fraud, String reason, Kind kind) {
            this.fraud = fraud;
            this.reason = reason;
            this.kind = kind;
        }

        @Override
        public String toString() {
            return "FraudVerdict[" + (fraud ? "FRAUD " + kind + " " + reason : "clean") + "]";
        }
    }

    /** The vision module classified what it sees. */
    public static final class VisionClassified implements Event {
        public final boolean object;
        public final Material material;

        public VisionClassified(boolean object, Material material) {
            this.object = object;
            this.material = material;
        }

        @Override
        public String toString() {
            return "VisionClassified[object=" + object + " " + material + "]";
        }
    }

    /** Progress of an object through the camera view. */
    public static final class VisionProgress implements Event {
        /**
         * Pixel position of the object's right edge, one value per event; no earlier positions are
         * kept here.
         */
        public final int rightEdgePx;

        public VisionProgress(int rightEdgePx) {
            this.rightEdgePx = rightEdgePx;
        }

        @Override
        public String toString() {
            return "VisionProgress[" + rightEdgePx + "px]";
        }
    }

    /** Whether the vision module sees any objects. */
    public static final class VisionScene implements Event {
        public final boolean objectsInView;

        public VisionScene(boolean objectsInView) {
            this.objectsInView = objectsInView;
        }

        @Override
        public String toString() {
            return "VisionScene[" + (objectsInView ? "objects" : "empty") + "]";
        }
    }

    /** Size of an object as measured by the vision module. */
    public static final class VisionSized implements Event {
        public final int lengthMm;
        public final int heightMm;

        public VisionSized(int lengthMm, int heightMm) {
            this.lengthMm = lengthMm;
            this.heightMm = heightMm;
        }

        @Override
        public String toString() {
            // Prints lengthMm after "h" and heightMm after "d", the same letters BarcodeResolved
            // uses for its ranges; 250 by 70 prints VisionSized[h250 d70 mm].
            return "VisionSized[h" + lengthMm + " d" + heightMm + " mm]";
        }
    }

    /** No stable weight was reported in time. */
    public static final class WeightTimedOut implements Event {
        @Override
        public String toString() {
            return "WeightTimedOut";
        }
    }

    /** A stable weight was measured. */
    public static final class WeightStable implements Event {
        public final int grams;

        public WeightStable(int grams) {
            this.grams = grams;
        }

        @Override
        public String toString() {
            return "WeightStable[" + grams + "g]";
        }
    }

    /** A payout kind was chosen. */
    public static final class PayoutChosen implements Event {
        public final PayoutKind kind;
        public final List<PaymentRecord> payments;

        public PayoutChosen(PayoutKind kind) {
            // Without payments the field becomes the shared empty list, so payments is never null.
            this(kind, null);
        }

        public PayoutChosen(PayoutKind kind, List<PaymentRecord> payments) {
            this.kind = kind;
            // A non-null list is copied before it is wrapped, so later changes to the caller's
            // list do not reach this event, unlike the list-carrying hardware events; null
            // elements in the list are kept.
            this.payments = payments == null
                    ? Collections.emptyList()
                    : Collections.unmodifiableList(new ArrayList<>(payments));
        }

        @Override
        public String toString() {
            // An empty payment list is left out, so PayoutChosen(kind) prints just
            // PayoutChosen[<kind>].
            return "PayoutChosen[" + kind + (payments.isEmpty() ? "" : ", " + payments) + "]";
        }
    }

    /** The expected properties of a scanned barcode, or the reason it was refused. */
    public static final class BarcodeResolved implements Event {
        /**
         * Set only through the full constructor; every shorter constructor and refused leave it
         * null, and toString then omits the "booked as" part.
         */
        public final String bookingBarcode;
        /**
         * Null unless given; refused sets it together with known false and all limits zero.
         */
        public final String refusal;
        public final boolean known;
        public final int minWeightGrams;
        public final int maxWeightGrams;
        public final Material expectedMaterial;
        public final int minLengthMm;
        public final int maxLengthMm;
        public final int minHeightMm;
        public final int maxHeightMm;
        public final double depositFee;

        /**
         * Each shorter constructor chains down to the full one, which sets the length and height
         * limits to 0, the deposit fee to 0.0 and both strings to null.
         */
        public BarcodeResolved(boolean known, int minWeightGrams, int maxWeightGrams, Material expectedMaterial) {
            this(known, minWeightGrams, maxWeightGrams, expectedMaterial, 0, 0, 0, 0, 0.0);
        }

        public BarcodeResolved(boolean known, int minWeightGrams, int maxWeightGrams, Material expectedMaterial,
                               int minLengthMm, int maxLengthMm, int minHeightMm, int maxHeightMm) {
            this(known, minWeightGrams, maxWeightGrams, expectedMaterial,
                    minLengthMm, maxLengthMm, minHeightMm, maxHeightMm, 0.0);
        }

        public BarcodeResolved(boolean known, int minWeightGrams, int maxWeightGrams, Material expectedMaterial,
                               int minLengthMm, int maxLengthMm, int minHeightMm, int maxHeightMm,
                               double depositFee) {
            this(known, minWeightGrams, maxWeightGrams, expectedMaterial,
                    minLengthMm, maxLengthMm, minHeightMm, maxHeightMm, depositFee, null, null);
        }

        public BarcodeResolved(boolean known, int minWeightGrams, int maxWeightGrams, Material expectedMaterial,
                               int minLengthMm, int maxLengthMm, int minHeightMm, int maxHeightMm,
                               double depositFee, String bookingBarcode, String refusal) {
            this.bookingBarcode = bookingBarcode;
            this.refusal = refusal;
            this.known = known;
            this.minWeightGrams = minWeightGrams;
            this.maxWeightGrams = maxWeightGrams;
            this.expectedMaterial = expectedMaterial;
            this.minLengthMm = minLengthMm;
            this.maxLengthMm = maxLengthMm;
            this.minHeightMm = minHeightMm;
            this.maxHeightMm = maxHeightMm;
            this.depositFee = depositFee;
        }

        /** An unknown barcode refused for the given reason. */
        public static BarcodeResolved refused(String refusal) {
            // Zeroes every range and uses Material.UNKNOWN; refused("not deposit") prints
            // BarcodeResolved[known=false 0-0g UNKNOWN h0-0 d0-0 (not deposit)].
            return new BarcodeResolved(false, 0, 0, Material.UNKNOWN, 0, 0, 0, 0, 0.0, null, refusal);
        }

        @Override
        public String toString() {
            // depositFee is never printed; bookingBarcode and refusal appear only when they are
            // not null.
            return "BarcodeResolved[known=" + known + " " + minWeightGrams + "-" + maxWeightGrams + "g "
                    + expectedMaterial + " h" + minLengthMm + "-" + maxLengthMm
                    + " d" + minHeightMm + "-" + maxHeightMm
                    + (bookingBarcode == null ? "" : " booked as " + bookingBarcode)
                    + (refusal != null ? " (" + refusal + ")" : "") + "]";
        }
    }

    /** A barcode was scanned. */
    public static final class BarcodeScanned implements Event {
        public final String barcode;
        /** Which module sent it; null when unknown. */
        public final String source;

        public BarcodeScanned(String barcode) {
            // The one-argument form leaves source null, and toString then omits it.
            this(barcode, null);
        }

        public BarcodeScanned(String barcode, String source) {
            this.barcode = barcode;
            this.source = source;
        }

        @Override
        public String toString() {
            return "BarcodeScanned[" + barcode + (source == null ? "" : " from " + source) + "]";
        }
    }

    /** A DataMatrix code was scanned. */
    public static final class DmCodeScanned implements Event {
        public final String code;
        /** Which module read it; null when unknown. */
        public final String source;

        public DmCodeScanned(String code) {
            // Without a source the field stays null and toString drops the "from" part.
            this(code, null);
        }

        public DmCodeScanned(String code, String source) {
            this.code = code;
            this.source = source;
        }

        @Override
        public String toString() {
            return "DmCodeScanned[" + code + (source == null ? "" : " from " + source) + "]";
        }
    }

    /** A QR code was scanned. */
    public static final class QrCodeScanned implements Event {
        public final String value;

        public QrCodeScanned(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            // Logs only the length of the value, never its content; a null value prints as 0
            // characters.
            return "QrCodeScanned[" + (value == null ? 0 : value.length()) + " characters]";
        }
    }

    /** The on/off state of the four photo eyes. */
    public static final class PhotoEyesChanged implements Event {
        public final boolean eye1;
        public final boolean eye2;
        public final boolean eye3;
        public final boolean eye4;
        /** System time when this event was created. */
        public final long reportedAtMillis;

        public PhotoEyesChanged(boolean eye1, boolean eye2, boolean eye3, boolean eye4) {
            this.eye1 = eye1;
            this.eye2 = eye2;
            this.eye3 = eye3;
            this.eye4 = eye4;
            // The timestamp comes from the local clock when the object is built, not from the
            // hardware, so it records creation time and lags the actual change of the eyes by any
            // delay before construction.
            this.reportedAtMillis = System.currentTimeMillis();
        }

        public boolean anyOn() {
            return eye1 || eye2 || eye3 || eye4;
        }

        @Override
        public String toString() {
            // Prints one digit per eye from eye1 to eye4, 1 for on; eyes 1 and 3 on gives
            // PhotoEyesChanged[1010].
            return "PhotoEyesChanged[" + (eye1 ? 1 : 0) + (eye2 ? 1 : 0)
                    + (eye3 ? 1 : 0) + (eye4 ? 1 : 0) + "]";
        }
    }

    /** A deposit finished. */
    public static final class DepositFinished implements Event {
        @Override
        public String toString() {
            return "DepositFinished";
        }
    }

    /** A deposit started. */
    public static final class DepositStarted implements Event {
        @Override
        public String toString() {
            return "DepositStarted";
        }
    }

}
