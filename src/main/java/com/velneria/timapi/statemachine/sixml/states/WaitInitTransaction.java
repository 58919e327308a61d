/*
 * Handles the events that arrive while an init-transaction request is waiting for its answer, as
 * one state of a state machine whose handlers work through the shared context. Entry resets the
 * pending-event and pending-cancel flags and arms the dialog timeout. Other requests are refused
 * with a request-in-progress error, and the state stays. The response handlers move on to
 * CommandFinishedInOpen, BusyRetryOpen or RecoverWrongState, chosen by the pending-event,
 * recovering-wrong-state and restorable-message conditions. Disconnect, keep-alive loss and
 * dead-timer expiry lead to Disconnected, and a failed connect leads to ErrorState.
 */
package com.velneria.timapi.statemachine.sixml.states;

import com.velneria.timapi.statemachine.sixml.AbstractContext;
import com.velneria.timapi.statemachine.sixml.AbstractState;

import java.util.logging.Level;

/**
 * A handler leaves this state only by calling setState with a new state object. Handlers that
 * never call it, such as the refusing ones, keep this instance active for the next event.
 */
public class WaitInitTransaction extends DefaultState {
	static final String CLASS_NAME = WaitInitTransaction.class.getName();

	public WaitInitTransaction(AbstractContext context) {
		super(context);
	}

	@Override
	public void enterState() throws Exception {
		// Base entry work runs first. The flags are then reset so a new wait does not start with a
		// pending event or cancel left from an earlier command, and the dialog timeout is armed.
		super.enterState();
		getContext().actionClearPendingEvent();
		getContext().actionClearPendingCancel();
		getContext().actionArmTimeoutDialog();
	}

