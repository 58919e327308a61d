/*
 * Handles every event that can arrive while a reboot request is outstanding. It is one state of
 * the sixml state machine: it acts only through its context's condition and action methods, and it
 * moves on by passing a new state to setState. On entry it clears the pending event and pending
 * cancel flags and arms the request timeout. A successful reply processes the reboot response and
 * then disconnects to Disconnected. Error, busy and wrong-state replies lead to
 * CommandFinishedInClosed, BusyRetryLoggedIn or RecoverWrongState. Most other ECR requests get
 * actionErrorRequestInProgress, while cancel, disconnect, timer and connection events are handled
 * through the flags the context shares with the next states.
 */
package com.velneria.timapi.statemachine.sixml.states;

import com.velneria.timapi.statemachine.sixml.AbstractContext;
import com.velneria.timapi.statemachine.sixml.AbstractState;

import java.util.logging.Level;

public class WaitReboot extends DefaultState {
    static final String CLASS_NAME = "com.velneria.timapi.statemachine.sixml.states.WaitReboot";

    public WaitReboot(final AbstractContext context) {
        super(context);
    }

    /**
     * super.enterState() runs first. Then flags left over from an earlier command are cleared,
     * because cancel() and responseBusy() branch on conditionHasPendingEvent. The normal request
     * timeout is armed last.
     */
    public void enterState() throws Exception {
        super.enterState();

        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().actionArmTimeoutRequest();
    }

