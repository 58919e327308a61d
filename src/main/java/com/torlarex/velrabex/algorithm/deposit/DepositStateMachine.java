package com.torlarex.velrabex.algorithm.deposit;

import com.torlarex.velrabex.algorithm.AlgorithmLog;
import com.torlarex.velrabex.algorithm.Clock;
import com.torlarex.velrabex.algorithm.EventBus;
import com.torlarex.velrabex.algorithm.port.Ports;
import com.torlarex.velrabex.algorithm.port.ScopedTimerPort;
import com.torlarex.velrabex.algorithm.port.TimerPort;
import com.torlarex.velrabex.events.Event;
import com.torlarex.velrabex.events.InputEvent;
import com.torlarex.velrabex.events.Material;
import com.torlarex.velrabex.events.OutputEvent;
import com.torlarex.velrabex.events.PayoutKind;
import com.torlarex.velrabex.events.RejectReason;

import java.util.ArrayDeque;

/**
 * The deposit state machine.
 *
 * <p>The machine is event-driven: input events arrive on the
 * {@link EventBus} and drive transitions; timeouts are scheduled through
 * {@link Ports#timer} and come back as timer events.</p>
 */
public final class DepositStateMachine implements EventBus.Listener {

    // Timer tokens.
    private static final String T_BARCODE        = "barcode";
    private static final String T_ENTRY          = "entry";
    private static final String T_EYE            = "eye";
    private static final String T_WEIGHT         = "weight";
    private static final String T_SIZE           = "size";
    private static final String T_VISION         = "vision";
    private static final String T_METAL          = "metal";
    private static final String T_PASS_DOOR      = "passDoor";
    private static final String T_DOOR_SETTLE    = "doorSettle";
    private static final String T_EYE4_FRAUD     = "eye4Fraud";
    private static final String T_DOOR_CLOSE     = "doorClose";
    private static final String T_RETURN         = "return";
    private static final String T_RETURN_CLEAR   = "returnClear";
    private static final String T_DOOR_CLEAR     = "doorClear";
    private static final String T_FRAUD          = "fraud";
    private static final String T_BELT_IDLE      = "beltIdle";
    private static final String T_LATE_BARCODE   = "lateBarcode";
    private static final String T_DOOR_NUDGE     = "doorNudge";

    private final EventBus bus;
    private final Ports ports;
    private final DepositConfig config;
    private final Clock clock;

    /** The stage timers; each new stage cancels them all. */
    private final TimerPort timer;
    /**
     * The door sequence's own scope, independent of the stage timer, so the
     * flap's close timers survive a stage change.
     */
    private final TimerPort doorTimer;
    /**
     * Barcode-window collection runs inside every stage, including the stages
     * that cancel the stage timers — its watchdog must not be caught by that
     * cancellation or the window would stay open.
     */
    private final TimerPort scanTimer;

    private final DepositContext context = new DepositContext();
    private DepositState state = DepositState.IDLE;

    private int bottles;
    private int cans;
    private int returned;
    private double totalDeposit;
    /** Set once a deposit has started; totals are published from then on. */
    private boolean depositSeen;
    /** The tally published last, skipping publishes where nothing changed. */
    private OutputEvent.TallyChanged lastPublishedTally;

    /** A deposit has been stopped and awaits the customer's payout choice. */
    private boolean payoutOpen;

    /** A bin reported full; the deposit ends at the next attempt boundary. */
    private boolean binFull;

    /** Latest eye snapshot, fanned out to the fraud tier once it is listening. */
    private InputEvent.PhotoEyesChanged lastEyes;
    /** One of the entrance eyes (1 or 2) is covered. */
    private boolean entranceBlocked;
    /** Eye 4 is covered. */
    private boolean eye4Blocked;
    /** Eye 4 reported while the attempt was still waiting for eye 2 or 3. */
    private boolean eye4SeenBeforeEye3;
    /** Eye 4 reported while the container was passing the door. */
    private boolean eye4SeenWhilePassing;
    /** When the entrance reported a container while the one before was still handled; -1 when not. */
    private long entranceSeenWhileBusyAt = -1L;
    /** The vision fraud tier is currently armed for this container. */
    private boolean fraudTracking;
    /** Latest fraud verdict, kept until the machine stops to ask. */
    private InputEvent.FraudVerdict pendingFraudVerdict;

    private OutputEvent.AttemptChanged lastPublishedAttempt;
    private int attemptNumber;

    /** A container has entered the machine for the current attempt. */
    private boolean containerInside;

    private final ArrayDeque<ScannedCodes> waitingAttempts = new ArrayDeque<>();
    /** The barcode window is open, gathering the pieces of one scan. */
    private ScannedCodes collecting;
    /** When the codes of the current attempt were read. */
    private long attemptCodesReadAtMillis;
    private String lastResolvedBarcode;
    private long lastResolvedAtMillis;

    /** A container is in the chamber without a resolved record. */
    private boolean chamberWithoutRecord;

    /** How far short of the belt's end a measured creep stopped a long container. */
    private int stoppedShortOfTheEndMm;

    private boolean flapOpen;
    private long flapOpenedAtMillis;
    private Material flapOpenedForMaterial = Material.UNKNOWN;

    public DepositStateMachine(EventBus bus, Ports ports, DepositConfig config) {
        this(bus, ports, config, Clock.SYSTEM);
    }

    public DepositStateMachine(EventBus bus,
                               Ports ports,
                               DepositConfig config,
                               Clock clock) {
        this.bus = bus;
        this.ports = ports;
        this.config = config;
        this.clock = clock;
        // There are three scopes over one timer port. The stage scope can be cancelled wholesale
        // without killing the flap's close timers or the scan window's watchdog.
        this.timer = new ScopedTimerPort(ports.timer);
        this.doorTimer = new ScopedTimerPort(ports.timer);
        this.scanTimer = new ScopedTimerPort(ports.timer);
        bus.subscribe(this);
    }

    // ---------------------------------------------------------------- accessors

    public DepositState state() {
        return state;
    }

    public DepositContext context() {
        return context;
    }

    // ---------------------------------------------------------------- listener

    @Override
    public void onEvent(Event event) {
        handle(event);
        publishAttempt();
        publishTally();
    }

    /**
     * Emits the totals after an event that changed them. Silent before the
     * first deposit and silent on repeats.
     */
    private void publishTally() {
        if (!depositSeen) {
            return;
        }
        OutputEvent.TallyChanged tally = new OutputEvent.TallyChanged(
                bottles, cans, returned, totalDeposit);
        if (tally.equals(lastPublishedTally)) {
            return;
        }
        lastPublishedTally = tally;
        bus.post(tally);
    }

    private void handle(Event event) {
        // Deposit lifecycle is handled first, in any state.
        if (event instanceof InputEvent.DepositStarted) {
            onDepositStarted();
            return;
        }
        if (event instanceof InputEvent.DepositFinished) {
            endDeposit("finished by customer");
            return;
        }
        if (event instanceof InputEvent.PayoutChosen) {
            onPayoutChosen((InputEvent.PayoutChosen) event);
            return;
        }

        // Nothing about a container happens between deposits.
        if (this.state == DepositState.IDLE) {
            if (event instanceof InputEvent.PhotoEyesChanged) {
                InputEvent.PhotoEyesChanged eyes = (InputEvent.PhotoEyesChanged) event;
                this.lastEyes = eyes;
                this.entranceBlocked = eyes.eye1 || eyes.eye2;
                this.eye4Blocked = eyes.eye4;
            }
            return;
        }

        // Only flagged here. The deposit ends at the next arming, or a container still being
        // judged is rejected in judgeMaterial.
        if (event instanceof InputEvent.BinFull) {
            this.binFull = true;
            AlgorithmLog.Holder.get().info(
                    "[DepositStateMachine] bin reported full — will end the "
                            + "deposit at the next boundary");
            return;
        }

        if (event instanceof InputEvent.BarcodeScanned) {
            onBarcodeScanned(((InputEvent.BarcodeScanned) event).barcode);
            return;
        }
        if (event instanceof InputEvent.DmCodeScanned) {
            onDmCodeScanned(((InputEvent.DmCodeScanned) event).code);
            return;
        }

        // Timers that are not tied to one stage.
        if (timedOut(event, T_BARCODE)) {
            closeBarcodeWindow();
            return;
        }
        if (timedOut(event, T_DOOR_CLOSE)) {
            closeTheFlapWhenTheWayIsClear();
            return;
        }
        // The belt-idle, door-close and nudge timers are handled before the per-state switch. They
        // live in other scopes or outlast the stage that set them.
        if (timedOut(event, T_BELT_IDLE)) {
            stopTheBeltIfNothingIsComing();
            return;
        }
        // The reverse nudge lasts exactly the nudge interval. Then the belt stops and the close is
        // tried again.
        if (timedOut(event, T_DOOR_NUDGE)) {
            this.ports.conveyor.stop();
            closeTheFlapWhenTheWayIsClear();
            return;
        }
        if (timedOut(event, T_LATE_BARCODE)) {
            onLateBarcodeTimedOut();
            return;
        }
        if (event instanceof InputEvent.BarcodeResolved) {
            onBarcodeResolved((InputEvent.BarcodeResolved) event);
            return;
        }

        // Measurements are stored in every state before the switch. A stage entered later can use
        // a value that arrived early, such as a size measured before weighing.
        if (event instanceof InputEvent.VisionSized) {
            context.measuredLengthMm = ((InputEvent.VisionSized) event).lengthMm;
            context.measuredHeightMm = ((InputEvent.VisionSized) event).heightMm;
        }
        if (timedOut(event, T_EYE4_FRAUD)) {
            reportEyesToFraudTier("the eye-4 deadline passed");
            return;
        }
        if (event instanceof InputEvent.PhotoEyesChanged) {
            InputEvent.PhotoEyesChanged eyes = (InputEvent.PhotoEyesChanged) event;
            this.lastEyes = eyes;
            this.entranceBlocked = eyes.eye1 || eyes.eye2;
            // Only remembered while a container before it is past its entry. onWaitEntry then
            // accepts eyes 3/4 without the entrance within entrancePassageMemoryMillis instead of
            // calling it fraud.
            if (this.entranceBlocked && isBusyWithTheContainerBefore()) {
                // Remembered so a container that passes the entrance now can
                // still be taken up when its turn comes.
                this.entranceSeenWhileBusyAt = this.clock.nowMillis();
            }
            this.eye4Blocked = eyes.eye4;
            reportEyesToFraudTier("the eyes changed");
            // Eye 4 covered before eye 3 is later used to treat a long container as already at the
            // flap end, so it is not crept on.
            if (eyes.eye4 && (this.state == DepositState.WAIT_EYE2
                    || this.state == DepositState.WAIT_EYE3)) {
                this.eye4SeenBeforeEye3 = true;
            }
            if (eyes.eye4 && this.state == DepositState.WAIT_PASS_DOOR) {
                this.eye4SeenWhilePassing = true;
            }
        }
        // The verdict can overtake the container: queue it and hand it over
        // on entering the verdict stage.
        if (event instanceof InputEvent.FraudVerdict && state != DepositState.WAIT_FRAUD_VERDICT) {
            this.pendingFraudVerdict = (InputEvent.FraudVerdict) event;
        }
        if (event instanceof InputEvent.MetalMeasured) {
            context.metalFrequency = ((InputEvent.MetalMeasured) event).frequency;
        }
        if (event instanceof InputEvent.VisionScene) {
            this.visionSeesObjects = ((InputEvent.VisionScene) event).objectsInView;
        }
        if (event instanceof InputEvent.VisionProgress) {
            // Keep the farthest the container has reached in the live view.
            context.visionRightEdgePx = Math.max(context.visionRightEdgePx,
                    ((InputEvent.VisionProgress) event).rightEdgePx);
        }

        switch (state) {
            case WAIT_BARCODE:
                onWaitBarcode(event);
                break;
            case WAIT_BARCODE_RESOLVED:
                onWaitBarcode(event);
                break;
            case WAIT_ENTRY:
                onWaitEntry(event);
                break;
            case WAIT_EYE2:
                onWaitEye2(event);
                break;
            case WAIT_EYE3:
                onWaitEye3(event);
                break;
            case WAIT_EYE4:
                onWaitEye4(event);
                break;
            case WAIT_WEIGHT:
                onWaitWeight(event);
                break;
            case WAIT_SIZE:
                onWaitSize(event);
                break;
            case WAIT_VISION:
                onWaitVision(event);
                break;
            case WAIT_METAL:
                onWaitMetal(event);
                break;
            case WAIT_PASS_DOOR:
                onWaitPassDoor(event);
                break;
            case WAIT_DOOR_CLEAR:
                onWaitDoorClear(event);
                break;
            case WAIT_FRAUD_VERDICT:
                onWaitFraudVerdict(event);
                break;
            case WAIT_RETURN:
                onWaitReturn(event);
                break;
            case WAIT_FLAP_CLOSED:
                onWaitFlapClosed(event);
                break;
            default:
                break;
        }
    }

