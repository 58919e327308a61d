/*
 * Handles events while a device maintenance request is waiting for its reply: each event method
 * calls actions and conditions on the shared AbstractContext and may replace the current state
 * through setState. On entry, the pending event and pending cancel are cleared and a request
 * timeout is armed. Other new requests get actionErrorRequestInProgress and leave the state
 * unchanged. A reply is processed as a device maintenance response, or triggers a retry or
 * recovery when the sent message can be restored, and ends in CommandFinishedInClosed otherwise.
 * Connection loss, dead-timer expiry and disconnect lead to Disconnected. The nested Factory
 * creates instances for SixmlStateFactories.
 */
package com.velneria.timapi.statemachine.sixml.states;

import com.velneria.timapi.statemachine.sixml.AbstractContext;
import com.velneria.timapi.statemachine.sixml.AbstractState;

import java.util.logging.Level;

public class WaitDeviceMaintenanceClosed extends DefaultState {

  /**
   * Holds the class's fully qualified name as a literal, so renaming the class or package needs
   * this string updated by hand.
   */
  static final String CLASS_NAME = "com.velneria.timapi.statemachine.sixml.states.WaitDeviceMaintenanceClosed"; //$NON-NLS-1$

  public WaitDeviceMaintenanceClosed(AbstractContext context) {
    super(context);
  }

  /**
   * Runs the inherited entry logic, then clears both pending flags so that a leftover pending
   * event or cancel cannot affect how the response handlers branch, then arms the request timeout.
   */
  @Override
  public void enterState() throws Exception {
    super.enterState();
    getContext().actionClearPendingEvent();
    getContext().actionClearPendingCancel();
    getContext().actionArmTimeoutRequest();
  }

  /**
   * Requests arriving during the wait are rejected through actionErrorRequestInProgress and do not
   * change state; every other one-line handler in this class behaves the same way.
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
   * When the state is busy, the request ends at once with a cancelled-by-ECR error and
   * CommandFinishedInClosed. When an event is pending, the cancel is also stored as pending.
   * Otherwise only the cancel is sent and the state keeps waiting for the reply.
   */
  public void cancel() throws Exception {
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

  public void changeSettings() throws Exception {
    getContext().actionErrorRequestInProgress();
  }

  public void commit() throws Exception {
    getContext().actionErrorRequestInProgress();
  }

  public void connect() throws Exception {
    getContext().actionErrorRequestInProgress();
  }

  public void connected() throws Exception {
    // ignored ...
  }

  public void counterRequest() throws Exception {
    getContext().actionErrorRequestInProgress();
  }

  public void deactivate() throws Exception {
    getContext().actionErrorRequestInProgress();
  }

  /**
   * The error response for the waiting request is sent before the pending flags are cleared and
   * the connection is dropped.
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
   * Moves to ErrorState after clearing the pending flags, without the error response that
   * disconnect sends.
   */
  public void connectFailed() throws Exception {
    getContext().actionClearPendingEvent();
    getContext().actionClearPendingCancel();
    getContext().setState(new ErrorState(getContext()));
  }

  /**
   * Clears the recovering-wrong-state flag before processing, so the next request starts without
   * it, then processes the reply as a device maintenance response.
   */
  public void responseRequest() throws Exception {
    getContext().actionClearRecoveringWrongState();
    getContext().actionProcessResponseDeviceMaintenance();
    getContext().setState(new CommandFinishedInClosed(getContext()));
  }

  /**
   * Clears every flag before reporting the error, so CommandFinishedInClosed starts with nothing
   * pending.
   */
  public void responseError() throws Exception {
    getContext().actionClearRecoveringWrongState();
    getContext().actionClearPendingEvent();
    getContext().actionClearPendingCancel();
    getContext().actionProcessResponseError();
    getContext().setState(new CommandFinishedInClosed(getContext()));
  }

  /**
   * If the sent message can be restored and no event is pending, device maintenance is marked
   * pending so that BusyRetryLoggedIn can send it again; an existing pending event is kept.
   * Otherwise the request ends with an error response.
   */
  public void responseBusy() throws Exception {
    if (!getContext().conditionHasPendingEvent() && getContext().conditionCanRestorePendingMessage()) {
      // The message is restored before device maintenance is marked pending, so BusyRetryLoggedIn
      // finds both ready for the resend.
      getContext().actionRestorePendingMessage();
      getContext().actionSetPendingDeviceMaintenance();
      getContext().setState(new BusyRetryLoggedIn(getContext()));
    }
    else if (getContext().conditionCanRestorePendingMessage()) {
      // The pending event already held is left untouched here, so it takes precedence over
      // re-marking device maintenance.
      getContext().setState(new BusyRetryLoggedIn(getContext()));
    }
    else {
      // No restorable message remains, so all flags are cleared and the busy reply is turned into
      // an error response.
      getContext().actionClearRecoveringWrongState();
      getContext().actionClearPendingEvent();
      getContext().actionClearPendingCancel();
      getContext().actionProcessResponseError();
      getContext().setState(new CommandFinishedInClosed(getContext()));
    }
  }

  /**
   * Example: the first wrong-state reply with a restorable message and nothing pending marks
   * device maintenance pending and enters RecoverWrongState. If a wrong-state reply then arrives
   * with the recovering flag set, the first branch ends the request with an error rather than
   * recovering again.
   */
  public void responseWrongState() throws Exception {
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
      getContext().actionSetPendingDeviceMaintenance();
      getContext().setState(new RecoverWrongState(getContext()));
    }
    else {
      getContext().actionClearRecoveringWrongState();
      getContext().actionClearPendingEvent();
      getContext().actionClearPendingCancel();
      getContext().actionProcessResponseError();
      getContext().setState(new CommandFinishedInClosed(getContext()));
    }
  }

  /**
   * Each status notification rearms the transaction timeout, so the wait for the reply is extended
   * while notifications keep arriving.
   */
  public void notificationStatusChanged() throws Exception {
    getContext().actionProcessNotificationStatusChanged();
    getContext().actionRearmTimeoutTransaction();
  }

  /**
   * Sends a cancel but stays in this state; the dead timer armed first bounds how long a reply to
   * that cancel is awaited before deadTimerTimeout disconnects.
   */
  public void timeout() throws Exception {
    getContext().actionArmDeadTimer();
    getContext().actionCancel();
  }

  /**
   * Catching Throwable ensures that the state still becomes Disconnected if any action fails; the
   * exception is logged at WARNING level and not rethrown.
   */
  public void keepAliveTimeout() throws Exception {
    try {
      getContext().actionClearPendingEvent();
      getContext().actionClearPendingCancel();
      getContext().actionErrorConnectionLost();
      getContext().actionDisconnectConnectionLost();
      getContext().setState(new Disconnected(getContext()));
    }
    catch (Throwable e) {
      logger.log(Level.WARNING, "Exception", e); //$NON-NLS-1$
      getContext().setState(new Disconnected(getContext()));
    }
  }

  /**
   * The pending flags are cleared and a timeout error is reported before the disconnect, so the
   * waiting request gets an answer before the move to Disconnected.
   */
  public void deadTimerTimeout() throws Exception {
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
   * Lets SixmlStateFactories create this state from a context alone.
   */
  public static class Factory implements SixmlStateFactories.Factory {
    public AbstractState createState(AbstractContext context) {
      return new WaitDeviceMaintenanceClosed(context);
    }
  }
}
