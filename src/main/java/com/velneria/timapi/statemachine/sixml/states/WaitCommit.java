/*
 * Handles events while the state machine waits for the terminal's answer to a commit. Entering
 * clears the pending-event and pending-cancel flags held in the shared context and arms the
 * request timeout. Every further request is refused with a request-in-progress error, and the
 * state is kept. Responses end in CommandFinishedInOpen, except a wrong-state answer whose pending
 * message can be restored without auto-commit, which moves to RecoverWrongState. Disconnect,
 * connection loss and timeouts that cannot repeat lead to Disconnected, and a failed connect leads
 * to ErrorState. All work goes through action and condition methods on the context, and each
 * transition installs a new state object with setState.
 */
package com.velneria.timapi.statemachine.sixml.states;

import com.velneria.timapi.statemachine.sixml.AbstractContext;
import com.velneria.timapi.statemachine.sixml.AbstractState;

import java.util.logging.Level;

public class WaitCommit extends DefaultState {

    static final String CLASS_NAME = "com.velneria.timapi.statemachine.sixml.states.WaitCommit";

    /**
     * Creates a new instance of state "WaitCommit"
     *
     * @param context the state machine context holding the state machine variables
     */
    public WaitCommit(AbstractContext context) {
        super(context);
    }

    /**
     * Runs the superclass entry first. It then starts from clean pending-event and pending-cancel
     * flags, so nothing left by a previous state is carried into this wait. Last, it arms the
     * request timeout whose expiry is handled in timeout().
     */
    @Override
    public void enterState() throws Exception {
        super.enterState();
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().actionArmTimeoutRequest();
    }

    /**
     * Like every handler here that only calls actionErrorRequestInProgress, this refuses a new
     * request while the commit is outstanding, and the machine stays in WaitCommit.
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
     * There are three cases, tested in this order. If the state is busy, the pending flags are
     * cleared, a cancelled-by-ECR error is reported, the cancel is sent and the command finishes
     * in CommandFinishedInOpen. If an event is pending, the cancel is marked pending before it is
     * sent. Otherwise the cancel is only sent. In the last two cases the state stays WaitCommit.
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

    /**
     * A second commit is rejected while this one still awaits its response.
     */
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

    /**
     * The error response for the outstanding request is sent before the flags are cleared and the
     * connection is closed, so the caller gets an answer before the state becomes Disconnected.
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
     * Clears the pending flags and goes to ErrorState. Unlike disconnect, it sends no error
     * response for the request here.
     */
    @Override
    public void connectFailed() throws Exception {
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().setState(new ErrorState(getContext()));
    }

    /**
     * With auto-commit enabled, the response is reported as a completed transaction; otherwise it
     * is processed as a commit response. Both paths clear the recovering-wrong-state flag first
     * and finish in CommandFinishedInOpen.
     */
    @Override
    public void responseRequest() throws Exception {
        if(getContext().conditionIsEnabledAutoCommit()) {
            getContext().actionClearRecoveringWrongState();
            getContext().actionNotifyTransactionCompleted();
            getContext().setState(new CommandFinishedInOpen(getContext()));
        } else {
            getContext().actionClearRecoveringWrongState();
            getContext().actionProcessResponseCommit();
            getContext().setState(new CommandFinishedInOpen(getContext()));
        }
    }

    /**
     * Clears the recovering flag and the pending flags. It then reports a general error when
     * auto-commit is enabled, or processes the terminal's error response when it is not. Either
     * way the command finishes in CommandFinishedInOpen.
     */
    @Override
    public void responseError() throws Exception {
        if(getContext().conditionIsEnabledAutoCommit()) {
            getContext().actionClearRecoveringWrongState();
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionErrorGeneralError();
            getContext().setState(new CommandFinishedInOpen(getContext()));
        } else {
            getContext().actionClearRecoveringWrongState();
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionProcessResponseError();
            getContext().setState(new CommandFinishedInOpen(getContext()));
        }
    }

