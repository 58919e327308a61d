/*
 * Waits for the system information reply during login, with the busy timeout armed on entry.
 * Meanwhile most requests are refused with a request-in-progress error, while cancel, disconnect,
 * connection failures and timers are acted on. A reply, an error reply, a wrong-state reply and a
 * timeout each complete the login and pick the next state in one order: activation when
 * auto-activate is on and no event is pending, then dialog mode, then open, else LoggedIn. A
 * failure inside an inner try leads to LoggingInFailedLogout; other failures are logged and end in
 * LoggedIn.
 */
package com.velneria.timapi.statemachine.sixml.states;

import com.velneria.timapi.statemachine.sixml.AbstractContext;
import com.velneria.timapi.statemachine.sixml.AbstractState;

import java.util.logging.Level;

public class LoggingInSysinfo extends DefaultState
{
	static final String CLASS_NAME		= "com.velneria.timapi.statemachine.sixml.states.LoggingInSysinfo";
	
	/**
	 * Lets the state factories build this state for a given context; each call returns a new
	 * instance.
	 */
	public static class Factory implements SixmlStateFactories.Factory {
		public AbstractState createState(AbstractContext context) {
			return new LoggingInSysinfo(context);
		}
	}
	
	/**
	* Constructor initialize the super class
	* @param context the context to be stored in the class
	*/
	public LoggingInSysinfo(AbstractContext context)
	{
		super(context);
	}

	@Override
	public void enterState() throws Exception
	{
		// Base-class entry runs before the busy timeout is armed; entry itself does not change
		// state.
		super.enterState();
					
		this.getContext().actionArmTimeoutBusy();
	}

	/**
	 * A connected event is ignored here rather than passed on to DefaultState.
	 */
	@Override
	public void connected() throws Exception
	{
		/* no-op */
	}

	/**
	 * Requests overridden this way are refused with a request-in-progress error and the state is
	 * left unchanged.
	 */
	@Override
	public void activate() throws Exception
	{
		this.getContext().actionErrorRequestInProgress();
	}

	@Override
	public void applicationInformation() throws Exception
	{
		this.getContext().actionErrorRequestInProgress();
	}

	@Override
	public void balance() throws Exception
	{
		this.getContext().actionErrorRequestInProgress();
	}

	/**
	 * Cancel is resolved in this order. If the busy condition holds, pending work is cleared, the
	 * actionErrorCancelledByEcr error is raised, the cancel is sent and the state becomes
	 * LoggedIn. Otherwise, with an event pending, the cancel is marked pending and sent, staying
	 * here. Otherwise, if wakeup is supported and the sleeping condition holds, the cancel is only
	 * marked pending and WakeupLoggedIn is entered. In every remaining case the cancel is simply
	 * sent.
	 */
	@Override
	public void cancel() throws Exception
	{
		if(this.getContext().conditionIsStateBusy()) {
			this.getContext().actionClearPendingEvent();
			this.getContext().actionClearPendingCancel();
			this.getContext().actionErrorCancelledByEcr();
			// Clearing comes before actionCancel, so no pending cancel or event is left once the
			// state becomes LoggedIn.
			this.getContext().actionCancel();
			this.getContext().setState(new LoggedIn(this.getContext()));
		} else {
			if(this.getContext().conditionHasPendingEvent()) {
				this.getContext().actionSetPendingCancel();
				this.getContext().actionCancel();
			} else {
				// For example, with wakeup supported but the sleeping condition false, this test
				// fails and the cancel goes out at once from the last branch.
				if(this.getContext().conditionSupportedWakeup() && this.getContext().conditionIsSleeping()) {
					this.getContext().actionSetPendingCancel();
					this.getContext().setState(new WakeupLoggedIn(this.getContext()));
				} else {
					this.getContext().actionCancel();
				}
			}
		}
	}

	@Override
	public void changeSettings() throws Exception
	{
		this.getContext().actionErrorRequestInProgress();
	}

	@Override
	public void commit() throws Exception
	{
		this.getContext().actionErrorRequestInProgress();
	}

	@Override
	public void connect() throws Exception
	{
		this.getContext().actionErrorRequestInProgress();
	}

	@Override
	public void counterRequest() throws Exception
	{
		this.getContext().actionErrorRequestInProgress();
	}

