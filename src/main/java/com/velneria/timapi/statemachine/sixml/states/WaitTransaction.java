/*
 * Handles the wait after a transaction request has gone to the terminal. Entry clears the pending
 * event and cancel flags and arms the long request timeout, and while waiting most commands are
 * refused with a request-in-progress error. A regular response is processed and, depending on the
 * no-commit and auto-commit conditions, either ends in CommandFinishedInOpen or moves on to
 * WaitForCommit. Busy and wrong-state replies can restore the sent message and hand over to
 * BusyRetryOpen or RecoverWrongState; otherwise they end like an error response. Besides cancel
 * and disconnect, amtAdjustment is the only command acted on, and only when a guide condition
 * allows it.
 */
package com.velneria.timapi.statemachine.sixml.states;

import com.velneria.timapi.statemachine.sixml.AbstractContext;
import com.velneria.timapi.statemachine.sixml.AbstractState;

import java.util.logging.Level;

/**
 * Statemachine State Wait Transaction.
 * 
 * 
 */
public class WaitTransaction extends DefaultState {

    /**
     * Each createState call returns a new WaitTransaction bound to the given context, so states
     * built for different contexts share no instance.
     */
    public static class Factory implements SixmlStateFactories.Factory {

        @Override
        public AbstractState createState(AbstractContext context) {
            return new WaitTransaction(context);
        }
    }

    /** name of the class (used by logger). */
    static final String CLASS_NAME = "com.velneria.timapi.statemachine.sixml.states.WaitTransaction";

    /**
     * Contructor.
     * 
     * @param context
     */
    public WaitTransaction(AbstractContext context) {
        super(context);
    }

    /**
     * After the base entry logic, leftover pending flags are dropped, and
     * actionArmTimeoutLongRequest arms the timeout for this wait.
     */
    @Override
    public void enterState() throws Exception {
        super.enterState();
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().actionArmTimeoutLongRequest();
    }

