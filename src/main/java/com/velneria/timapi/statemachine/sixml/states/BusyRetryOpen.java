/*
 * Waits out a busy terminal while the connection is open, retrying or giving up. On entry it
 * simulates a busy terminal status. It then arms the busy-retry timeout, or, when
 * conditionBusycounterLessMaxretries is false, clears recovery and pending state, reports a busy
 * error and returns to Open. A timeout or busy-to-idle change increments the busy counter and
 * returns to Open with no resend, so the retried work is left to Open. Cancel reports cancellation
 * by the ECR and also returns to Open.
 */
package com.velneria.timapi.statemachine.sixml.states;

import com.velneria.timapi.statemachine.sixml.AbstractContext;
import com.velneria.timapi.statemachine.sixml.AbstractState;

import java.util.logging.Level;

public class BusyRetryOpen extends DefaultState {
    static final String CLASS_NAME = "com.velneria.timapi.statemachine.sixml.states.BusyRetryOpen";

    public BusyRetryOpen(AbstractContext context) {
        super(context);
    }

    @Override
    public void enterState() throws Exception {
        super.enterState();
        getContext().actionSimulateTerminalstatusBusy();
        // The return below stops the retry timeout from being armed after the switch to Open.
        if (!getContext().conditionBusycounterLessMaxretries()) {
            getContext().actionClearRecoveringWrongState();
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionErrorBusy();
            getContext().setState(new Open(getContext()));
            return;
        }
        getContext().actionArmTimeoutBusyRetry();
    }

    @Override
    public void cancel() throws Exception {
        // Recovery state is left as is here; only pending event and cancel are cleared before the
        // cancel error is reported.
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().actionErrorCancelledByEcr();
        getContext().actionCancel();
        getContext().setState(new Open(getContext()));
    }

    @Override
    public void timeout() throws Exception {
        // The higher count stays behind, so a further busy round is checked against it.
        getContext().actionBusycounterIncrement();
        getContext().setState(new Open(getContext()));
    }

    @Override
    public void keepAliveTimeout() throws Exception {
        // Throwable is caught so Disconnected is reached even if clearing, error reporting or
        // disconnecting throws; the failure is only logged.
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
        getContext().setState(new Open(getContext()));
    }
    public static class Factory implements SixmlStateFactories.Factory {
        @Override
        public AbstractState createState(AbstractContext context) {
            return new BusyRetryOpen(context);
        }
    }
}
