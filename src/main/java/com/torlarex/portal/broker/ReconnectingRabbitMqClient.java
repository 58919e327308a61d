package com.torlarex.portal.broker;

import com.torlarex.portal.identity.MachineBlockedException;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

/**
 * Holds the one outbound AMQP connection to the broker and keeps it there: connects when a
 * coordinate set appears, rides out failures with an exponential back-off, hands deliveries to
 * the {@link MessageDispatcher} and tells the broker about a renewed credential via
 * {@code update-secret}.
 *
 * <p>The transport is abstracted by {@link BrokerConnector}; the credential comes from a
 * {@link TokenSource}.
 *
 * <p>Design rules:
 * <ul>
 *   <li>One keep-alive decision loop per generation. When no coordinate set is supplied the
 *       connection is closed again; {@link #kick()} starts a new generation that decides
 *       immediately.</li>
 *   <li>The cached credential is used for a new connection unless a previous attempt was
 *       refused, blocked or the connection was lost, in which case a fresh one is requested.
 *       With a live connection a changed credential is pushed onto it ({@code update-secret}).</li>
 *   <li>Network errors back off (2 s → 60 s), login refusals back off longer (60 s → 30 min); the
 *       last error stays in the snapshot and only changed error messages are logged.</li>
 *   <li>Deliveries are handed to {@link MessageDispatcher} and acknowledged (or rejected on an
 *       explicit REJECT verdict) within the callback; an acknowledgement failure is only
 *       logged.</li>
 *   <li>Time is injected (wall clock for timestamps, monotonic clock for back-off) and the
 *       executor may be null, so the class can be driven via {@link #tick()} without a
 *       scheduler.</li>
 * </ul>
 */
public final class ReconnectingRabbitMqClient {

    static final long TICK_MILLIS = 15_000;
    static final long IDLE_TICK_MILLIS = 10_000;
    static final long NET_BACKOFF_START = 2_000;
    static final long NET_BACKOFF_MAX = 60_000;
    /** Login refusals start with a longer back-off than network errors. */
    static final long AUTH_BACKOFF_START = 60_000;
    static final long AUTH_BACKOFF_MAX = 1_800_000;

    public enum State { OFF, CONNECTING, CONNECTED, RETRY_WAIT, BLOCKED }

    /** Coordinates to connect to, together with the credential source to authenticate with. */
    public static final class Link {
        public final BrokerConnector.Target target;
        public final TokenSource tokens;
        /** Opaque identity of the coordinate set: links with an equal owner and target are
         *  treated as unchanged and do not cause a reconnect. */
        public final Object owner;

        public Link(BrokerConnector.Target target, TokenSource tokens, Object owner) {
            this.target = target;
            this.tokens = tokens;
            this.owner = owner;
        }

        boolean sameAs(Link other) {
            return other != null
                    && Objects.equals(owner, other.owner)
                    && target.equals(other.target);
        }
    }

    /**
     * The credential the connection authenticates with. {@link #token()} backs the periodic
     * renewal check and normal connects, {@link #refresh()} a connect after a refusal, a block or
     * a lost connection.
     */
    public interface TokenSource {
        /** Current credential. */
        String token() throws IOException;

        /** A freshly obtained credential. */
        String refresh() throws IOException;
    }

    /** Connection-state snapshot for the status display. */
    public static final class Snapshot {
        public State state;
        public String target;
        /** Wall-clock millis since (re)connect; 0 while not connected. */
        public long connectedSinceMillis;
        /** Wall-clock millis since the connection was lost; 0 while connected. */
        public long disconnectedSinceMillis;
        public String lastError;
        public long lastErrorAtMillis;
        /** Credential renewals pushed onto the live connection (update-secret). */
        public long secretUpdates;
        /** Successful connects (> 1 means it recovered after an interruption). */
        public long connects;
        /**
         * Millis left until the next attempt; 0 while ready to connect and while connected.
         */
        public long nextAttemptInMillis;
        public MessageDispatcher.Stats messages;
    }

    // ---- collaborators ----
    private final Supplier<Link> links;
    private final BrokerConnector connector;
    private final MessageDispatcher dispatcher;
    private final Runnable onAuthRefused;
    private final LongSupplier wallMillis;
    private final LongSupplier elapsedMillis;
    private final ScheduledExecutorService executor;
    private final Consumer<String> log;

    // ---- session (guarded by this) ----
    private final AtomicInteger generation = new AtomicInteger();
    private volatile ScheduledFuture<?> pending;
    private BrokerConnector.Session session;
    private Link sessionLink;
    private String sessionSecret;
    private long backoffMillis;
    /** Request a fresh credential via {@link TokenSource#refresh()} on the next connect (after a
     *  login refusal, a block or a lost connection). */
    private boolean freshTokenNext;

