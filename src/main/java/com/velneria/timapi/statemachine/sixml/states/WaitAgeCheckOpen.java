/*
 * Waits for the terminal's answer to an age check request sent from the open side of a state
 * machine whose events are method calls that run context actions and may switch state through
 * setState. Entry clears the pending event and pending cancel flags and arms a request timeout.
 * Answers end in CommandFinishedInOpen, or go to RecoverWrongState or BusyRetryOpen when the
 * message can be restored. Connection loss, disconnects and dead-timer expiry lead to
 * Disconnected, timeouts and status notifications keep the state, and the command requests
 * overridden here are answered with a request-in-progress error.
 */
package com.velneria.timapi.statemachine.sixml.states;

import com.velneria.timapi.statemachine.sixml.AbstractContext;
import com.velneria.timapi.statemachine.sixml.AbstractState;

import java.util.logging.Level;

/**
 * this state is used to idle waiting for a (age check) response of the terminal. Initiated in OPEN state
 */
public class WaitAgeCheckOpen extends DefaultState {
    /**
     * Literal copy of this class's fully qualified name; it does not follow the class if the class
     * is renamed or moved.
     */
    static final String CLASS_NAME = "com.velneria.timapi.statemachine.sixml.states.WaitAgeCheckOpen";
    /**
     * Creates this state through the SixmlStateFactories.Factory interface; every createState call
     * returns a new WaitAgeCheckOpen tied to the supplied context.
     */
    public static class Factory implements SixmlStateFactories.Factory {
        @Override
        public AbstractState createState(AbstractContext context) {
            return new WaitAgeCheckOpen(context);
        }
    }

    /**
     * Passes the context to DefaultState for getContext(); no actions are called until enterState.
     */
    public WaitAgeCheckOpen(AbstractContext context) {
        super(context);
    }

    @Override
    public void enterState() throws Exception {
        // Base entry runs before the flags are cleared, so the reset here is the last word on the
        // pending event and pending cancel when the wait begins.
        super.enterState();
        //Pendings stuff
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();

        // The request timeout is started only after the flags are reset; its expiry is handled in
        // timeout() without leaving this state.
        getContext().actionArmTimeoutRequest();
    }

    //[responseError] / actionClearRecoveringWrongState (), actionClearPendingEvent (), actionClearPendingCancel (), actionProcessResponseError () -> <CommandFinishedInOpen>
    //[notificationStatusChanged] / actionProcessNotificationStatusChanged (), actionRearmTimeoutTransaction () -> <WaitAgeCheckOpen>
    //<WaitAgeCheckOpen>[timeout] / actionArmDeadTimer (), actionCancel () -> <WaitAgeCheckOpen>

    //disconnectTransition
    @Override
    public void disconnect() throws Exception {
        //Transitions part
        getContext().actionSendErrorResponseDisconnect();

        //Pending stuff
        getContext().actionClearPendingEvent();
        // Pending flags are reset after the disconnect error response is sent and before the
        // connection is closed.
        getContext().actionClearPendingCancel();

        // setState follows actionDisconnect, so an exception from it leaves the machine in
        // WaitAgeCheckOpen.
        getContext().actionDisconnect();
        getContext().setState(new Disconnected(getContext()));
    }

    //connectFailedTransition
    @Override
    public void connectFailed() throws Exception {
        //Pending stuff
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();

        // A failed connect sends nothing and closes nothing; it resets the pending flags and moves
        // to ErrorState.
        getContext().setState(new ErrorState(getContext()));
    }

    //cancelTransition
    @Override
    public void cancel() throws Exception {

        // Busy wins over a pending event: busy ends the command in CommandFinishedInOpen with a
        // cancelled-by-ECR error, a pending event adds a pending cancel, and in the remaining case
        // a cancel is only sent while the state stays the same.
        if (getContext().conditionIsStateBusy()) {
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();

            // The cancel reason is reported before the cancel is sent and before
            // CommandFinishedInOpen is entered.
            getContext().actionErrorCancelledByEcr();
            getContext().actionCancel();
            getContext().setState(new CommandFinishedInOpen(getContext()));
        } else if (getContext().conditionHasPendingEvent()) {
            // With an event pending and the state not busy, the cancel is flagged as pending in
            // addition to being sent.
            getContext().actionSetPendingCancel();
            getContext().actionCancel();
        } else {
            getContext().actionCancel();
        }
    }

