/*
 * Handles events while a client-identification request awaits the terminal's reply, as one state
 * of the SIXML state machine. Each handler calls action and condition methods on the shared
 * context and, when the wait ends, passes a new state object to setState. Entry clears leftover
 * pending event and cancel flags and arms the long request timer, and new application requests
 * during the wait are refused. A reply leads to CommandFinishedInOpen or to a retry state
 * (BusyRetryOpen, RecoverWrongState). Link loss, disconnect or the dead timer lead to
 * Disconnected, and the nested Factory builds instances for SixmlStateFactories.
 */
package com.velneria.timapi.statemachine.sixml.states;

import com.velneria.timapi.statemachine.sixml.AbstractContext;
import com.velneria.timapi.statemachine.sixml.AbstractState;

import java.util.logging.Level;

public class WaitClientIdentification extends DefaultState {


    /**
     * Fully qualified name of this class, fixed once when the class loads.
     */
    static final String	CLASS_NAME = WaitClientIdentification.class.getCanonicalName();

    public WaitClientIdentification(AbstractContext context) {
        super(context);
    }

    @Override
    public void enterState() throws Exception {
        // The base entry steps run first. Clearing the pending event and cancel flags then starts
        // the wait with no mark left by an earlier request, and the long request timer bounds the
        // wait, with timeout() handling its expiry.
        super.enterState();
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().actionArmTimeoutLongRequest();
    }

    @Override
    public void activate() throws Exception {
        // A request that would start another command is refused with a request-in-progress error
        // while this reply is outstanding. The state stays the same, so the awaited reply is still
        // handled here.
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
        // When the terminal is busy the command ends locally: the flags are cleared, a
        // cancelled-by-ECR error is reported, a cancel is sent and the machine moves to
        // CommandFinishedInOpen. Otherwise the cancel is sent and the state is kept, so the reply
        // still arrives here. If an event is pending, the cancel is also marked pending alongside
        // it.
        if (getContext().conditionIsStateBusy()) {
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionErrorCancelledByEcr();
            getContext().actionCancel();
            getContext().setState(new CommandFinishedInOpen(getContext()));
        } else {
            if (getContext().conditionHasPendingEvent()) {
                getContext().actionSetPendingCancel();
                getContext().actionCancel();
            } else {
                getContext().actionCancel();
            }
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
        // and the link is closed, then the machine moves to Disconnected.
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
        // A failed connection clears both pending flags and moves to ErrorState without reporting
        // an error from this handler.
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
        // The recovering-wrong-state mark is cleared before the reply is processed. The pending
        // event and cancel flags are left as they are on this success path, unlike the error path
        // below.
        getContext().actionClearRecoveringWrongState();
        getContext().actionProcessResponseClientIdentification();
        getContext().setState(new CommandFinishedInOpen(getContext()));
    }

    @Override
    public void responseError() throws Exception {
        // An error reply clears the recovery mark and both pending flags before the error is
        // processed, then ends the command in CommandFinishedInOpen.
        getContext().actionClearRecoveringWrongState();
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().actionProcessResponseError();
        getContext().setState(new CommandFinishedInOpen(getContext()));
    }

    @Override
    public void responseBusy() throws Exception {
        // Two conditions give three outcomes. With no event pending and a restorable message, the
        // message is restored and client identification is marked as the pending request before
        // BusyRetryOpen is entered. If the message cannot be restored, the command ends with an
        // error in CommandFinishedInOpen, whether or not an event is pending.
        if (!getContext().conditionHasPendingEvent() && getContext().conditionCanRestorePendingMessage()) {
            getContext().actionRestorePendingMessage();
            getContext().actionSetPendingClientIdentification();
            getContext().setState(new BusyRetryOpen(getContext()));
        } else {
            // With an event already pending, only the retry state is entered, so that event is kept.
            if (getContext().conditionCanRestorePendingMessage()) {
                getContext().setState(new BusyRetryOpen(getContext()));
            } else {
                getContext().actionClearRecoveringWrongState();
                getContext().actionClearPendingEvent();
                getContext().actionClearPendingCancel();
                getContext().actionProcessResponseError();
                getContext().setState(new CommandFinishedInOpen(getContext()));
            }
        }
    }

    @Override
    public void responseWrongState() throws Exception {
        // There are four outcomes. If a wrong-state recovery is already under way and the message
        // is restorable, the recovery is abandoned, the flags are cleared and the error ends the
        // command. If an event is pending and the message is restorable, RecoverWrongState is
        // entered with that event kept. With no event pending, client identification is marked
        // pending first. If nothing can be restored, the error ends the command in
        // CommandFinishedInOpen. For example, a first wrong-state reply with no pending event and
        // a restorable message takes the third path.
        if (getContext().conditionIsRecoveringWrongState() && getContext().conditionCanRestorePendingMessage()) {
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionClearRecoveringWrongState();
            getContext().actionProcessResponseError();
            getContext().setState(new CommandFinishedInOpen(getContext()));
        } else {
            if (getContext().conditionHasPendingEvent() && getContext().conditionCanRestorePendingMessage()) {
                getContext().setState(new RecoverWrongState(getContext()));
            } else {
                if (getContext().conditionCanRestorePendingMessage()) {
                    getContext().actionSetPendingClientIdentification();
                    getContext().setState(new RecoverWrongState(getContext()));
                } else {
                    getContext().actionClearRecoveringWrongState();
                    getContext().actionClearPendingEvent();
                    getContext().actionClearPendingCancel();
                    getContext().actionProcessResponseError();
                    getContext().setState(new CommandFinishedInOpen(getContext()));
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
        // Disconnected still happens. A failing step therefore does not leave the machine in this
        // state after the keep-alive has expired.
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
        // refused with the same request-in-progress error.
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
     * Builds a new WaitClientIdentification bound to the given context on every call. It holds no
     * state of its own.
     */
    public static class Factory implements SixmlStateFactories.Factory {

        @Override
        public AbstractState createState(AbstractContext context) {
            return new WaitClientIdentification(context);
        }
    }
}
