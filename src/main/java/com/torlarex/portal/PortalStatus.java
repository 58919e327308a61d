/*
 * Sends the machine status to the portal as JSON. report needs the approved API from the enrolled
 * identity and picks a serial number. It sends the map from body() in one post and throws
 * BackendException on an I/O error or a non-OK response. It logs only after the post succeeds.
 * body() adds a server-adjusted timestamp, the mode from mode() and the uptime to the shared
 * status fields.
 */
package com.torlarex.portal;

import com.google.gson.Gson;
import com.torlarex.backend.api.BackendException;
import com.torlarex.backend.api.FaultReport;
import com.torlarex.backend.api.MachineSession;
import com.torlarex.backend.api.MachineStatusReport;
import com.torlarex.backend.api.StatusReporter;
import com.torlarex.portal.identity.Coordinates;
import com.torlarex.portal.identity.EnrolledIdentity;
import com.torlarex.portal.identity.HttpTransport;
import com.torlarex.portal.identity.MachineApi;
import com.torlarex.portal.identity.ServerClock;
import com.torlarex.thirdparty.system.SystemStatusReporter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

/**
 * Posts the machine status to the portal: the status counts plus
 * {@code timestamp} in seconds, {@code mode} and {@code uptimeSeconds}.
 */
final class PortalStatus implements StatusReporter {

    static final String PATH = "/api/v1/recycling/app/status";
    /** Fault code that marks maintenance mode. */
    static final int MAINTENANCE_CODE = 88012;

    static final String MODE_NORMAL = "NORMAL";
    static final String MODE_SELF_CHECK = "SELF_CHECK";
    static final String MODE_FAULT = "FAULT";
    static final String MODE_MAINTENANCE = "MAINTENANCE";

    private static final Gson GSON = new Gson();

    private final EnrolledIdentity identity;
    private final ServerClock clock;
    private final LongSupplier uptimeMillis;
    private final Consumer<String> log;

    PortalStatus(EnrolledIdentity identity, ServerClock clock,
            LongSupplier uptimeMillis, Consumer<String> log) {
        this.identity = identity;
        this.clock = clock;
        this.uptimeMillis = uptimeMillis;
        this.log = log;
    }

    @Override
    public void report(MachineSession session, MachineStatusReport status) throws BackendException {
        MachineApi api = identity.api();
        // A null API means the identity is not approved; the exception text includes its current
        // state.
        if (api == null) {
            throw new BackendException("portal: machine identity not approved (" + identity.state() + ")");
        }
        Coordinates coordinates = identity.coordinates();
        // The session's serial number wins. The enrolled coordinates are the fallback, and the
        // serial stays null when neither is present.
        String serial = session != null && session.serialNumber != null
                ? session.serialNumber
                : coordinates == null ? null : coordinates.serialNumber;
        String body = GSON.toJson(body(status, serial));
        HttpTransport.Response response;
        try {
            /* Sent without retry. */
            response = api.post(PATH, body.getBytes(StandardCharsets.UTF_8), false);
        } catch (IOException e) {
            throw new BackendException("portal: status " + e.getMessage(), e);
        }
        // A non-OK response still ends the call with an exception, so the success log below is
        // skipped.
        if (!response.ok()) {
            throw new BackendException("portal: status HTTP " + response.code);
        }
        // The payload is logged in full, with the mode recomputed from the same status.
        log.accept("[PortalStatus.report] status=" + status.availability + " mode=" + mode(status)
                + " rvm=" + status.phase + " faults=" + status.faults.size() + " payload=" + body);
    }

    /**
     * The body: {@link SystemStatusReporter#of}'s fields plus the server-adjusted
     * {@code timestamp}, {@code mode} and {@code uptimeSeconds}.
     */
    Map<String, Object> body(MachineStatusReport status, String serial) {
        Map<String, Object> body = new LinkedHashMap<>(SystemStatusReporter.of(status, serial));
        // The server offset applies only once the clock is synced. For example, status.timestamp
        // 1_700_000_000_500 with offset 2_000 gives 1_700_000_002_500, and integer division sends
        // 1_700_000_002 seconds.
        long offset = clock.isSynced() ? clock.offsetMillis() : 0L;
        body.put("timestamp", (status.timestamp + offset) / 1000L);
        body.put("mode", mode(status));
        // Uptime is truncated, not rounded: 5_999 ms becomes 5.
        body.put("uptimeSeconds", uptimeMillis.getAsLong() / 1000L);
        return body;
    }

    /** maintenance (88012) > fault > self-check (not accepting) > normal. */
    static String mode(MachineStatusReport status) {
        // A maintenance code anywhere in the list wins, even when other faults sit before it.
        for (FaultReport fault : status.faults) {
            if (fault.code == MAINTENANCE_CODE) {
                return MODE_MAINTENANCE;
            }
        }
        if (!status.faults.isEmpty()) {
            return MODE_FAULT;
        }
        // This is reached only with an empty fault list, so a NOT_ACCEPTING machine with faults
        // reports FAULT.
        if (status.availability == MachineStatusReport.Availability.NOT_ACCEPTING) {
            return MODE_SELF_CHECK;
        }
        return MODE_NORMAL;
    }
}
