/*
 * Waits out a busy terminal during the system-information step of login. On entry it simulates a
 * busy terminal status. It then arms the retry timeout, or, when
 * conditionBusycounterLessMaxretries is false, clears recovery state, signals login completion and
 * settles in LoggedIn without a busy error. A timeout or busy-to-idle change increments the busy
 * counter, calls actionSystemInformation again and returns to LoggingInSysinfo. Cancel also
 * signals login completion before reporting cancellation and ending in LoggedIn.
 */
package com.velneria.timapi.statemachine.sixml.states;

import com.velneria.timapi.statemachine.sixml.AbstractContext;
import com.velneria.timapi.statemachine.sixml.AbstractState;

import java.util.logging.Level;

public class BusyRetryLoggingInSysinfo extends DefaultState {
    static final String CLASS_NAME = "com.velneria.timapi.statemachine.sixml.states.BusyRetryLoggingInSysinfo";

    public BusyRetryLoggingInSysinfo(AbstractContext context) {
        super(context);
    }

    @Override
    public void enterState() throws Exception {
        super.enterState();
        getContext().actionSimulateTerminalstatusBusy();
        // Running out of retries at this step still counts as a completed login, so the state
        // moves to LoggedIn rather than LoggedOut.
        if (!getContext().conditionBusycounterLessMaxretries()) {
            getContext().actionClearRecoveringWrongState();
            getContext().actionNotifyLoginCompleted();
            getContext().setState(new LoggedIn(getContext()));
            return;
        }
        getContext().actionArmTimeoutBusyRetry();
    }

    @Override
    public void cancel() throws Exception {
        // Completion is signalled before the cancel error so the login is closed out even though
        // the step was interrupted.
        getContext().actionNotifyLoginCompleted();
        getContext().actionClearRecoveringWrongState();
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().actionErrorCancelledByEcr();
        getContext().actionCancel();
        getContext().setState(new LoggedIn(getContext()));
    }

    @Override
    public void timeout() throws Exception {
        // The counter is raised before the system-information request is resent, so the next busy
        // round sees the higher count.
        getContext().actionBusycounterIncrement();
        getContext().actionSystemInformation();
        getContext().setState(new LoggingInSysinfo(getContext()));
    }

    @Override
    public void keepAliveTimeout() throws Exception {
        // Throwable is caught so a failing action is logged and the state still becomes
        // Disconnected.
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
        getContext().actionSystemInformation();
        getContext().setState(new LoggingInSysinfo(getContext()));
    }
    public static class Factory implements SixmlStateFactories.Factory {
        @Override
        public AbstractState createState(AbstractContext context) {
            return new BusyRetryLoggingInSysinfo(context);
        }
    }
}
