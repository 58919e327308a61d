package com.torlarex.runtime;

import java.util.ArrayList;
import java.util.List;

import caltevex.velrabex.base.entity.BarCodeInfo;

/** Walks the machine through a hardware check one container at a time, waiting between containers
 *  for the next barcode and stopping only when stop() is called. Pure logic, no Android code;
 *  every public entry point locks on the instance.
 *
 *  One container, in order:
 *  <ol>
 *    <li>lamp, compactor and a scale tare on, and the metal detector baselines on the empty
 *        channel.</li>
 *    <li>live camera picture: its brightness must clear {@link #MIN_CHANNEL_BRIGHTNESS}.
 *        A dark picture means the inside lamp is not on.</li>
 *    <li>barcode lookup.</li>
 *    <li>slow belt until the container is in the middle of the picture.</li>
 *    <li>belt stops, settles, then weight, size and classification are measured and the metal
 *        detector votes on the material.</li>
 *    <li>a known container is checked against its record. A container without a record is
 *        taught in from one good measurement instead.</li>
 *    <li>a valid container opens its sorter route and the belt carries it in; a rejected one
 *        is handed back by running the belt backwards.</li>
 *    <li>back to waiting for the next barcode, with no timeout.</li>
 *  </ol>
 *
 *  The thresholds below are commissioning values for this machine. */
public final class HardwareCheck {

    /** Brightness below which the picture is taken to be an unlit channel. */
    static final int MIN_CHANNEL_BRIGHTNESS = 40;

    /** Metal-detector readings above this count as metal. */
    static final int METAL_THRESHOLD = 50;

    /** Time allowed for the preparation; the camera picture is only read after the lamp warm-up. */
    static final long PREPARE_TIMEOUT_MS = 5_000L;
    static final long LAMP_WARMUP_MS = 1_500L;

    /** Pause after the belt stops before weighing and measuring. */
    static final long SETTLE_MS = 800L;

    /** Not seeing the container this long after last seeing it ends the belt run, without
     *  waiting out the safety maximum. */
    static final long PASS_IDLE_MS = 1_500L;

    /** A handed-back container is not taken as gone before this much backward running. */
    static final long REJECT_MIN_MS = 1_000L;
    static final long REJECT_MAX_MS = 10_000L;

    /** Delay between opening the sorter route and starting the belt forward. */
    static final long ACCEPT_BELT_DELAY_MS = 500L;

    /** Safety ceiling for one forward belt run. */
    static final long ACCEPT_MAX_MS = 8_000L;

    static final long CENTER_TIMEOUT_MS = 15_000L;
    static final long TEACH_TIMEOUT_MS = 20_000L;
    static final long MEASURE_TIMEOUT_MS = 5_000L;
    static final int CENTER_TOLERANCE_PX = 40;

    /** Upper bounds used in the checks when a record has none. */
    static final int DEFAULT_WEIGHT_MAX_G = 50;
    static final int DEFAULT_SIZE_MAX_MM = 1000;

    /** A rescan of the container just done is ignored for this long. */
    static final long SAME_CODE_IGNORE_MS = 5_000L;

    /** Boundary to the machine hardware and the UI. */
    public interface Machine {
        void report(String text);

        void lampOn();

        void compactor(boolean on);

        void tare();

        /** Metal-detector baseline on the empty channel. */
        void baselineMetal();

        /** The metal reading since the given time, or null when the detector gave none. */
        Integer metalSince(long baselineAt);

        /** The stored article, null when there is none. */
        BarCodeInfo lookup(String barcodeId);

        void beltSlow();

        void beltForward();

        void beltStop();

        /** Opens the route for the metal or the non-metal bin. */
        void sorter(boolean metalBin);

        void sorterClose();

        /** Runs the belt backwards to hand the container back. */
        void beltReverse();

        /** Reads the scale. */
        void weigh();

        /** AI size + classification measurement. */
        void measure();

        /** No record for the barcode: teach it in from this measurement. */
        void teach(BarCodeInfo record);

        void finished();
    }

    /** One measurement and the metal detector's vote on it. canType is true for a can, false for
     *  a bottle, null when the camera could not tell. */
    static final class Measurement {
        final int weight;
        final int lengthMm;
        final int heightMm;
        final Boolean canType;
        final boolean metal;
        final int metalValue;

