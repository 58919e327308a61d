package com.caltevex.velrabex.handler.thirdpary;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.caltevex.velrabex.entity.AppInitEntity;
import com.caltevex.velrabex.handler.logic.LogHandler;
import com.caltevex.velrabex.http.out.KeycloakTokenHandler;
import com.caltevex.velrabex.http.out.L88ThrHttpMethods;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLContext;

/**
 * <p>Reconnecting RabbitMQ consumer for the downlink queue named in the configuration.</p>
 * <p>Messages are either an envelope {@code {"id", "event", "payload"}} or a bare body whose event
 * name comes from the message headers, type property or routing key.</p>
 * <p>Authentication uses the Keycloak access token as the broker password, optionally over TLS.
 * Connecting and supervising run on one single-threaded executor. The supervisor reopens the
 * connection whenever it drops and rebuilds it shortly before the token expires.</p>
 * <p>Every delivery is acked manually once handled, and repeats are dropped by event id.
 * Handling failures are reported over REST.</p>
 */
public class ReconnectingRabbitMqClient {

    private static final String TAG = "[RabbitMQ]";

    /**
     * Heartbeats let a half-open connection be detected so isConnected turns false and the
     * supervisor reopens it.
     */
    private static final int HEARTBEAT_SECONDS = 30;
    private static final int CONNECT_TIMEOUT_MS = 15_000;
    private static final long SUPERVISOR_INTERVAL_SECONDS = 30;
    /** Rebuild the connection this long before the Keycloak access token expires. */
    private static final long TOKEN_RENEW_LEAD_MS = 60_000L;
    /** Dedup memory: event ids already handled, so redeliveries aren't re-applied. */
    private static final int RECENT_ID_MEMORY = 128;

    public interface MessageListener {
        void onMessage(String eventName, String data);
    }

