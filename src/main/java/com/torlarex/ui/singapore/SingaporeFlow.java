package com.torlarex.ui.singapore;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.torlarex.runtime.MachineRuntime;
import com.torlarex.velrabex.algorithm.RvmAlgorithm;
import com.torlarex.velrabex.algorithm.host.RvmSession;
import com.torlarex.velrabex.events.Event;
import com.torlarex.velrabex.events.InputEvent;
import com.torlarex.velrabex.events.OutputEvent;
import com.torlarex.velrabex.events.PaymentRecord;
import com.torlarex.velrabex.events.PayoutKind;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Drives the pages the machine shows.
 *
 * It maps the algorithm's events onto one object the screen repaints from, runs the page
 * countdowns, and submits the customer's actions to the algorithm as InputEvents.
 */
final class SingaporeFlow {

    private static final String TAG = "SingaporeFlow";

    /** The page the machine is on. */
    enum Screen {
        WELCOME,       // no deposit in flight
        FAULT,         // the machine is out of order, disabled, in maintenance or its doorway is blocked
        DEPOSIT,       // containers are being posted
        REJECT,        // the last container was rejected
        NO_ACTIVITY,   // the deposit countdown ran out with something already accepted
        BLOCKED_DOOR,  // the machine's door is sensed blocked
        FINISH,        // deposit ended, waiting on the refund choice
        NO_ACTIVITY_2, // the refund choice timed out
        PAY_TIP,       // a PayLah or EZ-Link payment is running
        PAY_FAILED,    // the payment was refused or failed
        PAY_FINISH,    // after a completed payment
        PRINT_ERROR    // the voucher payout failed
    }

    /** The PayLah steps shown on the PAY_TIP page: scan a code, confirm, then processing. */
    enum PaylahStep { GUIDE, CONFIRM, PROCESSING }

    /** Which payment the PAY_TIP page is running. */
    enum PayMode { PAYLAH, EZLINK }

    /**
     * How long a PayLah check may stay busy once the PayLah page has run out before it is
     * abandoned.
     */
    private static final long PAYLAH_CHECK_GRACE_MILLIS = 30_000L;

    /**
     * How long the finish page waits for word on a chosen payout before going back to the
     * resting screen.
     */
    private static final long PAYOUT_GIVE_UP_MILLIS = 90_000L;

    private static SingaporeFlow instance;

    /** The flow, or null when none was created yet. */
    static SingaporeFlow peek() { return instance; }

    static SingaporeFlow get() {
        if (instance == null) {
            RvmAlgorithm algorithm = RvmSession.get();
            if (algorithm == null) return null;
            SingaporeFlow flow = new SingaporeFlow();
            // Events may be published off the main thread; posting them keeps onEvent on the same
            // thread as the countdown and the button handlers.
            algorithm.events().subscribe(event -> flow.ui.post(() -> flow.onEvent(event)));
            // start from the status the runtime already holds
            MachineRuntime runtime = MachineRuntime.current();
            // Without this the resting page would stay WELCOME until the next status event, even
            // on a machine already out of order.
            if (runtime != null) flow.status = runtime.displayStatus();
            instance = flow;
        }
        return instance;
    }

    /** The screen the flow drives. */
    interface View {
        void show(SingaporeFlow flow);
    }

    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::tick;

    private Screen screen = Screen.WELCOME;
    private View view;

    // what the machine has said about its status
    private OutputEvent.DisplayStatusChanged status;
    // the running deposit, as the machine last reported it
    private OutputEvent.TallyChanged tally = new OutputEvent.TallyChanged(0, 0, 0, 0);
    private OutputEvent.ContainerRejected lastReject;
    private boolean doorBlocked;
    private boolean waitingForContainer;
    private boolean processing;

    private SingaporeTexts texts = SingaporeTexts.NONE;

    // the deposit end was asked for while a container was still being handled
    private boolean endWanted;
    // the deposit ends without a payout
    private boolean leaving;
    // the payout chosen, and when
    private PayoutKind chosen;
    private long chosenAt;

