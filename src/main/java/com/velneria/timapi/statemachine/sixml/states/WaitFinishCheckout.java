/*
 * Drives the state machine while a finish checkout request waits for the terminal's reply and the
 * connection stays open. On entry any pending event and pending cancel are cleared and the long
 * request timeout is armed. Incoming requests, including a further finish checkout, are refused
 * with a request-in-progress error and the state is left as it is. The reply decides what follows.
 * A response or error finishes in CommandFinishedInOpen. Busy or wrong-state replies retry through
 * BusyRetryOpen or RecoverWrongState when the pending message is restorable. Timer and connection
 * events end in Disconnected, or in ErrorState when connecting failed.
 */
package com.velneria.timapi.statemachine.sixml.states;

import com.velneria.timapi.statemachine.sixml.AbstractContext;
import com.velneria.timapi.statemachine.sixml.AbstractState;

import java.util.logging.Level;

/**
 * Handler for state 'WaitFinishCheckout'.
 * <p>
 * Implementation for state WaitFinishCheckout
 * </p>
 */
public class WaitFinishCheckout extends DefaultState {

	static final String CLASS_NAME = "com.velneria.timapi.statemachine.sixml.states.WaitFinishCheckout";

	/**
	 * Constructor to create this state. This constructor expects a context,
	 * in which it should live.
	 * 
	 * @param context
	 *          The context.
	 */
	public WaitFinishCheckout( final AbstractContext context ) {
		// Attaches this state to the shared context. All handlers below read and change state only
		// through getContext().
		super( context );
	}

	/**
	 * The OnEnter Method for this state.
	 * 
	 * @see com.velneria.timapi.statemachine.sixml.AbstractState#enterState()
	 */
	@Override
	public void enterState() throws Exception {
		// Runs the inherited entry logic before the entry actions of this state.
		super.enterState();

		// onEnter

		getContext().actionClearPendingEvent();
		// Clearing both markers here stops an earlier request's pending event or cancel from
		// steering the busy and wrong-state branches below.
		getContext().actionClearPendingCancel();
		// Arms the long request timeout rather than the plain request timeout used in
		// WaitEjectCardOpen. Its expiry is handled by timeout().
		getContext().actionArmTimeoutLongRequest();
	}

	/**
	 * @see com.velneria.timapi.statemachine.sixml.AbstractState#activate()
	 */
	@Override
	public void activate() throws Exception {
		// Refuses the new request with a request-in-progress error. The finish checkout request
		// stays outstanding with the same timeout. Every other handler here that makes only this
		// one call behaves the same way.
		getContext().actionErrorRequestInProgress();
	}

	/**
	 * @see com.velneria.timapi.statemachine.sixml.AbstractState#applicationInformation()
	 */
	@Override
	public void applicationInformation() throws Exception {
		getContext().actionErrorRequestInProgress();
	}

	/**
	 * @see com.velneria.timapi.statemachine.sixml.AbstractState#balance()
	 */
	@Override
	public void balance() throws Exception {
		getContext().actionErrorRequestInProgress();
	}

	/**
	 * @see com.velneria.timapi.statemachine.sixml.AbstractState#cancel()
	 */
	@Override
	public void cancel() throws Exception {
		// When the context reports the state as busy, the cancel completes immediately. The
		// markers are cleared, the ECR is told the command was cancelled, a cancel is sent, and
		// the machine goes to CommandFinishedInOpen.
		if (getContext().conditionIsStateBusy()) {
			getContext().actionClearPendingEvent();
			getContext().actionClearPendingCancel();
			getContext().actionErrorCancelledByEcr();
			getContext().actionCancel();
			getContext().setState(new CommandFinishedInOpen(getContext()));
		} else {
			// When the state is not busy, a pending cancel is recorded only if an event is already
			// pending.
			if (getContext().conditionHasPendingEvent()) {
				getContext().actionSetPendingCancel();
			}
			// A cancel is sent either way and the state does not change, so the terminal's reply
			// still drives the next transition.
			getContext().actionCancel();
		}
	}

	/**
	 * @see com.velneria.timapi.statemachine.sixml.AbstractState#changeSettings()
	 */
	@Override
	public void changeSettings() throws Exception {
		getContext().actionErrorRequestInProgress();
	}

