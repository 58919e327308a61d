/*
 * Handles SIXML state-machine events while an eject-card request sent to the terminal awaits its
 * response, returning afterwards to CommandFinishedInClosed. Entering clears the shared
 * pending-event and pending-cancel flags and arms the request timeout. Most application requests
 * arriving meanwhile are refused with a request-in-progress error and leave the state unchanged.
 * Terminal responses pick the next state: a result or error ends in CommandFinishedInClosed, and
 * busy or wrong-state replies lead to BusyRetryLoggedIn or RecoverWrongState, but only when the
 * pending message can be restored. A timeout sends a cancel and arms the dead timer, whose expiry
 * disconnects.
 */
package com.velneria.timapi.statemachine.sixml.states;

import com.velneria.timapi.statemachine.sixml.AbstractContext;
import com.velneria.timapi.statemachine.sixml.AbstractState;

import java.util.logging.Level;

public class WaitEjectCardClosed extends DefaultState {
    static final String CLASS_NAME = "com.velneria.timapi.statemachine.sixml.states.WaitEjectCardClosed";

    public WaitEjectCardClosed(final AbstractContext context) {
        super(context);
    }

    @Override
    public void enterState() throws Exception {
        // The base entry logic runs first. Both pending flags are then cleared, so a cancel or
        // event left from an earlier request cannot steer cancel() or responseBusy() here, and
        // only then is the request timeout armed.
        super.enterState();
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().actionArmTimeoutRequest();
    }

    @Override
    public void activate() throws Exception {
        // Any new request while the eject-card request is outstanding gets a request-in-progress
        // error and no state change; the other handlers that only make this call behave the same
        // way.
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
        // There are three cases. If the context reports the state busy, the request ends at once
        // with a cancelled-by-ECR error and the machine moves to CommandFinishedInClosed. If an
        // event is pending, a pending cancel is recorded so it is not lost, and the cancel is
        // sent. Otherwise only the cancel is sent, and the state stays to await the terminal's
        // reply.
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
        // The error response for the outstanding request is sent before the flags are cleared and
        // the link is dropped, so the caller gets an answer before the machine lands in
        // Disconnected.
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
     * Both pending flags are cleared before the switch, so ErrorState does not inherit a cancel or
     * event belonging to this request.
     */
    @Override
    public void connectFailed() throws Exception {
        // Connect failed -> Errore
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().setState(new ErrorState(getContext()));
    }

    @Override
    public void responseRequest() throws Exception {
        // A proper eject-card response ends any wrong-state recovery, so that flag is cleared
        // before the response is processed and the machine moves to CommandFinishedInClosed; the
        // pending flags are left untouched here.
        getContext().actionClearRecoveringWrongState();
        getContext().actionProcessResponseEjectCard();
        getContext().setState(new CommandFinishedInClosed(getContext()));
    }

    @Override
    public void responseError() throws Exception {
        // An error response ends the request. All three flags are cleared before the error is
        // processed, so the next state starts with no pending cancel, event or recovery.
        getContext().actionClearRecoveringWrongState();
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().actionProcessResponseError();
        getContext().setState(new CommandFinishedInClosed(getContext()));
    }

    @Override
    public void responseBusy() throws Exception {
        // This branch covers the case where nothing is pending and the sent message can be
        // restored. The message is restored and marked as a pending eject card for the retry state
        // to send again. For example, a busy reply with no event queued since enterState() cleared
        // the flags takes this branch.
        if (!getContext().conditionHasPendingEvent() && getContext().conditionCanRestorePendingMessage()) {
            getContext().actionRestorePendingMessage();
            getContext().actionSetPendingEjectCard();
            getContext().setState(new BusyRetryLoggedIn(getContext()));
        } else {
            // With an event already pending, only the retry state is entered, so that event is kept.
            if (getContext().conditionCanRestorePendingMessage()) {
                getContext().setState(new BusyRetryLoggedIn(getContext()));
            } else {
                getContext().actionClearRecoveringWrongState();
                getContext().actionClearPendingEvent();
                getContext().actionClearPendingCancel();
                getContext().actionProcessResponseError();
                getContext().setState(new CommandFinishedInClosed(getContext()));
            }
        }
    }

    @Override
    public void responseWrongState() throws Exception {
        // A wrong-state reply while the recovering flag is already set, with a restorable message,
        // ends the request in error instead of entering RecoverWrongState again.
        if (getContext().conditionIsRecoveringWrongState() && getContext().conditionCanRestorePendingMessage()) {
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionClearRecoveringWrongState();
            getContext().actionProcessResponseError();
            getContext().setState(new CommandFinishedInClosed(getContext()));

        } else {
            // When the recovering flag is not set: with an event pending, RecoverWrongState is
            // entered without touching that event; with nothing pending, the eject card is marked
            // pending first; if the message cannot be restored, the request ends in error.
            if (getContext().conditionHasPendingEvent() && getContext().conditionCanRestorePendingMessage()) {
                getContext().setState(new RecoverWrongState(getContext()));

            } else if (getContext().conditionCanRestorePendingMessage()) {
                getContext().actionSetPendingEjectCard();
                getContext().setState(new RecoverWrongState(getContext()));

            } else {
                getContext().actionClearRecoveringWrongState();
                getContext().actionClearPendingEvent();
                getContext().actionClearPendingCancel();
                getContext().actionProcessResponseError();
                getContext().setState(new CommandFinishedInClosed(getContext()));
            }
        }
    }

    @Override
    public void notificationStatusChanged() throws Exception {
        // Each status notification is processed and the transaction timeout is rearmed, so the
        // state holds for as long as the terminal keeps reporting.
        getContext().actionProcessNotificationStatusChanged();
        getContext().actionRearmTimeoutTransaction();
    }

    @Override
    public void timeout() throws Exception {
        // Cancel the request; the dead timer bounds the wait for its response
        getContext().actionArmDeadTimer();
        // No state change follows. The terminal's reply to the cancel arrives through the response
        // handlers, and if none comes, deadTimerTimeout() ends the wait.
        getContext().actionCancel();
    }

    @Override
    public void keepAliveTimeout() throws Exception {
        // The catch of Throwable lets the machine still reach Disconnected, after logging a
        // warning, if reporting the lost connection or disconnecting throws.
        try {
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionErrorConnectionLost();
            getContext().actionDisconnectConnectionLost();
            getContext().setState(new Disconnected(getContext()));
        } catch (final Throwable e) {
            logger.log(Level.WARNING, "Exception", e);
            getContext().setState(new Disconnected(getContext()));
        }
    }

    @Override
    public void deadTimerTimeout() throws Exception {
        // This handler ends the wait that timeout() bounded: flags are cleared, a timeout error is
        // reported and the connection is dropped before entering Disconnected.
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
        // A second eject-card request is refused like the others while the first is still
        // outstanding.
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
     * The connected event is ignored in this state.
     */
    @Override
    public void connected() throws Exception {
    }

    /**
     * The factory builds a fresh instance bound to the given context, for use through
     * SixmlStateFactories.
     */
    public static class Factory implements SixmlStateFactories.Factory {

        @Override
        public AbstractState createState(final AbstractContext context) {
            return new WaitEjectCardClosed(context);
        }

    }
}