    private PaylahStep paylahStep = PaylahStep.GUIDE;
    private PayMode payMode = PayMode.PAYLAH;
    // the EZ-Link attempts of this visit, handed over with the payout
    private final List<PaymentRecord> ezlinkRecords = new ArrayList<>();
    // the order of the running EZ-Link sale, null when none runs
    private String ezlinkOrder;
    private String paidReference;
    private boolean tickPending;
    // when the current page was shown
    private long shownAt;

    private long deadline; // when the screen's timeout runs out, elapsedRealtime

    /** The PayLah payment; its outcomes move the pay pages. */
    private final PaylahPayment paylah = new PaylahPayment(new PaylahPayment.Listener() {
        @Override public void validated(String reference) {
            // Outcomes that arrive after the customer left the PayLah page are ignored, so a late
            // answer cannot pull the screen back.
            if (screen != Screen.PAY_TIP) return;
            paylahStep = PaylahStep.CONFIRM;
            go(Screen.PAY_TIP, texts.number("paymentInfoPage.countdown", 60));
        }

        @Override public void paid() {
            paidReference = paylah.transactionId();
            // payout refuses a second choice, so a PayLah payment that lands after another payout
            // was chosen is only logged for staff to settle.
            if (!payout(PayoutKind.PAYMENT, "PayLah paid")) {
                Log.e(TAG, "[SingaporeFlow.paid] PayLah " + paidReference
                        + " PAID BUT NOT BOOKED — " + paylah.records());
            }
            go(Screen.PAY_FINISH, texts.successCountdown());
        }

        @Override public void refused(boolean retryable) {
            if (screen != Screen.PAY_TIP) return;
            go(Screen.PAY_FAILED, payFailedCountdown());
        }

        @Override public void pending() {
            // booked as a payment for staff to settle
            payout(PayoutKind.PAYMENT, "PayLah pending for staff");
            // The pending payout is submitted before the flow leaves the page, so the booking
            // happens even though no finish page is shown.
            go(restingScreen(), 0);
        }
    });

    private SingaporeFlow() {}

    /** A screen has attached and asked for the current page. */
    void attach(View attached) {
        view = attached;
        MachineRuntime runtime = MachineRuntime.current();
        if (runtime != null && runtime.displayStatus() != null) status = runtime.displayStatus();
        // Only a resting page is recomputed on attach; a deposit or payment page in progress is
        // kept as it is.
        if (screen == Screen.WELCOME || screen == Screen.FAULT) screen = restingScreen();
        changed();
    }

    void detach(View detached) {
        if (view == detached) view = null;
    }

    Screen screen() { return screen; }
    OutputEvent.TallyChanged tally() { return tally; }
    OutputEvent.DisplayStatusChanged status() { return status; }
    OutputEvent.ContainerRejected lastReject() { return lastReject; }

    boolean processing() { return processing; }
    PayoutKind chosen() { return chosen; }

    // readers for the payment pages
    PaylahStep paylahStep() { return paylahStep; }
    PayMode payMode() { return payMode; }
    PaylahPayment paylah() { return paylah; }
    String paidReference() { return paidReference; }
    /** True when neither PayLah nor EZ-Link can be used. */
    boolean noPaymentLeft() { return !paylahOffered() && !ezlinkUsable(); }
    SingaporeTexts texts() { return texts; }

    /** Whole seconds left on the page's timeout, never negative. */
    int secondsLeft() {
        // Rounds up to whole seconds: 1001 ms left shows 2, 1 ms shows 1, and a deadline already
        // passed shows 0 rather than a negative number.
        return (int) Math.max(0, (deadline - SystemClock.elapsedRealtime() + 999) / 1000);
    }

    /** Hands over the texts the screens draw. */
    void useTexts(SingaporeTexts next) {
        texts = next;
    }