	/**
	 * @see com.velneria.timapi.statemachine.sixml.AbstractState#commit()
	 */
	@Override
	public void commit() throws Exception {
		getContext().actionErrorRequestInProgress();
	}

	/**
	 * @see com.velneria.timapi.statemachine.sixml.AbstractState#connect()
	 */
	@Override
	public void connect() throws Exception {
		getContext().actionErrorRequestInProgress();
	}

	/**
	 * @see com.velneria.timapi.statemachine.sixml.AbstractState#counterRequest()
	 */
	@Override
	public void counterRequest() throws Exception {
		getContext().actionErrorRequestInProgress();
	}

	/**
	 * @see com.velneria.timapi.statemachine.sixml.AbstractState#deactivate()
	 */
	@Override
	public void deactivate() throws Exception {
		getContext().actionErrorRequestInProgress();
	}

	/**
	 * @see com.velneria.timapi.statemachine.sixml.AbstractState#disconnect()
	 */
	@Override
	public void disconnect() throws Exception {
		// The error response is sent before the markers are cleared and the connection is dropped.
		// The machine then enters Disconnected.
		getContext().actionSendErrorResponseDisconnect();
		getContext().actionClearPendingEvent();
		getContext().actionClearPendingCancel();
		getContext().actionDisconnect();
		getContext().setState(new Disconnected(getContext()));
	}

	/**
	 * @see com.velneria.timapi.statemachine.sixml.AbstractState#dccRates()
	 */
	@Override
	public void dccRates() throws Exception {
		getContext().actionErrorRequestInProgress();
	}

	/**
	 * @see com.velneria.timapi.statemachine.sixml.AbstractState#hardwareInformation()
	 */
	@Override
	public void hardwareInformation() throws Exception {
		getContext().actionErrorRequestInProgress();
	}

	/**
	 * @see com.velneria.timapi.statemachine.sixml.AbstractState#initTransaction()
	 */
	@Override
	public void initTransaction() throws Exception {
		getContext().actionErrorRequestInProgress();
	}

	/**
	 * @see com.velneria.timapi.statemachine.sixml.AbstractState#initTransactionWithDialog()
	 */
	@Override
	public void initTransactionWithDialog() throws Exception {
		getContext().actionErrorRequestInProgress();
	}

	/**
	 * @see com.velneria.timapi.statemachine.sixml.AbstractState#clientIdentification()
	 */
	@Override
	public void clientIdentification() throws Exception {
		getContext().actionErrorRequestInProgress();
	}

	/**
	 * @see com.velneria.timapi.statemachine.sixml.AbstractState#login()
	 */
	@Override
	public void login() throws Exception {
		getContext().actionErrorRequestInProgress();
	}

	/**
	 * @see com.velneria.timapi.statemachine.sixml.AbstractState#logout()
	 */
	@Override
	public void logout() throws Exception {
		getContext().actionErrorRequestInProgress();
	}

	/**
	 * @see com.velneria.timapi.statemachine.sixml.AbstractState#reboot()
	 */
	@Override
	public void reboot() throws Exception {
		getContext().actionErrorRequestInProgress();
	}

	/**
	 * @see com.velneria.timapi.statemachine.sixml.AbstractState#reconciliation()
	 */
	@Override
	public void reconciliation() throws Exception {
		getContext().actionErrorRequestInProgress();
	}

	/**
	 * @see com.velneria.timapi.statemachine.sixml.AbstractState#receiptRequest()
	 */
	@Override
	public void receiptRequest() throws Exception {
		getContext().actionErrorRequestInProgress();
	}

	/**
	 * @see com.velneria.timapi.statemachine.sixml.AbstractState#reconfig()
	 */
	@Override
	public void reconfig() throws Exception {
		getContext().actionErrorRequestInProgress();
	}

	/**
	 * @see com.velneria.timapi.statemachine.sixml.AbstractState#rollback()
	 */
	@Override
	public void rollback() throws Exception {
		getContext().actionErrorRequestInProgress();
	}

	/**
	 * @see com.velneria.timapi.statemachine.sixml.AbstractState#softwareUpdate()
	 */
	@Override
	public void softwareUpdate() throws Exception {
		getContext().actionErrorRequestInProgress();
	}

	/**
	 * @see com.velneria.timapi.statemachine.sixml.AbstractState#systemInformation()
	 */
	@Override
	public void systemInformation() throws Exception {
		getContext().actionErrorRequestInProgress();
	}

