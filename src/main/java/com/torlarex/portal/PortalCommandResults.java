package com.torlarex.portal;

import com.google.gson.Gson;
import com.torlarex.backend.api.BackendException;
import com.torlarex.backend.api.CommandResult;
import com.torlarex.backend.api.CommandResultSink;
import com.torlarex.backend.api.MachineSession;
import com.torlarex.portal.identity.EnrolledIdentity;
import com.torlarex.portal.identity.HttpTransport;
import com.torlarex.portal.identity.MachineApi;
import com.torlarex.portal.identity.ServerClock;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Reports each command result over HTTP to the portal's per-command result endpoint.
 *
 * <p>The body is a copy of the result: state, timestamp, detail, installed version and download progress.
 */
final class PortalCommandResults implements CommandResultSink {

    /** The per-command endpoint: {@code POST /api/v1/machine/commands/{commandId}/result}. */
    static final String PATH = "/api/v1/machine/commands/";

    private static final Gson GSON = new Gson();

    private final EnrolledIdentity identity;
    private final ServerClock clock;
    private final Consumer<String> log;

    PortalCommandResults(EnrolledIdentity identity, ServerClock clock, Consumer<String> log) {
        this.identity = identity;
        this.clock = clock;
        this.log = log;
    }

    @Override
    public boolean report(MachineSession session, String commandId, CommandResult result) throws BackendException {
        // Returning false tells the caller this result is settled and never sent.
        if (!isUuid(commandId)) {
            // Without a portal command id there is no endpoint to report to.
            log.accept("[PortalCommandResults.report] " + result + " for " + commandId
                    + " — no portal command id, not reported");
            return false;
        }
        MachineApi api = identity.api();
        if (api == null) {
            // An unapproved identity throws, so the caller may try again once approved.
            throw new BackendException("portal: machine identity not approved (" + identity.state() + ")");
        }
        HttpTransport.Response response;
        try {
            response = api.post(PATH + commandId + "/result", body(result), false);
        } catch (IOException e) {
            throw new BackendException("portal: command result " + commandId + " " + result.state + ": "
                    + e.getMessage(), e);
        }
        if (response.ok()) {
            log.accept("[PortalCommandResults.report] " + commandId + " " + result + " reported");
            return true;
        }
        // Any other non-2xx code, such as 5xx or 401, throws so it can be retried.
        if (response.code == 404 || response.code == 403 || response.code == 400) {
            // These refusals are final; retrying would not change them.
            log.accept("[PortalCommandResults.report] " + commandId + " " + result.state + " refused, HTTP "
                    + response.code + " — dropped: " + shorten(response.body));
            return false;
        }
        throw new BackendException("portal: command result " + commandId + " " + result.state + ": HTTP " + response.code);
    }

    /** The result body, exactly as sent. The timestamp is corrected to the server's time when one has been learned. */
    byte[] body(CommandResult result) {
        CommandResult sent = copy(result);
        // Example: with an offset of +1500 ms, "2024-01-01T00:00:00Z" is sent as
        // "2024-01-01T00:00:01.500Z"; offset 0 or no sync leaves it as is.
        if (sent.at != null && clock.isSynced() && clock.offsetMillis() != 0) {
            try {
                sent.at = Instant.parse(sent.at).plusMillis(clock.offsetMillis()).toString();
            } catch (RuntimeException e) {
                // An unparseable timestamp is sent unchanged.
            }
        }
        return GSON.toJson(sent).getBytes(StandardCharsets.UTF_8);
    }

    /** Copies the fields that are sent. */
    private static CommandResult copy(CommandResult result) {
        // Copying keeps the caller's result unchanged by the timestamp shift and sends only these
        // fields.
        CommandResult sent = new CommandResult();
        sent.state = result.state;
        sent.at = result.at;
        sent.detail = result.detail;
        sent.installedVersionName = result.installedVersionName;
        sent.installedVersionCode = result.installedVersionCode;
        sent.downloadedBytes = result.downloadedBytes;
        sent.totalBytes = result.totalBytes;
        return sent;
    }

    /** Whether the value is a 36-character UUID, the shape of a portal command id; anything else has no route back. */
    static boolean isUuid(String value) {
        // The length check catches short forms that UUID.fromString would still take, such as
        // "1-1-1-1-1".
        if (value == null || value.length() != 36) {
            return false;
        }
        try {
            UUID.fromString(value);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static String shorten(String body) {
        String text = body == null ? "" : body;
        // Refusal bodies are cut to 200 characters plus an ellipsis for the log.
        return text.length() <= 200 ? text : text.substring(0, 200) + "…";
    }
}
