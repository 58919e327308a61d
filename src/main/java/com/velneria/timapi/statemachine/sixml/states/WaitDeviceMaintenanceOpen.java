/*
 * Waits for the answer to a pending device-maintenance request and chooses how each event is
 * handled until it arrives. On entry the pending-event and pending-cancel flags are cleared and a
 * request timeout is armed. Nearly all new requests get a request-in-progress error and leave the
 * state unchanged. Success and error answers finish in CommandFinishedInOpen, a busy answer can be
 * retried through BusyRetryOpen, and a wrong-state answer can go through RecoverWrongState.
 * Timeouts escalate through the dead timer to Disconnected, as do keep-alive loss and an explicit
 * disconnect.
 */
package com.velneria.timapi.statemachine.sixml.states;

import com.velneria.timapi.statemachine.sixml.AbstractContext;
import com.velneria.timapi.statemachine.sixml.AbstractState;

import java.util.logging.Level;

public class WaitDeviceMaintenanceOpen extends DefaultState {
    static final String CLASS_NAME = "com.velneria.timapi.statemachine.sixml.states.WaitDeviceMaintenanceOpen";

    public WaitDeviceMaintenanceOpen(final AbstractContext ctx) {
        super(ctx);
    }

    @Override
    public void enterState() throws Exception {
        // Base entry runs before the reset, and the timer is armed only after both flags are
        // clear, so the decisions in cancel(), responseBusy() and responseWrongState() start from
        // cleared flags.
        super.enterState();
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().actionArmTimeoutRequest();
    }

    @Override
    public void activate() throws Exception {
        // Requests are not queued while the maintenance answer is awaited. Each handler here that
        // makes this single call reports request-in-progress and keeps the state.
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
        // When busy, the cancel completes at once: the flags are cleared, the ECR cancellation is
        // reported, the cancel is sent and the command finishes in CommandFinishedInOpen. If an
        // event is pending, the cancel is remembered as pending before sending. Otherwise it is
        // just sent, and the state waits for the device's reply.
        if (getContext().conditionIsStateBusy()) {
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionErrorCancelledByEcr();
            getContext().actionCancel();
            getContext().setState(new CommandFinishedInOpen(getContext()));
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
    public void counterRequest() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void deactivate() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void disconnect() throws Exception {
        // Answering the outstanding request with an error comes first; then the flags are reset
        // and the link is closed before entering Disconnected.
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
        // A failed connection attempt only resets the flags and moves to ErrorState; this handler
        // sends no error response.
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().setState(new ErrorState(getContext()));
    }

    @Override
    public void responseRequest() throws Exception {
        // On success only the recovering-wrong-state flag is reset before the result is processed.
        // The pending flags are kept, and the command ends in CommandFinishedInOpen.
        getContext().actionClearRecoveringWrongState();
        getContext().actionProcessResponseDeviceMaintenance();
        getContext().setState(new CommandFinishedInOpen(getContext()));
    }

    @Override
    public void responseError() throws Exception {
        // All three flags are reset before the error is processed, so nothing pending is carried
        // into CommandFinishedInOpen.
        getContext().actionClearRecoveringWrongState();
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().actionProcessResponseError();
        getContext().setState(new CommandFinishedInOpen(getContext()));
    }

    @Override
    public void responseBusy() throws Exception {
        // Busy answers are retried whenever a pending message can be restored. With no pending
        // event, the message is restored and device maintenance is marked pending before moving to
        // BusyRetryOpen. With a pending event, that event is kept and BusyRetryOpen is entered
        // directly. Example: on a first busy answer with nothing pending and a restorable message,
        // the first branch is taken; with no restorable message, the error is processed as in
        // responseError. The retry branches leave the recovering-wrong-state flag as it is.
        if (!getContext().conditionHasPendingEvent() && getContext().conditionCanRestorePendingMessage()) {
            getContext().actionRestorePendingMessage();
            getContext().actionSetPendingDeviceMaintenance();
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

    @Override
    public void responseWrongState() throws Exception {
        // Same decision order as the dialog-mode wrong-state handling, but it ends in
        // CommandFinishedInOpen. A repeat while recovering reports the error, a pending event is
        // kept for RecoverWrongState, and otherwise device maintenance is marked pending first.
        // Unlike the busy path, no actionRestorePendingMessage call is made before
        // RecoverWrongState is entered.
        if (getContext().conditionIsRecoveringWrongState() && getContext().conditionCanRestorePendingMessage()) {
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionClearRecoveringWrongState();
            getContext().actionProcessResponseError();
            getContext().setState(new CommandFinishedInOpen(getContext()));
        } else if (getContext().conditionHasPendingEvent() && getContext().conditionCanRestorePendingMessage()) {
            getContext().setState(new RecoverWrongState(getContext()));
        } else if (getContext().conditionCanRestorePendingMessage()) {
            getContext().actionSetPendingDeviceMaintenance();
            getContext().setState(new RecoverWrongState(getContext()));
        } else {
            getContext().actionClearRecoveringWrongState();
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionProcessResponseError();
            getContext().setState(new CommandFinishedInOpen(getContext()));
        }
    }

    @Override
    public void notificationStatusChanged() throws Exception {
        // The notification is processed and the transaction timer is rearmed, so the state is kept
        // while the device reports progress.
        getContext().actionProcessNotificationStatusChanged();
        getContext().actionRearmTimeoutTransaction();
    }

    @Override
    public void connected() throws Exception {
        // Ignore stray connected events
    }

    @Override
    public void timeout() throws Exception {
        // The dead timer is armed before the cancel is sent. The state is kept, so the device's
        // reply, if any, is still handled here, and deadTimerTimeout takes over if none arrives.
        getContext().actionArmDeadTimer();
        getContext().actionCancel();
    }

    @Override
    public void keepAliveTimeout() throws Exception {
        // The catch-all block makes the machine end in Disconnected even if an action fails part
        // way, logging the exception at WARNING instead of passing it on.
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
        // Closes the escalation from timeout(): the flags are cleared, a timeout error is reported
        // and the connection is closed.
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
        // A further device-maintenance request is rejected while the current one waits for its
        // answer.
        getContext().actionErrorRequestInProgress();
    }

    /**
     * Implements SixmlStateFactories.Factory; createState returns a fresh
     * WaitDeviceMaintenanceOpen for the given context.
     */
    public static class Factory implements SixmlStateFactories.Factory {
        @Override
        public AbstractState createState(AbstractContext ctx) {
            return new WaitDeviceMaintenanceOpen(ctx);
        }
    }
}