    // ---- state visible to the page (read by status fetches) ----
    private volatile State state = State.OFF;
    private volatile String targetText;
    private volatile long connectedSinceMillis;
    private volatile long disconnectedSinceMillis;
    private volatile String lastError;
    private volatile long lastErrorAtMillis;
    private volatile long connects;
    private volatile long secretUpdates;
    /** Elapsed-millis deadline of the next attempt; 0 = ready now. */
    private volatile long nextAttemptElapsed;

    /**
     * Builds the client.
     *
     * @param links supplies the current coordinates incl. credential source (null = not
     *              deliverable)
     * @param connector AMQP transport to the broker
     * @param onAuthRefused called after a login refusal (may be null)
     * @param wallMillis wall clock for timestamps
     * @param elapsedMillis monotonic clock for back-off bookkeeping
     * @param executor serializes the decision loop — pass null to drive the client manually via
     *         {@link #tick()}
     * @param log receives log lines
     */
    public ReconnectingRabbitMqClient(Supplier<Link> links, BrokerConnector connector,
            MessageDispatcher dispatcher, Runnable onAuthRefused, LongSupplier wallMillis,
            LongSupplier elapsedMillis, ScheduledExecutorService executor, Consumer<String> log) {
        this.links = links;
        this.connector = connector;
        this.dispatcher = dispatcher;
        this.onAuthRefused = onAuthRefused;
        this.wallMillis = wallMillis;
        this.elapsedMillis = elapsedMillis;
        this.executor = executor;
        this.log = log;
    }

    /** Starts the decision loop, or re-decides immediately (a pending back-off is cut short). */
	public void kick() {
        // Bumping the generation first makes every loop still scheduled from an older kick return
        // without acting, so at most one generation keeps rescheduling itself.
        final int current = generation.incrementAndGet();
        final ScheduledExecutorService scheduler = executor;
		if (scheduler == null) {
			// Without an executor nothing is scheduled; the caller drives tick() and the
			// generation counter only marks the kick.
			return; // manual tick() drive
		}
        // Cancelling without interrupting only drops a waiting back-off; a tick already running
        // finishes and is then discarded by the generation check in run().
        ScheduledFuture<?> previous = pending;
        if (previous != null) {
			previous.cancel(false);
        }
        scheduler.execute(() -> run(current));
	}

    /** Current connection state. */
    public State state() {
        return state;
    }

    /** Thread-safe status snapshot. */
    public Snapshot snapshot() {
        Snapshot s = new Snapshot();
        s.state = state;
        s.target = targetText;
        s.connectedSinceMillis = connectedSinceMillis;
        s.disconnectedSinceMillis = disconnectedSinceMillis;
        s.lastError = lastError;
        s.lastErrorAtMillis = lastErrorAtMillis;
        s.secretUpdates = secretUpdates;
        s.connects = connects;
        // Both deadline and clock are elapsed time, so wall-clock jumps do not distort the
        // countdown; a past deadline clamps to 0.
        long wait = nextAttemptElapsed - elapsedMillis.getAsLong();
        s.nextAttemptInMillis = state != State.CONNECTED ? Math.max(0, wait) : 0;
        s.messages = dispatcher.stats();
        return s;
    }

    private void run(int gen) {
        // A stale generation stops here, which ends that loop for good.
        if (gen != generation.get()) {
			return;
        }
        long delay;
		try {
			delay = tick();
		} catch (RuntimeException unexpected) {
			// A bug must not silently end the keep-alive loop
			error("unexpected: " + unexpected);
			// After an unexpected failure the loop retries at the normal tick rate instead of
			// dying.
			delay = TICK_MILLIS;
		}
		// kick() may have started a newer generation while tick() held the lock; rescheduling here
		// would give two loops.
		if (gen != generation.get()) {
			return; // superseded while the tick ran
        }
		// The 100 ms floor keeps a zero or negative delay from turning the loop into a busy spin.
		pending = executor.schedule(() -> run(gen), Math.max(delay, 100),
                TimeUnit.MILLISECONDS);
    }