    //keepAliveTimeoutTransition
    @Override
    public void keepAliveTimeout() throws Exception {
        // Any Throwable from the teardown is caught and logged at WARNING, so the caller gets no
        // exception and the machine still lands in Disconnected.
        try {
            //Pending stuff
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();

            getContext().actionErrorConnectionLost();
            getContext().actionDisconnectConnectionLost();

            getContext().setState(new Disconnected(getContext()));
        } catch (Throwable e) {
            logger.log(Level.WARNING, "Exception", e);

            // Sets Disconnected again even if the failure came after the first setState call.
            getContext().setState(new Disconnected(getContext()));
        }
    }

    //deadTimerTimeoutTransition
    @Override
    public void deadTimerTimeout() throws Exception {
        //Pending stuff
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();

        // After the dead timer armed in timeout() expires, a timeout error is reported and the
        // connection closed, with both pending flags reset beforehand.
        getContext().actionErrorTimeout();
        getContext().actionDisconnect();
        getContext().setState(new Disconnected(getContext()));
    }

    //responseRequestTransition
    @Override
    public void responseRequest() throws Exception {
        //Pending stuff
        getContext().actionClearRecoveringWrongState();

        // Only the recovering-wrong-state flag is reset before the age check answer is processed;
        // pending event and cancel flags are not touched here.
        getContext().actionProcessResponseAgeCheck();
        getContext().setState(new CommandFinishedInOpen(getContext()));
    }

    //responseErrorTransition
    @Override
    public void responseError() throws Exception {
        //Pending stuff
        getContext().actionClearRecoveringWrongState();
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();

        // All three flags are reset before the error answer is processed and the command finishes
        // in CommandFinishedInOpen.
        getContext().actionProcessResponseError();
        getContext().setState(new CommandFinishedInOpen(getContext()));
    }

    //responseWrongStateTransition
    @Override
    public void responseWrongState() throws Exception {
        // Recovering from wrong state phase 2 success?
        if (getContext().conditionIsRecoveringWrongState() &&
                getContext().conditionCanRestorePendingMessage()) {

            //Pending stuff
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();

            // Checked before the other branches, so a wrong-state answer during a running recovery
            // finishes the command with an error rather than re-entering RecoverWrongState.
            getContext().actionClearRecoveringWrongState();
            getContext().actionProcessResponseError();
            getContext().setState(new CommandFinishedInOpen(getContext()));
        } else if (getContext().conditionHasPendingEvent() &&
                getContext().conditionCanRestorePendingMessage()) {
            // Not recovering, an event is pending and restore is possible: the pending event stays
            // as it is and RecoverWrongState is entered.
            getContext().setState(new RecoverWrongState(getContext()));

        } else if (getContext().conditionCanRestorePendingMessage()) {
            // Example: not recovering, nothing pending, restorable; the age check becomes the
            // pending event, then RecoverWrongState is entered.
            getContext().actionSetPendingAgeCheck();
            getContext().setState(new RecoverWrongState(getContext()));

        } else {

            //Pending stuff
            getContext().actionClearRecoveringWrongState();
            // Nothing can be restored, so all flags are reset and the command ends with an error
            // as in responseError.
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();

            getContext().actionProcessResponseError();
            getContext().setState(new CommandFinishedInOpen(getContext()));
        }
    }

    //responseBusyTransition
    @Override
    public void responseBusy() throws Exception {
        // Example: nothing pending and restorable; the pending message is restored, the age check
        // is marked pending and BusyRetryOpen is entered. If an event is already pending, only the
        // state changes; without a restorable message the command ends with an error.
        if (!getContext().conditionHasPendingEvent() &&
                getContext().conditionCanRestorePendingMessage()) {
            getContext().actionRestorePendingMessage();

            // The age check is marked pending after the restore and before the switch to
            // BusyRetryOpen.
            getContext().actionSetPendingAgeCheck();

            getContext().setState(new BusyRetryOpen(getContext()));
        } else if (getContext().conditionCanRestorePendingMessage()) {
            // Only reachable with an event already pending, since the message is restorable and
            // the first test failed; that event is kept.
            getContext().setState(new BusyRetryOpen(getContext()));
        } else {

            //Pending stuff
            getContext().actionClearRecoveringWrongState();
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();

            getContext().actionProcessResponseError();
            getContext().setState(new CommandFinishedInOpen(getContext()));
        }
    }

