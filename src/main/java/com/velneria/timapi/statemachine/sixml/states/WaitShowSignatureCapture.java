/*
 * Holds the state machine while a signature-capture request is outstanding on the terminal. Entry
 * resets the context's pending-event and pending-cancel flags and arms the dialog timeout. A
 * normal reply is processed as a signature-capture result. Error and busy replies are reported as
 * errors, and a wrong-state reply may instead pass to RecoverWrongState with this request recorded
 * for restoring; every one of these paths that leaves goes back to DialogMode or
 * RecoverWrongState. Further requests are refused with a request-in-progress error, while
 * connection loss, disconnect and the dead timer end in Disconnected, and a failed connect in
 * ErrorState.
 */
package com.velneria.timapi.statemachine.sixml.states;

import com.velneria.timapi.statemachine.sixml.AbstractContext;
import com.velneria.timapi.statemachine.sixml.AbstractState;

import java.util.logging.Level;

public class WaitShowSignatureCapture extends DefaultState {
    /**
     * Literal class name; a rename or move of the class leaves it unchanged.
     */
    static final String CLASS_NAME = "com.velneria.timapi.statemachine.sixml.states.WaitShowSignatureCapture";

    public WaitShowSignatureCapture(AbstractContext context) {
        super(context);
    }

    @Override
    public void enterState() throws Exception {
        // The base class's entry runs before the flags are reset. Resetting them keeps cancel and
        // responseWrongState from acting on leftovers from an earlier state.
        super.enterState();

        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().actionArmTimeoutDialog();
    }

    @Override
    public void activate() throws Exception {
        // While the capture is pending no other request may start, so an error is reported and the
        // machine stays here. Each one-line request handler below does the same.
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
        // Busy state: the flags are dropped, the caller gets a cancelled-by-ECR error, the cancel
        // is sent and the machine returns to DialogMode at once. If an event is pending instead,
        // the cancel is sent and also flagged as pending. In the remaining case the cancel is sent
        // and the state waits for the reply.
        if (getContext().conditionIsStateBusy()) {
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionErrorCancelledByEcr();
            getContext().actionCancel();
            getContext().setState(new DialogMode(getContext()));
        } else if (getContext().conditionHasPendingEvent()) {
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
    public void connected() throws Exception {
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
        // Sending the error response comes before closing the connection. The flags are cleared
        // before entering Disconnected.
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
    public void connectFailed() throws Exception {
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        // ErrorState is entered with cleared flags and without reporting an error to the caller.
        getContext().setState(new ErrorState(getContext()));
    }

    @Override
    @SuppressWarnings("duplicates")
    public void responseRequest() throws Exception {
        // The recovery flag is cleared because a real reply ends any wrong-state retry. The reply
        // is then processed as a signature-capture result, and the pending flags stay as they are.
        getContext().actionClearRecoveringWrongState();
        getContext().actionProcessResponseShowSignatureCapture();
        getContext().setState(new DialogMode(getContext()));
    }

    @Override
    @SuppressWarnings("duplicates")
    public void responseError() throws Exception {
        // Error and busy replies share this path: all three flags are cleared, the reply is
        // reported as an error, and DialogMode follows with no retry.
        getContext().actionClearRecoveringWrongState();
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().actionProcessResponseError();
        getContext().setState(new DialogMode(getContext()));
    }

    @Override
    @SuppressWarnings("duplicates")
    public void responseBusy() throws Exception {
        getContext().actionClearRecoveringWrongState();
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().actionProcessResponseError();
        getContext().setState(new DialogMode(getContext()));
    }

    @Override
    public void responseWrongState() throws Exception {
        // Example: with the recovery flag unset, no event pending and a restorable message, the
        // first two tests fail. The last branch then records the signature capture as the pending
        // message and enters RecoverWrongState. With the recovery flag set and a restorable
        // message, the first branch reports the error and returns to DialogMode.
        if (getContext().conditionIsRecoveringWrongState() &&
            getContext().conditionCanRestorePendingMessage())
        {
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionClearRecoveringWrongState();
            getContext().actionProcessResponseError();
            getContext().setState(new DialogMode(getContext()));
        } else {
            if (getContext().conditionHasPendingEvent() &&
                getContext().conditionCanRestorePendingMessage())
            {
                // An event is already pending, so the signature capture is not recorded as pending
                // before handing over.
                getContext().setState(new RecoverWrongState(getContext()));
            } else {
                if (getContext().conditionCanRestorePendingMessage()) {
                    getContext().actionSetPendingShowSignatureCapture();
                    getContext().setState(new RecoverWrongState(getContext()));
                } else {
                    // When the message cannot be restored no recovery is attempted, and the wrong
                    // state is reported as an error with every flag cleared.
                    getContext().actionClearRecoveringWrongState();
                    getContext().actionClearPendingEvent();
                    getContext().actionClearPendingCancel();
                    getContext().actionProcessResponseError();
                    getContext().setState(new DialogMode(getContext()));
                }
            }
        }
    }

    @Override
    public void notificationStatusChanged() throws Exception {
        getContext().actionProcessNotificationStatusChanged();
        // Re-arms the transaction timeout rather than the dialog timeout set on entry; the state
        // does not change.
        getContext().actionRearmTimeoutTransaction();
    }

    @Override
    public void timeout() throws Exception {
        // Arming the dead timer before the cancel bounds the wait for the cancel's reply, and
        // deadTimerTimeout takes over if it expires. The machine stays in this state meanwhile.
        getContext().actionArmDeadTimer();
        getContext().actionCancel();
    }

    @Override
    @SuppressWarnings("duplicates")
    public void keepAliveTimeout() throws Exception {
        // Catching Throwable makes sure Disconnected is reached even when reporting the loss or
        // closing throws, but the steps after the failing call are skipped. The exception is only
        // logged.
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

    @Override
    public void deadTimerTimeout() throws Exception {
        // Runs when the dead timer armed in timeout() expires: a timeout error is reported and the
        // link is closed.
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
     * Creates this state for SixmlStateFactories given only the context.
     */
    public static class Factory implements SixmlStateFactories.Factory {
        @Override
        public AbstractState createState(AbstractContext context) {
            return new WaitShowSignatureCapture(context);
        }
    }
}
