package com.torlarex.portal.broker;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.Method;
import com.rabbitmq.client.PossibleAuthenticationFailureException;
import com.rabbitmq.client.ShutdownSignalException;
import com.rabbitmq.client.impl.CredentialsProvider;
import com.rabbitmq.client.impl.CredentialsRefreshService;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

import javax.net.ssl.SSLContext;

/**
 * AMQP client on the RabbitMQ Java client: {@code basicQos(1)},
 * {@code basicConsume} and per-delivery {@code basicAck}.
 *
 * <p>No automatic recovery: a closed connection is reported through
 * {@link BrokerConnector.Listener#onClosed} and reconnecting is the caller's job.
 */
public final class AmqpConnector implements BrokerConnector {

    static final int HEARTBEAT_SECONDS = 30;

    static final int CONNECT_TIMEOUT_MILLIS = 10_000;

    /** Supplies the connection name. */
    private final Supplier<String> connectionName;

    public AmqpConnector(Supplier<String> connectionName) {
        this.connectionName = connectionName;
    }

    @Override
    public Session open(Target target, String clientId, String initialPassword, Listener listener)
            throws IOException {

        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost(target.host);
        factory.setPort(target.port);
        factory.setVirtualHost(target.virtualHost);
        /* clientId is the broker login; the password sits in a switchable
         * provider so an open connection can take a new secret
         * (see SwitchablePassword / ManualRefresh). */
        SwitchablePassword credentials = new SwitchablePassword(clientId, initialPassword);
        ManualRefresh refresh = new ManualRefresh();
        factory.setCredentialsProvider(credentials);
        factory.setCredentialsRefreshService(refresh);
        if (target.tls) {
            try {
                factory.useSslProtocol(SSLContext.getDefault());
            } catch (NoSuchAlgorithmException e) {
                throw new IOException("TLS not available: " + e.getMessage(), e);
            }
            /* Default trust chain plus host name verification. */
            factory.enableHostnameVerification();
        }
        /* Recovery is left to the caller, which learns of closes via onClosed. */
        factory.setAutomaticRecoveryEnabled(false);
        factory.setTopologyRecoveryEnabled(false);
        factory.setRequestedHeartbeat(HEARTBEAT_SECONDS);
        factory.setConnectionTimeout(CONNECT_TIMEOUT_MILLIS);

        Connection connection;
        try {
            // The connection name is fetched per open, so each session can carry a fresh name.
            connection = factory.newConnection(connectionName.get());
        } catch (PossibleAuthenticationFailureException e) {
            throw new AuthRefusedException("login refused: " + e.getMessage(), e);
        } catch (TimeoutException e) {
            throw new IOException("connect timeout: " + e.getMessage(), e);
        } catch (IOException e) {
            // Handshake failures arrive wrapped; classify digs out the broker's reply to spot a
            // refusal.
            throw classify(e);
        }
        try {
            Channel channel = connection.createChannel();
            /* One unacked message in flight at a time. */
            channel.basicQos(1);
            // autoAck is false: each delivery stays unacked until its Delivery is acked or
            // rejected, and with qos 1 no next message arrives before that.
            channel.basicConsume(
                    target.queue,
                    false,
                    new DefaultConsumer(channel) {
                        @Override
                        public void handleDelivery(String consumerTag, Envelope envelope,
                                AMQP.BasicProperties properties, byte[] body) {
                            // Deliveries run on the client's consumer thread; the listener must
                            // settle each one or the channel stalls under qos 1.
                            listener.onDelivery(new AmqpDelivery(
                                    getChannel(), envelope.getDeliveryTag(), properties, body));
                        }

                        @Override
                        public void handleCancel(String consumerTag) {
                            /* The broker cancelled the consumer; close the
                             * connection so the listener is told. */
                            try {
                                // Closing fires the shutdown listener, which turns the cancel into
                                // an onClosed callback.
                                connection.close(2000);
                            } catch (IOException | RuntimeException ignored) {
                                /* teardown — already gone */
                            }
                        }
                    });
            // Registered only after consuming starts; a failure before here is reported by the
            // thrown exception, not onClosed.
            connection.addShutdownListener(e -> listener.onClosed(describe(e), e.isInitiatedByApplication()));
        } catch (IOException | RuntimeException e) {
            /* The connection opened but the channel or consumer did not;
             * close it before rethrowing. */
            try {
                connection.close(2000);
            } catch (IOException | RuntimeException ignored) {
                /* teardown — nothing left to protect */
            }
            // Non-IO failures are wrapped so open only ever throws IOException.
            throw e instanceof IOException ? classify((IOException) e) : new IOException(e.toString(), e);
        }

        return new AmqpSession(connection, credentials, refresh);
    }

    /** Human text for a shutdown: the broker's reply code and text, or the cause. */
    static String describe(ShutdownSignalException e) {
        Method reason = e.getReason();
        if (reason instanceof AMQP.Connection.Close) {
            AMQP.Connection.Close close = (AMQP.Connection.Close) reason;
            return close.getReplyCode() + " " + close.getReplyText();
        }
        if (reason instanceof AMQP.Channel.Close) {
            AMQP.Channel.Close close = (AMQP.Channel.Close) reason;
            return "channel " + close.getReplyCode() + " " + close.getReplyText();
        }
        Throwable cause = e.getCause();
        // With no broker reply, the cause or message explains the close; String.valueOf guards a
        // null message.
        return cause != null ? cause.toString() : String.valueOf(e.getMessage());
    }

