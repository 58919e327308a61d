/*
 * Handles events while a rollback request is outstanding and its reply is awaited. Each event
 * method is called on this state object, which acts only through the shared context. The context
 * holds the pending-event, pending-cancel and wrong-state-recovery flags, runs every action and
 * receives the next state through setState. New requests are refused with a request-in-progress
 * error. Replies end in CommandFinishedInOpen or lead on to busy-retry or wrong-state recovery.
 * Timeouts and connection loss end in Disconnected, and a failed connect ends in ErrorState.
 */
package com.velneria.timapi.statemachine.sixml.states;

import com.velneria.timapi.statemachine.sixml.AbstractContext;
import com.velneria.timapi.statemachine.sixml.AbstractState;

import java.util.logging.Level;

public class WaitRollback extends DefaultState {
	/**
	 * Holds this class's fully qualified name as a constant string.
	 */
	static final String CLASS_NAME = "com.velneria.timapi.statemachine.sixml.states.WaitRollback";

	public WaitRollback(final AbstractContext context) {
		super(context);
	}

	/**
	 * Runs the base entry steps first. It then clears pending-event and pending-cancel flags left
	 * from earlier states so they cannot steer this rollback's reply handling. Last, it arms the
	 * request timeout, whose expiry comes back as timeout().
	 */
	@Override
	public void enterState() throws Exception {
		super.enterState();
		this.getContext().actionClearPendingEvent();
		this.getContext().actionClearPendingCancel();
		this.getContext().actionArmTimeoutRequest();
	}

	/**
	 * A new command while the rollback is outstanding is refused with a request-in-progress error,
	 * and the state does not change. Every request method below whose body is only this call, a
	 * second rollback included, behaves the same.
	 */
	@Override
	public void activate() throws Exception {
		this.getContext().actionErrorRequestInProgress();
	}

	@Override
	public void applicationInformation() throws Exception {
		this.getContext().actionErrorRequestInProgress();
	}

	@Override
	public void balance() throws Exception {
		this.getContext().actionErrorRequestInProgress();
	}

	/**
	 * When the context reports the state busy, the flags are cleared, the cancel is reported as
	 * cancelled by the ECR and forwarded, and the machine moves straight to CommandFinishedInOpen.
	 * With a pending event, the cancel is forwarded and also recorded as pending. Otherwise it is
	 * only forwarded, and the rollback reply is still awaited here.
	 */
	@Override
	public void cancel() throws Exception {
		if (this.getContext().conditionIsStateBusy()) {
			this.getContext().actionClearPendingEvent();
			this.getContext().actionClearPendingCancel();
			this.getContext().actionErrorCancelledByEcr();
			this.getContext().actionCancel();
			this.getContext().setState(new CommandFinishedInOpen(this.getContext()));
		} else if (this.getContext().conditionHasPendingEvent()) {
			this.getContext().actionSetPendingCancel();
			this.getContext().actionCancel();
		} else {
			this.getContext().actionCancel();
		}
	}

	@Override
	public void changeSettings() throws Exception {
		this.getContext().actionErrorRequestInProgress();
	}

	@Override
	public void commit() throws Exception {
		this.getContext().actionErrorRequestInProgress();
	}

	@Override
	public void connect() throws Exception {
		this.getContext().actionErrorRequestInProgress();
	}

	@Override
	public void counterRequest() throws Exception {
		this.getContext().actionErrorRequestInProgress();
	}

	@Override
	public void deactivate() throws Exception {
		this.getContext().actionErrorRequestInProgress();
	}

	/**
	 * The error response for the outstanding request is sent first, before the flags are cleared
	 * and the connection is closed. Disconnected is set only after all of these steps.
	 */
	@Override
	public void disconnect() throws Exception {
		this.getContext().actionSendErrorResponseDisconnect();
		this.getContext().actionClearPendingEvent();
		this.getContext().actionClearPendingCancel();
		this.getContext().actionDisconnect();
		this.getContext().setState(new Disconnected(this.getContext()));
	}

	@Override
	public void dccRates() throws Exception {
		this.getContext().actionErrorRequestInProgress();
	}

	@Override
	public void hardwareInformation() throws Exception {
		this.getContext().actionErrorRequestInProgress();
	}

	@Override
	public void initTransaction() throws Exception {
		this.getContext().actionErrorRequestInProgress();
	}

	@Override
	public void initTransactionWithDialog() throws Exception {
		this.getContext().actionErrorRequestInProgress();
	}

	@Override
	public void clientIdentification() throws Exception {
		this.getContext().actionErrorRequestInProgress();
	}

	@Override
	public void login() throws Exception {
		this.getContext().actionErrorRequestInProgress();
	}

	@Override
	public void logout() throws Exception {
		this.getContext().actionErrorRequestInProgress();
	}

	@Override
	public void reboot() throws Exception {
		this.getContext().actionErrorRequestInProgress();
	}

	@Override
	public void reconciliation() throws Exception {
		this.getContext().actionErrorRequestInProgress();
	}