	/**
	 * @see com.velneria.timapi.statemachine.sixml.AbstractState#transaction()
	 */
	@Override
	public void transaction() throws Exception {
		getContext().actionErrorRequestInProgress();
	}

	/**
	 * @see com.velneria.timapi.statemachine.sixml.AbstractState#transactionInfoRequest()
	 */
	@Override
	public void transactionInfoRequest() throws Exception {
		getContext().actionErrorRequestInProgress();
	}

	/**
	 * Internal Event when the endpoint connection failed.
	 * 
	 * @see com.velneria.timapi.statemachine.sixml.states.DefaultState#connectFailed()
	 */
	@Override
	public void connectFailed() throws Exception {
		// Clears the markers and goes to ErrorState without sending an error response or calling a
		// disconnect action.
		getContext().actionClearPendingEvent();
		getContext().actionClearPendingCancel();
		getContext().setState(new ErrorState(getContext()));
	}

	/**
	 * @see com.velneria.timapi.statemachine.sixml.AbstractState#responseRequest()
	 */
	@Override
	public void responseRequest() throws Exception {
		// The wrong-state recovery flag is cleared before the finish checkout response is
		// processed. A later wrong-state reply then starts a new recovery instead of failing. The
		// pending markers are left unchanged on this path.
		getContext().actionClearRecoveringWrongState();
		getContext().actionProcessResponseFinishCheckout();
		getContext().setState(new CommandFinishedInOpen(getContext()));
	}

	/**
	 * @see com.velneria.timapi.statemachine.sixml.AbstractState#responseError()
	 */
	@Override
	public void responseError() throws Exception {
		// Clears the recovery flag and both markers, then processes the error reply and finishes
		// in the open state.
		getContext().actionClearRecoveringWrongState();
		getContext().actionClearPendingEvent();
		getContext().actionClearPendingCancel();
		getContext().actionProcessResponseError();
		getContext().setState(new CommandFinishedInOpen(getContext()));
	}

	/**
	 * @see com.velneria.timapi.statemachine.sixml.AbstractState#responseBusy()
	 */
	@Override
	public void responseBusy() throws Exception {
		// A busy reply is retried only if the pending message can be restored. With no event
		// pending, the message is restored and finish checkout is marked pending, so BusyRetryOpen
		// retries this request.
		if (!getContext().conditionHasPendingEvent() && getContext().conditionCanRestorePendingMessage()) {
			// Restoring comes before setting the pending marker, in the same order as in
			// WaitEjectCardOpen.
			getContext().actionRestorePendingMessage();
			getContext().actionSetPendingFinishCheckout();
			getContext().setState(new BusyRetryOpen(getContext()));
		} else {
			// An event is already pending, so it is left in place and the state moves to
			// BusyRetryOpen unchanged.
			if (getContext().conditionCanRestorePendingMessage()) {
				getContext().setState(new BusyRetryOpen(getContext()));
			} else {
				// The message cannot be restored, so the busy reply ends the command as an error,
				// with the same cleanup as responseError.
				getContext().actionClearRecoveringWrongState();
				getContext().actionClearPendingEvent();
				getContext().actionClearPendingCancel();
				getContext().actionProcessResponseError();
				getContext().setState(new CommandFinishedInOpen(getContext()));
			}
		}
	}

	/**
	 * @see com.velneria.timapi.statemachine.sixml.AbstractState#responseWrongState()
	 */
	@Override
	public void responseWrongState() throws Exception {
		// A wrong-state reply while already recovering and restorable ends the command with an
		// error instead of recovering again. Tracing the cases: recovering with a restorable
		// message fails here; not recovering with a pending event goes to RecoverWrongState; not
		// recovering with no pending event first marks finish checkout pending; an unrestorable
		// message always fails.
		if (getContext().conditionIsRecoveringWrongState() && getContext().conditionCanRestorePendingMessage()) {
			getContext().actionClearPendingEvent();
			getContext().actionClearPendingCancel();
			getContext().actionClearRecoveringWrongState();
			getContext().actionProcessResponseError();
			getContext().setState(new CommandFinishedInOpen(getContext()));
		} else {
			if (getContext().conditionHasPendingEvent() && getContext().conditionCanRestorePendingMessage()) {
				// The already pending event is carried into RecoverWrongState without being
				// overwritten.
				getContext().setState(new RecoverWrongState(getContext()));
			} else {
				if (getContext().conditionCanRestorePendingMessage()) {
					// Finish checkout is marked as the pending event before recovery starts.
					getContext().actionSetPendingFinishCheckout();
					getContext().setState(new RecoverWrongState(getContext()));
				} else {
					// Nothing to restore, so the error is processed and the command finishes in
					// the open state.
					getContext().actionClearRecoveringWrongState();
					getContext().actionClearPendingEvent();
					getContext().actionClearPendingCancel();
					getContext().actionProcessResponseError();
					getContext().setState(new CommandFinishedInOpen(getContext()));
				}
			}
		}
	}