	@Override
	public void deactivate() throws Exception
	{
		this.getContext().actionErrorRequestInProgress();
	}

	/**
	 * The error response for the disconnect goes out first, before pending work is cleared and the
	 * connection dropped; nothing here is caught, so a failure before setState leaves this state
	 * in place.
	 */
	@Override
	public void disconnect() throws Exception
	{
		this.getContext().actionSendErrorResponseDisconnect();
		this.getContext().actionClearPendingEvent();
		this.getContext().actionClearPendingCancel();
		this.getContext().actionDisconnect();
		this.getContext().setState(new Disconnected(this.getContext()));
	}

	@Override
	public void dccRates() throws Exception
	{
		this.getContext().actionErrorRequestInProgress();
	}

	@Override
	public void hardwareInformation() throws Exception
	{
		this.getContext().actionErrorRequestInProgress();
	}

	@Override
	public void initTransaction() throws Exception
	{
		this.getContext().actionErrorRequestInProgress();
	}

	@Override
	public void initTransactionWithDialog() throws Exception
	{
		this.getContext().actionErrorRequestInProgress();
	}

	@Override
	public void clientIdentification() throws Exception
	{
		this.getContext().actionErrorRequestInProgress();
	}

	@Override
	public void login() throws Exception
	{
		this.getContext().actionErrorRequestInProgress();
	}

	@Override
	public void logout() throws Exception
	{
		this.getContext().actionErrorRequestInProgress();
	}

	@Override
	public void reboot() throws Exception
	{
		this.getContext().actionErrorRequestInProgress();
	}

	@Override
	public void reconciliation() throws Exception
	{
		this.getContext().actionErrorRequestInProgress();
	}

	@Override
	public void receiptRequest() throws Exception
	{
		this.getContext().actionErrorRequestInProgress();
	}

	@Override
	public void reconfig() throws Exception
	{
		this.getContext().actionErrorRequestInProgress();
	}

	@Override
	public void rollback() throws Exception
	{
		this.getContext().actionErrorRequestInProgress();
	}

	@Override
	public void softwareUpdate() throws Exception
	{
		this.getContext().actionErrorRequestInProgress();
	}

	@Override
	public void systemInformation() throws Exception
	{
		this.getContext().actionErrorRequestInProgress();
	}

	@Override
	public void transaction() throws Exception
	{
		this.getContext().actionErrorRequestInProgress();
	}

	@Override
	public void transactionInfoRequest() throws Exception
	{
		this.getContext().actionErrorRequestInProgress();
	}

	/**
	 * A failed connect clears pending work and goes to ErrorState without any disconnect call.
	 */
	@Override
	public void connectFailed() throws Exception
	{
		this.getContext().actionClearPendingEvent();
		this.getContext().actionClearPendingCancel();
		this.getContext().setState(new ErrorState(this.getContext()));
	}

	@Override
	public void responseRequest() throws Exception
	{
		// On success the same choice as timeout() is made (auto-activate, dialog mode, open, else
		// logged in). Any failure while processing system information is logged and login still
		// counts as done: the state becomes LoggedIn.
		try {
			this.getContext().actionClearRecoveringWrongState();
			// If processing the reply throws, login completion is not notified here, and the outer
			// catch still moves to LoggedIn.
			this.getContext().actionProcessResponseSystemInformation();
			this.getContext().actionNotifyLoginCompleted();
			// For example, with auto-activate on and no pending event, activation is sent and
			// ActivatingInClosed follows; with an event pending, activation is skipped and dialog
			// mode, then open, are tested.
			if(this.getContext().conditionIsEnabledAutoActivate() && !this.getContext().conditionHasPendingEvent()) {
				try {
					this.getContext().actionActivate();
				}
				catch(Throwable t) {
					logger.log(Level.WARNING, "Exception", t);
					// Login has already been reported complete when activation fails, yet the
					// state goes to LoggingInFailedLogout rather than LoggedIn.
					this.getContext().setState(new LoggingInFailedLogout(this.getContext()));
					return;
				}
				this.getContext().setState(new ActivatingInClosed(this.getContext()));
			} else if(this.getContext().conditionLoginNextDialogMode()) {
				this.getContext().setState(new DialogMode(this.getContext()));
			} else if(this.getContext().conditionLoginNextOpen()) {
				this.getContext().setState(new Open(this.getContext()));
			} else {
				this.getContext().setState(new LoggedIn(this.getContext()));
			}
		}
		catch(Throwable t) {
			logger.log(Level.WARNING, "Exception", t);
			this.getContext().setState(new LoggedIn(this.getContext()));
			return;
		}
	}

