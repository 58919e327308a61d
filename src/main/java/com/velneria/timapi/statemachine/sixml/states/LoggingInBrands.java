/*
 * Handles events while an application information request, sent to fetch brands, is outstanding
 * during login; it is one state of the SIXml state machine driven through the shared context.
 * LoggingIn enters it after processing the login response. A successful reply is processed and
 * then either a system information request is sent, moving to LoggingInSysinfo, or login
 * completion is notified, moving to LoggedIn. Error, wrong-state and timeout events fall back to
 * the system information step when it is enabled and supported, and otherwise end in
 * LoggingInFailedLogout.
 */
package com.velneria.timapi.statemachine.sixml.states;

import com.velneria.timapi.statemachine.sixml.AbstractContext;
import com.velneria.timapi.statemachine.sixml.AbstractState;

import java.util.logging.Level;

public class LoggingInBrands extends DefaultState {

	static final String CLASS_NAME = "com.velneria.timapi.statemachine.sixml.states.LoggingInBrands";

	public LoggingInBrands(AbstractContext context) {
		super(context);
	}

	@Override
	public void enterState() throws Exception {
		// The base entry logic runs, then the busy timeout is armed; its expiry arrives as
		// timeout().
		super.enterState();
		getContext().actionArmTimeoutBusy();
	}

