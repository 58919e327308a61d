package com.torlarex.ui.singapore;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.torlarex.velrabex.events.PaymentRecord;
import com.torlarex.ui.singapore.PaylahGateway.Answer;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One PayLah payment: validate a scanned QR, proceed with it, then query until the outcome is known.
 *
 * Gateway calls run on a single worker thread; their results come back on the UI thread and are
 * dropped when {@link #generation} has moved on since the call was made.
 */
final class PaylahPayment
{
    private static final String TAG = "PaylahPayment";

    /** How often, and how far apart, an undecided proceed is queried. */
    private static final int      QUERY_ATTEMPTS      = 3;
    private static final long     QUERY_PAUSE_MILLIS  = 2000L;

    /**
     * The same QR scanned again within this time is the same held code, not a new scan.
     */
    private static final long     DUPLICATE_SCAN_MILLIS = 2000L;

    /**
     * Not final: reset swaps it for a new one after shutting down the old, which interrupts any
     * call in flight.
     */
    private ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler         ui     = new Handler(Looper.getMainLooper());

    private final Listener listener;

    /** Every outcome recorded during the session. */
    private final List<PaymentRecord> records = new ArrayList<>();

    /**
     * Bumped by every reset, begin, giveUp, abandon and abandonHangingCheck; a posted result whose
     * captured value differs is dropped.
     */
    private int    generation;
    private boolean busy;
    private long    busySince;
    /** PayLah is no longer offered for this transaction. */
    private boolean switchedOff;

    /** The last scanned QR. */
    private String lastQr;
    /** When {@link #lastQr} was scanned. */
    private long   lastQrAt;

    private String transactionId;
    private String maskedMobileNumber;

    private String orderId;
    private double amount;

    PaylahPayment(Listener listener) { this.listener = listener; }

    /** Back to the start: no records, PayLah offered again, nothing in flight. */
    void reset()
    {
        // Advanced before the shutdown so a result already posted to the UI thread is ignored too.
        generation++;
        worker.shutdownNow();
        worker = Executors.newSingleThreadExecutor();
        records.clear();
        switchedOff = false;
        clearTry();
    }

    /**
     * Forgets the current try.
     */
    private void clearTry()
    {
        busy = false;
        lastQr = null;
        transactionId = null;
        maskedMobileNumber = null;
    }

    /** Whether PayLah can be offered: a gateway is there and it has not been switched off. */
    boolean offered()      { return PaylahGateway.Holder.get() != null && !switchedOff; }

    boolean switchedOff()  { return switchedOff; }

    boolean busy()         { return busy; }

    /** When the gateway call in flight was made, or 0. */
    long busySince()       { return busy ? busySince : 0L; }

    /**
     * Drops a validate call that has not come back; its late answer is discarded because
     * {@link #generation} advances.
     */
    void abandonHangingCheck()
    {
        // Applies only to a validate call; once a transaction id exists the proceed is left to
        // giveUp or abandon.
        if (!busy || transactionId != null) return;

        generation++;
        busy = false;
        Log.w(TAG, "[PaylahPayment.abandonHangingCheck] the scan check did not come back \u2014 dropped");
    }

    String transactionId()         { return transactionId; }

    /** The customer's mobile, as the gateway masked it. Null once {@link #clearTry()} runs. */
    String maskedMobileNumber()    { return maskedMobileNumber; }

    /** Everything recorded during the session, in order. */
    List<PaymentRecord> records()  { return Collections.unmodifiableList(new ArrayList<>(records)); }

    /**
     * Starts a try for the order and amount.
     */
    void begin(String orderId, double amount)
    {
        generation++;
        clearTry();
        this.orderId = orderId;
        this.amount  = amount;
    }

    /**
     * A QR was scanned; validate it with the gateway.
     */
    void scanned(String raw)
    {
        PaylahGateway g = PaylahGateway.Holder.get();
        // One try at a time: no scan is taken while a call is in flight or once a transaction has
        // been validated.
        if (g == null || busy || transactionId != null || raw == null || raw.trim().isEmpty()) return;

        String qr = raw.trim();
        long   now = SystemClock.elapsedRealtime();
        // The same payload within DUPLICATE_SCAN_MILLIS is the scanner repeating a held code.
        if (qr.equals(lastQr) && (now - lastQrAt) < DUPLICATE_SCAN_MILLIS) return;

        lastQr = qr;
        lastQrAt = now;

        busy = true;
        busySince = now;
        final int    gen = generation;
        final String order = orderId;
        // Amount and order are captured now, so a later begin cannot change what this call sends.
        final String money = money(amount);

        Log.i(TAG, "[PaylahPayment.scanned] validating order " + order + ", " + money);

        worker.execute(() ->
        {
            Answer a = safely(() -> g.validate(order, money, qr));

            ui.post(() ->
            {
                // Also bars a stale answer from touching busy, which a newer try may own.
                if (gen != generation) return;

                busy = false;

                // A reply without a transaction id counts as a failure even if not flagged failed.
                if (a.failed || a.transactionId == null || a.transactionId.trim().isEmpty())
                {
                    // A timeout-like failure may pass on another scan; any other refusal switches
                    // PayLah off for this transaction.
                    boolean ambiguous = ambiguous(a.message);
                    if (!ambiguous) switchedOff = true;

                    Log.w(TAG, "[PaylahPayment.scanned] not validated: " + a
                            + (ambiguous ? "" : " \u2014 PayLah off for this transaction"));

                    // Passes true when PayLah was switched off, so the page can stop offering it.
                    listener.refused(!ambiguous);
                    return;
                }

                transactionId = a.transactionId;
                maskedMobileNumber = a.maskedMobileNumber;

                Log.i(TAG, "[PaylahPayment.scanned] validated " + transactionId);

                listener.validated(maskedMobileNumber);
            });
        });
    }

    /** The customer confirmed; proceed with the validated transaction. */
    void confirm()
    {
        PaylahGateway g = PaylahGateway.Holder.get();
        if (g == null || busy || transactionId == null) return;

        busy = true;
        busySince = SystemClock.elapsedRealtime();

        final int    gen = generation;
        final String id  = transactionId;

        Log.i(TAG, "[PaylahPayment.confirm] proceeding " + id);

        worker.execute(() ->
        {
            // Proceed, then query while the outcome is undecided, up to QUERY_ATTEMPTS times.
            Answer a = safely(() -> g.proceed(id, true));

            // At most one proceed and three queries. A non-failed undecided proceed waits 2 s
            // before each query, about 6 s in all; a failed proceed queries at once, then waits.
            for (int i = 0; undecided(a) && i < QUERY_ATTEMPTS; i++)
            {
                if (i > 0 || !a.failed) SystemClock.sleep(QUERY_PAUSE_MILLIS);

                Answer q = safely(() -> g.query(id));
                // Keeps the proceed's message when a query brings none, so ambiguity and logs
                // still see it.
                if (q.message == null) q.message = a.message;
                a = q;
            }

            Answer outcome = a;
            ui.post(() ->
            {
                if (gen != generation) return;
                busy = false;
                settle(outcome);
            });
        });
    }

    /**
     * SUCCESS is paid, FAILED is refused, anything else is left pending for staff.
     */
    private void settle(Answer a)
    {
        // Status is matched trimmed and case-insensitively, so " success" counts as paid.
        String status = (a.status == null) ? "" : a.status.trim().toUpperCase(Locale.ROOT);

        if ("SUCCESS".equals(status))
        {
            record(PaymentRecord.Status.SUCCESS, a);
            Log.i(TAG, "[PaylahPayment.settle] paid, " + transactionId + " ref " + a.txnRefId);
            listener.paid();
        }
        else if ("FAILED".equals(status))
        {
            record(PaymentRecord.Status.REJECTED, a);
            // Refused by the bank: PayLah goes off for this transaction.
            switchedOff = true;
            Log.w(TAG, "[PaylahPayment.settle] refused by the bank: " + a.message);
            // Cleared so a new scan may start; the record above was already written with the id.
            transactionId = null;
            listener.refused(true);
        }
        else
        {
            record(PaymentRecord.Status.PENDING, a);
            Log.w(TAG, "[PaylahPayment.settle] no outcome after " + QUERY_ATTEMPTS + " queries \u2014 pending for staff: " + a);
            listener.pending();
        }
    }

    /**
     * The processing page ran out before an outcome came; the transaction is recorded as pending
     * for staff.
     */
    void giveUp()
    {
        // Does nothing unless a transaction was validated; a hanging validate is left to
        // abandonHangingCheck.
        if (transactionId == null) return;

        generation++;
        busy = false;

        Answer a = new Answer();
        a.message = "no outcome before the processing page ran out";
        record(PaymentRecord.Status.PENDING, a);
        Log.w(TAG, "[PaylahPayment.giveUp] " + transactionId + " pending for staff");
    }

    /**
     * Declines a validated transaction without waiting for the gateway, and records it as rejected.
     */
    void abandon(String reason)
    {
        PaylahGateway g = PaylahGateway.Holder.get();

        generation++;
        busy = false;

        final String id = transactionId;
        // With no validated transaction nothing is recorded, only the try is cleared.
        if (id == null || g == null) { clearTry(); return; }

        // The decline is sent without waiting; its answer is discarded and the rejection is
        // recorded at once.
        worker.execute(() -> safely(() -> g.proceed(id, false)));

        Answer a = new Answer();
        a.message = reason;
        record(PaymentRecord.Status.REJECTED, a);
        Log.i(TAG, "[PaylahPayment.abandon] " + id + " declined: " + reason);

        clearTry();
    }

    /**
     * Adds a record of the answer for the current transaction.
     */
    private void record(PaymentRecord.Status status, Answer a)
    {
        Map<String, String> f = new LinkedHashMap<>();
        if (maskedMobileNumber != null) f.put("maskedMobileNumber", maskedMobileNumber);
        if (a.txnRefId != null)         f.put("txnRefId", a.txnRefId);
        if (a.message != null)          f.put("errorMsg", a.message);

        records.add(new PaymentRecord(
                "PAYLAH", status, transactionId,
                new BigDecimal(String.valueOf(amount)).setScale(2, RoundingMode.HALF_DOWN).doubleValue(),
                System.currentTimeMillis(), f));
    }

    /** Two decimal places, rounded half up. */
    static String money(double amount)
    {
        // valueOf goes through the double's shortest decimal form, so 0.1 gives "0.10", not a long
        // binary expansion.
        return BigDecimal.valueOf(amount).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /** Neither SUCCESS nor FAILED, or the call failed: ask again. */
    private static boolean undecided(Answer a)
    {
        // A failed call is always undecided, even if it carries a status.
        if (a.failed) return true;

        String status = (a.status == null) ? "" : a.status.trim().toUpperCase(Locale.ROOT);
        return !"SUCCESS".equals(status) && !"FAILED".equals(status);
    }

    /**
     * A missing message or a timeout-like failure, where the outcome is not known.
     */
    static boolean ambiguous(String message)
    {
        // No message at all is treated as an unknown outcome, so PayLah stays offered.
        if (message == null || message.trim().isEmpty()) return true;

        // Matches substrings of exception text or gateway messages, ignoring case.
        String m = message.toLowerCase(Locale.ROOT);
        return m.contains("sockettimeoutexception")
                || m.contains("read timed out")
                || m.contains("upstream_timeout")
                || m.contains("failed to validate payment with bank")
                || m.contains("connection timed out");
    }

    /** Runs a gateway call, turning a null answer or an exception into a failed answer. */
    private static Answer safely(Call call)
    {
        try
        {
            Answer a = call.run();
            return (a == null) ? Answer.failure("no answer") : a;
        }
        catch (Exception e)
        {
            // The exception's class name is kept in the message, which lets ambiguous() recognise
            // a SocketTimeoutException.
            return Answer.failure(e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    /** Outcomes reported to the page. */
    interface Listener
    {
        /** The scan was validated; {@code masked} may be null. */
        void validated(String masked);

        /**
         * The scan or the payment was refused; {@code again} is true when PayLah was switched off.
         */
        void refused(boolean again);

        /** The payment succeeded. */
        void paid();

        /** The outcome is not known. */
        void pending();
    }

    /** A gateway call that may throw. */
    private interface Call { Answer run() throws Exception; }
}
