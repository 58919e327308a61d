/*
 * Waits for the answer to one receipt request whose command finishes in CommandFinishedInOpen. It
 * uses the pending-event and pending-cancel flags, the request timeout and the dead timer that the
 * context provides. Entry resets both flags and arms the request timeout; new commands during the
 * wait are refused with actionErrorRequestInProgress and change nothing. A receipt or error
 * response finishes the command. A busy reply goes to BusyRetryOpen, and a wrong-state reply to
 * RecoverWrongState, when the pending message can be restored. Disconnect, keep-alive loss and
 * dead-timer expiry lead to Disconnected, and a failed connect leads to ErrorState.
 */
package com.velneria.timapi.statemachine.sixml.states;

import com.velneria.timapi.statemachine.sixml.AbstractContext;
import com.velneria.timapi.statemachine.sixml.AbstractState;

import java.util.logging.Level;

/**
 * No instance fields are declared here; each handler that changes state creates the next state
 * from the same context returned by getContext().
 */
public class WaitReceiptRequestOpen extends DefaultState {

  final static String CLASS_NAME = WaitReceiptRequestOpen.class.getName();

  public WaitReceiptRequestOpen(AbstractContext context) {
    super(context);
  }

  @Override
  public void enterState() throws Exception {
    // DefaultState's entry steps run before this state's own, so the two flag resets and the timer
    // arming below are the last things entry does.
    super.enterState();

    getContext().actionClearPendingEvent();
    getContext().actionClearPendingCancel();
    // The request timeout armed here is what timeout() reacts to by arming the dead timer and
    // cancelling.
    getContext().actionArmTimeoutRequest();
  }