        Measurement(int weight, int lengthMm, int heightMm, Boolean canType, int metalValue) {
            this.weight = weight;
            this.lengthMm = lengthMm;
            this.heightMm = heightMm;
            this.canType = canType;
            // The metal vote is strictly above METAL_THRESHOLD; a reading of exactly 50 counts as
            // no metal.
            this.metal = metalValue > METAL_THRESHOLD;
            this.metalValue = metalValue;
        }

        @Override public String toString() {
            return "weight " + weight + " g, length " + lengthMm + " mm, height " + heightMm
                    + " mm, AI " + aiType(this) + ", metal detector "
                    + (metal ? "metal" : "no metal") + " (" + metalValue + ")";
        }
    }

    enum State { IDLE, PREPARING, WAITING_BARCODE, CENTERING, SETTLING, MEASURING, TEACHING, ACCEPTING, REJECTING }

    private final Machine machine;
    private State state = State.IDLE;
    private long stateSince;
    private long emptySince;
    private Integer brightness;
    private Integer tareGrams;
    private boolean tareAnswered;
    private int containersDone;
    private String lastDoneCode;
    private long lastDoneAt;

    private String barcode;
    private BarCodeInfo record;
    private Integer weight;
    private Integer lengthMm;
    private Integer heightMm;
    private Boolean aiCan;
    private boolean classified;
    private boolean notAContainer;
    private int entrySide;        // side of the middle the container was first seen on

    private Measurement lastMeasurement;
    private List<String> lastChecks = new ArrayList<>();
    private String lastVerdict;
    private Boolean eyesClear;
    private long lastContainerSeenAt;
    private boolean beltStarted;

    public HardwareCheck(Machine machine) {
        this.machine = machine;
    }

    public synchronized boolean isRunning() {
        return state != State.IDLE;
    }

    /** Whether the live camera picture is wanted now: only while preparing and before the
     *  brightness is known. */
    public synchronized boolean wantsBrightness() {
        return state == State.PREPARING && brightness == null;
    }

    synchronized State state() {
        return state;
    }

    public synchronized void start(long now) {
        // A second start while running is ignored and does not reset the counters.
        if (isRunning()) {
            return;
        }
        brightness = null;
        tareGrams = null;
        tareAnswered = false;
        containersDone = 0;
        // The status page fields are cleared only on a new start, so the last barcode stays
        // visible after stop().
        shownBarcode = null;
        shownRecord = null;
        lastDoneCode = null;
        resetContainer();
        machine.report("Hardware check started: lamp on, compactor on, zeroing the scale, "
                + "metal detector baseline — keep the channel empty");
        machine.lampOn();
        machine.compactor(true);
        machine.tare();
        machine.baselineMetal();
        enter(State.PREPARING, now);
    }

    public synchronized void stop(String reason) {
        if (!isRunning()) {
            return;
        }
        // Belt, sorter and compactor are stopped from any running state; the lamp is left as it
        // is.
        machine.beltStop();
        machine.sorterClose();
        machine.compactor(false);
        state = State.IDLE;
        machine.report("Hardware check stopped: " + reason);
        machine.finished();
    }

    private void resetContainer() {
        barcode = null;
        record = null;
        weight = null;
        lengthMm = null;
        heightMm = null;
        aiCan = null;
        classified = false;
        notAContainer = false;
        entrySide = 0;
        lastMeasurement = null;
        lastChecks = new ArrayList<>();
        lastVerdict = null;
        eyesClear = null;
        lastContainerSeenAt = 0L;
        beltStarted = false;
    }

    // --- inputs from the machine ---

    public synchronized void onBrightness(int channelBrightness, long now) {
        // Frames before the lamp has warmed up are ignored, and only the first accepted frame
        // counts, so a later brighter frame cannot overturn a dark verdict.
        if (state != State.PREPARING || brightness != null || now - stateSince < LAMP_WARMUP_MS) {
            return;
        }
        brightness = channelBrightness;
        if (channelBrightness < MIN_CHANNEL_BRIGHTNESS) {
            stop("picture too dark (brightness " + channelBrightness
                    + " < " + MIN_CHANNEL_BRIGHTNESS
                    + ") — the inside lamp is not on. Check the lamp and its cable.");
            return;
        }
        prepared(now);
    }