    // ---------------------------------------------------------------- deposit

    /**
     * A fresh deposit begins: everything per-run is cleared, and the first
     * container is armed.
     */
    private void onDepositStarted() {
        // Totals are cleared here and publishing is switched on. The next publishTally emits the
        // zeros once, because lastPublishedTally is null.
        context.reset();
        this.entranceSeenWhileBusyAt = -1L;
        this.attemptNumber = 0;
        this.collecting = null;
        this.waitingAttempts.clear();
        visionSeesObjects = null;
        this.refusedArticle = null;
        this.returnTheContainerThatCameTooEarly = null;
        this.binFull = false;
        this.bottles = 0;
        this.cans = 0;
        this.returned = 0;
        this.totalDeposit = 0;
        this.depositSeen = true;
        this.lastPublishedTally = null;
        this.payoutOpen = false;
        ports.light.set(true);
        ports.vision.setDetectionActive(true);
        ports.scanner.setEnabled(true);
        // The scale is zeroed at each run start, with nothing yet on it.
        ports.scale.zero();
        // Each run starts with the sorter in the middle.
        ports.sorter.toCenter();
        armNextContainer();
    }

    /**
     * Ends the deposit: the belt, compactor and sensors stop, and a deposit
     * that was running waits for the customer's payout choice.
     *
     * @param reason why the deposit stopped
     */
    private void endDeposit(String reason) {
        timer.cancelAll();
        ports.conveyor.stop();
        ports.compactor.stop();
        endFraudTracking();
        ports.scale.stopWeighing();
        ports.scanner.setEnabled(false);
        ports.vision.setDetectionActive(false);
        ports.light.set(false);
        // A half-read scan must not be inherited by the next run.
        this.collecting = null;
        // A payout is only offered when a running deposit ended.
        boolean creditedDeposit = this.state != DepositState.IDLE;
        goTo(DepositState.IDLE);
        if (this.flapOpen) {
            closeFlap();
        }
        if (creditedDeposit) {
            this.payoutOpen = true;
        }
        // Published before DepositEnded, so listeners see the final totals first.
        publishTally();
        bus.post(new OutputEvent.DepositEnded(reason));
    }

    /**
     * The customer chose how to be paid. Refused unless a deposit has just
     * been stopped and is still waiting for it.
     */
    private void onPayoutChosen(InputEvent.PayoutChosen chosen) {
        PayoutKind kind = chosen.kind;
        if (!this.payoutOpen) {
            AlgorithmLog.Holder.get().warn(
                    "[DepositStateMachine.onPayoutChosen] " + kind + " refused"
                            + " — " + (this.state != DepositState.IDLE
                            ? "the deposit is still running"
                            : "no ended deposit waiting for a payout"));
            return;
        }
        // Cleared before posting, so a repeated choice is refused and a payout is requested at
        // most once per ended deposit.
        this.payoutOpen = false;
        AlgorithmLog.Holder.get().info(
                "[DepositStateMachine.onPayoutChosen] " + kind + ": "
                        + bottles + " bottle(s), " + cans + " can(s), "
                        + returned + " returned, " + totalDeposit);
        bus.post(new OutputEvent.PayoutRequested(kind, bottles, cans, returned,
                totalDeposit, chosen.payments));
    }

    // ---------------------------------------------------------------- scanning

    /**
     * A barcode read. The read opens a scan window that gathers the codes of
     * one container — repeated reads of the same code collapse into one
     * scan; two different barcodes are a conflict.
     */
    private void onBarcodeScanned(String barcode) {
        String trimmed = barcode == null ? "" : barcode.trim();
        if (trimmed.isEmpty()) {
            return;
        }
        // Repeats of the held code, reads during a return, and the same barcode within the
        // duplicate window never reach the window.
        if (!mayStartAnAttemptWith(trimmed, false)) {
            return;
        }
        if (this.collecting == null) {
            openAttemptWindow();
            this.collecting.barcode = trimmed;
            AlgorithmLog.Holder.get().info(
                    "[DepositStateMachine.onBarcodeScanned] scan window opened"
                            + " with " + trimmed);
            return;
        }
        if (this.collecting.barcode == null) {
            this.collecting.barcode = trimmed;
            AlgorithmLog.Holder.get().debug(
                    "[DepositStateMachine.onBarcodeScanned] barcode " + trimmed
                            + " joins the open window");
            return;
        }
        if (trimmed.equals(this.collecting.barcode)) {
            return; // the same code read again
        }
        // Prefix rule: a shorter read that is a prefix of the held code is dropped, and a longer
        // read that extends it replaces it. For example, with "12345" held, "123" is ignored and
        // "1234567" replaces it.
        if (this.collecting.barcode.startsWith(trimmed)) {
            // A truncated read of the same code, not a second barcode.
            AlgorithmLog.Holder.get().debug(
                    "[DepositStateMachine.onBarcodeScanned] truncated read"
                            + " ignored: " + trimmed);
            return;
        }
        if (trimmed.startsWith(this.collecting.barcode)) {
            // The longer read is the full code: replace.
            AlgorithmLog.Holder.get().debug(
                    "[DepositStateMachine.onBarcodeScanned] longer read"
                            + " replaces " + this.collecting.barcode + " with "
                            + trimmed);
            this.collecting.barcode = trimmed;
            return;
        }
        // Two unrelated barcodes discard the whole window, and the second code then opens a fresh
        // window of its own.
        conflict(this.collecting.barcode, trimmed, false);
        // The new code starts a window of its own.
        openAttemptWindow();
        this.collecting.barcode = trimmed;
    }

    private void onDmCodeScanned(String code) {
        String trimmed = code == null ? "" : code.trim();
        if (trimmed.isEmpty()) {
            return;
        }
        if (!mayStartAnAttemptWith(trimmed, true)) {
            return;
        }
        if (this.collecting == null) {
            openAttemptWindow();
            AlgorithmLog.Holder.get().info(
                    "[DepositStateMachine.onDmCodeScanned] scan window opened"
                            + " with DM code " + trimmed);
        } else if (this.collecting.dmCode != null
                && !trimmed.equals(this.collecting.dmCode)) {
            conflict(this.collecting.dmCode, trimmed, true);
            openAttemptWindow();
            this.collecting.dmCode = trimmed;
            return;
        }
        // Reached when a window is opened here, when none held a DM code yet, or when the same DM
        // code is read again.
        this.collecting.dmCode = trimmed;
    }

    private void conflict(String first, String second, boolean dmConflict) {
        AlgorithmLog.Holder.get().warn(
                "[DepositStateMachine.conflict] two different "
                        + (dmConflict ? "DM codes" : "barcodes")
                        + " in one scan: " + first + " and " + second
                        + " — the scan is discarded, scan one container");
        bus.post(new OutputEvent.ScanConflict(first, second, dmConflict));
        // Only the scan-scope watchdog is cancelled. Queued scans from earlier windows stay
        // queued.
        scanTimer.cancel(T_BARCODE);
        this.collecting = null;
    }

    /** Whether a code may open or join a scan window at all. */
    private boolean mayStartAnAttemptWith(String code, boolean dmCode) {
        if (this.state == DepositState.IDLE) {
            return false;
        }
        // A container is being returned: a scan now must not be booked.
        if (this.state == DepositState.WAIT_RETURN) {
            AlgorithmLog.Holder.get().debug(
                    "[DepositStateMachine.mayStartAnAttemptWith] a container"
                            + " is being returned, ignoring " + code);
            return false;
        }
        // The attempt in hand already holds the same code.
        String handCode = dmCode ? this.context.dmCode : this.context.barcode;
        if (code.equals(handCode)) {
            AlgorithmLog.Holder.get().debug(
                    "[DepositStateMachine.mayStartAnAttemptWith] " + code
                            + " is the code this attempt already holds,"
                            + " read again — ignored");
            return false;
        }
        // The duplicate check applies to barcodes only. For example, with a 2000 ms window, the
        // same barcode 1500 ms after its window closed is ignored and at 2500 ms it opens a new
        // scan.
        if (!dmCode && code.equals(this.lastResolvedBarcode)
                && this.clock.nowMillis() - this.lastResolvedAtMillis
                < this.config.barcodeDuplicateWindowMillis) {
            AlgorithmLog.Holder.get().debug(
                    "[DepositStateMachine.mayStartAnAttemptWith] same barcode"
                            + " again within "
                            + config.barcodeDuplicateWindowMillis
                            + " ms, ignored: " + code);
            return false;
        }
        return true;
    }

    private void openAttemptWindow() {
        this.collecting = new ScannedCodes(this.clock.nowMillis());
        scanTimer.schedule(T_BARCODE, config.barcodeWindowMillis);
    }