    /** Starts a deposit from the welcome page. */
    void start() {
        if (screen != Screen.WELCOME) return;
        RvmAlgorithm algorithm = RvmSession.get();
        if (algorithm == null) return;
        if (!algorithm.isReadyForTransaction()) {
            Log.w(TAG, "[SingaporeFlow.start] refused — machine not ready");
            return;
        }
        // Every field of the previous visit is cleared before the deposit starts, so no tally,
        // choice or payment record carries over.
        tally = new OutputEvent.TallyChanged(0, 0, 0, 0);
        lastReject = null;
        doorBlocked = false;
        waitingForContainer = false;
        processing = false;
        endWanted = false;
        leaving = false;
        chosen = null;
        paidReference = null;
        paylah.reset();
        ezlinkRecords.clear();
        ezlinkOrder = null;
        // abandon a sale left over from before and tell the terminal a deposit starts
        EzlinkTerminal terminal = EzlinkTerminal.Holder.get();
        if (terminal != null) {
            // A sale left running from an earlier visit is abandoned first, so its late answer
            // cannot be taken for this visit's.
            if (terminal.inProgress()) terminal.abandon("a new transaction starts");
            terminal.depositStarted();
        }
        go(Screen.DEPOSIT, texts.postingCountdown());
        Log.i(TAG, "[SingaporeFlow.start] deposit, " + texts.postingCountdown() + " s per container");
        algorithm.submit(new InputEvent.DepositStarted());
    }

    /** The customer ends the deposit to get the refund. */
    void refundPressed() {
        if (screen != Screen.DEPOSIT && screen != Screen.REJECT && screen != Screen.NO_ACTIVITY) return;
        endDeposit("refund button");
    }

    /** Back to depositing from the reject or no-activity page. */
    void backToDeposit() {
        if (screen != Screen.REJECT && screen != Screen.NO_ACTIVITY) return;
        go(Screen.DEPOSIT, texts.postingCountdown());
    }

    /** Back to the refund choice after it timed out. */
    void backToFinish() {
        if (screen != Screen.NO_ACTIVITY_2) return;
        go(Screen.FINISH, texts.finishCountdown());
    }

    /** Ends the deposit from the blocked door page. */
    void blockedDoorPressed() {
        if (screen != Screen.BLOCKED_DOOR) return;
        endDeposit("blocked door page");
    }

    /** Back to the refund choice while another payment can still be used. */
    void changeMode() {
        if (screen != Screen.PAY_FAILED || noPaymentLeft()) return;
        go(Screen.FINISH, texts.finishCountdown());
    }

    /** Leaves the payment-finished or print-error page. */
    void done() {
        if (screen == Screen.PAY_FINISH || screen == Screen.PRINT_ERROR) go(restingScreen(), 0);
    }

    /** The refund choice, from the finish page or after a failed payment. */
    void choose(PayoutKind choice, String origin) {
        // Only one payout per visit; a second press, or a tap on a page that has moved on, does
        // nothing.
        if ((screen != Screen.FINISH && screen != Screen.PAY_FAILED) || chosen != null) return;
        // The screen is set directly, not through go, so the payout is submitted and the page
        // repainted without restarting a countdown.
        if (screen == Screen.PAY_FAILED) screen = Screen.FINISH;
        payout(choice, origin);
        changed();
    }

    /** True when the choice was submitted to the algorithm; only the first choice is. */
    private boolean payout(PayoutKind choice, String origin) {
        // The first caller wins; later payouts, including late payment outcomes, return false and
        // submit nothing.
        if (chosen != null) return false;
        RvmAlgorithm algorithm = RvmSession.get();
        if (algorithm == null) return false;
        chosen = choice;
        chosenAt = SystemClock.elapsedRealtime();
        // the PayLah and EZ-Link attempts of this visit
        List<PaymentRecord> records = new ArrayList<>(paylah.records());
        records.addAll(ezlinkRecords);
        Log.i(TAG, "[SingaporeFlow.payout] " + choice + " (" + origin + "), payments " + records);
        algorithm.submit(new InputEvent.PayoutChosen(choice, records));
        return true;
    }

    /** PayLah is offered, something was deposited and an order is open. */
    boolean paylahOffered() {
        MachineRuntime runtime = MachineRuntime.current();
        return paylah.offered() && tally.totalDeposit > 0 && runtime != null && runtime.openOrderId() != null;
    }

    /** Starts PayLah at the scan step. */
    void paylahChosen() {
        if (screen != Screen.FINISH || chosen != null || !paylahOffered()) return;
        EzlinkTerminal before = EzlinkTerminal.Holder.get();
        if (before != null && before.inProgress()) {
            before.abandon("PayLah chosen");
        }
        payMode = PayMode.PAYLAH;
        MachineRuntime runtime = MachineRuntime.current();
        String order = runtime == null ? null : runtime.openOrderId();
        paylah.begin(order, tally.totalDeposit);
        paylahStep = PaylahStep.GUIDE;
        Log.i(TAG, "[SingaporeFlow.paylahChosen] order " + order);
        go(Screen.PAY_TIP, texts.number("paymentGuidancePage.countdown", 60));
    }