	/**
	 * @see com.velneria.timapi.statemachine.sixml.AbstractState#notificationStatusChanged()
	 */
	@Override
	public void notificationStatusChanged() throws Exception {
		// Processes the status notification and re-arms the transaction timeout, staying in this
		// state.
		getContext().actionProcessNotificationStatusChanged();
		getContext().actionRearmTimeoutTransaction();
	}

	/**
	 * @see com.velneria.timapi.statemachine.sixml.AbstractState#timeout()
	 */
	@Override
	public void timeout() throws Exception {
		// Arms the dead timer, then sends a cancel while keeping the state. If the dead timer
		// expires before a reply arrives, deadTimerTimeout disconnects.
		getContext().actionArmDeadTimer();
		getContext().actionCancel();
	}

	/**
	 * @see com.velneria.timapi.statemachine.sixml.AbstractState#keepAliveTimeout()
	 */
	@Override
	public void keepAliveTimeout() throws Exception {
		// Throwable is caught so that a failing cleanup action cannot keep the machine out of
		// Disconnected.
		try {
			getContext().actionClearPendingEvent();
			getContext().actionClearPendingCancel();
			getContext().actionErrorConnectionLost();
			getContext().actionDisconnectConnectionLost();
			getContext().setState(new Disconnected(getContext()));
		} catch (Throwable e) {
			// Logs the failure, then makes sure Disconnected is entered even if the try block
			// stopped early.
			logger.log(Level.WARNING, "Exception", e);
			getContext().setState(new Disconnected(getContext()));
		}
	}

	/**
	 * @see com.velneria.timapi.statemachine.sixml.AbstractState#deadTimerTimeout()
	 */
	@Override
	public void deadTimerTimeout() throws Exception {
		// The markers are cleared, a timeout error is reported, the connection is dropped, and
		// Disconnected is entered.
		getContext().actionClearPendingEvent();
		getContext().actionClearPendingCancel();
		getContext().actionErrorTimeout();
		getContext().actionDisconnect();
		getContext().setState(new Disconnected(getContext()));
	}

	/**
	 * @see com.velneria.timapi.statemachine.sixml.AbstractState#closeReader()
	 */
	@Override
	public void closeReader() throws Exception {
		getContext().actionErrorRequestInProgress();
	}

	/**
	 * @see com.velneria.timapi.statemachine.sixml.AbstractState#openReader()
	 */
	@Override
	public void openReader() throws Exception {
		getContext().actionErrorRequestInProgress();
	}

	/**
	 * @see com.velneria.timapi.statemachine.sixml.AbstractState#ejectCard()
	 */
	@Override
	public void ejectCard() throws Exception {
		getContext().actionErrorRequestInProgress();
	}

	/**
	 * @see com.velneria.timapi.statemachine.sixml.AbstractState#openMaintenanceWindow()
	 */
	@Override
	public void openMaintenanceWindow() throws Exception {
		getContext().actionErrorRequestInProgress();
	}

	/**
	 * @see com.velneria.timapi.statemachine.sixml.AbstractState#closeMaintenanceWindow()
	 */
	@Override
	public void closeMaintenanceWindow() throws Exception {
		getContext().actionErrorRequestInProgress();
	}

	/**
	 * @see com.velneria.timapi.statemachine.sixml.AbstractState#activateServiceMenu()
	 */
	@Override
	public void activateServiceMenu() throws Exception {
		getContext().actionErrorRequestInProgress();
	}