    /**
     * The window closed: the scan either takes over a stale attempt or
     * queues for the next container waiting for a record.
     */
    private void closeBarcodeWindow() {
        ScannedCodes scan = this.collecting;
        this.collecting = null;
        scanTimer.cancel(T_BARCODE);
        if (scan == null || (scan.barcode == null && scan.dmCode == null)) {
            return;
        }
        // The duplicate window counts from when this scan closed, not from when it was first read.
        if (scan.barcode != null) {
            this.lastResolvedBarcode = scan.barcode;
            this.lastResolvedAtMillis = this.clock.nowMillis();
        }
        // A takeover replaces the attempt's codes and record in place. The attempt number does not
        // advance and the queue is skipped.
        if (takesOverAnAttemptWhoseCodeWentStale(scan)) {
            // This attempt was read long ago and no container followed it:
            // bind the new scan to this attempt instead of queueing it.
            AlgorithmLog.Holder.get().warn(
                    "[DepositStateMachine.closeBarcodeWindow] " + this.context.barcode
                            + " was scanned "
                            + (this.clock.nowMillis() - this.attemptCodesReadAtMillis)
                            + " ms ago and no container ever followed it"
                            + " — " + scan + " takes the attempt over");
            this.context.reset();
            this.context.barcode = scan.barcode;
            this.context.dmCode = scan.dmCode;
            this.attemptCodesReadAtMillis = scan.readAtMillis;
            this.lastResolvedBarcode = scan.barcode;
            this.lastResolvedAtMillis = this.clock.nowMillis();
            // A container already in the chamber stays in its stage. The lookup answer then finds
            // chamberWithoutRecord and completes the entry.
            this.chamberWithoutRecord = this.containerInside;
            if (!this.chamberWithoutRecord) {
                goTo(DepositState.WAIT_BARCODE_RESOLVED);
            }
            bus.post(new OutputEvent.BarcodeLookupRequested(scan.barcode, scan.dmCode));
            return;
        }
        this.waitingAttempts.addLast(scan);
        // The queue is bounded: drop the oldest scans.
        while (this.waitingAttempts.size() > this.config.barcodeQueueMax) {
            ScannedCodes dropped = this.waitingAttempts.removeFirst();
            AlgorithmLog.Holder.get().warn(
                    "[DepositStateMachine.closeBarcodeWindow] more than "
                            + config.barcodeQueueMax
                            + " attempts waiting for their container"
                            + " — dropping the oldest, " + dropped);
        }
        AlgorithmLog.Holder.get().info(
                "[DepositStateMachine.closeBarcodeWindow] window closed: "
                        + scan
                        + (this.waitingAttempts.size() > 1
                        ? " (" + this.waitingAttempts.size() + " waiting for their container)"
                        : ""));
        takeTheNextScannedAttempt();
    }

    /**
     * Whether a closing scan should take the current attempt over instead of
     * queueing for the next container: only an attempt whose container has
     * not come to rest, and whose codes are older than the stale limit.
     */
    private boolean takesOverAnAttemptWhoseCodeWentStale(ScannedCodes scan) {
        if (this.context.barcode == null || scan.barcode == null) {
            return false;
        }
        if (scan.barcode.equals(this.context.barcode)) {
            return false; // the same code, read again
        }
        boolean attemptStillOpen =
                this.state == DepositState.WAIT_ENTRY
                        || this.state == DepositState.WAIT_BARCODE_RESOLVED
                        || this.state == DepositState.WAIT_EYE2
                        || this.state == DepositState.WAIT_EYE3
                        || this.state == DepositState.WAIT_EYE4;
        if (!attemptStillOpen) {
            return false;
        }
        // For example, with a 10000 ms stale limit, codes read 12000 ms ago are taken over and
        // codes read 8000 ms ago are not.
        return this.clock.nowMillis() - this.attemptCodesReadAtMillis
                >= this.config.attemptCodeStaleMillis;
    }

    /** Drops every queued scan and the open window. */
    private void forgetTheScansWaitingForAContainer(String reason) {
        if (this.waitingAttempts.isEmpty() && this.collecting == null) {
            return;
        }
        AlgorithmLog.Holder.get().info(
                "[DepositStateMachine.forgetTheScansWaitingForAContainer] "
                        + reason + " — dropping " + this.waitingAttempts.size()
                        + " scan(s) waiting for their container"
                        + (this.collecting == null ? "" : " and the window still open"));
        this.waitingAttempts.clear();
        this.scanTimer.cancel(T_BARCODE);
        this.collecting = null;
    }

    /**
     * Moves the oldest queued scan onto the open attempt, filling whichever
     * code the attempt still lacks, and requests its lookup. Scans older than
     * the queue's age limit are dropped; a scan with a different code stays
     * queued for its own container.
     */
    private void takeTheNextScannedAttempt() {
        // WAIT_RETURN is excluded so that nothing queued is bound to a container being sent back.
        if (this.state == DepositState.IDLE || this.state == DepositState.WAIT_RETURN) {
            return;
        }
        // An attempt that already has both codes takes nothing more from the queue.
        if (this.context.barcode != null && this.context.dmCode != null) {
            return; // nothing left to gather
        }
        boolean awaitingContainer = this.state == DepositState.WAIT_BARCODE
                || this.state == DepositState.WAIT_ENTRY
                || this.state == DepositState.WAIT_BARCODE_RESOLVED
                || this.state == DepositState.WAIT_EYE2
                || this.state == DepositState.WAIT_EYE3
                || this.state == DepositState.WAIT_EYE4;
        if (!awaitingContainer) {
            return;
        }
        long now = this.clock.nowMillis();
        // Expired scans at the head are dropped one by one until a live one is found. A live one
        // with a different code stops the loop and stays queued for its own container.
        while (!this.waitingAttempts.isEmpty()) {
            ScannedCodes next = this.waitingAttempts.peekFirst();
            long ageMillis = now - next.readAtMillis;
            if (ageMillis > this.config.barcodeQueueMaxAgeMillis) {
                this.waitingAttempts.removeFirst();
                AlgorithmLog.Holder.get().warn(
                        "[DepositStateMachine.takeTheNextScannedAttempt] "
                                + next + " waited " + ageMillis
                                + " ms without a container — dropped");
                continue;
            }
            // A different code belongs to a different container.
            if (this.context.barcode != null && next.barcode != null
                    && !next.barcode.equals(this.context.barcode)) {
                return;
            }
            if (this.context.dmCode != null && next.dmCode != null
                    && !next.dmCode.equals(this.context.dmCode)) {
                return;
            }
            this.waitingAttempts.removeFirst();
            this.attemptCodesReadAtMillis = next.readAtMillis;
            // Only missing codes are filled. A scan matching a code already held just completes
            // the other one.
            boolean fillBarcode = this.context.barcode == null && next.barcode != null;
            boolean fillDmCode = this.context.dmCode == null && next.dmCode != null;
            if (fillBarcode) {
                this.context.barcode = next.barcode;
            }
            if (fillDmCode) {
                this.context.dmCode = next.dmCode;
            }
            AlgorithmLog.Holder.get().info(
                    "[DepositStateMachine.takeTheNextScannedAttempt] attempt "
                            + this.attemptNumber + " takes " + next
                            + " (scanned " + ageMillis + " ms ago, "
                            + this.waitingAttempts.size() + " still waiting)");
            if (fillBarcode) {
                if (this.state == DepositState.WAIT_BARCODE) {
                    goTo(DepositState.WAIT_BARCODE_RESOLVED);
                }
                bus.post(new OutputEvent.BarcodeLookupRequested(
                        this.context.barcode, this.context.dmCode));
            } else if (fillDmCode) {
                if (this.context.barcode == null) {
                    // A DM-only attempt is looked up by its DM code.
                    this.context.dmLookup = true;
                    if (this.state == DepositState.WAIT_BARCODE) {
                        goTo(DepositState.WAIT_BARCODE_RESOLVED);
                    }
                    bus.post(new OutputEvent.BarcodeLookupRequested(
                            null, this.context.dmCode));
                } else {
                    bus.post(new OutputEvent.BarcodeLookupRequested(
                            this.context.barcode, this.context.dmCode));
                }
            }
            return;
        }
    }

    /** The lookup's answer for the attempt in hand. */
    private void onBarcodeResolved(InputEvent.BarcodeResolved resolved) {
        // Any answer clears the refusal memory, so a fresh article is not returned for an earlier
        // refusal.
        this.refusedArticle = null;
        // An answer with no attempt waiting is dropped. Nothing is booked from it.
        if (this.context.barcode == null && !this.context.dmLookup) {
            AlgorithmLog.Holder.get().debug(
                    "[DepositStateMachine.onBarcodeResolved] no attempt is"
                            + " waiting for a lookup, ignored");
            return;
        }
        if (!resolved.known) {
            if (resolved.refusal != null) {
                AlgorithmLog.Holder.get().warn(
                        "[DepositStateMachine.onBarcodeResolved] "
                                + attemptCodesText() + " refused: "
                                + resolved.refusal);
            }
            rejectUnknownArticle(resolved.refusal);
            return;
        }
        // A DM-only answer must name a booking barcode, or the attempt is refused below.
        if (this.context.barcode == null && resolved.bookingBarcode != null) {
            // DM-only scan resolved: book under the barcode the answer names.
            this.context.barcode = resolved.bookingBarcode;
            AlgorithmLog.Holder.get().info(
                    "[DepositStateMachine.onBarcodeResolved] DM " + this.context.dmCode
                            + " is booked as " + this.context.barcode);
        }
        this.context.dmLookup = false;
        if (this.context.barcode == null) {
            rejectUnknownArticle("the DM code names no barcode to book it under");
            return;
        }
        this.context.barcodeKnown = true;
        this.context.minWeightGrams = resolved.minWeightGrams;
        this.context.maxWeightGrams = resolved.maxWeightGrams;
        this.context.expectedMaterial = resolved.expectedMaterial;
        this.context.minLengthMm = resolved.minLengthMm;
        this.context.maxLengthMm = resolved.maxLengthMm;
        this.context.minHeightMm = resolved.minHeightMm;
        this.context.maxHeightMm = resolved.maxHeightMm;
        this.context.depositFee = resolved.depositFee;
        AlgorithmLog.Holder.get().info(
                "[DepositStateMachine.onBarcodeResolved] " + this.context.barcode
                        + " → " + this.context.minWeightGrams + "-"
                        + this.context.maxWeightGrams + " g, "
                        + this.context.expectedMaterial
                        + ", h " + this.context.minLengthMm + "-"
                        + this.context.maxLengthMm + " mm, d "
                        + this.context.minHeightMm + "-"
                        + this.context.maxHeightMm + " mm");
        // Outside WAIT_BARCODE_RESOLVED the record is only stored. The stage that is running picks
        // it up when it needs it.
        if (this.state != DepositState.WAIT_BARCODE_RESOLVED) {
            return;
        }
        if (!this.containerInside) {
            goTo(DepositState.WAIT_ENTRY);
            waitForTheContainerToBePutIn();
            pickUpWhateverIsAlreadyOnTheEyes();
            return;
        }
        if (this.containerInside && this.chamberWithoutRecord) {
            // A late record for a container already in the chamber.
            this.chamberWithoutRecord = false;
            // A long container that has not reached eye 4 is moved on to it.
            if (isLongContainer() && !this.eye4Blocked
                    && !this.eye4SeenBeforeEye3) {
                AlgorithmLog.Holder.get().info(
                        "[DepositStateMachine.onBarcodeResolved]"
                                + " the record came late — " + declaredLengthMm()
                                + " mm container, creeping on to eye 4");
                if (this.config.creepToEye4) {
                    this.ports.conveyor.forwardSlow();
                } else {
                    this.ports.conveyor.forward();
                }
                wait(DepositState.WAIT_EYE4, T_EYE,
                        this.config.eyeTimeoutMillis);
                return;
            }
            enterChamber();
            return;
        }
        startWeighing();
    }

    // ------------------------------------------------------------- attempt codes

