/*
 * Turns the bus's hardware, input and output events into the single main-screen status and posts a
 * DisplayStatusChanged whenever that status differs from the last one posted. onEvent folds each
 * recognised event into private state: init progress, readiness, service state, door, deposit
 * progress and the phase after a deposit. publish then asks current() for the status by a fixed
 * priority order. Phases after a deposit expire through holdThenWelcome, which schedules a reset
 * on the injected Delay, and a generation counter lets newer events cancel a pending reset. The
 * object's monitor guards all of this state, including the delayed callback.
 */
package com.torlarex.velrabex.algorithm.signal;

import com.torlarex.velrabex.algorithm.AlgorithmLog;
import com.torlarex.velrabex.algorithm.EventBus;
import com.torlarex.velrabex.events.Event;
import com.torlarex.velrabex.events.HardwareEvent;
import com.torlarex.velrabex.events.HardwareEvent.ParameterFailed;
import com.torlarex.velrabex.events.HardwareEvent.ParameterOk;
import com.torlarex.velrabex.events.HardwareEvent.ParameterStarted;
import com.torlarex.velrabex.events.HardwareEvent.ReadinessChanged;
import com.torlarex.velrabex.events.InputEvent;
import com.torlarex.velrabex.events.InputEvent.DepositStarted;
import com.torlarex.velrabex.events.InputEvent.ServiceStateChanged;
import com.torlarex.velrabex.events.OutputEvent;
import com.torlarex.velrabex.events.OutputEvent.ContainerAccepted;
import com.torlarex.velrabex.events.OutputEvent.DisplayStatusChanged;
import com.torlarex.velrabex.events.OutputEvent.DisplayStatusChanged.Status;
import com.torlarex.velrabex.events.PayoutKind;
import com.torlarex.velrabex.events.ReadinessItem;
import com.torlarex.velrabex.events.RejectReason;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The one answer to "which main-screen status are we showing?" — the screen repeats
 * {@link OutputEvent.DisplayStatusChanged}, and this is what posts the next one.
 */
public final class DisplayStatusPolicy implements EventBus.Listener {

    /** How long the finished status stays up once the payout is done. */
    public static final long FINISHED_HOLD_MILLIS = 5_000;

    /** How long the finished status stays up while no payout has been chosen. */
    public static final long UNCHOSEN_PAYOUT_MILLIS = 120_000;

    /**
     * Phase after a deposit: CHOOSING waits for a payout choice, PRINTING waits for a voucher
     * payout to complete, DONE holds the finished status briefly, and NONE lets current() fall
     * through to readiness.
     */
    private enum After { NONE, CHOOSING, PRINTING, DONE }

    private final EventBus bus;
    private final EntranceLightPolicy.Delay delay;

    private boolean initRunning;
    private boolean initFinished;
    /**
     * checked, toCheck and checking form the progress payload that only STARTING carries.
     */
    private int checked;
    private int toCheck;
    private String checking;

    /**
     * Readiness items reported not ready, minus the inService item; shown with OUT_OF_ORDER.
     */
    private List<ReadinessItem> notReady = Collections.emptyList();
    private boolean ready;

    private ServiceStateChanged.State service = ServiceStateChanged.State.IN_SERVICE;
    private boolean doorBlocked;

    private boolean depositRunning;
    private boolean busy;
    /**
     * Containers accepted or rejected in the running deposit; if it is still zero at DepositEnded,
     * no finished phase follows.
     */
    private int decided;
    private RejectReason returned;
    private String returnedDetail;

    private After after = After.NONE;
    /**
     * Bumped by every change that must cancel a pending delayed reset; holdThenWelcome captures
     * the value and its callback acts only if it is unchanged.
     */
    private int afterGeneration;

    /**
     * Last posted status; it is null until the first publish, so the first derived status is
     * always posted.
     */
    private DisplayStatusChanged shown;

