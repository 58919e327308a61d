/*
 * Implements the state that waits for the terminal's reply to a print-on-terminal request, with
 * every step carried out through the shared context from getContext(). On entry it clears the
 * pending event and pending cancel flags and arms the long-request timeout. While waiting, every
 * ECR request except cancel and disconnect is answered with actionErrorRequestInProgress and the
 * state is left unchanged. A request, error or busy reply leads to DialogMode. A wrong-state reply
 * either leads to DialogMode or hands over to RecoverWrongState. Lost connections and dead-timer
 * expiry lead to Disconnected, and a failed connect leads to ErrorState, each through setState
 * with a new state object.
 */
package com.velneria.timapi.statemachine.sixml.states;

import com.velneria.timapi.statemachine.sixml.AbstractContext;
import com.velneria.timapi.statemachine.sixml.AbstractState;

import java.util.logging.Level;

public class WaitPrintOnTerminal extends DefaultState {

    static final String CLASS_NAME = "com.velneria.timapi.statemachine.sixml.states.WaitPrintOnTerminal";

    public WaitPrintOnTerminal(final AbstractContext context) {
        super(context);
    }

    @Override
    public void enterState() throws Exception {
        super.enterState();
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().actionArmTimeoutLongRequest();
    }

    @Override
    public void activate() throws Exception {
        // Rejected because the print request is still outstanding, and no setState follows. Most
        // request handlers below follow this same pattern.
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
        // A busy state clears both pending flags before reporting the cancellation to the ECR, so
        // nothing queued is replayed after the move to DialogMode. actionCancel is sent in every
        // branch.
        if (getContext().conditionIsStateBusy()) {
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionErrorCancelledByEcr();
            getContext().actionCancel();
            getContext().setState(new DialogMode(getContext()));
        } else {
            // With an event already pending, the cancel is only recorded as pending alongside it.
            // Without one, the cancel is sent alone. In both of these branches the state stays the
            // same.
            if (getContext().conditionHasPendingEvent()) {
                getContext().actionSetPendingCancel();
                getContext().actionCancel();
            } else {
                getContext().actionCancel();
            }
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
        // The error response for the outstanding request goes out first, then the flags are
        // cleared, and actionDisconnect runs before the state becomes Disconnected.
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
        // Only the pending flags are cleared before entering ErrorState. No error is reported to
        // the ECR here.
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().setState(new ErrorState(getContext()));
    }

    @Override
    public void responseRequest() throws Exception {
        // A successful reply clears the recovering flag and hands the response to
        // actionProcessResponsePrintOnTerminal. The pending flags are left as they are, unlike on
        // the error paths.
        getContext().actionClearRecoveringWrongState();
        getContext().actionProcessResponsePrintOnTerminal();
        getContext().setState(new DialogMode(getContext()));
    }

    @Override
    public void responseError() throws Exception {
        // The error reply is processed only after the recovering flag and both pending flags are
        // cleared, so the move to DialogMode starts with no queued work.
        getContext().actionClearRecoveringWrongState();
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().actionProcessResponseError();
        getContext().setState(new DialogMode(getContext()));
    }

    @Override
    public void responseBusy() throws Exception {
        // A busy reply is treated exactly like an error reply here. No retry state is entered,
        // unlike the busy handling in WaitProvideLoyaltyBasket.
        getContext().actionClearRecoveringWrongState();
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().actionProcessResponseError();
        getContext().setState(new DialogMode(getContext()));
    }

    @Override
    public void responseWrongState() throws Exception {
        // The reply is handled in four cases. First, a wrong-state reply that arrives while
        // already recovering, with a restorable message, ends the attempt with an error. Second, a
        // pending event with a restorable message goes to RecoverWrongState and keeps that event.
        // Third, no pending event but a restorable message first marks print-on-terminal as
        // pending. Fourth, with no restorable message, the request fails with an error. For
        // example, a first wrong-state reply with no pending event takes the third case.
        if (getContext().conditionIsRecoveringWrongState() && getContext().conditionCanRestorePendingMessage()) {
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionClearRecoveringWrongState();
            getContext().actionProcessResponseError();
            getContext().setState(new DialogMode(getContext()));
        } else {
            if (getContext().conditionHasPendingEvent() && getContext().conditionCanRestorePendingMessage()) {
                getContext().setState(new RecoverWrongState(getContext()));
            } else {
                if (getContext().conditionCanRestorePendingMessage()) {
                    // Marking print-on-terminal as pending gives RecoverWrongState a request to
                    // replay. Without it, recovery would have nothing to resend.
                    getContext().actionSetPendingPrintOnTerminal();
                    getContext().setState(new RecoverWrongState(getContext()));
                } else {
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
        // A status notification is processed and the transaction timeout is rearmed, so the wait
        // continues for as long as the terminal keeps reporting.
        getContext().actionProcessNotificationStatusChanged();
        getContext().actionRearmTimeoutTransaction();
    }

    @Override
    public void timeout() throws Exception {
        // The dead timer is armed before the cancel is sent. If no reply follows, deadTimerTimeout
        // below ends the connection.
        getContext().actionArmDeadTimer();
        getContext().actionCancel();
    }

    /**
     * Left empty, so a connected event changes nothing while the request is waiting.
     */
    @Override
    public void connected() throws Exception {
    }

    @Override
    public void keepAliveTimeout() throws Exception {
        // Any Throwable from the cleanup is logged at WARNING level and the state is still set to
        // Disconnected, so a failed disconnect cannot keep the machine in this wait.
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
        // Unlike keepAliveTimeout there is no catch here, so an exception from any of these
        // actions propagates before setState runs.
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
        // A second print request while the first is waiting is rejected like any other request.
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
     * Builds a new WaitPrintOnTerminal bound to the supplied context, through the
     * SixmlStateFactories.Factory interface.
     */
    public static class Factory implements SixmlStateFactories.Factory {

        @Override
        public AbstractState createState(final AbstractContext context) {
            return new WaitPrintOnTerminal(context);
        }

    }


}
