package com.torlarex.runtime;

import com.torlarex.backend.api.BackendException;
import com.torlarex.backend.api.BackendRoute;
import com.torlarex.backend.api.MachineBootstrap;
import com.torlarex.backend.api.MachineConfig;
import com.torlarex.backend.api.MachineIdentity;
import com.torlarex.backend.api.MachineSession;
import com.torlarex.data.entity.DevConfigEntity;
import com.torlarex.portal.PortalQrCode;
import com.torlarex.portal.PortalSettings;
import com.torlarex.velrabex.algorithm.EventBus;
import com.torlarex.velrabex.algorithm.maintenance.MaintenanceEntry;
import com.torlarex.velrabex.events.Event;
import com.torlarex.velrabex.events.InputEvent;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.regex.Pattern;

import caltevex.velrabex.base.common.StoragePaths;

/**
 * Three QR-code commands switch the backends: CONFIGBACKEND:, SYSTEMBACKEND:
 * and PORTALBACKEND:. A scanned command opens a request; it is applied only
 * after the operator password, and the machine then restarts. The config and
 * system addresses are kept in files, the portal address in the portal
 * settings. DEFAULT forgets the stored address and the machine goes back to
 * the one it was built with.
 *
 * A machine that is busy with a deposit or a service dialog refuses the
 * command.
 */
public final class BackendQrCodes implements EventBus.Listener {

    /**
     * A scanned value equal to this, in any case, clears the stored address instead of naming a
     * new one.
     */
    public static final String DEFAULT = "DEFAULT";

    /** The password asked before a backend QR code is applied when the
     *  machine has none of its own. */
    static final String DEFAULT_OPERATOR_PASSWORD = "<operator-password>";

    /**
     * The order here is the order parse tries the prefixes; no prefix is a prefix of another, so
     * the order does not change which target matches.
     */
    public enum Target {
        CONFIG("CONFIGBACKEND:", "config-backend.txt", "config backend"),
        SYSTEM("SYSTEMBACKEND:", "system-backend.txt", "system backend"),
        /** No file: the portal address is kept in the portal settings. */
        PORTAL("PORTALBACKEND:", null, "portal backend");

        public final String prefix;
        /**
         * Null only for PORTAL; stored and store rely on that to tell the portal apart from the
         * two file-kept targets.
         */
        final String file;
        public final String label;

        Target(String prefix, String file, String label) {
            this.prefix = prefix;
            this.file = file;
            this.label = label;
        }
    }

    /** What was scanned. {@code url == null} means DEFAULT. */
    public static final class Command {
        public final Target target;
        public final String url;

        Command(Target target, String url) {
            this.target = target;
            this.url = url;
        }

        @Override public String toString() {
            return target.label + " → " + (url == null ? DEFAULT : url);
        }
    }

    /** A backend QR code the operator is deciding about. */
    public static final class Request {
        public final Command command;
        /** The address the machine uses now, or null. */
        public final String inUse;
        /** The address the machine was made with, or null. */
        public final String byDefault;
        /** Where the command sends it. */
        public final String next;
        /** The local data not yet sent. */
        public final LocalDataWipe.Unsent unsent;

        Request(Command command, String inUse, String byDefault, String next,
                LocalDataWipe.Unsent unsent) {
            this.command = command;
            this.inUse = inUse;
            this.byDefault = byDefault;
            this.next = next;
            this.unsent = unsent;
        }
    }

    public enum Result {
        /** The command is stored; the machine is restarting. */
        APPLIED,
        WRONG_PASSWORD,
        LOCKED,
        /** Nothing to confirm. */
        NOT_OPEN,
        /** A deposit or a service dialog has the machine. */
        BUSY,
        NOT_STORED
    }

    /** Needs answers from outside this class. */
    public interface Machine {
        /** The current machine configuration, or null. */
        MachineConfig config();

        /** Whether a deposit or a service dialog is open. */
        boolean busy();

        /**
         * The password asked before a QR command is applied, or null/blank
         * for the default. Read at the moment of asking.
         */
        String operatorPassword();

        /**
         * The portal settings, when the build has a portal. Read at the
         * moment of the scan, not at construction.
         */
        default PortalSettings portal() {
            return null;
        }

        void restart();
    }

    private final File dir;
    private final Machine machine;
    private final Consumer<String> log;
    private final MaintenanceEntry password;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    /**
     * The single request awaiting the operator; guarded by this object's lock. A new scan replaces
     * it without telling listeners the old one closed.
     */
    private Request open;

    public interface Listener {
        void onRequest(Request request);

        void onClosed();
    }

