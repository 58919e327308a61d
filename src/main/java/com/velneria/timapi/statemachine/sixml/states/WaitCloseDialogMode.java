/*
 * Handles events while a close-dialog-mode request awaits the terminal's reply, as one state of
 * the SIXML state machine. Handlers call action and condition methods on the shared context and
 * hand a new state object to setState when the wait ends. A successful reply leads to Open, or to
 * DeactivatingInOpen when auto-deactivate is on and no event is pending. Error and unretriable
 * replies go back to DialogMode, busy replies go to BusyRetryDialogMode and wrong-state replies go
 * to RecoverWrongState. Link loss, disconnect and the dead timer lead to Disconnected, and the
 * nested Factory builds instances for SixmlStateFactories.
 */
package com.velneria.timapi.statemachine.sixml.states;

import com.velneria.timapi.statemachine.sixml.AbstractContext;
import com.velneria.timapi.statemachine.sixml.AbstractState;

import java.util.logging.Level;

public class WaitCloseDialogMode extends DefaultState {


    /**
     * Fully qualified name of this class, fixed once when the class loads.
     */
    static final String	CLASS_NAME = WaitCloseDialogMode.class.getCanonicalName();

    public WaitCloseDialogMode(AbstractContext context) {
        super(context);
    }

    @Override
    public void enterState() throws Exception {
        // Entry only arms the request timer. Unlike the client-identification wait, the pending
        // event and cancel flags are not cleared, so an event pending on entry is still seen by
        // cancel, responseRequest and the busy and wrong-state handlers.
        super.enterState();
        getContext().actionArmTimeoutRequest();
    }

    @Override
    public void activate() throws Exception {
        // Requests that would start another command are refused with a request-in-progress error
        // and the state is kept, so the close-dialog reply is still handled here.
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
        // There is no busy check here: the cancel is sent in both branches and the state is kept.
        // If an event is pending, the cancel is also marked pending so it is recorded alongside
        // that event.
        if (getContext().conditionHasPendingEvent()) {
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
        // The outstanding request is answered with an error response before the flags are cleared
        // and the link is closed.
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
        // A failed connection clears both pending flags and moves to ErrorState.
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().setState(new ErrorState(getContext()));
    }

    /**
     * A connected event needs no action while the reply is awaited.
     */
    @Override
    public void connected() throws Exception {
    }

    @Override
    public void responseRequest() throws Exception {
        // Both branches clear the recovery mark and process the reply first. For example, with
        // auto-deactivate enabled and no event pending, a deactivate is sent and the machine moves
        // to DeactivatingInOpen. With an event pending, or with auto-deactivate off, it moves
        // straight to Open and no deactivate is sent.
        if (getContext().conditionIsEnabledAutoDeactivate() && (!getContext().conditionHasPendingEvent())) {
            getContext().actionClearRecoveringWrongState();
            getContext().actionProcessResponseCloseDialogMode();
            getContext().actionDeactivate();
            getContext().setState(new DeactivatingInOpen(getContext()));
        } else {
            getContext().actionClearRecoveringWrongState();
            getContext().actionProcessResponseCloseDialogMode();
            getContext().setState(new Open(getContext()));
        }
    }

    @Override
    public void responseError() throws Exception {
        // An error reply clears the recovery mark and both pending flags and processes the error.
        // It then goes back to DialogMode rather than Open.
        getContext().actionClearRecoveringWrongState();
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().actionProcessResponseError();
        getContext().setState(new DialogMode(getContext()));
    }

    @Override
    public void responseBusy() throws Exception {
        // With no event pending and a restorable message, the message is restored and
        // close-dialog-mode is marked as the pending request before BusyRetryDialogMode is
        // entered. If the message cannot be restored, the flags are cleared and the error is
        // processed.
        if (!getContext().conditionHasPendingEvent() && getContext().conditionCanRestorePendingMessage()) {
            getContext().actionRestorePendingMessage();
            getContext().actionSetPendingCloseDialogMode();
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
                // A busy reply that cannot be retried returns to DialogMode, like the error and
                // wrong-state paths.
                getContext().setState(new DialogMode(getContext()));
            }
        }
    }

    @Override
    public void responseWrongState() throws Exception {
        // There are four outcomes. A wrong-state reply during a recovery already under way, with a
        // restorable message, abandons the recovery and returns to DialogMode with the error. With
        // a restorable message otherwise, RecoverWrongState is entered, either keeping the pending
        // event or, if none is pending, after marking close-dialog-mode pending. An unrestorable
        // message ends in DialogMode with the error and all flags cleared.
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
                    getContext().actionSetPendingCloseDialogMode();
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
        // A status notification is passed on and the transaction timer is rearmed. The state does
        // not change.
        getContext().actionProcessNotificationStatusChanged();
        getContext().actionRearmTimeoutTransaction();
    }

    @Override
    public void timeout() throws Exception {
        // On timeout the dead timer is armed before the cancel is sent. The state is kept, so
        // either a reply arrives here or deadTimerTimeout later disconnects.
        getContext().actionArmDeadTimer();
        getContext().actionCancel();
    }

    @Override
    public void keepAliveTimeout() throws Exception {
        // Any Throwable from the teardown steps is logged as a warning, and the move to
        // Disconnected still happens, so a failing step does not leave the machine waiting here.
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
        // When the dead timer expires, the flags are cleared, a timeout error is reported and the
        // link is closed before the move to Disconnected.
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().actionErrorTimeout();
        getContext().actionDisconnect();
        getContext().setState(new Disconnected(getContext()));
    }

    @Override
    public void closeReader() throws Exception {
        // Reader, maintenance, dialog, checkout, loyalty, top-up and the other requests below are
        // refused the same way, including a repeated closeDialogMode.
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
        getContext().actionErrorRequestInProgress();
    }


    /**
     * Builds a new WaitCloseDialogMode bound to the given context on every call. It holds no state
     * of its own.
     */
    public static class Factory implements SixmlStateFactories.Factory {

        @Override
        public AbstractState createState(AbstractContext context) {
            return new WaitCloseDialogMode(context);
        }
    }
}