    private String attemptCodesText() {
        if (this.context.barcode != null) {
            return this.context.barcode
                    + (this.context.dmCode == null ? "" : " (DM " + this.context.dmCode + ")");
        }
        return "DM " + this.context.dmCode;
    }

    private void rejectUnknownArticle(String detail) {
        String reason = detail == null ? "barcode not in the accepted list" : detail;
        this.context.dmLookup = false;
        // Once the article is on the eyes or inside, it needs the belt to bring it back. Before
        // that, only the entrance has to empty.
        if (this.containerInside || this.entranceBlocked) {
            // The article is already on its way in: return it like any other
            // reject.
            reject(RejectReason.UNKNOWN_BARCODE, reason);
            return;
        }
        // Refusing before the article entered: nothing was weighed or sorted.
        timer.cancelAll();
        this.returned++;
        this.context.accepted = false;
        this.context.rejectReason = RejectReason.UNKNOWN_BARCODE;
        this.context.rejectDetail = reason;
        publishAttempt();
        AlgorithmLog.Holder.get().warn(
                "[DepositStateMachine.rejectUnknownArticle] "
                        + attemptCodesText() + " is not accepted here: " + reason);
        bus.post(new OutputEvent.ContainerRejected(
                this.context.barcode, this.context.dmCode,
                RejectReason.UNKNOWN_BARCODE));
        // The refusal is remembered so that, when the customer pushes the same article in without
        // a new scan, onWaitEntry returns it straight away.
        this.refusedArticle = this.context.barcode != null
                ? this.context.barcode : "DM " + this.context.dmCode;
        // The customer is still holding this article: the next attempt waits
        // until the entrance is empty.
        waitUntilTheEntranceIsEmpty("the refused container is still with the customer");
    }

    private void waitUntilTheEntranceIsEmpty(String unboundReason) {
        // The belt stays stopped while the entrance is watched.
        this.returnBeltStopped = true;
        this.timer.cancelAll();
        goTo(DepositState.WAIT_RETURN);
        // Both the eyes and the camera have to see an empty entrance.
        if (eyesClear() && !Boolean.TRUE.equals(this.visionSeesObjects)) {
            armNextContainer();
            return;
        }
        AlgorithmLog.Holder.get().info(
                "[DepositStateMachine.waitUntilTheEntranceIsEmpty] " + unboundReason
                        + " — waiting until the entrance is empty");
        this.timer.schedule(T_RETURN_CLEAR, this.config.returnClearMaxMillis);
    }

    private void startWeighing() {
        this.ports.scale.startWeighing();
        openTheFlapEarly();
        wait(DepositState.WAIT_WEIGHT, T_WEIGHT, this.config.weightTimeoutMillis);
    }

    // ---------------------------------------------------------------- attempt

    /** Opens a fresh attempt, or ends the deposit when a bin is full. */
    private void armNextContainer() {
        if (this.binFull) {
            endDeposit("bin full");
            return;
        }
        armEntry();
    }

    private void armEntry() {
        this.context.reset();
        this.attemptNumber++;
        this.containerInside = false;
        this.chamberWithoutRecord = false;
        this.eye4SeenBeforeEye3 = false;
        this.eye4SeenWhilePassing = false;
        this.stoppedShortOfTheEndMm = 0;
        this.pendingFraudVerdict = null;
        this.flapOpenedForMaterial = Material.UNKNOWN;
        this.attemptCodesReadAtMillis = this.clock.nowMillis();
        ports.light.set(true);
        goTo(DepositState.WAIT_BARCODE);
        // Cancelled after goTo, so watchdogs from the finished attempt cannot fire into the new
        // one. The belt-idle timer is then set again below.
        timer.cancelAll();
        letTheBeltRunForTheNextContainer();
        // A scan already queued becomes this attempt's identity right away.
        takeTheNextScannedAttempt();
        bus.post(new OutputEvent.ReadyForNextContainer());
        // A container may already be on the eyes; no new eye event will
        // report it, so it is taken up here.
        pickUpWhateverIsAlreadyOnTheEyes();
    }

    /**
     * Runs the belt while waiting for the next container, when configured,
     * stopping it after the idle run time.
     */
    private void letTheBeltRunForTheNextContainer() {
        if (!this.config.beltRunsWhileWaiting) {
            return;
        }
        this.ports.conveyor.forward();
        // An idle time of 0 or less leaves the belt running until the next stage stops it.
        if (this.config.beltIdleRunMillis > 0) {
            this.timer.schedule(T_BELT_IDLE, this.config.beltIdleRunMillis);
        }
    }

    /** {@link #T_BELT_IDLE}: nothing came in — stop until the next arming. */
    private void stopTheBeltIfNothingIsComing() {
        // The stop is skipped when anything is at the entrance or inside, and outside the waiting
        // stages. A belt the stage already needs is never stopped.
        if (this.containerInside || this.entranceBlocked) {
            return;
        }
        // Only while still waiting for a container.
        if (this.state != DepositState.WAIT_BARCODE
                && this.state != DepositState.WAIT_BARCODE_RESOLVED
                && this.state != DepositState.WAIT_ENTRY) {
            return;
        }
        AlgorithmLog.Holder.get().debug("[DepositStateMachine.stopTheBeltIfNothingIsComing]"
                        + " nothing came in — stopping the belt");
        this.ports.conveyor.stop();
    }

    private void closeBarcodeWindowEarly() {
        if (this.collecting == null) {
            return;
        }
        this.scanTimer.cancel(T_BARCODE);
        AlgorithmLog.Holder.get().debug(
                "[DepositStateMachine.closeBarcodeWindowEarly]"
                        + " container entered while still collecting");
        closeBarcodeWindow();
    }

    private void onWaitBarcode(Event event) {
        // A container may arrive before its scan is resolved.
        if (event instanceof InputEvent.PhotoEyesChanged
                || event instanceof InputEvent.VisionProgress) {
            onWaitEntry(event);
        }
    }

    /**
     * Takes up a container the last eye snapshot already shows: one at the
     * entrance goes through the entry stage, one already past it is picked up
     * where it stands.
     */
    private void pickUpWhateverIsAlreadyOnTheEyes() {
        if (this.containerInside) {
            return;
        }
        // The last snapshot stands in for an eye event. Nothing is done when none exists or every
        // eye is clear.
        if (this.lastEyes == null || !this.lastEyes.anyOn()) {
            return;
        }
        if (this.lastEyes.eye1 || this.lastEyes.eye2) {
            onWaitEntry(this.lastEyes);
            return;
        }
        AlgorithmLog.Holder.get().info(
                "[DepositStateMachine.pickUpWhateverIsAlreadyOnTheEyes] a container is already inside ("
                        + eyesText(this.lastEyes) + ") — taking it up where it stands");
        this.containerInside = true;
        this.entranceSeenWhileBusyAt = -1L;
        closeBarcodeWindowEarly();
        this.ports.metalDetector.startMeasurement();
        // Only a short container not yet at eye 4 goes through the eye-3 stage. Any long
        // container, or one already at eye 4, is taken as resting in the chamber.
        if (!this.lastEyes.eye4 && !isLongContainer()) {
            wait(DepositState.WAIT_EYE3, T_EYE, this.config.eyeTimeoutMillis);
            onWaitEye3(this.lastEyes);
        } else {
            enterChamber();
        }
    }

    /** Arms the watchdog for the container to be put in. */
    private void waitForTheContainerToBePutIn() {
        this.timer.schedule(T_ENTRY, this.config.entryTimeoutMillis);
    }

    /**
     * The entry watchdog fired: with nothing at the entrance the attempt is
     * given up; otherwise the wait begins again.
     */
    private void nothingWasPutIn() {
        // The entry watchdog re-arms itself while the camera, the entrance eyes or any eye see
        // something, so only a truly empty entrance gives the attempt up.
        boolean somethingThere =
                Boolean.TRUE.equals(this.visionSeesObjects)
                        || this.entranceBlocked
                        || !eyesClear();
        if (somethingThere) {
            AlgorithmLog.Holder.get().debug("[DepositStateMachine.nothingWasPutIn]"
                            + " something is there after all — waiting on");
            waitForTheContainerToBePutIn();
            return;
        }
        AlgorithmLog.Holder.get().warn("[DepositStateMachine.nothingWasPutIn] "
                        + this.context.barcode + " waited "
                        + this.config.entryTimeoutMillis
                        + " ms and no container was put in — giving the attempt up");
        this.returned++;
        this.context.accepted = false;
        this.context.rejectReason = RejectReason.NOTHING_ENTERED;
        this.context.rejectDetail = "no container followed the label";
        publishAttempt();
        bus.post(new OutputEvent.ContainerRejected(this.context.barcode,
                this.context.dmCode, RejectReason.NOTHING_ENTERED));
        armNextContainer();
    }

    /** True while the machine is handling the previous container past its entry. */
    private boolean isBusyWithTheContainerBefore() {
        switch (this.state) {
            case WAIT_WEIGHT:
            case WAIT_SIZE:
            case WAIT_VISION:
            case WAIT_METAL:
            case WAIT_PASS_DOOR:
            case WAIT_DOOR_CLEAR:
            case WAIT_FRAUD_VERDICT:
            case WAIT_FLAP_CLOSED:
                return true;
            default:
                return false;
        }
    }

    // --------------------------------------------------------------- stages

    private void onWaitEntry(Event event) {
        if (timedOut(event, T_ENTRY)) {
            nothingWasPutIn();
            return;
        }
        if (this.containerInside) {
            return;
        }
        if (event instanceof InputEvent.PhotoEyesChanged) {
            InputEvent.PhotoEyesChanged eyes = (InputEvent.PhotoEyesChanged) event;
            boolean atEntrance = eyes.eye1 || eyes.eye2;
            boolean inOrPastChamber = eyes.eye3 || eyes.eye4;
            // Eye 3 or eye 4 without either entrance eye means something reached the chamber
            // without passing the entrance. This is rejected as fraud unless remembered from while
            // the previous container was handled.
            if (!atEntrance && inOrPastChamber) {
                // Eyes 3/4 without the entrance: only accepted when the
                // entrance saw a container recently while the one before was
                // handled; otherwise something bypassed the entrance.
                if (this.entranceSeenWhileBusyAt >= 0
                        && this.clock.nowMillis() - this.entranceSeenWhileBusyAt
                        <= this.config.entrancePassageMemoryMillis) {
                    AlgorithmLog.Holder.get().info(
                            "[DepositStateMachine.onWaitEntry] eye 3/4 without"
                                    + " the entrance, but the entrance saw a"
                                    + " container "
                                    + (this.clock.nowMillis() - this.entranceSeenWhileBusyAt)
                                    + " ms ago while the one before was handled"
                                    + " — taking it up");
                    pickUpWhateverIsAlreadyOnTheEyes();
                    return;
                }
                reject(RejectReason.FRAUD,
                        "eyes 3/4 active while the entrance stayed clear");
                return;
            }
            if (!atEntrance) {
                return; // beams cleared again: nothing is underway
            }
        } else if (event instanceof InputEvent.VisionProgress
                && context.visionRightEdgePx >= this.config.visionEntryPx) {
            // The live view saw the container pass the entrance.
            // Falls through to admit the container.
        } else {
            return;
        }
        // The refused article came in: send it back without booking it again.
        if (this.refusedArticle != null && this.context.barcode == null) {
            AlgorithmLog.Holder.get().info(
                    "[DepositStateMachine.onWaitEntry] the refused "
                            + this.refusedArticle
                            + " arrived — returning it without booking it again");
            this.context.accepted = false;
            this.context.rejectReason = RejectReason.UNKNOWN_BARCODE;
            this.context.rejectDetail = this.refusedArticle + " is not accepted here";
            this.refusedArticle = null;
            this.ports.conveyor.reverse();
            this.returnBeltStopped = false;
            wait(DepositState.WAIT_RETURN, T_RETURN,
                    this.config.returnTimeoutMillis);
            return;
        }
        this.containerInside = true;
        this.entranceSeenWhileBusyAt = -1;
        closeBarcodeWindowEarly();
        AlgorithmLog.Holder.get().info("[DepositStateMachine] container at the entrance");
        ports.conveyor.forward();
        ports.metalDetector.startMeasurement();
        wait(DepositState.WAIT_EYE2, T_EYE, this.config.eyeTimeoutMillis);
        // A single event may already show eyes 2 and 3, so stages are chained within the same
        // event instead of waiting for another one.
        if (reachedEye(event, 2)) {
            onWaitEye2(event);
        }
    }

