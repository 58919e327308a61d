/*
 * Waits out a busy terminal during the application-information step of login. On entry it
 * simulates a busy terminal status. It then arms the retry timeout, or, when
 * conditionBusycounterLessMaxretries is false, clears recovery state, signals login completion and
 * settles in LoggedIn. Unlike the logged-in variant, this exhaustion path reports no busy error
 * and leaves pending event and cancel untouched. A timeout or busy-to-idle change increments the
 * busy counter, calls actionApplicationInformation again and moves on to LoggingInBrands.
 */
package com.velneria.timapi.statemachine.sixml.states;

import com.velneria.timapi.statemachine.sixml.AbstractContext;
import com.velneria.timapi.statemachine.sixml.AbstractState;

import java.util.logging.Level;

public class BusyRetryLoggingInAppinfo extends DefaultState {
    static final String CLASS_NAME = "com.velneria.timapi.statemachine.sixml.states.BusyRetryLoggingInAppinfo";

    public BusyRetryLoggingInAppinfo(AbstractContext context) {
        super(context);
    }

    @Override
    public void enterState() throws Exception {
        super.enterState();
        getContext().actionSimulateTerminalstatusBusy();
        // Exhausted retries still count as a finished login here, so the login-completed
        // notification is sent before entering LoggedIn.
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
        // Login completion is signalled first, so a cancel during login still releases anyone
        // waiting on it before the cancel error is raised.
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
        // The counter is incremented before the request is resent, so a further busy answer is
        // checked against the higher count.
        getContext().actionBusycounterIncrement();
        getContext().actionApplicationInformation();
        getContext().setState(new LoggingInBrands(getContext()));
    }

    @Override
    public void keepAliveTimeout() throws Exception {
        // Throwable is caught so the state always ends in Disconnected even if a cleanup or
        // disconnect action throws.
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
        getContext().actionApplicationInformation();
        getContext().setState(new LoggingInBrands(getContext()));
    }
    public static class Factory implements SixmlStateFactories.Factory {
        @Override
        public AbstractState createState(AbstractContext context) {
            return new BusyRetryLoggingInAppinfo(context);
        }
    }
}
