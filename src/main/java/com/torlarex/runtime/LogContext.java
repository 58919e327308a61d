package com.torlarex.runtime;

import com.torlarex.velrabex.events.Event;
import com.torlarex.velrabex.events.InputEvent;
import com.torlarex.velrabex.events.OutputEvent;

import eu.velrabex.base.logging.RvmLogger;
import eu.velrabex.base.logging.SystemMetrics;

import java.util.Locale;

/**
 * Keeps the context of the log lines current: CPU and memory samples from the runtime, and the
 * workflow and processing state from the machine events.
 */
public final class LogContext {

    private LogContext() {
    }

    /**
     * Publishes the latest CPU and memory sample.
     */
    public static void publish(double cpuPercent, double memoryPercent) {
        // Both values go out as text with two decimals, so a sample of 12.345 is logged as "12.35"
        // and a sample that is not a number leaves an empty field.
        SystemMetrics.getInstance().setCpu(percent(cpuPercent));
        SystemMetrics.getInstance().setRam(percent(memoryPercent));
    }

    /**
     * Two decimals; empty for values that are not a number.
     */
    private static String percent(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return "";
        }
        // The English locale keeps the decimal point a dot whatever the device language is, so the
        // log format does not change with the locale.
        return String.format(Locale.ENGLISH, "%.2f", value);
    }

    /**
     * Machine events, as the algorithm reports them.
     */
    public static void follow(Event event) {
        // Other event types leave the workflow and processing state as they were.
        if (event instanceof InputEvent.DepositStarted) {
            RvmLogger.setWorkflow("PROCESSING");
        } else if (event instanceof OutputEvent.DepositEnded) {
            RvmLogger.setWorkflow("WELCOME");
            RvmLogger.setProcessing("IDLE");
        } else if (event instanceof OutputEvent.StateChanged) {
            // The processing state takes the state name exactly as the event carries it.
            RvmLogger.setProcessing(((OutputEvent.StateChanged) event).to);
        }
    }
}
