/*
 * Acts as the state that waits for the answer to an init-transaction-with-dialog request, with
 * every transition made through setState on the shared context. Entering it resets the
 * pending-event and pending-cancel flags and arms the dialog timeout. New requests get a
 * request-in-progress error, and the state stays. Responses lead to CommandFinishedInOpen,
 * BusyRetryOpen or RecoverWrongState according to the pending-event, recovering-wrong-state and
 * restorable-message conditions. Disconnect, keep-alive loss and dead-timer expiry lead to
 * Disconnected, and a failed connect leads to ErrorState. The result processing and the pending
 * marker used are the dialog variants.
 */
package com.velneria.timapi.statemachine.sixml.states;

import com.velneria.timapi.statemachine.sixml.AbstractContext;
import com.velneria.timapi.statemachine.sixml.AbstractState;

import java.util.logging.Level;

/**
 * The state is left only through setState with a fresh state object. Handlers without that call,
 * including every refusing one, keep this instance in place for the next event.
 */
public class WaitInitTransactionWithDialog extends DefaultState {
	static final String CLASS_NAME = WaitInitTransactionWithDialog.class.getName();

	public WaitInitTransactionWithDialog(AbstractContext context) {
		super(context);
	}

	@Override
	public void enterState() throws Exception {
		// The base entry step runs before the flags are reset. This way the wait never begins with
		// a pending event or cancel carried over from an earlier command, and the dialog timeout
		// is armed.
		super.enterState();
		getContext().actionClearPendingEvent();
		getContext().actionClearPendingCancel();
		getContext().actionArmTimeoutDialog();
	}

	@Override
	public void activate() throws Exception {
		// While the request is outstanding this request is refused with a request-in-progress
		// error. Each handler below that makes only this call does the same and leaves the state
		// unchanged.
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
		// There are three outcomes. A busy state ends the command immediately with a
		// cancelled-by-ECR error. A pending event also gets a pending cancel recorded. Otherwise
		// only the cancel goes out. In the latter two cases the state stays and waits for the
		// answer.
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
					// The pending cancel is recorded next to the pending event before the cancel
					// is sent.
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
			// The waiting request first receives a disconnect error response; then the flags are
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
	 * Connected events have no effect in this state.
	 */
	@Override
	public void connected() throws Exception {
	}

	@Override
	public void connectFailed() throws Exception {
		{
			// Only the flags are reset here. No error response is sent by this handler before
			// ErrorState takes over.
			getContext().actionClearPendingEvent();
			getContext().actionClearPendingCancel();
			getContext().setState(new com.velneria.timapi.statemachine.sixml.states.ErrorState(getContext()));
		}
	}

	@Override
	public void responseRequest() throws Exception {
		{
			// A successful response resets only the recovering-wrong-state flag and is processed
			// as the dialog variant. The pending-event and pending-cancel flags are not cleared
			// here.
			getContext().actionClearRecoveringWrongState();
			getContext().actionProcessResponseInitTransactionWithDialog();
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
			// With no event pending, the message is restored and the dialog variant is marked
			// pending before the retry; with one pending, only the retry state is entered.
			if (!getContext().conditionHasPendingEvent() && getContext().conditionCanRestorePendingMessage()) {
				getContext().actionRestorePendingMessage();
				getContext().actionSetPendingInitTransactionWithDialog();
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
			// This runs only when the pending message cannot be restored. For instance, with no
			// event pending and restore impossible, the first check fails on its second condition
			// and the second check fails too, so the busy answer becomes an error result.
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
			// Tested first so that a wrong-state answer arriving during an ongoing recovery ends
			// the command with an error rather than restarting RecoverWrongState.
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
			// When an event is already pending, recovery begins without setting the dialog marker.
			// The order matters, because the next check would also match this case and would set
			// it.
			if (getContext().conditionHasPendingEvent() && getContext().conditionCanRestorePendingMessage()) {
				getContext().setState(new RecoverWrongState(getContext()));
				return;
			}
		}
		
		{
			if (getContext().conditionCanRestorePendingMessage()) {
				// Only reached with no event pending, so the dialog variant is recorded as the
				// pending request before recovery starts.
				getContext().actionSetPendingInitTransactionWithDialog();
				getContext().setState(new RecoverWrongState(getContext()));
				return;
			}
		}
		
		{
			// When the pending message cannot be restored, the wrong-state answer is reported as
			// an error and the command finishes.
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
			// The notification is processed and the transaction timeout is rearmed, without any
			// state change.
			getContext().actionProcessNotificationStatusChanged();
			getContext().actionRearmTimeoutTransaction();
		}
	}

	@Override
	public void timeout() throws Exception {
		{
			// Arming the dead timer before sending the cancel means that, should it expire while
			// this state is still active, deadTimerTimeout below reports a timeout and
			// disconnects.
			getContext().actionArmDeadTimer();
			getContext().actionCancel();
		}
	}

	@Override
	public void keepAliveTimeout() throws Exception {
		// Failures from any of these actions, including Errors, are logged, and the move to
		// Disconnected is still made. Nothing reaches the caller unless setState in the catch
		// throws as well.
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
			// There is no catch here, so an exception from an action propagates, and this state
			// stays active if setState is not reached.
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
			// A new instance bound to the supplied context is returned on every call, so no state
			// object is shared between contexts.
			return new WaitInitTransactionWithDialog(ctx);
		}
		
	}

}