    public synchronized void onTare(Integer grams, long now) {
        if (state != State.PREPARING || tareAnswered) {
            return;
        }
        tareAnswered = true;
        tareGrams = grams;
        if (grams == null) {
            stop("the load cell gave no reading — check the scale");
            return;
        }
        prepared(now);
    }

    private void prepared(long now) {
        // Brightness and tare answer in either order; whichever arrives second moves the run on.
        if (brightness == null || !tareAnswered) {
            return;
        }
        machine.report("Lamp OK (brightness " + brightness + "), scale zeroed (" + tareGrams + " g)."
                + " Insert a container — waiting for the barcode");
        waitForBarcode(now);
    }

    /** What the status page shows of the latest barcode; kept after its container is done. */
    private String shownBarcode;
    private BarCodeInfo shownRecord;
    private boolean shownKnown;

    public synchronized void onBarcode(String barcodeId, long now) {
        if (state != State.WAITING_BARCODE) {
            return;
        }
        // A null or blank code is ignored, leaving the run waiting.
        String code = barcodeId == null ? "" : barcodeId.trim();
        if (code.isEmpty()) {
            return;
        }
        // The container just done may still be read again while it lingers in view.
        if (code.equals(lastDoneCode) && now - lastDoneAt < SAME_CODE_IGNORE_MS) {
            return;
        }
        // Per-container fields are cleared here, not when the last container finished, so the
        // previous result stays visible until a new barcode arrives.
        resetContainer();
        barcode = code;
        shownBarcode = code;
        record = machine.lookup(code);
        shownRecord = record;
        shownKnown = record != null;
        machine.report("Barcode " + barcode + (record != null
                ? " — known: " + describe(record) : " — unknown, will be taught in"));
        // Slow belt so the container does not overshoot the middle band.
        machine.beltSlow();
        enter(State.CENTERING, now);
    }

    public synchronized void onWeight(Integer gross, long now) {
        if (state != State.MEASURING || weight != null) {
            return;
        }
        if (gross == null) {
            reject("the load cell gave no reading", now);
            return;
        }
        // Net weight: gross 180 g with a tare of 12 g gives 168 g. A missing tare counts as zero,
        // though preparation only finishes with a tare reading.
        weight = gross - (tareGrams == null ? 0 : tareGrams);
        evaluateIfComplete(now);
    }

    public synchronized void onSized(int length, int height, long now) {
        if (state != State.MEASURING || lengthMm != null) {
            return;
        }
        lengthMm = length;
        heightMm = height;
        evaluateIfComplete(now);
    }

    public synchronized void onClassified(boolean sawContainer, Boolean canType, long now) {
        if (state != State.MEASURING || classified) {
            return;
        }
        classified = true;
        notAContainer = !sawContainer;
        aiCan = canType;
        if (!sawContainer) {
            reject("the camera did not see one container in the picture", now);
            return;
        }
        evaluateIfComplete(now);
    }

    /**
     * Last reported state only; accept() and reject() set it back to null, so an older report does
     * not count for the new run.
     */
    public synchronized void onEyes(boolean eye1Broken, boolean eye2Broken, boolean eye3Broken) {
        eyesClear = !eye1Broken && !eye2Broken && !eye3Broken;
    }

    public synchronized void onTaught(String error, long now) {
        if (state != State.TEACHING) {
            return;
        }
        if (error != null) {
            reject("not taught in: " + error, now);
            return;
        }
        lastVerdict = "TAUGHT IN: " + describe(record);
        machine.report("Taught in: " + describe(record));
        // The taught record decides the sorter bin, so it matches the material just computed from
        // the detector.
        accept(isMetal(record.getMaterial()), now);
    }

