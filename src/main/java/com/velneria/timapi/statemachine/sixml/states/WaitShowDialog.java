/*
 * Holds the state machine while a show-dialog request is outstanding and its response has not yet
 * arrived. Entry clears the context's pending-event and pending-cancel flags and arms the dialog
 * timeout. Response events then process the result and return to DialogMode, or hand over to
 * RecoverWrongState when the terminal reports a wrong state and the pending message can be
 * restored. New requests are refused with a request-in-progress error without leaving the state.
 * Disconnect, keep-alive loss and the dead timer end in Disconnected, and a failed connect ends in
 * ErrorState.
 */
package com.velneria.timapi.statemachine.sixml.states;

import com.velneria.timapi.statemachine.sixml.AbstractContext;
import com.velneria.timapi.statemachine.sixml.AbstractState;

import java.util.logging.Level;

public class WaitShowDialog extends DefaultState {
    /**
     * The fully qualified name is a literal, so renaming or moving the class does not update it.
     */
    static final String CLASS_NAME = "com.velneria.timapi.statemachine.sixml.states.WaitShowDialog";

    public WaitShowDialog(AbstractContext context) {
        super(context);
    }

    @Override
    public void enterState() throws Exception {
        // Base entry work runs first. The two flags are then cleared, so the tests in cancel and
        // responseWrongState see only what happens during this wait.
        super.enterState();

        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().actionArmTimeoutDialog();
    }

    @Override
    public void activate() throws Exception {
        // Only one request can be outstanding. The caller gets a request-in-progress error and the
        // state is kept, as in each one-line request handler below.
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
        // The cases are checked in order. When the context reports the state as busy, the flags
        // are dropped, a cancelled-by-ECR error is reported, the cancel is sent and the machine
        // goes straight to DialogMode. With an event pending, the pending-cancel flag is set
        // alongside sending the cancel. Otherwise only the cancel is sent and the state keeps
        // waiting for the terminal's answer.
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
        // The error response is sent before the connection is closed. The flags are cleared before
        // leaving for Disconnected.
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
        // The flags are cleared before entering ErrorState, but no error is reported to the caller
        // here, unlike in keepAliveTimeout and deadTimerTimeout.
        getContext().setState(new ErrorState(getContext()));
    }

    @Override
    @SuppressWarnings("duplicates")
    public void responseRequest() throws Exception {
        // A proper answer ends any wrong-state recovery, so that flag is cleared before the dialog
        // result is processed. The pending flags are left untouched here, unlike in the error
        // paths.
        getContext().actionClearRecoveringWrongState();
        getContext().actionProcessResponseShowDialog();
        getContext().setState(new DialogMode(getContext()));
    }

    @Override
    @SuppressWarnings("duplicates")
    public void responseError() throws Exception {
        // Error and busy replies are handled identically: every flag is cleared, the reply is
        // reported as an error and control returns to DialogMode without a retry.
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
        // Chooses between reporting the error and retrying through RecoverWrongState. Example: on
        // a first wrong-state reply with no pending event and a restorable message, the recovery
        // flag is unset, so the first test fails. The second test fails because no event is
        // pending, and the third branch records the dialog as the pending message and enters
        // RecoverWrongState. If the recovery flag is already set when another wrong-state reply
        // comes, the first branch reports the error instead.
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
                // With an event already pending, the machine hands over without recording the
                // show-dialog as pending.
                getContext().setState(new RecoverWrongState(getContext()));
            } else {
                if (getContext().conditionCanRestorePendingMessage()) {
                    getContext().actionSetPendingShowDialog();
                    getContext().setState(new RecoverWrongState(getContext()));
                } else {
                    // Nothing can be restored, so no recovery is tried and the wrong state is
                    // reported as an error.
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
        // The transaction timeout, not the dialog timeout armed on entry, is re-armed, and the
        // state is kept.
        getContext().actionRearmTimeoutTransaction();
    }

    @Override
    public void timeout() throws Exception {
        // A timeout does not leave the state. The dead timer is armed before the cancel goes out,
        // so deadTimerTimeout ends the connection if nothing further arrives.
        getContext().actionArmDeadTimer();
        getContext().actionCancel();
    }

    @Override
    @SuppressWarnings("duplicates")
    public void keepAliveTimeout() throws Exception {
        // Any Throwable is caught and logged, so the machine still reaches Disconnected when
        // reporting or closing fails. Steps after the failing one are skipped.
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
        // Reached when the dead timer expires: a timeout error is reported and the connection is
        // closed.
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
     * Lets SixmlStateFactories build this state from the context alone.
     */
    public static class Factory implements SixmlStateFactories.Factory {
        @Override
        public AbstractState createState(AbstractContext context) {
            return new WaitShowDialog(context);
        }
    }
}
