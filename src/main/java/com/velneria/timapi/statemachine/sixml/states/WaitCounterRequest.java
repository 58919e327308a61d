/*
 * Handles events while the state machine waits for the terminal's reply to a counter request.
 * Entering clears the pending-event and pending-cancel flags in the shared context and arms the
 * request timeout. Further requests are refused with a request-in-progress error. A counter
 * response is processed and finishes in CommandFinishedInOpen. When the pending message can be
 * restored, a busy reply is retried through BusyRetryOpen and a wrong-state reply through
 * RecoverWrongState. On timeout the request is cancelled and a dead timer is armed; its expiry,
 * like a keep-alive loss or a disconnect, ends in Disconnected.
 */
package com.velneria.timapi.statemachine.sixml.states;

import com.velneria.timapi.statemachine.sixml.AbstractContext;
import com.velneria.timapi.statemachine.sixml.AbstractState;

import java.util.logging.Level;

public class WaitCounterRequest extends DefaultState {

    static final String CLASS_NAME = "com.velneria.timapi.statemachine.sixml.states.WaitCounterRequest";

    /**
     * Creates a new instance of state "WaitCounterRequest"
     *
     * @param context the state machine context holding the state machine variables
     */
    public WaitCounterRequest(AbstractContext context) {
        super(context);
    }

    /**
     * After the superclass entry, starts from clean pending flags so nothing from the previous
     * state carries over, then arms the request timeout handled in timeout().
     */
    @Override
    public void enterState() throws Exception {
        super.enterState();
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().actionArmTimeoutRequest();
    }