    /**
     * Whether EZ-Link may be offered this visit: a terminal exists, cards are configured,
     * something was deposited and an order is open.
     */
    boolean ezlinkOffered() {
        MachineRuntime runtime = MachineRuntime.current();
        return EzlinkTerminal.Holder.get() != null
                && runtime != null && runtime.screenConfig().offersCard()
                && tally.totalDeposit > 0 && runtime.openOrderId() != null;
    }

    /** EZ-Link is offered and the terminal is available and not busy. */
    boolean ezlinkUsable() {
        EzlinkTerminal terminal = EzlinkTerminal.Holder.get();
        // ezlinkOffered is checked first; it is only true when the terminal exists, so the
        // terminal is never null when read here.
        return ezlinkOffered() && terminal.available() && !terminal.inProgress();
    }

    /** True when cards are configured and the terminal exists but is unavailable. */
    boolean ezlinkOfflineBar() {
        EzlinkTerminal terminal = EzlinkTerminal.Holder.get();
        MachineRuntime runtime = MachineRuntime.current();
        return terminal != null && runtime != null && runtime.screenConfig().offersCard()
                && !terminal.available();
    }

    /** Starts an EZ-Link sale for the open order; the terminal's answers come back on the UI thread. */
    void ezlinkChosen() {
        if (screen != Screen.FINISH || chosen != null || !ezlinkUsable()) return;
        // ezlinkUsable has just confirmed an open order, so current() and openOrderId() are not
        // null here.
        final String order = MachineRuntime.current().openOrderId();
        final double amount = tally.totalDeposit;
        // the amount in cents
        final long minor = Math.round(amount * 100.0);
        payMode = PayMode.EZLINK;
        ezlinkOrder = order;
        Log.i(TAG, "[SingaporeFlow.ezlinkChosen] order " + order + ", " + minor + " cents");
        go(Screen.PAY_TIP, texts.number("paymentGuidancePage.countdown", 60));
        EzlinkTerminal terminal = EzlinkTerminal.Holder.get();
        terminal.sale(order, minor, new EzlinkTerminal.Listener() {
            @Override public void paid(EzlinkTerminal.Result result) {
                // The terminal may answer on another thread; every outcome is posted so the flow's
                // fields are only touched on the main looper.
                ui.post(() -> ezlinkPaid(order, amount, result));
            }

            @Override public void refused(EzlinkTerminal.Result result) {
                ui.post(() -> ezlinkRefused(order, amount, result));
            }

            @Override public void failed(EzlinkTerminal.Result result, String detail) {
                ui.post(() -> ezlinkFailed(order, amount, result, detail));
            }

            @Override public void pending(EzlinkTerminal.Result result, String detail) {
                ui.post(() -> ezlinkPending(order, amount, result, detail));
            }
        });
    }

    private void ezlinkPaid(String order, double amount, EzlinkTerminal.Result result) {
        ezlinkRecord(PaymentRecord.Status.SUCCESS, amount, result, null);
        // The record is kept before this check, so a sale paid after its order was dropped or
        // replaced still travels with any later payout.
        if (!order.equals(ezlinkOrder)) {
            // the sale was paid after its transaction ended; staff must settle it
            Log.e(TAG, "[SingaporeFlow.ezlinkPaid] EZ-Link " + result
                    + " PAID AFTER ITS TRANSACTION ENDED — staff must settle it");
            return;
        }
        ezlinkOrder = null;
        paidReference = result != null ? result.transactionId : null;
        if (!payout(PayoutKind.PAYMENT, "EZ-Link paid")) {
            Log.e(TAG, "[SingaporeFlow.ezlinkPaid] EZ-Link " + paidReference
                    + " PAID BUT NOT BOOKED — " + ezlinkRecords);
        }
        go(Screen.PAY_FINISH, texts.successCountdown());
    }