    /**
     * Handled exactly like responseError: a busy terminal is not retried in this state.
     */
    @Override
    public void responseBusy() throws Exception {
        if(getContext().conditionIsEnabledAutoCommit()) {
            getContext().actionClearRecoveringWrongState();
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionErrorGeneralError();
            getContext().setState(new CommandFinishedInOpen(getContext()));
        } else {
            getContext().actionClearRecoveringWrongState();
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionProcessResponseError();
            getContext().setState(new CommandFinishedInOpen(getContext()));
        }
    }

    /**
     * Branches are checked in order and their conditions overlap, so reordering them changes the
     * outcome. With auto-commit and a restorable message, the command ends with a general error if
     * a wrong-state recovery is already running, and with the processed error otherwise. Without
     * auto-commit, a restorable message moves to RecoverWrongState.
     */
    @Override
    public void responseWrongState() throws Exception {
        if(getContext().conditionIsRecoveringWrongState() && getContext().conditionIsEnabledAutoCommit() && getContext().conditionCanRestorePendingMessage()) {
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionClearRecoveringWrongState();
            getContext().actionErrorGeneralError();
            getContext().setState(new CommandFinishedInOpen(getContext()));
        } else if(getContext().conditionIsEnabledAutoCommit() && getContext().conditionCanRestorePendingMessage()) {
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionClearRecoveringWrongState();
            getContext().actionProcessResponseError();
            getContext().setState(new CommandFinishedInOpen(getContext()));
        } else if (getContext().conditionHasPendingEvent() && getContext().conditionCanRestorePendingMessage()) {
            getContext().setState(new RecoverWrongState(getContext()));
        } else if(getContext().conditionCanRestorePendingMessage()) {
            // Example: auto-commit off, no pending event, restorable message. The first two tests
            // fail on auto-commit and the third on the pending event, so this branch marks the
            // commit pending and enters RecoverWrongState.
            getContext().actionSetPendingCommit();
            getContext().setState(new RecoverWrongState(getContext()));
        } else {
            // Reached only when the pending message cannot be restored, whatever the auto-commit
            // setting.
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionProcessResponseError();
            getContext().setState(new CommandFinishedInOpen(getContext()));
        }
    }

    /**
     * Status notifications are processed and re-arm the transaction timeout, so an active terminal
     * extends the wait without leaving WaitCommit.
     */
    @Override
    public void notificationStatusChanged() throws Exception {
        getContext().actionProcessNotificationStatusChanged();
        getContext().actionRearmTimeoutTransaction();
    }

    /**
     * A connected event needs no action while waiting for the commit response.
     */
    @Override
    public void connected() throws Exception {
    }

    /**
     * If the request may be repeated, it is sent again and a new WaitCommit instance replaces this
     * one. Otherwise the pending flags are cleared, a timeout error is reported and the connection
     * is closed before moving to Disconnected.
     */
    @Override
    public void timeout() throws Exception {
        if(getContext().conditionCanRepeatRequest()) {
            getContext().actionRepeatRequest();
            getContext().setState(new WaitCommit(getContext()));
        } else {
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionErrorTimeout();
            getContext().actionDisconnect();
            getContext().setState(new Disconnected(getContext()));
        }
    }

    /**
     * Any Throwable from the cleanup actions is logged at WARNING and the state still becomes
     * Disconnected, so a failing connection-lost action cannot keep the machine in WaitCommit.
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
     * Same cleanup as a timeout that cannot be repeated: clear the flags, report a timeout error,
     * disconnect and go to Disconnected.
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
     * Returns a new WaitCommit for the given context on every call, so no instance is shared
     * between calls.
     */
    public static class Factory implements SixmlStateFactories.Factory {
        @Override
        public AbstractState createState(AbstractContext context) {
            return new WaitCommit(context);
        }
    }
}
