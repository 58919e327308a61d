/*
 * Runs a busy retry while in dialog mode. On entry it marks the terminal status busy and checks
 * the retry budget. When the budget is spent it reports a busy error and returns to DialogMode;
 * otherwise it arms a retry timer. Each timer expiry or busy-to-idle event increments the busy
 * counter and returns to DialogMode. A cancel drops the pending work with a cancelled error, and a
 * lost keep-alive ends in Disconnected.
 */
package com.velneria.timapi.statemachine.sixml.states;

import com.velneria.timapi.statemachine.sixml.AbstractContext;
import com.velneria.timapi.statemachine.sixml.AbstractState;

import java.util.logging.Level;

public class BusyRetryDialogMode extends DefaultState {
	
	final static String CLASS_NAME = BusyRetryDialogMode.class.getName();
	
    @Override
    public void enterState() throws Exception {
        super.enterState();
        getContext().actionSimulateTerminalstatusBusy();
        // When conditionBusycounterLessMaxretries is false the retries are used up. All flags are
        // cleared and a busy error ends the wait.
        if (!getContext().conditionBusycounterLessMaxretries()) {
            getContext().actionClearRecoveringWrongState();
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionErrorBusy();
            getContext().setState(new DialogMode(getContext()));
        } else {
            getContext().actionArmTimeoutBusyRetry();
        }
    }

    public BusyRetryDialogMode(AbstractContext context) {
        super(context);
    }

    @Override
    public void cancel() throws Exception {
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().actionErrorCancelledByEcr();
        getContext().actionCancel();
        getContext().setState(new DialogMode(getContext()));
    }

    @Override
    public void timeout() throws Exception {
        // The counter is incremented on every return to DialogMode, so repeated busy replies
        // eventually fail the check in enterState.
        getContext().actionBusycounterIncrement();
        getContext().setState(new DialogMode(getContext()));
    }

    @Override
    public void keepAliveTimeout() throws Exception {
        // Any Throwable from the cleanup actions is logged at WARNING and the state still moves to
        // Disconnected.
        try {
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionErrorConnectionLost();
            getContext().actionDisconnectConnectionLost();
            getContext().setState(new Disconnected(getContext()));
        } catch (Throwable t) {
            logger.log(Level.WARNING, "Exception", t);
            getContext().setState(new Disconnected(getContext()));
        }
    }

    @Override
    public void trxStateBusyToIdle() throws Exception {
        // Busy-to-idle returns early, before the retry timer, and counts as one retry just like a
        // timeout.
        getContext().actionBusycounterIncrement();
        getContext().setState(new DialogMode(getContext()));
    }

    /**
     * Factory.
     */
    public static class Factory implements SixmlStateFactories.Factory {

        @Override
        public AbstractState createState(AbstractContext context) {
            return new BusyRetryDialogMode(context);
        }
    }

}