    private void onWaitEye2(Event event) {
        if (timedOut(event, T_EYE)) {
            reject(RejectReason.SENSOR_TIMEOUT, "second photo-eye never reported");
            return;
        }
        if (!reachedEye(event, 2)) {
            return;
        }
        wait(DepositState.WAIT_EYE3, T_EYE, this.config.eyeTimeoutMillis);
        if (reachedEye(event, 3)) {
            onWaitEye3(event);
        }
    }

    private void onWaitEye3(Event event) {
        if (timedOut(event, T_EYE)) {
            reject(RejectReason.SENSOR_TIMEOUT, "third photo-eye never reported");
            return;
        }
        if (!reachedEye(event, 3)) {
            return;
        }
        if (!isLongContainer()) {
            AlgorithmLog.Holder.get().info("[DepositStateMachine.onWaitEye3] "
                            + declaredLengthMm()
                            + " mm container — stopping at eye 3");
            enterChamber();
            return;
        }
        // Any of three signs means the long container is already at eye 4: eye 4 seen earlier, eye
        // 4 in this event, or the camera edge past visionEye4Px.
        if (!this.eye4SeenBeforeEye3 && !eyeOn(event, 4)
                && context.visionRightEdgePx < this.config.visionEye4Px) {
            // Long container not yet at eye 4: move it on.
            if (this.config.longStopAfterEye3Mm > 0) {
                // A measured creep past eye 3; the rest of the exit lead is
                // remembered for the push out.
                this.stoppedShortOfTheEndMm = Math.max(0,
                        this.config.beltExitLeadMm - this.config.longStopAfterEye3Mm);
                this.ports.conveyor.creepDistance(this.config.longStopAfterEye3Mm);
                AlgorithmLog.Holder.get().info(
                        "[DepositStateMachine.onWaitEye3] "
                                + declaredLengthMm()
                                + " mm container — creeping "
                                + this.config.longStopAfterEye3Mm
                                + " mm past eye 3");
            } else if (this.config.creepToEye4) {
                this.ports.conveyor.forwardSlow();
                AlgorithmLog.Holder.get().info(
                        "[DepositStateMachine.onWaitEye3] "
                                + declaredLengthMm()
                                + " mm container — creeping on to eye 4");
            } else {
                AlgorithmLog.Holder.get().info(
                        "[DepositStateMachine.onWaitEye3] "
                                + declaredLengthMm()
                                + " mm container — carrying on to eye 4");
            }
            wait(DepositState.WAIT_EYE4, T_EYE, this.config.eyeTimeoutMillis);
            return;
        }
        AlgorithmLog.Holder.get().info(
                "[DepositStateMachine.onWaitEye3] long container already at"
                        + " eye 4");
        enterChamber();
    }

    /** True when the declared length reaches the long-container limit. */
    private boolean isLongContainer() {
        // Uses the declared minimum length. Before a record is booked this is 0, so no container
        // counts as long unless the limit is 0 or less.
        return declaredLengthMm() >= this.config.longContainerLengthMm;
    }

    private int declaredLengthMm() {
        return this.context.minLengthMm;
    }

    private void onWaitEye4(Event event) {
        if (timedOut(event, T_EYE)) {
            reject(RejectReason.SENSOR_TIMEOUT, "fourth photo-eye never reported");
            return;
        }
        if (event instanceof InputEvent.BeltRunFinished) {
            // The measured creep ended before eye 4 reported.
            AlgorithmLog.Holder.get().info("[DepositStateMachine.onWaitEye4] the measured"
                            + " creep is over, " + this.stoppedShortOfTheEndMm
                            + " mm short of the belt's end");
            enterChamber();
            return;
        }
        if (!reachedEye(event, 4)) {
            return;
        }
        this.stoppedShortOfTheEndMm = 0;
        enterChamber();
    }

    /** The container has come to rest in the chamber. */
    private void enterChamber() {
        this.ports.conveyor.stop();
        this.ports.compactor.start();
        // Logs how long after the last eye report the stop was commanded.
        if (this.lastEyes != null) {
            long gapMillis = System.currentTimeMillis() - this.lastEyes.reportedAtMillis;
            if (gapMillis >= 0 && gapMillis < 60000L) {
                AlgorithmLog.Holder.get().info(
                        "[DepositStateMachine.enterChamber] stop commanded "
                                + gapMillis + " ms after the photo-eyes"
                                + " reported " + eyesText(this.lastEyes));
            }
        }
        closeBarcodeWindowEarly();
        this.ports.vision.startSizeMeasurement(context.minLengthMm,
                context.maxLengthMm, context.minHeightMm, context.maxHeightMm);
        takeTheNextScannedAttempt();
        // The scan queue gets one more chance first. Only an attempt with neither a code nor a
        // pending DM lookup waits for a late label.
        if (this.context.barcode == null && !this.context.dmLookup) {
            // No code yet: wait a grace period for a late label.
            this.chamberWithoutRecord = true;
            AlgorithmLog.Holder.get().info(
                    "[DepositStateMachine.enterChamber] no barcode yet — waiting "
                            + this.config.lateBarcodeGraceMillis
                            + " ms for a late label");
            wait(DepositState.WAIT_BARCODE_RESOLVED, T_LATE_BARCODE,
                    this.config.lateBarcodeGraceMillis);
            return;
        }
        // A code is held but its answer has not come. The answer's handler finishes entry through
        // chamberWithoutRecord.
        if (!this.context.barcodeKnown) {
            // A lookup is on its way: weighing waits for it.
            this.chamberWithoutRecord = true;
            goTo(DepositState.WAIT_BARCODE_RESOLVED);
            return;
        }
        startWeighing();
    }

    /**
     * The late-label grace ran out: an open scan window is closed early, and
     * a container that still has no code is rejected.
     */
    private void onLateBarcodeTimedOut() {
        // Only fires for a container resting in the chamber with no record. Stale timeouts after
        // the state moved are ignored.
        if (this.state != DepositState.WAIT_BARCODE_RESOLVED || !this.containerInside) {
            return;
        }
        // An open window is closed and its result used. A late window therefore gets its lookup
        // instead of a reject, with no new grace timer.
        if (this.collecting != null) {
            closeBarcodeWindowEarly();
            return;
        }
        takeTheNextScannedAttempt();
        if (this.context.barcode == null && !this.context.dmLookup) {
            reject(RejectReason.NO_BARCODE, "container entered without a barcode");
        }
    }

    private void onWaitWeight(Event event) {
        // Either this machine's own watchdog or the scale's report of a timeout ends weighing as a
        // mismatch.
        if (timedOut(event, T_WEIGHT) || event instanceof InputEvent.WeightTimedOut) {
            reject(RejectReason.WEIGHT_MISMATCH, "the scale never settled");
            return;
        }
        if (!(event instanceof InputEvent.WeightStable)) {
            return;
        }
        this.context.weightGrams = ((InputEvent.WeightStable) event).grams;
        checkStopPosition();
        AlgorithmLog.Holder.get().info("[DepositStateMachine] weight "
                        + this.context.weightGrams + "g (expected "
                        + this.context.minWeightGrams + "-"
                        + this.context.maxWeightGrams + "g)");
        // Bounds are inclusive. For example, with 20-30 g, 20 and 30 pass and 31 is rejected.
        if (this.context.weightGrams < this.context.minWeightGrams
                || this.context.weightGrams > this.context.maxWeightGrams) {
            reject(RejectReason.WEIGHT_MISMATCH,
                    this.context.weightGrams + "g outside "
                            + this.context.minWeightGrams + "-"
                            + this.context.maxWeightGrams + "g");
            return;
        }
        // Called again after weighing because the material could have become known since entry,
        // for example from the metal reading.
        openTheFlapEarly();
        if (!hasDeclaredSize()) {
            startClassification();
        } else if (this.context.measuredLengthMm != null) {
            // The size is already measured.
            judgeSize();
        } else {
            wait(DepositState.WAIT_SIZE, T_SIZE, this.config.sizeTimeoutMillis);
        }
    }

    /** true when the article declares a size window — 0 marks "none". */
    private boolean hasDeclaredSize() {
        // A maximum of 0 for both length and height means the article declares no size, so size
        // checking is skipped.
        return this.context.maxLengthMm > 0 || this.context.maxHeightMm > 0;
    }

    private void onWaitSize(Event event) {
        if (timedOut(event, T_SIZE)) {
            // Without a size measurement the machine continues.
            AlgorithmLog.Holder.get().warn(
                    "[DepositStateMachine.onWaitSize] no size measurement in"
                            + " time — continuing without it");
            startClassification();
            return;
        }
        if (!(event instanceof InputEvent.VisionSized)) {
            return;
        }
        judgeSize();
    }

    /** Checks the measured size against the declared window. */
    private void judgeSize() {
        Integer length = context.measuredLengthMm;
        Integer height = context.measuredHeightMm;
        AlgorithmLog.Holder.get().info("[DepositStateMachine.judgeSize] measured l"
                        + length + " h" + height + " mm"
                        + " (expected l" + context.minLengthMm + "-"
                        + context.maxLengthMm + " h" + context.minHeightMm
                        + "-" + context.maxHeightMm + " mm)");
        if (outsideWindow(length, context.minLengthMm, context.maxLengthMm)) {
            reject(RejectReason.SIZE_MISMATCH, "length " + length + " mm outside "
                    + context.minLengthMm + "-" + context.maxLengthMm + " mm");
            return;
        }
        if (outsideWindow(height, context.minHeightMm, context.maxHeightMm)) {
            reject(RejectReason.SIZE_MISMATCH, "height " + height + " mm outside "
                    + context.minHeightMm + "-" + context.maxHeightMm + " mm");
            return;
        }
        startClassification();
    }

    /**
     * True when a measurement exists for a declared window and misses it by
     * more than the tolerance.
     */
    private boolean outsideWindow(Integer measured, int minMm, int maxMm) {
        if (measured == null || maxMm <= 0) {
            return false;
        }
        // The tolerance widens both ends. For example, with 180-200 mm and 5 mm tolerance, 175 and
        // 205 pass and 174 fails. A window whose maximum is 0 or less, or a missing measurement,
        // never fails.
        return measured < minMm - this.config.sizeToleranceMm
                || measured > maxMm + this.config.sizeToleranceMm;
    }