	@Override
	public void activate() throws Exception {
		// Requests arriving during the brand fetch are refused with a request-in-progress error
		// and leave the state unchanged, as in each handler below that only calls
		// actionErrorRequestInProgress.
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
		// Four cases are checked in order: busy, pending event, sleeping terminal with wakeup
		// support, and otherwise. When busy, the pending flags are cleared and the
		// cancelled-by-ECR error is reported before the cancel is sent, and the state moves to
		// LoggedIn.
		if (getContext().conditionIsStateBusy()) {
			getContext().actionClearPendingEvent();
			getContext().actionClearPendingCancel();
			getContext().actionErrorCancelledByEcr();
			getContext().actionCancel();
			getContext().setState(new LoggedIn(getContext()));
		}
		else if (getContext().conditionHasPendingEvent()) {
			getContext().actionSetPendingCancel();
			getContext().actionCancel();
		}
		else if (getContext().conditionSupportedWakeup() && getContext().conditionIsSleeping()) {
			getContext().actionSetPendingCancel();
			getContext().setState(new WakeupLoggedIn(getContext()));
		}
		else {
			// In every other case the cancel is sent and the state stays.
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
		// A failed connection clears both pending flags and goes to ErrorState without calling any
		// error action.
		getContext().actionClearPendingEvent();
		getContext().actionClearPendingCancel();
		getContext().setState(new ErrorState(getContext()));
	}

	@Override
	public void responseRequest() throws Exception {
		// Unlike LoggingIn, both the inner and the outer catch go to LoggingInFailedLogout, so
		// every failure here, including one in a condition check, takes that path.
		try {
			// The system information step runs only when auto sysinfo is enabled and system
			// information is not marked unsupported.
			if (getContext().conditionIsEnabledAutoSysinfo() && !getContext().conditionIsSystemInformationNotSupported()) {
				try {
					getContext().actionClearRecoveringWrongState();
					getContext().actionProcessResponseApplicationInformation();
					getContext().actionSystemInformation();
				} catch (Throwable err) {
					logger.log(Level.WARNING, "Exception", err);
					getContext().setState(new LoggingInFailedLogout(getContext()));
					return;
				}
				getContext().setState(new LoggingInSysinfo(getContext()));
			}
			else {
				// Without the system information step, login completion is notified once the
				// application information response has been processed.
				getContext().actionClearRecoveringWrongState();
				getContext().actionProcessResponseApplicationInformation();
				getContext().actionNotifyLoginCompleted();
				getContext().setState(new LoggedIn(getContext()));
			}
		}
		catch (Throwable err) {
			logger.log(Level.WARNING, "Exception", err);
			getContext().setState(new LoggingInFailedLogout(getContext()));
		}
	}

	@Override
	public void responseError() throws Exception {
		// An error reply does not fail the login when system information is enabled and supported:
		// that request is sent next, and the error response itself is not processed on this path.
		if (getContext().conditionIsEnabledAutoSysinfo() && !getContext().conditionIsSystemInformationNotSupported()) {
			try {
				getContext().actionClearRecoveringWrongState();
				getContext().actionSystemInformation();
			} catch (Throwable err) {
				logger.log(Level.WARNING, "Exception", err);
				getContext().setState(new LoggingInFailedLogout(getContext()));
				return;
			}
			getContext().setState(new LoggingInSysinfo(getContext()));
		}
		else {
			// Otherwise the error response is processed and the state becomes
			// LoggingInFailedLogout.
			getContext().actionClearRecoveringWrongState();
			getContext().actionClearPendingEvent();
			getContext().actionClearPendingCancel();
			getContext().actionProcessResponseError();
			getContext().setState(new LoggingInFailedLogout(getContext()));
		}
	}

	@Override
	public void responseBusy() throws Exception {
		// The stored application information request is restored and marked as pending for the
		// busy retry state, unless another event is already pending.
		if (!getContext().conditionHasPendingEvent() && getContext().conditionCanRestorePendingMessage()) {
			getContext().actionRestorePendingMessage();
			getContext().actionSetPendingApplicationInformation();
			getContext().setState(new BusyRetryLoggingInAppinfo(getContext()));
			return;
		}
		else if (getContext().conditionHasPendingEvent() && getContext().conditionCanRestorePendingMessage()) {
			// When another event is already pending, the restore step is skipped and only the
			// state changes.
			getContext().setState(new BusyRetryLoggingInAppinfo(getContext()));
			return;

		} else {
			// Unlike LoggingIn, a busy reply that cannot be retried is not fatal here: the error
			// is processed, login completion is still notified and the state becomes LoggedIn,
			// with no system information step.
			getContext().actionClearRecoveringWrongState();
			getContext().actionClearPendingEvent();
			getContext().actionClearPendingCancel();
			getContext().actionProcessResponseError();
			getContext().actionNotifyLoginCompleted();
			getContext().setState(new LoggedIn(getContext()));
			return;
		}
	}

	@Override
	public void responseWrongState() throws Exception {
		// Handled like responseError: the system information step runs when it is enabled and
		// supported; otherwise the error is processed and the state becomes LoggingInFailedLogout.
		if (getContext().conditionIsEnabledAutoSysinfo() && !getContext().conditionIsSystemInformationNotSupported()) {
			try {
				getContext().actionClearRecoveringWrongState();
				getContext().actionSystemInformation();
			} catch (Throwable err) {
				logger.log(Level.WARNING, "Exception", err);
				getContext().setState(new LoggingInFailedLogout(getContext()));
				return;
			}
			getContext().setState(new LoggingInSysinfo(getContext()));
		}
		else {
			getContext().actionClearRecoveringWrongState();
			getContext().actionClearPendingEvent();
			getContext().actionClearPendingCancel();
			getContext().actionProcessResponseError();
			getContext().setState(new LoggingInFailedLogout(getContext()));
		}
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
		// An expired busy timeout is treated like an error reply. There is no busy-versus-timeout
		// split as in LoggingIn, and on the fallback path the context processes an error response
		// instead of reporting a timeout.
		if (getContext().conditionIsEnabledAutoSysinfo() && !getContext().conditionIsSystemInformationNotSupported()) {
			try {
				getContext().actionClearRecoveringWrongState();
				getContext().actionSystemInformation();
			} catch (Throwable err) {
				logger.log(Level.WARNING, "Exception", err);
				getContext().setState(new LoggingInFailedLogout(getContext()));
				return;
			}
			getContext().setState(new LoggingInSysinfo(getContext()));
		}
		else {
			getContext().actionClearRecoveringWrongState();
			getContext().actionClearPendingEvent();
			getContext().actionClearPendingCancel();
			getContext().actionProcessResponseError();
			getContext().setState(new LoggingInFailedLogout(getContext()));
		}
	}

	/**
	 * Connection notifications are ignored in this state.
	 */
	@Override
	public void connected() throws Exception {
	}

	@Override
	public void keepAliveTimeout() throws Exception {
		// A missed keep-alive is treated as a lost connection. The catch logs the failure and
		// still moves to Disconnected when any of these actions throws.
		try {
			getContext().actionClearPendingEvent();
			getContext().actionClearPendingCancel();
			getContext().actionErrorConnectionLost();
			getContext().actionDisconnectConnectionLost();
			getContext().setState(new Disconnected(getContext()));
		} catch (Throwable err) {
			logger.log(Level.WARNING, "Exception", err);
			getContext().setState(new Disconnected(getContext()));
		}
	}

	@Override
	public void deadTimerTimeout() throws Exception {
		// The dead timer ends the session: a timeout error is reported, the connection is dropped
		// and the state becomes Disconnected.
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
		 * Creates a fresh LoggingInBrands bound to the given context, so that code holding a
		 * SixmlStateFactories.Factory can build this state without calling the constructor.
		 */
		public static class Factory implements SixmlStateFactories.Factory {
			@Override
			public AbstractState createState(AbstractContext context) {
				return new LoggingInBrands(context);
			}
		}
}