	/**
	 * An error reply still ends the login: no system information is processed, but the wrong-state
	 * flag is cleared, completion is notified and the next state is chosen in the same order as
	 * for a normal reply.
	 */
	@Override
	public void responseError() throws Exception
	{
		try {
			if(this.getContext().conditionIsEnabledAutoActivate() && !this.getContext().conditionHasPendingEvent()) {
				try {
					// All three calls share this try, so a failure in the clear or the notify also
					// leads to LoggingInFailedLogout, not only a failed activation.
					this.getContext().actionClearRecoveringWrongState();
					this.getContext().actionNotifyLoginCompleted();
					this.getContext().actionActivate();
				}
				catch(Throwable t) {
					logger.log(Level.WARNING, "Exception", t);
					this.getContext().setState(new LoggingInFailedLogout(this.getContext()));
					return;
				}
				this.getContext().setState(new ActivatingInClosed(this.getContext()));
			} else {
				// In the dialog-mode and open branches the clear and notify are guarded on their
				// own; a failure there means logout instead of entering that mode.
				if(this.getContext().conditionLoginNextDialogMode()) {
					try {
						this.getContext().actionClearRecoveringWrongState();
						this.getContext().actionNotifyLoginCompleted();
					}
					catch(Throwable t) {
						logger.log(Level.WARNING, "Exception", t);
						this.getContext().setState(new LoggingInFailedLogout(this.getContext()));
						return;
					}
					this.getContext().setState(new DialogMode(this.getContext()));
				} else {
					if(this.getContext().conditionLoginNextOpen()) {
						try {
							this.getContext().actionClearRecoveringWrongState();
							this.getContext().actionNotifyLoginCompleted();
						}
						catch(Throwable t) {
							logger.log(Level.WARNING, "Exception", t);
							this.getContext().setState(new LoggingInFailedLogout(this.getContext()));
							return;
						}
						this.getContext().setState(new Open(this.getContext()));
					} else {
						// This last branch has no inner try, so with auto-activate, dialog mode
						// and open all false, a failure here reaches the outer catch and still
						// ends in LoggedIn.
						this.getContext().actionClearRecoveringWrongState();
						this.getContext().actionNotifyLoginCompleted();
						this.getContext().setState(new LoggedIn(this.getContext()));
					}
				}
			}
		}
		catch(Throwable t) {
			// The outer catch turns a failure from the conditions themselves, or from the
			// unguarded last branch, into LoggedIn.
			logger.log(Level.WARNING, "Exception", t);
			this.getContext().setState(new LoggedIn(this.getContext()));
			return;
		}
	}

	@Override
	public void responseBusy() throws Exception
	{
		// When the pending message can be restored, the system information request is retried
		// from BusyRetryLoggingInSysinfo; it is marked pending again unless another event is
		// already pending.
		if(!this.getContext().conditionHasPendingEvent() && this.getContext().conditionCanRestorePendingMessage()) {
			this.getContext().actionRestorePendingMessage();
				this.getContext().actionSetPendingSystemInformation();
			this.getContext().setState(new BusyRetryLoggingInSysinfo(this.getContext()));
		} else {
			// With another event pending, the request is retried without being marked pending.
			if(this.getContext().conditionHasPendingEvent() && this.getContext().conditionCanRestorePendingMessage()) {
				this.getContext().setState(new BusyRetryLoggingInSysinfo(this.getContext()));
			} else {
				// Without a restorable message, busy ends the wait: pending work is cleared, the
				// error is processed and login is reported complete before LoggedIn is set.
				this.getContext().actionClearRecoveringWrongState();
				this.getContext().actionClearPendingEvent();
				this.getContext().actionClearPendingCancel();
				this.getContext().actionProcessResponseError();
				this.getContext().actionNotifyLoginCompleted();
				this.getContext().setState(new LoggedIn(this.getContext()));
			}
		}
	}