    private void startClassification() {
        this.ports.vision.startClassification();
        wait(DepositState.WAIT_VISION, T_VISION,
                this.config.visionTimeoutMillis);
    }

    private void onWaitVision(Event event) {
        if (timedOut(event, T_VISION)) {
            reject(RejectReason.NOT_A_CONTAINER, "vision did not answer");
            return;
        }
        if (!(event instanceof InputEvent.VisionClassified)) {
            return;
        }
        InputEvent.VisionClassified classified = (InputEvent.VisionClassified) event;
        this.context.visionSawContainer = classified.object;
        this.context.visionMaterial = classified.material;
        if (!classified.object) {
            reject(RejectReason.NOT_A_CONTAINER, "vision saw no container");
            return;
        }
        // A metal reading that arrived during earlier stages is used at once.
        if (this.context.metalFrequency != null) {
            judgeMaterial();
        } else {
            wait(DepositState.WAIT_METAL, T_METAL, this.config.metalTimeoutMillis);
        }
    }

    private void onWaitMetal(Event event) {
        if (timedOut(event, T_METAL)) {
            // A missing metal answer is not a reject. The material is judged with what is known.
            AlgorithmLog.Holder.get().warn("[DepositStateMachine] metal detector did not"
                    + " answer — continuing without it");
            judgeMaterial();
            return;
        }
        if (!(event instanceof InputEvent.MetalMeasured)) {
            return;
        }
        this.context.metalFrequency = ((InputEvent.MetalMeasured) event).frequency;
        judgeMaterial();
    }

    // ----------------------------------------------------------- weigh and judge

    /**
     * Opens the flap for the likely material while the container is still
     * being judged, so the opening time overlaps the remaining stages.
     */
    private void openTheFlapEarly() {
        Material likely = likelyMaterial();
        // Nothing is opened until a material is known. A flap already open for the same material
        // is left alone.
        if (likely == Material.UNKNOWN) {
            return;
        }
        if (this.flapOpen && this.flapOpenedForMaterial == likely) {
            return; // already open for this material
        }
        openTheFlapFor(likely, "while the container is still being judged");
    }

    /** Turns the sorter to the material's bin and opens the flap. */
    private void openTheFlapFor(Material material, String cause) {
        this.flapOpenedForMaterial = material;
        this.ports.sorter.toBin(material == Material.ALUMINIUM
                ? this.config.aluminiumBin : this.config.plasticBin);
        // A pending close must not shut the flap now being opened.
        this.doorTimer.cancel(T_DOOR_CLOSE);
        this.flapOpen = true;
        this.ports.door.open();
        this.flapOpenedAtMillis = this.clock.nowMillis();
        AlgorithmLog.Holder.get().info(
                "[DepositStateMachine.openTheFlapFor] flap opening for "
                        + material + " " + cause);
    }

    /** The material known so far: the declared one, else the observed one. */
    private Material likelyMaterial() {
        if (context.expectedMaterial != Material.UNKNOWN) {
            return context.expectedMaterial;
        }
        return context.metalFrequency == null
                ? Material.UNKNOWN : context.observedMaterial(this.config);
    }

    /** True when the container is at the flap. */
    private boolean atTheFlap() {
        // Being long counts as at the flap regardless of eyes. The camera edge counts only when it
        // is above 0.
        return eye4Blocked || isLongContainer()
                || (context.visionRightEdgePx > 0
                    && context.visionRightEdgePx >= this.config.visionAtFlapPx);
    }

    /**
     * Compares the observed material with the declared one, then opens the
     * flap for it and waits for the container to pass the door. Time the flap
     * already spent opening is deducted from the settle wait.
     */
    private void judgeMaterial() {
        Material observed = this.context.observedMaterial(this.config);
        Material expected = this.context.expectedMaterial;
        if (expected != Material.UNKNOWN && observed != expected) {
            reject(RejectReason.MATERIAL_MISMATCH,
                    "observed " + observed + ", barcode says " + expected);
            return;
        }
        // A full bin found before the flap opens rejects the container that is being judged.
        if (this.binFull) {
            reject(RejectReason.BIN_FULL, "target bin is full");
            return;
        }
        // A container at the flap gets the full settle time, and others the short one.
        long settleMillis = atTheFlap()
                ? this.config.doorOpenSettleMillis : this.config.doorOpenSettleShortMillis;
        if (this.flapOpen && this.flapOpenedForMaterial == observed) {
            long openingFor = this.clock.nowMillis() - this.flapOpenedAtMillis;
            // Time the flap has already spent opening is credited against the settle wait, clamped
            // at zero. For example, with an 800 ms settle and the flap opened 300 ms ago, 500 ms
            // remain; if it opened 1000 ms ago, none remain.
            long leftMillis = Math.max(0L, settleMillis - openingFor);
            AlgorithmLog.Holder.get().debug("[DepositStateMachine.judgeMaterial] the flap has been"
                            + " opening for " + openingFor + " ms of the "
                            + settleMillis + " it needs — "
                            + leftMillis + " ms left");
            settleMillis = leftMillis;
        } else {
            openTheFlapFor(observed, "for the judged material");
        }
        goTo(DepositState.WAIT_PASS_DOOR);
        this.timer.schedule(T_DOOR_SETTLE, settleMillis);
        // The pass deadline counts from now, so it includes the settle wait. Otherwise a long
        // settle could eat the whole pass window before the push even starts.
        this.timer.schedule(T_PASS_DOOR,
                this.config.passDoorTimeoutMillis + settleMillis);
    }

    /** Arms the fraud tier with the current eye state as the container leaves. */
    private void beginFraudTracking() {
        this.ports.vision.startFraudTracking();
        this.fraudTracking = true;
        reportEyesToFraudTier("tracking started");
        // If eye 4 stays unchanged, the eyes are reported again at this deadline so the fraud tier
        // still gets a snapshot.
        this.timer.schedule(T_EYE4_FRAUD, this.config.eye4FraudCheckMillis);
    }

    /** Stops the fraud tier's tracking. */
    private void endFraudTracking() {
        this.ports.vision.stopFraudTracking();
        this.fraudTracking = false;
        this.timer.cancel(T_EYE4_FRAUD);
    }

    private void reportEyesToFraudTier(String cause) {
        // Eye snapshots reach the fraud tier only while tracking is on and a snapshot exists.
        if (!this.fraudTracking || this.lastEyes == null) {
            return;
        }
        AlgorithmLog.Holder.get().debug("[DepositStateMachine.reportEyesToFraudTier] " + cause
                        + ": " + eyesAsText(this.lastEyes));
        this.ports.vision.reportPhotoEyes(this.lastEyes.eye1, this.lastEyes.eye2,
                this.lastEyes.eye3, this.lastEyes.eye4);
    }

    private static String eyesAsText(InputEvent.PhotoEyesChanged eyes) {
        return (eyes.eye1 ? "1" : "-") + (eyes.eye2 ? "2" : "-")
                + (eyes.eye3 ? "3" : "-") + (eyes.eye4 ? "4" : "-");
    }

    // ---------------------------------------------------------- pass through

    private void onWaitPassDoor(Event event) {
        if (event instanceof InputEvent.TimerFired
                && T_DOOR_SETTLE.equals(((InputEvent.TimerFired) event).token)) {
            // The flap has settled: push the container out with the fraud
            // tier watching.
            beginFraudTracking();
            int dropMm = exitDistanceMm();
            AlgorithmLog.Holder.get().info("[DepositStateMachine.onWaitPassDoor] pushing the "
                    + "container out over " + dropMm + " mm");
            this.ports.conveyor.forwardDistance(dropMm);
            return;
        }
        if (timedOut(event, T_PASS_DOOR)) {
            // Eye 4 still covered means the container is stuck in the
            // doorway: free it instead of closing the flap on it.
            if (this.eye4Blocked) {
                beginDoorClear("container standing in the doorway");
                return;
            }
            closeFlap();
            endFraudTracking();
            reject(RejectReason.SENSOR_TIMEOUT, "container did not pass the door");
            return;
        }
        // Passing the door is either the explicit event, or eye 4 clearing after having been
        // covered while in this stage. A clear eye 4 that was never covered does not count.
        boolean passed = event instanceof InputEvent.ContainerPassedDoor
                || (event instanceof InputEvent.PhotoEyesChanged
                    ? this.eye4SeenWhilePassing
                      && !((InputEvent.PhotoEyesChanged) event).eye4
                    : false);
        if (passed) {
            this.ports.conveyor.stop();
            endFraudTracking();
            // The fraud tier stops before the doorway check, so a nudge back cannot be reported as
            // a second container.
            if (this.eye4Blocked) {
                beginDoorClear("something is still in the doorway");
                return;
            }
            closeTheFlapAndJudge();
        }
    }

    /**
     * The container is through: schedule the flap's close and wait for the
     * fraud verdict, handing over one that already arrived.
     */
    private void closeTheFlapAndJudge() {
        this.flapCloseWaitedMillis = 0;
        this.nudgedTheDoorwayClear = false;
        // The close is scheduled on the door scope so it survives the verdict stage's timer
        // cancellation.
        this.doorTimer.schedule(T_DOOR_CLOSE, this.config.doorHoldAfterPassMillis);
        if (this.pendingFraudVerdict != null) {
            InputEvent.FraudVerdict verdict = this.pendingFraudVerdict;
            this.pendingFraudVerdict = null;
            // The verdict that arrived early is handed over with the state already set. Stage
            // timers are cleared so no older watchdog fires into the verdict stage. No T_FRAUD
            // timer is needed because the verdict is already here.
            goTo(DepositState.WAIT_FRAUD_VERDICT);
            this.timer.cancelAll();
            onWaitFraudVerdict(verdict);
            return;
        }
        wait(DepositState.WAIT_FRAUD_VERDICT, T_FRAUD,
                this.config.fraudVerdictTimeoutMillis);
    }

    // --------------------------------------------------------------- door guard

    /**
     * The flap shuts only once eye 4 is clear. Something in the doorway is
     * first nudged back by reversing the belt; after that the close is
     * retried every retry interval, up to the configured maximum, after which
     * the flap closes anyway.
     */
    private void closeTheFlapWhenTheWayIsClear() {
        // A flap that is already shut goes straight on to the next step.
        if (!this.flapOpen) {
            finishedWithTheFlap();
            return;
        }
        // The nudge comes first and only once per close sequence. After it, each retry adds
        // doorCloseRetryMillis to the waited total and reschedules. Once the total reaches
        // doorCloseClearMaxMillis, the flap closes even with eye 4 covered. For example, with a
        // 500 ms retry and a 2000 ms maximum, the retries fire at 500, 1000, 1500 and 2000 ms, and
        // the next timeout closes the flap.
        if (this.eye4Blocked && this.flapCloseWaitedMillis < this.config.doorCloseClearMaxMillis) {
            if (!this.nudgedTheDoorwayClear) {
                this.nudgedTheDoorwayClear = true;
                AlgorithmLog.Holder.get().info(
                        "[DepositStateMachine.closeTheFlapWhenTheWayIsClear]"
                                + " something is in the doorway — backing the belt up "
                                + this.config.doorClearNudgeMillis + " ms to free it");
                this.ports.conveyor.reverse();
                this.doorTimer.schedule(T_DOOR_NUDGE, this.config.doorClearNudgeMillis);
                return;
            }
            if (this.flapCloseWaitedMillis == 0) {
                AlgorithmLog.Holder.get().info(
                        "[DepositStateMachine.closeTheFlapWhenTheWayIsClear]"
                                + " the doorway is still not clear — the flap"
                                + " stays open until it is");
            }
            this.flapCloseWaitedMillis += this.config.doorCloseRetryMillis;
            this.doorTimer.schedule(T_DOOR_CLOSE, this.config.doorCloseRetryMillis);
            return;
        }
        if (this.eye4Blocked) {
            AlgorithmLog.Holder.get().warn(
                    "[DepositStateMachine.closeTheFlapWhenTheWayIsClear] the"
                            + " doorway is still not clear after "
                            + this.flapCloseWaitedMillis + " ms — closing"
                            + " the flap anyway");
        }
        closeFlap();
    }