    /**
     * The password entry counts failures and locks the keypad using the given clock;
     * lockedForSeconds reports that lock.
     */
    public BackendQrCodes(File dir, Machine machine, LongSupplier now, Consumer<String> log) {
        this.dir = dir;
        this.machine = machine;
        this.log = log;
        // The password is read at the moment of asking, not here.
        this.password = new MaintenanceEntry(
                () -> {
                    String p = machine.operatorPassword();
                    // A null, empty or blank machine password falls back to the built-in one, so
                    // there is always something to ask for.
                    return (p == null || p.trim().isEmpty()) ? DEFAULT_OPERATOR_PASSWORD : p;
                },
                now::getAsLong);
    }

    /** A new listener is told about the request already open, if any. */
    public void listen(Listener listener) {
        // Added before reading the open request, so a request opened in between reaches the
        // listener either through the loop in onEvent or here, possibly twice.
        listeners.add(listener);
        Request r = current();
        if (r != null) {
            listener.onRequest(r);
        }
    }

    public void unlisten(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onEvent(Event event) {
        if (!(event instanceof InputEvent.QrCodeScanned)) {
            return;
        }
        Command cmd = parse(((InputEvent.QrCodeScanned) event).value);
        if (cmd == null) {
            return;
        }
        // A portal command on a machine without a portal connection has
        // nothing to talk to.
        if (cmd.target == Target.PORTAL && machine.portal() == null) {
            log.accept("[BackendQrCodes.onEvent] " + cmd
                    + " ignored — this machine has no portal connection");
            return;
        }
        if (machine.busy()) {
            log.accept("[BackendQrCodes.onEvent] " + cmd
                    + " ignored — a deposit or a service dialog is open");
            return;
        }
        // Built outside the lock because it reads files and the machine; only the assignment of
        // open needs the lock.
        Request r = request(cmd);
        synchronized (this) {
            open = r;
        }
        log.accept("[BackendQrCodes.onEvent] asking: " + cmd
                + " (now " + r.inUse + ", " + r.unsent + ")");
        // The listener list is copy-on-write, so listeners may register or leave during this loop
        // without a ConcurrentModificationException.
        for (Listener l : listeners) {
            l.onRequest(r);
        }
    }

    public synchronized Request current() {
        return open;
    }

    /**
     * Apply the open command after the password. On APPLIED the listeners
     * are told the request is closed and the machine restarts.
     *
     * {@code deleteLocalData} schedules the local data to be wiped.
     */
    public Result confirm(String operatorPassword, boolean deleteLocalData) {
        Request r;
        synchronized (this) {
            r = open;
            if (r == null) {
                return Result.NOT_OPEN;
            }
            // Checked again here because the machine may have started a deposit or dialog since
            // the scan.
            if (machine.busy()) {
                return Result.BUSY;
            }
            // The password is only tried after the busy check, so a busy machine never counts a
            // failed attempt or locks the keypad.
            switch (password.submit(operatorPassword)) {
                case GRANTED:
                    try {
                        if (r.command.target == Target.PORTAL) {
                            // machine.portal() is read again here; onEvent only opened a portal
                            // request when it was non-null at scan time.
                            machine.portal().setCustomUrl(r.command.url);
                        } else {
                            store(dir, r.command);
                        }
                        // The wipe is scheduled only after the address is stored; if storing
                        // fails, nothing is wiped and the request stays open for another try.
                        if (deleteLocalData) {
                            LocalDataWipe.schedule(dir,
                                    LocalDataWipe.items(), log);
                        }
                    } catch (IOException e) {
                        log.accept("[BackendQrCodes.confirm] cannot store "
                                + r.command + ": " + e);
                        return Result.NOT_STORED;
                    }
                    // Cleared only on success; wrong password, lock or a storage error leave the
                    // request open so the operator can retry.
                    open = null;
                    break;
                case LOCKED:
                    log.accept("[BackendQrCodes.confirm] keypad locked — " + r.command.target.label
                            + " not changed");
                    return Result.LOCKED;
                default:
                    log.accept("[BackendQrCodes.confirm] wrong password — " + r.command.target.label
                            + " not changed");
                    return Result.WRONG_PASSWORD;
            }
        }
        // Listeners and the restart run outside the lock so a slow listener or the restart call
        // cannot hold the lock.
        log.accept("[BackendQrCodes.confirm] " + r.command.target.label + " "
                + (r.command.url != null ? "set to " + r.command.url : "back to " + r.byDefault)
                + ", local data " + (deleteLocalData ? "deleted at the restart" : "kept")
                + " — restarting");
        for (Listener l : listeners) {
            l.onClosed();
        }
        machine.restart();
        return Result.APPLIED;
    }

    /** The dialog was dismissed: nothing changes and nothing restarts. */
    public void cancel() {
        // Taken and cleared under one lock so two cancels, or a cancel racing a confirm, close the
        // request only once.
        Request r;
        synchronized (this) {
            r = open;
            open = null;
        }
        if (r == null) {
            return;
        }
        log.accept("[BackendQrCodes.cancel] " + r.command.target.label + " not changed");
        for (Listener l : listeners) {
            l.onClosed();
        }
    }

    public long lockedForSeconds() {
        return password.lockedForSeconds();
    }

    /** The address stored by QR code, normalised — for the two from a file,
     *  read from that file; for the portal, the portal's custom URL. */
    public String stored(Target target) {
        if (target == Target.PORTAL) {
            PortalSettings portal = machine.portal();
            return portal == null ? null : portal.customUrl();
        }
        return stored(dir, target);
    }

    /** The portal enrolment address in use, or null when there is no portal
     *  or it is switched off. */
    public String portalInUse() {
        PortalSettings p = machine.portal();
        return p != null && p.enabled() ? p.enrolmentBaseUrl() : null;
    }

    /** The system backend in use, or null when there is no configuration or
     *  it does not switch the system backend on. */
    public String systemInUse() {
        MachineConfig config = machine.config();
        return config != null && config.route.systemEnabled ? config.route.systemUrl : null;
    }

    /** The third-party server domain the template carries, trimmed, or null. */
    public String systemOfTemplate() {
        MachineConfig config = machine.config();
        DevConfigEntity dev = config == null ? null : config.extension(DevConfigEntity.class);
        DevConfigEntity.ThirdPartyApiServer server =
                dev == null ? null : dev.getThirdPartyApiServer();
        String domain = server == null ? null : server.getServerDomain();
        return domain == null || domain.trim().isEmpty() ? null : domain.trim();
    }

    /**
     * The address a backend is using, for display, marked when it came from
     * a QR code, and with a stored QR address that is not in use said so.
     * Null when there is nothing to show.
     */
    public String describe(Target target) {
        String stored = stored(target);
        if (target == Target.CONFIG) {
            return forDisplay(MachineHosts.backendUrl(), stored);
        }
        if (target == Target.PORTAL) {
            PortalSettings portal = machine.portal();
            if (portal == null) {
                return null;
            }
            if (!portal.enabled()) {
                // A switched-off portal shows only a stored QR address, marked unused; with
                // nothing stored it shows nothing.
                return stored == null ? null
                        : stored + " (QR, not in use: the portal is switched off)";
            }
            return forDisplay(portal.enrolmentBaseUrl(), stored);
        }
        MachineConfig config = machine.config();
        if (config == null) {
            // Without a configuration the stored system address can only take effect once a
            // configuration is fetched after login.
            return stored == null ? null : stored + " (QR, from the next login)";
        }
        if (!config.route.systemEnabled) {
            return stored == null ? null
                    : stored + " (QR, not in use: the configuration does not switch it on)";
        }
        return forDisplay(config.route.systemUrl, stored);
    }

    /** The address the machine is using, marked "(QR)" when a QR address is
     *  stored; null when none is in use. */
    static String forDisplay(String using, String stored) {
        if (using == null || using.trim().isEmpty()) {
            return null;
        }
        // Marked "(QR)" whenever an address is stored, even if it differs from the one in use.
        return stored != null ? using + " (QR)" : using;
    }

    Request request(Command command) {
        String inUse;
        String byDefault;
        if (command.target == Target.CONFIG) {
            inUse = MachineHosts.backendUrl();
            byDefault = MachineHosts.buildBackendUrl();
        } else if (command.target == Target.PORTAL) {
            PortalSettings portal = machine.portal();
            inUse = portalInUse();
            byDefault = portal == null ? null : portal.environmentUrl();
        } else {
            inUse = systemInUse();
            byDefault = systemOfTemplate();
        }
        // Empty strings are treated like null so the dialog never shows a blank address.
        if (inUse != null && inUse.isEmpty()) {
            inUse = null;
        }
        if (byDefault != null && byDefault.isEmpty()) {
            byDefault = null;
        }
        return new Request(command,
                inUse,
                byDefault,
                command.url != null ? command.url : byDefault,
                LocalDataWipe.unsent(dir));
    }

    /** Recognises a backend QR command, or returns null for anything else.
     *  Portal commands are parsed by {@link PortalQrCode}. */
    public static Command parse(String scanned) {
        if (scanned == null) {
            return null;
        }
        String s = scanned.trim();
        for (Target target : Target.values()) {
            // The prefix is matched without regard to case; the value after it keeps its case.
            if (!s.toUpperCase(Locale.ROOT).startsWith(target.prefix)) {
                continue;
            }
            if (target == Target.PORTAL) {
                // Portal commands take their whole text to PortalQrCode, prefix included, and may
                // be parsed differently in test builds.
                PortalQrCode.Command cmd = PortalQrCode.parse(s, MachineHosts.isTestBuild());
                return cmd == null ? null
                        : new Command(target, cmd.url);
            }
            // Whitespace after the prefix is dropped, so "CONFIGBACKEND: host" and
            // "CONFIGBACKEND:host" are the same.
            String value = s.substring(target.prefix.length()).trim();
            if (DEFAULT.equalsIgnoreCase(value)) {
                return new Command(target, null);
            }
            String url = normalize(target, value);
            // A value that is not an address makes the whole scan unrecognised instead of a
            // failing request.
            return url == null ? null : new Command(target, url);
        }
        return null;
    }

    // An http(s) address: host, optional port, optional path.
    private static final Pattern URL = Pattern.compile(
            "^https?://[A-Za-z0-9.-]+(:\\d{1,5})?(/[^\\s]*)?$");

    /**
     * The address in the form the machine uses, or null when it is not one.
     * Without a scheme, https is assumed.
     */
    static String normalize(Target target, String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        if (target == Target.PORTAL) {
            return PortalQrCode.normalize(value, MachineHosts.isTestBuild());
        }
        // Any value with "://" is kept as it is, so a non-http scheme fails the pattern below
        // instead of getting https added.
        String url = value.contains("://") ? value : "https://" + value;
        if (!URL.matcher(url).matches()) {
            return null;
        }
        if (target == Target.CONFIG) {
            // The config backend always ends with a slash.
            return url.endsWith("/") ? url : url + "/";
        }
        // The system backend never does.
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    /** The address stored in the target's file, or null. The portal has no
     *  file. */
    static String stored(File dir, Target target) {
        if (target.file == null) {
            return null;
        }
        File file = new File(dir, target.file);
        // A missing file, or a directory of that name, means nothing is stored.
        if (!file.isFile()) {
            return null;
        }
        try {
            // Re-validated every time it is read.
            return normalize(target, new String(Files.readAllBytes(file.toPath()),
                    StandardCharsets.UTF_8).trim());
        } catch (IOException e) {
            return null;
        }
    }

    /** Writes the command's address to the target's file, or deletes the
     *  file for DEFAULT. */
    static void store(File dir, Command command) throws IOException {
        if (command.target.file == null) {
            throw new IOException(command.target.label + " is not kept in a file");
        }
        File file = new File(dir, command.target.file);
        if (command.url == null) {
            // Deleting a file that is not there is not an error, so DEFAULT may be applied twice.
            if (file.exists() && !file.delete()) {
                throw new IOException("cannot delete " + file);
            }
            return;
        }
        LocalDataWipe.write(file, command.url + "\n");
    }

    /** The directory the backend files are kept in. */
    static File backendDir() {
        return new File(StoragePaths.appDir(), "backend");
    }

    /**
     * A wrapper that puts the stored system backend into the fetched
     * configuration's route and leaves everything else to inner. Returns
     * inner itself when no system backend is stored.
     */
    static MachineBootstrap withSystemOverride(MachineBootstrap inner,
                                               File dir, Consumer<String> log) {
        // Read once when the wrapper is built; a later QR change takes effect only after the
        // restart rebuilds it.
        String stored = stored(dir, Target.SYSTEM);
        if (stored == null) {
            return inner;
        }
        log.accept("[BackendQrCodes.withSystemOverride] system backend set by QR code: " + stored);
        return new MachineBootstrap() {
            @Override public MachineSession login(MachineIdentity identity) throws BackendException {
                return inner.login(identity);
            }

            @Override public MachineConfig fetchConfig(MachineSession session) throws BackendException {
                MachineConfig config = inner.fetchConfig(session);
                // A null configuration passes through untouched.
                if (config == null) {
                    return null;
                }
                BackendRoute route = config.route;
                if (!route.systemEnabled) {
                    // The address is still put into the route.
                    log.accept("[BackendQrCodes.fetchConfig] system backend " + stored
                            + " set by QR code, but the configuration does not switch it on");
                }
                // Only the system address is replaced; the two switches come from the fetched
                // route.
                return config.withRoute(new BackendRoute(stored,
                        route.systemEnabled, route.cloudEnabled));
            }
        };
    }
}
