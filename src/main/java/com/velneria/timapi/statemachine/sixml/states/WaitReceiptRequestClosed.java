/*
 * Tracks one outstanding receipt request whose command ends in CommandFinishedInClosed. Entering
 * clears the pending-event and pending-cancel flags and arms a request timeout; after that, the
 * context's events decide what happens next. While the request is open, almost every new command
 * is refused with actionErrorRequestInProgress and the state stays put. Receipt and error
 * responses finish the command. Busy and wrong-state replies go to BusyRetryLoggedIn or
 * RecoverWrongState when the context can restore the pending message, and otherwise finish with an
 * error. Disconnect, keep-alive loss and dead-timer expiry end in Disconnected, and a failed
 * connect ends in ErrorState.
 */
package com.velneria.timapi.statemachine.sixml.states;

import com.velneria.timapi.statemachine.sixml.AbstractContext;
import com.velneria.timapi.statemachine.sixml.AbstractState;

import java.util.logging.Level;

/**
 * Each transition here builds a fresh instance from the shared context, and the class keeps no
 * instance fields of its own.
 */
public class WaitReceiptRequestClosed extends DefaultState {

  final static String CLASS_NAME = WaitReceiptRequestClosed.class.getName();

  public WaitReceiptRequestClosed(AbstractContext context) {
    super(context);
  }

  @Override
  public void enterState() throws Exception {
    // Base entry work runs first; the resets after it make the request start with no event or
    // cancel left pending from the previous state.
    super.enterState();

    getContext().actionClearPendingEvent();
    getContext().actionClearPendingCancel();
    // If this timer fires, timeout() arms the dead timer and sends a cancel rather than leaving
    // the state.
    getContext().actionArmTimeoutRequest();
  }

  @Override
  public void activate() throws Exception {
    // Like every handler below that only calls actionErrorRequestInProgress, this refuses the new
    // command without touching flags, timers or the current state, so the receipt request keeps
    // running.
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
    // The cases are checked in order. When the context reports busy, the command ends at once with
    // a cancelled-by-ECR error and a move to CommandFinishedInClosed. When an event is pending,
    // the cancel is remembered with actionSetPendingCancel and forwarded. Otherwise it is only
    // forwarded. In the last two cases the state stays here, so whatever reply follows the cancel
    // is handled by the response methods below.
    if (getContext().conditionIsStateBusy()) {
      getContext().actionClearPendingEvent();
      getContext().actionClearPendingCancel();
      getContext().actionErrorCancelledByEcr();
      getContext().actionCancel();

      getContext().setState(new CommandFinishedInClosed(getContext()));
    }
    else if (getContext().conditionHasPendingEvent()) {
      getContext().actionSetPendingCancel();
      getContext().actionCancel();
    }
    else {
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
    // The error response for the outstanding request is sent first, before the flags are cleared
    // and actionDisconnect runs.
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
    // No error response is produced here; only the two pending flags are reset before ErrorState
    // is entered.
    getContext().actionClearPendingEvent();
    getContext().actionClearPendingCancel();

    getContext().setState(new ErrorState(getContext()));
  }

  @Override
  public void responseRequest() throws Exception {
    // Clearing the recovering flag keeps the first branch of responseWrongState from matching on a
    // later reply; the pending flags are left unchanged on this path.
    getContext().actionClearRecoveringWrongState();
    getContext().actionProcessResponseReceiptRequest();

    getContext().setState(new CommandFinishedInClosed(getContext()));
  }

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
    // The conditions are checked in order. With no pending event and a restorable message, the
    // receipt request is restored and marked pending, then BusyRetryLoggedIn is entered. With a
    // pending event and a restorable message, only the transition happens, so the event already
    // pending is left as it is. With nothing restorable, the recovering and pending flags are
    // cleared, the error is processed and the command finishes in CommandFinishedInClosed.
    if (!getContext().conditionHasPendingEvent() && getContext().conditionCanRestorePendingMessage()) {
      getContext().actionRestorePendingMessage();
      getContext().actionSetPendingReceiptRequest();

      getContext().setState(new BusyRetryLoggedIn(getContext()));
    }
    else if (getContext().conditionCanRestorePendingMessage()) {
      getContext().setState(new BusyRetryLoggedIn(getContext()));
    }
    else {
      getContext().actionClearRecoveringWrongState();
      getContext().actionClearPendingEvent();
      getContext().actionClearPendingCancel();
      getContext().actionProcessResponseError();

      getContext().setState(new CommandFinishedInClosed(getContext()));
    }
  }

  @Override
  public void responseWrongState() throws Exception {
    // Example: a wrong-state reply with no pending event and a restorable message skips the first
    // two branches, marks the receipt request pending and enters RecoverWrongState. A wrong-state
    // reply that arrives while the recovering flag is set and the message is restorable takes this
    // first branch instead, and ends the command with an error.
    if (getContext().conditionIsRecoveringWrongState() && getContext().conditionCanRestorePendingMessage()) {
      getContext().actionClearPendingEvent();
      getContext().actionClearPendingCancel();
      getContext().actionClearRecoveringWrongState();
      getContext().actionProcessResponseError();

      getContext().setState(new CommandFinishedInClosed(getContext()));
    }
    else if (getContext().conditionHasPendingEvent() && getContext().conditionCanRestorePendingMessage()) {
      getContext().setState(new RecoverWrongState(getContext()));
    }
    else if (getContext().conditionCanRestorePendingMessage()) {
      getContext().actionSetPendingReceiptRequest();
      getContext().setState(new RecoverWrongState(getContext()));
    }
    else {
      // Without a restorable message there is nothing to retry, so every flag is reset and the
      // error response is processed.
      getContext().actionClearRecoveringWrongState();
      getContext().actionClearPendingEvent();
      getContext().actionClearPendingCancel();
      getContext().actionProcessResponseError();

      getContext().setState(new CommandFinishedInClosed(getContext()));
    }
  }

  @Override
  public void notificationStatusChanged() throws Exception {
    // Status notifications keep the state and restart timing with actionRearmTimeoutTransaction,
    // which is a different call from the actionArmTimeoutRequest made on entry.
    getContext().actionProcessNotificationStatusChanged();
    getContext().actionRearmTimeoutTransaction();
  }

  @Override
  public void timeout() throws Exception {
    // The dead timer is armed before the cancel goes out; its expiry reaches deadTimerTimeout,
    // which reports a timeout and disconnects.
    getContext().actionArmDeadTimer();
    getContext().actionCancel();
  }

  @Override
  public void keepAliveTimeout() throws Exception {
    // Whatever these calls throw, the catch logs it at WARNING and still enters Disconnected,
    // without rethrowing.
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
    // These calls are not wrapped like keepAliveTimeout's, so an exception from them propagates to
    // the caller before setState runs.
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
      // Returns a new instance bound to the given context on each call.
      return new WaitReceiptRequestClosed(context);
    }
  }

}