    /** Shuts the flap without consulting eye 4. */
    private void closeFlap() {
        this.doorTimer.cancel(T_DOOR_CLOSE);
        this.doorTimer.cancel(T_DOOR_NUDGE);
        this.flapCloseWaitedMillis = 0;
        this.nudgedTheDoorwayClear = false;
        this.flapOpen = false;
        this.ports.door.close();
        finishedWithTheFlap();
    }

    /**
     * The flap is shut. While waiting for it, the next container is armed —
     * or a container that came too early is handed back first.
     */
    private void finishedWithTheFlap() {
        // Only arms the next attempt when accept() is waiting for the flap. A close that happens
        // during a reject or return does nothing more.
        if (this.state != DepositState.WAIT_FLAP_CLOSED) {
            return;
        }
        if (this.returnTheContainerThatCameTooEarly != null) {
            handBackTheContainerThatCameTooEarly();
        } else {
            armNextContainer();
        }
    }

    /**
     * Hands the container that came too early back to the customer by
     * reversing the belt, as a rejected attempt of its own.
     */
    private void handBackTheContainerThatCameTooEarly() {
        String barcode = this.returnTheContainerThatCameTooEarly;
        this.returnTheContainerThatCameTooEarly = null;
        AlgorithmLog.Holder.get().warn(
                "[DepositStateMachine.handBackTheContainerThatCameTooEarly] "
                        + barcode
                        + " — handing the container that came too early back"
                        + " to the customer");
        bus.post(new OutputEvent.ExtraContainerReturned(barcode));
        // The container handed back takes an attempt number of its own. Scans gathered meanwhile
        // are dropped so none is booked onto it.
        this.collecting = null;
        this.waitingAttempts.clear();
        this.attemptNumber++;
        this.context.reset();
        this.context.accepted = false;
        this.context.rejectReason = RejectReason.CAME_TOO_EARLY;
        this.context.rejectDetail = barcode;
        this.containerInside = false;
        this.ports.conveyor.reverse();
        this.returnBeltStopped = false;
        this.timer.cancelAll();
        goTo(DepositState.WAIT_RETURN);
        this.timer.schedule(T_RETURN, this.config.returnTimeoutMillis);
    }

    /**
     * How far the container is pushed out: the measured length, else the
     * declared length, else the fixed fallback, plus a margin.
     */
    private int exitDistanceMm() {
        // The measured length wins only when present and positive. Otherwise the declared minimum
        // is used, then the configured fallback.
        int lengthMm = context.measuredLengthMm != null && context.measuredLengthMm > 0
                ? context.measuredLengthMm
                : (declaredLengthMm() > 0 ? declaredLengthMm() : this.config.beltExitFallbackLengthMm);
        // A long container only needs the rest of the lead its creep left.
        int margin = isLongContainer() ? this.stoppedShortOfTheEndMm : this.config.beltExitLeadMm;
        return lengthMm + margin;
    }

    /**
     * Something is stuck in the doorway: the belt is nudged back until eye 4
     * clears; after the blocked timeout the blockage is reported.
     */
    private void beginDoorClear(String cause) {
        AlgorithmLog.Holder.get().warn("[DepositStateMachine.beginDoorClear] " + cause
                        + " — nudging the belt back until the way is clear");
        this.doorBlockedSinceMillis = this.clock.nowMillis();
        this.doorBlockedReported = false;
        nudgeAndWait();
    }

    private void nudgeAndWait() {
        this.ports.conveyor.reverse();
        wait(DepositState.WAIT_DOOR_CLEAR, T_DOOR_CLEAR, this.config.doorNudgeIntervalMillis);
    }

    private void onWaitDoorClear(Event event) {
        boolean timedOut = timedOut(event, T_DOOR_CLEAR);
        if (!timedOut && !(event instanceof InputEvent.PhotoEyesChanged)) {
            return;
        }
        // The time counts from beginDoorClear, not from the latest nudge, so repeated nudges do
        // not reset the out-of-service deadline.
        long blockedMillis = this.clock.nowMillis() - this.doorBlockedSinceMillis;
        if (!this.eye4Blocked) {
            this.ports.conveyor.stop();
            if (this.doorBlockedReported) {
                AlgorithmLog.Holder.get().info(
                        "[DepositStateMachine.onWaitDoorClear] the doorway is clear again after "
                                + blockedMillis + " ms — closing the flap");
                bus.post(new OutputEvent.DoorBlocked(false, blockedMillis));
            }
            // The doorway is clear, so the normal close-and-verdict path resumes as if the
            // container had just passed.
            closeTheFlapAndJudge();
            return;
        }
        if (!timedOut) {
            return;
        }
        if (blockedMillis < this.config.doorBlockedTimeoutMillis) {
            nudgeAndWait();
            return;
        }
        // DoorBlocked(true) is posted once per blockage, and the matching DoorBlocked(false) only
        // when that report was made. Short blockages therefore produce no pair at all.
        if (!this.doorBlockedReported) {
            this.doorBlockedReported = true;
            this.ports.conveyor.stop();
            AlgorithmLog.Holder.get().warn(
                    "[DepositStateMachine.onWaitDoorClear] the doorway is still blocked after "
                            + blockedMillis + " ms — the flap stays open and the machine is out"
                            + " of service until it clears");
            bus.post(new OutputEvent.DoorBlocked(true, blockedMillis));
        }
        // Once reported, the belt stays stopped but the stage keeps polling eye 4 at the nudge
        // interval, so a cleared doorway is still picked up.
        wait(DepositState.WAIT_DOOR_CLEAR, T_DOOR_CLEAR, this.config.doorNudgeIntervalMillis);
    }

    private long doorBlockedSinceMillis;
    private boolean doorBlockedReported;
    // True once the belt was backed up to free the doorway for the flap.
    private boolean nudgedTheDoorwayClear;
    // Time the flap has waited to close on a blocked doorway.
    private long flapCloseWaitedMillis;
    // The return belt has stopped; the entrance is watched until it is empty.
    private boolean returnBeltStopped;
    // The label of a refused article still with the customer at the entrance.
    private String refusedArticle;
    // The fraud tier's reason for a container that came too early; it is
    // handed back once the flap has shut.
    private String returnTheContainerThatCameTooEarly;

    /** Whether the camera last reported objects in view; null until it reports. */
    private Boolean visionSeesObjects;

    // ------------------------------------------------------------- verdict

    private void onWaitFraudVerdict(Event event) {
        // A missing verdict is not a reject. The container is accepted.
        if (timedOut(event, T_FRAUD)) {
            // Without a verdict the container is accepted.
            AlgorithmLog.Holder.get().warn("[DepositStateMachine] no fraud verdict in time"
                            + " — accepting the container");
            accept();
            return;
        }
        if (!(event instanceof InputEvent.FraudVerdict)) {
            return;
        }
        InputEvent.FraudVerdict verdict = (InputEvent.FraudVerdict) event;
        // A second container does not fail this one. Its reason is kept and, once the flap has
        // shut, it is handed back.
        if (verdict.fraud
                && verdict.kind == InputEvent.FraudVerdict.Kind.SECOND_CONTAINER) {
            // This container is accepted; the one that came too early is
            // handed back once the flap has shut.
            AlgorithmLog.Holder.get().warn("[DepositStateMachine.onWaitFraudVerdict] "
                            + verdict.reason
                            + " — this one is judged on its own, the one that"
                            + " came too early is handed back");
            this.returnTheContainerThatCameTooEarly = verdict.reason;
            accept();
            return;
        }
        // The container is already past the door, so the reject is booked without a return. Queued
        // scans are dropped.
        if (verdict.fraud) {
            bookReject(RejectReason.FRAUD, verdict.reason);
            forgetTheScansWaitingForAContainer("fraud verdict after the door");
            armNextContainer();
            return;
        }
        accept();
    }

    /** Waits for the flap to shut before the next container is armed. */
    private void onWaitFlapClosed(Event event) {
        // The flap is already shut, so any event arms the next attempt.
        if (!this.flapOpen) {
            armNextContainer();
            return;
        }
        // Eye 4 cleared while the close was being retried: try again now.
        if (event instanceof InputEvent.PhotoEyesChanged
                && !this.eye4Blocked && this.flapCloseWaitedMillis > 0) {
            closeTheFlapWhenTheWayIsClear();
        }
    }

    private void onWaitReturn(Event event) {
        // The clear limit caps the wait for an empty entrance. The next attempt is armed even with
        // something still in view.
        if (timedOut(event, T_RETURN_CLEAR)) {
            // Gives up waiting for an empty entrance and says which proof
            // was missing.
            AlgorithmLog.Holder.get().warn(
                    "[DepositStateMachine.onWaitReturn] entrance still not clear"
                            + " after " + this.config.returnClearMaxMillis
                            + " ms (eyes " + (eyesClear() ? "clear" : "covered")
                            + ", camera " + (Boolean.TRUE.equals(this.visionSeesObjects)
                                ? "sees something" : "empty")
                            + ") — arming the next attempt anyway");
            stopReturnBelt();
            armNextContainer();
            return;
        }
        // The return run ends on its deadline or when every eye clears, whichever comes first. The
        // belt then stops and the clear wait begins.
        if (timedOut(event, T_RETURN)) {
            AlgorithmLog.Holder.get().warn("[DepositStateMachine] container did not leave"
                            + " the entrance in time");
            stopReturnBelt();
        } else if (event instanceof InputEvent.PhotoEyesChanged && eyesClear()) {
            stopReturnBelt();
        }
        if (!this.returnBeltStopped) {
            return;
        }
        // Something entering while the entrance is being watched restarts the reverse run, and the
        // refusal memory is dropped.
        if (event instanceof InputEvent.PhotoEyesChanged && this.entranceBlocked) {
            // Something came in while the entrance was being cleared: hand
            // it back out too.
            AlgorithmLog.Holder.get().info("[DepositStateMachine.onWaitReturn]"
                            + " something came in while the entrance was"
                            + " being cleared — handing it back out");
            this.returnBeltStopped = false;
            this.refusedArticle = null;
            this.ports.conveyor.reverse();
            this.timer.schedule(T_RETURN, this.config.returnTimeoutMillis);
            return;
        }
        if (eyesClear() && !Boolean.TRUE.equals(this.visionSeesObjects)) {
            this.timer.cancel(T_RETURN_CLEAR);
            armNextContainer();
        }
    }

