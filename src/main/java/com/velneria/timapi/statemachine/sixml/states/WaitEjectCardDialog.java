/*
 * Handles SIXML state-machine events while an eject-card request issued from dialog mode awaits
 * the terminal's reply, returning afterwards to DialogMode. Entry clears the shared pending-event
 * and pending-cancel flags and arms the request timeout. Most other requests are rejected with a
 * request-in-progress error while the state stays put. A reply or error response leads back to
 * DialogMode, while busy and wrong-state replies go to BusyRetryDialogMode or RecoverWrongState if
 * the pending message is restorable. Timeouts send a cancel and arm the dead timer; its expiry, a
 * lost keep-alive or a disconnect request leads to Disconnected.
 */
package com.velneria.timapi.statemachine.sixml.states;

import com.velneria.timapi.statemachine.sixml.AbstractContext;
import com.velneria.timapi.statemachine.sixml.AbstractState;

import java.util.logging.Level;

public class WaitEjectCardDialog extends DefaultState {
    static final String CLASS_NAME = "com.velneria.timapi.statemachine.sixml.states.WaitEjectCardDialog";

    public WaitEjectCardDialog(final AbstractContext context) {
        super(context);
    }

    @Override
    public void enterState() throws Exception {
        // The base entry step comes first. Both pending flags are then reset, so stale values from
        // an earlier request cannot change how cancel() or responseBusy() branch, and last the
        // request timeout is armed.
        super.enterState();
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().actionArmTimeoutRequest();
    }

    @Override
    public void activate() throws Exception {
        // While the eject-card request is outstanding, new requests receive a request-in-progress
        // error and the state is kept; every handler below that only makes this call works alike.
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
        // If the context reports the state busy, the request is ended with a cancelled-by-ECR
        // error and the machine returns to dialog mode. With an event pending, a pending cancel is
        // noted so it survives, and the cancel goes out. Otherwise only the cancel is sent, and
        // the reply is awaited here.
        if (getContext().conditionIsStateBusy()) {
            // busy: Cancel -> Dialog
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
        // The error response to the open request goes out first. Only then are the flags cleared
        // and the connection closed, leaving the machine in Disconnected.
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
     * Clearing both pending flags before entering ErrorState keeps this request's cancel or event
     * from carrying over.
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
        // A proper eject-card reply finishes any wrong-state recovery, so that flag is reset
        // before the reply is processed. The machine then goes back to DialogMode rather than a
        // finished-command state.
        getContext().actionClearRecoveringWrongState();
        getContext().actionProcessResponseEjectCard();
        getContext().setState(new DialogMode(getContext()));
    }

    @Override
    public void responseError() throws Exception {
        // An error reply closes the request. The recovering, event and cancel flags are reset
        // before processing, so DialogMode starts clean.
        getContext().actionClearRecoveringWrongState();
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().actionProcessResponseError();
        getContext().setState(new DialogMode(getContext()));
    }

    @Override
    public void responseBusy() throws Exception {
        // With no event pending and a restorable message, the message is restored and flagged as a
        // pending eject card, so BusyRetryDialogMode can resend it. A busy reply arriving straight
        // after entry, with the flags still cleared by enterState(), follows this path.
        if (!getContext().conditionHasPendingEvent() && getContext().conditionCanRestorePendingMessage()) {
            getContext().actionRestorePendingMessage();
            getContext().actionSetPendingEjectCard();
            getContext().setState(new BusyRetryDialogMode(getContext()));
        } else {
            // With an event already pending, only the retry state is entered, so that event is kept.
            if (getContext().conditionCanRestorePendingMessage()) {
                getContext().setState(new BusyRetryDialogMode(getContext()));
            } else {
                getContext().actionClearRecoveringWrongState();
                getContext().actionClearPendingEvent();
                getContext().actionClearPendingCancel();
                getContext().actionProcessResponseError();
                getContext().setState(new DialogMode(getContext()));
            }
        }
    }

    @Override
    public void responseWrongState() throws Exception {
        // If the recovering flag is already set and the message is restorable, a further
        // wrong-state reply ends the request in error rather than entering RecoverWrongState once
        // more.
        if (getContext().conditionIsRecoveringWrongState() && getContext().conditionCanRestorePendingMessage()) {
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionClearRecoveringWrongState();
            getContext().actionProcessResponseError();
            getContext().setState(new DialogMode(getContext()));

        } else {
            // Otherwise, an already pending event is kept as it is while RecoverWrongState is
            // entered. With nothing pending, the eject card is marked pending before recovery.
            // Without a restorable message, the request ends in error.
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
                getContext().setState(new DialogMode(getContext()));
            }
        }
    }

    @Override
    public void notificationStatusChanged() throws Exception {
        // A status notification is processed and the transaction timeout is rearmed, so the wait
        // continues while notifications keep arriving.
        getContext().actionProcessNotificationStatusChanged();
        getContext().actionRearmTimeoutTransaction();
    }

    @Override
    public void timeout() throws Exception {
        // Cancel the request; the dead timer bounds the wait for its response
        getContext().actionArmDeadTimer();
        // The state is not changed here. The cancel's outcome comes through the response handlers,
        // or else through deadTimerTimeout().
        getContext().actionCancel();
    }

    @Override
    public void keepAliveTimeout() throws Exception {
        // Catching Throwable ensures Disconnected is still entered, with the exception logged as a
        // warning, if any cleanup or disconnect step fails.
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
        // When the dead timer armed in timeout() expires, the pending flags are cleared, a timeout
        // error is reported and the connection is dropped.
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
        // Even a repeated eject-card request is refused while the current one is awaiting its
        // reply.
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
     * The connected event is ignored here.
     */
    @Override
    public void connected() throws Exception {
    }

    /**
     * The factory returns a new instance tied to the supplied context, for SixmlStateFactories.
     */
    public static class Factory implements SixmlStateFactories.Factory {

        @Override
        public AbstractState createState(final AbstractContext context) {
            return new WaitEjectCardDialog(context);
        }

    }
}
