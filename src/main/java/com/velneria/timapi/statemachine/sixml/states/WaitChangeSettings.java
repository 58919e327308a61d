package com.velneria.timapi.statemachine.sixml.states;

import com.velneria.timapi.statemachine.sixml.AbstractContext;
import com.velneria.timapi.statemachine.sixml.AbstractState;

import java.util.logging.Level;

/**
 * State entered while a change settings request is outstanding. Other client requests are refused
 * with "request in progress"; each finished outcome leads to CommandFinishedInClosed and busy
 * retries go through BusyRetryLoggedIn, not the Open variants used by WaitBalanceInquiry.
 */
public class WaitChangeSettings extends DefaultState {

	static final String CLASS_NAME = "com.velneria.timapi.statemachine.sixml.states.WaitChangeSettings";

	public WaitChangeSettings(AbstractContext context) {
		super(context);
	}

	/**
	 * on entry set normal request timeout
	 */
	@Override
	public void enterState() throws Exception {
		super.enterState();
		// Pending flags are cleared so leftovers from an earlier request cannot change the busy or
		// wrong-state branches.
		getContext().actionClearPendingEvent();
		getContext().actionClearPendingCancel();
		// The normal request timeout is used, shorter than the long one armed for a balance
		// inquiry.
		getContext().actionArmTimeoutRequest();
	}

	// Client: an external entity as e.g. a software component through the programming interface of the TIM

	// Activate request
	/**
	 * error "Request in progress"
	 */
	@Override
	public void activate() throws Exception {
		getContext().actionErrorRequestInProgress();
	}

	// ApplicationInformation request
	/**
	 * error "Request in progress"
	 */
	@Override
	public void applicationInformation() throws Exception {
		getContext().actionErrorRequestInProgress();
	}

	// balance request
	/**
	 * error "Request in progress"
	 */
	@Override
	public void balance() throws Exception {
		getContext().actionErrorRequestInProgress();
	}

	/**
	 * on cancel while busy: send cancelled error, send cancel to server and goto "CommandFinishedInClosed" state <br>
	 * with pending event "PendingCancel" is set and cancel is sent to server <br>
	 * otherwise cancel is sent to server
	 **/
	@Override
	public void cancel() throws Exception {

		// if a response is pending send the error response before sending cancel
		// message

		if (getContext().conditionIsStateBusy()) {
			// received cancel after responseBusy
			getContext().actionClearPendingEvent();
			// Flags are cleared before the cancelled error so CommandFinishedInClosed sees no
			// pending retry.
			getContext().actionClearPendingCancel();
			getContext().actionErrorCancelledByEcr();
			getContext().actionCancel();
			getContext().setState(new CommandFinishedInClosed(getContext()));
		} else if (getContext().conditionHasPendingEvent()) {
			// have pending event, remember cancel and send cancel
			getContext().actionSetPendingCancel();
			// Remembering the cancel lets a retry or recovery state know the client already
			// cancelled.
			getContext().actionCancel();
		} else {
			// regular cancel processing
			getContext().actionCancel();
		}
	}

	// ChangeSettings request
	/**
	 * error "Request in progress"
	 */
	@Override
	public void changeSettings() throws Exception {
		getContext().actionErrorRequestInProgress();
	}

