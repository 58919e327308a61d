package com.caltevex.paymentterminal.impl;

import android.os.Build;

import androidx.activity.ComponentActivity;

import com.caltevex.paymentterminal.definition.IPaymentTerminal;
import com.caltevex.velrabex.ClientConstant;
import com.caltevex.velrabex.handler.L88LogicHandler;
import com.caltevex.velrabex.handler.StatusHandler;
import com.caltevex.velrabex.handler.logic.HardwareSettingHandler;
import com.caltevex.velrabex.handler.logic.LogHandler;
import com.caltevex.velrabex.handler.thirdpary.ThrMachineInfo;
import com.serenegiant.utils.UIThreadHelper;

import eu.velrabex.base.logging.RvmLogTap;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import caltevex.velrabex.base.common.EventType.BasicEvent;
import caltevex.velrabex.base.common.EventType.RVMEvent;
import caltevex.velrabex.base.eventbus.BasicMessageEvent;

import org.greenrobot.eventbus.EventBus;

import pl.brisarex.payterm4j.Terminal;

/**
 * Payment terminal adapter for Polish card terminals connected over TCP/IP.
 *
 * <p>Wraps the payterm4j SDK ({@code pl.brisarex.payterm4j}). The SDK owns the socket itself;
 * {@link Terminal#start()} connects to the {@link InetSocketAddress} given to its constructor.
 *
 * <p><b>Transaction model.</b> A payout is sent directly with {@link Terminal#doRefund(int)};
 * there is no separate preauth/capture step.
 *
 * <p><b>Connection model.</b> A {@link Terminal} that has to be recovered is stopped and replaced
 * by a new one. A {@code terminalGeneration} counter plus per-generation listener objects ignore
 * any late callback from a Terminal that has already been replaced.
 *
 * <p><b>Synchronous init flow.</b> {@link #init(long)} blocks until the connect callback arrives or
 * the timeout passes, so {@link #isConnected()} gives an accurate answer right after it returns.
 *
 * <p><b>Identity.</b> payterm4j does not expose a per-transaction reference, so
 * {@link #getLastTraceNumber()} returns a reference synthesized from the local wall clock at the
 * point the terminal confirms a transaction succeeded.
 */
public class PolandBrisarexTerminal implements IPaymentTerminal {

    /** Fallback address used when no IP is configured. */
    private static final String DEFAULT_TERMINAL_IP = "192.168.2.200";
    private static final int DEFAULT_TERMINAL_PORT = 5555;

    /** How long a running transaction may wait for an answer before it is failed. */
    private static final long TRANSACTION_TIMEOUT_MS = 35_000L;

    /** How long a started terminal may go without any connect callback. */
    private static final long CONNECT_TIMEOUT_MS = 40_000L;

    /**
     * How long the refund request may take to show up on the wire before the terminal is rebuilt
     * and the refund is sent once more.
     */
    private static final long REFUND_RETRY_CHECK_MS = 4_000L;

    private static final long RECONNECT_DELAY_MS = 5_000L;
    private static final long RECONNECT_DELAY_MAX_MS = 30_000L;

    /** Interval of the diagnostic heartbeat log. */
    private static final long HEARTBEAT_INTERVAL_MS = 60_000L;

    /** payterm4j's logger name. */
    private static final String SDK_LOGGER_NAME = "pl.brisarex.payterm4j";

    /**
     * Prefixes of the SDK's wire trace lines for written and read frames, and the tag that marks
     * the refund request frame.
     */
    private static final String SDK_TRACE_WRITE = " << [";
    private static final String SDK_TRACE_READ = " >> [";
    private static final String SDK_TRACE_S1_MARKER = "<FS>S1<FS>";

    private static Logger sdkLogger;

    private static final class Holder {
        static final PolandBrisarexTerminal INSTANCE = new PolandBrisarexTerminal();
    }

    public static PolandBrisarexTerminal getInstance() {
        return Holder.INSTANCE;
    }

    private final Object terminalLock = new Object();
    private Terminal terminal;
    private InetSocketAddress address;
    /** Payment-terminal endpoint used by {@link #resolveAddress()}. */
    private String terminalIp = DEFAULT_TERMINAL_IP;
    private int terminalPort = DEFAULT_TERMINAL_PORT;
    /** Whether the current generation's terminal has been started, so it can be stopped before replacement. */
    private volatile boolean terminalStarted = false;
    /**
     * Whether the SDK has delivered any connect/disconnect callback since the last
     * {@link #connectDevice()}. This is the signal the no-callback watchdog is waiting for.
     */
    private volatile boolean connectCallbackSeen = false;

    /**
     * Bumped every time a new {@link Terminal} is created. Listener callbacks capture the
     * generation that registered them and ignore late arrivals after replacement.
     */
    private volatile long terminalGeneration = 0;
    /** Generation for which the stalled-loop probe already ran; it runs once per generation. */
    private volatile long probedGeneration = -1;