    private void ezlinkRefused(String order, double amount, EzlinkTerminal.Result result) {
        // A refusal for an order that is no longer the running sale is dropped without a record,
        // so it cannot pull the customer off a page another payment now owns.
        if (!order.equals(ezlinkOrder)) return;
        ezlinkOrder = null;
        ezlinkRecord(PaymentRecord.Status.REJECTED, amount, result, null);
        Log.i(TAG, "[SingaporeFlow.ezlinkRefused] " + result + " — back to the refund choice");
        if (screen != Screen.PAY_TIP || payMode != PayMode.EZLINK) return;
        go(Screen.FINISH, texts.finishCountdown());
    }

    private void ezlinkFailed(String order, double amount, EzlinkTerminal.Result result, String detail) {
        if (!order.equals(ezlinkOrder)) return;
        ezlinkOrder = null;
        ezlinkRecord(PaymentRecord.Status.REJECTED, amount, result, detail);
        Log.w(TAG, "[SingaporeFlow.ezlinkFailed] " + detail + ", " + result);
        if (screen != Screen.PAY_TIP || payMode != PayMode.EZLINK) {
            // Already on the failed page, the page is shown again so its countdown and its text
            // follow whether any payment is left now that this sale is over.
            if (screen == Screen.PAY_FAILED) go(Screen.PAY_FAILED, payFailedCountdown());
            return;
        }
        go(Screen.PAY_FAILED, payFailedCountdown());
    }

    private void ezlinkPending(String order, double amount, EzlinkTerminal.Result result, String detail) {
        if (!order.equals(ezlinkOrder)) return;
        ezlinkOrder = null;
        ezlinkRecord(PaymentRecord.Status.PENDING, amount, result, detail);
        Log.w(TAG, "[SingaporeFlow.ezlinkPending] " + detail + ", " + result + " — pending for staff");
        // booked as a payment for staff to settle
        payout(PayoutKind.PAYMENT, "EZ-Link pending for staff");
        go(restingScreen(), 0);
    }

    /**
     * The EZ-Link page ran out: a sale still running is cancelled and booked as pending for
     * staff, otherwise the customer goes back to the refund choice.
     */
    private void ezlinkPageRanOut() {
        EzlinkTerminal terminal = EzlinkTerminal.Holder.get();
        // Read before cancel, since cancelling may clear the terminal's in-progress state and hide
        // a sale that was still undecided.
        boolean hanging = terminal != null && terminal.inProgress() && ezlinkOrder != null;
        if (terminal != null) terminal.cancel();
        if (hanging) {
            Log.w(TAG, "[SingaporeFlow.ezlinkPageRanOut] sale " + ezlinkOrder
                    + " still running — pending for staff");
            ezlinkRecord(PaymentRecord.Status.PENDING, tally.totalDeposit, null,
                    "the EZ-Link page ran out");
            String outcome = ezlinkOrder;
            ezlinkOrder = null;
            // The order is copied first because ezlinkOrder is cleared before the payout, and a
            // late paid answer must then fail the order check in ezlinkPaid.
            payout(PayoutKind.PAYMENT, "EZ-Link undecided when the page ran out (" + outcome + ")");
            go(restingScreen(), 0);
        } else {
            ezlinkOrder = null;
            go(Screen.FINISH, texts.finishCountdown());
        }
    }

    /**
     * Adds one EZ-Link attempt to the records a payout carries: its status, the card and error
     * details, and the amount, rounded to cents.
     */
    private void ezlinkRecord(PaymentRecord.Status status, double amount,
                              EzlinkTerminal.Result result, String detail) {
        Map<String, String> extra = new LinkedHashMap<>();
        if (result != null && result.cardNumber != null && !result.cardNumber.isEmpty()) {
            extra.put("cardNumber", result.cardNumber);
        }
        if (result != null && result.errorCode != null && !result.errorCode.isEmpty()) {
            extra.put("errorCode", result.errorCode);
        }
        if (result != null && result.errorMsg != null && !result.errorMsg.isEmpty()) {
            // The terminal's own error message replaces the detail passed in when it has one.
            detail = result.errorMsg;
        }
        if (detail != null) extra.put("errorMsg", detail);
        // The charged amount wins when the terminal reports one above zero; the deposit total is
        // used otherwise. Either is rounded half up to cents, so 1.005 is booked as 1.01.
        double charged = result != null && result.charged > 0 ? result.charged : amount;
        ezlinkRecords.add(new PaymentRecord("EZLINK", status, result == null ? null : result.transactionId,
                BigDecimal.valueOf(charged).setScale(2, RoundingMode.HALF_UP).doubleValue(),
                System.currentTimeMillis(), extra));
    }