    /** @param frameWidth the width the detector's boxes are expressed in. */
    public synchronized void onFrame(List<Box> boxes, int frameWidth, long now) {
        Box box = largest(boxes);
        if (box != null) {
            // Sightings are recorded in every state, because ACCEPTING and REJECTING rely on them
            // to tell when the container has left the view.
            lastContainerSeenAt = now;
        }
        if (state != State.CENTERING || box == null || frameWidth <= 0) {
            return;
        }
        // -1, 0 or +1 for left of, on or right of the frame middle; integer halving puts the
        // middle of a 641 px frame at 320.
        int side = Integer.compare(box.center(), frameWidth / 2);
        // The side is fixed from the first sighting only; a container first seen exactly on the
        // middle keeps entrySide 0 and therefore locks on the next frame it is seen.
        if (entrySide == 0) {
            entrySide = side;
        }
        // Lock once the centre is inside the band, or once it has crossed to the other side
        // of the middle between two frames.
        boolean inBand = Math.abs(box.center() - frameWidth / 2) <= CENTER_TOLERANCE_PX;
        // Keep moving only while outside the band and still on the entry side; a fast container
        // that jumps across the middle between frames locks on the far side instead of running
        // past.
        if (!inBand && (entrySide == 0 || side == entrySide)) {
            return;
        }
        machine.beltStop();
        machine.report("Container in the middle (x " + box.center() + "/" + frameWidth + "), settling");
        enter(State.SETTLING, now);
    }

    public synchronized void tick(long now) {
        long elapsed = now - stateSince;
        switch (state) {
            case PREPARING:
                // By the timeout the brightness may already be known, so a missing tare is blamed
                // on the load cell.
                if (elapsed > PREPARE_TIMEOUT_MS) {
                    if (brightness == null) {
                        stop("no camera picture — is the AI camera running?");
                    } else {
                        stop("the load cell did not answer");
                    }
                }
                break;
            case WAITING_BARCODE:
                // The run waits here without a deadline; only stop() or a barcode leaves this
                // state.
                break; // no deadline; stop() ends the run
            case CENTERING:
                if (elapsed > CENTER_TIMEOUT_MS) {
                    reject("the container did not reach the middle of the picture", now);
                }
                break;
            case SETTLING:
                // Measurement requests go out only once, on the tick that moves the state on.
                if (elapsed >= SETTLE_MS) {
                    machine.weigh();
                    machine.measure();
                    enter(State.MEASURING, now);
                }
                break;
            case MEASURING:
                if (elapsed > MEASURE_TIMEOUT_MS) {
                    // On timeout a missing classification is not fatal: with weight and size the
                    // container is evaluated anyway, with the camera type left as unknown.
                    if (weight != null && lengthMm != null) {
                        evaluate(now);
                        break;
                    }
                    reject("could not measure (size " + (lengthMm != null ? "ok" : "missing")
                            + ", weight " + (weight != null ? weight + " g" : "missing") + ")", now);
                }
                break;
            case TEACHING:
                if (elapsed > TEACH_TIMEOUT_MS) {
                    reject("the backend did not answer the teach-in", now);
                }
                break;
            case ACCEPTING:
                // Sorter route opens at once in accept(); the belt waits ACCEPT_BELT_DELAY_MS so
                // the route is set before the container moves.
                if (!beltStarted && elapsed >= ACCEPT_BELT_DELAY_MS) {
                    beltStarted = true;
                    machine.beltForward();
                }
                // The container counts as entered only after the belt has run and nothing was seen
                // for PASS_IDLE_MS, counted from whichever is later of the last sighting and
                // entering ACCEPTING, so a container never seen still waits the full idle time.
                // Eyes that never reported (null) do not block; broken eyes hold the run until
                // ACCEPT_MAX_MS.
                boolean entered = beltStarted && now - Math.max(lastContainerSeenAt, stateSince) > PASS_IDLE_MS
                        && (eyesClear == null || eyesClear);
                if (entered || elapsed > ACCEPT_MAX_MS) {
                    machine.beltStop();
                    machine.sorterClose();
                    // The fixed "8 s" text matches ACCEPT_MAX_MS and must change with it.
                    nextContainer(entered ? "container taken in" : "belt stopped after 8 s", now);
                }
                break;
            case REJECTING:
                // Unlike accepting, the idle time counts only from the last sighting; reject() set
                // that to the reject moment, so with no frames the earliest end is PASS_IDLE_MS
                // after it, and never before REJECT_MIN_MS of backward running.
                boolean handedBack = elapsed >= REJECT_MIN_MS && now - lastContainerSeenAt > PASS_IDLE_MS
                        && (eyesClear == null || eyesClear);
                if (handedBack || elapsed > REJECT_MAX_MS) {
                    machine.beltStop();
                    nextContainer(handedBack ? "container handed back"
                            : "belt stopped after 10 s — take the container out", now);
                }
                break;
            default:
                break;
        }
    }