    private final AppInitEntity.RabbitMqConfig config;
    private final MessageListener listener;
    /**
     * One thread runs connect, supervise and close in turn, so openConnection and closeQuietly
     * never overlap.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "rabbitmq-downlink");
        t.setDaemon(true);
        return t;
    });
    private final AtomicBoolean closed = new AtomicBoolean(false);
    private final RecentIds handledIds = new RecentIds(RECENT_ID_MEMORY);

    private volatile Connection connection;
    private volatile Channel channel;
    private volatile long connectionTokenExpiryMillis;

    public ReconnectingRabbitMqClient(AppInitEntity.RabbitMqConfig config, MessageListener listener) {
        this.config = config;
        this.listener = listener;
    }

    /** Opens the connection and keeps supervising it (reconnect on drop). Returns immediately. */
    public void connect() {
        // The first open happens at once; after that the supervisor checks every 30s, so a failed
        // attempt is retried no sooner than 30s later.
        executor.execute(this::openConnection);
        executor.scheduleWithFixedDelay(this::superviseConnection, SUPERVISOR_INTERVAL_SECONDS,
                SUPERVISOR_INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    public boolean isConnected() {
        Connection c = connection;
        return c != null && c.isOpen();
    }

    /** Stops reconnecting and closes the connection. One-shot. */
    public void close() {
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        LogHandler.i(TAG + " closing downlink");
        // The close runs on the executor, so it is queued behind any open already in progress and
        // cannot be undone by it.
        executor.execute(this::closeQuietly);
        executor.shutdown();
    }

    private void superviseConnection() {
        if (closed.get()) {
            return;
        }
        if (!isConnected()) {
            LogHandler.w(TAG + " connection is down — reopening");
            openConnection();
            return;
        }
        if (tokenAboutToExpire()) {
            LogHandler.i(TAG + " access token expires soon — rebuilding the connection with a fresh one");
            openConnection();
        }
    }

    private boolean tokenAboutToExpire() {
        long expiry = connectionTokenExpiryMillis;
        // An expiry of 0 means unknown or not connected, which never triggers a rebuild; otherwise
        // the rebuild starts 60s before expiry.
        return expiry > 0 && System.currentTimeMillis() >= expiry - TOKEN_RENEW_LEAD_MS;
    }

    private void openConnection() {
        if (closed.get()) {
            return;
        }
        // Any old connection is torn down first, so a rebuild never leaves two consumers on the
        // queue.
        closeQuietly();
        connectionTokenExpiryMillis = 0;

        if (!KeycloakTokenHandler.getInstance().isActive()) {
            LogHandler.e(TAG + " Keycloak is not active for this machine, but its token is the broker"
                    + " password — the RabbitMQ downlink cannot be used");
            return;
        }
        // A forced refresh gives the new connection a token with its full lifetime, so the
        // supervisor has the longest time before the next rebuild.
        String token = KeycloakTokenHandler.getInstance().forceRefresh();
        if (token == null) {
            LogHandler.e(TAG + " no Keycloak access token — cannot log in to the broker; retrying in "
                    + SUPERVISOR_INTERVAL_SECONDS + "s");
            return;
        }
        // Expiry of the token just refreshed, used by the supervisor to time the rebuild.
        long expiry = KeycloakTokenHandler.getInstance().getTokenExpiryMillis();

        try {
            ConnectionFactory factory = new ConnectionFactory();
            factory.setHost(config.getHost());
            factory.setPort(config.portOrDefault());
            factory.setVirtualHost(config.virtualHostOrDefault());
            // The access token is the password; the username stays empty.
            factory.setUsername("");
            factory.setPassword(token);
            if (config.isTls()) {
                factory.useSslProtocol(SSLContext.getDefault());
                factory.enableHostnameVerification();
            }
            // Reconnection is handled by the supervisor, not by the factory.
            factory.setAutomaticRecoveryEnabled(false);
            factory.setRequestedHeartbeat(HEARTBEAT_SECONDS);
            factory.setConnectionTimeout(CONNECT_TIMEOUT_MS);

            connection = factory.newConnection("rvm-" + config.getQueue());
            channel = connection.createChannel();
            // Prefetch of 1: the broker holds back the next message until this one is acked, so
            // handling is strictly one at a time.
            channel.basicQos(1);
            // autoAck is false, so every path in deliver must ack, or the queue stalls under the
            // prefetch of 1.
            channel.basicConsume(config.getQueue(), false, new DefaultConsumer(channel) {
                @Override
                public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties,
                                           byte[] body) {
                    // The ack goes on the channel that received the delivery, because delivery
                    // tags are only valid on their own channel.
                    deliver(envelope, properties, body, getChannel());
                }
            });
            // The expiry is stored only after consuming has started, so a failed attempt leaves it
            // at 0.
            connectionTokenExpiryMillis = expiry;
            LogHandler.i(TAG + " connected to " + config.getHost() + ":" + config.portOrDefault()
                    + " vhost=" + config.virtualHostOrDefault() + " queue=" + config.getQueue()
                    + " tls=" + config.isTls()
                    + " tokenValidFor=" + Math.max(0, (expiry - System.currentTimeMillis()) / 1000) + "s");
        } catch (Exception e) {
            LogHandler.e(TAG + " could not connect to " + config.getHost() + ":" + config.portOrDefault()
                    + " queue=" + config.getQueue() + " — " + e);
            // Clears any half-built connection or channel so isConnected stays false and the next
            // supervise tick retries.
            closeQuietly();
        }
    }

    /** Runs on the broker client thread: parse, dispatch, then ack exactly once. */
    private void deliver(Envelope envelope, AMQP.BasicProperties properties, byte[] body, Channel ackChannel) {
        // A tag of 0 is sent only when the envelope is missing; that ack is not tied to a real
        // delivery.
        long deliveryTag = envelope == null ? 0 : envelope.getDeliveryTag();
        String raw = body == null ? "" : new String(body, StandardCharsets.UTF_8);
        Incoming incoming = unwrap(raw, eventNameOf(envelope, properties));
        if (incoming.eventName == null) {
            LogHandler.w(TAG + " message without an event name (envelope 'event', header, type or routing key) — dropped: " + raw);
            // A message with no event name is acked rather than left unacked, so it cannot block
            // the prefetch-1 queue.
            ack(ackChannel, deliveryTag);
            return;
        }
        // An envelope without an id skips dedup, so it is handled again on every redelivery.
        if (incoming.id != null && !handledIds.firstTime(incoming.id)) {
            LogHandler.i(TAG + " event=" + incoming.eventName + " id=" + incoming.id
                    + " already handled — dropping the repeat");
            ack(ackChannel, deliveryTag);
            return;
        }
        try {
            LogHandler.d(TAG + " event=" + incoming.eventName + " id=" + incoming.id + " data=" + incoming.data);
            listener.onMessage(incoming.eventName, incoming.data);
        } catch (Exception e) {
            // Report the failure over REST.
            LogHandler.e(TAG + " failed to handle event=" + incoming.eventName + " id=" + incoming.id + " — " + e);
            reportFailure(incoming, e);
        }
        // Acked even when handling failed, so the message is not redelivered.
        ack(ackChannel, deliveryTag);
    }

    /** Best-effort error report over REST. */
    private static void reportFailure(Incoming incoming, Exception e) {
        try {
            // Any exception from the report is caught, so a failing report can never stop the ack
            // that follows.
            L88ThrHttpMethods.getInstance().sendAuditLog("error",
                    TAG + " could not handle event=" + incoming.eventName + " id=" + incoming.id + ": " + e,
                    false);
        } catch (Exception reportError) {
            LogHandler.w(TAG + " could not report the failure over REST: " + reportError.getMessage());
        }
    }

    /** Splits the envelope {@code {"id", "event", "payload"}} into its parts; a string payload is
     *  taken as is, anything else is serialized back to JSON. {@code id} may be absent. Anything
     *  that isn't the envelope is treated as the bare body, with the event name passed in from the
     *  message headers, type property or routing key. */
    static Incoming unwrap(String raw, String envelopeEventName) {
        try {
            JsonElement parsed = JsonParser.parseString(raw);
            if (parsed.isJsonObject()) {
                JsonObject envelope = parsed.getAsJsonObject();
                JsonElement data = envelope.get("payload");
                // An object without a usable payload is not treated as an envelope; the whole raw
                // text is forwarded as the body.
                if (data != null && !data.isJsonNull()) {
                    Long id = envelope.has("id") && envelope.get("id").isJsonPrimitive()
                            ? envelope.get("id").getAsLong() : null;
                    String eventName = envelope.has("event") && envelope.get("event").isJsonPrimitive()
                            ? trimToNull(envelope.get("event").getAsString()) : null;
                    String dataJson = data.isJsonPrimitive() && data.getAsJsonPrimitive().isString()
                            ? data.getAsString() : data.toString();
                    // The event named inside the envelope wins; the header, type or routing-key
                    // name is only a fallback.
                    return new Incoming(id, eventName != null ? eventName : envelopeEventName, dataJson);
                }
            }
        } catch (Exception e) {
            // Not valid JSON: fall through and forward the raw body.
        }
        return new Incoming(null, envelopeEventName, raw);
    }

    private static String eventNameOf(Envelope envelope, AMQP.BasicProperties properties) {
        if (properties != null) {
            Map<String, Object> headers = properties.getHeaders();
            // The precedence is header "event", then the type property, then the routing key; a
            // header that is blank after trimming gives null without trying the others.
            if (headers != null && headers.get("event") != null) {
                return trimToNull(String.valueOf(headers.get("event")));
            }
            String type = trimToNull(properties.getType());
            if (type != null) {
                return type;
            }
        }
        return envelope == null ? null : trimToNull(envelope.getRoutingKey());
    }

    private static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    private void ack(Channel ackChannel, long deliveryTag) {
        try {
            if (ackChannel != null && ackChannel.isOpen()) {
                ackChannel.basicAck(deliveryTag, false);
            }
        } catch (IOException e) {
            LogHandler.w(TAG + " could not ack delivery " + deliveryTag + ": " + e.getMessage());
        }
    }

    private void closeQuietly() {
        // Resetting the expiry stops the supervisor from timing a rebuild against a connection
        // that no longer exists.
        connectionTokenExpiryMillis = 0;
        Channel c = channel;
        channel = null;
        if (c != null) {
            try {
                c.close();
            } catch (Exception ignore) {
            }
        }
        Connection conn = connection;
        connection = null;
        if (conn != null) {
            try {
                // The timeout limits how long a close on a dead connection can hold the single
                // executor thread.
                conn.close(2000);
            } catch (Exception ignore) {
            }
        }
    }

    /** Parsed downlink message: {@code id} may be null. */
    static final class Incoming {
        final Long id;
        final String eventName;
        final String data;

        Incoming(Long id, String eventName, String data) {
            this.id = id;
            this.eventName = eventName;
            this.data = data;
        }
    }

    /** Bounded, thread-safe "already handled" set. Redelivery of a handled message is dropped;
     *  only an id evicted from this window could be handled twice. */
    static final class RecentIds {
        private final int capacity;
        private final LinkedHashMap<Long, Boolean> seen;

        RecentIds(int capacity) {
            this.capacity = capacity;
            // Insertion order, not access order: a repeated id does not refresh its place, so
            // eviction is by first-seen age.
            this.seen = new LinkedHashMap<Long, Boolean>(16, 0.75f, false) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<Long, Boolean> eldest) {
                    // Keeps at most capacity ids; the oldest one is dropped once the set reaches
                    // capacity plus one.
                    return size() > RecentIds.this.capacity;
                }
            };
        }

        /** Records the id; {@code true} when it had never been seen (i.e. returning {@code false}
         *  means "drop this message as a repeat"). */
        synchronized boolean firstTime(long id) {
            // put returns null only for an id not present, so this records the id and checks it in
            // one synchronized step.
            return seen.put(id, Boolean.TRUE) == null;
        }
    }
}
