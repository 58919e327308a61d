/*
 * Waits for the terminal's answer to an activate request and falls back to LoggedIn on failure. On
 * entry it either ends at once on a pending cancel or arms a request timeout, then reacts to the
 * reply and to timer and connection events. A success moves to Open, and errors or exhausted
 * recovery return to LoggedIn. Busy and wrong-state replies hand off to BusyRetryLoggedIn or
 * RecoverWrongState while the message can still be restored, and connection loss or timeouts end
 * in Disconnected. The only shared state is the context's pending-event, pending-cancel,
 * pending-activate and recovering-wrong-state flags, and each transition goes through setState.
 */
package com.velneria.timapi.statemachine.sixml.states;

import com.velneria.timapi.statemachine.sixml.AbstractContext;
import com.velneria.timapi.statemachine.sixml.AbstractState;

import java.util.logging.Level;

public class ActivatingInClosed extends DefaultState {

    static final String CLASS_NAME = ActivatingInClosed.class.getName();

    @Override
    public void enterState() throws Exception {
        // The base entry work runs first; only then is the pending-cancel flag read, so a cancel
        // recorded before this state was entered ends the activation instead of starting a new
        // wait.
        super.enterState();
        if (getContext().conditionHasPendingCancel()) {
            // Both flags are cleared before the error is reported and LoggedIn is entered, so
            // neither a later state nor a later entry here sees a stale cancel or event.
            getContext().actionClearPendingCancel();
            getContext().actionClearPendingEvent();
            getContext().actionErrorCancelledByEcr();
            getContext().setState(new LoggedIn(getContext()));
        } else {
            // With no pending cancel, the request timeout is armed here, and timeout() below fires
            // when it runs out.
            getContext().actionArmTimeoutRequest();
        }
    }

    public ActivatingInClosed(AbstractContext context) {
        super(context);
    }

