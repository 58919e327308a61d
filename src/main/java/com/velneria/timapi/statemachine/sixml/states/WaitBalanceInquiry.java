package com.velneria.timapi.statemachine.sixml.states;

import com.velneria.timapi.statemachine.sixml.AbstractContext;
import com.velneria.timapi.statemachine.sixml.AbstractState;

import java.util.logging.Level;

/**
 * State entered while a balance inquiry request is outstanding. Every other client request is
 * refused with "request in progress"; only cancel, disconnect and responses, timers and connection
 * events move the machine on. Each finished outcome leads to CommandFinishedInOpen.
 */
public class WaitBalanceInquiry extends DefaultState {

	static final String CLASS_NAME = "com.velneria.timapi.statemachine.sixml.states.WaitBalanceInquiry";

	public WaitBalanceInquiry(AbstractContext context) {
		super(context);
	}

	/**
	 * on entry set long request timeout
	 */
	@Override
	public void enterState() throws Exception {
		super.enterState();
		// Pending event and pending cancel start cleared so flags left by an earlier request
		// cannot steer the busy or wrong-state branches below.
		getContext().actionClearPendingEvent();
		getContext().actionClearPendingCancel();
		// The long request timeout is used here, unlike WaitChangeSettings which arms the normal
		// one; a later timeout() arms the dead timer and sends cancel rather than failing at once.
		getContext().actionArmTimeoutLongRequest();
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
	 * Cancel has three outcomes. After a busy response the client gets "cancelled by ECR" and the
	 * state finishes at once. With a pending event the cancel is remembered as well as sent.
	 * Otherwise cancel is only sent and the state waits for the reply.
	 */
	@Override
	public void cancel() throws Exception {

		// if a response is pending send the error response before sending cancel message

		if (getContext().conditionIsStateBusy()) {
			// received cancel after responseBusy
			getContext().actionClearPendingEvent();
			// Flags are cleared before the error is reported so the finished state starts without
			// a pending retry.
			getContext().actionClearPendingCancel();
			getContext().actionErrorCancelledByEcr();
			getContext().actionCancel();
			getContext().setState(new CommandFinishedInOpen(getContext()));
		} else if (getContext().conditionHasPendingEvent()) {
			// have pending event, remember cancel and send cancel
			getContext().actionSetPendingCancel();
			// The pending-cancel flag lets a retry or recovery state see that the client already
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

	/**
	 * Disconnect during the request first answers the outstanding request with an error, then
	 * clears the flags, then drops the connection, so the client is never left without a response.
	 */
	@Override
	public void disconnect() throws Exception {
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
		// Flags are cleared so the ErrorState does not replay a retry.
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
	// Component (TIM): internal states and messages of the Transaction Interface Module (TIM)
	//

	/**
	 * on response goto "CommandFinishedInOpen" state<BR>
	 */
	@Override
	public void responseRequest() throws Exception {
		// A successful reply ends any wrong-state recovery before the response is processed.
		getContext().actionClearRecoveringWrongState();
		getContext().actionProcessResponseBalanceInquiry();
		getContext().setState(new CommandFinishedInOpen(getContext()));
	}

	/**
	 * on error response goto "CommandFinishedInOpen" state<BR>
	 */
	@Override
	public void responseError() throws Exception {
		getContext().actionClearRecoveringWrongState();
		getContext().actionClearPendingEvent();
		getContext().actionClearPendingCancel();
		getContext().actionProcessResponseError();
		getContext().setState(new CommandFinishedInOpen(getContext()));
	}

	/**
	 * on responseBusy<BR>
	 * if (can restore pending message) { restore pending message, set pending balance inquiry event and goto "BusyRetryOpen"
	 * State } else { send error to client and goto "CommandFinishedInOpen" state }
	 */
	@Override
	public void responseBusy() throws Exception {
		// If the request can be restored it is put back and marked as a pending balance inquiry,
		// so BusyRetryOpen can resend it.
		if (!getContext().conditionHasPendingEvent() && getContext().conditionCanRestorePendingMessage()) {
			// restore pending message
			getContext().actionRestorePendingMessage();
			getContext().actionSetPendingBalanceInquiry();
			getContext().setState(new BusyRetryOpen(getContext()));
		} else {
			// With an event already pending, only the retry state is entered, so that event is kept.
			if (getContext().conditionCanRestorePendingMessage()) {
				getContext().setState(new BusyRetryOpen(getContext()));
			} else {
				// regular error processing
				getContext().actionClearRecoveringWrongState();
				getContext().actionClearPendingEvent();
				getContext().actionClearPendingCancel();
				getContext().actionProcessResponseError();
				getContext().setState(new CommandFinishedInOpen(getContext()));
			}
		}

	}

	/**
	 * on responseWrongState <BR>
	 * if (is recovering from wrong state) & (can RestorePendingMessage) { PendingEvent=CLEAR PendingCancel=CLEAR RecoveringFromWrongState=CLEAR<BR>
	 * send error (taken from wrongState message) return to client goto "CommandFinishedInOpen" state <BR> } else if (has pending event to
	 * process) & can RestorePendingMessage { goto RecoverWrongState } else { if (canRestorePendingMessage()) { PendingEvent=Balance
	 * Inquiry Event; goto "RecoverWrongState" } else { send error (taken from wrongState message) return to client
	 * goto "CommandFinishedInOpen" } }
	 */
	@Override
	public void responseWrongState() throws Exception {
		// called on wrongState response, if one issues more requests than allowed by state
		if (getContext().conditionIsRecoveringWrongState() && getContext().conditionCanRestorePendingMessage()) {
			// we are already recovering, send error response to client goto "Command Finished" state
			getContext().actionClearPendingEvent();
			getContext().actionClearPendingCancel();
			getContext().actionClearRecoveringWrongState();
			getContext().actionProcessResponseError();
			getContext().setState(new CommandFinishedInOpen(getContext()));
		} else if (getContext().conditionHasPendingEvent() && getContext().conditionCanRestorePendingMessage()) {
			// have saved a pending event already
			getContext().setState(new RecoverWrongState(getContext()));
		} else {
			// first time recovering from wrong state error condition
			// set pending Balance Inquiry event, will be processed in RecoverWrongState
			// check if we have a valid request to recover
			if (getContext().conditionCanRestorePendingMessage()) {
				// we can do the recovery
				getContext().actionSetPendingBalanceInquiry();
				// The pending balance inquiry set just before is what RecoverWrongState will
				// resend.
				getContext().setState(new RecoverWrongState(getContext()));
			} else {
				// The recovering flag is cleared on this path too, like the first branch.
				getContext().actionClearRecoveringWrongState();
				getContext().actionClearPendingEvent();
				getContext().actionClearPendingCancel();
				getContext().actionProcessResponseError();
				getContext().setState(new CommandFinishedInOpen(getContext()));
			}
		}
	}

	/**
	 * on notificationStatusChanged process statusChanged notification and rearm transaction timeout<BR>
	 */
	@Override
	public void notificationStatusChanged() throws Exception {
		getContext().actionProcessNotificationStatusChanged();
		// A status notification shows the terminal is still working, so the transaction timeout is
		// restarted.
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
	 * report connection lost to client, disconnect and goto "Disconnected" state<BR>
	 **/
	@Override
	public void keepAliveTimeout() throws Exception {
		// Any failure while reporting the lost connection is logged, and the state still moves to
		// Disconnected so the machine is never stuck here.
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
			return new WaitBalanceInquiry(context);
		}
	}

}
