/*
 * Waits for the response to a single outstanding reconfig request, delegating each action to the
 * shared context. Entering resets the pending-event and pending-cancel flags and arms the
 * long-request timeout. Almost all incoming ECR requests are refused with a request-in-progress
 * error while the state holds. A response leads to CommandFinishedInClosed, a busy reply to
 * BusyRetryLoggedIn, and a wrong-state reply to RecoverWrongState or CommandFinishedInClosed. Link
 * loss, connect failure and dead-timer expiry lead to Disconnected or ErrorState, and the nested
 * factory creates instances for a given context.
 */
package com.velneria.timapi.statemachine.sixml.states;

import com.velneria.timapi.statemachine.sixml.AbstractContext;
import com.velneria.timapi.statemachine.sixml.AbstractState;

import java.util.logging.Level;

public class WaitReconfig extends DefaultState {

    static final String CLASS_NAME = WaitReconfig.class.getName();

    public WaitReconfig(AbstractContext context_) {
        super(context_);
    }

    /**
     * Order matters: base entry, then both pending flags reset so leftovers from a previous
     * command cannot affect later branching, and last the long-request timeout.
     */
    public void enterState() throws Exception {
        super.enterState();
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().actionArmTimeoutLongRequest();
    }

    /**
     * Any request that would begin a new command is refused with a request-in-progress error and
     * leaves the state unchanged. Every single-line handler of this shape through
     * deviceMaintenance behaves the same way.
     */
    public void activate() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    public void applicationInformation() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    public void balance() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    /**
     * When the state is busy, the flags are cleared, a cancelled-by-ECR error is raised, the
     * cancel is sent and the command closes in CommandFinishedInClosed. When not busy but an event
     * is pending, the cancel is also marked pending before sending. Otherwise only the cancel goes
     * out; in both non-busy cases this state remains current.
     */
    public void cancel() throws Exception {
        if (getContext().conditionIsStateBusy()) {
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionErrorCancelledByEcr();
            getContext().actionCancel();
            getContext().setState( new CommandFinishedInClosed( getContext()));
        } else if (getContext().conditionHasPendingEvent()) {
            getContext().actionSetPendingCancel();
            getContext().actionCancel();
        } else {
            getContext().actionCancel();
        }
    }

    public void changeSettings() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    public void commit() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    public void connect() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    public void counterRequest() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    public void deactivate() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    /**
     * Sends the disconnect error response before clearing the flags and dropping the link, then
     * rests in Disconnected. The reconfig response is never processed here.
     */
    public void disconnect() throws Exception {
        getContext().actionSendErrorResponseDisconnect();
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().actionDisconnect();
        getContext().setState( new Disconnected( getContext()));
    }

    public void dccRates() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    public void hardwareInformation() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    public void initTransaction() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    public void initTransactionWithDialog() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    public void clientIdentification() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    public void login() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    public void logout() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    public void reboot() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    public void reconciliation() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    public void receiptRequest() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    public void reconfig() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    public void rollback() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    public void softwareUpdate() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    public void systemInformation() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    public void transaction() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    public void transactionInfoRequest() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    public void connected() throws Exception {
    }

    /**
     * Clears the pending flags and moves to ErrorState; no response handling or cancel happens on
     * a connect failure.
     */
    public void connectFailed() throws Exception {
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().setState( new ErrorState( getContext()));
    }

    /**
     * Clearing the recovering-wrong-state flag before processing the reconfig response keeps a
     * stale flag from forcing the first branch of responseWrongState later.
     */
    public void responseRequest() throws Exception {
        getContext().actionClearRecoveringWrongState();
        getContext().actionProcessResponseReconfig();
        getContext().setState( new CommandFinishedInClosed( getContext()));
    }

    /**
     * Also clears the pending flags, which responseRequest leaves alone, before processing the
     * error.
     */
    public void responseError() throws Exception {
        getContext().actionClearRecoveringWrongState();
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().actionProcessResponseError();
        getContext().setState( new CommandFinishedInClosed( getContext()));
    }