    private volatile boolean terminalConnected = false;

    /** The waiter owned by the in-flight {@link #init(long)} call, if any. */
    private volatile CountDownLatch initLatch = null;

    private volatile boolean transactionRunning = false;
    /** Set once {@link #onDestroy()} runs so reconnect retries stop. */
    private volatile boolean shuttingDown = false;
    private volatile long reconnectDelayMs = RECONNECT_DELAY_MS;

    /** When the running transaction started, and when the refund request was last written — the
     *  difference tells whether a failed refund ever reached the wire. */
    private volatile long transactionStartedAt = 0;
    private volatile long lastS1WriteAt = 0;

    private volatile boolean refundRetried = false;
    /** Payout amount (grosze) parked until the rebuilt terminal reports it is connected. */
    private volatile int pendingRefundCents = 0;

    /** Frames moved on the socket, counted from payterm4j's wire trace log. */
    private final AtomicLong sdkWrites = new AtomicLong();
    private final AtomicLong sdkReads = new AtomicLong();
    private volatile long lastSdkTrafficAt = 0;

    private String lastTraceNumber = "";

    private final ScheduledExecutorService scheduler =
            Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> transactionWatchdog;
    private ScheduledFuture<?> connectWatchdog;
    private ScheduledFuture<?> refundRetryCheck;
    private ScheduledFuture<?> heartbeat;

    /* --------------------------------------------------------------------------------------- */
    /* IPaymentTerminal implementation                                                         */
    /* --------------------------------------------------------------------------------------- */

    public PolandBrisarexTerminal() {
        LogHandler.d("[PolandBrisarexTerminal] constructor called");
    }

    @Override
    public void onCreate(ComponentActivity context) {
        installSdkLogBridge();
        logRuntimeCompatibility();
        synchronized (terminalLock) {
            // onCreate may run more than once, for example when the activity is recreated. The
            // existing terminal and its generation are kept, so a running connection is not
            // replaced.
            if (terminal != null) {
                // Keep the existing terminal.
                LogHandler.d("[PolandBrisarexTerminal.onCreate] terminal already created for " + address);
                return;
            }
            address = resolveAddress();
            createTerminal();
        }
    }

    /**
     * Sets the terminal endpoint used when the terminal is created. Blank IPs are ignored; a
     * non-positive port falls back to the default.
     */
    public void setTerminalAddress(String ip, int port) {
        // A blank IP leaves both IP and port unchanged. The values only take effect when a
        // terminal is created afterwards, in onCreate.
        if (ip == null || ip.trim().isEmpty()) return;
        this.terminalIp = ip.trim();
        this.terminalPort = port <= 0 ? DEFAULT_TERMINAL_PORT : port;
        LogHandler.d("[PolandBrisarexTerminal.setTerminalAddress] terminal address set to "
                + terminalIp + ":" + terminalPort);
    }

    private InetSocketAddress resolveAddress() {
        LogHandler.d("[PolandBrisarexTerminal.resolveAddress] using "
                + terminalIp + ":" + terminalPort);
        return new InetSocketAddress(terminalIp, terminalPort);
    }

    @Override
    public boolean isConnected() {
        return terminalConnected;
    }

    @Override
    public void connectDevice() {
        if (!HardwareSettingHandler.getIsSwipeCardEnabled()) {
            LogHandler.d("[PolandBrisarexTerminal.connectDevice] payment terminal is disabled");
            return;
        }
        // Clears the shutdown flag so that reconnect retries work again after an earlier
        // onDestroy.
        shuttingDown = false;
        synchronized (terminalLock) {
            if (terminal == null) {
                LogHandler.e("[PolandBrisarexTerminal.connectDevice] terminal is null (onCreate not called)");
                return;
            }
            LogHandler.d("[PolandBrisarexTerminal.connectDevice] connecting to " + address);
            // Cleared before start() so that a callback from this start, not an earlier one,
            // satisfies the connect watchdog.
            connectCallbackSeen = false;
            terminal.start();
            terminalStarted = true;
        }
        // Arm a watchdog so a terminal that never answers the handshake cannot leave init() blocked.
        armConnectWatchdog();
    }