    private void stopReturnBelt() {
        // Stopping happens only once per return. The stop also starts the clear-limit timer,
        // replacing the run timer.
        if (this.returnBeltStopped) {
            return;
        }
        this.returnBeltStopped = true;
        this.ports.conveyor.stop();
        this.timer.cancel(T_RETURN);
        this.timer.schedule(T_RETURN_CLEAR, this.config.returnClearMaxMillis);
        // Say why the belt stays still while something is in sight.
        if (!eyesClear() || Boolean.TRUE.equals(this.visionSeesObjects)) {
            AlgorithmLog.Holder.get().info(
                    "[DepositStateMachine.onWaitReturn] belt stopped"
                            + " — waiting until " + (eyesClear()
                                ? "" : "the photo-eyes are clear and ")
                            + "the camera sees nothing");
        }
    }

    /**
     * Records where the container came to rest, judged from the last eye
     * snapshot: a long container belongs at eye 3, eye 4 or its measured
     * creep position, a short one at eye 3 with eye 4 clear.
     */
    private void checkStopPosition() {
        InputEvent.PhotoEyesChanged eyes = this.lastEyes;
        boolean longContainer = isLongContainer();
        String position;
        boolean ok;
        if (eyes == null || !eyes.anyOn()) {
            position = "no eye covered";
            ok = false;
        } else if (longContainer) {
            // A long container is in place at eye 3, at eye 4 or at its creep stop. A short one is
            // in place only at eye 3 with eye 4 clear.
            ok = eyes.eye4 || eyes.eye3 || this.stoppedShortOfTheEndMm > 0;
            position = eyes.eye4 ? "eye 4"
                    : this.stoppedShortOfTheEndMm > 0
                            ? this.config.longStopAfterEye3Mm + " mm past eye 3"
                            : eyes.eye3 ? "eye 3" : "short of eye 3";
        } else {
            // A short container covering eye 4 has gone past eye 3.
            if (eyes.eye4) {
                position = "past eye 3 (eye 4 covered)";
                ok = false;
            } else {
                ok = eyes.eye3;
                position = ok ? "eye 3" : "short of eye 3";
            }
        }
        this.context.stopPosition = position;
        this.context.stopPositionOk = ok;
        String message = "[DepositStateMachine.checkStopPosition] "
                + (longContainer ? "long" : "short") + " container ("
                + declaredLengthMm() + " mm) at rest: " + position
                + ", eyes " + eyesText(this.lastEyes)
                + ", camera edge " + context.visionRightEdgePx
                + " px (at the flap from " + this.config.visionAtFlapPx + ")";
        if (ok) {
            AlgorithmLog.Holder.get().info(message);
        } else {
            AlgorithmLog.Holder.get().warn(message + " — not where it should have stopped");
        }
    }

    /** The four photo-eye flags as four digits, 1 covered and 0 clear; "----" without a snapshot. */
    private static String eyesText(InputEvent.PhotoEyesChanged eyes) {
        if (eyes == null) {
            return "----";
        }
        return "" + (eyes.eye1 ? 1 : 0) + (eyes.eye2 ? 1 : 0)
                + (eyes.eye3 ? 1 : 0) + (eyes.eye4 ? 1 : 0);
    }

    /** No eye of the last snapshot is covered. */
    private boolean eyesClear() {
        return this.lastEyes == null || !this.lastEyes.anyOn();
    }

    // ---------------------------------------------------------------- accept

    private void accept() {
        timer.cancelAll();
        ports.vision.stopSizeMeasurement();
        // With no weight recorded, 0 g is used for logging and the event.
        int weightGrams = context.weightGrams == null ? 0 : context.weightGrams;
        Material material = this.context.observedMaterial(this.config);
        double fee = depositFor(material);
        AlgorithmLog.Holder.get().info("[DepositStateMachine.accept] accepted "
                        + this.context.barcode
                        + (this.context.dmCode == null ? "" : " (DM " + this.context.dmCode + ")")
                        + " " + weightGrams + "g"
                        + ", deposit " + fee);
        // Anything not judged to be aluminium is counted as a bottle.
        if (material == Material.ALUMINIUM) {
            cans++;
        } else {
            bottles++;
        }
        totalDeposit += fee;
        context.accepted = true;
        publishAttempt();
        bus.post(new OutputEvent.ContainerAccepted(this.context.barcode,
                this.context.dmCode, weightGrams, material, fee));
        goTo(DepositState.WAIT_FLAP_CLOSED);
        // The next container is armed once the flap is shut.
        if (!this.flapOpen) {
            armNextContainer();
        } else if (this.flapCloseWaitedMillis == 0 && !this.nudgedTheDoorwayClear) {
            AlgorithmLog.Holder.get().debug(
                    "[DepositStateMachine.accept] waiting for the flap to"
                            + " close before the next container");
        }
    }

    /**
     * The deposit amount for the attempt. A per-article fee from the lookup
     * takes precedence; 0 defers to the configured amount for the material.
     */
    private double depositFor(Material material) {
        // A lookup fee of 0 or less defers to the configured per-material fee.
        if (context.depositFee > 0) {
            return context.depositFee;
        }
        return material == Material.ALUMINIUM
                ? config.aluminiumDepositFee : config.plasticDepositFee;
    }

    // ---------------------------------------------------------------- reject

    private void reject(RejectReason reason, String detail) {
        bookReject(reason, detail);
        this.entranceSeenWhileBusyAt = -1;
        // Queued scans must not be booked onto the next container.
        forgetTheScansWaitingForAContainer("a container is going back");
        this.flapCloseWaitedMillis = 0;
        this.nudgedTheDoorwayClear = true;
        // The retry state is reset first, so a close sequence from the previous container does not
        // run down the maximum. The return run below backs the belt up, so no separate nudge runs.
        closeTheFlapWhenTheWayIsClear();
        this.ports.sorter.toCenter();
        // The container leaves the way it came.
        this.ports.conveyor.reverse();
        this.returnBeltStopped = false;
        wait(DepositState.WAIT_RETURN, T_RETURN,
                this.config.returnTimeoutMillis);
    }

    private void bookReject(RejectReason reason, String detail) {
        timer.cancelAll();
        ports.vision.stopSizeMeasurement();
        this.returned++;
        context.accepted = false;
        context.rejectReason = reason;
        context.rejectDetail = detail;
        publishAttempt();
        AlgorithmLog.Holder.get().warn("[DepositStateMachine.bookReject] rejected "
                + this.context.barcode + ": " + reason + " (" + detail + ")");
        bus.post(new OutputEvent.ContainerRejected(this.context.barcode,
                this.context.dmCode, reason));
    }

    private void publishAttempt() {
        // Nothing is published before the first attempt is armed.
        if (this.attemptNumber == 0) {
            return;
        }
        boolean measured = context.metalFrequency != null
                || context.visionMaterial != Material.UNKNOWN;
        OutputEvent.AttemptChanged.Outcome outcome =
                context.accepted == null
                        ? OutputEvent.AttemptChanged.Outcome.PENDING
                        : (context.accepted
                           ? OutputEvent.AttemptChanged.Outcome.ACCEPTED
                           : OutputEvent.AttemptChanged.Outcome.REJECTED);
        // Before the attempt holds a barcode, the open scan window's one is shown.
        String barcode = this.context.barcode != null
                ? this.context.barcode
                : (this.collecting == null ? null : this.collecting.barcode);
        String dmCode = this.context.dmCode;
        // Known once the record is booked, false once refused as unknown,
        // null while still open.
        Boolean barcodeKnown =
                this.context.barcodeKnown ? Boolean.TRUE
                        : (this.context.rejectReason == RejectReason.UNKNOWN_BARCODE
                           ? Boolean.FALSE : null);
        OutputEvent.AttemptChanged attempt = new OutputEvent.AttemptChanged(this.attemptNumber,
                barcode,
                dmCode,
                barcodeKnown,
                this.state.name(),
                this.context.minWeightGrams,
                this.context.maxWeightGrams,
                this.context.weightGrams,
                this.context.minLengthMm,
                this.context.maxLengthMm,
                this.context.measuredLengthMm,
                this.context.minHeightMm,
                this.context.maxHeightMm,
                this.context.measuredHeightMm,
                config.sizeToleranceMm,
                this.context.expectedMaterial,
                measured ? this.context.observedMaterial(this.config) : null,
                this.context.metalFrequency,
                this.context.stopPosition,
                this.context.stopPositionOk,
                outcome,
                this.context.rejectReason,
                this.context.rejectDetail);
        // Unchanged attempts are not published again.
        if (attempt.sameAs(this.lastPublishedAttempt)) {
            return;
        }
        this.lastPublishedAttempt = attempt;
        bus.post(attempt);
    }

    /**
     * Every timer in the stage scope is cancelled before the new state and its single watchdog are
     * set. A stage therefore never sees a timeout meant for the stage before. The door and scan
     * scopes are left untouched.
     */
    private void wait(DepositState nextState, String token, long millis) {
        // A stage's timers do not outlive it.
        this.timer.cancelAll();
        goTo(nextState);
        this.timer.schedule(token, millis);
    }

    private void goTo(DepositState next) {
        DepositState previous = state;
        // A move to the same state posts nothing. Callers may call it without checking.
        if (previous == next) {
            return;
        }
        state = next;
        AlgorithmLog.Holder.get().debug("[DepositStateMachine] " + previous + " -> " + next);
        bus.post(new OutputEvent.StateChanged(previous.name(), next.name()));
    }

    private boolean timedOut(Event event, String token) {
        return event instanceof InputEvent.TimerFired
                && token.equals(((InputEvent.TimerFired) event).token);
    }

    private boolean reachedEye(Event event, int eye) {
        if (eyeOn(event, eye)) {
            return true;
        }
        // The live view's farthest edge also counts as reaching the eye.
        int progressThreshold = switch (eye) {
            case 2 -> this.config.visionEye2Px;
            case 3 -> this.config.visionEye3Px;
            case 4 -> this.config.visionEye4Px;
            default -> this.config.visionEntryPx;
        };
        // The camera edge is a maximum for the attempt, so once it passes a threshold, every later
        // event counts as reaching that eye.
        return context.visionRightEdgePx >= progressThreshold;
    }

    private boolean eyeOn(Event event, int eye) {
        if (!(event instanceof InputEvent.PhotoEyesChanged)) {
            return false;
        }
        InputEvent.PhotoEyesChanged eyes = (InputEvent.PhotoEyesChanged) event;
        switch (eye) {
            case 1:
                return eyes.eye1;
            case 2:
                return eyes.eye2;
            case 3:
                return eyes.eye3;
            case 4:
                return eyes.eye4;
            default:
                return false;
        }
    }

    /** The codes one scan window collected. */
    private static final class ScannedCodes {
        String barcode;
        String dmCode;
        final long readAtMillis;

        ScannedCodes(long readAtMillis) {
            this.readAtMillis = readAtMillis;
        }

        @Override
        public String toString() {
            if (barcode == null) {
                return "DM " + dmCode;
            }
            return barcode + (dmCode == null ? "" : " + DM " + dmCode);
        }
    }
}
