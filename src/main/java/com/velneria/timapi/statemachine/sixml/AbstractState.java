/*
 * Declares every event a SIXML state-machine state must handle: caller API calls, terminal
 * responses, timer expiries, connection changes and notifications, plus enterState and exitState
 * hooks. No method takes arguments or returns a value, so request data and results travel through
 * state held outside this interface, and an event is identified only by which method is called.
 * Every method may throw any checked Exception, so code dispatching events must handle or
 * propagate it. There are no default methods, so an implementing state must define all of them.
 */
package com.velneria.timapi.statemachine.sixml;

/**
 * <b>State interface of the SIXML Statemachine.</b>
 */
public interface AbstractState {

  public void receiptRequest() throws Exception;

  public void transactionInfoRequest() throws Exception;

  public void hardwareInformation() throws Exception;

  public void systemInformation() throws Exception;

  public void connected() throws Exception;

  /**
   * timeout, keepAliveTimeout, keepAliveTimer and deadTimerTimeout are separate methods, so a
   * state that treats each timer differently implements each one on its own.
   */
  public void timeout() throws Exception;

  public void responseRequest() throws Exception;

  public void responseError() throws Exception;

  public void responseInvalid() throws Exception;

  public void ageCheck() throws Exception;

  public void counterRequest() throws Exception;

  public void trxStateBusyToIdle() throws Exception;

  public void transaction() throws Exception;

  public void applicationInformation() throws Exception;

  public void clientIdentification() throws Exception;

  public void login() throws Exception;

  public void thirdPartyAppData() throws Exception;

  public void dccRates() throws Exception;

  public void closeReader() throws Exception;

  public void initTransaction() throws Exception;

  public void provideLoyaltyBasket() throws Exception;

  public void loyaltyData() throws Exception;

  public void showSignatureCapture() throws Exception;

  public void holdCommit() throws Exception;

  public void amtAdjustment() throws Exception;

  public void finishCheckout() throws Exception;

  public void activate() throws Exception;

  public void disconnect() throws Exception;

  public void keepAliveTimeout() throws Exception;

  public void keepAliveTimer() throws Exception;

  public void deadTimerTimeout() throws Exception;

  public void logout() throws Exception;

  public void openReader() throws Exception;

  public void disconnected() throws Exception;

  public void sendCardCommand() throws Exception;

  public void printOnTerminal() throws Exception;

  public void deactivate() throws Exception;

  public void responseBusy() throws Exception;

  /**
   * enterState and exitState share this contract with the events, so every implementing state must
   * define them even when they do nothing.
   */
  public void enterState() throws Exception;

  public void exitState() throws Exception;

  public void provideVasResult() throws Exception;

  public void mobileTopup() throws Exception;

  public void mobileTopupIssuerInfo() throws Exception;

  public void ejectCard() throws Exception;

  public void startCheckout() throws Exception;

  public void commit() throws Exception;

  public void cancel() throws Exception;

  public void responseWrongState() throws Exception;

  public void initTransactionWithDialog() throws Exception;

  public void wokeUp() throws Exception;

  public void deviceMaintenance() throws Exception;

  public void reconfig() throws Exception;

  public void changeLanguage() throws Exception;

  public void reconciliation() throws Exception;

  public void reboot() throws Exception;

  public void softwareUpdate() throws Exception;

  public void changeSettings() throws Exception;

  /**
   * connect, connectFailed, connected and disconnected are distinct entries; a failed attempt
   * reaches a state only through connectFailed, since connect carries no outcome.
   */
  public void connect() throws Exception;

  public void connectFailed() throws Exception;

  public void screenshot() throws Exception;

  public void balanceInquiry() throws Exception;

  public void balance() throws Exception;

  public void rollback() throws Exception;

  /**
   * Each notification kind has its own method rather than a type argument, so adding a kind means
   * adding a method every implementing state must provide.
   */
  public void notificationConfigurationChanged() throws Exception;

  public void notificationVasInfo() throws Exception;

  public void notificationKeepAlive() throws Exception;

  public void notificationStatusChanged() throws Exception;

  public void notificationError() throws Exception;

  public void notificationDeferredAuth() throws Exception;

  public void activateServiceMenu() throws Exception;

  public void notificationKeyPressed() throws Exception;

  /**
   * Opening and closing the maintenance window, like the dialog-mode pair, are separate calls, so
   * matching each open with its close is left to the implementing states.
   */
  public void openMaintenanceWindow() throws Exception;

  public void showDialog() throws Exception;

  public void closeDialogMode() throws Exception;

  public void notificationScreenshot() throws Exception;

  public void notificationThirdPartyAppData() throws Exception;

  public void closeMaintenanceWindow() throws Exception;

  public void openDialogMode() throws Exception;

}