    //notificationStatusTransition
    @Override
    public void notificationStatusChanged() throws Exception {
        // Processes the status change and rearms the transaction timeout; no setState call, so the
        // wait continues in WaitAgeCheckOpen.
        getContext().actionProcessNotificationStatusChanged();
        getContext().actionRearmTimeoutTransaction();

    }

    //timeoutTransition
    @Override
    public void timeout() throws Exception {
        // Dead timer first, then the cancel; the state is kept so deadTimerTimeout can end the
        // wait if the timer runs out.
        getContext().actionArmDeadTimer();
        getContext().actionCancel();
    }

    //connectedTransition
    @Override
    public void connected() throws Exception {}

    // Start error handling blocks

    //activateTransition
    @Override
    public void activate() throws Exception {
        // Each command request below only reports a request-in-progress error; state, flags and
        // timers are left as they are while the age check is outstanding.
        getContext().actionErrorRequestInProgress();
    }

    //deactivateTransition
    @Override
    public void deactivate() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    //connectTransition
    @Override
    public void connect() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    //updateConfigTransition
    @Override
    public void reconfig() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    //softwareUpdateTransition
    @Override
    public void softwareUpdate() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    //rollbackTransition
    @Override
    public void rollback() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    //rebootTransition
    @Override
    public void reboot() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    //reconciliationTransition
    @Override
    public void reconciliation() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    //loginTransition
    @Override
    public void login() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    //clientIdentificationTransition
    @Override
    public void clientIdentification() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    //hardwareInformationTransition
    @Override
    public void hardwareInformation() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    //systemInformationTransition
    @Override
    public void systemInformation() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    //applicationInformationTransition
    @Override
    public void applicationInformation() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    //transactionTransition
    @Override
    public void transaction() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    //counterRequestTransition
    @Override
    public void counterRequest() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    //receiptRequestTransition
    @Override
    public void receiptRequest() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    //changeSettingsTransition
    @Override
    public void changeSettings() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    //dccRatesTransition
    @Override
    public void dccRates() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    //initTransactionWithDialogTransition
    @Override
    public void initTransactionWithDialog() throws Exception {
        getContext().actionErrorRequestInProgress();
    }
    //initTransactionTransition
    @Override
    public void initTransaction() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    //balanceTransition
    @Override
    public void balance() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    //commitTransition
    @Override
    public void commit() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    //transactionInfoRequestTransition
    @Override
    public void transactionInfoRequest() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    //printOnTerminalTransition
    @Override
    public void printOnTerminal() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    //loyaltyDataTransition
    @Override
    public void loyaltyData() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    //ageCheckTransition
    @Override
    public void ageCheck() throws Exception {
        // A new age check is rejected like any other request while one is still awaited.
        getContext().actionErrorRequestInProgress();
    }

    //deviceMaintenanceTransition
    @Override
    public void deviceMaintenance() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    //showSignatureCaptureTransition
    @Override
    public void showSignatureCapture() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    //showDialogTransition
    @Override
    public void showDialog() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    //sendCardCommandTransition
    @Override
    public void sendCardCommand() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    //closeDialogModeTransition
    @Override
    public void closeDialogMode() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    //openDialogModeTransition
    @Override
    public void openDialogMode() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    //balanceInquiryTransition
    @Override
    public void balanceInquiry() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    //activateServiceMenuTransition
    @Override
    public void activateServiceMenu() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    //closeMaintenanceWindowTransition
    @Override
    public void closeMaintenanceWindow() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    //openMaintenanceWindowTransition
    @Override
    public void openMaintenanceWindow() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    //ejectCardTransition
    @Override
    public void ejectCard() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    //openReaderTransition
    @Override
    public void openReader() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    //closeReaderTransition
    @Override
    public void closeReader() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    //mobileTopupIssuerInfoTransition
    @Override
    public void mobileTopupIssuerInfo() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    //mobileTopupTransition
    @Override
    public void mobileTopup() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    //startCheckoutTransition
    @Override
    public void startCheckout() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    //finishCheckoutTransition
    @Override
    public void finishCheckout() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    //provideLoyaltyBasketTransition
    @Override
    public void provideLoyaltyBasket() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    //provideVasResultTransition
    @Override
    public void provideVasResult() throws Exception {
        // The last refused request, handled exactly like the others above.
        getContext().actionErrorRequestInProgress();
    }
}