    /** Moves PayLah from the confirm step to processing. */
    void paylahConfirmed() {
        if (screen != Screen.PAY_TIP || payMode != PayMode.PAYLAH) return;
        if (paylahStep != PaylahStep.CONFIRM) return;
        paylahStep = PaylahStep.PROCESSING;
        go(Screen.PAY_TIP, texts.number("paymentProcessingPage.countdown", 30));
        paylah.confirm();
    }

    /** Back to the refund choice, unless PayLah is processing or busy. */
    void paylahBack() {
        if (screen != Screen.PAY_TIP || payMode != PayMode.PAYLAH) return;
        // No going back once the customer confirmed or while a check is running, so a payment
        // cannot complete behind the refund choice.
        if (paylahStep == PaylahStep.PROCESSING || paylah.busy()) return;
        paylah.abandon("customer pressed BACK");
        go(Screen.FINISH, texts.finishCountdown());
    }

    private int payFailedCountdown() {
        return noPaymentLeft() ? texts.number("faultPage.refundCannotProcessed.countdown", 60)
                : texts.number("networkDisconnectionPage.countdown", 60);
    }

    private void onEvent(Event event) {
        if (event instanceof OutputEvent.DisplayStatusChanged) {
            status = (OutputEvent.DisplayStatusChanged) event;
            if (screen == Screen.WELCOME || screen == Screen.FAULT) {
                Screen resting = restingScreen();
                if (resting != screen) go(resting, 0); else changed();
            }
            return;
        }
        if (event instanceof OutputEvent.StateChanged) {
            String state = ((OutputEvent.StateChanged) event).to;
            // True only on the move into WAIT_BARCODE, so repeated state events in the same wait
            // do not leave the reject page a second time.
            boolean enteringWait = !waitingForContainer && "WAIT_BARCODE".equals(state);
            waitingForContainer = "WAIT_BARCODE".equals(state);
            // Any state other than waiting or IDLE counts as a container in hand; the deposit page
            // then stays past its timeout.
            processing = !waitingForContainer && !"IDLE".equals(state);

            // an end asked for while a container was being handled is carried out now
            if (waitingForContainer && endWanted) {
                endDeposit("ending as asked");
            } else if (waitingForContainer && enteringWait && screen == Screen.REJECT
                    && SystemClock.elapsedRealtime() - shownAt >= 1000) {
                // the machine waits for the next container: the rejection page, shown for at
                // least a second, turns back to the deposit page
                go(Screen.DEPOSIT, texts.postingCountdown());
                return;
            }
            if (screen == Screen.DEPOSIT) changed();
            return;
        }
        if (event instanceof OutputEvent.TallyChanged) {
            tally = (OutputEvent.TallyChanged) event;
            // Each newly counted container gives the customer a full posting countdown again.
            if (screen == Screen.DEPOSIT) restart(texts.postingCountdown());
            changed();
            return;
        }
        if (event instanceof OutputEvent.AttemptChanged) {
            // a barcode or a weight means a new container is being handled
            OutputEvent.AttemptChanged attempt = (OutputEvent.AttemptChanged) event;
            boolean container = attempt.barcode != null || attempt.weightGrams != null;
            if (container && screen == Screen.NO_ACTIVITY) {
                go(Screen.DEPOSIT, texts.postingCountdown());
            } else if (container && screen == Screen.DEPOSIT) {
                restart(texts.postingCountdown());
            }
            return;
        }
        if (event instanceof OutputEvent.ContainerRejected) {
            lastReject = (OutputEvent.ContainerRejected) event;
            if (screen == Screen.DEPOSIT || screen == Screen.NO_ACTIVITY || screen == Screen.REJECT)
                go(Screen.REJECT, texts.rejectCountdown());
            return;
        }
        if (event instanceof OutputEvent.DoorBlocked) {
            doorBlocked = ((OutputEvent.DoorBlocked) event).blocked;
            if (doorBlocked && (screen == Screen.DEPOSIT || screen == Screen.REJECT || screen == Screen.NO_ACTIVITY)) {
                go(Screen.BLOCKED_DOOR, texts.blockedDoorCountdown());
            } else if (!doorBlocked && screen == Screen.BLOCKED_DOOR) {
                go(Screen.DEPOSIT, texts.postingCountdown());
            }
            return;
        }
        if (event instanceof OutputEvent.DepositEnded) {
            // A DepositEnded on any page other than a deposit page is a repeat and must not move
            // the screen.
            if (screen != Screen.DEPOSIT && screen != Screen.REJECT
                    && screen != Screen.NO_ACTIVITY && screen != Screen.BLOCKED_DOOR) return;
            String cause = ((OutputEvent.DepositEnded) event).cause;
            // Refund choice only when something was accepted and the end was not a timeout; a
            // visit ending with nothing goes straight back to rest.
            if (tally.accepted() > 0 && !leaving) {
                Log.i(TAG, "[SingaporeFlow.onEvent] deposit ended (" + cause + "), " + tally + " — refund choice");
                go(Screen.FINISH, texts.finishCountdown());
            } else {
                Log.i(TAG, "[SingaporeFlow.onEvent] deposit ended (" + cause + ")"
                        + (leaving ? " without a payout" : " with nothing accepted") + " — back to the welcome page");
                go(restingScreen(), 0);
            }
            return;
        }
        if (event instanceof InputEvent.QrCodeScanned) {
            if (screen != Screen.PAY_TIP || payMode != PayMode.PAYLAH || paylahStep != PaylahStep.GUIDE) return;
            paylah.scanned(((InputEvent.QrCodeScanned) event).value);
            return;
        }
        if (event instanceof InputEvent.PayoutCompleted) {
            // Payout results only matter while the finish page waits on them; anything else was
            // already left by timeout or by a payment page.
            if (screen != Screen.FINISH) return;
            InputEvent.PayoutCompleted done = (InputEvent.PayoutCompleted) event;
            Log.i(TAG, "[SingaporeFlow.onEvent] payout " + done.kind + (done.ok ? " done" : " failed: " + done.problem));
            if (done.ok) {
                go(restingScreen(), 0);
            } else if (done.kind == PayoutKind.VOUCHER) {
                go(Screen.PRINT_ERROR, texts.printErrorCountdown());
            } else {
                go(restingScreen(), 0);
            }
        }
    }