    /**
     * With no pending event and a restorable message, the message is restored and flagged as a
     * pending reconfig before BusyRetryLoggedIn. A pending event plus a restorable message goes
     * straight to BusyRetryLoggedIn, keeping the event. An unrestorable message gets the same
     * handling as responseError.
     */
    public void responseBusy() throws Exception {
        if (!getContext().conditionHasPendingEvent() && getContext().conditionCanRestorePendingMessage()) {
            getContext().actionRestorePendingMessage();
            getContext().actionSetPendingReconfig();
            getContext().setState( new BusyRetryLoggedIn( getContext()));
        } else if (getContext().conditionCanRestorePendingMessage()) {
            getContext().setState( new BusyRetryLoggedIn( getContext()));
        } else {
            getContext().actionClearRecoveringWrongState();
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionProcessResponseError();
            getContext().setState( new CommandFinishedInClosed( getContext()));
        }
    }

    /**
     * Checking the recovering flag first caps recovery at one attempt: a further wrong-state reply
     * while recovering ends the command with an error. Not recovering, with a pending event and a
     * restorable message, enters RecoverWrongState with that event intact. Not recovering, with no
     * pending event and a restorable message, sets a pending reconfig first. An unrestorable
     * message always reaches the final error branch.
     */
    public void responseWrongState() throws Exception {
        if (getContext().conditionIsRecoveringWrongState() && getContext().conditionCanRestorePendingMessage()) {
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionClearRecoveringWrongState();
            getContext().actionProcessResponseError();
            getContext().setState( new CommandFinishedInClosed( getContext()));
        } else if (getContext().conditionHasPendingEvent() && getContext().conditionCanRestorePendingMessage()) {
            getContext().setState( new RecoverWrongState( getContext()));
        } else if (getContext().conditionCanRestorePendingMessage()) {
            getContext().actionSetPendingReconfig();
            getContext().setState( new RecoverWrongState( getContext()));
        } else {
            getContext().actionClearRecoveringWrongState();
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionProcessResponseError();
            getContext().setState( new CommandFinishedInClosed( getContext()));
        }
    }

    /**
     * The notification is processed and the transaction timeout rearmed, so the wait is extended
     * without leaving this state.
     */
    public void notificationStatusChanged() throws Exception {
        getContext().actionProcessNotificationStatusChanged();
        getContext().actionRearmTimeoutTransaction();
    }

    /**
     * Arming the dead timer ahead of the cancel means an unanswered cancel still ends, via
     * deadTimerTimeout. This state remains current until then.
     */
    public void timeout() throws Exception {
        getContext().actionArmDeadTimer();
        getContext().actionCancel();
    }

    /**
     * The Throwable catch makes Disconnected the outcome even when a cleanup step fails. The
     * remaining steps are skipped and the error is logged at WARNING.
     */
    public void keepAliveTimeout() throws Exception {
        try {
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionErrorConnectionLost();
            getContext().actionDisconnectConnectionLost();
            getContext().setState( new Disconnected( getContext()));
        } catch (Throwable tr) {
            logger.log( Level.WARNING, "Exception", tr);
            getContext().setState( new Disconnected( getContext()));
        }
    }

    /**
     * An exception from any step here escapes the handler and skips the state change, unlike
     * keepAliveTimeout.
     */
    public void deadTimerTimeout() throws Exception {
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().actionErrorTimeout();
        getContext().actionDisconnect();
        getContext().setState( new Disconnected( getContext()));
    }

    public void closeReader() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    public void openReader() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    public void ejectCard() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    public void openMaintenanceWindow() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    public void closeMaintenanceWindow() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    public void activateServiceMenu() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    public void balanceInquiry() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    public void openDialogMode() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    public void closeDialogMode() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    public void showSignatureCapture() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    public void showDialog() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    public void sendCardCommand() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    public void printOnTerminal() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    public void loyaltyData() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    public void startCheckout() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    public void finishCheckout() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    public void provideLoyaltyBasket() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    public void provideVasResult() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    public void mobileTopupIssuerInfo() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    public void mobileTopup() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    public void ageCheck() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    public void deviceMaintenance() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    /**
     * Each call yields a new WaitReconfig on the given context.
     */
    public static class Factory implements SixmlStateFactories.Factory {

        public AbstractState createState(AbstractContext context) {
            return new WaitReconfig( context);
        }
    }
}