  @Override
  public void activate() throws Exception {
    // Refuses the new command while the receipt request is outstanding; like the other handlers
    // made of this single call, it leaves the state, flags and timers unchanged.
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
    // When busy, the cancel is final: the pending flags are cleared, a cancelled-by-ECR error is
    // reported, the cancel is sent and the command finishes in CommandFinishedInOpen.
    if (getContext().conditionIsStateBusy()) {
      getContext().actionClearPendingEvent();
      getContext().actionClearPendingCancel();
      getContext().actionErrorCancelledByEcr();
      getContext().actionCancel();

      getContext().setState(new CommandFinishedInOpen(getContext()));
    }
    else if (getContext().conditionHasPendingEvent()) {
      getContext().actionSetPendingCancel();
      getContext().actionCancel();
    }
    else {
      // Plain case: the cancel is sent and nothing else changes, leaving the request timeout and
      // the response handlers in charge.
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
    // Sending the error response comes first, and actionDisconnect comes last, just before the
    // move to Disconnected.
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
    // Only the two pending flags are reset; unlike disconnect, no error response is sent before
    // ErrorState.
    getContext().actionClearPendingEvent();
    getContext().actionClearPendingCancel();

    getContext().setState(new ErrorState(getContext()));
  }

  @Override
  public void responseRequest() throws Exception {
    // The recovering flag is cleared so that a later wrong-state reply cannot match the first
    // branch of responseWrongState; pending flags are not touched on success.
    getContext().actionClearRecoveringWrongState();
    getContext().actionProcessResponseReceiptRequest();

    getContext().setState(new CommandFinishedInOpen(getContext()));
  }

  @Override
  public void responseError() throws Exception {
    getContext().actionClearRecoveringWrongState();
    getContext().actionClearPendingEvent();
    getContext().actionClearPendingCancel();
    getContext().actionProcessResponseError();

    getContext().setState(new CommandFinishedInOpen(getContext()));
  }

  /**
   * The restore branch marks the receipt request as pending so BusyRetryOpen sends it again. With
   * an event already pending, the second branch only enters BusyRetryOpen, so that event is kept.
   * Otherwise the command finishes with an error.
   */
  @Override
  public void responseBusy() throws Exception {
    // Both calls to conditionCanRestorePendingMessage are made through the context on each branch
    // test, so the second test repeats the check rather than reusing the first result.
    if (!getContext().conditionHasPendingEvent() && getContext().conditionCanRestorePendingMessage()) {
      getContext().actionRestorePendingMessage();
      getContext().actionSetPendingReceiptRequest();

      getContext().setState(new BusyRetryOpen(getContext()));
    }
    else if (getContext().conditionCanRestorePendingMessage()) {
      getContext().setState(new BusyRetryOpen(getContext()));
    }
    else {
      // Without a restorable message the recovering flag is cleared along with both pending flags
      // before the error is processed, so CommandFinishedInOpen starts with none of them set.
      getContext().actionClearRecoveringWrongState();
      getContext().actionClearPendingEvent();
      getContext().actionClearPendingCancel();
      getContext().actionProcessResponseError();

      getContext().setState(new CommandFinishedInOpen(getContext()));
    }
  }

  @Override
  public void responseWrongState() throws Exception {
    // Order matters: the recovering test comes first. A wrong-state reply seen while the
    // recovering flag is set, with a restorable message, ends the command with an error instead of
    // entering RecoverWrongState again.
    if (getContext().conditionIsRecoveringWrongState() && getContext().conditionCanRestorePendingMessage()) {
      getContext().actionClearPendingEvent();
      getContext().actionClearPendingCancel();
      getContext().actionClearRecoveringWrongState();
      getContext().actionProcessResponseError();

      getContext().setState(new CommandFinishedInOpen(getContext()));
    }
    else if (getContext().conditionHasPendingEvent() && getContext().conditionCanRestorePendingMessage()) {
      // A pending event is kept as it is and recovery starts; the receipt request is not marked
      // pending in this case.
      getContext().setState(new RecoverWrongState(getContext()));
    }
    else if (getContext().conditionCanRestorePendingMessage()) {
      // With nothing pending, the receipt request itself is marked pending before
      // RecoverWrongState is entered.
      getContext().actionSetPendingReceiptRequest();
      getContext().setState(new RecoverWrongState(getContext()));
    }
    else {
      // Nothing can be restored, so the flags are reset and the error response is processed before
      // finishing.
      getContext().actionClearRecoveringWrongState();
      getContext().actionClearPendingEvent();
      getContext().actionClearPendingCancel();
      getContext().actionProcessResponseError();

      getContext().setState(new CommandFinishedInOpen(getContext()));
    }
  }

  @Override
  public void notificationStatusChanged() throws Exception {
    // The notification is processed first and the transaction timeout is rearmed afterwards; the
    // state is not changed.
    getContext().actionProcessNotificationStatusChanged();
    getContext().actionRearmTimeoutTransaction();
  }

  @Override
  public void timeout() throws Exception {
    // Arming the dead timer before cancelling means deadTimerTimeout can still end the request
    // with a timeout error and a disconnect.
    getContext().actionArmDeadTimer();
    getContext().actionCancel();
  }

  @Override
  public void keepAliveTimeout() throws Exception {
    // Every failure inside this block is caught as Throwable, logged at WARNING and followed by
    // the same move to Disconnected, so the state changes whether or not the calls succeed.
    try {
      getContext().actionClearPendingEvent();
      getContext().actionClearPendingCancel();
      getContext().actionErrorConnectionLost();
      getContext().actionDisconnectConnectionLost();

      getContext().setState(new Disconnected(getContext()));
    }
    catch (Throwable e) {
      logger.log(Level.WARNING, "Exception", e);

      getContext().setState(new Disconnected(getContext()));
    }
  }

  @Override
  public void deadTimerTimeout() throws Exception {
    // There is no catch here: an exception from the clearing, error or disconnect calls propagates
    // and setState is not reached.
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
    getContext().actionErrorRequestInProgress();
  }

  @Override
  public void connected() throws Exception {
    // not handled in this state
  }

  public static class Factory implements SixmlStateFactories.Factory {
    @Override
    public AbstractState createState(AbstractContext context) {
      // Creates a fresh instance for the context passed in, so no state object is shared between
      // calls.
      return new WaitReceiptRequestOpen(context);
    }
  }

}
