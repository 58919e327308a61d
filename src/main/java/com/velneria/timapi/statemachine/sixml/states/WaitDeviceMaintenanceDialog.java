/*
 * Waits for the terminal's answer to a device-maintenance request and decides what each incoming
 * event means meanwhile. Entering the state clears the pending-event and pending-cancel flags and
 * arms a request timeout. Almost all new requests are refused with a request-in-progress error and
 * the state is kept. Success, error and busy responses process the result and go back to
 * DialogMode, while a wrong-state response may route through RecoverWrongState. A timeout arms the
 * dead timer and cancels, and the dead timer expiring, a keep-alive timeout or an explicit
 * disconnect move to Disconnected.
 */
package com.velneria.timapi.statemachine.sixml.states;

import com.velneria.timapi.statemachine.sixml.AbstractContext;
import com.velneria.timapi.statemachine.sixml.AbstractState;

import java.util.logging.Level;

public class WaitDeviceMaintenanceDialog extends DefaultState {
    static final String CLASS_NAME = "com.velneria.timapi.statemachine.sixml.states.WaitDeviceMaintenanceDialog";

    public WaitDeviceMaintenanceDialog(final AbstractContext ctx) {
        super(ctx);
    }

    @Override
    public void enterState() throws Exception {
        // The base entry logic runs first. The two flags are then reset so a pending event or
        // cancel left by the previous state cannot steer cancel() or responseWrongState() here,
        // and the request timer is started last.
        super.enterState();
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().actionArmTimeoutRequest();
    }

    @Override
    public void activate() throws Exception {
        // A request arriving while the maintenance answer is outstanding is neither queued nor
        // forwarded: the caller gets a request-in-progress error and the state does not change.
        // The other request handlers below that make this single call follow the same rule.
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
        // There are three outcomes. When the state reports busy, the flags are cleared, the ECR
        // cancellation is reported, a cancel is sent and the machine returns to DialogMode without
        // waiting for an answer. With an event pending, the cancel is recorded as pending before
        // it is sent. Otherwise only the cancel is sent. In the last two cases the state stays, so
        // the device's response still arrives here.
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
    public void counterRequest() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void deactivate() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void disconnect() throws Exception {
        // The error response goes out before the flags are cleared and the link is dropped, so the
        // waiting request is answered before the machine reaches Disconnected.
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
        // No error response is produced here; the flags are reset and the machine moves to
        // ErrorState.
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().setState(new ErrorState(getContext()));
    }

    @Override
    public void responseRequest() throws Exception {
        // On the success path the recovering-wrong-state flag is cleared, so a later wrong-state
        // answer is not taken as a repeat. Unlike the error paths, the pending-event and
        // pending-cancel flags are left untouched.
        getContext().actionClearRecoveringWrongState();
        getContext().actionProcessResponseDeviceMaintenance();
        getContext().setState(new DialogMode(getContext()));
    }

    @Override
    public void responseError() throws Exception {
        getContext().actionClearRecoveringWrongState();
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().actionProcessResponseError();
        getContext().setState(new DialogMode(getContext()));
    }

    @Override
    public void responseBusy() throws Exception {
        // A busy answer gets exactly the same handling as responseError in this state: there is no
        // retry, the error is processed and the machine returns to DialogMode.
        getContext().actionClearRecoveringWrongState();
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().actionProcessResponseError();
        getContext().setState(new DialogMode(getContext()));
    }

    @Override
    public void responseWrongState() throws Exception {
        // Branches are tried in order, and all but the last need a restorable pending message.
        // Already recovering means the retry also failed, so the error is reported. A pending
        // event goes to RecoverWrongState as it is. With no pending event, device maintenance is
        // first marked pending. Example: a first wrong-state answer with a restorable message and
        // nothing pending takes the third branch; if the recovering flag is set when another
        // wrong-state answer reaches this state, the first branch ends the attempt. Without a
        // restorable message the last branch reports the error.
        if (getContext().conditionIsRecoveringWrongState() && getContext().conditionCanRestorePendingMessage()) {
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionClearRecoveringWrongState();
            getContext().actionProcessResponseError();
            getContext().setState(new DialogMode(getContext()));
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
            getContext().setState(new DialogMode(getContext()));
        }
    }

    @Override
    public void notificationStatusChanged() throws Exception {
        // Status notifications do not change state. The transaction timer is rearmed after each
        // one, so a device that keeps reporting progress is not timed out.
        getContext().actionProcessNotificationStatusChanged();
        getContext().actionRearmTimeoutTransaction();
    }

    @Override
    public void connected() throws Exception {
        // Ignore stray connected events
    }

    /**
     * A timeout does not leave the state: it arms the dead timer and then asks the device to
     * cancel, so a response can still arrive here. If none comes before the dead timer fires,
     * deadTimerTimeout disconnects.
     */
    @Override
    public void timeout() throws Exception {
        getContext().actionArmDeadTimer();
        getContext().actionCancel();
    }

    @Override
    public void keepAliveTimeout() throws Exception {
        // Catching Throwable keeps the move to Disconnected even when one of the actions throws;
        // the failure is logged at WARNING rather than rethrown.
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

    /**
     * A second device-maintenance request is refused like any other while the first is still
     * waiting for its answer.
     */
    @Override
    public void deviceMaintenance() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    /**
     * Lets SixmlStateFactories build this state from a context; each createState call returns a
     * new instance bound to that context.
     */
    public static class Factory implements SixmlStateFactories.Factory {
        @Override
        public AbstractState createState(AbstractContext ctx) {
            return new WaitDeviceMaintenanceDialog(ctx);
        }
    }
}