    /**
     * Every handler here that only calls actionErrorRequestInProgress rejects the new request and
     * keeps WaitCounterRequest as the state.
     */
    @Override
    public void activate() throws Exception {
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

    /**
     * In the busy state, the pending flags are cleared, a cancelled-by-ECR error is reported, the
     * cancel is sent and the command finishes. With an event pending, the cancel is marked pending
     * before being sent; otherwise it is only sent. Only the first case leaves this state.
     */
    @Override
    public void cancel() throws Exception {
        if(getContext().conditionIsStateBusy()) {
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionErrorCancelledByEcr();
            getContext().actionCancel();
            getContext().setState(new CommandFinishedInOpen(getContext()));
        } else if(getContext().conditionHasPendingEvent()) {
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

    /**
     * A second counter request is rejected while the first still awaits its reply.
     */
    @Override
    public void counterRequest() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void deactivate() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    /**
     * The outstanding request gets its error response before the flags are cleared and the
     * connection is closed.
     */
    @Override
    public void disconnect() throws Exception {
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

    /**
     * Goes to ErrorState after clearing the pending flags, without sending an error response for
     * the request.
     */
    @Override
    public void connectFailed() throws Exception {
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().setState(new ErrorState(getContext()));
    }

    /**
     * There is no auto-commit branch here: the reply is always processed as a counter response,
     * after the recovering-wrong-state flag is cleared.
     */
    @Override
    public void responseRequest() throws Exception {
        getContext().actionClearRecoveringWrongState();
        getContext().actionProcessResponseCounterRequest();
        getContext().setState(new CommandFinishedInOpen(getContext()));
    }

    /**
     * Clears the recovering and pending flags before processing the error, so
     * CommandFinishedInOpen is entered with none of them set.
     */
    @Override
    public void responseError() throws Exception {
        getContext().actionClearRecoveringWrongState();
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().actionProcessResponseError();
        getContext().setState(new CommandFinishedInOpen(getContext()));
    }

    /**
     * Busy replies are retried when the pending message can be restored. With no event pending,
     * the message is restored and a counter request is marked pending before BusyRetryOpen. With
     * an event already pending, the state moves to BusyRetryOpen without touching it. If the
     * message cannot be restored, the error is processed and the command finishes.
     */
    @Override
    public void responseBusy() throws Exception {
        // Example: no pending event and a restorable message. The first test passes, so the
        // message is restored and the counter request is marked pending before the retry state.
        if(!getContext().conditionHasPendingEvent() && getContext().conditionCanRestorePendingMessage()) {
            getContext().actionRestorePendingMessage();
            getContext().actionSetPendingCounterRequest();
            getContext().setState(new BusyRetryOpen(getContext()));
        } else if (getContext().conditionCanRestorePendingMessage()) {
            getContext().setState(new BusyRetryOpen(getContext()));
        } else {
            getContext().actionClearRecoveringWrongState();
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionProcessResponseError();
            getContext().setState(new CommandFinishedInOpen(getContext()));
        }
    }

    /**
     * Order matters: a wrong-state reply during a running recovery ends the command with the
     * processed error instead of recovering again. Otherwise a restorable message moves to
     * RecoverWrongState, marking the counter request pending only when no other event is pending.
     * An unrestorable message finishes with the processed error.
     */
    @Override
    public void responseWrongState() throws Exception {
        if(getContext().conditionIsRecoveringWrongState() && getContext().conditionCanRestorePendingMessage()) {
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionClearRecoveringWrongState();
            getContext().actionProcessResponseError();
            getContext().setState(new CommandFinishedInOpen(getContext()));
        } else if (getContext().conditionHasPendingEvent() && getContext().conditionCanRestorePendingMessage()) {
            getContext().setState(new RecoverWrongState(getContext()));
        } else if(getContext().conditionCanRestorePendingMessage()) {
            // Example: not recovering, no pending event, restorable message. The first two tests
            // fail, so this branch marks the counter request pending and enters recovery.
            getContext().actionSetPendingCounterRequest();
            getContext().setState(new RecoverWrongState(getContext()));
        } else {
            getContext().actionClearRecoveringWrongState();
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionProcessResponseError();
            getContext().setState(new CommandFinishedInOpen(getContext()));
        }
    }

    /**
     * Status notifications are processed and re-arm the transaction timeout, so they extend the
     * wait without a state change.
     */
    @Override
    public void notificationStatusChanged() throws Exception {
        getContext().actionProcessNotificationStatusChanged();
        getContext().actionRearmTimeoutTransaction();
    }

    /**
     * Nothing to do on a connected event in this state.
     */
    @Override
    public void connected() throws Exception {
    }

    /**
     * Does not disconnect directly: the request is cancelled, the dead timer is armed and the
     * state stays WaitCounterRequest, so the response handlers still apply. The dead timer's
     * expiry is handled by deadTimerTimeout, which disconnects.
     */
    @Override
    public void timeout() throws Exception {
        getContext().actionArmDeadTimer();
        getContext().actionCancel();
    }

    /**
     * Any Throwable from the cleanup is logged at WARNING and the state still becomes
     * Disconnected, so a failing action cannot keep the machine here.
     */
    @Override
    public void keepAliveTimeout() throws Exception {
        try {
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionErrorConnectionLost();
            getContext().actionDisconnectConnectionLost();
            getContext().setState(new Disconnected(getContext()));
        } catch (Throwable e) {
            logger.log(Level.WARNING, "Exception", e);
            getContext().setState(new Disconnected(getContext()));
        }
    }

    /**
     * Final step of the timeout path started in timeout(): clear the flags, report a timeout
     * error, close the connection and go to Disconnected.
     */
    @Override
    public void deadTimerTimeout() throws Exception {
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().actionErrorTimeout();
        getContext().actionDisconnect();
        getContext().setState(new Disconnected(getContext()));
    }

    @Override
    public void closeReader() throws Exception {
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
        getContext().actionErrorRequestInProgress();
    }


    /**
     * Returns a new WaitCounterRequest for the given context on every call.
     */
    public static class Factory implements SixmlStateFactories.Factory {
        @Override
        public AbstractState createState(AbstractContext context) {
            return new WaitCounterRequest(context);
        }
    }
}