    private void tick() {
        // Cleared first so the changed() call at the end can post the next tick.
        tickPending = false;
        long now = SystemClock.elapsedRealtime();
        boolean expired = now >= deadline;
        switch (screen) {
            case DEPOSIT:
                // the page stays while a container is being handled
                if (expired && processing) { restart(5); break; }
                if (expired) {
                    if (tally.accepted() == 0) {
                        leaving = true;
                        endDeposit("nothing deposited for " + texts.postingCountdown() + " s");
                        // The end may only be noted while a container is still handled; the next
                        // check is pushed five seconds so the end is not asked for on every tick.
                        deadline = now + 5_000;
                    } else {
                        go(Screen.NO_ACTIVITY, texts.noActivityCountdown());
                        return;
                    }
                }
                break;
            case REJECT:
                if (expired) { go(Screen.DEPOSIT, texts.postingCountdown()); return; }
                break;
            case BLOCKED_DOOR:
                // the page stays while the door is sensed blocked
                if (expired && doorBlocked) { restart(5); break; }
                // fall through
            case NO_ACTIVITY:
                if (expired) {
                    leaving = true;
                    endDeposit("nobody answered on the " + screen + " page");
                    deadline = now + 5_000;
                }
                break;
            case FINISH:
                if (chosen == null && expired) { go(Screen.NO_ACTIVITY_2, texts.noActivityCountdown()); return; }
                // After a choice the page no longer times out by its countdown, but gives up after
                // PAYOUT_GIVE_UP_MILLIS with no payout result.
                if (chosen != null && now - chosenAt > PAYOUT_GIVE_UP_MILLIS) {
                    Log.w(TAG, "[SingaporeFlow.tick] no word on the " + chosen
                            + " payout — back to the welcome page");
                    go(restingScreen(), 0);
                    return;
                }
                break;
            case NO_ACTIVITY_2:
                if (expired) {
                    Log.i(TAG, "[SingaporeFlow.tick] nobody chose a refund — leaving without a payout");
                    go(restingScreen(), 0);
                    return;
                }
                break;
            case PAY_TIP:
                if (payMode == PayMode.EZLINK) {
                    if (expired) { ezlinkPageRanOut(); return; }
                    break;
                }
                if (expired && paylahStep == PaylahStep.PROCESSING) {
                    // undecided PayLah payments are booked for staff to settle
                    paylah.giveUp();
                    payout(PayoutKind.PAYMENT, "PayLah undecided when the processing page ran out");
                    go(restingScreen(), 0);
                    return;
                }
                if (expired && paylah.busy() && now - paylah.busySince() > PAYLAH_CHECK_GRACE_MILLIS) {
                    // A check busy longer than PAYLAH_CHECK_GRACE_MILLIS past the page's end is
                    // dropped so the page can leave below.
                    paylah.abandonHangingCheck();
                }
                if (expired && !paylah.busy()) {
                    // a check still running keeps the page past its time
                    paylah.abandon("the PayLah page ran out");
                    go(Screen.FINISH, texts.finishCountdown());
                    return;
                }
                break;
            case PAY_FAILED:
                if (expired) {
                    if (noPaymentLeft()) {
                        Log.i(TAG, "[SingaporeFlow.tick] no refund mode left and nobody printed — leaving without a payout");
                        go(restingScreen(), 0);
                    } else {
                        go(Screen.FINISH, texts.finishCountdown());
                    }
                    return;
                }
                break;
            case PAY_FINISH:
            case PRINT_ERROR:
                if (expired) { go(restingScreen(), 0); return; }
                break;
            default:
                break; // WELCOME and FAULT do not time out
        }
        changed(); // keep the seconds moving
    }