    public DisplayStatusPolicy(EventBus bus, EntranceLightPolicy.Delay delay) {
        this.bus = bus;
        this.delay = delay;
        bus.subscribe(this);
    }

    @Override
    public synchronized void onEvent(Event event) {
        // Our own output: do not re-derive anything from it.
        if (event instanceof DisplayStatusChanged) {
            return;
        }

        if (event instanceof HardwareEvent.InitStarted) {
            initRunning = true;
            checked = 0;
            toCheck = ((HardwareEvent.InitStarted) event).total;
            checking = null;
        } else if (event instanceof HardwareEvent.ParameterStarted) {
            ParameterStarted started = (ParameterStarted) event;
            checking = started.parameter.label;
            toCheck = started.total;
        } else if (event instanceof HardwareEvent.ParameterOk) {
            // Indices are zero-based, so an OK for index 2 means three parameters are checked;
            // Math.max keeps the count from going back if results arrive out of order.
            checked = Math.max(checked, ((ParameterOk) event).index + 1);
        } else if (event instanceof HardwareEvent.ParameterFailed) {
            checked = Math.max(checked, ((ParameterFailed) event).index + 1);
        } else if (event instanceof HardwareEvent.InitCompleted) {
            initRunning = false;
            initFinished = true;
        } else if (event instanceof HardwareEvent.ReadinessChanged) {
            ReadinessChanged readiness = (ReadinessChanged) event;
            ready = readiness.ready;
            List<ReadinessItem> issues = new ArrayList<>();
            for (ReadinessItem item : readiness.items) {
                // The overall ready flag still comes from the event, so OUT_OF_ORDER can show with
                // an empty list when only inService is not ready.
                if (!item.ready && !"inService".equals(item.id)) {
                    issues.add(item);
                }
            }
            notReady = issues;
        } else if (event instanceof ServiceStateChanged) {
            service = ((ServiceStateChanged) event).state;
        } else if (event instanceof OutputEvent.DoorBlocked) {
            doorBlocked = ((OutputEvent.DoorBlocked) event).blocked;
        } else if (event instanceof DepositStarted) {
            depositRunning = true;
            busy = false;
            decided = 0;
            returned = null;
            after = After.NONE;
            // Cancels any finished-status timer left from the previous deposit.
            afterGeneration++;
        } else if (event instanceof OutputEvent.StateChanged) {
            OutputEvent.StateChanged state = (OutputEvent.StateChanged) event;
            // Every state other than WAIT_BARCODE and IDLE counts as busy, including WAIT_RETURN.
            busy = !"WAIT_BARCODE".equals(state.to) && !"IDLE".equals(state.to);
            // A rejection from the previous container must not outlive it.
            if (busy && !"WAIT_RETURN".equals(state.to)) {
                returned = null;
            }
        } else if (event instanceof OutputEvent.ReadyForNextContainer) {
            busy = false;
        } else if (event instanceof ContainerAccepted) {
            decided++;
            returned = null;
        } else if (event instanceof OutputEvent.ContainerRejected) {
            decided++;
            returned = ((OutputEvent.ContainerRejected) event).reason;
            returnedDetail = null;
        } else if (event instanceof OutputEvent.AttemptChanged) {
            OutputEvent.AttemptChanged attempt = (OutputEvent.AttemptChanged) event;
            if (attempt.outcome == OutputEvent.AttemptChanged.Outcome.REJECTED
                    && attempt.rejectReason == returned) {
                returnedDetail = attempt.rejectDetail;
            }
        } else if (event instanceof OutputEvent.DepositEnded) {
            depositRunning = false;
            busy = false;
            returned = null;
            // A deposit that ended with no container decided goes straight back to the normal
            // status.
            if (decided > 0) {
                // Finished while the payout is being chosen, for at most the unchosen wait.
                after = After.CHOOSING;
                // holdThenWelcome bumps the generation itself, so no explicit increment is needed
                // here.
                holdThenWelcome(UNCHOSEN_PAYOUT_MILLIS);
            }
        } else if (event instanceof OutputEvent.PayoutRequested) {
            OutputEvent.PayoutRequested payout = (OutputEvent.PayoutRequested) event;
            // Printing is only shown when there is a voucher coming.
            if (payout.kind == PayoutKind.VOUCHER && payout.totalDeposit > 0) {
                after = After.PRINTING;
                // PRINTING has no timer; this increment cancels the pending CHOOSING timeout, so
                // only PayoutCompleted ends it.
                afterGeneration++;
            } else {
                after = After.DONE;
                holdThenWelcome(FINISHED_HOLD_MILLIS);
            }
        } else if (event instanceof InputEvent.PayoutCompleted) {
            // A PayoutCompleted outside PRINTING changes nothing; the publish that follows finds
            // the same status and posts nothing.
            if (after == After.PRINTING) {
                after = After.DONE;
                holdThenWelcome(FINISHED_HOLD_MILLIS);
            }
        } else {
            // Unrecognised events skip publish entirely.
            return;
        }
        publish();
    }