    /**
     * Synchronous init: opens the terminal connection via {@link #connectDevice()} and blocks the
     * caller up to {@code timeoutMs} for the first connect callback, so {@link #isConnected()} is
     * accurate right afterwards.
     *
     * <p>The latch is owned by this exact call; it is cleared only if it is still the current one.
     */
    @Override
    public void init(long timeoutMs) {
        if (!HardwareSettingHandler.getIsSwipeCardEnabled()) {
            LogHandler.d("[PolandBrisarexTerminal.init] payment terminal is disabled");
            return;
        }
        LogHandler.d("[PolandBrisarexTerminal.init] called timeoutMs=" + timeoutMs
                + " - connected: " + terminalConnected + " - latch running: " + (initLatch != null));
        // A second caller returns at once and does not wait on the first caller's latch. Its
        // isConnected() answer may therefore still be false.
        if (terminalConnected || initLatch != null) {
            // Already connected, or another init call is still waiting — do not stack another wait.
            return;
        }
        CountDownLatch latch = new CountDownLatch(1);
        // The latch must be published before connectDevice, because the connect callback can
        // arrive on the SDK thread before await is reached.
        initLatch = latch;
        connectDevice();
        boolean connectedInTime;
        try {
            connectedInTime = latch.await(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            LogHandler.e("[PolandBrisarexTerminal.init] interrupted");
            connectedInTime = false;
        }
        if (!connectedInTime) {
            // On timeout the flag is forced to false. isConnected() then reports failure even if
            // the SDK is still mid-handshake.
            terminalConnected = false;
            LogHandler.e("[PolandBrisarexTerminal.init] timeout after " + timeoutMs + "ms");
        }
        // Clear the latch only if this call still owns it.
        if (initLatch == latch) initLatch = null;
    }

    /**
     * Pays out {@code amountCents} grosze through {@link Terminal#doRefund(int)}. The terminal's
     * answer arrives on the SDK's worker thread and is handed to the UI thread (via
     * {@link UIThreadHelper#runOnUiThread}) for completion.
     */
    @Override
    public void doCredit(int amountCents) {
        if (!HardwareSettingHandler.getIsSwipeCardEnabled()) {
            LogHandler.d("[PolandBrisarexTerminal.doCredit] payment terminal is disabled");
            return;
        }
        // This reads the terminal outside terminalLock. It is only a readiness check; the refund
        // itself is sent under the lock.
        if (terminal == null || !terminalConnected) {
            LogHandler.e("[PolandBrisarexTerminal.doCredit] terminal not ready (init not done)");
            postPaymentFailed("PAYONE_TERMINAL_NOT_READY", "Payment terminal not ready");
            return;
        }
        if (transactionRunning) {
            LogHandler.e("[PolandBrisarexTerminal.doCredit] another transaction is still running");
            postPaymentFailed("PAYONE_TRANSACTION_RUNNING", "Payment terminal is busy");
            return;
        }
        LogHandler.d("[PolandBrisarexTerminal.doCredit] amount=" + amountCents + " grosze. "
                + wireStatus() + " " + sdkInternals());
        // The watchdogs are armed before doRefund, so a doRefund that blocks or never answers is
        // still bounded by the 35 s transaction timeout.
        transactionRunning = true;
        // This timestamp is the reference point for the check that the refund reached the wire. It
        // must be set before the refund is sent, so that the S1 write for this transaction
        // compares as later.
        transactionStartedAt = System.currentTimeMillis();
        refundRetried = false;
        armTransactionWatchdog();
        armRefundRetryCheck(amountCents);
        L88LogicHandler.getInstance().setWorkFlow(ClientConstant.WorkFlow.Payment_Progress);
        synchronized (terminalLock) {
            terminal.doRefund(amountCents);
        }
    }

    @Override
    public void paymentValidate(String uniqueID) {
        // Not used: the outcome arrives through the TransactionActionListener callbacks.
    }

    /**
     * Stops all watchdogs and the terminal, and prevents further reconnect attempts.
     */
    @Override
    public void onDestroy() {
        // Set first so that watchdogs already running, and pending reconnect tasks, return without
        // rebuilding or reconnecting.
        shuttingDown = true;
        cancelWatchdog(transactionWatchdog);
        cancelWatchdog(connectWatchdog);
        cancelWatchdog(refundRetryCheck);
        cancelWatchdog(heartbeat);
        synchronized (terminalLock) {
            stopTerminal();
        }
    }

    /**
     * The payterm4j SDK offers no daily close; this only logs that fact.
     */
    @Override
    public void startDailyClose() {
        LogHandler.d("[PolandBrisarexTerminal.startDailyClose] not supported by the payterm4j SDK");
    }

    /**
     * Simulates a reset by replacing the terminal and reconnecting, since the SDK offers no reset
     * operation.
     */
    @Override
    public void resetTerminal() {
        LogHandler.d("[PolandBrisarexTerminal.resetTerminal] rebuilding the terminal (no reset in the payterm4j SDK)");
        synchronized (terminalLock) {
            if (terminal == null) {
                return;
            }
            // recreateTerminal leaves the new terminal unstarted. connectDevice, called outside
            // the lock, starts it and arms the connect watchdog.
            recreateTerminal();
        }
        connectDevice();
    }

    /**
     * No receipt is available; returns an empty string.
     */
    @Override
    public String getVoucherContent() {
        return "";
    }

    @Override
    public String getLastTraceNumber() {
        return lastTraceNumber;
    }

    @Override
    public void queryOrder(String tradeNo) {
        // Not used; see paymentValidate().
    }

    /* --------------------------------------------------------------------------------------- */
    /* Terminal lifecycle                                                                      */
    /* --------------------------------------------------------------------------------------- */

    private void createTerminal() {
        // The generation is bumped before the new listeners are built, so each listener captures
        // the new value. Any callback still held by the replaced Terminal then compares unequal
        // and is ignored in isStale.
        long generation = ++terminalGeneration;
        LogHandler.d("[PolandBrisarexTerminal.createTerminal] creating terminal for " + address + " (generation " + generation + ")");
        terminal = new Terminal(address);
        terminal.setConnectActionListener(new ConnectListener(generation));
        terminal.setTransactionActionListener(new TransactionListener(generation));
        // A new Terminal has not been started. Clearing this flag keeps stopTerminal from calling
        // stop() on an instance that was never started.
        terminalStarted = false;
    }

    private void recreateTerminal() {
        stopTerminal();
        createTerminal();
    }

    private void stopTerminal() {
        // stop() is called only on a terminal this class started. A runtime exception from the SDK
        // is logged and swallowed, so the rebuild that follows still runs.
        if (terminal != null && terminalStarted) {
            LogHandler.d("[PolandBrisarexTerminal.stopTerminal] stopping terminal");
            try {
                terminal.stop();
            } catch (RuntimeException e) {
                LogHandler.e("[PolandBrisarexTerminal.stopTerminal] SDK failed to stop: " + e);
            }
        }
        // Both flags are cleared even when there was no terminal to stop. Callers can therefore
        // treat the state as disconnected after any stopTerminal call.
        terminalStarted = false;
        terminalConnected = false;
    }

    /* --------------------------------------------------------------------------------------- */
    /* Listener bridges (only ever attached to their own creating generation's Terminal)       */
    /* --------------------------------------------------------------------------------------- */

    private abstract class GenerationAwareListener {
        final long generation;

        GenerationAwareListener(long generation) {
            this.generation = generation;
        }

        /** @return true if the current generation has moved on and this callback must be ignored. */
        boolean isStale(String callbackName) {
            // This compares against the live volatile counter, not the Terminal reference. A
            // listener from an older Terminal stays stale even if that Terminal still delivers
            // callbacks after stop().
            if (generation != terminalGeneration) {
                LogHandler.d("[PolandBrisarexTerminal." + callbackName + "] ignoring callback of replaced terminal generation "
                        + generation + " (current " + terminalGeneration + ")");
                return true;
            }
            return false;
        }
    }

    private final class ConnectListener extends GenerationAwareListener implements Terminal.ConnectActionListener {
        ConnectListener(long generation) { super(generation); }

        @Override
        public void onConnected() {
            if (isStale("onConnected")) return;
            LogHandler.d("[PolandBrisarexTerminal.onConnected] terminal connected: " + address
                    + " - " + wireStatus() + " " + sdkInternals());
            connectCallbackSeen = true;
            // The flag is set before the latch is released, so that init(), which waits on the
            // latch, sees connected=true once it wakes.
            terminalConnected = true;
            reconnectDelayMs = RECONNECT_DELAY_MS;
            cancelWatchdog(connectWatchdog);
            releaseInitLatch();
            // The heartbeat is armed only once for the lifetime of this instance. Later connects
            // leave the existing schedule alone.
            armHeartbeat();
            // Send a refund parked by the refund retry check, if any.
            sendPendingRefund();
        }

        @Override
        public void onDisconnected() {
            if (isStale("onDisconnected")) return;
            LogHandler.e("[PolandBrisarexTerminal.onDisconnected] terminal connection lost. " + wireStatus());
            connectCallbackSeen = true;
            terminalConnected = false;
            cancelWatchdog(connectWatchdog);
            releaseInitLatch();
            scheduleReconnect();
        }

        @Override
        public void onConnectionFailed() {
            if (isStale("onConnectionFailed")) return;
            LogHandler.e("[PolandBrisarexTerminal.onConnectionFailed] could not connect to " + address + ". " + wireStatus());
            connectCallbackSeen = true;
            terminalConnected = false;
            cancelWatchdog(connectWatchdog);
            releaseInitLatch();
            scheduleReconnect();
        }
    }

    private final class TransactionListener extends GenerationAwareListener implements Terminal.TransactionActionListener {
        TransactionListener(long generation) { super(generation); }

        @Override
        public void onSuccess() {
            if (isStale("onSuccess")) return;
            // The SDK's answer and the transaction watchdog race for completion. Only the caller
            // that flips transactionRunning reports the outcome, so the UI sees exactly one
            // success or failure.
            if (!finishTransaction()) return;
            LogHandler.d("[PolandBrisarexTerminal.onSuccess] transaction succeeded after "
                    + (System.currentTimeMillis() - transactionStartedAt) + "ms. " + wireStatus());
            UIThreadHelper.runOnUiThread(() -> onTransactionCompleted(true));
        }

        @Override
        public void onFailed() {
            if (isStale("onFailed")) return;
            if (!finishTransaction()) return;
            // Compares wall-clock times: if the last refund frame was written before this
            // transaction started, then no refund frame left the socket for this transaction. Both
            // start at 0, so with no transaction and no write the comparison is false.
            boolean neverSent = lastS1WriteAt < transactionStartedAt;
            LogHandler.e("[PolandBrisarexTerminal.onFailed] transaction failed after "
                    + (System.currentTimeMillis() - transactionStartedAt) + "ms"
                    + (neverSent ? " WITHOUT the refund ever reaching the wire \u2014 the SDK refused the request" : "")
                    + ". " + wireStatus());
            UIThreadHelper.runOnUiThread(() -> onTransactionCompleted(false));
            // The rebuild happens after the failure has been reported. A fresh Terminal drops
            // whatever request the old one was still holding.
            if (neverSent) {
                // The refund never left the SDK; rebuild the terminal so the stuck request is dropped.
                LogHandler.e("[PolandBrisarexTerminal.onFailed] rebuilding the terminal, the SDK is holding a request it never sent");
                synchronized (terminalLock) {
                    recreateTerminal();
                }
                connectDevice();
            }
        }
    }

    /* --------------------------------------------------------------------------------------- */
    /* Transaction completion                                                                  */
    /* --------------------------------------------------------------------------------------- */

    /**
     * Marks the current transaction finished exactly once. The SDK's answer and the watchdog can
     * race — whoever gets here first owns completion.
     */
    private synchronized boolean finishTransaction() {
        // False means the transaction already ended or never started. Callers must then report
        // nothing.
        if (!transactionRunning) return false;
        transactionRunning = false;
        cancelWatchdog(transactionWatchdog);
        cancelWatchdog(refundRetryCheck);
        return true;
    }

    /** Called only after a successful finishTransaction(). Runs on the UI thread. */
    private void onTransactionCompleted(boolean success) {
        if (!success) {
            postPaymentFailed("PAYONE_TRANSACTION_FAILED", "Payment failed");
            return;
        }
        // payterm4j exposes no per-transaction reference, so synthesize one from the local clock at
        // the point the terminal confirmed the transaction succeeded (see class docblock).
        String reference = "PL-" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
        lastTraceNumber = reference;
        L88LogicHandler.getInstance().getPostingEntity().setPaymentTerminalTransactionId(reference);
        EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.SKIP_TO_ASSIGN_PAGE, 0));
        EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.FINISH_PAY_BY_TERMINAL));
        StatusHandler.getInstance().postUserDataToServer(
                0, System.currentTimeMillis() / 1000L,
                StatusHandler.TransactionType.CREDIT.name());
        LogHandler.d("[PolandBrisarexTerminal.onTransactionCompleted] transaction succeeded, reference=" + reference);
    }

    private void armTransactionWatchdog() {
        cancelWatchdog(transactionWatchdog);
        // Runs on the single scheduler thread. If the SDK has already answered, finishTransaction
        // returns false and nothing happens. Otherwise the payment is failed and the terminal is
        // rebuilt, because a terminal that never answered is not trusted for the next transaction.
        transactionWatchdog = scheduler.schedule(() -> {
            if (!finishTransaction()) return;
            LogHandler.e("[PolandBrisarexTerminal.transactionWatchdog] no answer after "
                    + TRANSACTION_TIMEOUT_MS + "ms, failing the payment and rebuilding the terminal. "
                    + wireStatus() + " " + sdkInternals());
            UIThreadHelper.runOnUiThread(() -> onTransactionCompleted(false));
            synchronized (terminalLock) {
                recreateTerminal();
            }
            connectDevice();
        }, TRANSACTION_TIMEOUT_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * If the refund request has not reached the wire after {@link #REFUND_RETRY_CHECK_MS}, rebuilds
     * the terminal once and parks the amount so the {@code onConnected} callback sends it again.
     */
    private void armRefundRetryCheck(int amountCents) {
        cancelWatchdog(refundRetryCheck);
        // Fires 4 s after doCredit, well before the 35 s transaction watchdog. This leaves time
        // for one rebuild and resend inside the same transaction.
        refundRetryCheck = scheduler.schedule(() -> {
            // Skips the check when the transaction has ended, when a retry was already made, or
            // when the adapter is shutting down.
            if (!transactionRunning || refundRetried || shuttingDown) return;
            // A refund frame written at or after the transaction start means the request is out.
            // Resending it now would ask the terminal for a second payout, so the check returns
            // and leaves the answer to the listener or the transaction watchdog.
            if (lastS1WriteAt >= transactionStartedAt) {
                // The request is on the wire; wait for the answer instead of sending a duplicate.
                LogHandler.d("[PolandBrisarexTerminal.refundRetryCheck] refund is on the wire, waiting for the answer. " + wireStatus());
                return;
            }
            // Set before the rebuild so this check can fire at most once per transaction. doCredit
            // clears it again for the next transaction.
            refundRetried = true;
            // The amount is parked and not sent here, because the rebuilt terminal is not
            // connected yet. onConnected picks it up through sendPendingRefund.
            pendingRefundCents = amountCents;
            LogHandler.e("[PolandBrisarexTerminal.refundRetryCheck] refund never reached the wire after "
                    + REFUND_RETRY_CHECK_MS + "ms, rebuilding the terminal and sending it once more. "
                    + wireStatus() + " " + sdkInternals());
            synchronized (terminalLock) {
                recreateTerminal();
            }
            connectDevice();
            // The refund goes out from onConnected, once the rebuilt terminal is connected.
        }, REFUND_RETRY_CHECK_MS, TimeUnit.MILLISECONDS);
    }

    /** Writes the parked refund, if any. Called from onConnected. */
    private void sendPendingRefund() {
        // Read once and cleared before sending, so a second onConnected, for example after a
        // reconnect, cannot send the same parked amount twice. Zero or a negative value means
        // nothing is parked.
        int cents = pendingRefundCents;
        if (cents <= 0) return;
        pendingRefundCents = 0;
        // The transaction watchdog, at 35 s, may already have failed the payment while the rebuild
        // was still connecting.
        if (!transactionRunning) {
            // The transaction already ended; sending the refund now would pay out without a transaction.
            LogHandler.d("[PolandBrisarexTerminal.sendPendingRefund] transaction already finished, dropping the parked refund");
            return;
        }
        LogHandler.d("[PolandBrisarexTerminal.sendPendingRefund] sending the parked refund of " + cents + " grosze on the rebuilt terminal. " + wireStatus());
        synchronized (terminalLock) {
            terminal.doRefund(cents);
        }
    }

    /**
     * Releases the init latch and rebuilds the terminal if no connect callback arrived within
     * {@link #CONNECT_TIMEOUT_MS}, then schedules a reconnect.
     */
    private void armConnectWatchdog() {
        cancelWatchdog(connectWatchdog);
        connectWatchdog = scheduler.schedule(() -> {
            if (shuttingDown) return;
            // Any connect, disconnect or connection-failed callback counts as an answer. Only
            // total silence from the SDK for 40 s triggers the rebuild.
            if (connectCallbackSeen || terminalConnected) return;
            LogHandler.e("[PolandBrisarexTerminal.connectWatchdog] no connect callback after "
                    + CONNECT_TIMEOUT_MS + "ms, rebuilding the terminal. " + wireStatus());
            // The latch is released first, so init() returns now and does not sit out its full
            // timeout behind a terminal that is known to be silent.
            releaseInitLatch();
            synchronized (terminalLock) {
                recreateTerminal();
            }
            // Keep reconnecting in the background.
            scheduleReconnect();
        }, CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
    }

    private void cancelWatchdog(ScheduledFuture<?> watchdog) {
        if (watchdog != null) watchdog.cancel(false);
    }

    private void postPaymentFailed(String translationKey, String fallback) {
        ClientConstant.WorkFlow.Payment_Failed.setDesc(
                ThrMachineInfo.hasTranslation(translationKey)
                        ? ThrMachineInfo.getTranslation(translationKey)
                        : fallback);
        EventBus.getDefault().post(new BasicMessageEvent(
                RVMEvent.Result_Failed,
                ClientConstant.WorkFlow.Payment_Failed,
                1));
    }

    /**
     * Counts frames from payterm4j's wire trace and remembers when the refund request actually
     * left on the wire.
     */
    private void noteSdkTraffic(String message) {
        if (message == null) return;
        // Frames are recognised by the prefixes of the SDK's trace log lines. Messages in any
        // other format are neither counted nor timed.
        if (message.startsWith(SDK_TRACE_WRITE)) {
            sdkWrites.incrementAndGet();
            lastSdkTrafficAt = System.currentTimeMillis();
            if (message.contains(SDK_TRACE_S1_MARKER)) {
                lastS1WriteAt = System.currentTimeMillis();
                LogHandler.d("[PolandBrisarexTerminal.noteSdkTraffic] refund request is on the wire");
            }
        } else if (message.startsWith(SDK_TRACE_READ)) {
            sdkReads.incrementAndGet();
            lastSdkTrafficAt = System.currentTimeMillis();
        }
    }

    private void armHeartbeat() {
        // Uses a fixed delay, so a slow probe cannot make the heartbeat runs overlap. The
        // scheduler is single-threaded in any case.
        if (heartbeat != null) return;
        heartbeat = scheduler.scheduleWithFixedDelay(() -> {
            // The heartbeat keeps running after shutdown because onDestroy only cancels the
            // future. This check keeps it silent if a run was already underway.
            if (shuttingDown) return;
            LogHandler.d("[PolandBrisarexTerminal.heartbeat] " + wireStatus() + " " + sdkInternals());
            probeStalledLoop();
        }, HEARTBEAT_INTERVAL_MS, HEARTBEAT_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    private void releaseInitLatch() {
        CountDownLatch latch = initLatch;
        if (latch != null) latch.countDown();
    }

    /**
     * Reads the SDK's private state via reflection for diagnostic logging.
     */
    private String sdkInternals() {
        // Takes a snapshot of the terminal reference, because the field can be replaced by another
        // thread while the string is being built.
        Terminal t = terminal;
        if (t == null) return "sdk=n/a";
        try {
            StringBuilder sb = new StringBuilder("sdk[");
            sb.append("state=").append(field(t, "state"));
            sb.append(" action=").append(field(t, "action"));
            sb.append(" result=").append(field(t, "result"));
            Object receive = field(t, "frobHandler");
            if (receive != null) {
                sb.append(" frob(state=").append(field(receive, "state"))
                        .append(" op=").append(field(receive, "operationState"))
                        .append(" readTimeout=").append(field(receive, "readTimeoutMs"))
                        .append(" timeout=").append(field(receive, "timeoutMs"))
                        .append(" attempt=").append(field(receive, "sentAttempt"))
                        .append(" lastPacket=").append(field(receive, "lastPacketTime"))
                        .append(" queued=").append(field(receive, "nextRequest"))
                        .append(" out=").append(size(field(receive, "outPackets")))
                        .append(" in=").append(size(field(receive, "inPackets")))
                        .append(" pending=").append(size(field(receive, "pendingPackets")))
                        .append(")");
            }
            Object client = field(t, "terminalClient");
            if (client != null) {
                sb.append(" client(stopWorking=").append(field(client, "stopWorking"))
                        .append(" readTimeout=").append(field(client, "readTimeout"))
                        .append(" buffered=").append(size(field(client, "packets")))
                        .append(")");
                Object socket = field(client, "socketClient");
                if (socket != null) {
                    Object s = field(socket, "socket");
                    sb.append(" socket(in=").append(field(socket, "is") != null)
                            .append(" out=").append(field(socket, "os") != null);
                    if (s instanceof Socket) {
                        Socket sock = (Socket) s;
                        sb.append(" connected=").append(sock.isConnected())
                                .append(" closed=").append(sock.isClosed())
                                .append(" soTimeout=").append(sock.getSoTimeout());
                    }
                    sb.append(")");
                } else {
                    sb.append(" socket(none)");
                }
            }
            sb.append("]");
            return sb.toString();
        } catch (Throwable t2) {
            return "sdk[unreadable: " + t2 + "]";
        }
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static String size(Object collection) {
        if (collection instanceof Collection)
            return String.valueOf(((Collection<?>) collection).size());
        if (collection instanceof AtomicReference)
            return ((AtomicReference<?>) collection).get() == null ? "none" : "one";
        // An object that is neither a collection nor an AtomicReference is reported only as
        // present or absent.
        return collection == null ? "none" : "one";
    }

    /** Everything a log line needs to say whether the wire is dead, alive, or replaced. */
    private String wireStatus() {
        long now = System.currentTimeMillis();
        Terminal t = terminal;
        return "connected=" + terminalConnected
                + " sdkConnected=" + (t != null && t.isConnected())
                + " generation=" + terminalGeneration
                + " frames(out/in)=" + sdkWrites.get() + "/" + sdkReads.get()
                + " lastFrame=" + (lastSdkTrafficAt == 0 ? "never" : (now - lastSdkTrafficAt) + "ms ago")
                + " lastRefundOnWire=" + (lastS1WriteAt == 0 ? "never" : (now - lastS1WriteAt) + "ms ago")
                + " transactionRunning=" + transactionRunning;
    }

    /**
     * When no frame has moved yet and the SDK's action is {@code 127}, calls the SDK's private
     * {@code takePacket} on its pending packet once per generation and logs what it returns or
     * throws, to show why the SDK's loop stopped.
     */
    private void probeStalledLoop() {
        Terminal t = terminal;
        if (t == null) return;
        // The probe runs at most once per terminal generation, so a stalled terminal does not
        // re-invoke takePacket every heartbeat.
        if (probedGeneration == terminalGeneration) return;
        try {
            // The probe is attempted only when no frame has moved at all since the counters
            // started. The counters are never reset by a rebuild.
            if (sdkWrites.get() != 0 || sdkReads.get() != 0) return;
            if (!"127".equals(String.valueOf(field(t, "action")))) return;
            // The generation is marked before the call is made, so a probe that throws is not
            // repeated either.
            probedGeneration = terminalGeneration;
            Object frob = field(t, "frobHandler");
            Object packet = field(t, "packet");
            Method take = frob.getClass()
                    .getDeclaredMethod("takePacket", packet.getClass());
            take.setAccessible(true);
            Object taken;
            try {
                taken = take.invoke(frob, packet);
            } catch (InvocationTargetException ite) {
                Throwable c = ite.getCause() != null ? ite.getCause() : ite;
                LogHandler.e("[PolandBrisarexTerminal.probeStalledLoop] the SDK's own state machine throws: "
                        + c.getClass().getName() + ": " + c.getMessage());
                for (int i = 0, n = Math.min(6, c.getStackTrace().length); i < n; i++)
                    LogHandler.e("[PolandBrisarexTerminal.probeStalledLoop]   at " + c.getStackTrace()[i]);
                return;
            }
            LogHandler.e("[PolandBrisarexTerminal.probeStalledLoop] the loop is dead but takePacket returned "
                    + taken + " \u2014 the SDK stopped for another reason. " + sdkInternals());
        } catch (Throwable t2) {
            LogHandler.d("[PolandBrisarexTerminal.probeStalledLoop] could not probe: " + t2);
        }
    }

    /**
     * Logs the Android version and device, and whether {@code List.addLast} exists on this runtime,
     * which payterm4j needs.
     */
    private static void logRuntimeCompatibility() {
        String addLast;
        try {
            List.class.getMethod("addLast", Object.class);
            addLast = "present";
        } catch (NoSuchMethodException e) {
            addLast = "MISSING \u2014 payterm4j cannot work on this device";
        } catch (Throwable t) {
            addLast = "unknown (" + t + ")";
        }
        LogHandler.d("[PolandBrisarexTerminal.logRuntimeCompatibility] Android " + Build.VERSION.RELEASE
                + " (API " + Build.VERSION.SDK_INT + "), device " + Build.MODEL + "/" + Build.DEVICE
                + ", List.addLast " + addLast);
    }

    private void scheduleReconnect() {
        if (shuttingDown || !HardwareSettingHandler.getIsSwipeCardEnabled()) return;
        long delay = reconnectDelayMs;
        // The backoff doubles on each failure and is capped. For example: 5 s, then 10, 20, 30, 30
        // and so on. onConnected resets it to 5 s.
        reconnectDelayMs = Math.min(reconnectDelayMs * 2, RECONNECT_DELAY_MAX_MS);
        LogHandler.d("[PolandBrisarexTerminal.scheduleReconnect] retrying connect in " + delay + "ms");
        scheduler.schedule(() -> {
            // Retries are skipped if the terminal reconnected in the meantime, or if onDestroy ran
            // during the delay.
            if (shuttingDown || terminalConnected) return;
            connectDevice();
        }, delay, TimeUnit.MILLISECONDS);
    }

    private static synchronized void installSdkLogBridge() {
        // The static guard installs the bridge once per process, even if onCreate runs repeatedly.
        if (sdkLogger != null) return;
        RvmLogTap.tap(SDK_LOGGER_NAME, message -> PolandBrisarexTerminal.getInstance().noteSdkTraffic(message));
        sdkLogger = Logger.getLogger(SDK_LOGGER_NAME);
        sdkLogger.setLevel(Level.ALL);
        // The SDK records go only to this handler, not to parent handlers, so they are not logged
        // twice.
        sdkLogger.setUseParentHandlers(false);
        sdkLogger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String loggerName = record.getLoggerName() == null ? "payterm4j"
                        : record.getLoggerName().substring(record.getLoggerName().lastIndexOf('.') + 1);
                // Every SDK log record passes through the traffic counter before it is logged. The
                // refund-on-wire detection depends on this.
                PolandBrisarexTerminal.getInstance().noteSdkTraffic(record.getMessage());
                String message = "[PolandBrisarexTerminal.sdk." + loggerName + "] " + record.getMessage();
                if (record.getLevel().intValue() >= Level.WARNING.intValue()) {
                    LogHandler.e(message + (record.getThrown() == null ? "" : ": " + record.getThrown()));
                } else {
                    LogHandler.d(message);
                }
            }
            @Override
            public void flush() { }
            @Override
            public void close() { }
        });
        // Log one line through each of the SDK's class loggers to confirm the bridge is in place.
        String[] socketLayerLoggers = {
                "pl.brisarex.payterm4j.Terminal",
                "pl.brisarex.payterm4j.TerminalClient",
                "pl.brisarex.payterm4j.SocketClient"
        };
        for (String name : socketLayerLoggers) {
            Logger.getLogger(name).info("log bridge installed");
        }
    }

}
