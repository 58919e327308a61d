package com.torlarex.portal;

import android.content.Context;
import android.os.SystemClock;

import com.torlarex.backend.api.CommandChannel;
import com.torlarex.backend.api.MachineSession;
import com.torlarex.portal.broker.AmqpConnector;
import com.torlarex.portal.broker.BrokerConnector;
import com.torlarex.portal.broker.MessageDispatcher;
import com.torlarex.portal.broker.ReconnectingRabbitMqClient;
import com.torlarex.portal.broker.SeenMessages;
import com.torlarex.portal.identity.AndroidEnrolment;
import com.torlarex.portal.identity.Coordinates;
import com.torlarex.portal.identity.EnrolledIdentity;
import com.torlarex.portal.identity.ServerClock;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The assembled Portal backend: enrolment, the broker connection and the DM codes, all sharing one machine identity.
 */
final class PortalBackend {

    private final PortalSettings settings;
    private final Consumer<String> log;
    private final ServerClock clock;
    private final EnrolledIdentity identity;
    private final MessageDispatcher dispatcher;
    private final ReconnectingRabbitMqClient broker;
    private final PortalDm dm;

    private volatile CommandChannel.Listener listener;
    private volatile String deviceCode;
    private volatile String appVersion;
    private volatile boolean started;

    /**
     * One instance ties the enrolment, broker and DM codes to a single identity; device code and
     * app version are read through suppliers, so later values from attach reach all three without
     * rebuilding them.
     */
    PortalBackend(Context context, PortalSettings settings, Supplier<String> controllerId, Consumer<String> log) {
        Context app = context.getApplicationContext();
        this.settings = settings;
        this.log = log;
        clock = AndroidEnrolment.clock();
        identity = AndroidEnrolment.create(app, settings, clock, () -> deviceCode, controllerId, () -> appVersion, log);

        File dir = new File(app.getFilesDir(), PortalSettings.FILE);
        // The seen-message record lives beside the DM files in the settings-named folder under the
        // app's files directory.
        dispatcher = new MessageDispatcher(
                new SeenMessages(new File(dir, "seen-messages.txt"), System::currentTimeMillis, log),
                System::currentTimeMillis, log);
        // The handlers read the listener on each delivery, so a later listen call takes effect
        // without registering again.
        PortalCommandChannel.register(dispatcher, () -> listener, log);
        // One low-priority daemon thread carries all broker work, so reconnects run one at a time
        // and never keep the process alive.
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "portal-broker");
            thread.setDaemon(true);
            thread.setPriority(Thread.MIN_PRIORITY);
            return thread;
        });
        // The link is worked out again on each call, so settings, listener and identity changes
        // are picked up on the next kick.
        Supplier<ReconnectingRabbitMqClient.Link> brokerLink = this::brokerLink;
        // The connection name is device code and app version, which read as "null" until attach
        // has set them.
        broker = new ReconnectingRabbitMqClient(brokerLink, new AmqpConnector(() -> deviceCode + " " + appVersion),
                dispatcher, identity::kick, System::currentTimeMillis, SystemClock::elapsedRealtime, scheduler, log);
        // DM codes treat a connected broker as the sign of being online.
        dm = new PortalDm(dir, identity, clock, settings::enabled,
                () -> deviceCode, () -> appVersion,
                () -> broker.state() == ReconnectingRabbitMqClient.State.CONNECTED, log);
        dm.register(dispatcher);
    }

    /** Starts the enrolment, the broker connection and the DM codes. Only the first call has an effect. */
    synchronized void start() {
        // Guarded by the monitor, so concurrent callers start the parts once.
        if (started) {
            return;
        }
        started = true;
        log.accept("[PortalBackend.start] portal backend enabled=" + settings.enabled()
                + " env=" + settings.environmentLabel() + " at " + settings.enrolmentBaseUrl());
        identity.kick();
        broker.kick();
        dm.start();
    }

    /**
     * Takes the device code (serial number) and app version from the live session, and starts the backend.
     */
    void attach(MachineSession session) {
        String serial = session == null ? null : session.serialNumber;
        String version = session != null && session.identity != null ? session.identity.appVersion : null;
        // A null serial never counts as a change and never clears a known device code; the same
        // goes for a null version.
        boolean identityChanged = serial != null && !serial.equals(deviceCode);
        if (serial != null) {
            deviceCode = serial;
        }
        if (version != null) {
            appVersion = version;
        }
        // Start comes before the re-kick, so a first attach does not wake the identity twice for
        // nothing.
        start();
        if (identityChanged) {
            // The device code changed: have the identity check its enrolment again.
            identity.kick();
        }
    }

    /** Sets (or clears, with null) the command listener and relinks the broker. */
    void listen(CommandChannel.Listener listener) {
        // Clearing the listener makes the next link resolve to null, which takes the broker down
        // rather than dropping commands later.
        this.listener = listener;
        broker.kick();
    }

    /** Wakes the identity and re-resolves the broker link. */
    void kick() {
        identity.kick();
        broker.kick();
    }

    EnrolledIdentity identity() {
        return identity;
    }

    ServerClock clock() {
        return clock;
    }

    ReconnectingRabbitMqClient broker() {
        return broker;
    }

    PortalDm dm() {
        return dm;
    }

    /**
     * The broker link as the identity's coordinates stand. Null while the portal backend is switched off, nobody listens,
     * the identity is not approved, or the coordinates carry no broker host or queue.
     */
    private ReconnectingRabbitMqClient.Link brokerLink() {
        // Any one of these makes the link null; a null link keeps the broker disconnected.
        if (!settings.enabled() || listener == null || !identity.approved()) {
            return null;
        }
        Coordinates coordinates = identity.coordinates();
        if (coordinates == null || coordinates.broker == null || empty(coordinates.broker.host)
                || empty(coordinates.broker.queue)) {
            return null;
        }
        Coordinates.Broker broker = coordinates.broker;
        // Port 0 or below picks the AMQP default: 5671 with TLS, 5672 without.
        int port = broker.port > 0 ? broker.port : broker.tls ? 5671 : 5672;
        // An empty or missing virtual host becomes the broker root "/".
        String virtualHost = empty(broker.virtualHost) ? "/" : broker.virtualHost;
        BrokerConnector.Target target = new BrokerConnector.Target(broker.host, port, virtualHost, broker.tls, broker.queue);

        // Tokens are fetched through the identity on each call, so a link never holds a stale
        // token.
        ReconnectingRabbitMqClient.TokenSource tokens = new ReconnectingRabbitMqClient.TokenSource() {
            @Override
            public String token() throws IOException {
                return identity.token();
            }

            @Override
            public String refresh() throws IOException {
                return identity.refreshToken();
            }
        };
        // A change of thumbprint, client id or token URL makes a different link.
        String linkId = identity.snapshot().thumbprint + "|" + coordinates.clientId + "|" + coordinates.tokenUrl;
        return new ReconnectingRabbitMqClient.Link(target, tokens, linkId);
    }

    private static boolean empty(String value) {
        return value == null || value.isEmpty();
    }
}