	@Override
	public void receiptRequest() throws Exception {
		this.getContext().actionErrorRequestInProgress();
	}

	@Override
	public void reconfig() throws Exception {
		this.getContext().actionErrorRequestInProgress();
	}

	@Override
	public void rollback() throws Exception {
		this.getContext().actionErrorRequestInProgress();
	}

	@Override
	public void softwareUpdate() throws Exception {
		this.getContext().actionErrorRequestInProgress();
	}

	@Override
	public void systemInformation() throws Exception {
		this.getContext().actionErrorRequestInProgress();
	}

	@Override
	public void transaction() throws Exception {
		this.getContext().actionErrorRequestInProgress();
	}

	@Override
	public void transactionInfoRequest() throws Exception {
		this.getContext().actionErrorRequestInProgress();
	}

	/**
	 * Clears both pending flags and goes to ErrorState, with no disconnect and no response error
	 * reported.
	 */
	@Override
	public void connectFailed() throws Exception {
		this.getContext().actionClearPendingEvent();
		this.getContext().actionClearPendingCancel();
		this.getContext().setState(new ErrorState(this.getContext()));
	}

	/**
	 * A normal reply ends any wrong-state recovery and is handed to rollback-specific processing,
	 * then the command finishes in CommandFinishedInOpen. Unlike the error paths, this path leaves
	 * the pending flags as they are.
	 */
	@Override
	public void responseRequest() throws Exception {
		this.getContext().actionClearRecoveringWrongState();
		this.getContext().actionProcessResponseRollback();
		this.getContext().setState(new CommandFinishedInOpen(this.getContext()));
	}

	/**
	 * Ends recovery, clears both flags and processes the reply as an error before finishing in
	 * CommandFinishedInOpen.
	 */
	@Override
	public void responseError() throws Exception {
		this.getContext().actionClearRecoveringWrongState();
		this.getContext().actionClearPendingEvent();
		this.getContext().actionClearPendingCancel();
		this.getContext().actionProcessResponseError();
		this.getContext().setState(new CommandFinishedInOpen(this.getContext()));
	}

	@Override
	public void responseBusy() throws Exception {
		// Without a pending event the pending message is restored and the rollback marked pending;
		// with a pending event the machine only moves to the busy-retry state.
		if (!this.getContext().conditionHasPendingEvent() && this.getContext().conditionCanRestorePendingMessage()) {
			this.getContext().actionRestorePendingMessage();
			this.getContext().actionSetPendingRollback();
			this.getContext().setState(new BusyRetryOpen(this.getContext()));
		} else if (this.getContext().conditionCanRestorePendingMessage()) {
			this.getContext().setState(new BusyRetryOpen(this.getContext()));
		} else {
			// The pending message cannot be restored, so the busy reply is handled exactly like
			// responseError.
			this.getContext().actionClearRecoveringWrongState();
			this.getContext().actionClearPendingEvent();
			this.getContext().actionClearPendingCancel();
			this.getContext().actionProcessResponseError();
			this.getContext().setState(new CommandFinishedInOpen(this.getContext()));
		}
	}

	/**
	 * The branches are checked in order. If recovery is already running and the message can be
	 * restored, this second wrong-state reply ends both recovery and the command as an error. With
	 * a pending event, the machine goes to RecoverWrongState with no other step. Otherwise the
	 * rollback is marked pending first, the same step responseBusy takes before its retry. If the
	 * message cannot be restored, the reply is handled like responseError.
	 */
	@Override
	public void responseWrongState() throws Exception {
		if (this.getContext().conditionIsRecoveringWrongState() && this.getContext().conditionCanRestorePendingMessage()) {
			this.getContext().actionClearPendingEvent();
			this.getContext().actionClearPendingCancel();
			this.getContext().actionClearRecoveringWrongState();
			this.getContext().actionProcessResponseError();
			this.getContext().setState(new CommandFinishedInOpen(this.getContext()));
		} else if (this.getContext().conditionHasPendingEvent() && this.getContext().conditionCanRestorePendingMessage()) {
			this.getContext().setState(new RecoverWrongState(this.getContext()));
		} else if (this.getContext().conditionCanRestorePendingMessage()) {
			this.getContext().actionSetPendingRollback();
			this.getContext().setState(new RecoverWrongState(this.getContext()));
		} else {
			this.getContext().actionClearRecoveringWrongState();
			this.getContext().actionClearPendingEvent();
			this.getContext().actionClearPendingCancel();
			this.getContext().actionProcessResponseError();
			this.getContext().setState(new CommandFinishedInOpen(this.getContext()));
		}
	}

	/**
	 * Processes the status notification and rearms the transaction timeout rather than the request
	 * timeout armed on entry. The state does not change.
	 */
	@Override
	public void notificationStatusChanged() throws Exception {
		this.getContext().actionProcessNotificationStatusChanged();
		this.getContext().actionRearmTimeoutTransaction();
	}

