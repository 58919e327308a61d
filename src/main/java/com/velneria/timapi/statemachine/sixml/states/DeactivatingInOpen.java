package com.velneria.timapi.statemachine.sixml.states;

import com.velneria.timapi.statemachine.sixml.AbstractContext;
import com.velneria.timapi.statemachine.sixml.AbstractState;

import java.util.logging.Level;

/**
 * State entered while a deactivate request is outstanding from the Open state. Error, busy and
 * wrong-state fallbacks return to Open. Request-type events are refused with a request-in-progress
 * error.
 */
public class DeactivatingInOpen extends DefaultState {

	static final String CLASS_NAME = DeactivatingInOpen.class.getName();

	public static class Factory implements SixmlStateFactories.Factory {

		@Override
		public AbstractState createState(AbstractContext context) {
			return new DeactivatingInOpen(context);
		}
	}

	public DeactivatingInOpen(AbstractContext context) {
		super(context);
	}

	@Override
	public void enterState() throws Exception {
		super.enterState();
		// A cancel stored before entry aborts the deactivate at once, and the state changes to
		// Open. The return skips arming the request timeout once the state has already changed.
		if (getContext().conditionHasPendingCancel()) {
		/*Entry:
			{
				//A wrong-timing cancel is pending
				- (V) Clear wrong-timing cancel
				- clear pending-request
				- Error response (Request cancelled by ECR)
				- GOTO Open
			}*/
			getContext().actionClearPendingCancel();
			// Both flags are cleared before the error is reported, so Open starts with no pending
			// request or cancel.
			getContext().actionClearPendingEvent();
			getContext().actionErrorCancelledByEcr();
			getContext().setState(new Open(getContext()));
			return;
		}
		// Armed only on the normal path. Its expiry drives timeout(), which arms the dead timer
		// and cancels.
		getContext().actionArmTimeoutRequest();
	}