    // --- decisions ---

    private void evaluateIfComplete(long now) {
        if (weight != null && lengthMm != null && classified) {
            evaluate(now);
        }
    }

    private void evaluate(long now) {
        // emptySince is set each time the run goes back to waiting, so the vote covers only
        // readings taken after the previous container was done, never the one before.
        Integer metalValue = machine.metalSince(emptySince);
        if (metalValue == null) {
            reject("the metal detector is silent — no material without it", now);
            return;
        }
        Measurement m = new Measurement(weight, lengthMm, heightMm, aiCan, metalValue);
        lastMeasurement = m;
        machine.report("Measured: " + m);

        if (record != null) {
            lastChecks = checkLines(record, m);
            List<String> problems = checkAgainst(record, m);
            if (problems.isEmpty()) {
                lastVerdict = "VALID - accepted";
                machine.report("All checks passed");
                accept(isMetal(record.getMaterial()), now);
            } else {
                reject(String.join(", ", problems), now);
            }
            return;
        }

        // Unknown container: the camera's type and the metal detector must agree before it is
        // taught in.
        String disagreement = typeMismatch(m);
        lastChecks = new ArrayList<>();
        lastChecks.add((disagreement == null ? "OK   " : "FAIL ") + "AI " + aiType(m)
                + " vs metal detector " + (m.metal ? "metal" : "no metal"));
        if (disagreement != null) {
            reject(disagreement + " — not taught in", now);
            return;
        }
        // Zero or negative net weight, for example an empty scale or a tare larger than the gross,
        // is never taught in.
        if (m.weight <= 0) {
            // Nothing to teach without a weight.
            reject("the scale read " + m.weight + " g — not taught in", now);
            return;
        }
        // Material "A" for metal, "P" otherwise; isMetal treats "A" as metal, so the taught record
        // sorts the same way.
        record = ArticleTeaching.article(barcode, m.weight, m.lengthMm, m.heightMm,
                m.metal ? "A" : "P");
        shownRecord = record;
        machine.report("Teaching in: " + describe(record));
        machine.teach(record);
        enter(State.TEACHING, now);
    }

    private void accept(boolean metal, long now) {
        machine.sorter(metal);
        beltStarted = false;
        // Reset so an earlier sighting does not end the forward run as soon as the belt starts.
        lastContainerSeenAt = now;
        eyesClear = null;
        enter(State.ACCEPTING, now);
    }

    private void reject(String reason, long now) {
        lastVerdict = "REJECT: " + reason;
        machine.report("Reject: " + reason);
        // Belt backwards hands the container back out.
        machine.beltReverse();
        // Counts the hand-back idle time from the reject moment, not from an older sighting.
        lastContainerSeenAt = now;
        eyesClear = null;
        enter(State.REJECTING, now);
    }

    private void enter(State newState, long now) {
        state = newState;
        stateSince = now;
    }

    /** The metal reading of the next container counts from this moment on. */
    private void waitForBarcode(long now) {
        emptySince = now;
        enter(State.WAITING_BARCODE, now);
    }

    /** One container is done, accepted or handed back; the run waits for the next barcode. */
    private void nextContainer(String how, long now) {
        machine.report("Container done: " + how + ". Insert the next container, or press the button to stop");
        containersDone++;
        // The finished container's measurement, checks and verdict stay on the status page until
        // the next barcode is read.
        Measurement m = lastMeasurement;
        List<String> checks = lastChecks;
        // Capture the verdict and checks before resetContainer() clears them, then restore them so
        // the status page shows the finished container while waiting.
        String verdict = lastVerdict != null ? lastVerdict + " — " + how : how;
        // Remembered so a rescan of this same code within SAME_CODE_IGNORE_MS is ignored by
        // onBarcode.
        lastDoneCode = barcode;
        lastDoneAt = now;
        resetContainer();
        lastMeasurement = m;
        lastChecks = checks;
        lastVerdict = verdict;
        waitForBarcode(now);
    }

