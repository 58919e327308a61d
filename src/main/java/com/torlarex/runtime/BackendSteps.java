package com.torlarex.runtime;

import com.google.gson.JsonObject;
import com.torlarex.backend.api.ActiveBackends;
import com.torlarex.backend.api.AdItem;
import com.torlarex.backend.api.AdvertisingSource;
import com.torlarex.backend.api.Backend;
import com.torlarex.backend.api.BackendException;
import com.torlarex.backend.api.BackendPlan;
import com.torlarex.backend.api.BackendRegistry;
import com.torlarex.backend.api.BackendSelector;
import com.torlarex.backend.api.MachineBootstrap;
import com.torlarex.backend.api.MachineConfig;
import com.torlarex.backend.api.MachineIdentity;
import com.torlarex.backend.api.MachineSession;
import com.torlarex.backend.api.MessageSource;
import com.torlarex.backend.api.SettingsSource;
import com.torlarex.backend.init.BackendInitAdapter;
import com.torlarex.backend.init.MachineAssets;
import com.torlarex.data.entity.DevConfigEntity;
import com.torlarex.hardware.init.L88HardwareInitAdapter;
import com.torlarex.hardware.l88.L88SensorAdapter;
import com.torlarex.velrabex.advertising.Advertising;
import com.torlarex.velrabex.events.Event;
import com.torlarex.velrabex.events.InputEvent;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The boot pipeline's backend steps (machine login, machine template,
 * machine config), plus the session, configuration, settings, messages
 * and advertising they leave behind for the rest of the app.
 */
final class BackendSteps {

    private final L88HardwareInitAdapter boards;
    private final String appVersion;
    private final MachineBootstrap bootstrap;
    private final BackendSelector selector;
    private final BackendRegistry registry;
    private final java.util.function.Consumer<Event> sink;
    private final java.util.function.Consumer<String> log;

    /** The backends chosen from the configuration. Null until the template
     *  step has run. */
    private volatile ActiveBackends backends;

    /** Told when the backends have been chosen. */
    private volatile java.util.function.Consumer<ActiveBackends> onBackendsChosen = b -> {};

    /** The settings fetched from the primary backend. */
    private volatile Map<String, String> settings = Collections.emptyMap();
    /** The messages fetched from the primary backend, by section. */
    private volatile Map<String, Map<String, String>> messages =
            Collections.emptyMap();
    /** Told when a refresh has new settings. */
    private volatile java.util.function.Consumer<Map<String, String>> onSettings =
            m -> {};
    /** The fetched payment method, or null. */
    private volatile JsonObject paymentMethod;

    /** Set by the machine-login step. */
    private volatile MachineSession session;
    /** The configuration fetched with the session. */
    private volatile MachineConfig config;

    private volatile List<AdItem> advertising = Collections.emptyList();

    BackendSteps(java.util.function.Consumer<Event> sink,
                        java.util.function.Consumer<String> log,
                        L88HardwareInitAdapter boards, String appVersion,
                        MachineBootstrap bootstrap, BackendSelector selector,
                        BackendRegistry registry) {
        this.sink = sink;
        this.log = log;
        this.boards = boards;
        this.appVersion = appVersion;
        this.bootstrap = bootstrap;
        this.selector = selector;
        this.registry = registry;
    }

    /** A setting as the backend sent it, or null. */
    String setting(String key) {
        return settings.get(key);
    }

    /** The sectioned messages the backend serves. */
    Map<String, Map<String, String>> messages() {
        return messages;
    }

    /** Sets who is told about new settings. */
    void onSettings(java.util.function.Consumer<Map<String, String>> listener) {
        this.onSettings = listener;
    }

    private void refreshSettings() {
        ActiveBackends ab = backends;
        MachineSession sess = this.session;
        // The session and backends are read once so a concurrent login or reload cannot mix values
        // from two states.
        SettingsSource settingsSource = ab == null ? null : ab.primary.settings();
        if (settingsSource == null || sess == null) {
            return;
        }
        try {
            // Copied and frozen so callers cannot change the map and a later fetch cannot change a
            // map already handed out; a failed fetch keeps the previous settings.
            settings = Collections.unmodifiableMap(
                    new HashMap<>(settingsSource.fetch(sess)));
            log.accept("[BackendSteps.refreshSettings] " + settings.size()
                    + " setting(s) from " + ab.primary.key());
            onSettings.accept(settings);
        } catch (Exception e) {
            log.accept("[BackendSteps.refreshSettings] settings not available: "
                    + e.getMessage());
        }
        // Messages are fetched even when the settings fetch failed.
        MessageSource messagesSource = ab.primary.messages();
        if (messagesSource == null) {
            return;
        }
        try {
            messages = Collections.unmodifiableMap(
                    new HashMap<>(messagesSource.fetch(sess)));
            log.accept("[BackendSteps.refreshSettings] messages in "
                    + messages.keySet() + " from " + ab.primary.key());
        } catch (Exception e) {
            // The messages fetched before are kept.
            log.accept("[BackendSteps.refreshSettings] messages not available: "
                    + e.getMessage());
        }
    }

