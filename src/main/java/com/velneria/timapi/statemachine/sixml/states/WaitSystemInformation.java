/*
 * Handles the wait after a system information request has gone to the terminal. Entry clears the
 * pending event and pending cancel flags and arms the request timeout. While waiting, most
 * commands are refused with a request-in-progress error and leave the state unchanged. The
 * terminal's reply picks the next state: a regular or error response is processed and ends in
 * CommandFinishedInClosed, while busy and wrong-state replies can restore the sent message and
 * pass control to BusyRetryLoggedIn or RecoverWrongState. Cancel, disconnect, failed connects and
 * the timers close the exchange, and each transition passes a new state object to setState.
 */
package com.velneria.timapi.statemachine.sixml.states;

import com.velneria.timapi.statemachine.sixml.AbstractContext;
import com.velneria.timapi.statemachine.sixml.AbstractState;

import java.util.logging.Level;

/**
 * State Wait SYSTEM Information.
 * 
 */
public class WaitSystemInformation extends DefaultState {

    /** name of the class (used by logger). */
    static final String CLASS_NAME = "com.velneria.timapi.statemachine.sixml.states.WaitSystemInformation";

    /**
     * Each createState call returns a new WaitSystemInformation bound to the given context, so
     * states built for different contexts share no instance.
     */
    public static class Factory implements SixmlStateFactories.Factory {

        @Override
        public AbstractState createState(AbstractContext context) {
            return new WaitSystemInformation(context);
        }
    }

    /**
     * Constructor.
     * 
     * @param context
     *            statemachine (context)
     */
    public WaitSystemInformation(AbstractContext context) {
        super(context);
    }

    /**
     * The base entry logic runs first. Then any pending event or cancel left from an earlier state
     * is dropped, and the request timeout is armed for this wait.
     */
    @Override
    public void enterState() throws Exception {
        super.enterState();
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().actionArmTimeoutRequest();
    }

    /**
     * Commands other than cancel and disconnect are refused here. Each one only reports a
     * request-in-progress error, and the outstanding system information request keeps running
     * without a state change.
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
     * Three cases, checked in order. With a busy terminal the cancel finishes the command at once.
     * With an event pending, the cancel is recorded as pending and sent. Otherwise it is only
     * sent, and the reply is still awaited in this state.
     */
    @Override
    public void cancel() throws Exception {
        if (getContext().conditionIsStateBusy()) {
            // Both pending flags are cleared before the cancelled-by-ECR error is raised, so
            // nothing queued is carried into CommandFinishedInClosed.
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionErrorCancelledByEcr();
            getContext().actionCancel();
            getContext().setState(new CommandFinishedInClosed(getContext()));
        } else if (getContext().conditionHasPendingEvent()) {
            // The state does not change here, so the terminal's reply to the cancel arrives in
            // this state's response handlers.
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
     * An error response for the disconnect is sent first. Then the pending flags are cleared and
     * the link is closed, the outstanding request is abandoned, and the state becomes
     * Disconnected.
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

    /**
     * A second system information request does not replace or restart the outstanding one; it is
     * refused like any other command.
     */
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
     * A failed connection clears both pending flags and moves to ErrorState; unlike disconnect, no
     * error response is sent first.
     */
    @Override
    public void connectFailed() throws Exception {
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().setState(new ErrorState(getContext()));

    }

    /**
     * The recovery flag is cleared first, so that a later wrong-state reply is not read as a
     * failed recovery in responseWrongState. The response is processed before completion is
     * notified, and the state changes last.
     */
    @Override
    public void responseRequest() throws Exception {
        getContext().actionClearRecoveringWrongState();

        getContext().actionProcessResponseSystemInformation();

        getContext().actionNotifySystemInformationCompleted();
        getContext().setState(new CommandFinishedInClosed(getContext()));
    }

    /**
     * The recovery flag and both pending flags are cleared before the error is processed, and the
     * command ends in CommandFinishedInClosed.
     */
    @Override
    public void responseError() throws Exception {
        getContext().actionClearRecoveringWrongState();

        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();

        getContext().actionProcessResponseError();

        getContext().setState(new CommandFinishedInClosed(getContext()));
    }

    @Override
    public void responseBusy() throws Exception {
        // Busy terminal: when no event is pending and the sent message can be restored, it is put
        // back and marked as a pending system information request. BusyRetryLoggedIn can then
        // resend it.
        if (!getContext().conditionHasPendingEvent() && getContext().conditionCanRestorePendingMessage()) {
            getContext().actionRestorePendingMessage();
            getContext().actionSetPendingSystemInformation();
            getContext().setState(new BusyRetryLoggedIn(getContext()));
        } else if (getContext().conditionCanRestorePendingMessage()) {
            // An event is already pending, so the message is not restored and no pending system
            // information is recorded; only the state switches to BusyRetryLoggedIn.
            getContext().setState(new BusyRetryLoggedIn(getContext()));

        }
        else {
            // Nothing can be restored, so the busy reply is handled exactly like responseError.
            getContext().actionClearRecoveringWrongState();

            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();

            getContext().actionProcessResponseError();

            getContext().setState(new CommandFinishedInClosed(getContext()));
        }
    }

    /**
     * The first test ends the command when a wrong-state reply arrives while recovery is already
     * running, so recovery does not loop. The next two tests hand over to RecoverWrongState when
     * the sent message can be restored. The last case fails the command when it cannot be
     * restored.
     */
    @Override
    public void responseWrongState() throws Exception {
        if (getContext().conditionIsRecoveringWrongState() && getContext().conditionCanRestorePendingMessage()) {
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionClearRecoveringWrongState();
            getContext().actionProcessResponseError();
            getContext().setState(new CommandFinishedInClosed(getContext()));
        } else if (getContext().conditionHasPendingEvent() && getContext().conditionCanRestorePendingMessage()) {
            // A pending event already exists, so nothing more is recorded before RecoverWrongState
            // takes over.
            getContext().setState(new RecoverWrongState(getContext()));
        }
        else if (getContext().conditionCanRestorePendingMessage()) {
            // With no pending event, the system information request is recorded as pending before
            // RecoverWrongState takes over, so that state has a request to work with.
            getContext().actionSetPendingSystemInformation();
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
     * A status notification leaves the state unchanged. It is processed first, and the timeout is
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
     * A connected event needs no handling while a request is outstanding and leaves the state
     * unchanged.
     */
    @Override
    public void connected() throws Exception {
        // no action
    }

    /**
     * Any Throwable from the clean-up actions is logged at WARNING, and the state still becomes
     * Disconnected. A failing action therefore cannot leave the machine stuck in this wait.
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
     * The dead timer armed in timeout() ends the wait here: pending flags are cleared, a timeout
     * error is raised, the link is closed and the state becomes Disconnected.
     */
    @Override
    public void deadTimerTimeout() throws Exception {
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().actionErrorTimeout();
        getContext().actionDisconnect();
        getContext().setState(new Disconnected(getContext()));
    }

    /**
     * Reader, dialog, checkout, loyalty and the remaining commands below are refused in the same
     * way while the request is outstanding.
     */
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
   * Device maintenance is refused too. No new command is taken until the reply, or a cancel,
   * disconnect or timer event, ends the wait.
   */
  @Override
  public void deviceMaintenance() throws Exception {
      getContext().actionErrorRequestInProgress();    
  }

}