    /** The status to show right now. */
    public synchronized DisplayStatusChanged current() {
        // Checks run in priority order, so the first match wins: a blocked door during a deposit
        // shows DOORWAY_BLOCKED, and service states override everything except starting.
        if (initRunning || !initFinished) {
            return status(Status.STARTING);
        }
        if (service == ServiceStateChanged.State.MAINTENANCE) {
            return status(Status.MAINTENANCE);
        }
        if (service == ServiceStateChanged.State.DISABLED) {
            return status(Status.DISABLED);
        }
        if (doorBlocked) {
            return status(Status.DOORWAY_BLOCKED);
        }
        if (depositRunning) {
            if (returned != null) {
                // RETURNED is the only status carrying the reject reason and its detail.
                return new DisplayStatusChanged(Status.RETURNED, returned, returnedDetail, null, 0, 0, null);
            }
            return status(busy ? Status.PROCESSING : Status.READY);
        }
        if (after == After.PRINTING) {
            return status(Status.PRINTING);
        }
        if (after == After.CHOOSING || after == After.DONE) {
            return status(Status.FINISHED);
        }
        if (!ready) {
            // OUT_OF_ORDER carries the not-ready items so the screen can list them.
            return new DisplayStatusChanged(Status.OUT_OF_ORDER, null, null, notReady, 0, 0, null);
        }
        return status(Status.WELCOME);
    }

    private DisplayStatusChanged status(Status status) {
        // Only STARTING carries a progress payload (parameters checked so far out
        // of the total); every other status always carries null, 0, 0.
        if (status == Status.STARTING) {
            return new DisplayStatusChanged(status, null, null, null, checked, toCheck, checking);
        }
        return new DisplayStatusChanged(status, null, null, null, 0, 0, null);
    }

    private void holdThenWelcome(long millis) {
        // Pre-increment takes a fresh generation, so any earlier scheduled reset now fails its
        // check.
        final int generation = ++afterGeneration;
        delay.after(millis, () -> {
            synchronized (DisplayStatusPolicy.this) {
                // The callback runs later on whatever thread Delay uses, so it takes the same
                // monitor as onEvent before reading state.
                if (generation != afterGeneration) {
                    return;  // something newer happened
                }
                // Clearing the phase lets current() fall back to WELCOME or OUT_OF_ORDER.
                after = After.NONE;
                publish();
            }
        });
    }

    private void publish() {
        DisplayStatusChanged next = current();
        // Relies on DisplayStatusChanged equality, so re-deriving an identical status posts
        // nothing.
        if (next.equals(shown)) {
            return;
        }
        // Log only when the status itself changes, not its details.
        if (shown == null || shown.status != next.status) {
            AlgorithmLog.Holder.get().info("[DisplayStatusPolicy.publish] " + next);
        }
        shown = next;
        // shown is updated before posting, so a status delivered back to onEvent, which ignores it
        // anyway, cannot be posted twice.
        bus.post(next);
    }
}
