/*
 * Handles a busy terminal while logged in by waiting and retrying, or by giving up. On entry it
 * simulates a busy terminal status. It then either arms the busy-retry timeout or, when
 * conditionBusycounterLessMaxretries is false, clears recovery and pending state, reports a busy
 * error and moves to LoggedIn. A timeout and a busy-to-idle transaction change both increment the
 * busy counter and return to LoggedIn, so each busy round leaves a higher count behind. Cancel and
 * keep-alive loss end the wait with their own error reports.
 */
package com.velneria.timapi.statemachine.sixml.states;

import com.velneria.timapi.statemachine.sixml.AbstractContext;
import com.velneria.timapi.statemachine.sixml.AbstractState;

import java.util.logging.Level;

public class BusyRetryLoggedIn extends DefaultState {
    static final String CLASS_NAME = "com.velneria.timapi.statemachine.sixml.states.BusyRetryLoggedIn";

    public BusyRetryLoggedIn(AbstractContext context) {
        super(context);
    }

    @Override
    public void enterState() throws Exception {
        super.enterState();
        getContext().actionSimulateTerminalstatusBusy();
        // The return below matters: without it the retry timeout would be armed after this state
        // has already been left.
        if (!getContext().conditionBusycounterLessMaxretries()) {
            getContext().actionClearRecoveringWrongState();
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionErrorBusy();
            getContext().setState(new LoggedIn(getContext()));
            return;
        }
        getContext().actionArmTimeoutBusyRetry();
    }

    @Override
    public void cancel() throws Exception {
        // Pending event and cancel are cleared before the cancelled-by-ECR error is reported and
        // the cancel action runs.
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().actionErrorCancelledByEcr();
        getContext().actionCancel();
        getContext().setState(new LoggedIn(getContext()));
    }

    @Override
    public void timeout() throws Exception {
        getContext().actionBusycounterIncrement();
        getContext().setState(new LoggedIn(getContext()));
    }

    @Override
    public void keepAliveTimeout() throws Exception {
        // Throwable is caught so that a failing cleanup or disconnect action still ends in
        // Disconnected; the failure is only logged.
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
        getContext().setState(new LoggedIn(getContext()));
    }
    /**
     * Creates a fresh state bound to the given context through the shared factory interface.
     */
    public static class Factory implements SixmlStateFactories.Factory {
        @Override
        public AbstractState createState(AbstractContext context) {
            return new BusyRetryLoggedIn(context);
        }
    }
}
