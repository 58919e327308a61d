/*
 * Answers the payment terminal startup check. Any other parameter id is refused at once. A machine
 * without a fitted terminal passes at once on the caller's thread. Otherwise a worker thread
 * fetches the terminal, connects it if needed and reports whether it is connected. A thrown error
 * becomes a failed report carrying the terminals' key.
 */
package com.torlarex.hardware.init;

import com.torlarex.domain.payment.PaymentPort;
import com.torlarex.domain.payment.PaymentTerminals;
import com.torlarex.velrabex.algorithm.hardware.HardwarePort;
import com.torlarex.velrabex.events.Event;
import com.torlarex.velrabex.events.HardwareEvent;

import java.util.function.Consumer;

/**
 * The payment terminal as a startup step ({@code "paymentTerminal"}): a machine without a terminal
 * passes; a fitted one passes once it is connected.
 */
public final class PaymentInitAdapter implements HardwarePort {

    private static final String PARAMETER = "paymentTerminal";

    private final PaymentTerminals terminals;
    private final Consumer<Event> events;

    public PaymentInitAdapter(PaymentTerminals terminals, Consumer<Event> events) {
        this.terminals = terminals;
        this.events = events;
    }

    @Override
    public void read(String parameter) {
        if (!PARAMETER.equals(parameter)) {
            report(parameter, false, "not verified \u2014 the payment adapter does not own this parameter");
            return;
        }
        if (!PaymentTerminals.isFitted(terminals)) {
            report(parameter, true, "no payment terminal fitted");
            return;
        }
        new Thread(() -> {
            try {
                // A fitted setup can still yield no terminal; that fails with the key and "no
                // terminal".
                PaymentPort terminal = terminals.terminal();
                if (terminal == null) {
                    report(parameter, false, terminals.key() + ": no terminal");
                    return;
                }
                if (!terminal.isConnected()) {
                    // The result of connectDevice is not used; the second isConnected call
                    // decides.
                    terminal.connectDevice();
                }
                // The terminals' key is the value on success as well as on failure.
                report(parameter, terminal.isConnected(), terminals.key());
            } catch (Throwable t) {
                report(parameter, false, terminals.key() + ": " + t);
            }
        }, "payment-init-check").start();
    }

    private void report(String parameter, boolean ok, String value) {
        events.accept(new HardwareEvent.ParameterReported(parameter, ok, value));
    }
}
