/*
 * Handles events that arrive while an open-reader request made in dialog mode waits for the
 * terminal's reply, as one state of a machine whose actions and state changes go through the
 * shared AbstractContext. Most new requests are refused with a request-in-progress error and leave
 * the state unchanged. The reply decides the next state: a normal or error reply returns to
 * DialogMode, a busy reply may go to BusyRetryDialogMode, and a wrong-state reply may go to
 * RecoverWrongState. Disconnect, keep-alive loss and dead-timer expiry end in Disconnected, and a
 * failed connect ends in ErrorState.
 */
package com.velneria.timapi.statemachine.sixml.states;

import com.velneria.timapi.statemachine.sixml.AbstractContext;
import com.velneria.timapi.statemachine.sixml.AbstractState;

import java.util.logging.Level;

public class WaitOpenReaderDialog
extends DefaultState
{
	static final String CLASS_NAME = "com.velneria.timapi.statemachine.sixml.states.WaitOpenReaderDialog";

	public WaitOpenReaderDialog(AbstractContext context) {
		super(context);
	}

	@Override
	public void enterState() throws Exception {
		// The pending event and cancel flags are cleared after the superclass entry, so nothing
		// pending from the previous state carries into this request; the request timeout is armed
		// last.
		super.enterState();
		getContext().actionClearPendingEvent();
		getContext().actionClearPendingCancel();
		getContext().actionArmTimeoutRequest();
	}

	@Override
	public void activate() throws Exception {
		// A new request while the open-reader reply is outstanding is refused with a
		// request-in-progress error, as in the other one-line handlers, and the state does not
		// change.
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
		// If the context reports the state busy, the request ends as cancelled by the ECR and the
		// machine returns to DialogMode with both flags cleared. If an event is pending, the
		// cancel is also marked pending and sent while the state stays. Otherwise the cancel is
		// just sent and the reply is still awaited here.
		if (getContext().conditionIsStateBusy()) {
			getContext().actionClearPendingEvent();
			getContext().actionClearPendingCancel();
			getContext().actionErrorCancelledByEcr();
			getContext().actionCancel();
			getContext().setState(new DialogMode(getContext()));
		} else
		if (getContext().conditionHasPendingEvent()) {
			getContext().actionSetPendingCancel();
			getContext().actionCancel();
		} else {
			getContext().actionCancel();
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
		// The error response for the outstanding request is sent first, then the flags are cleared
		// and the link closed before entering Disconnected.
		getContext().actionSendErrorResponseDisconnect();
		getContext().actionClearPendingEvent();
		getContext().actionClearPendingCancel();
		getContext().actionDisconnect();
		getContext().setState(new Disconnected(getContext()));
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

	@Override
	public void connectFailed() throws Exception {
		getContext().actionClearPendingEvent();
		getContext().actionClearPendingCancel();
		getContext().setState(new ErrorState(getContext()));
	}

	@Override
	public void responseRequest() throws Exception {
		// A normal reply ends any wrong-state recovery and is processed as the open-reader result;
		// unlike the error paths, the pending flags are not cleared here.
		getContext().actionClearRecoveringWrongState();
		getContext().actionProcessResponseOpenReader();
		getContext().setState(new DialogMode(getContext()));
	}

	@Override
	public void responseError() throws Exception {
		getContext().actionClearRecoveringWrongState();
		getContext().actionClearPendingEvent();
		getContext().actionClearPendingCancel();
		getContext().actionProcessResponseError();
		getContext().setState(new DialogMode(getContext()));
	}

	@Override
	public void responseBusy() throws Exception {
		// Example: with no pending event and a restorable message, the message is restored and an
		// open-reader retry is marked pending before BusyRetryDialogMode. With an event already
		// pending, that event is kept and the retry state is entered directly. With nothing
		// restorable, the busy reply is handled like responseError.
		if (!getContext().conditionHasPendingEvent() && getContext().conditionCanRestorePendingMessage()) {
			getContext().actionRestorePendingMessage();
			getContext().actionSetPendingOpenReader();
			getContext().setState(new BusyRetryDialogMode(getContext()));
		} else
		if (getContext().conditionCanRestorePendingMessage()) {
			getContext().setState(new BusyRetryDialogMode(getContext()));
		} else {
			getContext().actionClearRecoveringWrongState();
			getContext().actionClearPendingEvent();
			getContext().actionClearPendingCancel();
			getContext().actionProcessResponseError();
			getContext().setState(new DialogMode(getContext()));
		}
	}

	@Override
	public void responseWrongState() throws Exception {
		// When a wrong-state recovery is already under way, a further wrong-state reply is
		// reported as an error and the machine returns to DialogMode instead of entering
		// RecoverWrongState again.
		if (getContext().conditionIsRecoveringWrongState() && getContext().conditionCanRestorePendingMessage()) {
			getContext().actionClearPendingEvent();
			getContext().actionClearPendingCancel();
			getContext().actionClearRecoveringWrongState();
			getContext().actionProcessResponseError();
			getContext().setState(new DialogMode(getContext()));
		} else
		if (getContext().conditionHasPendingEvent() && getContext().conditionCanRestorePendingMessage()) {
			getContext().setState(new RecoverWrongState(getContext()));
		} else
		if (getContext().conditionCanRestorePendingMessage()) {
			getContext().actionSetPendingOpenReader();
			getContext().setState(new RecoverWrongState(getContext()));
		} else {
			getContext().actionClearRecoveringWrongState();
			getContext().actionClearPendingEvent();
			getContext().actionClearPendingCancel();
			getContext().actionProcessResponseError();
			getContext().setState(new DialogMode(getContext()));
		}
	}

	/**
	 * The connected event needs no action while the reply is awaited.
	 */
	@Override
	public void connected() throws Exception {
	}

	@Override
	public void notificationStatusChanged() throws Exception {
		// A status notification is processed and the transaction timeout rearmed; the state stays,
		// so the reply can still arrive.
		getContext().actionProcessNotificationStatusChanged();
		getContext().actionRearmTimeoutTransaction();
	}

	@Override
	public void timeout() throws Exception {
		// The dead timer is armed before the cancel is sent, and the state stays. Should
		// deadTimerTimeout then arrive, it reports a timeout error and disconnects.
		getContext().actionArmDeadTimer();
		getContext().actionCancel();
	}

	@Override
	public void keepAliveTimeout() throws Exception {
		// Any Throwable from these steps is logged as a warning and the machine still moves to
		// Disconnected, so a failing action cannot leave it waiting here after the connection is
		// lost.
		try {
			getContext().actionClearPendingEvent();
			getContext().actionClearPendingCancel();
			getContext().actionErrorConnectionLost();
			getContext().actionDisconnectConnectionLost();
			getContext().setState(new Disconnected(getContext()));
		} catch (Throwable e) {
			logger.log(Level.WARNING, "Exception", e);
			getContext().setState(new Disconnected(getContext()));
		}
	}

	@Override
	public void deadTimerTimeout() throws Exception {
		getContext().actionClearPendingEvent();
		getContext().actionClearPendingCancel();
		getContext().actionErrorTimeout();
		getContext().actionDisconnect();
		getContext().setState(new Disconnected(getContext()));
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

	/**
	 * Creates this state from a context for SixmlStateFactories; each call returns a new instance
	 * bound to the given context.
	 */
	public static class Factory
	implements SixmlStateFactories.Factory
	{
		@Override
		public AbstractState createState(AbstractContext context) {
			return new WaitOpenReaderDialog(context);
		}
	}

}