    /**
     * Commands are refused while the transaction request is outstanding. Each reports a
     * request-in-progress error, and the state does not change.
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
     * Three cases, checked in order. A busy terminal finishes the command at once in
     * CommandFinishedInOpen. With an event pending, the cancel is recorded as pending and sent.
     * Otherwise it is only sent, and the reply is still awaited in this state.
     */
    @Override
    public void cancel() throws Exception {
        if (getContext().conditionIsStateBusy()) {
            // Pending flags are cleared before the cancelled-by-ECR error is raised, so nothing
            // queued is carried into the finished state.
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();

            getContext().actionErrorCancelledByEcr();
            getContext().actionCancel();
            getContext().setState(new CommandFinishedInOpen(getContext()));
        } else if (getContext().conditionHasPendingEvent()) {
            // The state stays the same, so the terminal's answer to this cancel is handled by the
            // response methods below.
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

    /**
     * An error response for the disconnect is sent before the pending flags are cleared and the
     * link is closed. The transaction is then abandoned in Disconnected.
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
     * A failed connection clears both pending flags and moves to ErrorState without sending any
     * error response.
     */
    @Override
    public void connectFailed() throws Exception {
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();

        getContext().setState(new ErrorState(getContext()));
    }

    /**
     * Every path clears the recovery flag and processes the transaction response. The branches
     * differ only in whether completion is notified and which state comes next.
     */
    @Override
    public void responseRequest() throws Exception {
        // When the no-commit condition holds, completion is notified and the command ends directly
        // in CommandFinishedInOpen, skipping WaitForCommit.
        if (getContext().conditionTransactionNoCommit()) {
            getContext().actionClearRecoveringWrongState();

            getContext().actionProcessResponseTransaction();

            getContext().actionNotifyTransactionCompleted();

            getContext().setState(new CommandFinishedInOpen(getContext()));
        } else if (getContext().conditionIsEnabledAutoCommit() && !getContext().conditionMandatoryFeatureAutoCommit()) {
            getContext().actionClearRecoveringWrongState();

            getContext().actionProcessResponseTransaction();

            getContext().setState(new WaitForCommit(getContext()));
        } else {
            // Covers the remaining cases, for example auto-commit disabled, or enabled but
            // mandatory. Completion is notified before WaitForCommit is entered.
            getContext().actionClearRecoveringWrongState();

            getContext().actionProcessResponseTransaction();
            getContext().actionNotifyTransactionCompleted();
            getContext().setState(new WaitForCommit(getContext()));
        }
    }

    /**
     * The recovery flag and both pending flags are cleared before the error is processed, and the
     * command ends in CommandFinishedInOpen.
     */
    @Override
    public void responseError() throws Exception {
        getContext().actionClearRecoveringWrongState();

        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();

        getContext().actionProcessResponseError();

        getContext().setState(new CommandFinishedInOpen(getContext()));
    }

    /**
     * With no pending event and a restorable message, the timeout is cancelled, the sent message
     * is restored and recorded as a pending transaction, and BusyRetryOpen takes over.
     */
    @Override
    public void responseBusy() throws Exception {

        if (!getContext().conditionHasPendingEvent() && getContext().conditionCanRestorePendingMessage()) {
            getContext().actionCancelTimeout();
            getContext().actionRestorePendingMessage();
            getContext().actionSetPendingTransaction();
            getContext().setState(new BusyRetryOpen(getContext()));
        } else if (getContext().conditionCanRestorePendingMessage()) {
            // An event is already pending, so the timeout is left running. Nothing is restored or
            // recorded; only the state switches to BusyRetryOpen.
            getContext().setState(new BusyRetryOpen(getContext()));
        }
        else {
            // Nothing can be restored. The timeout is cancelled first, and the busy reply then
            // ends the command the same way responseError does.
            getContext().actionCancelTimeout();
            getContext().actionClearRecoveringWrongState();
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();

            getContext().actionProcessResponseError();

            getContext().setState(new CommandFinishedInOpen(getContext()));
        }
    }

    /**
     * The first test ends the command when a wrong-state reply comes while recovery is already
     * running, so recovery does not loop. Otherwise a restorable message sends control to
     * RecoverWrongState, and an unrestorable one fails the command.
     */
    @Override
    public void responseWrongState() throws Exception {
        if (getContext().conditionIsRecoveringWrongState() && getContext().conditionCanRestorePendingMessage()) {

            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionClearRecoveringWrongState();
            getContext().actionProcessResponseError();
            getContext().setState(new CommandFinishedInOpen(getContext()));
        } else if (getContext().conditionHasPendingEvent() && getContext().conditionCanRestorePendingMessage()) {
            // A pending event already exists, so no pending transaction is recorded before
            // RecoverWrongState takes over.
            getContext().setState(new RecoverWrongState(getContext()));
        }
        else if (getContext().conditionCanRestorePendingMessage()) {
            // With no pending event, the transaction is recorded as pending so RecoverWrongState
            // has a request to work with.
            getContext().actionSetPendingTransaction();
            getContext().setState(new RecoverWrongState(getContext()));
        } else {
            // Nothing can be restored, so all flags are cleared and the reply ends the command
            // like an error response.
            getContext().actionClearRecoveringWrongState();
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();

            getContext().actionProcessResponseError();

            getContext().setState(new CommandFinishedInOpen(getContext()));
        }
    }

    /**
     * A status notification keeps the state. It is processed first, and the transaction timeout is
     * rearmed after it.
     */
    @Override
    public void notificationStatusChanged() throws Exception {
        getContext().actionProcessNotificationStatusChanged();
        getContext().actionRearmTimeoutTransaction();
    }

    /**
     * The dead timer is armed before the cancel is sent. If no reply follows, deadTimerTimeout
     * ends the wait with a timeout error and a disconnect.
     */
    @Override
    public void timeout() throws Exception {
        getContext().actionArmDeadTimer();
        getContext().actionCancel();
    }

    /**
     * A connected event needs no handling while the transaction is outstanding and leaves the
     * state unchanged.
     */
    @Override
    public void connected() throws Exception {
        // no action
    }

    /**
     * Any Throwable from the clean-up actions is logged at WARNING, and the state still becomes
     * Disconnected. A failing action therefore cannot leave the machine in this wait.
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
     * The dead timer armed in timeout() ends the wait: pending flags are cleared, a timeout error
     * is raised, the link is closed and the state becomes Disconnected.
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

    /**
     * Allowed only when conditionHasGuideUnattended or conditionHasGuideValueAddedServices holds;
     * with neither, a disabled-feature error is reported. For example, unattended true and
     * value-added services false makes the first test false, so actionAmtAdjustment runs. The
     * state does not change in either case.
     */
    @Override
    public void amtAdjustment() throws Exception {
        if (!getContext().conditionHasGuideUnattended() && !getContext().conditionHasGuideValueAddedServices()) {
            getContext().actionErrorDisabledFeature();
        }
        else {
            getContext().actionAmtAdjustment();
        }
    }

    /**
     * Balance inquiry, the dialog, card, print, loyalty and top-up commands below are all refused
     * with the same request-in-progress error.
     */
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
     * Device maintenance is refused as well while the transaction request is outstanding.
     */
    @Override
    public void deviceMaintenance() throws Exception {
        getContext().actionErrorRequestInProgress();
    }
}
