package com.torlarex.portal.broker;

import java.io.IOException;
import java.util.Arrays;

/**
 * The broker client behind the AMQP leg, with no client-library types in it.
 */
public interface BrokerConnector {

    /** Broker coordinates. */
    final class Target {

        public final String host;
        public final int port;
        public final String virtualHost;
        public final boolean tls;
        public final String queue;

        public Target(String host, int port, String virtualHost, boolean tls, String queue) {
            this.host = host;
            this.port = port;
            this.virtualHost = virtualHost;
            this.tls = tls;
            this.queue = queue;
        }

        @Override
        public boolean equals(Object other) {
            // Two targets are equal when all five fields match, nulls included; hashCode hashes
            // the same fields so targets work as map keys.
            if (!(other instanceof Target)) {
                return false;
            }
            Target that = (Target) other;
            return port == that.port
                    && tls == that.tls
                    && eq(host, that.host)
                    && eq(virtualHost, that.virtualHost)
                    && eq(queue, that.queue);
        }

        @Override
        public int hashCode() {
            // Port and tls are boxed into the array, so the hash stays consistent with equals.
            return Arrays.hashCode(new Object[] {host, port, virtualHost, tls, queue});
        }

        @Override
        public String toString() {
            return host + ":" + port + " vhost=" + virtualHost + " queue=" + queue + " tls=" + tls;
        }

        private static boolean eq(Object a, Object b) {
            return a == null ? b == null : a.equals(b);
        }
    }

    /** One received message. */
    interface Delivery {
        byte[] body();

        /** The {@code event} header, or null. */
        String headerEvent();

        /** The {@code message_id} property, or null. */
        String messageId();

        /** Acknowledge the message. */
        void ack() throws IOException;

        /** Reject the message (requeue=false). */
        void reject() throws IOException;
    }

    /** Push callbacks. */
    interface Listener {
        /**
         * Called on the client's delivery thread; each delivery must be acked or rejected exactly
         * once.
         */
        void onDelivery(Delivery delivery);

        /** The session ended; {@code initiatedByApplication} is true when
         * this side closed it. */
        void onClosed(String reason, boolean initiatedByApplication);
    }

    /** One open session. */
    interface Session {

        /** True while the session is alive. */
        boolean isOpen();

        /** Change the broker password on the open connection. Throws on
         * failure or refusal, in which case the old password stays in use. */
        void updateSecret(String newPassword) throws IOException;

        /** Quiet teardown. */
        void close();
    }

    /** Opens one session and starts consuming. Throws
     * {@link AuthRefusedException} when the broker refuses the login, or
     * another {@link IOException} on a connect failure. */
    Session open(Target target, String clientId, String password, Listener listener) throws IOException;

    /** Thrown by {@link #open} when the broker refused the credentials. */
    final class AuthRefusedException extends IOException {
        /**
         * Extends IOException so callers can catch all connect failures together and still single
         * out refusals.
         */
        public AuthRefusedException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