	@Override
	public void activate() throws Exception {
		// The request is refused with a request-in-progress error and no state change. Every
		// handler below that makes only this call follows the same rule.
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
		// Cancel takes one of three paths. When the state is busy, the command ends at once with a
		// cancelled-by-ECR error. With an event pending, the cancel is also recorded as pending.
		// Otherwise only the cancel is sent. The last two paths stay in this state and wait for
		// the response.
		if (getContext().conditionIsStateBusy()) {
			{
				getContext().actionClearPendingEvent();
				getContext().actionClearPendingCancel();
				getContext().actionErrorCancelledByEcr();
				getContext().actionCancel();
				getContext().setState(new CommandFinishedInOpen(getContext()));
			}
		} else {
			if (getContext().conditionHasPendingEvent()) {
				{
					getContext().actionSetPendingCancel();
					getContext().actionCancel();
				}
			} else {
				{
					getContext().actionCancel();
				}
			}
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
		{
			// The outstanding request is answered with a disconnect error before the flags are
			// cleared and the connection is closed.
			getContext().actionSendErrorResponseDisconnect();
			getContext().actionClearPendingEvent();
			getContext().actionClearPendingCancel();
			getContext().actionDisconnect();
			getContext().setState(new Disconnected(getContext()));
		}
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

	/**
	 * A connected event is ignored here, and state and flags are left untouched.
	 */
	@Override
	public void connected() throws Exception {
	}

	@Override
	public void connectFailed() throws Exception {
		{
			// The flags are cleared, but this handler sends no error response before moving to
			// ErrorState.
			getContext().actionClearPendingEvent();
			getContext().actionClearPendingCancel();
			getContext().setState(new com.velneria.timapi.statemachine.sixml.states.ErrorState(getContext()));
		}
	}

	@Override
	public void responseRequest() throws Exception {
		{
			// On success only the recovering-wrong-state flag is reset. The pending-event and
			// pending-cancel flags are left as they are, unlike on the error paths below.
			getContext().actionClearRecoveringWrongState();
			getContext().actionProcessResponseInitTransaction();
			getContext().setState(new CommandFinishedInOpen(getContext()));
		}
	}

	@Override
	public void responseError() throws Exception {
		{
			getContext().actionClearRecoveringWrongState();
			getContext().actionClearPendingEvent();
			getContext().actionClearPendingCancel();
			getContext().actionProcessResponseError();
			getContext().setState(new CommandFinishedInOpen(getContext()));
		}
	}

	@Override
	public void responseBusy() throws Exception {
		{
			// With no event pending, the message is restored and init-transaction is marked
			// pending before the retry; with one pending, only the retry state is entered.
			if (!getContext().conditionHasPendingEvent() && getContext().conditionCanRestorePendingMessage()) {
				getContext().actionRestorePendingMessage();
				getContext().actionSetPendingInitTransaction();
				getContext().setState(new BusyRetryOpen(getContext()));
				return;
			}
		}
		
		{
			if (getContext().conditionCanRestorePendingMessage()) {
				getContext().setState(new BusyRetryOpen(getContext()));
				return;
			}
		}
		
		{
			// This is reached only when the pending message cannot be restored, whatever the
			// pending-event flag. For example, with an event pending and restore impossible, both
			// checks above fail, so the busy answer ends the command as an error.
			getContext().actionClearRecoveringWrongState();
			getContext().actionClearPendingEvent();
			getContext().actionClearPendingCancel();
			getContext().actionProcessResponseError();
			getContext().setState(new CommandFinishedInOpen(getContext()));
		}
	}

	@Override
	public void responseWrongState() throws Exception {
		{
			// This check comes first so that a second wrong-state answer received while already
			// recovering ends the command with an error instead of entering RecoverWrongState
			// again.
			if (getContext().conditionIsRecoveringWrongState() && getContext().conditionCanRestorePendingMessage()) {
				getContext().actionClearPendingEvent();
				getContext().actionClearPendingCancel();
				getContext().actionClearRecoveringWrongState();
				getContext().actionProcessResponseError();
				getContext().setState(new CommandFinishedInOpen(getContext()));
				return;
			}
		}
		
		{
			// With an event pending, recovery starts without marking init-transaction as pending.
			// This test must come before the next one, which would also match and would set the
			// marker.
			if (getContext().conditionHasPendingEvent() && getContext().conditionCanRestorePendingMessage()) {
				getContext().setState(new RecoverWrongState(getContext()));
				return;
			}
		}
		
		{
			if (getContext().conditionCanRestorePendingMessage()) {
				// This is reached only with no event pending, so init-transaction is recorded as
				// the pending request before recovery.
				getContext().actionSetPendingInitTransaction();
				getContext().setState(new RecoverWrongState(getContext()));
				return;
			}
		}
		
		{
			// This is the fallback when the pending message cannot be restored: the wrong-state
			// answer is reported as an error and the command ends.
			getContext().actionClearRecoveringWrongState();
			getContext().actionClearPendingEvent();
			getContext().actionClearPendingCancel();
			getContext().actionProcessResponseError();
			getContext().setState(new CommandFinishedInOpen(getContext()));
		}
	}

	@Override
	public void notificationStatusChanged() throws Exception {
		{
			// A status notification is processed and the transaction timeout is restarted; the
			// state does not change.
			getContext().actionProcessNotificationStatusChanged();
			getContext().actionRearmTimeoutTransaction();
		}
	}

	@Override
	public void timeout() throws Exception {
		{
			// The dead timer is armed before the cancel is sent. If it expires while still in this
			// state, deadTimerTimeout below reports a timeout and disconnects.
			getContext().actionArmDeadTimer();
			getContext().actionCancel();
		}
	}

	@Override
	public void keepAliveTimeout() throws Exception {
		// Any Throwable from the actions is logged and the state still moves to Disconnected. So
		// this handler passes no failure on to its caller unless setState in the catch fails as
		// well.
		try {
			{
				getContext().actionClearPendingEvent();
				getContext().actionClearPendingCancel();
				getContext().actionErrorConnectionLost();
				getContext().actionDisconnectConnectionLost();
				getContext().setState(new Disconnected(getContext()));
			}
		} catch (Throwable t) {
			logger.log(Level.WARNING, "Exception", t);
			getContext().setState(new Disconnected(getContext()));
		}
	}

	@Override
	public void deadTimerTimeout() throws Exception {
		{
			// Unlike keepAliveTimeout, this handler lets failures propagate. An exception before
			// setState leaves this state active.
			getContext().actionClearPendingEvent();
			getContext().actionClearPendingCancel();
			getContext().actionErrorTimeout();
			getContext().actionDisconnect();
			getContext().setState(new Disconnected(getContext()));
		}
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

	// Factory
	public static class Factory implements SixmlStateFactories.Factory {

		@Override
		public AbstractState createState(AbstractContext ctx) {
			// Each call builds a new instance bound to the given context, so no state object is
			// shared between contexts.
			return new WaitInitTransaction(ctx);
		}
		
	}

}