	/**
	 * A wrong-state reply is handled exactly like an error reply: same checks, same order, same
	 * failure routes to LoggingInFailedLogout or LoggedIn.
	 */
	@Override
	public void responseWrongState() throws Exception
	{
		try {
			if(this.getContext().conditionIsEnabledAutoActivate() && !this.getContext().conditionHasPendingEvent()) {
				try {
					this.getContext().actionClearRecoveringWrongState();
					this.getContext().actionNotifyLoginCompleted();
					this.getContext().actionActivate();
				}
				catch(Throwable t) {
					logger.log(Level.WARNING, "Exception", t);
					this.getContext().setState(new LoggingInFailedLogout(this.getContext()));
					return;
				}
				this.getContext().setState(new ActivatingInClosed(this.getContext()));
			} else {
				if(this.getContext().conditionLoginNextDialogMode()) {
					try {
						this.getContext().actionClearRecoveringWrongState();
						this.getContext().actionNotifyLoginCompleted();
					}
					catch(Throwable t) {
						logger.log(Level.WARNING, "Exception", t);
						this.getContext().setState(new LoggingInFailedLogout(this.getContext()));
						return;
					}
					this.getContext().setState(new DialogMode(this.getContext()));
				} else {
					if(this.getContext().conditionLoginNextOpen()) {
						try {
							this.getContext().actionClearRecoveringWrongState();
							this.getContext().actionNotifyLoginCompleted();
						}
						catch(Throwable t) {
							logger.log(Level.WARNING, "Exception", t);
							this.getContext().setState(new LoggingInFailedLogout(this.getContext()));
							return;
						}
						this.getContext().setState(new Open(this.getContext()));
					} else {
						this.getContext().actionClearRecoveringWrongState();
						this.getContext().actionNotifyLoginCompleted();
						this.getContext().setState(new LoggedIn(this.getContext()));
					}
				}
			}
		}
		catch(Throwable t) {
			logger.log(Level.WARNING, "Exception", t);
			this.getContext().setState(new LoggedIn(this.getContext()));
			return;
		}
	}

	/**
	 * A status notification keeps this state and restarts the transaction timeout instead of
	 * ending the wait.
	 */
	@Override
	public void notificationStatusChanged() throws Exception
	{
		this.getContext().actionProcessNotificationStatusChanged();
		this.getContext().actionRearmTimeoutTransaction();
	}

	@Override
	public void timeout() throws Exception
	{
		try {
			// A timeout with no reply still completes the login; the branches and failure routes
			// match responseError, and no reply is processed.
			if(this.getContext().conditionIsEnabledAutoActivate() && !this.getContext().conditionHasPendingEvent()) {
				try {
					this.getContext().actionClearRecoveringWrongState();
					this.getContext().actionNotifyLoginCompleted();
					this.getContext().actionActivate();
				}
				catch(Throwable t) {
					logger.log(Level.WARNING, "Exception", t);
					this.getContext().setState(new LoggingInFailedLogout(this.getContext()));
					return;
				}
				this.getContext().setState(new ActivatingInClosed(this.getContext()));
			} else {
				if(this.getContext().conditionLoginNextDialogMode()) {
					try {
						this.getContext().actionClearRecoveringWrongState();
						this.getContext().actionNotifyLoginCompleted();
					}
					catch(Throwable t) {
						logger.log(Level.WARNING, "Exception", t);
						this.getContext().setState(new LoggingInFailedLogout(this.getContext()));
						return;
					}
					this.getContext().setState(new DialogMode(this.getContext()));
				} else {
					if(this.getContext().conditionLoginNextOpen()) {
						try {
							this.getContext().actionClearRecoveringWrongState();
							this.getContext().actionNotifyLoginCompleted();
						}
						catch(Throwable t) {
							logger.log(Level.WARNING, "Exception", t);
							this.getContext().setState(new LoggingInFailedLogout(this.getContext()));
							return;
						}
						this.getContext().setState(new Open(this.getContext()));
					} else {
						this.getContext().actionClearRecoveringWrongState();
						this.getContext().actionNotifyLoginCompleted();
						this.getContext().setState(new LoggedIn(this.getContext()));
					}
				}
			}
		}
		catch(Throwable t) {
			logger.log(Level.WARNING, "Exception", t);
			this.getContext().setState(new LoggedIn(this.getContext()));
			return;
		}
	}

