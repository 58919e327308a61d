/*
 * Wires the deposit state machine, the readiness tracker and the optional hardware helpers to one
 * shared EventBus and serves as their facade. Input goes in through submit, which posts to the
 * bus, and results are read back through state, depositContext and the readiness flags. Without a
 * HardwarePort the init, recovery and keepalive helpers stay null.
 */
package com.torlarex.velrabex.algorithm;

import com.torlarex.velrabex.algorithm.deposit.DepositConfig;
import com.torlarex.velrabex.algorithm.deposit.DepositContext;
import com.torlarex.velrabex.algorithm.deposit.DepositState;
import com.torlarex.velrabex.algorithm.deposit.DepositStateMachine;
import com.torlarex.velrabex.algorithm.hardware.HardwareInit;
import com.torlarex.velrabex.algorithm.hardware.HardwareKeepalive;
import com.torlarex.velrabex.algorithm.hardware.HardwareParameters;
import com.torlarex.velrabex.algorithm.hardware.HardwarePort;
import com.torlarex.velrabex.algorithm.hardware.HardwareRecovery;
import com.torlarex.velrabex.algorithm.hardware.MachineReadiness;
import com.torlarex.velrabex.algorithm.port.Ports;
import com.torlarex.velrabex.events.Event;
import com.torlarex.velrabex.events.HardwareParameter;
import com.torlarex.velrabex.events.KeepaliveCheck;

import java.util.List;

public final class RvmAlgorithm {

    private final EventBus bus = new EventBus();
    private final DepositStateMachine deposit;
    private final MachineReadiness readiness;
    private final HardwareInit hardwareInit;
    private final HardwareRecovery recovery;
    private final HardwareKeepalive keepalive;

    public RvmAlgorithm(Ports ports, DepositConfig config, HardwarePort hardware,
                        List<HardwareParameter> hardwareParameters,
                        List<KeepaliveCheck> keepaliveChecks,
                        Clock clock) {
        // Only the deposit machine gets the SYSTEM fallback for a null clock; recovery and
        // keepalive below receive the clock exactly as passed.
        this.deposit = new DepositStateMachine(bus, ports, config, clock != null ? clock : Clock.SYSTEM);
        this.readiness = new MachineReadiness(bus);
        this.hardwareInit = hardware == null ? null
                : new HardwareInit(bus, hardware, ports.timer, hardwareParameters);
        this.recovery = hardware == null ? null
                : new HardwareRecovery(bus, hardware, ports.timer, clock);
        // Keepalive exists only with hardware and at least one check.
        this.keepalive = (hardware == null || keepaliveChecks == null || keepaliveChecks.isEmpty())
                ? null
                : new HardwareKeepalive(bus, hardware, ports.timer, clock, keepaliveChecks);
    }

    public RvmAlgorithm(Ports ports, DepositConfig config) {
        // Goes to the four-argument constructor with no hardware, so nothing hardware-related is
        // built.
        this(ports, config, null, null);
    }

    public RvmAlgorithm(Ports ports, DepositConfig config, HardwarePort hardware,
                        List<HardwareParameter> hardwareParameters) {
        // Default keepalive checks are loaded only when hardware is present, and the system clock
        // is used.
        this(ports, config, hardware, hardwareParameters,
                hardware == null ? null : HardwareParameters.keepaliveChecks(),
                Clock.SYSTEM);
    }

    public void submit(Event event) {
        bus.post(event);
    }

    public EventBus events() {
        return bus;
    }

    public DepositState state() {
        return deposit.state();
    }

    public DepositContext depositContext() {
        return deposit.context();
    }

    public boolean isReadyForTransaction() {
        return readiness.isReady();
    }

    public boolean isHardwareInitRunning() {
        // False when no hardware was given.
        return hardwareInit != null && hardwareInit.isRunning();
    }

    public HardwareKeepalive keepalive() {
        // Null whenever the constructor skipped keepalive.
        return keepalive;
    }
}