	/**
	 * @see com.velneria.timapi.statemachine.sixml.AbstractState#balanceInquiry()
	 */
	@Override
	public void balanceInquiry() throws Exception {
		getContext().actionErrorRequestInProgress();
	}

	/**
	 * @see com.velneria.timapi.statemachine.sixml.AbstractState#openDialogMode()
	 */
	@Override
	public void openDialogMode() throws Exception {
		getContext().actionErrorRequestInProgress();
	}

	/**
	 * @see com.velneria.timapi.statemachine.sixml.AbstractState#closeDialogMode()
	 */
	@Override
	public void closeDialogMode() throws Exception {
		getContext().actionErrorRequestInProgress();
	}

	/**
	 * @see com.velneria.timapi.statemachine.sixml.AbstractState#showSignatureCapture()
	 */
	@Override
	public void showSignatureCapture() throws Exception {
		getContext().actionErrorRequestInProgress();
	}

	/**
	 * @see com.velneria.timapi.statemachine.sixml.AbstractState#showDialog()
	 */
	@Override
	public void showDialog() throws Exception {
		getContext().actionErrorRequestInProgress();
	}

	/**
	 * @see com.velneria.timapi.statemachine.sixml.AbstractState#sendCardCommand()
	 */
	@Override
	public void sendCardCommand() throws Exception {
		getContext().actionErrorRequestInProgress();
	}

	/**
	 * @see com.velneria.timapi.statemachine.sixml.AbstractState#printOnTerminal()
	 */
	@Override
	public void printOnTerminal() throws Exception {
		getContext().actionErrorRequestInProgress();
	}

	/**
	 * @see com.velneria.timapi.statemachine.sixml.AbstractState#loyaltyData()
	 */
	@Override
	public void loyaltyData() throws Exception {
		getContext().actionErrorRequestInProgress();
	}

	/**
	 * @see com.velneria.timapi.statemachine.sixml.AbstractState#startCheckout()
	 */
	@Override
	public void startCheckout() throws Exception {
		// Starting a new checkout is refused while this finish checkout is outstanding.
		getContext().actionErrorRequestInProgress();
	}

	/**
	 * @see com.velneria.timapi.statemachine.sixml.AbstractState#finishCheckout()
	 */
	@Override
	public void finishCheckout() throws Exception {
		// A repeated finish checkout is refused; the request already sent stays the one awaited.
		getContext().actionErrorRequestInProgress();
	}

	/**
	 * @see com.velneria.timapi.statemachine.sixml.AbstractState#provideLoyaltyBasket()
	 */
	@Override
	public void provideLoyaltyBasket() throws Exception {
		getContext().actionErrorRequestInProgress();
	}

	/**
	 * @see com.velneria.timapi.statemachine.sixml.AbstractState#provideVasResult()
	 */
	@Override
	public void provideVasResult() throws Exception {
		getContext().actionErrorRequestInProgress();
	}

	/**
	 * @see com.velneria.timapi.statemachine.sixml.AbstractState#mobileTopupIssuerInfo()
	 */
	@Override
	public void mobileTopupIssuerInfo() throws Exception {
		getContext().actionErrorRequestInProgress();
	}

	/**
	 * @see com.velneria.timapi.statemachine.sixml.AbstractState#mobileTopup()
	 */
	@Override
	public void mobileTopup() throws Exception {
		getContext().actionErrorRequestInProgress();
	}

	/**
	 * @see com.velneria.timapi.statemachine.sixml.AbstractState#ageCheck()
	 */
	@Override
	public void ageCheck() throws Exception {
		getContext().actionErrorRequestInProgress();
	}

	/**
	 * @see com.velneria.timapi.statemachine.sixml.AbstractState#deviceMaintenance()
	 */
	@Override
	public void deviceMaintenance() throws Exception {
		getContext().actionErrorRequestInProgress();
	}

	/**
	 * @see com.velneria.timapi.statemachine.sixml.AbstractState#connected()
	 */
	@Override
	public void connected() throws Exception {
		/* try to ignore */
	}

	/**
	 * The factory to create this state.
	 */
	public static class Factory implements SixmlStateFactories.Factory {
		/**
		 * Returns a fresh WaitFinishCheckout bound to the supplied context on every call.
		 */
		public AbstractState createState( final AbstractContext context ) {
			return new WaitFinishCheckout( context );
		}
	}
}