	// Commit request
	/**
	 * error "Request in progress"
	 */
	@Override
	public void commit() throws Exception {
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void connect() throws Exception {
		getContext().actionErrorRequestInProgress();
	}

	// CounterRequest request
	/**
	 * error "Request in progress"
	 */
	@Override
	public void counterRequest() throws Exception {
		getContext().actionErrorRequestInProgress();
	}

	// Deactivate request
	/**
	 * error "Request in progress"
	 */
	@Override
	public void deactivate() throws Exception {
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void disconnect() throws Exception {
		// The outstanding request is answered with an error before the connection goes, so the
		// client always gets a reply.
		getContext().actionSendErrorResponseDisconnect();
		getContext().actionClearPendingEvent();
		getContext().actionClearPendingCancel();
		getContext().actionDisconnect();
		getContext().setState(new Disconnected(getContext()));
	}

	// DccRates request
	/**
	 * error "Request in progress"
	 */
	@Override
	public void dccRates() throws Exception {
		getContext().actionErrorRequestInProgress();
	}

	// HardwareInformation request
	/**
	 * error "Request in progress"
	 */
	@Override
	public void hardwareInformation() throws Exception {
		getContext().actionErrorRequestInProgress();
	}

	// InitTransaction request
	/**
	 * error "Request in progress"
	 */
	@Override
	public void initTransaction() throws Exception {
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void initTransactionWithDialog() throws Exception {
		getContext().actionErrorRequestInProgress();
	}

	// Login and Logout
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

	// Reboot request
	/**
	 * error "Request in progress"
	 */
	@Override
	public void reboot() throws Exception {
		getContext().actionErrorRequestInProgress();
	}

	// Reconciliation request
	/**
	 * error "Request in progress"
	 */
	@Override
	public void reconciliation() throws Exception {
		getContext().actionErrorRequestInProgress();
	}

	// ReceiptRequest request
	/**
	 * error "Request in progress"
	 */
	@Override
	public void receiptRequest() throws Exception {
		getContext().actionErrorRequestInProgress();
	}

	// Reconfig request
	/**
	 * error "Request in progress"
	 */
	@Override
	public void reconfig() throws Exception {
		getContext().actionErrorRequestInProgress();
	}

	// Rollback request
	/**
	 * error "Request in progress"
	 */
	@Override
	public void rollback() throws Exception {
		getContext().actionErrorRequestInProgress();
	}

	// SoftwareUpdate request
	/**
	 * error "Request in progress"
	 */
	@Override
	public void softwareUpdate() throws Exception {
		getContext().actionErrorRequestInProgress();
	}

	// SystemInformation request
	/**
	 * error "Request in progress"
	 */
	@Override
	public void systemInformation() throws Exception {
		getContext().actionErrorRequestInProgress();
	}

	// Transaction request
	/**
	 * error "Request in progress"
	 */
	@Override
	public void transaction() throws Exception {
		getContext().actionErrorRequestInProgress();
	}

	// TransactionInfoRequest request
	/**
	 * error "Request in progress"
	 */
	@Override
	public void transactionInfoRequest() throws Exception {
		getContext().actionErrorRequestInProgress();
	}

	/**
	 * on connect failed goto "Error" state<BR>
	 **/
	@Override
	public void connectFailed() throws Exception {
		// Flags are cleared so ErrorState does not replay a retry.
		getContext().actionClearPendingEvent();
		getContext().actionClearPendingCancel();
		getContext().setState(new ErrorState(getContext()));
	}

	/**
	 * Intentionally empty: the connection already exists while a request is outstanding.
	 */
	@Override
	public void connected() throws Exception {
	}

	//
	// Component (TIM): internal states and messages of the Transaction Interface
	// Module (TIM)
	//

	/**
	 * on response goto "CommandFinishedInClosed" state<BR>
	 */
	@Override
	public void responseRequest() throws Exception {
		// A successful reply ends any wrong-state recovery first.
		getContext().actionClearRecoveringWrongState();
		getContext().actionProcessResponseChangeSettings();
		getContext().setState(new CommandFinishedInClosed(getContext()));
	}

	/**
	 * on error response goto "CommandFinishedInClosed" state<BR>
	 */
	@Override
	public void responseError() throws Exception {
		getContext().actionClearRecoveringWrongState();
		getContext().actionClearPendingEvent();
		getContext().actionClearPendingCancel();
		getContext().actionProcessResponseError();
		getContext().setState(new CommandFinishedInClosed(getContext()));
	}

	/**
	 * on responseBusy<BR>
	 * if (can restore pending message) { restore pending message, set pending change settings event
	 * and goto "BusyRetryLoggedIn" State } else { send error to client and goto
	 * "CommandFinishedInClosed" state }
	 */
	@Override
	public void responseBusy() throws Exception {
		// A restorable request is put back and marked as pending change settings, so
		// BusyRetryLoggedIn can resend it.
		if (!getContext().conditionHasPendingEvent() && getContext().conditionCanRestorePendingMessage()) {
			// restore pending message
			getContext().actionRestorePendingMessage();
			getContext().actionSetPendingChangeSettings();
			getContext().setState(new BusyRetryLoggedIn(getContext()));
		} else {
			// With an event already pending, only the retry state is entered, so that event is kept.
			if (getContext().conditionCanRestorePendingMessage()) {
				getContext().setState(new BusyRetryLoggedIn(getContext()));
			} else {
				// regular error processing
				getContext().actionClearRecoveringWrongState();
				getContext().actionClearPendingEvent();
				getContext().actionClearPendingCancel();
				getContext().actionProcessResponseError();
				getContext().setState(new CommandFinishedInClosed(getContext()));
			}
		}
	}

	/**
	 * on responseWrongState <BR>
	 * if (is recovering from wrong state) & (can RestorePendingMessage) {<BR>
	 * PendingEvent=CLEAR, PendingCancel=CLEAR, RecoveringFromWrongState=CLEAR<BR>
	 * send error (taken from wrongState message) return to client<BR>
	 * goto CommandFinishedInClosed state<BR>
	 * <BR>
	 * <BR>
	 * } else if (has pending event to process) & (can RestorePendingMessage) {<BR>
	 * goto RecoverWrongState<BR>
	 * } else {<BR>
	 * if (canRestorePendingMessage()) {<BR>
	 * PendingEvent=Change Setting Event<BR>
	 * goto RecoverWrongState<BR>
	 * } else {<BR>
	 * send error (taken from wrongState message) return to client<BR>
	 * goto CommandFinishedInClosed state<BR>
	 * }<BR>
	 * }<BR>
	 **/
	@Override
	public void responseWrongState() throws Exception {
		// called on wrongState response, if one issues more requests than allowed by state
		if (getContext().conditionIsRecoveringWrongState() && getContext().conditionCanRestorePendingMessage()) {
			// we are already recovering, send error response to client goto "Command Finished" state
			getContext().actionClearPendingEvent();
			getContext().actionClearPendingCancel();
			getContext().actionClearRecoveringWrongState();
			getContext().actionProcessResponseError();
			getContext().setState(new CommandFinishedInClosed(getContext()));
		} else if (getContext().conditionHasPendingEvent() && getContext().conditionCanRestorePendingMessage()) {
			// have saved a pending event already
			getContext().setState(new RecoverWrongState(getContext()));
		} else {
			// first time recovering from wrong state error condition
			// set pending change settings event, will be processed in RecoverWrongState
			// check if we have a valid request to recover
			if (getContext().conditionCanRestorePendingMessage()) {
				// we can do the recovery
				getContext().actionSetPendingChangeSettings();
				// RecoverWrongState resends the pending change settings set just before.
				getContext().setState(new RecoverWrongState(getContext()));
			} else {
				// The recovering flag is cleared on this path too, like the first branch.
				getContext().actionClearRecoveringWrongState();
				getContext().actionClearPendingEvent();
				getContext().actionClearPendingCancel();
				getContext().actionProcessResponseError();
				getContext().setState(new CommandFinishedInClosed(getContext()));
			}
		}
	}

	/**
	 * on notificationStatusChanged process statusChanged notification and rearm transaction timeout<BR>
	 */
	@Override
	public void notificationStatusChanged() throws Exception {
		getContext().actionProcessNotificationStatusChanged();
		// A status notification shows the terminal is still busy with the request, so the
		// transaction timeout restarts.
		getContext().actionRearmTimeoutTransaction();
	}

	//
	// System Events
	//

	/**
	 * on timeout arm dead timer and send cancel<BR>
	 **/
	@Override
	public void timeout() throws Exception {
		// arm dead timer
		getContext().actionArmDeadTimer();
		// and send cancel request
		getContext().actionCancel();
	}

	/**
	 * Received timeout from keepAlive timer<BR>
	 * report connection lost to client, disconnect
	 * and goto "Disconnected" state<BR>
	 **/
	@Override
	public void keepAliveTimeout() throws Exception {
		// Even if reporting the lost connection throws, the exception is logged and the state
		// still becomes Disconnected.
		try {
			getContext().actionClearPendingEvent();
			getContext().actionClearPendingCancel();
			getContext().actionErrorConnectionLost();
			getContext().actionDisconnectConnectionLost();
			getContext().setState(new Disconnected(getContext()));
		} catch (Throwable t) {
			logger.log(Level.WARNING, "Exception", t);
			getContext().setState(new Disconnected(getContext()));
		}
	}

	/**
	 * dead timer timeout: goto "Disconnected" state<BR>
	 **/
	@Override
	public void deadTimerTimeout() throws Exception {
		// error to client: Timeout
		// disconnect
		// goto Disconnected
		getContext().actionClearPendingEvent();
		getContext().actionClearPendingCancel();
		getContext().actionErrorTimeout();
		getContext().actionDisconnect();
		getContext().setState(new Disconnected(getContext()));
	}

	// State change client events
	//

	@Override
	public void closeReader() throws Exception {
		// send error "requestInProgress" to Client
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void openReader() throws Exception {
		// send error "requestInProgress" to Client
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void ejectCard() throws Exception {
		// send error "requestInProgress" to Client
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void openMaintenanceWindow() throws Exception {
		// send error "requestInProgress" to Client
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void closeMaintenanceWindow() throws Exception {
		// send error "requestInProgress" to Client
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void activateServiceMenu() throws Exception {
		// send error "requestInProgress" to Client
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void balanceInquiry() throws Exception {
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void openDialogMode() throws Exception {
		// send error "requestInProgress" to Client
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void closeDialogMode() throws Exception {
		// send error "requestInProgress" to Client
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void showSignatureCapture() throws Exception {
		// send error "requestInProgress" to Client
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void showDialog() throws Exception {
		// send error "requestInProgress" to Client
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void sendCardCommand() throws Exception {
		// send error "requestInProgress" to Client
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void printOnTerminal() throws Exception {
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void loyaltyData() throws Exception {
		// send error "requestInProgress" to Client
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
	 * Creates this state for the given context.
	 */
	public static class Factory implements SixmlStateFactories.Factory {
		@Override
		public AbstractState createState(AbstractContext context) {
			return new WaitChangeSettings(context);
		}
	}

}