    /** Sets who is told when the backends have been chosen. */
    void onBackendsChosen(java.util.function.Consumer<ActiveBackends> listener) {
        this.onBackendsChosen = listener;
    }

    /**
     * Fetches the configuration again over the current session and applies
     * it, reloads the chosen backends, and refreshes settings, payment
     * method and advertising. A changed backend plan only takes effect at
     * the next restart. Returns a summary.
     */
    synchronized String reloadConfig() throws BackendException {
        MachineSession sess = this.session;
        if (sess == null) {
            throw new BackendException("not logged in — nothing to reload");
        }
        MachineConfig fresh = bootstrap.fetchConfig(sess);
        // Stored before applying, so a failure in any apply step below still leaves the new
        // configuration in place.
        config = fresh;
        applyBelt(fresh);
        applySerialPorts(fresh);
        applyCurrency(fresh);
        ActiveBackends ab = this.backends;
        if (ab != null) {
            ab.primary.reload();
            for (Backend mirror : ab.mirrors) {
                mirror.reload();
            }
        }
        refreshSettings();
        // Unlike the boot step this is not wrapped in safely, so a failure here ends the reload
        // with an exception after settings were refreshed.
        paymentMethod = new MachineAssets().fetchPaymentMethod();
        String ads = safely(this::refreshAdvertising, "advertising");
        // The backends chosen at boot stay until the machine restarts.
        BackendPlan planned = selector.plan(fresh);
        String chosen = ab == null ? null : ab.plan.toString();
        // Plans are compared by their text, so two plans with the same toString count as
        // unchanged.
        if (ab != null && !planned.toString().equals(chosen)) {
            log.accept("[BackendSteps.reloadConfig] the configuration now asks for "
                    + planned + " — the machine keeps " + chosen + " until it restarts");
        }
        return "configuration reloaded · ads: " + ads;
    }

    /**
     * The fetched payment method, or the one cached on the device when none
     * was fetched.
     */
    JsonObject paymentMethod() {
        JsonObject fetched = paymentMethod;
        return fetched != null ? fetched : MachineAssets.cachedPaymentMethod();
    }

    // --- Shared boot state ----------------------------------------------

    /** The settings fetched from the backend. */
    Map<String, String> settings() {
        return settings;
    }

    /** The session the last or current login produced; null before it. */
    MachineSession session() {
        return session;
    }

    /** The machine configuration the last fetch produced; null before it. */
    MachineConfig config() {
        return config;
    }

    /** The backends chosen from the configuration; null until then. */
    ActiveBackends backends() {
        return backends;
    }

    /**
     * Logs in again with the identity of the current session.
     */
    synchronized MachineSession renewSession() throws BackendException {
        MachineSession current = session;
        if (current == null || current.identity == null) {
            throw new BackendException("never logged in — nothing to renew");
        }
        // The old session is kept if the login throws.
        MachineSession fresh = bootstrap.login(current.identity);
        session = fresh;
        log.accept("[BackendSteps.renewSession] logged in again as " + fresh);
        return fresh;
    }

    /** Whether the configuration's route says the system backend is
     *  misconfigured. False before a configuration has been read. */
    boolean thirdPartyMisconfigured() {
        MachineConfig current = config;
        return current != null && current.route.systemMisconfigured();
    }

