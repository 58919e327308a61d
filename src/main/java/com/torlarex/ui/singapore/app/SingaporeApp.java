/*
 * Sets up the kiosk's services once, when the process starts. It installs the machine process,
 * sets the backend URL and creates the machine runtime, whose events are submitted back into that
 * runtime's own algorithm. It then installs the printer and the ticket renderer and starts the
 * runtime. After that it sets the payment gateway, starts the card terminal and publishes it
 * together with an advertising player through their holders. The terminal's host looks up
 * whichever runtime is current on every call, so it never keeps a reference from startup.
 */
package com.torlarex.ui.singapore.app;

import android.app.Application;
import android.util.Log;

import com.torlarex.backend.BackendEnvironment;
import com.torlarex.runtime.MachineHosts;
import com.torlarex.runtime.MachineProcess;
import com.torlarex.runtime.MachineRuntime;
import com.torlarex.velrabex.advertising.Advertising;
import com.torlarex.velrabex.printer.Printers;
import com.torlarex.velrabex.printer.VoucherRenderers;
import com.torlarex.velrabex.printer.impl.PrinterManager;
import com.torlarex.ui.singapore.EzlinkTerminal;
import com.torlarex.ui.singapore.FrameAdvertising;
import com.torlarex.ui.singapore.PaylahGateway;
import com.torlarex.ui.singapore.StartupLog;

import eu.velrabex.base.logging.RvmLogger;

/**
 * Application entry point: installs the machine process, the runtime, the printer and voucher
 * renderer, the payment gateway and terminal, and the advertising frame.
 */
public final class SingaporeApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        MachineProcess.install(this, "L88-SG");
        // Single-element holder so the event callback can reach the runtime it is handed to.
        MachineRuntime[] runtimes = new MachineRuntime[1];
        // The backend base URL is chosen by BackendEnvironment from the flags and candidate hosts,
        // and is set before the runtime is created.
        MachineHosts.setBackendUrl(BackendEnvironment.baseUrl(false, "//settings.alpha.example/", true, true,
                "//test.beta.example/", "//live.gamma.example/", "//test.delta.example/",
                "//live.delta.example/"));
        // The callback reads runtimes[0] only when an event arrives, so each event goes to the
        // algorithm of the runtime that create returned.
        runtimes[0] = MachineRuntime.create(this, event -> runtimes[0].algorithm().submit(event),
                message -> Log.i("Singapore", "[MachineRuntime] " + message), "3.0.0.20261126-1417");
        Printers.install(PrinterManager.getInstance());
        VoucherRenderers.install(new SingaporeVoucherLayout());
        // The startup log is attached to the algorithm's event stream before start() is called.
        StartupLog.listen(runtimes[0].algorithm().events());
        runtimes[0].start();
        PaylahGateway.Holder.set(new HttpPaylahGateway());
        // Each host callback asks MachineRuntime.current() at call time, so the answers follow
        // whichever runtime is active rather than the one built above.
        PaxEzlinkTerminal terminal = new PaxEzlinkTerminal(new PaxEzlinkTerminal.Host() {
            /** Last reported fault; null when none is active. */
            private String fault;

            @Override
            public String currentOrderId() {
                MachineRuntime runtime = MachineRuntime.current();
                // With no current runtime the terminal sees no open order and gets null.
                return runtime == null ? null : runtime.openOrderId();
            }

            @Override
            public boolean cardEnabled() {
                MachineRuntime runtime = MachineRuntime.current();
                // With no current runtime, card payment is reported as disabled.
                return runtime != null && runtime.screenConfig().offersCard();
            }

            @Override
            public synchronized void terminalFault(String fault, String detail) {
                if (fault == null) {
                    fault = null;
                } else if (fault.isEmpty()) {
                    // An empty fault keeps the current one, or marks a generic one.
                    fault = this.fault;
                    if (fault == null) {
                        fault = "raised";
                    }
                }
                // Repeats are not logged. For example, with no active fault a call with "" stores
                // and logs "raised", and a second "" keeps "raised", finds it equal and returns; a
                // later null logs "fault cleared" once.
                if (fault == null ? this.fault == null : fault.equals(this.fault)) {
                    return;
                }
                this.fault = fault;
                RvmLogger.i(new StringBuilder("[SingaporeApp.terminalFault] payment terminal ")
                        .append(fault == null ? "fault cleared" : "fault " + fault).append(" (").append(detail).append(")")
                        .toString());
            }

            @Override
            public boolean maintenanceTest() {
                // The maintenance test is never offered.
                return false;
            }
        });
        // The terminal is started before it is published through the holder.
        terminal.start(this);
        EzlinkTerminal.Holder.set(terminal);
        // The advertising frame plays its content into whatever view group it is handed.
        FrameAdvertising.Holder.set(group -> Advertising.playInto(group));
        Log.i("SingaporeApp", "[SingaporeApp.onCreate] algorithm ready, no machine attached");
    }
}