    /** Walk the cause chain: the client wraps connect-handshake shutdowns. */
    private static IOException classify(IOException e) {
        Throwable cause = e;
        while (cause != null) {
            if (cause instanceof ShutdownSignalException) {
                String description = describe((ShutdownSignalException) cause);
                // A reply text or code mentioning ACCESS_REFUSED or 403 is treated as a login
                // refusal; anything else stays a plain IOException.
                if (description.contains("ACCESS_REFUSED") || description.contains("403")) {
                    return new AuthRefusedException(description, e);
                }
                return new IOException(description, e);
            }
            cause = cause.getCause();
        }
        return e;
    }

    /**
     * Username fixed, password settable — so {@link Session#updateSecret} can
     * roll the broker password on a live connection.
     */
    static final class SwitchablePassword implements CredentialsProvider {

        private final String username;
        /**
         * Volatile so the client's threads see a password set by updateSecret.
         */
        volatile String password;

        SwitchablePassword(String username, String password) {
            this.username = username;
            this.password = password;
        }

        @Override
        public String getUsername() {
            return username;
        }

        @Override
        public String getPassword() {
            return password;
        }

        @Override
        public Duration getTimeBeforeExpiration() {
            // Fixed value; expiry checks are disabled by ManualRefresh, so it never triggers a
            // refresh.
            return Duration.ofMinutes(5);
        }
    }

    /**
     * The bridge behind {@link Session#updateSecret}: registering hands us
     * the client's refresh action, which we invoke ourselves to make the
     * client re-read the {@link SwitchablePassword}.
     */
    static final class ManualRefresh implements CredentialsRefreshService {

        volatile Callable<Boolean> action;

        @Override
        public String register(CredentialsProvider provider, Callable<Boolean> refreshAction) {
            // Only the latest registered action is kept; unregister clears it, which makes
            // updateSecret fail.
            this.action = refreshAction;
            return "manual";
        }

        @Override
        public void unregister(CredentialsProvider provider, String registration) {
            this.action = null;
        }

        /** Never self-schedules; refreshes only happen on request. */
        @Override
        public boolean isApproachingExpiration(Duration timeBeforeExpiration) {
            return false;
        }
    }

    /** An open connection with its credentials and refresh hook. */
    private static final class AmqpSession implements Session {

        private final Connection connection;
        private final SwitchablePassword credentials;
        private final ManualRefresh refresh;

        AmqpSession(Connection connection, SwitchablePassword credentials, ManualRefresh refresh) {
            this.connection = connection;
            this.credentials = credentials;
            this.refresh = refresh;
        }

        @Override
        public boolean isOpen() {
            return connection.isOpen();
        }

        @Override
        public void updateSecret(String newPassword) throws IOException {
            Callable<Boolean> current = refresh.action;
            if (current == null) {
                throw new IOException("update-secret not available on this connection");
            }
            String previous = credentials.password;
            // The new password must be in place before the refresh action runs, since the client
            // reads it from the provider.
            credentials.password = newPassword;
            boolean accepted;
            try {
                accepted = Boolean.TRUE.equals(current.call());
            } catch (IOException e) {
                // Every failure path restores the previous password, so the provider matches what
                // the broker still accepts.
                credentials.password = previous;
                throw e;
            } catch (Exception e) {
                credentials.password = previous;
                throw new IOException("update-secret: " + e, e);
            }
            // A false result means the broker refused the new secret; the old one is put back
            // before throwing.
            if (!accepted) {
                credentials.password = previous;
                throw new IOException("update-secret refused, connection closed");
            }
        }

        @Override
        public void close() {
            try {
                // Waits up to 2000 ms; close errors are swallowed since the session is being
                // discarded.
                connection.close(2000);
            } catch (IOException | RuntimeException ignored) {
                /* teardown */
            }
        }
    }

    /** One delivery, settled individually by {@code basicAck}/{@code basicNack}. */
    private static final class AmqpDelivery implements Delivery {

        private final Channel channel;
        private final long tag;
        private final AMQP.BasicProperties properties;
        private final byte[] body;

        AmqpDelivery(Channel channel, long tag, AMQP.BasicProperties properties, byte[] body) {
            this.channel = channel;
            this.tag = tag;
            this.properties = properties;
            this.body = body;
        }

        @Override
        public byte[] body() {
            return body;
        }

        @Override
        public String headerEvent() {
            Map<String, Object> headers = properties == null ? null : properties.getHeaders();
            Object event = headers == null ? null : headers.get("event");
            return event == null ? null : event.toString();
        }

        @Override
        public String messageId() {
            return properties == null ? null : properties.getMessageId();
        }

        @Override
        public void ack() throws IOException {
            // multiple=false settles only this delivery, not earlier unacked tags.
            channel.basicAck(tag, false);
        }

        @Override
        public void reject() throws IOException {
            /* requeue=false: the message is dropped. */
            channel.basicNack(tag, false, false);
        }
    }
}
