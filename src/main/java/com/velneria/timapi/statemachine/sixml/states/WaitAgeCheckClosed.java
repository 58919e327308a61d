/*
 * Waits for the terminal's answer to an age check request sent from the closed side of a state
 * machine. Each event arrives as a method call that runs context actions and may swap the current
 * state through setState. Entering resets the pending event and pending cancel flags and arms a
 * request timeout. A normal or error answer ends in CommandFinishedInClosed, a wrong-state answer
 * may go to RecoverWrongState, a busy answer may go to BusyRetryLoggedIn, and disconnects or
 * keep-alive and dead-timer expiries lead to Disconnected. Timeouts and status notifications keep
 * this state, and the command requests overridden here are refused with a request-in-progress
 * error.
 */
package com.velneria.timapi.statemachine.sixml.states;

import com.velneria.timapi.statemachine.sixml.AbstractContext;
import com.velneria.timapi.statemachine.sixml.AbstractState;

import java.util.logging.Level;

/**
 * this state is used to idle waiting for a (age check) response of the terminal. Initiated in CLOSED state
 */
public class WaitAgeCheckClosed extends DefaultState {
    /**
     * Fully qualified name of this class kept as a literal string, so moving or renaming the class
     * leaves it out of step unless it is edited alongside.
     */
    static final String CLASS_NAME = "com.velneria.timapi.statemachine.sixml.states.WaitAgeCheckClosed";
    /**
     * Builds this state through the SixmlStateFactories.Factory interface so callers can create it
     * without naming the class; each createState call returns a fresh instance bound to the given
     * context.
     */
    public static class Factory implements SixmlStateFactories.Factory {
        @Override
        public AbstractState createState(AbstractContext context) {
            return new WaitAgeCheckClosed(context);
        }
    }

    /**
     * Only hands the context to DefaultState, where getContext() later reads it; the constructor
     * itself calls no actions, since entry work is left to enterState.
     */
    public WaitAgeCheckClosed(AbstractContext context) {
        super(context);
    }

    @Override
    public void enterState() throws Exception {
        // Base entry logic runs first, then both pending flags are reset so leftovers from an
        // earlier command cannot steer the branches in cancel, responseWrongState or responseBusy.
        super.enterState();
        //Pendings stuff
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();

        // Armed last, once the flags are clean; a timeout event is handled by timeout() below,
        // which keeps this state and sends a cancel.
        getContext().actionArmTimeoutRequest();
    }

    //[responseError] / actionClearRecoveringWrongState (), actionClearPendingEvent (), actionClearPendingCancel (), actionProcessResponseError () -> <CommandFinishedInClosed>
    //[notificationStatusChanged] / actionProcessNotificationStatusChanged (), actionRearmTimeoutTransaction () -> <WaitAgeCheckClosed>
    //<WaitAgeCheckClosed>[timeout] / actionArmDeadTimer (), actionCancel () -> <WaitAgeCheckClosed>

    //disconnectTransition
    @Override
    public void disconnect() throws Exception {
        //Transitions part
        getContext().actionSendErrorResponseDisconnect();

        //Pending stuff
        getContext().actionClearPendingEvent();
        // The error response for the disconnect request goes out first, then both pending flags
        // are reset so no deferred cancel or event is carried into Disconnected.
        getContext().actionClearPendingCancel();

        // The link is dropped before setState, so Disconnected is entered only after
        // actionDisconnect returns; if it throws, the state stays WaitAgeCheckClosed.
        getContext().actionDisconnect();
        getContext().setState(new Disconnected(getContext()));
    }

    //connectFailedTransition
    @Override
    public void connectFailed() throws Exception {
        //Pending stuff
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();

        // Unlike disconnect, no error response is sent and no disconnect action runs; only the
        // pending flags are cleared before moving to ErrorState.
        getContext().setState(new ErrorState(getContext()));
    }

    //cancelTransition
    @Override
    public void cancel() throws Exception {

        // Three cases: when the state is busy the command ends locally with a cancelled-by-ECR
        // error and CommandFinishedInClosed; when an event is pending the cancel is recorded as
        // pending and also sent; otherwise it is only sent. Only the first case leaves this state.
        if (getContext().conditionIsStateBusy()) {
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();

            // The error is recorded before the cancel goes out and before the state change, so
            // CommandFinishedInClosed is entered after actionErrorCancelledByEcr has run.
            getContext().actionErrorCancelledByEcr();
            getContext().actionCancel();
            getContext().setState(new CommandFinishedInClosed(getContext()));
        } else if (getContext().conditionHasPendingEvent()) {
            getContext().actionSetPendingCancel();
            getContext().actionCancel();
        } else {
            getContext().actionCancel();
        }
    }

