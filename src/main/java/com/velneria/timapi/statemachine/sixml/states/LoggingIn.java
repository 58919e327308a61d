/*
 * Handles events while a login request to the terminal is outstanding, as one state of the SIXml
 * state machine whose conditions and actions are all called on the shared context. Entering arms
 * the busy timeout, and the login response then picks the next state. The order of checks in
 * responseRequest chooses between dialog mode, open, a brand fetch, a system information fetch or
 * plain logged in. Error and wrong-state replies, timeouts and a cancel end in LoggingInFailed. A
 * busy reply goes to a busy retry state when the pending message can be restored, while a
 * disconnect or the dead timer ends in Disconnected.
 */
package com.velneria.timapi.statemachine.sixml.states;

import com.velneria.timapi.statemachine.sixml.AbstractContext;
import com.velneria.timapi.statemachine.sixml.AbstractState;

import java.util.logging.Level;

public class LoggingIn extends DefaultState {

	/**
	 * Fully qualified name of this class, kept as a string constant that matches the package and
	 * class declared here.
	 */
	static final String CLASS_NAME = "com.velneria.timapi.statemachine.sixml.states.LoggingIn";

	public LoggingIn(AbstractContext context) {
		super(context);
	}

	@Override
	public void enterState() throws Exception {
		// The base entry logic runs before this state arms its own timer.
		super.enterState();

		// A pending-login flag is set by responseBusy before the busy retry, so it is seen when
		// this state is entered again; in that case the pending-cancel flag is cleared as well.
		if (getContext().conditionHasPendingLogin()) {
			getContext().actionClearPendingCancel();
			getContext().actionArmTimeoutBusy();
		}

		// The busy timeout is armed on every entry; its expiry arrives as timeout(), which fails
		// the login.
		getContext().actionArmTimeoutBusy();
	}

	@Override
	public void activate() throws Exception {
		// Requests that arrive while the login is outstanding are refused with a
		// request-in-progress error and leave the state unchanged; the same holds for each handler
		// below that only calls actionErrorRequestInProgress.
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
		// A cancel is forwarded first; then the recovering-wrong-state, pending-event and
		// pending-cancel flags are cleared, the cancelled-by-ECR error is reported, and the login
		// ends in LoggingInFailed.
		getContext().actionCancel();
		getContext().actionClearRecoveringWrongState();
		getContext().actionClearPendingEvent();
		getContext().actionClearPendingCancel();
		getContext().actionErrorCancelledByEcr();
		getContext().setState(new LoggingInFailed(getContext()));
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
		// The error response for the outstanding request is sent before the flags are cleared and
		// the connection is dropped.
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
		// A failed connection clears both pending flags and goes straight to ErrorState; no error
		// action is called here, unlike responseError or timeout.
		getContext().actionClearPendingEvent();
		getContext().actionClearPendingCancel();
		getContext().setState(new ErrorState(getContext()));
	}

	@Override
	public void responseRequest() throws Exception {
		// The branches are tried in order and only the first match runs, so dialog mode outranks
		// open, open outranks the brand fetch, and the brand fetch outranks system information.
		// For example, with fetch brands and auto sysinfo both enabled and supported, this goes to
		// LoggingInBrands, whose own responseRequest then starts the system information request.
		try {
			if (getContext().conditionLoginNextDialogMode()) {
				// A failure while processing the login response or notifying completion goes to
				// LoggingInFailedLogout. A failure in a condition check or in setState falls
				// through to the outer catch and ends in LoggingInFailed instead.
				try {
					getContext().actionClearRecoveringWrongState();
					getContext().actionProcessResponseLogin();
					getContext().actionNotifyLoginCompleted();
				} catch (Throwable err) {
					logger.log(Level.WARNING, "Exception", err);
					getContext().setState(new LoggingInFailedLogout(getContext()));
					return;
				}
				getContext().setState(new DialogMode(getContext()));
				return;
			}
			else if (getContext().conditionLoginNextOpen()) {
				try {
					getContext().actionClearRecoveringWrongState();
					getContext().actionProcessResponseLogin();
					getContext().actionNotifyLoginCompleted();
				} catch (Throwable err) {
					logger.log(Level.WARNING, "Exception", err);
					getContext().setState(new LoggingInFailedLogout(getContext()));
					return;
				}
				getContext().setState(new Open(getContext()));
				return;
			}
			else if (getContext().conditionIsEnabledFetchBrands() && !getContext().conditionIsApplicationInformationNotSupported()) {
				try {
					getContext().actionClearRecoveringWrongState();
					getContext().actionProcessResponseLogin();
					getContext().actionApplicationInformation();
				} catch (Throwable err) {
					logger.log(Level.WARNING, "Exception", err);
					getContext().setState(new LoggingInFailedLogout(getContext()));
					return;
				}
				getContext().setState(new LoggingInBrands(getContext()));
				return;
			}
			else if (getContext().conditionIsEnabledAutoSysinfo() && !getContext().conditionIsSystemInformationNotSupported()) {
				try {
					getContext().actionClearRecoveringWrongState();
					getContext().actionProcessResponseLogin();
					getContext().actionSystemInformation();
				} catch (Throwable err) {
					logger.log(Level.WARNING, "Exception", err);
					getContext().setState(new LoggingInFailedLogout(getContext()));
					return;
				}
				getContext().setState(new LoggingInSysinfo(getContext()));
				return;
			}
			else {
				// With no follow-up step the login completes directly. This branch has no inner
				// try, so a failure here ends in LoggingInFailed rather than
				// LoggingInFailedLogout.
				getContext().actionClearRecoveringWrongState();
				getContext().actionProcessResponseLogin();
				getContext().actionNotifyLoginCompleted();
				getContext().setState(new LoggedIn(getContext()));
				return;
			}
		}
		catch (Throwable err) {
			// Catches anything the branches above did not catch themselves, including failures of
			// the condition checks.
			logger.log(Level.WARNING, "Exception", err);
			getContext().setState(new LoggingInFailed(getContext()));
			return;
		}
	}