    /**
     * One keep-alive decision: disconnect when not deliverable, keep credentials fresh, connect
     * when due. Package-private so tests can drive the lifecycle deterministically.
     *
     * @return delay in milliseconds until the next tick is useful
     */
    synchronized long tick() {
        Link link = links.get();
        // No link means nothing may be delivered: any session is closed and all back-off and
        // fresh-credential state is reset, so a link that reappears connects at once with the
        // cached credential.
        if (link == null) {
            if (session != null) {
				closeSession("identity not approved / switched off / nobody listening");
            }
            state = State.OFF;
            targetText = null;
            backoffMillis = 0;
            nextAttemptElapsed = 0;
            freshTokenNext = false;
            return IDLE_TICK_MILLIS;
        }
        targetText = link.target.toString();
        // Coordinate changes bypass the back-off: the old session is closed and the next connect
        // below runs in this same tick.
        if (session != null && !link.sameAs(sessionLink)) {
            // Coordinates changed: reconnect right away
			closeSession("coordinates changed");
            backoffMillis = 0;
            nextAttemptElapsed = 0;
            freshTokenNext = false;
        }

        BrokerConnector.Session live = session;
        // A live session only needs its credential kept current; the connect path is reached only
        // when there is no open session.
        if (live != null && live.isOpen()) {
			return keepSecretFresh(link);
        }
        // A session object that is no longer open died from the outside; lost() sets a back-off
        // deadline, so the check below usually returns instead of reconnecting in this tick.
        if (session != null) {
			lost("connection closed");
        }

        long now = elapsedMillis.getAsLong();
        if (now < nextAttemptElapsed) {
			// Waits are capped at one tick so a changed or removed link is noticed within 15 s
			// even during a 30 min back-off.
			return Math.min(nextAttemptElapsed - now, TICK_MILLIS);
        }
        return connect(link);
    }

    /**
     * Opens a new connection. A fresh credential ({@link TokenSource#refresh()}) is requested
     * after a login refusal, a blocked attempt or a lost connection; otherwise the cached one is
     * used.
     */
    private long connect(Link link) {
        state = State.CONNECTING;

        String token;
        try {
            // refresh() is used only after a refusal, a block or a lost connection; otherwise the
            // cached credential avoids an extra request per connect.
            token = freshTokenNext ? link.tokens.refresh() : link.tokens.token();
        } catch (MachineBlockedException e) {
            return blocked(e);
        } catch (IOException e) {
			return failed("token: " + e.getMessage(), false);
        }
        BrokerConnector.Session opened;
        try {
            opened = connector.open(link.target, "", token, new Listener());
        } catch (BrokerConnector.AuthRefusedException auth) {
			// Set before the callback so the next attempt asks for a new credential even if the
			// callback itself does nothing.
			freshTokenNext = true;
            Runnable recovery = onAuthRefused;
            if (recovery != null) {
				recovery.run();
            }
			// Login refusals use the long back-off: 60 s, 120 s, 240 s … up to 30 min.
			return failed("login refused: " + auth.getMessage(), true);
        } catch (IOException net) {
			return failed("connect: " + net.getMessage(), false);
        }

        // Connected
		session = opened;
		sessionLink = link;
		sessionSecret = token;
		freshTokenNext = false;
        backoffMillis = 0;
        nextAttemptElapsed = 0;
        state = State.CONNECTED;
		connectedSinceMillis = wallMillis.getAsLong();
		disconnectedSinceMillis = 0;
        // connects only counts up, so a value above 1 in the snapshot shows at least one
        // reconnect.
        connects++;
        lastError = null;
        log.accept("[ReconnectingRabbitMqClient.connect] connected to " + link.target);
        return TICK_MILLIS;
    }

    /** Pushes a renewed credential onto a live connection; reconnects on failure. */
    private long keepSecretFresh(Link link) {
        String token;
		try {
            // Only token(), never refresh(), is used here, so the renewal check costs no new
            // credential per tick.
            token = link.tokens.token();
		} catch (MachineBlockedException e) {
            closeSession("machine blocked");
            return blocked(e);
		} catch (IOException e) {
            // A failed renewal check keeps the still-open connection and tries again next tick.
            error("token renewal: " + e.getMessage());
            return TICK_MILLIS;
        }
		// Only a changed credential is pushed; an equal one leaves the connection untouched.
		if (!token.equals(sessionSecret)) {
            try {
                session.updateSecret(token);
				sessionSecret = token;
                secretUpdates++;
                log.accept("[ReconnectingRabbitMqClient.keepSecretFresh] token renewed on the connection (update-secret)");
            } catch (IOException | RuntimeException e) {
                // Reconnect with the cached token on the next attempt
                closeSession("update-secret failed: " + e);
                // The cached credential is still considered valid; it was only the push that
                // failed, so the reconnect does not request a new one.
                freshTokenNext = false;
				return failed("update-secret: " + e.getMessage(), false);
            }
		}
		return TICK_MILLIS;
    }

    private long blocked(MachineBlockedException e) {
        state = State.BLOCKED;
        // The block wait is never shorter than 60 s, whatever retry time the exception carries;
        // the network back-off counter is left unchanged.
        long retry = Math.max(e.retryInMillis(), NET_BACKOFF_MAX);
        nextAttemptElapsed = elapsedMillis.getAsLong() + retry;
        // A blocked attempt asks for a fresh credential next time, since the cached one was issued
        // before the block.
        freshTokenNext = true;
        error("blocked: " + e.getMessage());
        return Math.min(retry, TICK_MILLIS);
    }