    /**
     * Asks the algorithm to end the deposit. While a container is still being handled the end
     * is only noted, and carried out once the machine waits for the next container.
     */
    private void endDeposit(String reason) {
        // An end asked for mid-container is deferred; the StateChanged handler carries it out once
        // WAIT_BARCODE comes.
        if (!waitingForContainer) {
            Log.i(TAG, "[SingaporeFlow.endDeposit] " + reason + " — a container is still being handled, ending once it is done");
            endWanted = true;
            return;
        }
        RvmAlgorithm algorithm = RvmSession.get();
        if (algorithm == null) return;
        Log.i(TAG, "[SingaporeFlow.endDeposit] " + reason + ", " + tally);
        // Cleared only when the end is actually submitted, so a deferred end is sent once.
        endWanted = false;
        algorithm.submit(new InputEvent.DepositFinished());
    }

    private void go(Screen next, int seconds) {
        if (next != screen) Log.i(TAG, "[SingaporeFlow.go] " + screen + " → " + next);
        screen = next;
        shownAt = SystemClock.elapsedRealtime();
        // Every page, including one shown again, starts its countdown fresh.
        restart(seconds);
        changed();
    }

    private void restart(int seconds) {
        deadline = SystemClock.elapsedRealtime() + seconds * 1000L;
    }

    /** The page shown between deposits: FAULT when the machine's status says it takes nothing. */
    private Screen restingScreen() {
        if (status == null) return Screen.WELCOME;
        switch (status.status) {
            case OUT_OF_ORDER:
            case DISABLED:
            case MAINTENANCE:
            case DOORWAY_BLOCKED:
                return Screen.FAULT;
            default:
                return Screen.WELCOME;
        }
    }

    /** Repaints the shown screen and keeps the countdown moving while one is open. */
    private void changed() {
        // At most one tick is ever posted; the resting pages have no countdown and stop the
        // ticking.
        if (!tickPending && screen != Screen.WELCOME && screen != Screen.FAULT) {
            tickPending = true;
            ui.postDelayed(tick, 1000);
        }
        // No view attached means the state still moves on and the next attach repaints it.
        if (view != null) view.show(this);
    }
}
