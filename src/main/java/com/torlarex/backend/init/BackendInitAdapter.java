package com.torlarex.backend.init;

import com.torlarex.velrabex.algorithm.hardware.HardwarePort;
import com.torlarex.velrabex.events.Event;
import com.torlarex.velrabex.events.HardwareEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Runs machine-start steps, registered per parameter, as ordinary backend calls.
 *
 * <p>An unwired parameter is reported not verified — never assumed. Each step runs and
 * reports on its own thread.
 */
public final class BackendInitAdapter implements HardwarePort {

    /** One unit of init work. Throwing is allowed — it reports the parameter failed. */
    public interface Step {
        /** @return a short human summary for the report; throw on failure. */
        String run() throws Exception;
    }

    /**
     * Receives every report, from the caller's thread for unwired parameters and from a step
     * thread otherwise, so it must tolerate concurrent calls.
     */
    private final Consumer<Event> events;
    /**
     * Plain map: registration is expected to finish before any read, since reads from step threads
     * are not synchronized against puts.
     */
    private final Map<String, Step> steps = new HashMap<>();

    public BackendInitAdapter(Consumer<Event> events) {
        this.events = events;
    }

    /**
     * Registering the same parameter again replaces the earlier step.
     */
    public BackendInitAdapter on(String parameter, Step step) {
        steps.put(parameter, step);
        return this;
    }

    /**
     * Order follows the hash map, not registration order.
     */
    public String[] parameters() {
        return steps.keySet().toArray(new String[0]);
    }

    @Override
    public void read(String parameter) {
        Step step = steps.get(parameter);
        // Reported synchronously and as a failure, so a missing wiring never passes as success.
        if (step == null) {
            report(parameter, false, "not verified — no backend step wired for it");
            return;
        }

        new Thread(() -> {
            boolean ok;
            String detail;
            try {
                detail = step.run();
                if (detail == null) {
                    detail = "ok";
                }
                ok = true;
            } catch (Throwable t) {
                ok = false;
                // Falls back to toString when there is no message, so the detail is never null.
                detail = t.getMessage() == null ? t.toString() : t.getMessage();
            }
            report(parameter, ok, detail);
        }, "backend-init-" + parameter).start();
    }

    private void report(String parameter, boolean ok, String detail) {
        events.accept(new HardwareEvent.ParameterReported(parameter, ok, detail));
    }
}
