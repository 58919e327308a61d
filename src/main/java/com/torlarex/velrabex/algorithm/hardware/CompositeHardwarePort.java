/*
 * Routes each parameter read to the port registered for that id and fans the light, detection and
 * scanner switches out to every registered port. An unclaimed id gets an immediate not-ok
 * ParameterReported through the reporter instead of no answer. During a fan-out each port's
 * failure is logged and the remaining ports are still called.
 */
package com.torlarex.velrabex.algorithm.hardware;

import com.torlarex.velrabex.algorithm.AlgorithmLog;
import com.torlarex.velrabex.events.HardwareEvent;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

public final class CompositeHardwarePort implements HardwarePort {

    public interface Reporter {
        void report(HardwareEvent.ParameterReported event);
    }

    /**
     * One owner per id: registering an id again replaces its port, while one port may own many
     * ids.
     */
    private final Map<String, HardwarePort> owners = new HashMap<>();
    private final Reporter reporter;

    public CompositeHardwarePort(Reporter reporter) {
        this.reporter = reporter;
    }

    /**
     * Returns this so registrations can be chained.
     */
    public CompositeHardwarePort register(HardwarePort port, String... parameterIds) {
        for (String id : parameterIds) {
            owners.put(id, port);
        }
        return this;
    }

    public boolean isClaimed(String parameterId) {
        return owners.containsKey(parameterId);
    }

    @Override
    public void setInspectionLight(boolean on) {
        // The set removes repeats, so a port that owns several ids is called once per command.
        for (HardwarePort port : new LinkedHashSet<>(owners.values())) {
            try {
                port.setInspectionLight(on);
            } catch (Throwable failure) {
                AlgorithmLog.Holder.get().warn("[CompositeHardwarePort.setInspectionLight] " + failure);
            }
        }
    }

    @Override
    public void setDetectionPaused(boolean paused) {
        for (HardwarePort port : new LinkedHashSet<>(owners.values())) {
            try {
                port.setDetectionPaused(paused);
            } catch (Throwable failure) {
                AlgorithmLog.Holder.get().warn("[CompositeHardwarePort.setDetectionPaused] " + failure);
            }
        }
    }

    @Override
    public void setBarcodeScannersEnabled(boolean enabled) {
        for (HardwarePort port : new LinkedHashSet<>(owners.values())) {
            try {
                port.setBarcodeScannersEnabled(enabled);
            } catch (Throwable failure) {
                AlgorithmLog.Holder.get().warn("[CompositeHardwarePort.setBarcodeScannersEnabled] " + failure);
            }
        }
    }

    @Override
    public void read(String parameterId) {
        HardwarePort port = owners.get(parameterId);
        if (port == null) {
            AlgorithmLog.Holder.get().debug(
                    "[CompositeHardwarePort.read] no adapter for " + parameterId);
            reporter.report(new HardwareEvent.ParameterReported(
                    parameterId, false,
                    "not verified — no adapter registered"));
            return;
        }
        port.read(parameterId);
    }
}
