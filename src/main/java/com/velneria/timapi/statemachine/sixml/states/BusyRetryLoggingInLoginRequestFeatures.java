/*
 * Waits out a busy terminal while login features are being requested. On entry it simulates a busy
 * terminal status. It then arms the busy-retry timeout, or, when
 * conditionBusycounterLessMaxretries is false, clears recovery and pending state, reports a busy
 * error and falls back to LoggedOut. A timeout or busy-to-idle change increments the busy counter,
 * calls actionRequestFeatures again and returns to LoginRequestFeatures. Cancel ends in LoggedOut
 * after reporting cancellation by the ECR, and keep-alive loss ends in Disconnected.
 */
package com.velneria.timapi.statemachine.sixml.states;

import com.velneria.timapi.statemachine.sixml.AbstractContext;
import com.velneria.timapi.statemachine.sixml.AbstractState;

import java.util.logging.Level;

public class BusyRetryLoggingInLoginRequestFeatures extends DefaultState {
    static final String CLASS_NAME = "com.velneria.timapi.statemachine.sixml.states.BusyRetryLoggingInLoginRequestFeatures";

    public BusyRetryLoggingInLoginRequestFeatures(AbstractContext context) {
        super(context);
    }

    @Override
    public void enterState() throws Exception {
        super.enterState();
        getContext().actionSimulateTerminalstatusBusy();
        // Without the return below, the retry timeout would be armed even though the state has
        // already moved to LoggedOut.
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
        // Recovery, pending event and pending cancel are cleared before the error and cancel
        // actions run, so LoggedOut starts without leftover work.
        getContext().actionClearRecoveringWrongState();
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().actionErrorCancelledByEcr();
        getContext().actionCancel();
        getContext().setState(new LoggedOut(getContext()));
    }

    @Override
    public void timeout() throws Exception {
        // The count is raised before the feature request is resent, so a repeated busy answer is
        // measured against this retry as well.
        getContext().actionBusycounterIncrement();
        getContext().actionRequestFeatures();
        getContext().setState(new LoginRequestFeatures(getContext()));
    }

    @Override
    public void keepAliveTimeout() throws Exception {
        // Throwable is caught so that the transition to Disconnected happens even when an action
        // in the try block fails; the failure is logged.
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
        getContext().actionRequestFeatures();
        getContext().setState(new LoginRequestFeatures(getContext()));
    }
    public static class Factory implements SixmlStateFactories.Factory {
        @Override
        public AbstractState createState(AbstractContext context) {
            return new BusyRetryLoggingInLoginRequestFeatures(context);
        }
    }
}
