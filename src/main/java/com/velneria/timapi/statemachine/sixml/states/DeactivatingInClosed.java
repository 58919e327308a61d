package com.velneria.timapi.statemachine.sixml.states;

import com.velneria.timapi.statemachine.sixml.AbstractContext;
import com.velneria.timapi.statemachine.sixml.AbstractState;

import java.util.logging.Level;

/**
 * State entered while a deactivate request is outstanding and the state machine returns to Logged
 * In afterwards. Every request-type event here is refused with a request-in-progress error. Only
 * cancel, disconnect, responses, timers and connection events change anything.
 */
public class DeactivatingInClosed extends DefaultState {

	static final String CLASS_NAME = DeactivatingInClosed.class.getName();

	public static class Factory implements SixmlStateFactories.Factory {

		@Override
		public AbstractState createState(AbstractContext context) {
			return new DeactivatingInClosed(context);
		}
	}

	public DeactivatingInClosed(AbstractContext context) {
		super(context);
	}

	@Override
	public void enterState() throws Exception {
		super.enterState();
		// A cancel that was stored as pending before this state was entered ends the deactivate at
		// once. The timeout is never armed on that path. The early return keeps the request
		// timeout from being armed after the state has already changed.
		if (getContext().conditionHasPendingCancel()) {
		/* Entry:
			{
				//A wrong-timing cancel is pending
				- (V) Clear wrong-timing cancel
				- clear pending-request
				- Error response (Request cancelled by ECR)
				- GOTO Logged In
			}*/
			getContext().actionClearPendingCancel();
			// Both flags are cleared before the error is reported, so the handlers run on entering
			// Logged In see no leftover pending request or cancel.
			getContext().actionClearPendingEvent();
			getContext().actionErrorCancelledByEcr();
			getContext().setState(new LoggedIn(getContext()));
			return;
		}
		// Arm the request timeout only when the deactivate really goes ahead. timeout() later
		// reacts to it by arming the dead timer and cancelling.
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
	/*CANCEL:
		{
			//A request is pending
			{
				- (V)Save wrong-timing cancel
				- cancel
			}
			//No request is pending
			- cancel
		}*/
		if (getContext().conditionHasPendingEvent()) {
			// The cancel is remembered as pending only while another request is queued, so a later
			// state can still report that queued request as cancelled by the ECR. Either way the
			// cancel itself is sent.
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
		// A second deactivate while one is running is refused like any other request.
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void disconnect() throws Exception {
		/*DISCONNECT:
		{
			- Error response
			- clear pending-request
			- (V) Clear wrong-timing cancel
			- disconnect
			- GOTO Disconnected
		}*/
		getContext().actionSendErrorResponseDisconnect();
		// The error response goes out before the pending flags are cleared, so it can still refer
		// to the request being answered.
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
		// No disconnect is sent here because the connection attempt itself failed.
		getContext().actionClearPendingCancel();
		getContext().setState(new ErrorState(getContext()));

	}

	@Override
	public void responseRequest() throws Exception {
		// Deactivate response received
		// With auto logout enabled and no pending request, log out next
		if (getContext().conditionIsEnabledAutoLogout()
				&& !getContext().conditionHasPendingEvent()) {
			// Auto logout only chains when nothing else is queued. A queued request takes
			// precedence and is handled from Logged In instead.
			getContext().actionClearRecoveringWrongState();
			getContext().actionProcessResponseDeactivate();
			// The logout request is issued before the state change, so LoggingOut is entered with
			// that request already under way.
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
		// Error response: clear pending state and return to Logged In
		getContext().actionClearRecoveringWrongState();
		// Unlike the busy and wrong-state paths, an error response always drops the queued request
		// and any stored cancel.
		getContext().actionClearPendingEvent();
		getContext().actionClearPendingCancel();
		getContext().actionProcessResponseError();
		getContext().setState(new LoggedIn(getContext()));
	}

	@Override
	public void responseBusy() throws Exception {
		/*RESPONSE BUSY
			No request pending and the pending message can be restored
				- (V) Restore pending message
				- (V) Set pending deactivate
				- GOTO BUSY - Retry Logged In
			Pending message can be restored
				- GOTO BUSY - Retry Logged In
			Otherwise
				- clear recovering-wrong-state
				- clear pending-request
				- (V) Clear wrong-timing cancel
				- error response
				- GOTO Logged In
		*/
		if (!getContext().conditionHasPendingEvent() && getContext().conditionCanRestorePendingMessage()) {
			// Check order matters. With nothing queued, the deactivate message is restored and
			// marked as the pending request so Busy Retry resends it. With a request already
			// queued, the state is changed without restoring, so that request is kept.
			getContext().actionRestorePendingMessage();
			getContext().actionSetPendingDeactivate();
			getContext().setState(new BusyRetryLoggedIn(getContext()));
		}
		else if (getContext().conditionCanRestorePendingMessage()) {
			getContext().setState(new BusyRetryLoggedIn(getContext()));
		}
		else {
			// Without a message to restore there is nothing to retry, so all pending state is
			// dropped and the error is reported.
			getContext().actionClearRecoveringWrongState();
			getContext().actionClearPendingEvent();
			getContext().actionClearPendingCancel();
			getContext().actionProcessResponseError();
			getContext().setState(new LoggedIn(getContext()));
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
				- GOTO Logged In
			Request pending and the pending message can be restored
				- GOTO Recover WRONG STATE
			Pending message can be restored
				- (V) Set pending deactivate
				- GOTO Recover WRONG STATE
			Otherwise
				- clear pending-request
				- (V) Clear wrong-timing cancel
				- error response
				- GOTO Logged In
		*/
		if (getContext().conditionIsRecoveringWrongState() && getContext().conditionCanRestorePendingMessage()) {
			// This branch must stay first. A second wrong-state reply during recovery gives up
			// instead of looping through Recover Wrong State again.
			getContext().actionClearPendingEvent();
			getContext().actionClearPendingCancel();
			getContext().actionClearRecoveringWrongState();
			getContext().actionProcessResponseError();
			getContext().setState(new LoggedIn(getContext()));
		}
		else if (getContext().conditionHasPendingEvent() && getContext().conditionCanRestorePendingMessage()) {
			getContext().setState(new RecoverWrongState(getContext()));
		}
		else if (getContext().conditionCanRestorePendingMessage()) {
			// Mark the deactivate itself as pending so recovery resends it. The branch above
			// leaves an already queued request in place.
			getContext().actionSetPendingDeactivate();
			getContext().setState(new RecoverWrongState(getContext()));
		}
		else {
			getContext().actionClearRecoveringWrongState();
			getContext().actionClearPendingEvent();
			getContext().actionClearPendingCancel();
			getContext().actionProcessResponseError();
			getContext().setState(new LoggedIn(getContext()));
		}
	}

	@Override
	public void notificationStatusChanged() throws Exception {
		/*NOTIFICATION STATUS CHANGED
		- (V)process notification status changed
		- Rearm timeout-transaction
		*/
		getContext().actionProcessNotificationStatusChanged();
		// Status notifications show the terminal is still working, so the transaction timeout is
		// pushed back rather than left to expire.
		getContext().actionRearmTimeoutTransaction();
	}

	@Override
	public void timeout() throws Exception {
		// TIMEOUT: arm dead timer and cancel
		getContext().actionArmDeadTimer();
		// The dead timer bounds how long the cancel may take. If it also expires,
		// deadTimerTimeout() disconnects.
		getContext().actionCancel();
	}

	@Override
	public void keepAliveTimeout() throws Exception {
		// Any failure while tearing down still ends in Disconnected, so a lost connection can
		// never leave the machine in this state.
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
			// A deactivate is sent only when the transaction state drops to idle and a request is
			// queued. Otherwise the event is ignored.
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
