/*
 * Exposes the portal backend to the registry under one key and builds its facets from one shared
 * PortalBackend. That instance is created lazily by whichever of start, identity, settingsChanged
 * or create runs first, and every later call reuses it. create refuses while the stored switch is
 * off, attaches the session to the shared backend, and wraps a broker command channel, an HTTP
 * result sink, a status reporter, the DM code check and a plain download source into one Backend.
 */
package com.torlarex.portal;

import android.content.Context;
import android.os.SystemClock;

import com.torlarex.backend.api.Backend;
import com.torlarex.backend.api.BackendException;
import com.torlarex.backend.api.BackendProvider;
import com.torlarex.backend.api.CommandChannel;
import com.torlarex.backend.api.CommandResultSink;
import com.torlarex.backend.api.DmCodeCheck;
import com.torlarex.backend.api.MachineConfig;
import com.torlarex.backend.api.MachineSession;
import com.torlarex.backend.api.SoftwareSource;
import com.torlarex.backend.api.StatusReporter;
import com.torlarex.backend.cloud.Downloads;
import com.torlarex.portal.identity.EnrolledIdentity;

import java.io.File;
import java.util.Collections;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The portal backend: commands arrive over the device broker, results and status go back over HTTP — facets of one
 * shared {@link PortalBackend}.
 */
public final class PortalBackendProvider implements BackendProvider {

    /** The portal backend's registry key. */
    public static final String KEY = "portal";

    private final Context context;
    private final PortalSettings settings;
    private final Supplier<String> controllerId;
    private final Consumer<String> log;
    private PortalBackend portal;

    /**
     * @param testBuild     whether this is a test build, which decides the environment a fresh unit talks to
     * @param controllerId  supplies the controller id for the enrolment
     * @param log           diagnostics sink
     */
    public PortalBackendProvider(Context context, BooleanSupplier testBuild, Supplier<String> controllerId,
            Consumer<String> log) {
        this.context = context.getApplicationContext();
        this.settings = PortalSettings.of(this.context, testBuild);
        this.controllerId = controllerId;
        this.log = log;
    }

    @Override
    public String key() {
        return KEY;
    }

    /** The user-configurable half: whether the backend is on, and where it points. */
    public PortalSettings settings() {
        return settings;
    }

    public boolean enabled() {
        return settings.enabled();
    }

    /** Starts the enrolment and the broker connection. */
    public void start() {
        portal().start();
    }

    public EnrolledIdentity identity() {
        return portal().identity();
    }

    /** Relinks after a settings change. */
    public void settingsChanged() {
        portal().kick();
    }

    /**
     * Synchronized so that concurrent first calls build only one PortalBackend, which means every
     * facet and every Backend returned by create shares one identity, broker and clock.
     */
    private synchronized PortalBackend portal() {
        if (portal == null) {
            portal = new PortalBackend(context, settings, controllerId, log);
        }
        return portal;
    }

    @Override
    public Backend create(MachineSession session, MachineConfig config) throws BackendException {
        // The switch is read from the store on every call, so a backend switched off after
        // construction refuses new sessions, though an already built PortalBackend is not stopped
        // here.
        if (!settings.enabled()) {
            throw new BackendException("the portal backend is switched off on this machine");
        }
        PortalBackend portal = portal();
        // attach records the session's serial number and app version and starts the backend on its
        // first call; a changed serial number makes the identity check its enrolment again.
        portal.attach(session);
        CommandChannel channel = new PortalCommandChannel(portal, log);
        CommandResultSink results = new PortalCommandResults(portal.identity(), portal.clock(), log);
        StatusReporter status = new PortalStatus(portal.identity(), portal.clock(), SystemClock::elapsedRealtime, log);
        DmCodeCheck dmCodes = portal.dm().codes();
        // Both download paths pass an empty header map, so software files are fetched with no
        // extra request headers from this backend.
        SoftwareSource software = new SoftwareSource() {
            @Override
            public void download(MachineSession session, String url, File destination) throws BackendException {
                Downloads.to(url, Collections.emptyMap(), destination);
            }

            @Override
            public void resume(MachineSession session, String url, File destination, Progress progress)
                    throws BackendException {
                Downloads.resume(url, Collections.emptyMap(), destination, progress);
            }
        };
        return new Backend() {
            @Override
            public String key() {
                return KEY;
            }

            @Override
            public CommandChannel commands() {
                return channel;
            }

            @Override
            public CommandResultSink commandResults() {
                return results;
            }

            @Override
            public SoftwareSource software() {
                return software;
            }

            @Override
            public StatusReporter status() {
                return status;
            }

            @Override
            public DmCodeCheck dmCodes() {
                return dmCodes;
            }

            @Override
            public void reload() {
                // reload only wakes the identity and relinks the broker; the facets captured above
                // stay the same objects.
                portal.kick();
            }
        };
    }
}