	@Override
	public void keepAliveTimeout() throws Exception
	{
		// Connection loss is reported and the connection dropped; if any step throws, the failure
		// is logged and Disconnected is set all the same.
		try {
			this.getContext().actionClearPendingEvent();
			this.getContext().actionClearPendingCancel();
			this.getContext().actionErrorConnectionLost();
			this.getContext().actionDisconnectConnectionLost();
			this.getContext().setState(new Disconnected(this.getContext()));
		}
		catch(Throwable t) {
			logger.log(Level.WARNING, "Exception", t);
			this.getContext().setState(new Disconnected(this.getContext()));
			return;
		}
	}

	@Override
	public void deadTimerTimeout() throws Exception
	{
		// Unlike keepAliveTimeout, this path raises a timeout error with an ordinary disconnect
		// and catches nothing, so a failure leaves the state unchanged and reaches the caller.
		this.getContext().actionClearPendingEvent();
		this.getContext().actionClearPendingCancel();
		this.getContext().actionErrorTimeout();
		this.getContext().actionDisconnect();
		this.getContext().setState(new Disconnected(this.getContext()));
	}

	/**
	 * The reader, maintenance, dialog, checkout, loyalty, top-up and device requests that follow
	 * are refused the same way as the requests above.
	 */
	@Override
	public void closeReader() throws Exception
	{
		this.getContext().actionErrorRequestInProgress();
	}

	@Override
	public void openReader() throws Exception
	{
		this.getContext().actionErrorRequestInProgress();
	}

	@Override
	public void ejectCard() throws Exception
	{
		this.getContext().actionErrorRequestInProgress();
	}

	@Override
	public void openMaintenanceWindow() throws Exception
	{
		this.getContext().actionErrorRequestInProgress();
	}

	@Override
	public void closeMaintenanceWindow() throws Exception
	{
		this.getContext().actionErrorRequestInProgress();
	}

	@Override
	public void activateServiceMenu() throws Exception
	{
		this.getContext().actionErrorRequestInProgress();
	}

	@Override
	public void balanceInquiry() throws Exception
	{
		this.getContext().actionErrorRequestInProgress();
	}

	@Override
	public void openDialogMode() throws Exception
	{
		this.getContext().actionErrorRequestInProgress();
	}

	@Override
	public void closeDialogMode() throws Exception
	{
		this.getContext().actionErrorRequestInProgress();
	}

	@Override
	public void showSignatureCapture() throws Exception
	{
		this.getContext().actionErrorRequestInProgress();
	}

	@Override
	public void showDialog() throws Exception
	{
		this.getContext().actionErrorRequestInProgress();
	}

	@Override
	public void sendCardCommand() throws Exception
	{
		this.getContext().actionErrorRequestInProgress();
	}

	@Override
	public void printOnTerminal() throws Exception
	{
		this.getContext().actionErrorRequestInProgress();
	}

	@Override
	public void loyaltyData() throws Exception
	{
		this.getContext().actionErrorRequestInProgress();
	}

	@Override
	public void startCheckout() throws Exception
	{
		this.getContext().actionErrorRequestInProgress();
	}

	@Override
	public void finishCheckout() throws Exception
	{
		this.getContext().actionErrorRequestInProgress();
	}

	@Override
	public void provideLoyaltyBasket() throws Exception
	{
		this.getContext().actionErrorRequestInProgress();
	}

	@Override
	public void provideVasResult() throws Exception
	{
		this.getContext().actionErrorRequestInProgress();
	}

	@Override
	public void mobileTopupIssuerInfo() throws Exception
	{
		this.getContext().actionErrorRequestInProgress();
	}

	@Override
	public void mobileTopup() throws Exception
	{
		this.getContext().actionErrorRequestInProgress();
	}

	@Override
	public void ageCheck() throws Exception
	{
		this.getContext().actionErrorRequestInProgress();
	}

	@Override
	public void deviceMaintenance() throws Exception
	{
		this.getContext().actionErrorRequestInProgress();
	}

}
