/*
 * Holds the state machine while a hardware information request is outstanding. On entry it clears
 * the pending event and cancel flags and arms a request timeout. A normal response is processed
 * and the command finishes in CommandFinishedInClosed. Error, busy and wrong-state responses
 * either finish with an error or move to BusyRetryLoggedIn or RecoverWrongState, sometimes marking
 * hardware information as the pending request. Other requests are refused with
 * actionErrorRequestInProgress, including commit and rollback, which WaitForCommit accepts.
 * Disconnect and timer events end in Disconnected, and a failed connect ends in ErrorState.
 */
package com.velneria.timapi.statemachine.sixml.states;

import com.velneria.timapi.statemachine.sixml.AbstractContext;
import com.velneria.timapi.statemachine.sixml.AbstractState;

import java.util.logging.Level;

public class WaitHardwareInformation extends DefaultState {

    static final String CLASS_NAME = WaitHardwareInformation.class.getName();

    public static class Factory implements SixmlStateFactories.Factory {

        public AbstractState createState(AbstractContext _context) {
            return new WaitHardwareInformation(_context);
        }
    }

    public WaitHardwareInformation(AbstractContext context) {
        super(context);
    }

    public void enterState() throws Exception {
        super.enterState();

        // The pending flags are cleared before the request timeout is armed; when that timer
        // fires, timeout() below arms the dead timer and sends a cancel.
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().actionArmTimeoutRequest();
    }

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
     * Uses the same three cases as WaitForCommit.cancel, except that the busy case finishes in
     * CommandFinishedInClosed. The pending-event and idle cases send the cancel and stay here.
     */
    public void cancel() throws Exception {
        if (getContext().conditionIsStateBusy()) {
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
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

    public void changeSettings() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    /**
     * No commit is outstanding while hardware information is being requested, so commit is refused
     * like any other new request.
     */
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
     * The error response goes out first; then the pending flags are cleared, the link is dropped,
     * and Disconnected is entered.
     */
    public void disconnect() throws Exception {
        getContext().actionSendErrorResponseDisconnect();
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().actionDisconnect();
        getContext().setState(new Disconnected(getContext()));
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
        // nothing to do
    }

    /**
     * Only the pending flags are cleared before moving to ErrorState; this handler reports no
     * error.
     */
    public void connectFailed() throws Exception {
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().setState(new ErrorState(getContext()));
    }

    /**
     * The recovery flag is cleared before the response is processed, so a later command does not
     * start in recovery mode.
     */
    public void responseRequest() throws Exception {
        getContext().actionClearRecoveringWrongState();
        getContext().actionProcessResponseHardwareInformation();
        getContext().setState(new CommandFinishedInClosed(getContext()));

    }

    /**
     * The recovery and pending flags are cleared before the error response is processed, and the
     * command then finishes.
     */
    public void responseError() throws Exception {
        getContext().actionClearRecoveringWrongState();
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().actionProcessResponseError();
        getContext().setState(new CommandFinishedInClosed(getContext()));
    }

    /**
     * There are three cases. With no pending event and a restorable message, the message is
     * restored and hardware information is marked pending before retrying. With an event already
     * pending and a restorable message, the retry goes ahead without touching it. With no
     * restorable message, the command finishes with an error.
     */
    public void responseBusy() throws Exception {
        if (!getContext().conditionHasPendingEvent() && getContext().conditionCanRestorePendingMessage()) {
            getContext().actionRestorePendingMessage();
            getContext().actionSetPendingHardwareInformation();
            getContext().setState(new BusyRetryLoggedIn(getContext()));
        } else if (getContext().conditionHasPendingEvent() && getContext().conditionCanRestorePendingMessage()) {
            getContext().setState(new BusyRetryLoggedIn(getContext()));
        } else {
            getContext().actionClearRecoveringWrongState();
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionProcessResponseError();
            getContext().setState(new CommandFinishedInClosed(getContext()));
        }
    }

    /**
     * The recovering case is checked first, so a wrong-state answer received during recovery ends
     * the command rather than starting another recovery. Every recovery branch also needs
     * conditionCanRestorePendingMessage; without it, control falls to the final error branch.
     */
    public void responseWrongState() throws Exception {
        if (getContext().conditionIsRecoveringWrongState() && getContext().conditionCanRestorePendingMessage()) {
            // recover failed
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionClearRecoveringWrongState();
            getContext().actionProcessResponseError();
            getContext().setState(new CommandFinishedInClosed(getContext()));
        } else if (getContext().conditionHasPendingEvent() && getContext().conditionCanRestorePendingMessage()) {
            // another event is already pending: recover
            getContext().setState(new RecoverWrongState(getContext()));
        } else if (getContext().conditionCanRestorePendingMessage()) {
            // mark hardware information pending and recover
            getContext().actionSetPendingHardwareInformation();
            getContext().setState(new RecoverWrongState(getContext()));
        } else {
            // No message can be restored, so the recovery and pending flags are cleared and the
            // command ends with the error response processed.
            getContext().actionClearRecoveringWrongState();
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionProcessResponseError();
            getContext().setState(new CommandFinishedInClosed(getContext()));
        }
    }

    /**
     * The notification is processed and the transaction timeout re-armed, while the state stays
     * unchanged and the request remains outstanding.
     */
    public void notificationStatusChanged() throws Exception {
        getContext().actionProcessNotificationStatusChanged();
        getContext().actionRearmTimeoutTransaction();
    }

    /**
     * The dead timer is armed before the cancel is sent, so deadTimerTimeout disconnects if
     * nothing else ends this state first.
     */
    public void timeout() throws Exception {
        getContext().actionArmDeadTimer();
        getContext().actionCancel();
    }

    public void keepAliveTimeout() throws Exception {
        // A Throwable from any clean-up action is logged at WARNING, and the move to Disconnected
        // happens anyway, so the failure does not propagate.
        try {
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionErrorConnectionLost();
            getContext().actionDisconnectConnectionLost();
            getContext().setState(new Disconnected(getContext()));
        } catch (Throwable throwable) {
            logger.log(Level.WARNING, "Exception", throwable);
            getContext().setState(new Disconnected(getContext())); // continue without exception
        }
    }

    /**
     * Pending flags are cleared, the timeout error is reported, and then the link is dropped
     * before Disconnected is entered.
     */
    public void deadTimerTimeout() throws Exception {
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().actionErrorTimeout();
        getContext().actionDisconnect();
        getContext().setState(new Disconnected(getContext()));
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
}