	private long failed(String message, boolean authRefused) {
        long start = authRefused ? AUTH_BACKOFF_START : NET_BACKOFF_START;
        long max = authRefused ? AUTH_BACKOFF_MAX : NET_BACKOFF_MAX;
        // Doubling from the start value: network errors wait 2, 4, 8, 16, 32, 60, 60 s …; a
        // counter below the start (0 after success or reset) restarts at the start value.
        backoffMillis = backoffMillis < start ? start : Math.min(backoffMillis * 2, max);
        nextAttemptElapsed = elapsedMillis.getAsLong() + backoffMillis;
        state = State.RETRY_WAIT;
        // Keeps the time of the first failure in a row, so the display shows how long the outage
        // has lasted, not the last attempt.
        if (disconnectedSinceMillis == 0) {
            disconnectedSinceMillis = wallMillis.getAsLong();
        }
        error(message + ", retry in " + backoffMillis / 1000 + " s");
        // The returned delay is capped at one tick; tick() then waits out the remaining deadline
        // in steps.
        return Math.min(backoffMillis, TICK_MILLIS);
    }

    /** The connection died from the outside — back off at least from the network floor. */
    private void lost(String why) {
		session = null;
		sessionLink = null;
		sessionSecret = null;
		// freshTokenNext stays set until a connect succeeds or the link changes or disappears.
		freshTokenNext = true; // after an outside loss the cached credential may be the dead one
        connectedSinceMillis = 0;
		disconnectedSinceMillis = wallMillis.getAsLong();
        state = State.RETRY_WAIT;
		// Only raised to the network floor, never reset, so a connection that keeps dropping right
		// after connects does not retry faster than its current back-off.
		if (backoffMillis < NET_BACKOFF_START) {
            backoffMillis = NET_BACKOFF_START;
        }
        nextAttemptElapsed = elapsedMillis.getAsLong() + backoffMillis;
		error("disconnected: " + why);
    }

    /** Closes our own session; back-off bookkeeping is left to the caller. */
    private void closeSession(String why) {
        BrokerConnector.Session old = session;
        session = null;
        sessionLink = null;
        sessionSecret = null;
        if (old != null) {
            log.accept("[ReconnectingRabbitMqClient.closeSession] closing the connection: " + why);
            old.close();
            connectedSinceMillis = 0;
			disconnectedSinceMillis = wallMillis.getAsLong();
        }
    }

    /** Remembers the error (shown on the status page) and logs only CHANGES. */
    private void error(String message) {
        // Repeated identical errors during a long outage produce one log line; timestamp and
        // message are still updated every time.
        if (!message.equals(lastError)) {
			log.accept("[ReconnectingRabbitMqClient.error] " + message);
        }
		lastError = message;
		lastErrorAtMillis = wallMillis.getAsLong();
    }

    private final class Listener implements BrokerConnector.Listener {
        /**
         * Runs on the connector's delivery thread, outside the client lock.
         */
        @Override public void onDelivery(BrokerConnector.Delivery delivery) {
            MessageDispatcher.Verdict verdict;
            try {
                verdict = dispatcher.dispatch(delivery.body(), delivery.headerEvent(),
                        delivery.messageId());
            } catch (RuntimeException e) {
                // An escaped exception is logged and the message is still acknowledged
                log.accept("[ReconnectingRabbitMqClient.onDelivery] dispatch failed: " + e);
                // A message whose handler throws is acknowledged and not redelivered.
                verdict = MessageDispatcher.Verdict.ACK;
            }
            try {
                // Reject only on an explicit REJECT verdict; everything else is acknowledged
                if (verdict == MessageDispatcher.Verdict.REJECT) {
                    delivery.reject();
                } else {
                    delivery.ack();
                }
            } catch (IOException | RuntimeException e) {
                // The dispatch already ran, so the failure is only logged
                log.accept("[ReconnectingRabbitMqClient.onDelivery] ack failed: " + e.getMessage());
            }
        }

        @Override public void onClosed(String reason, boolean closedLocally) {
            // Local closes come from closeSession(), which already did its bookkeeping.
            if (closedLocally) {
				return;
            }
            log.accept("[ReconnectingRabbitMqClient.onClosed] connection dropped: " + reason);
            synchronized (ReconnectingRabbitMqClient.this) {
                // Checked under the lock because tick() may have already replaced or cleared the
                // session; lost() must only apply to a dead current session.
                if (session != null && !session.isOpen()) {
					lost(reason);
                }
            }
            // kick() runs outside the lock; the new generation's tick applies the back-off set by
            // lost().
            kick(); // decide immediately instead of waiting for the next tick
        }
    }
}