    @Override
    public void activate() throws Exception {
        // Requests that arrive while the activate is outstanding get actionErrorRequestInProgress
        // and do not change the state. The same reply is used by most of the request methods
        // below.
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void applicationInformation() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void balance() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void cancel() throws Exception {
        // Both branches send the cancel. With a pending event the pending-cancel flag is also set,
        // and enterState reads it to turn the next entry into a cancelled-error exit to LoggedIn.
        if (getContext().conditionHasPendingEvent()) {
            getContext().actionSetPendingCancel();
            getContext().actionCancel();
        } else {
            getContext().actionCancel();
        }
    }

    @Override
    public void changeSettings() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void commit() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void connect() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void counterRequest() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void deactivate() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void disconnect() throws Exception {
        // Disconnect is carried out even mid-activation: an error answer is sent for it, both
        // pending flags are dropped, and the state ends in Disconnected.
        getContext().actionSendErrorResponseDisconnect();
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().actionDisconnect();
        getContext().setState(new Disconnected(getContext()));
    }

    @Override
    public void dccRates() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void hardwareInformation() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void initTransaction() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void initTransactionWithDialog() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void clientIdentification() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void login() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void logout() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void reboot() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void reconciliation() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void receiptRequest() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void reconfig() throws Exception {
        getContext().actionErrorRequestInProgress();
    }
    
    @Override
    public void rollback() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void softwareUpdate() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void systemInformation() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void transaction() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void transactionInfoRequest() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void connected() throws Exception {
    }

    @Override
    public void connectFailed() throws Exception {
        // A failed connect clears the pending flags and enters ErrorState without calling any
        // error-reporting action of its own.
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().setState(new ErrorState(getContext()));
    }

    @Override
    public void responseRequest() throws Exception {
        // A successful response ends any wrong-state recovery. A pending activate is done now and
        // is cleared; the other pending flags are kept and are dealt with in Open.
        getContext().actionClearRecoveringWrongState();
        getContext().actionProcessResponseActivate();
        if (getContext().conditionHasPendingActivate()) {
            getContext().actionClearPendingEvent();
        }
        getContext().setState(new Open(getContext()));
    }

    @Override
    public void responseError() throws Exception {
        // An error reply gives up on the activate: recovery, event and cancel flags are all
        // cleared before the error is processed, and the state returns to LoggedIn.
        getContext().actionClearRecoveringWrongState();
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().actionProcessResponseError();
        getContext().setState(new LoggedIn(getContext()));
    }

    @Override
    public void responseBusy() throws Exception {
        // Three cases. With no pending event and a restorable message, the message is restored and
        // marked as a pending activate for the retry. With a pending event already,
        // BusyRetryLoggedIn is entered unchanged. With nothing restorable, the request fails into
        // LoggedIn.
        if (!getContext().conditionHasPendingEvent() && getContext().conditionCanRestorePendingMessage()) {
            getContext().actionRestorePendingMessage();
            getContext().actionSetPendingActivate();
            getContext().setState(new BusyRetryLoggedIn(getContext()));
        } else if (getContext().conditionCanRestorePendingMessage()) {
            getContext().setState(new BusyRetryLoggedIn(getContext()));
        } else {
            getContext().actionClearRecoveringWrongState();
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionProcessResponseError();
            getContext().setState(new LoggedIn(getContext()));
        }
    }

    @Override
    public void responseWrongState() throws Exception {
        // The first branch stops a loop. If the recovering flag is still set from an earlier
        // wrong-state reply, a second one gives up instead of entering RecoverWrongState again.
        if (getContext().conditionIsRecoveringWrongState() && getContext().conditionCanRestorePendingMessage()) {
            // Wrong state for recover was already handled.
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionClearRecoveringWrongState();
            getContext().actionProcessResponseError();
            getContext().setState(new LoggedIn(getContext()));
        } else if (getContext().conditionHasPendingEvent() && getContext().conditionCanRestorePendingMessage()) {
            getContext().setState(new RecoverWrongState(getContext()));
        } else if (getContext().conditionCanRestorePendingMessage()) {
            getContext().actionSetPendingActivate();
            getContext().setState(new RecoverWrongState(getContext()));
        } else {
            getContext().actionClearRecoveringWrongState();
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionProcessResponseError();
            getContext().setState(new LoggedIn(getContext()));
        }
    }

    @Override
    public void notificationStatusChanged() throws Exception {
        getContext().actionProcessNotificationStatusChanged();
        // A status notification shows the terminal is still working, so the transaction timeout is
        // re-armed to extend the wait.
        getContext().actionRearmTimeoutTransaction();
    }

    @Override
    public void timeout() throws Exception {
        // The dead timer is armed before the cancel is sent. If the cancel brings no reply,
        // deadTimerTimeout later disconnects.
        getContext().actionArmDeadTimer();
        getContext().actionCancel();
    }

    @Override
    public void keepAliveTimeout() throws Exception {
        // Any Throwable from the cleanup actions is caught and logged at WARNING, and setState to
        // Disconnected runs again in the handler, so a lost keep-alive always ends in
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
        // An activate is sent again on busy-to-idle only when a pending event is recorded.
        // Otherwise the event is ignored.
        if (getContext().conditionHasPendingEvent()) {
            getContext().actionActivate();
        }
    }

    @Override
    public void deadTimerTimeout() throws Exception {
        // This is reached after timeout() armed the dead timer and the cancel got no answer. The
        // activation is dropped with a timeout error and a disconnect.
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().actionErrorTimeout();
        getContext().actionDisconnect();
        getContext().setState(new Disconnected(getContext()));
    }

    @Override
    public void closeReader() throws Exception {
        // Reader, maintenance, dialog, checkout and device requests from here to the end of the
        // class are also answered with actionErrorRequestInProgress while the activate is pending.
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void openReader() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void ejectCard() throws Exception {
        getContext().actionErrorRequestInProgress();
    }
    
    @Override
    public void openMaintenanceWindow() throws Exception {
        getContext().actionErrorRequestInProgress();
    }
    
    @Override
    public void closeMaintenanceWindow() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void activateServiceMenu() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void balanceInquiry() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void openDialogMode() throws Exception {
    	getContext().actionErrorRequestInProgress();
    }
    
    @Override
    public void closeDialogMode() throws Exception {
    	getContext().actionErrorRequestInProgress();
    }
    
    @Override
    public void showSignatureCapture() throws Exception {
    	getContext().actionErrorRequestInProgress();
    }

    @Override
    public void showDialog() throws Exception {
    	getContext().actionErrorRequestInProgress();
    }

    @Override
    public void sendCardCommand() throws Exception {
    	getContext().actionErrorRequestInProgress();
    }

    @Override
    public void printOnTerminal() throws Exception {
    	getContext().actionErrorRequestInProgress();
    }

    @Override
    public void loyaltyData() throws Exception {
    	getContext().actionErrorRequestInProgress();
    }

    @Override
    public void startCheckout() throws Exception {
    	getContext().actionErrorRequestInProgress();
    }

    @Override
    public void finishCheckout() throws Exception {
    	getContext().actionErrorRequestInProgress();
    }

    @Override
    public void provideLoyaltyBasket() throws Exception {
    	getContext().actionErrorRequestInProgress();
    }

    @Override
    public void provideVasResult() throws Exception {
    	getContext().actionErrorRequestInProgress();
    }

    @Override
    public void mobileTopupIssuerInfo() throws Exception {
    	getContext().actionErrorRequestInProgress();
    }

    @Override
    public void mobileTopup() throws Exception {
    	getContext().actionErrorRequestInProgress();
    }

    @Override
    public void ageCheck() throws Exception {
    	getContext().actionErrorRequestInProgress();
    }

    @Override
    public void deviceMaintenance() throws Exception {
    	// As with every request above, device maintenance is not queued. It is refused with the
    	// in-progress error.
    	getContext().actionErrorRequestInProgress();
    }
    
    /**
     * Factory.
     */
    public static class Factory implements SixmlStateFactories.Factory {

        @Override
        public AbstractState createState(AbstractContext context) {
            // Each call builds a new state bound to the given context. No instance is shared
            // between contexts.
            return new ActivatingInClosed(context);
        }
    }
}
