/*
 * Handles events while a card command, sent from dialog mode, awaits its reply. As in
 * WaitRollback, each event acts through the shared context, which holds the pending flags and
 * recovery flag and is given the next state by setState. Every reply path, error or not, returns
 * to DialogMode instead of finishing the command. A busy reply is never retried. A request timeout
 * does not disconnect directly: it sends a cancel and arms a dead timer, and only the expiry of
 * that timer closes the connection.
 */
package com.velneria.timapi.statemachine.sixml.states;

import com.velneria.timapi.statemachine.sixml.AbstractContext;
import com.velneria.timapi.statemachine.sixml.AbstractState;

import java.util.logging.Level;

public class WaitSendCardCommand extends DefaultState {
	/**
	 * Holds this class's fully qualified name as a constant string.
	 */
	static final String CLASS_NAME = "com.velneria.timapi.statemachine.sixml.states.WaitSendCardCommand";

	public WaitSendCardCommand(final AbstractContext context) {
		super(context);
	}

	/**
	 * After the base entry steps, leftover pending flags are cleared. The long request timeout is
	 * armed rather than the ordinary one, which gives a card command more time before timeout()
	 * fires.
	 */
	@Override
	public void enterState() throws Exception {
		super.enterState();
		this.getContext().actionClearPendingEvent();
		this.getContext().actionClearPendingCancel();
		this.getContext().actionArmTimeoutLongRequest();
	}

	/**
	 * Any new command is refused with a request-in-progress error, and the state does not change.
	 * The same applies to every other method below that only makes this call.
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

	@Override
	public void cancel() throws Exception {
		// A busy state returns to dialog mode right away as cancelled by the ECR; with a pending
		// event the cancel is sent and also recorded as pending; otherwise it is forwarded and the
		// response is awaited here.
		if (this.getContext().conditionIsStateBusy()) {
			this.getContext().actionClearPendingEvent();
			this.getContext().actionClearPendingCancel();
			this.getContext().actionErrorCancelledByEcr();
			this.getContext().actionCancel();
			this.getContext().setState(new DialogMode(this.getContext()));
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
	 * The error response for the outstanding card command is sent before the flags are cleared and
	 * the connection is closed. Disconnected is set last.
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
	 * Clears both pending flags and moves to ErrorState without a disconnect or an error response.
	 */
	@Override
	public void connectFailed() throws Exception {
		this.getContext().actionClearPendingEvent();
		this.getContext().actionClearPendingCancel();
		this.getContext().setState(new ErrorState(this.getContext()));
	}

	/**
	 * Ends any wrong-state recovery, processes the reply as a card-command response and returns to
	 * DialogMode. The pending flags are left untouched here.
	 */
	@Override
	public void responseRequest() throws Exception {
		this.getContext().actionClearRecoveringWrongState();
		this.getContext().actionProcessResponseSendCardCommand();
		this.getContext().setState(new DialogMode(this.getContext()));
	}

	/**
	 * Ends recovery, clears both flags, processes the reply as an error and returns to DialogMode.
	 */
	@Override
	public void responseError() throws Exception {
		this.getContext().actionClearRecoveringWrongState();
		this.getContext().actionClearPendingEvent();
		this.getContext().actionClearPendingCancel();
		this.getContext().actionProcessResponseError();
		this.getContext().setState(new DialogMode(this.getContext()));
	}

	/**
	 * Unlike the rollback wait, a busy reply never leads to a retry. It is processed as an error
	 * after recovery and both flags are cleared, and the machine returns to DialogMode.
	 */
	@Override
	public void responseBusy() throws Exception {
		this.getContext().actionClearRecoveringWrongState();
		this.getContext().actionClearPendingEvent();
		this.getContext().actionClearPendingCancel();
		this.getContext().actionProcessResponseError();
		this.getContext().setState(new DialogMode(this.getContext()));
	}

	/**
	 * If recovery is already running and the message can be restored, a second wrong-state reply
	 * ends recovery and is processed as an error. With a pending event, the machine moves to
	 * RecoverWrongState with no other step. Otherwise the card command is marked pending before
	 * RecoverWrongState. When the message cannot be restored, the reply is handled like
	 * responseError.
	 */
	@Override
	public void responseWrongState() throws Exception {
		if (this.getContext().conditionIsRecoveringWrongState() && this.getContext().conditionCanRestorePendingMessage()) {
			this.getContext().actionClearPendingEvent();
			this.getContext().actionClearPendingCancel();
			this.getContext().actionClearRecoveringWrongState();
			this.getContext().actionProcessResponseError();
			this.getContext().setState(new DialogMode(this.getContext()));
		} else if (this.getContext().conditionHasPendingEvent() && this.getContext().conditionCanRestorePendingMessage()) {
			this.getContext().setState(new RecoverWrongState(this.getContext()));
		} else if (this.getContext().conditionCanRestorePendingMessage()) {
			this.getContext().actionSetPendingSendCardCommand();
			this.getContext().setState(new RecoverWrongState(this.getContext()));
		} else {
			this.getContext().actionClearRecoveringWrongState();
			this.getContext().actionClearPendingEvent();
			this.getContext().actionClearPendingCancel();
			this.getContext().actionProcessResponseError();
			this.getContext().setState(new DialogMode(this.getContext()));
		}
	}

	/**
	 * Processes the notification and rearms the transaction timeout. The state is kept.
	 */
	@Override
	public void notificationStatusChanged() throws Exception {
		this.getContext().actionProcessNotificationStatusChanged();
		this.getContext().actionRearmTimeoutTransaction();
	}

	/**
	 * The state is kept: a cancel is sent and the dead timer armed. A reply arriving before that
	 * timer expires is still handled by the response methods above. If none arrives,
	 * deadTimerTimeout reports a timeout and disconnects.
	 */
	@Override
	public void timeout() throws Exception {
		this.getContext().actionArmDeadTimer();
		this.getContext().actionCancel();
	}

	/**
	 * Reports connection loss and closes the link. If any step throws, including an Error, the
	 * exception is logged and Disconnected is still set.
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
	 * Reached when the cancel sent on timeout drew no reply in time. The flags are cleared, a
	 * timeout error is reported, and the connection is closed before Disconnected is set.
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
	 * A connected event is ignored in this state.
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

	/**
	 * A second card command while one is outstanding is refused like any other request.
	 */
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
			return new WaitSendCardCommand(context);
		}
	}
}
