/*
 * Drives the state machine while an eject card request is outstanding and the connection stays
 * open. Entering the state clears any pending event and pending cancel and arms the request
 * timeout. While it waits, the other request events are refused with a request-in-progress error
 * and the state is kept, so only the terminal's reply, a cancel, a timer or a connection event
 * moves it on. A normal or error reply ends in CommandFinishedInOpen. Busy and wrong-state replies
 * may go through BusyRetryOpen or RecoverWrongState when the pending message can be restored.
 * Disconnects and timer expiries lead to Disconnected, and a failed connect leads to ErrorState.
 */
package com.velneria.timapi.statemachine.sixml.states;

import com.velneria.timapi.statemachine.sixml.AbstractContext;
import com.velneria.timapi.statemachine.sixml.AbstractState;

import java.util.logging.Level;

/**
 * Handler for state 'WaitEjectCardOpen'.
 * <p>
 * Implementation for state WaitEjectCardOpen
 * </p>
 */
public class WaitEjectCardOpen extends DefaultState {

	static final String CLASS_NAME = "com.velneria.timapi.statemachine.sixml.states.WaitEjectCardOpen";

	/**
	 * Constructor to create this state. This constructor expects a context,
	 * in which it should live.
	 * 
	 * @param context
	 *          The context.
	 */
	public WaitEjectCardOpen( final AbstractContext context ) {
		// Binds this state to the shared context. Every handler below acts only through
		// getContext(), and this class adds no instance fields of its own.
		super( context );
	}

	/**
	 * The OnEnter Method for this state.
	 * 
	 * @see com.velneria.timapi.statemachine.sixml.AbstractState#enterState()
	 */
	@Override
	public void enterState() throws Exception {
		// The base entry logic runs first, then this state's own entry actions.
		super.enterState();

		// onEnter

		getContext().actionClearPendingEvent();
		// Both the pending event and the pending cancel are reset on entry. Otherwise markers left
		// by an earlier request could make the busy or wrong-state handlers below take their
		// already-pending branch for this request.
		getContext().actionClearPendingCancel();
		// Arms the request timeout. When it expires, timeout() arms the dead timer and sends a
		// cancel. WaitFinishCheckout arms the long request timeout here instead.
		getContext().actionArmTimeoutRequest();
	}

