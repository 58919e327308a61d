package com.velneria.timapi.statemachine.sixml.states;

import com.velneria.timapi.statemachine.sixml.AbstractContext;
import com.velneria.timapi.statemachine.sixml.AbstractState;

import java.util.logging.Level;

/**
 * State machine state WaitMobileTopup.
 * 
 */
public class WaitMobileTopup
	extends DefaultState
{
	/**
	 * Fully qualified name of this class, kept as a string constant.
	 */
	static final String	CLASS_NAME	= "com.velneria.timapi.statemachine.sixml.states.WaitMobileTopup";


	/**
	 * Lets the state factories build this state for a given context without naming the class
	 * directly.
	 */
	public static class Factory
		implements
			SixmlStateFactories.Factory
	{
		@Override
		public AbstractState createState(AbstractContext context)
		{
			return new WaitMobileTopup(context);
		}
	}

	/**
	 * Creates wait mobile top up state.
	 * 
	 * @param context
	 *            Context.
	 */
	public WaitMobileTopup(AbstractContext context)
	{
		super(context);
	}

	@Override
	public void enterState() throws Exception
	{
		// Base entry work runs first. Clearing the pending event and cancel flags stops leftovers
		// from an earlier request from affecting the top-up. The long-request timeout is armed so
		// that a missing response ends up in timeout().
		super.enterState();

		getContext().actionClearPendingEvent();
		getContext().actionClearPendingCancel();
		getContext().actionArmTimeoutLongRequest();
	}

	@Override
	public void activate() throws Exception
	{
		// Every new request that arrives while the mobile top-up is outstanding is rejected with
		// request-in-progress, and the state does not change. The same rule applies to all the
		// handlers below that make only this call.
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void applicationInformation() throws Exception
	{
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void balance() throws Exception
	{
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void cancel() throws Exception
	{
		// When the state is busy, the top-up is given up at once: the pending flags are cleared,
		// the cancellation by the ECR is reported, cancel is sent, and the state moves to
		// CommandFinishedInOpen. Otherwise cancel is sent and the state stays, waiting for the
		// terminal's answer.
		if (getContext().conditionIsStateBusy())
		{
			getContext().actionClearPendingEvent();
			getContext().actionClearPendingCancel();
			getContext().actionErrorCancelledByEcr();
			getContext().actionCancel();
			getContext().setState(new CommandFinishedInOpen(getContext()));
		}
		else
		{
			if (getContext().conditionHasPendingEvent())
			{
				// With an event still pending, the cancel is also recorded as pending so it is not
				// lost.
				getContext().actionSetPendingCancel();
				getContext().actionCancel();
			}
			else
			{
				getContext().actionCancel();
			}
		}
	}

	@Override
	public void changeSettings() throws Exception
	{
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void commit() throws Exception
	{
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void connect() throws Exception
	{
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void counterRequest() throws Exception
	{
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void deactivate() throws Exception
	{
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void disconnect() throws Exception
	{
		// The error response for the outstanding top-up is sent before the connection is dropped,
		// so the caller still receives a result.
		getContext().actionSendErrorResponseDisconnect();
		getContext().actionClearPendingEvent();
		getContext().actionClearPendingCancel();
		getContext().actionDisconnect();
		getContext().setState(new Disconnected(getContext()));
	}

	@Override
	public void dccRates() throws Exception
	{
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void hardwareInformation() throws Exception
	{
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void initTransaction() throws Exception
	{
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void initTransactionWithDialog() throws Exception
	{
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void clientIdentification() throws Exception
	{
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void login() throws Exception
	{
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void logout() throws Exception
	{
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void reboot() throws Exception
	{
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void reconciliation() throws Exception
	{
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void receiptRequest() throws Exception
	{
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void reconfig() throws Exception
	{
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void rollback() throws Exception
	{
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void softwareUpdate() throws Exception
	{
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void systemInformation() throws Exception
	{
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void transaction() throws Exception
	{
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void transactionInfoRequest() throws Exception
	{
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void connectFailed() throws Exception
	{
		// A failed connection drops the pending event and cancel and moves to ErrorState. No
		// result is reported from here.
		getContext().actionClearPendingEvent();
		getContext().actionClearPendingCancel();
		getContext().setState(new ErrorState(getContext()));
	}

	@Override
	public void responseRequest() throws Exception
	{
		// The response is processed the same way on both paths. Without a commit the request
		// finishes; otherwise the state moves to WaitForCommit and the outcome depends on a later
		// commit step.
		if (getContext().conditionTransactionNoCommit())
		{
			getContext().actionClearRecoveringWrongState();
			getContext().actionProcessResponseMobileTopup();
			getContext().setState(new CommandFinishedInOpen(getContext()));
		}
		else
		{
			getContext().actionClearRecoveringWrongState();
			getContext().actionProcessResponseMobileTopup();
			getContext().setState(new WaitForCommit(getContext()));
		}
	}

	@Override
	public void responseError() throws Exception
	{
		// The pending flags are cleared before the error is processed, so the finished state
		// starts without a queued event or cancel.
		getContext().actionClearRecoveringWrongState();
		getContext().actionClearPendingEvent();
		getContext().actionClearPendingCancel();
		getContext().actionProcessResponseError();
		getContext().setState(new CommandFinishedInOpen(getContext()));

	}

	@Override
	public void responseBusy() throws Exception
	{
		// When the pending message can be restored, it is restored and marked as a pending mobile
		// top-up, so that BusyRetryOpen can send it again.
		if (!getContext().conditionHasPendingEvent() && getContext().conditionCanRestorePendingMessage())
		{
			getContext().actionRestorePendingMessage();
			getContext().actionSetPendingMobileTopup();
			getContext().setState(new BusyRetryOpen(getContext()));

		}
		else
		{
			if (getContext().conditionCanRestorePendingMessage())
			{
				getContext().setState(new BusyRetryOpen(getContext()));
			}
			else
			{
				// Nothing can be restored, so the top-up ends with an error response.
				getContext().actionClearRecoveringWrongState();
				getContext().actionClearPendingEvent();
				getContext().actionClearPendingCancel();
				getContext().actionProcessResponseError();
				getContext().setState(new CommandFinishedInOpen(getContext()));
			}
		}
	}

	@Override
	public void responseWrongState() throws Exception
	{
		// A wrong-state answer that arrives while a recovery is already running ends the request
		// with an error instead of starting another recovery.
		if (getContext().conditionIsRecoveringWrongState() && getContext().conditionCanRestorePendingMessage())
		{
			getContext().actionClearPendingEvent();
			getContext().actionClearPendingCancel();
			getContext().actionClearRecoveringWrongState();
			getContext().actionProcessResponseError();
			getContext().setState(new CommandFinishedInOpen(getContext()));
		}
		else if (getContext().conditionHasPendingEvent() && getContext().conditionCanRestorePendingMessage())
		{
			// With an event pending, recovery starts without marking the top-up as pending.
			getContext().setState(new RecoverWrongState(getContext()));

		}
		else
		{
			if (getContext().conditionCanRestorePendingMessage())
			{
				// The top-up is marked pending before recovery starts, so it can be resent once
				// the state is recovered.
				getContext().actionSetPendingMobileTopup();
				getContext().setState(new RecoverWrongState(getContext()));
			}
			else
			{
				getContext().actionClearRecoveringWrongState();
				getContext().actionClearPendingEvent();
				getContext().actionClearPendingCancel();
				getContext().actionProcessResponseError();
				getContext().setState(new CommandFinishedInOpen(getContext()));
			}
		}
	}

	/**
	 * A connected event causes no action in this state.
	 */
	@Override
	public void connected() throws Exception
	{
	}

	@Override
	public void notificationStatusChanged() throws Exception
	{
		// A notification keeps the top-up alive: the transaction timeout is rearmed after the
		// notification is processed.
		getContext().actionProcessNotificationStatusChanged();
		getContext().actionRearmTimeoutTransaction();
	}

	@Override
	public void timeout() throws Exception
	{
		// The dead timer is armed before cancel is sent. If the terminal never answers the cancel,
		// deadTimerTimeout() then ends the request.
		getContext().actionArmDeadTimer();
		getContext().actionCancel();
	}

	@Override
	public void keepAliveTimeout() throws Exception
	{
		// Any Throwable raised while reporting the lost connection is logged, and the state still
		// becomes Disconnected.
		try
		{
			getContext().actionClearPendingEvent();
			getContext().actionClearPendingCancel();
			getContext().actionErrorConnectionLost();
			getContext().actionDisconnectConnectionLost();
			getContext().setState(new Disconnected(getContext()));
		}
		catch (Throwable e)
		{
			logger.log(Level.WARNING, "Exception", e);
			getContext().setState(new Disconnected(getContext()));
		}
	}

	@Override
	public void deadTimerTimeout() throws Exception
	{
		// The dead timer expired after a cancel went unanswered, so a timeout error is reported
		// and the connection is closed.
		getContext().actionClearPendingEvent();
		getContext().actionClearPendingCancel();
		getContext().actionErrorTimeout();
		getContext().actionDisconnect();
		getContext().setState(new Disconnected(getContext()));
	}

	@Override
	public void closeReader() throws Exception
	{
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void openReader() throws Exception
	{
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void ejectCard() throws Exception
	{
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void openMaintenanceWindow() throws Exception
	{
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void closeMaintenanceWindow() throws Exception
	{
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void activateServiceMenu() throws Exception
	{
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void balanceInquiry() throws Exception
	{
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void openDialogMode() throws Exception
	{
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void closeDialogMode() throws Exception
	{
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void showSignatureCapture() throws Exception
	{
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void showDialog() throws Exception
	{
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void sendCardCommand() throws Exception
	{
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void printOnTerminal() throws Exception
	{
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void loyaltyData() throws Exception
	{
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void startCheckout() throws Exception
	{
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void finishCheckout() throws Exception
	{
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void provideLoyaltyBasket() throws Exception
	{
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void provideVasResult() throws Exception
	{
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void mobileTopupIssuerInfo() throws Exception
	{
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void mobileTopup() throws Exception
	{
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void ageCheck() throws Exception
	{
		getContext().actionErrorRequestInProgress();
	}

	@Override
	public void deviceMaintenance() throws Exception
	{
		getContext().actionErrorRequestInProgress();
	}
}
