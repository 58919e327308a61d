package com.torlarex.runtime;

import com.torlarex.backend.api.MachineCommand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/**
 * Plain-text printouts offered by the cloud.
 *
 * <ul>
 *   <li>A printout marked as a <em>dialog</em> is not shown: this
 *       machine has no printout dialog. The lines are logged and
 *       audited.</li>
 *   <li>Any other printout with lines is printed, but only once the
 *       idle gate lets it through, on a thread of its own.</li>
 * </ul>
 */
final class RemotePrintouts {

    private static final int SDK_SUCCESS = 1000;
    private static final int NO_PRINTER = -1;
    private static final int PAPER_NEAR_END = 200;

    interface Printer {
        int print(List<String> lines);
        int status();
        /** The SDK's words for a status code, for the report. */
        String describe(int status);
    }

    /** Runs a task once the machine is idle. */
    interface IdleGate {
        void whenIdle(String source, Runnable task);
    }

    private final Printer printer;
    private final IdleGate gate;
    private final Consumer<String> log;
    private final Consumer<String> audit;

    RemotePrintouts(Printer printer, IdleGate gate, Consumer<String> log,
            Consumer<String> audit) {
        this.printer = printer;
        this.gate = gate;
        this.log = log;
        this.audit = audit;
    }

    /**
     * One offered printout. Returns immediately; printing runs on a
     * thread of its own once the idle gate allows it.
     */
    void handle(String sourceName, MachineCommand command) {
        List<String> lines = lines(command.param("lines"));
        if ("true".equals(command.param("dialog"))) {
            String detail = "Printout offered by " + sourceName + " not shown: "
                    + "this machine has no printout dialog lines=" + lines.size()
                    + " first=\"" + first(lines) + "\"";
            log.accept("[RemotePrintouts.handle] " + detail);
            audit.accept(detail);
            return;
        }
        if (lines.isEmpty()) {
            log.accept("[RemotePrintouts.handle] " + sourceName
                    + " sent a printout without lines — nothing printed");
            return;
        }
        // The gate's callback starts a new thread, so a slow printer never holds up whatever runs
        // idle tasks.
        gate.whenIdle("remote printout", () -> new Thread(() -> print(lines),
                "remote-printout").start());
    }

    /**
     * True when the lines went out. Anything else is logged and audited.
     */
    boolean print(List<String> lines) {
        // Stays -1 when status throws, so an uninitialised printer is reported as not ready.
        int status = -1;
        try {
            status = printer.status();
        } catch (RuntimeException notInitialised) {
            // treated as a printer that is not ready
        }
        String problem;
        if (status != 0 && status != PAPER_NEAR_END) {
            problem = "printer not ready, status " + status + " (" + printer.describe(status) + ")";
        } else {
            // Starts as NO_PRINTER so a throwing print call falls through to the failure report.
            int result = NO_PRINTER;
            try {
                result = printer.print(lines);
            } catch (RuntimeException failed) {
                // reported below, like any other failure
            }
            if (printed(result)) {
                log.accept("[RemotePrintouts.print] " + lines.size() + " lines printed");
                return true;
            }
            problem = "printer answered " + result;
        }
        String detail = "Remote printout was not printed: " + problem
                + " lines=" + lines.size() + " first=\"" + first(lines) + "\"";
        log.accept("[RemotePrintouts.print] " + detail);
        audit.accept(detail);
        return false;
    }

    /**
     * One line per element, split at any line break; empty lines,
     * trailing ones included, are kept.
     */
    static List<String> lines(String serialised) {
        if (serialised == null || serialised.isEmpty()) {
            return new ArrayList<String>();
        }
        // The limit -1 keeps trailing empty strings; "a\n\nb\n" gives ["a", "", "b", ""]. \R
        // matches \n, \r\n and \r alike.
        return new ArrayList<String>(Arrays.asList(serialised.split("\\R", -1)));
    }

    private static String first(List<String> lines) {
        return lines.isEmpty() ? "" : lines.get(0);
    }

    static boolean printed(int result) {
        return result == 0 || result == SDK_SUCCESS;
    }
}