	@Override
	public void activate() throws Exception {
		// Condition OTHERS
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void applicationInformation() throws Exception {
		// Condition OTHERS
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void balance() throws Exception {
		// Condition OTHERS
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void cancel() throws Exception {
	/*CANCEL
			{
				//A request is pending
				{
					- (V)Save wrong-timing cancel
					- cancel}
				//No request is pending
				- cancel
			}*/
		if (getContext().conditionHasPendingEvent()) {
			// The cancel is kept as pending only when a request is queued, so that request can
			// later be answered as cancelled by the ECR. The cancel is sent in both branches.
			getContext().actionSetPendingCancel();
			getContext().actionCancel();
		} else {
			getContext().actionCancel();
		}
	}

	@Override
	public void changeSettings() throws Exception {
		// Condition OTHERS
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void commit() throws Exception {
		// Condition OTHERS
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void connect() throws Exception {
		// Condition OTHERS
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void counterRequest() throws Exception {
		// Condition OTHERS
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void deactivate() throws Exception {
		// A repeated deactivate is refused while this one is running.
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void disconnect() throws Exception {
		/*DISCONNECT
			{
				- Error response
				- clear pending-request
				- (V) Clear wrong-timing cancel
				- disconnect
				- GOTO Disconnected
			}*/
		getContext().actionSendErrorResponseDisconnect();
		// The error response is sent before the pending flags are cleared.
		getContext().actionClearPendingEvent();
		getContext().actionClearPendingCancel();
		getContext().actionDisconnect();
		getContext().setState(new Disconnected(getContext()));

	}

	@Override
	public void dccRates() throws Exception {
		// Condition OTHERS
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void hardwareInformation() throws Exception {
		// Condition OTHERS
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void initTransaction() throws Exception {
		// Condition OTHERS
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void initTransactionWithDialog() throws Exception {
		// Condition OTHERS
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void clientIdentification() throws Exception {
		// Condition OTHERS
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void login() throws Exception {
		// Condition OTHERS
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void logout() throws Exception {
		// Condition OTHERS
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void reboot() throws Exception {
		// Condition OTHERS
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void reconciliation() throws Exception {
		// Condition OTHERS
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void receiptRequest() throws Exception {
		// Condition OTHERS
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void reconfig() throws Exception {
		// Condition OTHERS
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void rollback() throws Exception {
		// Condition OTHERS
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void softwareUpdate() throws Exception {
		// Condition OTHERS
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void systemInformation() throws Exception {
		// Condition OTHERS
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void transaction() throws Exception {
		// Condition OTHERS
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void transactionInfoRequest() throws Exception {
		// Condition OTHERS
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void connectFailed() throws Exception {
		// - clear pending-request
		// - (V) Clear wrong-timing cancel
		// - GOTO Error state
		getContext().actionClearPendingEvent();
		// Nothing is disconnected here because the connection was never established.
		getContext().actionClearPendingCancel();
		getContext().setState(new ErrorState(getContext()));

	}

	@Override
	public void responseRequest() throws Exception {
		// Deactivate response received
		// With auto logout enabled and no pending request, log out next
		if (getContext().conditionIsEnabledAutoLogout() && !getContext().conditionHasPendingEvent()) {
			// Auto logout only follows when no request is queued. The successful path then changes
			// to LoggedIn or LoggingOut, not back to Open.
			getContext().actionClearRecoveringWrongState();
			getContext().actionProcessResponseDeactivate();
			getContext().actionLogout();
			getContext().setState(new LoggingOut(getContext()));
			return;
		}
		getContext().actionClearRecoveringWrongState();
		getContext().actionProcessResponseDeactivate();
		getContext().setState(new LoggedIn(getContext()));
	}

	@Override
	public void responseError() throws Exception {
		// Error response: clear pending state and return to Open
		getContext().actionClearRecoveringWrongState();
		// An error response always discards the queued request and any stored cancel.
		getContext().actionClearPendingEvent();
		getContext().actionClearPendingCancel();
		getContext().actionProcessResponseError();
		getContext().setState(new Open(getContext()));
	}

	@Override
	public void responseBusy() throws Exception {
		/*RESPONSE BUSY
			No request pending and the pending message can be restored
				- (V) Restore pending message
				- (V) Set pending deactivate
				- GOTO BUSY - Retry Open
			Pending message can be restored
				- GOTO BUSY - Retry Open
			Otherwise
				- clear recovering-wrong-state
				- clear pending-request
				- (V) Clear wrong-timing cancel
				- error response
				- GOTO Open
		*/
		if (!getContext().conditionHasPendingEvent() && getContext().conditionCanRestorePendingMessage()) {
			// With nothing queued, the deactivate is restored and set as the pending request so
			// Busy Retry Open resends it. A request that is already queued is left for the retry
			// state instead.
			getContext().actionRestorePendingMessage();
			getContext().actionSetPendingDeactivate();
			getContext().setState(new BusyRetryOpen(getContext()));
		}
		else if (getContext().conditionCanRestorePendingMessage()) {
			getContext().setState(new BusyRetryOpen(getContext()));
		}
		else {
			// With no restorable message, everything pending is dropped and the error is reported
			// before returning to Open.
			getContext().actionClearRecoveringWrongState();
			getContext().actionClearPendingEvent();
			getContext().actionClearPendingCancel();
			getContext().actionProcessResponseError();
			getContext().setState(new Open(getContext()));
		}
	}

	@Override
	public void responseWrongState() throws Exception {
		/*RESPONSE WRONG STATE
			Already recovering and the pending message can be restored
				- clear pending-request
				- (V) Clear wrong-timing cancel
				- clear recovering-wrong-state
				- error response
				- GOTO Open
			Request pending and the pending message can be restored
				- GOTO Recover WRONG STATE
			Pending message can be restored
				- (V) Set pending deactivate
				- GOTO Recover WRONG STATE
			Otherwise
				- clear pending-request
				- (V) Clear wrong-timing cancel
				- error response
				- GOTO Open
		*/
		if (getContext().conditionIsRecoveringWrongState() && getContext().conditionCanRestorePendingMessage()) {
			// Must be checked first. A repeated wrong-state reply during recovery ends with an
			// error instead of entering recovery again.
			getContext().actionClearPendingEvent();
			getContext().actionClearPendingCancel();
			getContext().actionClearRecoveringWrongState();
			getContext().actionProcessResponseError();
			getContext().setState(new Open(getContext()));
		}
		else if (getContext().conditionHasPendingEvent() && getContext().conditionCanRestorePendingMessage()) {
			getContext().setState(new RecoverWrongState(getContext()));
		}
		else if (getContext().conditionCanRestorePendingMessage()) {
			// Only when nothing is queued is the deactivate itself made the pending request for
			// recovery to resend.
			getContext().actionSetPendingDeactivate();
			getContext().setState(new RecoverWrongState(getContext()));
		}
		else {
			getContext().actionClearRecoveringWrongState();
			getContext().actionClearPendingEvent();
			getContext().actionClearPendingCancel();
			getContext().actionProcessResponseError();
			getContext().setState(new Open(getContext()));
		}
	}

	@Override
	public void notificationStatusChanged() throws Exception {
		/*NOTIFICATION STATUS CHANGED
		- (V)process notification status changed
		- Rearm timeout-transaction
		*/
		getContext().actionProcessNotificationStatusChanged();
		// Activity from the terminal extends the transaction timeout.
		getContext().actionRearmTimeoutTransaction();
	}

	@Override
	public void timeout() throws Exception {
		// TIMEOUT: arm dead timer and cancel
		getContext().actionArmDeadTimer();
		// The dead timer limits the wait for the cancel. Its expiry disconnects in
		// deadTimerTimeout().
		getContext().actionCancel();
	}

	@Override
	public void keepAliveTimeout() throws Exception {
		// Even if teardown throws, the state still ends as Disconnected.
		try {
			getContext().actionClearPendingEvent();
			getContext().actionClearPendingCancel();
			getContext().actionErrorConnectionLost();
			getContext().actionDisconnectConnectionLost();
			getContext().setState(new Disconnected(getContext()));
		}
		catch (Throwable e) {
			// log the failure and still fall back to Disconnected
			logger.log(Level.WARNING, "Exception", e);
			getContext().setState(new Disconnected(getContext()));
		}
	}

	@Override
	public void trxStateBusyToIdle() throws Exception {
		// send deactivate if a request is pending
		if (getContext().conditionHasPendingEvent()) {
			// A deactivate is sent only if a request is queued when the transaction becomes idle.
			getContext().actionDeactivate();
		}

	}

	@Override
	public void connected() throws Exception {
		// DO NOTHING
	}

	@Override
	public void deadTimerTimeout() throws Exception {
		/*DEAD TIMER TIMEOUT
			{
				- clear pending-request
				- (V) Clear wrong-timing cancel
				- error (timeout)
				- disconnect
				- GOTO Disconnected
			}*/
		getContext().actionClearPendingEvent();
		getContext().actionClearPendingCancel();
		getContext().actionErrorTimeout();
		getContext().actionDisconnect();
		getContext().setState(new Disconnected(getContext()));

	}

	@Override
	public void closeReader() throws Exception {
		// Condition OTHERS
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void openReader() throws Exception {
		// Condition OTHERS
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void ejectCard() throws Exception {
		// Condition OTHERS
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void openMaintenanceWindow() throws Exception {
		// Condition OTHERS
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void closeMaintenanceWindow() throws Exception {
		// Condition OTHERS
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void activateServiceMenu() throws Exception {
		// Condition OTHERS
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void balanceInquiry() throws Exception {
		// Condition OTHERS
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void openDialogMode() throws Exception {
		// Condition OTHERS
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void closeDialogMode() throws Exception {
		// Condition OTHERS
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void showSignatureCapture() throws Exception {
		// Condition OTHERS
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void showDialog() throws Exception {
		// Condition OTHERS
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void sendCardCommand() throws Exception {
		// Condition OTHERS
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void printOnTerminal() throws Exception {
		// Condition OTHERS
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void loyaltyData() throws Exception {
		// Condition OTHERS
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void startCheckout() throws Exception {
		// Condition OTHERS
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void finishCheckout() throws Exception {
		// Condition OTHERS
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void provideLoyaltyBasket() throws Exception {
		// Condition OTHERS
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void provideVasResult() throws Exception {
		// Condition OTHERS
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void mobileTopupIssuerInfo() throws Exception {
		// Condition OTHERS
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void mobileTopup() throws Exception {
		// Condition OTHERS
		getContext().actionErrorRequestInProgress();
	}
	
	@Override
	public void ageCheck() throws Exception {
		// Condition OTHERS
		getContext().actionErrorRequestInProgress();
	}
	
	@Override
	public void deviceMaintenance() throws Exception {
		// Condition OTHERS
		getContext().actionErrorRequestInProgress();
	}

}