    // --- pure decisions ---

    private static String aiType(Measurement m) {
        return m.canType == null ? "unknown type" : (m.canType ? "can" : "bottle");
    }

    /** Problems a live measurement has against a stored record; empty when the run passes. */
    static List<String> checkAgainst(BarCodeInfo record, Measurement m) {
        List<String> problems = new ArrayList<>();
        // Missing bounds fall back to 0 and the defaults, so a record with no weight range accepts
        // 0 to 50 g. Both ends are inclusive.
        if (!within(m.weight, record.getWeightMin(), 0, record.getWeightMax(), DEFAULT_WEIGHT_MAX_G)) {
            problems.add("weight " + m.weight + " g outside " + range(record.getWeightMin(), record.getWeightMax(), "g"));
        }
        if (!within(m.heightMm, record.getHeightMin(), 0, record.getHeightMax(), DEFAULT_SIZE_MAX_MM)) {
            problems.add("height " + m.heightMm + " mm outside " + range(record.getHeightMin(), record.getHeightMax(), "mm"));
        }
        if (!within(m.lengthMm, record.getLengthMin(), 0, record.getLengthMax(), DEFAULT_SIZE_MAX_MM)) {
            problems.add("length " + m.lengthMm + " mm outside " + range(record.getLengthMin(), record.getLengthMax(), "mm"));
        }
        // Material compared by metal or not: an "I" record passes with any metal reading.
        if (isMetal(record.getMaterial()) != m.metal) {
            problems.add("material " + record.getMaterial() + " but the metal detector says "
                    + (m.metal ? "metal" : "no metal"));
        }
        return problems;
    }

    /** Human line per check, for the status page. */
    static List<String> checkLines(BarCodeInfo record, Measurement m) {
        List<String> lines = new ArrayList<>();
        lines.add(mark(within(m.weight, record.getWeightMin(), 0, record.getWeightMax(), DEFAULT_WEIGHT_MAX_G))
                + "weight " + m.weight + " g in " + range(record.getWeightMin(), record.getWeightMax(), "g"));
        lines.add(mark(within(m.heightMm, record.getHeightMin(), 0, record.getHeightMax(), DEFAULT_SIZE_MAX_MM))
                + "height " + m.heightMm + " mm in " + range(record.getHeightMin(), record.getHeightMax(), "mm"));
        lines.add(mark(within(m.lengthMm, record.getLengthMin(), 0, record.getLengthMax(), DEFAULT_SIZE_MAX_MM))
                + "length " + m.lengthMm + " mm in " + range(record.getLengthMin(), record.getLengthMax(), "mm"));
        // Same rules as checkAgainst, one line each; keep the two in step.
        lines.add(mark(isMetal(record.getMaterial()) == m.metal)
                + "material " + record.getMaterial() + " vs metal detector " + (m.metal ? "metal" : "no metal"));
        return lines;
    }

    /** null when the camera's type and the metal detector agree, otherwise the reason they do not. */
    static String typeMismatch(Measurement m) {
        // An unknown camera type always blocks teaching, even with a clear metal reading.
        if (m.canType == null) {
            return "the camera could not say can or bottle";
        }
        if (m.canType && !m.metal) {
            return "AI sees a can, but the metal detector found no metal";
        }
        if (!m.canType && m.metal) {
            return "AI sees a bottle, but the metal detector found metal";
        }
        return null;
    }

    static boolean isMetal(String material) {
        return "A".equals(material)
                || "I".equals(material)
                || "M".equals(material);
    }

    static boolean isContainerClass(String modelClass) {
        return "bottle".equals(modelClass) || "can".equals(modelClass)
                || "flatten-bottle".equals(modelClass) || "flatten-can".equals(modelClass);
    }