    //keepAliveTimeoutTransition
    @Override
    public void keepAliveTimeout() throws Exception {
        // The teardown is wrapped so any Throwable from these actions is logged at WARNING and not
        // rethrown, and the state still ends as Disconnected.
        try {
            //Pending stuff
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();

            getContext().actionErrorConnectionLost();
            getContext().actionDisconnectConnectionLost();

            getContext().setState(new Disconnected(getContext()));
        } catch (Throwable e) {
            logger.log(Level.WARNING, "Exception", e);

            // Reached when any step above threw, possibly after setState already ran; Disconnected
            // is set again so the end state does not depend on where the failure happened.
            getContext().setState(new Disconnected(getContext()));
        }
    }

    //deadTimerTimeoutTransition
    @Override
    public void deadTimerTimeout() throws Exception {
        //Pending stuff
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();

        // timeout() arms the dead timer before sending a cancel; this handler reports a timeout
        // error and drops the connection, with pending flags cleared first, then moves to
        // Disconnected.
        getContext().actionErrorTimeout();
        getContext().actionDisconnect();
        getContext().setState(new Disconnected(getContext()));
    }

    //responseRequestTransition
    @Override
    public void responseRequest() throws Exception {
        //Pending stuff
        getContext().actionClearRecoveringWrongState();

        // Unlike responseError, only the recovering-wrong-state flag is reset here; the pending
        // event and cancel flags are left as they are while the age check result is processed.
        getContext().actionProcessResponseAgeCheck();
        getContext().setState(new CommandFinishedInClosed(getContext()));
    }

    //responseErrorTransition
    @Override
    public void responseError() throws Exception {
        //Pending stuff
        getContext().actionClearRecoveringWrongState();
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();

        // Every flag is reset before the error is processed, so CommandFinishedInClosed starts
        // with no recovery, pending event or pending cancel left over.
        getContext().actionProcessResponseError();
        getContext().setState(new CommandFinishedInClosed(getContext()));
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

            // This branch is tested first, so a wrong-state answer that arrives while a recovery
            // is already running ends the command with an error instead of entering
            // RecoverWrongState again.
            getContext().actionClearRecoveringWrongState();
            getContext().actionProcessResponseError();
            getContext().setState(new CommandFinishedInClosed(getContext()));
        } else if (getContext().conditionHasPendingEvent() &&
                getContext().conditionCanRestorePendingMessage()) {
            // Recovery is not running but an event is pending and the message can be restored; the
            // existing pending event is kept and RecoverWrongState takes over without marking a
            // pending age check.
            getContext().setState(new RecoverWrongState(getContext()));

        } else if (getContext().conditionCanRestorePendingMessage()) {
            // Example: not recovering, no pending event, message restorable; the age check is
            // marked as the pending event before RecoverWrongState is entered.
            getContext().actionSetPendingAgeCheck();
            getContext().setState(new RecoverWrongState(getContext()));

        } else {

            //Pending stuff
            getContext().actionClearRecoveringWrongState();
            // No restore is possible, so the command ends with an error and every flag is reset,
            // the same as in responseError.
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();

            getContext().actionProcessResponseError();
            getContext().setState(new CommandFinishedInClosed(getContext()));
        }
    }

    //responseBusyTransition
    @Override
    public void responseBusy() throws Exception {
        // Example: no pending event and restorable; the pending message is restored, the age check
        // is marked pending and BusyRetryLoggedIn retries. With an event already pending and
        // restorable, that event is kept and only the state changes. When nothing can be restored
        // the command ends with an error.
        if (!getContext().conditionHasPendingEvent() &&
                getContext().conditionCanRestorePendingMessage()) {
            getContext().actionRestorePendingMessage();

            getContext().actionSetPendingAgeCheck();

            getContext().setState(new BusyRetryLoggedIn(getContext()));
        } else if (getContext().conditionCanRestorePendingMessage()) {
            // Only reached when an event is already pending, because the first test failed while
            // the message is still restorable.
            getContext().setState(new BusyRetryLoggedIn(getContext()));
        } else {

            //Pending stuff
            getContext().actionClearRecoveringWrongState();
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();

            getContext().actionProcessResponseError();
            getContext().setState(new CommandFinishedInClosed(getContext()));
        }
    }

    //notificationStatusTransition
    @Override
    public void notificationStatusChanged() throws Exception {
        // A status notification keeps the wait alive: it is processed and the transaction timeout
        // is rearmed, and since setState is not called the state stays WaitAgeCheckClosed.
        getContext().actionProcessNotificationStatusChanged();
        getContext().actionRearmTimeoutTransaction();

    }

    //timeoutTransition
    @Override
    public void timeout() throws Exception {
        // The dead timer is armed before the cancel is sent and the state does not change, so
        // deadTimerTimeout disconnects if the timer fires.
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
        // From here on each command request only reports a request-in-progress error and leaves
        // the state and flags unchanged, so the age check wait is not interrupted.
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
        // A second age check is refused the same way while this one is outstanding.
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
        // Last of the refused requests; like the others it neither clears flags nor touches
        // timers.
        getContext().actionErrorRequestInProgress();
    }
}
