package com.torlarex.backend.runtime;

import com.torlarex.backend.api.ActiveBackends;
import com.torlarex.backend.api.Backend;
import com.torlarex.backend.api.CommandChannel;
import com.torlarex.backend.api.MachineCommand;
import com.torlarex.backend.api.MachineSession;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Turns what a backend sends down into something the machine can act on.
 *
 * <p>A {@link Backend} brings a {@link CommandChannel}; this hub opens it, and runs the handler
 * registered for each {@link MachineCommand.Kind} that arrives on it.
 *
 * <ul>
 *   <li>Handlers are <b>added per kind</b> with {@link #on}. A kind with no handler is logged as not
 *       supported and otherwise ignored.
 *   <li>Connection changes are logged, not acted on.
 * </ul>
 *
 * <p>Commands are listened to on <b>every</b> backend, not just the primary.
 */
public final class CommandHub {

    /**
     * EnumMap keyed by kind: one handler per kind, and a later on() for the same kind replaces the
     * earlier one.
     */
    private final Map<MachineCommand.Kind, BiConsumer<String, MachineCommand>> handlers = new EnumMap<>(MachineCommand.Kind.class);

    // Handed to every channel that is opened, so each reads the current session itself.
    private final Supplier<MachineSession> session;
    private final Consumer<String> log;

    /**
     * Everything opened by the last connect(), so close() can shut it all whatever the keys were.
     */
    private final List<CommandChannel> open = new ArrayList<>();
    /**
     * Looked up by acknowledge() and publish(); two backends with the same key leave only the
     * later channel here, though both stay in open.
     */
    private final Map<String, CommandChannel> byKey = new HashMap<>();

    public CommandHub(Supplier<MachineSession> session, Consumer<String> log) {
        this.session = session;
        this.log = log;
    }

    /**
     * Registers what the machine does when a command of this kind arrives, replacing any earlier
     * handler for it.
     *
     * @return {@code this}, so registrations can be chained.
     */
    public synchronized CommandHub on(MachineCommand.Kind kind, BiConsumer<String, MachineCommand> handler) {
        handlers.put(kind, handler);
        return this;
    }

    /**
     * Listens to every backend that has a channel. Replaces whatever was open before, so calling
     * this again picks up a changed set of backends.
     */
    public synchronized void connect(ActiveBackends backends) {
        // Closing first means a second connect() never leaves the previous set of channels
        // listening alongside the new one.
        close();
        if (backends == null) return;
        // The primary is listed first and mirrors after, so channels open and log in that order.
        List<Backend> all = new ArrayList<>();
        all.add(backends.primary);
        all.addAll(backends.mirrors);
        for (Backend m : all) {
            CommandChannel ch = m.commands();
            // A backend with no channel is skipped, not an error; it simply receives no commands.
            if (ch == null) continue;
            String key = m.key();
            ch.open(session, new CommandChannel.Listener() {
                // The key is captured per backend, so a handler and any acknowledgement go back to
                // the backend the command came from.
                @Override public void onCommand(MachineCommand c) { dispatch(key, c); }
                @Override public void onConnection(boolean connected, String detail) {
                    log.accept("[CommandHub.onConnection] " + key + (connected ? " connected" : " lost")
                            + (detail == null ? "" : ": " + detail));
                }
            });
            open.add(ch);
            byKey.put(key, ch);
            log.accept("[CommandHub.connect] listening to " + key);
        }
    }

    public synchronized void close() {
        for (CommandChannel ch : open) {
            // One channel failing to close is logged and the rest are still closed, so the lists
            // below are always cleared.
            try { ch.close(); } catch (RuntimeException e) { log.accept("[CommandHub.close] " + e); }
        }
        open.clear();
        byKey.clear();
    }

    /** Acknowledges a command on the backend it came from, if anyone is waiting. */
    public void acknowledge(String backendKey, MachineCommand command, CommandChannel.Ack result) {
        // Only a command carrying an ackId has a sender waiting; anything else is not acknowledged
        // at all.
        if (command == null || command.param("ackId") == null) return;
        CommandChannel ch;
        // The channel is fetched under the lock but used outside it, so a slow acknowledge does
        // not hold up connect() or dispatch().
        synchronized (this) { ch = byKey.get(backendKey); }
        if (ch == null) return;
        try { ch.acknowledge(command, result); }
        catch (RuntimeException e) { log.accept("[CommandHub.acknowledge] " + command + " " + result + ": " + e); }
    }

    /**
     * Publishes on this backend's channel. Returns {@code false} if that backend has no open
     * channel or the publish failed.
     */
    public boolean publish(String backendKey, String suffix, String payloadJson) {
        CommandChannel ch;
        synchronized (this) { ch = byKey.get(backendKey); }
        if (ch == null) return false;
        try { return ch.publish(suffix, payloadJson); }
        catch (RuntimeException e) { log.accept("[CommandHub.publish] " + suffix + ": " + e); return false; }
    }

    /** Runs the handler for a command, or logs that this machine does not support it. */
    public void dispatch(String backendKey, MachineCommand command) {
        BiConsumer<String, MachineCommand> handler;
        // Only the lookup is locked; the handler runs unlocked, so a handler may call on(),
        // publish() or acknowledge() without deadlocking.
        synchronized (this) { handler = handlers.get(command.kind); }
        if (handler == null) {
            log.accept("[CommandHub.dispatch] " + backendKey + " sent " + command
                    + " — not supported on this machine");
            return;
        }
        log.accept("[CommandHub.dispatch] " + backendKey + " sent " + command);
        // A failing handler is logged and swallowed so it cannot break the channel's listener
        // thread for later commands.
        try { handler.accept(backendKey, command); }
        catch (RuntimeException e) {
            log.accept("[CommandHub.dispatch] " + command + " failed: " + e);
        }
    }
}