	/**
	 * While the context allows a repeat, the request is sent again and a fresh WaitRollback is
	 * set. Its entry steps then clear the flags and arm the request timeout for the repeated
	 * request. Once no repeat is allowed, a timeout error is reported and the connection is
	 * closed.
	 */
	@Override
	public void timeout() throws Exception {
		if (this.getContext().conditionCanRepeatRequest()) {
			this.getContext().actionRepeatRequest();
			this.getContext().setState(new WaitRollback(this.getContext()));
		} else {
			this.getContext().actionClearPendingEvent();
			this.getContext().actionClearPendingCancel();
			this.getContext().actionErrorTimeout();
			this.getContext().actionDisconnect();
			this.getContext().setState(new Disconnected(this.getContext()));
		}
	}

	/**
	 * Connection loss is reported and the link closed. If any of these actions throws, including
	 * an Error since Throwable is caught, the exception is logged and Disconnected is still set,
	 * so the machine never stays waiting on a dead link.
	 */
	@Override
	public void keepAliveTimeout() throws Exception {
		try {
			this.getContext().actionClearPendingEvent();
			this.getContext().actionClearPendingCancel();
			this.getContext().actionErrorConnectionLost();
			this.getContext().actionDisconnectConnectionLost();
			this.getContext().setState(new Disconnected(this.getContext()));
		} catch (final Throwable e) {
			logger.log(Level.WARNING, "Exception", e);
			this.getContext().setState(new Disconnected(this.getContext()));
		}
	}

	/**
	 * Follows the same path as a timeout that cannot be repeated: flags cleared, timeout error,
	 * disconnect, then Disconnected.
	 */
	@Override
	public void deadTimerTimeout() throws Exception {
		this.getContext().actionClearPendingEvent();
		this.getContext().actionClearPendingCancel();
		this.getContext().actionErrorTimeout();
		this.getContext().actionDisconnect();
		this.getContext().setState(new Disconnected(this.getContext()));
	}

	/**
	 * A connected event has no effect while the rollback reply is awaited.
	 */
	@Override
	public void connected() throws Exception {
	}

	@Override
	public void closeReader() throws Exception {
		this.getContext().actionErrorRequestInProgress();
	}

	@Override
	public void openReader() throws Exception {
		this.getContext().actionErrorRequestInProgress();
	}

	@Override
	public void ejectCard() throws Exception {
		this.getContext().actionErrorRequestInProgress();
	}

	@Override
	public void openMaintenanceWindow() throws Exception {
		this.getContext().actionErrorRequestInProgress();
	}

	@Override
	public void closeMaintenanceWindow() throws Exception {
		this.getContext().actionErrorRequestInProgress();
	}

	@Override
	public void activateServiceMenu() throws Exception {
		this.getContext().actionErrorRequestInProgress();
	}

	@Override
	public void balanceInquiry() throws Exception {
		this.getContext().actionErrorRequestInProgress();
	}

	@Override
	public void openDialogMode() throws Exception {
		this.getContext().actionErrorRequestInProgress();
	}

	@Override
	public void closeDialogMode() throws Exception {
		this.getContext().actionErrorRequestInProgress();
	}

	@Override
	public void showSignatureCapture() throws Exception {
		this.getContext().actionErrorRequestInProgress();
	}

	@Override
	public void showDialog() throws Exception {
		this.getContext().actionErrorRequestInProgress();
	}

	@Override
	public void sendCardCommand() throws Exception {
		this.getContext().actionErrorRequestInProgress();
	}

	@Override
	public void printOnTerminal() throws Exception {
		this.getContext().actionErrorRequestInProgress();
	}

	@Override
	public void loyaltyData() throws Exception {
		this.getContext().actionErrorRequestInProgress();
	}

	@Override
	public void startCheckout() throws Exception {
		this.getContext().actionErrorRequestInProgress();
	}

	@Override
	public void finishCheckout() throws Exception {
		this.getContext().actionErrorRequestInProgress();
	}

	@Override
	public void provideLoyaltyBasket() throws Exception {
		this.getContext().actionErrorRequestInProgress();
	}

	@Override
	public void provideVasResult() throws Exception {
		this.getContext().actionErrorRequestInProgress();
	}

	@Override
	public void mobileTopupIssuerInfo() throws Exception {
		this.getContext().actionErrorRequestInProgress();
	}

	@Override
	public void mobileTopup() throws Exception {
		this.getContext().actionErrorRequestInProgress();
	}

	@Override
	public void ageCheck() throws Exception {
		this.getContext().actionErrorRequestInProgress();
	}

	@Override
	public void deviceMaintenance() throws Exception {
		this.getContext().actionErrorRequestInProgress();
	}

	/**
	 * Lets the state registry build this state from a context alone.
	 */
	public static class Factory implements SixmlStateFactories.Factory {
		@Override
		public AbstractState createState(final AbstractContext context) {
			return new WaitRollback(context);
		}
	}
}