    /** Mean Rec.601 luma of an ARGB frame. */
    public static int meanLuma(int[] argbPixels) {
        // An empty or missing frame reads as 0, below MIN_CHANNEL_BRIGHTNESS, so it stops the run
        // as too dark.
        if (argbPixels == null || argbPixels.length == 0) {
            return 0;
        }
        long sum = 0;
        for (int pixel : argbPixels) {
            int r = (pixel >> 16) & 0xFF;
            int g = (pixel >> 8) & 0xFF;
            int b = pixel & 0xFF;
            // Rec.601 weights per pixel, rounded down: pure white gives 255, pure red gives 76.
            // The sum is long so large frames do not overflow.
            sum += (r * 299L + g * 587L + b * 114L) / 1000L;
        }
        return (int) (sum / argbPixels.length);
    }

    // --- operator-facing status ---

    public synchronized List<String> statusLines() {
        List<String> lines = new ArrayList<>();
        lines.add("HARDWARE CHECK - " + stepText()
                + (containersDone > 0 ? "   (" + containersDone + " done)" : ""));
        lines.add("Lamp: " + (brightness == null ? "checking..."
                : ("brightness " + brightness + (brightness >= MIN_CHANNEL_BRIGHTNESS ? " OK" : " TOO DARK")))
                + "   Scale zero: " + (tareAnswered ? (tareGrams == null ? "NO READING" : tareGrams + " g") : "..."));
        if (shownBarcode != null) {
            lines.add("Barcode: " + shownBarcode
                    + (shownKnown ? "  (known)" : "  (unknown - teach-in)"));
            if (shownRecord != null) {
                lines.add("Record: " + describe(shownRecord));
            }
        }
        if (state == State.MEASURING) {
            lines.add("Weight " + (weight != null ? weight + " g" : "-")
                    + ", size " + (lengthMm != null ? lengthMm + " x " + heightMm + " mm" : "-")
                    + ", AI " + (classified ? (aiCan == null ? "?" : (aiCan ? "can" : "bottle")) : "-"));
        }
        if (lastMeasurement != null) {
            lines.add("Measured: " + lastMeasurement);
        }
        lines.addAll(lastChecks);
        if (lastVerdict != null) {
            lines.add("=> " + lastVerdict);
        }
        return lines;
    }

    private String stepText() {
        switch (state) {
            case PREPARING: return "lamp / scale / metal detector";
            case WAITING_BARCODE: return "waiting for a barcode";
            case CENTERING: return "moving to the middle";
            case SETTLING: return "settling";
            case MEASURING: return "measuring";
            case TEACHING: return "teaching in";
            case ACCEPTING: return "taking in";
            case REJECTING: return "handing back";
            default: return "stopped";
        }
    }

    private static String mark(boolean ok) {
        return ok ? "OK   " : "FAIL ";
    }

    /** A detector box in frame pixels. */
    public static final class Box {
        final String className;
        final int left;
        final int right;

        public Box(String className, int left, int right) {
            this.className = className;
            this.left = left;
            this.right = right;
        }

        int center() {
            return (left + right) / 2;
        }

        int width() {
            return right - left;
        }
    }

    private static Box largest(List<Box> boxes) {
        if (boxes == null) {
            return null;
        }
        Box best = null;
        for (Box box : boxes) {
            // Only container classes with a positive width count; on equal widths the first box in
            // the list wins.
            if (box == null || !isContainerClass(box.className) || box.width() <= 0) {
                continue;
            }
            if (best == null || box.width() > best.width()) {
                best = box;
            }
        }
        return best;
    }

    private static boolean within(int value, Integer lo, int defaultLo, Integer hi, int defaultHi) {
        int min = lo != null ? lo : defaultLo;
        int max = hi != null ? hi : defaultHi;
        return value >= min && value <= max;
    }

    private static String range(Integer lo, Integer hi, String unit) {
        return (lo == null ? "?" : lo) + ".." + (hi == null ? "?" : hi) + " " + unit;
    }

    static String describe(BarCodeInfo info) {
        return info.getName() + ", material " + info.getMaterial()
                + ", weight " + range(info.getWeightMin(), info.getWeightMax(), "g")
                + ", length " + range(info.getLengthMin(), info.getLengthMax(), "mm")
                + ", height " + range(info.getHeightMin(), info.getHeightMax(), "mm");
    }
}