	/**
	 * @see com.velneria.timapi.statemachine.sixml.AbstractState#activate()
	 */
	@Override
	public void activate() throws Exception {
		// A new request made while the eject card request is in flight gets a request-in-progress
		// error. The state does not change, so the outstanding request keeps its timeout and its
		// reply handling. Every handler below that makes only this one call rejects its request
		// the same way.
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
		// When the context reports the state as busy, the cancel ends the command at once. The
		// pending markers are dropped, the ECR gets a cancelled-by-ECR error and a cancel is sent.
		// The machine then returns to CommandFinishedInOpen without waiting for the eject card
		// reply.
		if (getContext().conditionIsStateBusy()) {
			getContext().actionClearPendingEvent();
			getContext().actionClearPendingCancel();
			getContext().actionErrorCancelledByEcr();
			getContext().actionCancel();
			getContext().setState(new CommandFinishedInOpen(getContext()));
		} else {
			// When the state is not busy and an event is already pending, a pending cancel is
			// recorded next to it. With nothing pending, no cancel marker is set.
			if (getContext().conditionHasPendingEvent()) {
				getContext().actionSetPendingCancel();
			}
			// In both of these cases a cancel is sent and the state is kept, so the terminal's
			// reply to the eject card request still decides the next state.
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
		// The error response goes out first. The pending markers are then cleared and the
		// connection is dropped before the machine moves to Disconnected.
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
		// A failed connection only clears the pending markers and switches to ErrorState. Unlike
		// disconnect, it sends no error response and calls no disconnect action.
		getContext().actionClearPendingEvent();
		getContext().actionClearPendingCancel();
		getContext().setState(new ErrorState(getContext()));
	}

	/**
	 * @see com.velneria.timapi.statemachine.sixml.AbstractState#responseRequest()
	 */
	@Override
	public void responseRequest() throws Exception {
		// On the success path the wrong-state recovery flag is cleared first. A later wrong-state
		// reply therefore cannot hit the recovering branch of responseWrongState. The eject card
		// response is then processed and the command finishes in the open state. Pending markers
		// are not cleared here, unlike in responseError.
		getContext().actionClearRecoveringWrongState();
		getContext().actionProcessResponseEjectCard();
		getContext().setState(new CommandFinishedInOpen(getContext()));
	}

	/**
	 * @see com.velneria.timapi.statemachine.sixml.AbstractState#responseError()
	 */
	@Override
	public void responseError() throws Exception {
		// On an error reply the recovery flag and both pending markers are cleared before the
		// error is processed, so the next command starts with none of them set.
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
		// A busy reply is retried only when the pending message can be restored. With no event
		// already pending, the eject card request is then marked pending so BusyRetryOpen resends
		// this request and not some other one.
		if (!getContext().conditionHasPendingEvent() && getContext().conditionCanRestorePendingMessage()) {
			getContext().actionRestorePendingMessage();
			getContext().actionSetPendingEjectCard();
			getContext().setState(new BusyRetryOpen(getContext()));
		} else {
			// An event is already pending, so it is left as it is and only the state changes to
			// BusyRetryOpen.
			if (getContext().conditionCanRestorePendingMessage()) {
				getContext().setState(new BusyRetryOpen(getContext()));
			} else {
				// Nothing can be restored, so the busy reply is treated as a final error, with the
				// same cleanup and end state as responseError.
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
		// The branches are checked in order. If recovering and restorable, the command ends with
		// an error, so repeated wrong-state replies cannot loop. If an event is pending and
		// restorable, the machine goes to RecoverWrongState with that event. If restorable only,
		// eject card is marked pending first. Otherwise the command fails. For example, a first
		// wrong-state reply with the flag clear, no event pending and a restorable message takes
		// the third branch.
		if (getContext().conditionIsRecoveringWrongState() && getContext().conditionCanRestorePendingMessage()) {
			getContext().actionClearPendingEvent();
			getContext().actionClearPendingCancel();
			getContext().actionClearRecoveringWrongState();
			getContext().actionProcessResponseError();
			getContext().setState(new CommandFinishedInOpen(getContext()));
		} else {
			if (getContext().conditionHasPendingEvent() && getContext().conditionCanRestorePendingMessage()) {
				// The existing pending event is kept, so eject card is not marked pending over it.
				getContext().setState(new RecoverWrongState(getContext()));
			} else {
				if (getContext().conditionCanRestorePendingMessage()) {
					// Eject card becomes the pending event, so RecoverWrongState finds this
					// request as the pending one.
					getContext().actionSetPendingEjectCard();
					getContext().setState(new RecoverWrongState(getContext()));
				} else {
					// Nothing can be restored, so the command fails exactly as it does on an error
					// reply.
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
		// A status notification is processed and the transaction timeout is re-armed. The state
		// stays the same, so the eject card reply is still awaited.
		getContext().actionProcessNotificationStatusChanged();
		getContext().actionRearmTimeoutTransaction();
	}

	/**
	 * @see com.velneria.timapi.statemachine.sixml.AbstractState#timeout()
	 */
	@Override
	public void timeout() throws Exception {
		// The dead timer is armed before the cancel goes out, and the state is kept. If no reply
		// arrives before the dead timer expires, deadTimerTimeout reports a timeout and
		// disconnects.
		getContext().actionArmDeadTimer();
		getContext().actionCancel();
	}

	/**
	 * @see com.velneria.timapi.statemachine.sixml.AbstractState#keepAliveTimeout()
	 */
	@Override
	public void keepAliveTimeout() throws Exception {
		// The connection-loss cleanup runs inside a catch of Throwable. Any failure in these
		// actions still leaves the machine in Disconnected.
		try {
			getContext().actionClearPendingEvent();
			getContext().actionClearPendingCancel();
			getContext().actionErrorConnectionLost();
			getContext().actionDisconnectConnectionLost();
			getContext().setState(new Disconnected(getContext()));
		} catch (Throwable e) {
			// The failure is only logged. The move to Disconnected is repeated here because the
			// one in the try block may not have been reached.
			logger.log(Level.WARNING, "Exception", e);
			getContext().setState(new Disconnected(getContext()));
		}
	}

	/**
	 * @see com.velneria.timapi.statemachine.sixml.AbstractState#deadTimerTimeout()
	 */
	@Override
	public void deadTimerTimeout() throws Exception {
		// Dead timer expiry is final for this request. The markers are cleared, a timeout error is
		// reported, the connection is dropped and Disconnected is entered.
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
		// A second eject card request is refused as well; it neither replaces nor restarts the one
		// in flight.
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
		getContext().actionErrorRequestInProgress();
	}

	/**
	 * @see com.velneria.timapi.statemachine.sixml.AbstractState#finishCheckout()
	 */
	@Override
	public void finishCheckout() throws Exception {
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
		 * Each call returns a new instance bound to the given context, the same as the direct
		 * constructor calls used in the transitions above.
		 */
		public AbstractState createState( final AbstractContext context ) {
			return new WaitEjectCardOpen( context );
		}
	}
}
