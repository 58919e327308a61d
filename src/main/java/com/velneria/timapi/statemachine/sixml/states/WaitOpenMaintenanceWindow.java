/*
 * Waiting state for an open-maintenance-window request already sent to the terminal. Entering it
 * clears the context's pending event and pending cancel and arms the request timeout; the state
 * then waits for the terminal's reply. A normal reply is processed and leads to
 * CommandFinishedInClosed. Busy and wrong-state replies go to BusyRetryLoggedIn or
 * RecoverWrongState when the context can restore the pending message, and otherwise end as an
 * error. Each other request overridden here is refused with actionErrorRequestInProgress, while
 * timeouts, connection loss and disconnect lead to Disconnected.
 */
package com.velneria.timapi.statemachine.sixml.states;

import com.velneria.timapi.statemachine.sixml.AbstractContext;
import com.velneria.timapi.statemachine.sixml.AbstractState;

import java.util.logging.Level;

public class WaitOpenMaintenanceWindow extends DefaultState {

    static final String CLASS_NAME = "com.velneria.timapi.statemachine.sixml.states.WaitOpenMaintenanceWindow";

    public WaitOpenMaintenanceWindow(AbstractContext context) {
        super(context);
    }

    /**
     * super.enterState runs first. The pending flags are then cleared before the timeout is armed,
     * so a leftover event or cancel from an earlier command is not carried into this request.
     */
    public void enterState() throws Exception {
        super.enterState();

        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();

        getContext().actionArmTimeoutRequest();
    }

    /**
     * Like most request methods below, this refuses a new command while the current one is
     * outstanding and does not change state.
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
     * Cancel is accepted even though other requests are refused. The three branches choose between
     * finishing now, deferring the cancel, or only forwarding it and waiting for a reply.
     */
    public void cancel() throws Exception {
        // When the context reports busy, the cancel is reported as cancelled by the ECR and the
        // command ends at once in CommandFinishedInClosed.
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
     * The error response is sent before the flags are cleared and the link is dropped, so the
     * caller is answered before the state becomes Disconnected.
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

    /**
     * Clears both pending flags and moves to ErrorState without sending an error response from
     * here.
     */
    public void connectFailed() throws Exception {
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();

        getContext().setState(new ErrorState(getContext()));
    }

    /**
     * The recovering-wrong-state flag is cleared before the reply is processed as an
     * open-maintenance-window result. This keeps the first branch of responseWrongState from
     * taking effect on a later command.
     */
    public void responseRequest() throws Exception {
        getContext().actionClearRecoveringWrongState();

        getContext().actionProcessResponseOpenMaintenanceWindow();

        getContext().setState(new CommandFinishedInClosed(getContext()));
    }

    /**
     * The recovery flag and both pending flags are cleared before the error is processed, so
     * CommandFinishedInClosed starts without leftovers.
     */
    public void responseError() throws Exception {
        getContext().actionClearRecoveringWrongState();

        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();

        getContext().actionProcessResponseError();

        getContext().setState(new CommandFinishedInClosed(getContext()));
    }

    public void responseBusy() throws Exception {
        // Retry with nothing pending yet: the message is restored and this command is recorded as
        // the pending open-maintenance-window request, then BusyRetryLoggedIn is entered.
        if (!getContext().conditionHasPendingEvent() && getContext().conditionCanRestorePendingMessage()) {
            getContext().actionRestorePendingMessage();
            getContext().actionSetPendingOpenMaintenanceWindow();

            getContext().setState(new BusyRetryLoggedIn(getContext()));
        } else if (getContext().conditionCanRestorePendingMessage()) {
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
     * Every retry branch needs a restorable message. The recovering check comes first so that a
     * repeated wrong-state reply gives up. Example cases: recovering and restorable takes branch
     * one, pending and restorable takes branch two, restorable alone takes branch three, and not
     * restorable takes branch four.
     */
    public void responseWrongState() throws Exception {
        if (getContext().conditionIsRecoveringWrongState() && getContext().conditionCanRestorePendingMessage()) {
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();

            getContext().actionClearRecoveringWrongState();

            getContext().actionProcessResponseError();

            getContext().setState(new CommandFinishedInClosed(getContext()));
        } else if (getContext().conditionHasPendingEvent() && getContext().conditionCanRestorePendingMessage()) {
            getContext().setState(new RecoverWrongState(getContext()));
        } else if (getContext().conditionCanRestorePendingMessage()) {
            getContext().actionSetPendingOpenMaintenanceWindow();

            getContext().setState(new RecoverWrongState(getContext()));
        } else {
            getContext().actionClearRecoveringWrongState();
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();

            getContext().actionProcessResponseError();

            getContext().setState(new CommandFinishedInClosed(getContext()));
        }
    }

    /**
     * After each status notification, actionRearmTimeoutTransaction is called, so the wait is
     * extended while notifications arrive.
     */
    public void notificationStatusChanged() throws Exception {
        getContext().actionProcessNotificationStatusChanged();

        getContext().actionRearmTimeoutTransaction();
    }

    /**
     * The timeout does not fail the command directly. It arms the dead timer and sends a cancel;
     * if no reply ends the wait first, deadTimerTimeout disconnects.
     */
    public void timeout() throws Exception {
        getContext().actionArmDeadTimer();
        getContext().actionCancel();
    }

    /**
     * The catch makes sure the state still becomes Disconnected if any action here throws. The
     * exception is logged at WARNING instead of being passed on.
     */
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
     * Unlike keepAliveTimeout, there is no catch here: an exception from these actions propagates
     * before the state changes.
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

    /**
     * A second open-maintenance-window request is refused too, and the one in flight continues.
     */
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
     * Has no effect: a connected event while waiting neither changes state nor reports an error.
     */
    public void connected() throws Exception {
    }

    /**
     * Creates this state for a given context through the SixmlStateFactories.Factory interface.
     */
    public static class Factory implements SixmlStateFactories.Factory {

        public AbstractState createState(AbstractContext context) {
            return new WaitOpenMaintenanceWindow(context);
        }

    }

}