    BackendInitAdapter adapter() {
        return new BackendInitAdapter(sink)

                // STEP: the machine logs in and fetches its configuration.
                .on("machineLogin", () -> {
                    // May block up to 20 seconds waiting for the control board.
                    String serial = awaitMachineId();
                    MachineSession s = bootstrap.login(
                            new MachineIdentity(serial, appVersion,
                                    L88SensorAdapter.get().firmwareVersion()));
                    session = s;
                    // The session is stored before the configuration fetch, so a failed fetch
                    // still leaves a session that renewSession can reuse.
                    config = bootstrap.fetchConfig(s);
                    return "machine " + serial
                            + (s.serialNumber == null ? "" : " (" + s.serialNumber + ")");

                    // STEP: the template is applied and the backends chosen.
                }).on("machineTemplate", () -> {
                    MachineSession s = session;
                    MachineConfig t = config;
                    if (s == null || t == null) {
                        throw new IllegalStateException("no login, no template");
                    }
                    applyBelt(t);
                    applySerialPorts(t);
                    applyCurrency(t);
                    // Published before the backends are chosen, so the endpoints reach listeners
                    // even if resolving the plan fails.
                    sink.accept(new InputEvent.BackendEndpoints(
                            s.loginUrl, t.route.systemUrl));
                    BackendPlan plan = selector.plan(t);
                    backends = registry.resolve(plan, s, t, log);
                    log.accept("[BackendSteps.machineTemplate] backends: " + plan);
                    // Called before settings are fetched, so a listener sees the backends while
                    // settings are still the previous or empty ones.
                    onBackendsChosen.accept(backends);
                    refreshSettings();
                    return "backend " + backends + " — " + plan.reason;

                    // STEP: print config, payment method, logos, pictures
                    // and advertising.
                }).on("machineConfig", () -> {
                    MachineConfig t = config;
                    if (t == null) {
                        throw new IllegalStateException("no template to read");
                    }
                    MachineAssets assets = new MachineAssets();
                    String printConfig = safely(assets::fetchPrintConfig, "print config");
                    paymentMethod = assets.fetchPaymentMethod();
                    // Uses whatever settings the template step fetched; if that fetch failed, the
                    // map is empty.
                    int logos = VoucherTicket.from(settings, t.extension(DevConfigEntity.class))
                            .cacheLogos(VoucherTicket.logoDir());
                    log.accept("[BackendSteps.machineConfig] voucher logos kept: " + logos);
                    log.accept("[BackendSteps.machineConfig] screen pictures: "
                            + ViewPictures.cache(
                                    t.extension(DevConfigEntity.class), log));
                    String advertising = safely(this::refreshAdvertising, "advertising");
                    return "config loaded · print: " + printConfig
                            + " · payouts: " + (paymentMethod == null
                            ? "defaults" : paymentMethod.keySet())
                            + " · ads: " + advertising;
                });
    }

    /** The advertising last fetched, or empty. */
    List<AdItem> advertising() {
        return advertising;
    }

    /**
     * Fetches the advertising from the primary backend and hands it to
     * {@link Advertising#refresh}. Returns its summary.
     */
    String refreshAdvertising() throws Exception {
        ActiveBackends ab = backends;
        MachineSession sess = this.session;
        AdvertisingSource source = ab == null ? null : ab.primary.advertising();
        // Checked after reading the source, so source is null here either because there are no
        // backends or because the primary serves no advertising.
        if (ab == null || sess == null) {
            throw new IllegalStateException("no backend chosen yet");
        }
        if (source == null) {
            // A backend without advertising clears it.
            advertising = Collections.emptyList();
            return Advertising.refresh(advertising);
        }
        List<AdItem> fetched = source.fetch(sess);
        // A null from the backend is treated as no advertising.
        advertising = fetched == null ? Collections.emptyList() : fetched;
        return Advertising.refresh(advertising);
    }

    // Only when the template carries none of the three does the belt keep
    // its defaults.
    private void applyBelt(MachineConfig t) {
        // If any one of the three is set, all three are passed on, nulls included.
        if (t.beltMotorPosition == null && t.beltStartingSpeed == null
                && t.beltRunningSpeed == null) {
            log.accept("[BackendSteps.applyBelt] the template carries no hardware settings"
                    + " — the belt keeps its defaults");
            return;
        }
        boards.applyBeltConfiguration(t.beltMotorPosition,
                t.beltStartingSpeed, t.beltRunningSpeed);
    }

    private void applySerialPorts(MachineConfig t) {
        boards.applySerialPorts(t.controlBoardPort, t.scanBoardAPort,
                t.scanBoardBPort, t.meterBoardPort);
    }

    /**
     * Sets the currency symbol — see {@link VoucherService#setCurrencySymbol}.
     * A configuration without one leaves it unchanged.
     */
    private void applyCurrency(MachineConfig t) {
        if (t.currencySymbol == null) {
            log.accept("[BackendSteps.applyCurrency] the configuration names no currency"
                    + " — amounts print without a symbol");
            return;
        }
        VoucherService.setCurrencySymbol(t.currencySymbol);
    }

    // Waits up to 20 seconds for the machine id, asking the board for it
    // again every two seconds.
    private static String awaitMachineId() throws InterruptedException {
        // 40 ticks of 500 ms give the 20 seconds; ticks 0, 4, 8 and so on ask again, every two
        // seconds.
        for (int tick = 0; tick < 40; tick++) {
            String id = L88SensorAdapter.get().machineId();
            if (id != null && !id.isEmpty()) {
                return id;
            }
            if (tick % 4 == 0) {
                L88SensorAdapter.get().requestIdentity();
            }
            // An interrupt during the wait ends the step with InterruptedException instead of a
            // missing id.
            Thread.sleep(500);
        }
        throw new IllegalStateException(
                "the control board never reported its machine id");
    }

    /** Runs a best-effort fetch; the chain must not die over one dataset. */
    private String safely(ThrowingSupplier fetch, String what) {
        try {
            return fetch.get();
        } catch (Throwable t) {
            log.accept("[BackendSteps.safely] " + what
                    + " could not be fetched: " + t);
            return what + " failed";
        }
    }

    private interface ThrowingSupplier {
        String get() throws Exception;
    }
}
