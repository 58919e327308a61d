/*
 * Waits out a busy terminal during the login request itself. On entry it simulates a busy terminal
 * status. It then arms the retry timeout, or, when conditionBusycounterLessMaxretries is false,
 * clears recovery and pending state, reports a busy error and falls back to LoggedOut. A timeout
 * or busy-to-idle change increments the busy counter, calls actionLogin again and moves to
 * LoggingIn. Cancel also ends in LoggedOut. Since login never completed on these paths, nothing
 * here signals login completion.
 */
package com.velneria.timapi.statemachine.sixml.states;

import com.velneria.timapi.statemachine.sixml.AbstractContext;
import com.velneria.timapi.statemachine.sixml.AbstractState;

import java.util.logging.Level;

public class BusyRetryLoggingInLoggingIn extends DefaultState {
    static final String CLASS_NAME = "com.velneria.timapi.statemachine.sixml.states.BusyRetryLoggingInLoggingIn";

    public BusyRetryLoggingInLoggingIn(AbstractContext context) {
        super(context);
    }

    @Override
    public void enterState() throws Exception {
        super.enterState();
        getContext().actionSimulateTerminalstatusBusy();
        // The early return keeps the retry timeout from being armed once the state has been left
        // for LoggedOut.
        if (!getContext().conditionBusycounterLessMaxretries()) {
            getContext().actionClearRecoveringWrongState();
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionErrorBusy();
            getContext().setState(new LoggedOut(getContext()));
            return;
        }
        getContext().actionArmTimeoutBusyRetry();
    }

    @Override
    public void cancel() throws Exception {
        // Recovery state is cleared together with pending work so the cancel leaves no stale
        // recovery flag behind in LoggedOut.
        getContext().actionClearRecoveringWrongState();
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().actionErrorCancelledByEcr();
        getContext().actionCancel();
        getContext().setState(new LoggedOut(getContext()));
    }

    @Override
    public void timeout() throws Exception {
        // Incrementing first means the next busy round is checked against a count that includes
        // this retry.
        getContext().actionBusycounterIncrement();
        getContext().actionLogin();
        getContext().setState(new LoggingIn(getContext()));
    }

    @Override
    public void keepAliveTimeout() throws Exception {
        // Throwable is caught so a throwing cleanup or disconnect action is logged and
        // Disconnected is still reached.
        try {
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionErrorConnectionLost();
            getContext().actionDisconnectConnectionLost();
            getContext().setState(new Disconnected(getContext()));
        } catch (Throwable ex) {
            logger.log(Level.WARNING, "Exception", ex);
            getContext().setState(new Disconnected(getContext()));
        }
    }

    @Override
    public void trxStateBusyToIdle() throws Exception {
        getContext().actionBusycounterIncrement();
        getContext().actionLogin();
        getContext().setState(new LoggingIn(getContext()));
    }
    public static class Factory implements SixmlStateFactories.Factory {
        @Override
        public AbstractState createState(AbstractContext context) {
            return new BusyRetryLoggingInLoggingIn(context);
        }
    }
}
