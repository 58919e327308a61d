package com.torlarex.portal;

import com.google.gson.JsonElement;
import com.torlarex.backend.api.CommandChannel;
import com.torlarex.backend.api.MachineCommand;
import com.torlarex.backend.api.MachineSession;
import com.torlarex.portal.broker.MachineMessage;
import com.torlarex.portal.broker.MessageDispatcher;
import com.torlarex.thirdparty.system.SystemCommands;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The command channel is the device broker's delivery callback: it receives the event-named {@code MachineMessage} and
 * hands the kernel a {@code MachineCommand} parsed by {@link SystemCommands}.
 */
final class PortalCommandChannel implements CommandChannel {

    /** The broker event names that are turned into machine commands. */
    static final Set<String> EVENTS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "COMMAND",
            "REMOTEMANAGEMENT",
            "UPDATEDEVICESTATUS",
            "SIMPLEPRINTOUT",
            "PRINTOUTDIALOG",
            "PRINTDIALOG")));

    private final PortalBackend portal;
    private final Consumer<String> log;

    PortalCommandChannel(PortalBackend portal, Consumer<String> log) {
        this.portal = portal;
        this.log = log;
    }

    /**
     * Registers the device-broker event handlers, which turn each message into a {@link MachineCommand} for the kernel.
     *
     * @param listener the live kernel listener, or null before one is wanted — a command that lands then is dropped loudly
     *                 rather than queued
     */
    static void register(MessageDispatcher dispatcher, Supplier<CommandChannel.Listener> listener, Consumer<String> log) {
        for (String event : EVENTS) {
            // Each event name gets its own handler; all of them share the same mapping and
            // listener lookup.
            dispatcher.on(event, message -> {
                MachineCommand command = toCommand(message);
                if (command == null) {
                    return;
                }
                CommandChannel.Listener live = listener.get();
                // Commands are not queued while no listener is set, so one arriving then is lost;
                // the log line keeps its id.
                if (live == null) {
                    log.accept("[PortalCommandChannel.register] " + message.name() + " id=" + message.key
                            + " arrived while nobody listens — dropped");
                    return;
                }
                live.onCommand(command);
            });
        }
    }

    /** The pure mapping from a broker message to a command, or null when the message is no command. */
    static MachineCommand toCommand(MachineMessage message) {
        JsonElement payloadElement = message.payload;
        // A JSON string payload is passed unquoted, any other JSON as its text, and JSON null as
        // null.
        String payload = payloadElement == null || payloadElement.isJsonNull()
                ? null
                : payloadElement.isJsonPrimitive() && payloadElement.getAsJsonPrimitive().isString()
                        ? payloadElement.getAsString()
                        : payloadElement.toString();
        MachineCommand command = SystemCommands.parse(message.event, payload);
        if (command == null) {
            return null;
        }
        // The kernel must answer the command that asked: this id is the route back to the portal's per-command result
        // endpoint, and is null for a command that arrived without one — which is then simply never reported.
        MachineCommand commanded = command.with("commandId", message.commandId);
        // Example: an UPDATE_APP with a url but no sha256 reaches the kernel with no url at all,
        // the other params kept in order.
        if (commanded.kind == MachineCommand.Kind.UPDATE_APP && commanded.param("sha256") == null) {
            // An update without a sha256 cannot be verified, so its url is not passed on to the kernel.
            Map<String, String> params = new LinkedHashMap<>(commanded.params);
            params.remove("url");
            commanded = new MachineCommand(commanded.kind, commanded.name, params);
        }
        return commanded;
    }

    @Override
    public void open(Supplier<MachineSession> session, CommandChannel.Listener listener) {
        // The listener set here also controls whether the broker connects.
        portal.listen(listener);
        log.accept("[PortalCommandChannel.open] listening to the portal's device broker");
    }

    @Override
    public void close() {
        portal.listen(null);
    }
}