	@Override
	public void responseError() throws Exception {
		// An error reply to the login clears all three flags, has the context process the error
		// response and ends the login in LoggingInFailed.
		getContext().actionClearRecoveringWrongState();
		getContext().actionClearPendingEvent();
		getContext().actionClearPendingCancel();
		getContext().actionProcessResponseError();
		getContext().setState(new LoggingInFailed(getContext()));
	}

	@Override
	public void responseBusy() throws Exception {
		// The stored login message is restored and the pending-login flag is set, unless another
		// event is already pending. enterState checks that flag when this state is entered again
		// after the busy retry.
		if (!getContext().conditionHasPendingEvent() && getContext().conditionCanRestorePendingMessage()) {
			getContext().actionRestorePendingMessage();
			getContext().actionSetPendingLogin();
			getContext().setState(new BusyRetryLoggingInLoggingIn(getContext()));
			return;
		}
		else if (getContext().conditionHasPendingEvent() && getContext().conditionCanRestorePendingMessage()) {
			// When another event is already pending, the restore step is skipped and only the
			// state changes, so the pending event is not cleared.
			getContext().setState(new BusyRetryLoggingInLoggingIn(getContext()));
			return;
		}
		else {
			// If the message cannot be restored, the busy reply is handled exactly like
			// responseError.
			getContext().actionClearRecoveringWrongState();
			getContext().actionClearPendingEvent();
			getContext().actionClearPendingCancel();
			getContext().actionProcessResponseError();
			getContext().setState(new LoggingInFailed(getContext()));
			return;
		}
	}

	@Override
	public void responseWrongState() throws Exception {
		// As in responseError, the recovering-wrong-state flag is cleared here too.
		getContext().actionClearRecoveringWrongState();
		getContext().actionClearPendingEvent();
		getContext().actionClearPendingCancel();
		getContext().actionProcessResponseError();
		getContext().setState(new LoggingInFailed(getContext()));
	}

	/**
	 * Keep-alive notifications are ignored while logging in; nothing is re-armed.
	 */
	@Override
	public void notificationKeepAlive() throws Exception {
	}

	@Override
	public void notificationStatusChanged() throws Exception {
		// A status change is processed and the transaction timeout is re-armed; the state does not
		// change.
		getContext().actionProcessNotificationStatusChanged();
		getContext().actionRearmTimeoutTransaction();
	}

	@Override
	public void timeout() throws Exception {
		// A busy error is reported when the context is in the busy state, and a timeout error
		// otherwise; both branches clear the same flags and end in LoggingInFailed.
		if (getContext().conditionIsStateBusy()) {
			getContext().actionClearRecoveringWrongState();
			getContext().actionClearPendingEvent();
			getContext().actionClearPendingCancel();
			getContext().actionErrorBusy();
			getContext().setState(new LoggingInFailed(getContext()));
		}
		else {
			getContext().actionClearRecoveringWrongState();
			getContext().actionClearPendingEvent();
			getContext().actionClearPendingCancel();
			getContext().actionErrorTimeout();
			getContext().setState(new LoggingInFailed(getContext()));
		}
	}

	/**
	 * connected, keepAliveTimeout and keepAliveTimer are ignored in this state, whereas
	 * LoggingInBrands treats keepAliveTimeout as a lost connection.
	 */
	@Override
	public void connected() throws Exception {
	}

	@Override
	public void keepAliveTimeout() throws Exception {
	}

	@Override
	public void keepAliveTimer() throws Exception {
	}

	@Override
	public void trxStateBusyToIdle() throws Exception {
		// When the transaction state goes from busy to idle, the login action runs again and the
		// busy timeout is re-armed, without a state change.
		getContext().actionLogin();
		getContext().actionArmTimeoutBusy();
	}

	@Override
	public void deadTimerTimeout() throws Exception {
		// The dead timer ends the session whatever the login's progress: a timeout error is
		// reported, the connection is dropped and the state becomes Disconnected.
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
		 * Creates a fresh LoggingIn bound to the given context, so that code holding a
		 * SixmlStateFactories.Factory can build this state without calling the constructor.
		 */
		public static class Factory implements SixmlStateFactories.Factory {
			@Override
			public AbstractState createState(AbstractContext context) {
				return new LoggingIn(context);
			}
		}
}