    /**
     * Each handler whose body is this single call refuses the request with
     * actionErrorRequestInProgress. It keeps the state, the timers and the flags, so the reboot
     * request stays outstanding.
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
     * The busy check is tested before the pending event check, so a busy terminal ends the command
     * even when a pending event is also set.
     */
    public void cancel() throws Exception {
        if (getContext().conditionIsStateBusy()) {
            // terminal is busy => state unknown
            // report the cancel to the ECR, forward it to the terminal
            // and go to CommandFinished.
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            // The flags are cleared first, and the ECR's cancellation error is reported before
            // actionCancel reaches the terminal. The command then finishes in
            // CommandFinishedInClosed.
            getContext().actionErrorCancelledByEcr();
            getContext().actionCancel();
            getContext().setState(new CommandFinishedInClosed(getContext()));
        } else if (getContext().conditionHasPendingEvent()) {
            // There is a pending event waiting to be sent after receiving a Busy
            // => remember the cancel and forward it to the terminal
            getContext().actionSetPendingCancel();
            // This branch has no setState. The state stays WaitReboot with both a pending event
            // and a pending cancel recorded.
            getContext().actionCancel();
        } else {
            // Without a busy terminal or a pending event, the cancel is only forwarded. A later
            // response, timeout or dead timer event decides what follows.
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

    /**
     * Ignored: a connected event changes neither state nor flags while the reboot is outstanding.
     */
    public void connected() throws Exception {
    }

    public void counterRequest() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    public void deactivate() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    /**
     * The error response for the reboot request is sent first, then the flags are cleared and the
     * connection is closed before the move to Disconnected.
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

    /**
     * A second reboot request is refused like any other while the first is still outstanding.
     */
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
     * Only the two pending flags are cleared before ErrorState. No error is reported to the ECR on
     * this path.
     */
    public void connectFailed() throws Exception {
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().setState(new ErrorState(getContext()));
    }

    /**
     * Unlike the other replies, success does not lead to a finished-command state. The reboot
     * response is processed first, and only then is the connection closed and Disconnected set.
     */
    public void responseRequest() throws Exception {
        // the request has succeeded, the terminal reboots => disconnect
        getContext().actionClearRecoveringWrongState();
        getContext().actionProcessResponseReboot();
        getContext().actionDisconnect();
        getContext().setState(new Disconnected(getContext()));
    }

    /**
     * Both pending flags are cleared before the error is processed, so CommandFinishedInClosed
     * starts without them.
     */
    public void responseError() throws Exception {
        // the request has failed
        getContext().actionClearRecoveringWrongState();
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().actionProcessResponseError();
        getContext().setState(new CommandFinishedInClosed(getContext()));
    }

    /**
     * Trace: with nothing pending and a restorable message, the message is restored, reboot is
     * marked as the pending event and BusyRetryLoggedIn follows. With a pending event already set,
     * that event is kept and BusyRetryLoggedIn follows. With no restorable message, the command
     * always ends with an error in CommandFinishedInClosed.
     */
    public void responseBusy() throws Exception {
        // the terminal has rejected our request. We do not know for sure whether
        // the terminal was in a position to receive our request at receive-time
        // and may have entered the busy-state while we were sending.
        // => restore the pending message, and then replay
        if (!getContext().conditionHasPendingEvent() && getContext().conditionCanRestorePendingMessage()) {
            getContext().actionRestorePendingMessage();
            // The pending reboot is marked after the message is restored and before setState, so
            // BusyRetryLoggedIn is entered with both in place.
            getContext().actionSetPendingReboot();
            getContext().setState(new BusyRetryLoggedIn(getContext()));
        } else if (getContext().conditionCanRestorePendingMessage()) {
            // we can repeat the original message
            getContext().setState(new BusyRetryLoggedIn(getContext()));
        } else {
            // There is nothing to replay, so this teardown matches responseError step for step.
            getContext().actionClearRecoveringWrongState();
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionProcessResponseError();
            getContext().setState(new CommandFinishedInClosed(getContext()));
        }
    }

    /**
     * Trace: recovering flag set and message restorable means give up with an error. Flag clear
     * with a pending event means recover and keep that event. Flag clear with no pending event
     * means mark reboot pending, then recover. If the message cannot be restored, the last branch
     * is always taken, whatever the flags.
     */
    public void responseWrongState() throws Exception {
        // the terminal was in a different state than how we interpreted what was going on
        if ((getContext().conditionIsRecoveringWrongState()) && (getContext().conditionCanRestorePendingMessage())) {
            // we were already trying to recover. This error is believed to be beyond recovery
            // note that this condition must be checked first because we do not want to
            // create a situation where we endlessly try RecoverWrongState back and forth.
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionClearRecoveringWrongState();
            getContext().actionProcessResponseError();
            getContext().setState(new CommandFinishedInClosed(getContext()));
        } else if (getContext().conditionHasPendingEvent() && getContext().conditionCanRestorePendingMessage()) {
            // there is a pending event stored => this is first send of that event => recover
            getContext().setState(new RecoverWrongState(getContext()));
        } else if (getContext().conditionCanRestorePendingMessage()) {
            // last message was no state message => first send
            getContext().actionSetPendingReboot();
            // Marking reboot as pending first means RecoverWrongState starts with the same flags
            // it would get from the second branch.
            getContext().setState(new RecoverWrongState(getContext()));
        } else {
            // This is the same teardown as responseError, used when the message cannot be
            // restored.
            getContext().actionClearRecoveringWrongState();
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionProcessResponseError();
            getContext().setState(new CommandFinishedInClosed(getContext()));
        }
    }

    /**
     * The state is kept. The transaction timeout is rearmed here, not the request timeout armed in
     * enterState.
     */
    public void notificationStatusChanged() throws Exception {
        getContext().actionProcessNotificationStatusChanged();
        getContext().actionRearmTimeoutTransaction();
    }

    public void timeout() throws Exception {
        // the terminal has accepted our message, but it is taking a long time
        // we now request a cancel; the dead timer is a safety
        // in case the terminal does not react to it
        getContext().actionArmDeadTimer();
        // The dead timer is armed before the cancel goes out, and the state does not change. A
        // response or deadTimerTimeout decides the outcome.
        getContext().actionCancel();
    }

    /**
     * Catching Throwable means the move to Disconnected happens even if an action throws. The
     * exception is logged at WARNING and not rethrown, and actions after the failing one do not
     * run.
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
     * timeout() is the handler here that arms the dead timer. When it fires, the ECR gets a
     * timeout error before the connection is closed and the state becomes Disconnected.
     */
    public void deadTimerTimeout() throws Exception {
        // no reaction to the cancel => disconnect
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

    /**
     * Refused like the other requests while the reboot is outstanding.
     */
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
     * Each call returns a new WaitReboot bound to the given context.
     */
    public static class Factory implements SixmlStateFactories.Factory {
        @Override
        public AbstractState createState(AbstractContext context) {
            return new WaitReboot(context);
        }
    }
}
